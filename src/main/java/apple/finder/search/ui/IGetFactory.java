/*
 * Builds a tree of caller-defined nodes: and, or and not groups, and criteria leaves made from a
 * field, operator and value; addTo attaches a child to a node.
 */
package apple.finder.search.ui;

public interface IGetFactory {

	Object newAndGroup();
	Object newOrGroup();
	Object newNotGroup();
	Object newCriteria(ICriteriaField field, ICriteriaOperator operator, Object value);
	void addTo(Object node, Object child);

}
