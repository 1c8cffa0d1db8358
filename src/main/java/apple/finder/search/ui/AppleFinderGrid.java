/*
 * Keeps the search rows in one flat list in display order, where nesting is stored only as each
 * row's level: the rows after a group that have a greater level are its descendants, up to the
 * first row at the group's level or above. Add, delete and drag edit this list and the id map and
 * then call layoutRows, which removes groups left without children and stacks the rows top to
 * bottom, indented by level. setGroup fills the list from a tree read through ISetFactory, and
 * getGroup walks it back into a tree through IGetFactory.
 */
package apple.finder.search.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;

public class AppleFinderGrid extends Composite implements AppleFinderController {
    /**
     * Pixels of left indent per level; a level-2 row starts 60 pixels in.
     */
    private static final int levelMargin = 30;
    private Composite rowComp;
    /**
     * Rows in display order; parent and child links exist only through each row's level.
     */
    private List<AbstractRow> rows = new ArrayList<AbstractRow>();
    /**
     * Maps each row's id to the row so that a drag payload can be turned back into a row.
     */
    private Map<String, AbstractRow> ids = new HashMap<String, AbstractRow>();
    /**
     * While true, layoutRows returns at once, which lets several edits share one layout pass.
     */
    private boolean deferRowLayout;
    private IAppleFinderGridFactory mainfactory;
    /**
     * Set to true by every edit and cleared only through setDirty(false).
     */
    private boolean dirty;

    public AppleFinderGrid(Composite parent, int style) {
        super(parent, style);
        rowComp = this;
        setDirty(false);
    }

    /**
     * Replaces all rows with the tree from the factory, whose first() is the root and whose items
     * become level-0 rows. Layout is deferred because each add would otherwise run layoutRows,
     * which deletes a group before its children are added. The finally block runs the one layout
     * pass over the finished rows.
     */
    public void setGroup(ISetFactory factory) {
        try {
            setDeferRowLayout(true);
            deleteAll();
            setGroupItems(factory.items(factory.first()), factory, 0);
        } finally {
            setDeferRowLayout(false);
        }
    }

    /**
     * Rows are always appended at the end, so the tree is written depth first: a group row, then
     * all its items, then its next sibling. A node that matches none of the four tests adds no
     * row.
     */
    private void setGroupItem(Object group, ISetFactory factory, int level) {
        if (factory.isAndGroup(group)) {
            // Each new row is added after the current last row, then set to its own depth in the
            // tree: a group's items go one level deeper than the group.
            GroupRow row = addGroup(getLast());
            row.level = level;
            row.setAnd();
            setGroupItems(factory.items(group), factory, level + 1);
        } else if (factory.isOrGroup(group)) {
            GroupRow row = addGroup(getLast());
            row.level = level;
            row.setOr();
            setGroupItems(factory.items(group), factory, level + 1);
        } else if (factory.isNotGroup(group)) {
            GroupRow row = addGroup(getLast());
            row.level = level;
            row.setNot();
            setGroupItems(factory.items(group), factory, level + 1);
        } else if (factory.isCriteria(group)) {
            CriteriaRow row = addCriteria(getLast());
            row.level = level;
            row.selected(factory.getField(group));
            row.selectedOperator(factory.getOperator(group));
            row.setValueReference(factory.getValueReference(group));
        }
    }

    private void setGroupItems(Iterator<Object> iterator, ISetFactory factory, int level) {
        while (iterator.hasNext()) {
            Object g = iterator.next();
            setGroupItem(g, factory, level);
        }
    }

    /**
     * Returns null when there are no rows, which makes addGroup and addCriteria insert at index 0.
     */
    private AbstractRow getLast() {
        int size = rows.size();
        return size == 0 ? null : rows.get(size - 1);
    }

    /**
     * Deletes, one at a time, the group rows that canBeSimplified accepts until none is left; each
     * deletion moves that group's descendants up one level. It then marks the grid dirty and lays
     * it out once when the deferral ends.
     */
    public void simplify() {
        try {
            setDeferRowLayout(true);
            int size = rows.size();
            for (int i = 0; i < size; i++) {
                AbstractRow r = rows.get(i);
                if (canBeSimplified(r)) {
                    delete(r);
                    // After a delete, indexes shift, so the scan restarts: after i++ the next check
                    // starts again at row 0.
                    i = -1;
                    size = rows.size();
                }
            }
            setDirty(true);
        } finally {
            setDeferRowLayout(false);
        }
    }

    /**
     * Returns false for a criteria row and for any group that has a criteria among its direct
     * children. For example, a group whose direct children are two groups for which isSameType is
     * false gives a count of 0 and can be removed.
     */
    private boolean canBeSimplified(AbstractRow r) {
        if (r instanceof GroupRow) {
            GroupRow gr = (GroupRow) r;
            int indexOf = rows.indexOf(r);
            int groupCount = 0;
            for (int i = indexOf + 1; i < rows.size(); i++) {
                AbstractRow row = rows.get(i);
                // Only direct children, at level + 1, are examined; deeper rows are passed over and
                // the scan stops at the first row at the group's level or above.
                if (row.level <= r.level) {
                    break;
                }
                if (row.level != r.level + 1) {
                    continue;
                }
                if (!(row instanceof GroupRow)) {
                    return false;
                }
                GroupRow gr2 = (GroupRow) row;
                if (gr.isSameType(gr2)) {
                    groupCount++;
                }
            }
            // The group can be removed when at most one direct child group has the same type,
            // unless it is a NOT group, whose negation would be lost. Deleting it moves its
            // children up one level.
            return groupCount <= 1 && !gr.isNot();
        }
        return false;
    }

