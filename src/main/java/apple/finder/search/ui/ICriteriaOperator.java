/*
 * A comparison operator; getText is the label shown in a criteria row's operator combo.
 */
package apple.finder.search.ui;

public interface ICriteriaOperator {

	String getId();
	String getText();
	
}
