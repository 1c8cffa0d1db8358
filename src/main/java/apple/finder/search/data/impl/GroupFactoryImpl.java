package apple.finder.search.data.impl;

import apple.finder.search.ui.IAppleFinderGridFactory;
import apple.finder.search.ui.ICriteriaField;
import apple.finder.search.ui.ICriteriaRowFactory;

import java.util.Collections;
import java.util.Set;

/**
 * An empty factory: there are no fields, and no row factory for any field.
 */
public class GroupFactoryImpl implements IAppleFinderGridFactory {

	@Override
	public Set<ICriteriaField> getFields() { return Collections.emptySet(); }

	@Override
	public ICriteriaRowFactory get(ICriteriaField field) { return null;	}
}