    /**
     * The level-0 rows are added under a null parent, which GroupFactoryImpl maps to its root;
     * when there are no rows, nothing is added.
     */
    public void getGroup(IGetFactory factory) {
        if (rows.size() > 0) {
            getGroupRows(null, rows.listIterator(), 0, factory);
        }
    }

    /**
     * Consumes the rows at exactly this level and adds each one to parent; the deeper rows that
     * follow a group are read by a recursive call with that group as parent. At the first row of
     * another level the iterator steps back one place, so the caller at that level reads the row.
     * Example: levels 0, 1, 1, 0 give two top-level nodes, the first holding two children.
     */
    private void getGroupRows(Object parent, ListIterator<AbstractRow> iterator, int level, IGetFactory factory) {
        while (iterator.hasNext()) {
            AbstractRow row = iterator.next();
            if (row.level != level) {
                iterator.previous();
                return;
            }
            if (row instanceof GroupRow) {
                Object group = toGroup((GroupRow) row, factory);
                factory.addTo(parent, group);
                getGroupRows(group, iterator, level + 1, factory);
            }
            if (row instanceof CriteriaRow) {
                Object c = toCriteria((CriteriaRow) row, factory);
                factory.addTo(parent, c);
            }
        }
    }

    /**
     * Any group row that is neither AND nor OR is built as a NOT group.
     */
    private Object toGroup(GroupRow row, IGetFactory factory) {
        Object group;
        if (row.isAnd()) {
            group = factory.newAndGroup();
        } else if (row.isOr()) {
            group = factory.newOrGroup();
        } else {
            group = factory.newNotGroup();
        }
        return group;
    }

    private Object toCriteria(CriteriaRow row, IGetFactory factory) {
        ICriteriaField field = row.getSelectedField();
        ICriteriaOperator operator = row.getSelectedOperator();
        Object valueReference = row.getValueReference();
        return factory.newCriteria(field, operator, valueReference);
    }

    /**
     * Disposes every row and clears the list and the id map; the layout pass that follows only
     * resets an empty layout. Always returns true.
     */
    @Override
    public boolean deleteAll() {
        for (AbstractRow row : rows) {
            row.dispose();
        }
        rows.clear();
        ids.clear();
        setDirty(true);
        layoutRows();
        return true;
    }

    /**
     * Only the row itself is removed; its descendants each move up one level. Example: deleting a
     * group at level 1 that is followed by rows at levels 2, 3 and 1 turns the first two into 1
     * and 2, and the scan stops at the row already at level 1.
     */
    @Override
    public void delete(AbstractRow source) {
        int indexOf = rows.indexOf(source);
        for (int i = indexOf + 1; i < rows.size(); i++) {
            AbstractRow row = rows.get(i);
            if (row.level <= source.level) {
                break;
            }
            row.level--;
        }
        source.dispose();
        rows.remove(source);
        ids.remove(source.id);
        setDirty(true);
        layoutRows();
    }

    /**
     * Inserts the new group directly after source: one level deeper when source is a group, at the
     * same level otherwise; a null source appends it at level 0. Since layoutRows deletes groups
     * without children, callers add the group's first child while layout is deferred, as the group
     * button does.
     */
    @Override
    public GroupRow addGroup(AbstractRow source) {
        int sourceLevel = source == null ? 0 : source.level;
        int addAtIndex = source == null ? rows.size() - 1 : rows.indexOf(source);
        GroupRow row = new GroupRow(rowComp, SWT.NONE);
        row.setController(this);
        if (source instanceof GroupRow) {
            row.level = sourceLevel + 1;
        } else {
            row.level = sourceLevel;
        }
        rows.add(addAtIndex + 1, row);
        ids.put(row.id, row);
        setDirty(true);
        layoutRows();
        return row;
    }

    /**
     * Uses the same placement rules as addGroup; the row is built with mainfactory as it stands at
     * this call.
     */
    @Override
    public CriteriaRow addCriteria(AbstractRow source) {
        int sourceLevel = source == null ? 0 : source.level;
        int addAtIndex = source == null ? rows.size() - 1 : rows.indexOf(source);
        CriteriaRow row = new CriteriaRow(rowComp, SWT.NONE, mainfactory);
        row.setController(this);
        if (source instanceof GroupRow) {
            row.level = sourceLevel + 1;
        } else {
            row.level = sourceLevel;
        }
        rows.add(addAtIndex + 1, row);
        ids.put(row.id, row);
        setDirty(true);
        layoutRows();
        return row;
    }

