/*
 * A searchable field; getText is the label shown in a criteria row's field combo.
 */
package apple.finder.search.ui;

public interface ICriteriaField {

	String getId();
	String getText();
	
}
