/*
 * Drives the criteria grid the way a user does, by firing selection events at its buttons and
 * combos, and checks both the rows it shows and the search it builds. Each test gets a fresh shell
 * and grid on one display shared by the class, with a factory offering field "a" (prefix "is",
 * operators "=" and "≠") and field "b" (no prefix, one operator "<"). Rows are read back in their
 * on-screen order, and text() turns them into a compact string of value references and levels.
 * GroupFactoryImpl builds the trees handed to setGroup and also receives what getGroup produces.
 */
package apple.finder.search.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import apple.finder.search.data.impl.GroupFactoryImpl;

public class AppleFinderGridTest {

    /**
     * A field or an operator that prints as its text, so that a criteria reads "a = x".
     */
    private static class Item implements ICriteriaField, ICriteriaOperator {
        private String text;

        Item(String text) {
            this.text = text;
        }

        @Override public String getId() { return text; }
        @Override public String getText() { return text; }
        @Override public String toString() { return text; }
    }

    /**
     * Shows the operator's text as the value editor and keeps the value reference it is given.
     */
    private static class RowFactory implements ICriteriaRowFactory {
        private String prefix;
        private List<Item> operators;

        /**
         * Arrays.asList keeps the given order, so the first operator given becomes the default and
         * the combo's first item.
         */
        RowFactory(String prefix, Item... operators) {
            this.prefix = prefix;
            this.operators = Arrays.asList(operators);
        }

        @Override public String getOperatorPrefix() { return prefix; }
        @Override public List<? extends ICriteriaOperator> getOperators() { return operators; }
        @Override public ICriteriaOperator getDefaultOperator() { return operators.get(0); }

        @Override
        public Object createValueControl(Composite parent, ICriteriaOperator operator, Object valueReference) {
            // The label shows the operator's text, which lets describe reveal which operator built
            // the value editor, as in "[is, =, [=]]".
            new Label(parent, SWT.LEFT).setText(operator.getText());
            return valueReference;
        }
    }

    /**
     * Created once for the class and disposed after all tests; every test's shell hangs off it.
     */
    private static Display display;
    private static Item fieldA = new Item("a");
    private static Item equal = new Item("=");
    private Shell shell;
    private AppleFinderGrid grid;
    /**
     * Builds the input trees for setGroup; a test reassigns it when it needs a second, unrelated
     * tree.
     */
    private GroupFactoryImpl model = new GroupFactoryImpl();

    @BeforeAll
    static void newDisplay() {
        display = new Display();
    }

    @AfterAll
    static void disposeDisplay() {
        display.dispose();
    }

    @BeforeEach
    void newGrid() {
        // LinkedHashMap keeps "a" before "b", so combo index 0 selects "a" and index 1 selects
        // "b".
        final Map<ICriteriaField, ICriteriaRowFactory> factories = new LinkedHashMap<ICriteriaField, ICriteriaRowFactory>();
        factories.put(fieldA, new RowFactory("is", equal, new Item("≠")));
        factories.put(new Item("b"), new RowFactory(null, new Item("<")));
        shell = new Shell(display);
        grid = new AppleFinderGrid(shell, SWT.NONE);
        grid.setFactory(new IAppleFinderGridFactory() {
            // A new set on each call, still in insertion order.
            @Override public Set<ICriteriaField> getFields() { return new LinkedHashSet<ICriteriaField>(factories.keySet()); }
            @Override public ICriteriaRowFactory get(ICriteriaField field) { return factories.get(field); }
        });
    }

    @AfterEach
    void disposeShell() {
        shell.dispose();
    }