    /**
     * Moves the dragged row in front of the target row, taking its descendants along if it is a
     * group, and gives it the target's level; the descendants shift by the same amount. Example: a
     * group at level 0 with a child at 1, dropped before a row at level 2, ends at level 2 with
     * the child at 3. An unknown id throws NullPointerException, and dropping a row on itself, or
     * a group on one of its own descendants, does nothing.
     */
    @Override
    public void dragBeforeRow(String draggedId, String id) {
        AbstractRow draggedRow = ids.get(draggedId);
        if (draggedRow == null) {
            throw new NullPointerException("draggedRow");
        }
        AbstractRow row = ids.get(id);
        if (row == null) {
            throw new NullPointerException("row");
        }
        if (draggedRow == row) {
            return;
        }
        if (draggedRow instanceof GroupRow) {
            List<AbstractRow> children = getChildren(draggedRow);
            // a group cannot be dropped inside itself
            if (children.contains(row)) {
                return;
            }
            rows.remove(draggedRow);
            rows.removeAll(children);
            // The target index is looked up only after the removals, because removing rows above
            // the target shifts its position.
            int index = rows.indexOf(row);
            rows.add(index, draggedRow);
            rows.addAll(index + 1, children);
            int diff = row.level - draggedRow.level;
            draggedRow.level = row.level;
            for (AbstractRow child : children) {
                child.level += diff;
            }
            setDirty(true);
            layoutRows();
        } else if (draggedRow instanceof CriteriaRow) {
            rows.remove(draggedRow);
            int rowIndex = rows.indexOf(row);
            rows.add(rowIndex, draggedRow);
            draggedRow.level = row.level;
            setDirty(true);
            layoutRows();
        }
    }

    /**
     * Returns every descendant, not only direct children: all the following rows until the first
     * one at r's level or above.
     */
    @Override
    public List<AbstractRow> getChildren(AbstractRow r) {
        ArrayList<AbstractRow> list = new ArrayList<AbstractRow>();
        int indexOf = rows.indexOf(r);
        for (int i = indexOf + 1; i < rows.size(); i++) {
            AbstractRow row = rows.get(i);
            if (row.level <= r.level) {
                break;
            }
            list.add(row);
        }
        return list;
    }

    /**
     * Unless deferred, first deletes childless groups, then rebuilds a FormLayout in which each
     * live row hangs below the previous one with 3 pixels between them, spans the full width and
     * is indented by level times 30 pixels.
     */
    @Override
    public void layoutRows() {
        if (deferRowLayout) {
            return;
        }
        deleteEmptyGroupRow();
        FormLayout layout = new FormLayout();
        layout.spacing = 3;
        rowComp.setLayout(layout);
        AbstractRow prev = null;
        for (AbstractRow row : rows) {
            if (!row.isDisposed()) {
                FormData data = new FormData();
                if (prev == null) {
                    data.top = new FormAttachment(0);
                } else {
                    data.top = new FormAttachment(prev);
                }
                data.left = new FormAttachment(0, row.level * levelMargin);
                data.right = new FormAttachment(100);
                row.setLayoutData(data);
                prev = row;
            }
        }
        // With both arguments true, cached sizes of all descendants are flushed, so rows changed
        // by an edit are measured again.
        rowComp.layout(true, true);
    }

    /**
     * Deletes every group with no deeper row after it, and repeats because removing a group can
     * leave its parent empty. Example: an AND at level 0 that holds only an empty OR at level 1
     * loses the OR in the first pass and the AND in the second; the third pass deletes nothing and
     * ends the loop.
     */
    private boolean deleteEmptyGroupRow() {
        List<AbstractRow> toDeletes = new ArrayList<AbstractRow>(4);
        for (AbstractRow row : rows) {
            if (row instanceof GroupRow) {
                if (getChildren(row).size() == 0) {
                    toDeletes.add(row);
                }
            }
        }
        try {
            // The field is set directly because setDeferRowLayout(false) would start another
            // layout pass; resetting it to false matches the state on entry, since only layoutRows
            // calls this method, and only when layout is not deferred.
            deferRowLayout = true;
            for (AbstractRow row : toDeletes) {
                delete(row);
            }
        } finally {
            deferRowLayout = false;
        }
        boolean deleted = toDeletes.size() > 0;
        if (deleted) {
            deleteEmptyGroupRow();
        }
        return deleted;
    }

    @Override
    public boolean isDeferRowLayout() {
        return deferRowLayout;
    }

    /**
     * Only a change from true to false triggers layout; nested calls with true are not counted, so
     * the first call with false ends the whole batch.
     */
    @Override
    public void setDeferRowLayout(boolean b) {
        if (deferRowLayout != b) {
            deferRowLayout = b;
            if (!deferRowLayout) {
                layoutRows();
            }
        }
    }

    public IAppleFinderGridFactory getFactory() {
        return mainfactory;
    }

    public void setFactory(IAppleFinderGridFactory factory) {
        this.mainfactory = factory;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        return super.computeSize(wHint, hHint, changed);
    }
}
