/*
 * Describes a criteria row for one field: prefix text (null shown as empty), the operator list,
 * the default operator, and createValueControl, which fills the emptied parent and returns the
 * value reference the row keeps.
 */
package apple.finder.search.ui;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public interface ICriteriaRowFactory {

	String getOperatorPrefix();
	List<? extends ICriteriaOperator> getOperators();
	ICriteriaOperator getDefaultOperator();
	Object createValueControl(Composite parent, ICriteriaOperator operator, Object valueReference);

}