    /**
     * Clicks the row's button with this text, as a user does.
     */
    public static void click(Composite row, String text) {
        for (Control child : row.getChildren()) {
            if (child instanceof Button && ((Button) child).getText().equals(text)) {
                // notifyListeners calls the Selection listeners directly with an empty event, in
                // place of a real mouse click.
                child.notifyListeners(SWT.Selection, new Event());
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    public static void select(Combo combo, int index) {
        // In SWT, Combo.select fires no Selection event, so the listeners are notified by hand
        // after it.
        combo.select(index);
        combo.notifyListeners(SWT.Selection, new Event());
    }

    /**
     * The texts a user sees in a control, nested as its composites are.
     */
    public static String describe(Control control) {
        // Leaves are matched first; anything else is taken to be a Composite, and its children are
        // described in order, giving nested lists such as "[is, =, [=]]".
        if (control instanceof Combo) {
            return ((Combo) control).getText();
        }
        if (control instanceof Label) {
            return ((Label) control).getText();
        }
        if (control instanceof Button) {
            return ((Button) control).getText();
        }
        List<String> texts = new ArrayList<String>();
        for (Control child : ((Composite) control).getChildren()) {
            texts.add(describe(child));
        }
        return texts.toString();
    }

    /**
     * The rows from top to bottom, as they are laid out.
     */
    private List<AbstractRow> rows() {
        List<AbstractRow> rows = new ArrayList<AbstractRow>();
        // Children come in the order they were created, which need not be the order shown, so they
        // are sorted by their y position.
        for (Control child : grid.getChildren()) {
            rows.add((AbstractRow) child);
        }
        Collections.sort(rows, new Comparator<AbstractRow>() {
            @Override
            public int compare(AbstractRow r1, AbstractRow r2) {
                return r1.getLocation().y - r2.getLocation().y;
            }
        });
        return rows;
    }

    /**
     * Each row from top to bottom: "G" for a group, else its value reference ("c" when it has none),
     * followed by its level.
     */
    private String text() {
        String s = "";
        for (AbstractRow row : rows()) {
            // Example: criteria "x" at level 0, then a group at level 0 holding an unnamed
            // criteria, gives "x0 G0 c1".
            Object value = row instanceof GroupRow ? "G" : ((CriteriaRow) row).getValueReference();
            s += (s.isEmpty() ? "" : " ") + (value == null ? "c" : value) + row.level;
        }
        return s;
    }

    /**
     * The index counts rows in display order, as text() does.
     */
    private void name(int index, String value) {
        ((CriteriaRow) rows().get(index)).setValueReference(value);
    }

    /**
     * Collects the grid into a fresh factory each time and prints its root, so the result reflects
     * the grid at that moment only.
     */
    private String search() {
        GroupFactoryImpl factory = new GroupFactoryImpl();
        grid.getGroup(factory);
        return factory.first().toString();
    }

    /**
     * Returns the child so calls can nest: add(add(null, g), c) puts g under the root and c inside
     * g.
     */
    private Object add(Object group, Object child) {
        model.addTo(group, child);
        return child;
    }

    private Object criteria(String value) {
        return model.newCriteria(fieldA, equal, value);
    }

    @Test
    void plusAddsACriteriaAfterTheRowOrAsTheGroupsFirstChild() {
        // addCriteria(null) adds a top-level row; naming it "x" tells it apart from later rows.
        grid.addCriteria(null).setValueReference("x");
        // "gr." on row 0 inserts a group after it holding one empty criteria, giving x0 G0 c1, so
        // index 2 is that criteria.
        click(rows().get(0), "gr.");
        name(2, "y");
        // "+" on a criteria adds an empty criteria right after it at the same level: x0 c0 G0 y1.
        click(rows().get(0), "+");
        assertEquals("x0 c0 G0 y1", text());
        // "+" on a group row adds the criteria as the group's first child, ahead of y: x0 c0 G0 c1
        // y1.
        click(rows().get(2), "+");
        assertEquals("x0 c0 G0 c1 y1", text());
    }

    @Test
    void minusMovesSubRowsUpAndRemovesAGroupLeftEmpty() {
        grid.addCriteria(null).setValueReference("x");
        click(rows().get(0), "gr.");
        click(rows().get(1), "gr.");
        // After the two "gr." clicks the rows are x0 G0 G1 c2 c1; rows 3 and 4 are named y and z.
        name(3, "y");
        name(4, "z");
        assertEquals("x0 G0 G1 y2 z1", text());
        // "−" on the inner group removes it and moves its sub-row y up one level into the outer
        // group.
        click(rows().get(1), "−");
        assertEquals("x0 G0 y1 z0", text());
        // "−" on y leaves the outer group empty, so the group goes too: x0 G0 y1 z0 becomes x0 z0.
        click(rows().get(2), "−");
        assertEquals("x0 z0", text());
    }

    @Test
    void groupAddsAGroupWithAFirstCriteria() {
        grid.addCriteria(null).setValueReference("x");
        click(rows().get(0), "gr.");
        assertEquals("x0 G0 c1", text());
        // "gr." on a group row puts the new group first inside it, ahead of its existing criteria.
        click(rows().get(1), "gr.");
        assertEquals("x0 G0 G1 c2 c1", text());
    }

    @Test
    void fieldAndOperatorCombosRebuildTheRow() {
        CriteriaRow row = grid.addCriteria(null);
        // In the middle composite, child 0 is the prefix label and child 1 the operator combo.
        Combo operators = (Combo) row.middle.getChildren()[1];
        assertEquals("[is, =, [=]]", describe(row.middle));
        assertEquals(Arrays.asList("=", "≠"), Arrays.asList(operators.getItems()));

        // Picking field "b" rebuilds the middle part with b's empty prefix and its only operator
        // "<".
        select(row.combo, 1);
        assertEquals("b", row.getSelectedField().getText());
        assertEquals("[, <, [<]]", describe(row.middle));

        select(row.combo, 0);
        // Back on field "a", picking its second operator "≠" rebuilds the value editor for that
        // operator.
        select(operators, 1);
        assertEquals("[is, ≠, [≠]]", describe(row.middle));

        // With no item selected, a selection event makes the row fall back to the default operator
        // "=".
        operators.deselectAll();
        operators.notifyListeners(SWT.Selection, new Event());
        assertEquals(equal, row.getSelectedOperator());
        assertEquals("[is, =, [=]]", describe(row.middle));
    }

    @Test
    void groupComboSetsTheKindOfGroup() {
        grid.addCriteria(null);
        click(rows().get(0), "gr.");
        GroupRow group = (GroupRow) rows().get(1);
        // Index 0, 1 and 2 give the AND, OR and NOT kinds, as isAnd, isOr and isNot confirm; a new
        // group starts as AND.
        assertEquals(Arrays.asList("Toutes les", "Certaines des", "Aucune des"), Arrays.asList(group.combo.getItems()));
        assertTrue(group.isAnd());
        select(group.combo, 1);
        assertTrue(group.isOr());
        assertEquals("[  Conditions suivantes sont vraies]", describe(group.middle));
        select(group.combo, 2);
        assertTrue(group.isNot());
        assertEquals("[  Conditions suivantes n'est vraie]", describe(group.middle));
    }

    @Test
    void dragMovesARowOrAGroupWithItsSubRowsBeforeTheTarget() {
        grid.addCriteria(null).setValueReference("x");
        click(rows().get(0), "gr.");
        click(rows().get(1), "gr.");
        name(3, "y");
        name(4, "w");
        List<AbstractRow> rows = rows();
        // The rows are captured once, so ids keep naming the same rows as the order changes: 0 x,
        // 1 outer G, 2 inner G, 3 y, 4 w. Dragging the inner group before x lifts it, with y, to
        // the top: G0 y1 x0 G0 w1.
        grid.dragBeforeRow(rows.get(2).id, rows.get(0).id);
        assertEquals("G0 y1 x0 G0 w1", text());
        // Dragging the outer group before w, its own child, leaves the order unchanged.
        grid.dragBeforeRow(rows.get(1).id, rows.get(4).id);
        assertEquals("G0 y1 x0 G0 w1", text());
        // Dragging x before w moves x into w's group at w's level: G0 y1 G0 x1 w1.
        grid.dragBeforeRow(rows.get(0).id, rows.get(4).id);
        assertEquals("G0 y1 G0 x1 w1", text());
    }

    @Test
    void getGroupBuildsTheSearchFromTheRows() {
        grid.addCriteria(null).setValueReference("x");
        click(rows().get(0), "gr.");
        // Index 1 on the group's combo makes it an OR group.
        select(rows().get(1).combo, 1);
        name(2, "y");
        // "+" on y adds a criteria after it inside the OR group; it becomes row 3 and is named w.
        click(rows().get(2), "+");
        name(3, "w");
        assertEquals("(a = x AND (a = y OR a = w))", search());
    }

    @Test
    void setGroupPutsEachNodeAtItsOwnDepth() {
        // Builds (y OR (z) OR v) under the root, then x and NOT (u) beside it; the root prints its
        // items joined with AND.
        Object or = add(null, model.newOrGroup());
        add(or, criteria("y"));
        add(add(or, model.newAndGroup()), criteria("z"));
        add(or, criteria("v"));
        add(null, criteria("x"));
        add(add(null, model.newNotGroup()), criteria("u"));
        grid.setGroup(model);
        assertEquals("((a = y OR (a = z) OR a = v) AND a = x AND NOT (a = u))", search());
        // Each node lands one level below its parent, so the nested AND group is G1 and its
        // criteria z2.
        assertEquals("G0 y1 G1 z2 v1 x0 G0 u1", text());
    }

    @Test
    void simplifyDeletesGroupsHoldingOnlyGroupsUntilNoneIsLeft() {
        // Root, AND, OR, OR are chained one inside the next, the last holding x and y; after
        // simplify only that innermost OR is left under the root.
        Object or = add(add(add(null, model.newAndGroup()), model.newOrGroup()), model.newOrGroup());
        add(or, criteria("x"));
        add(or, criteria("y"));
        grid.setGroup(model);
        grid.simplify();
        assertEquals("((a = x OR a = y))", search());

        model = new GroupFactoryImpl();
        or = add(null, model.newOrGroup());
        // Here the AND holds two groups of one criteria each, and the OR holds that AND plus z;
        // after simplify all these groups remain.
        Object and = add(or, model.newAndGroup());
        add(add(and, model.newAndGroup()), criteria("x"));
        add(add(and, model.newAndGroup()), criteria("y"));
        add(or, criteria("z"));
        grid.setGroup(model);
        grid.simplify();
        assertEquals("((((a = x) AND (a = y)) OR a = z))", search());

        model = new GroupFactoryImpl();
        // A NOT group holding only an OR remains after simplify, so the printed search keeps its
        // NOT.
        or = add(add(null, model.newNotGroup()), model.newOrGroup());
        add(or, criteria("x"));
        add(or, criteria("y"));
        grid.setGroup(model);
        grid.simplify();
        assertEquals("(NOT ((a = x OR a = y)))", search());
    }

    @Test
    void deleteAllClearsTheGridAndMarksItDirty() {
        // A new grid is empty and clean; adding a row makes it dirty, and deleteAll, returning
        // true here, removes every child and marks it dirty again.
        assertTrue(grid.isEmpty());
        assertFalse(grid.isDirty());
        grid.addCriteria(null);
        assertFalse(grid.isEmpty());
        assertTrue(grid.isDirty());
        grid.setDirty(false);
        assertTrue(grid.deleteAll());
        assertTrue(grid.isEmpty());
        assertTrue(grid.isDirty());
        assertEquals(0, grid.getChildren().length);
    }
}
