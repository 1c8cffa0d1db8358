/*
 * The row operations a grid offers to its rows: adding, deleting and moving rows, listing a row's
 * descendants, and deferring layout while several edits are made.
 */
package apple.finder.search.ui;

import java.util.List;

public interface AppleFinderController {

	CriteriaRow addCriteria(AbstractRow source);
	AbstractRow addGroup(AbstractRow source);
	void delete(AbstractRow row);
	boolean deleteAll();
	void dragBeforeRow(String draggedId, String id);
	List<AbstractRow> getChildren(AbstractRow r);
	void setDeferRowLayout(boolean b);
	boolean isDeferRowLayout();
	void layoutRows();

}
