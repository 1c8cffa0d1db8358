/*
 * Reads such a tree back: it tests a node's kind, iterates a node's children through items, and
 * reads a criteria node's field, operator and value reference.
 */
package apple.finder.search.ui;

import java.util.Iterator;

public interface ISetFactory {

	boolean isAndGroup(Object node);
	boolean isOrGroup(Object node);
	boolean isNotGroup(Object node);
	boolean isCriteria(Object node);
	
	Iterator<Object> items(Object node);
	
	ICriteriaField getField(Object node);
	ICriteriaOperator getOperator(Object node);
	Object getValueReference(Object node);
	
	boolean isEmpty(Object node);
	Object first();
	
}
