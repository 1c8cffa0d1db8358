package apple.finder.search.data.impl;

import apple.finder.search.data.IGroup;
import apple.finder.search.ui.IAppleFinderGridFactory;
import apple.finder.search.ui.ICriteriaField;
import apple.finder.search.ui.ICriteriaOperator;
import apple.finder.search.ui.ICriteriaRowFactory;
import apple.finder.search.ui.IGetFactory;
import apple.finder.search.ui.ISetFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

/**
 * The search model's factory: it offers no fields and no row factory for any field, builds the
 * grid's rows into a tree of AndGroupImpl, OrGroupImpl, NotGroupImpl and CriteriaImpl under one
 * root AND group, and reads such a tree back for the grid.
 */
public class GroupFactoryImpl implements IAppleFinderGridFactory, IGetFactory, ISetFactory {

	private AndGroupImpl root = new AndGroupImpl();

	@Override
	public Set<ICriteriaField> getFields() { return Collections.emptySet(); }

	@Override
	public ICriteriaRowFactory get(ICriteriaField field) { return null;	}

	@Override
	public Object newAndGroup() { return new AndGroupImpl(); }

	@Override
	public Object newOrGroup() { return new OrGroupImpl(); }

	@Override
	public Object newNotGroup() { return new NotGroupImpl(); }

	@Override
	public Object newCriteria(ICriteriaField field, ICriteriaOperator operator, Object value) {
		CriteriaImpl criteria = new CriteriaImpl();
		criteria.id = field;
		criteria.operator = operator;
		criteria.value = value;
		return criteria;
	}

	/**
	 * A null node is the root, where the grid adds its top-level rows.
	 */
	@Override
	public void addTo(Object node, Object child) {
		IGroup group = node == null ? root : (IGroup) node;
		group.items().add((IGroup) child);
	}

	@Override
	public boolean isAndGroup(Object node) { return node instanceof AndGroupImpl; }

	@Override
	public boolean isOrGroup(Object node) { return node instanceof OrGroupImpl; }

	@Override
	public boolean isNotGroup(Object node) { return node instanceof NotGroupImpl; }

	@Override
	public boolean isCriteria(Object node) { return node instanceof CriteriaImpl; }

	@Override
	public Iterator<Object> items(Object node) { return new ArrayList<Object>(((IGroup) node).items()).iterator(); }

	@Override
	public ICriteriaField getField(Object node) { return (ICriteriaField) ((CriteriaImpl) node).id; }

	@Override
	public ICriteriaOperator getOperator(Object node) { return (ICriteriaOperator) ((CriteriaImpl) node).operator; }

	@Override
	public Object getValueReference(Object node) { return ((CriteriaImpl) node).value; }

	@Override
	public boolean isEmpty(Object node) { return ((IGroup) node).items().isEmpty(); }

	@Override
	public Object first() { return root; }
}
