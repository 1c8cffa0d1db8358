/*
 * Exercises the static helpers of UI on a real display: key and mouse predicates, focus, placing
 * and sizing shells, timed and repeated runs, column widths, form layout builders and fonts. Each
 * test gets an 800 by 600 shell on a display shared by the class. Events are built by hand, so
 * each predicate sees exactly the state mask, key code and button given. Tests that rely on timers
 * pump the event loop with spin, since timer runnables run only while this thread dispatches
 * events.
 */
package apple.finder.search.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.TouchEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class UITest {

    private static Display display;
    private Shell shell;

    @BeforeAll
    static void newDisplay() {
        display = new Display();
    }

    @AfterAll
    static void disposeDisplay() {
        display.dispose();
    }

    @BeforeEach
    void newShell() {
        shell = new Shell(display);
        shell.setSize(800, 600);
    }

    @AfterEach
    void disposeShell() {
        shell.dispose();
    }

    /**
     * widget is set to the shell because typed events such as KeyEvent and TouchEvent take their
     * source from it, which the toEvent check relies on.
     */
    private Event event(int stateMask, int keyCode, int button) {
        Event e = new Event();
        e.widget = shell;
        e.stateMask = stateMask;
        e.keyCode = keyCode;
        e.button = button;
        return e;
    }

    private KeyEvent key(int stateMask, int keyCode) {
        return new KeyEvent(event(stateMask, keyCode, 0));
    }

    /**
     * Dispatches events in a busy loop until the time is up, so timerExec and asyncExec runnables
     * get to run on this thread.
     */
    private static void spin(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            display.readAndDispatch();
        }
    }

    @Test
    void inputTests() {
        // SHIFT is true when the shift bit is in the mask, whatever else is held, as the
        // SHIFT|CTRL case shows.
        assertTrue(UI.SHIFT(key(SWT.SHIFT | SWT.CTRL, 'a')));
        assertFalse(UI.SHIFT(key(SWT.CTRL, 'a')));
        assertTrue(UI.SHIFT_TAB(key(SWT.SHIFT, SWT.TAB)));
        assertFalse(UI.SHIFT_TAB(key(SWT.SHIFT, 'i')));
        // SHIFT_TAB needs both the shift bit and the tab key; either one alone gives false.
        assertFalse(UI.SHIFT_TAB(key(0, SWT.TAB)));
        assertTrue(UI.CTRL(key(SWT.CTRL, 'c')));
        // CTRL and CR accept an untyped Event as well as a KeyEvent.
        assertFalse(UI.CTRL(event(SWT.SHIFT, 'c', 0)));
        assertTrue(UI.CR(key(0, SWT.KEYPAD_CR)));
        assertFalse(UI.CR(event(0, SWT.ESC, 0)));
        assertTrue(UI.ESC(key(0, SWT.ESC)));

        // Button 1 counts as a left click and button 3 as a right click.
        assertTrue(UI.leftClick(new MouseEvent(event(0, 0, 1))));
        assertFalse(UI.rightClick(new MouseEvent(event(0, 0, 1))));
        assertTrue(UI.rightClick(event(0, 0, 3)));

        // containsStyle(a, b) holds when every bit of a is set in b: CHECK is in CHECK|BORDER, but
        // not the reverse.
        assertTrue(UI.containsStyle(SWT.CHECK, SWT.CHECK | SWT.BORDER));
        assertFalse(UI.containsStyle(SWT.CHECK | SWT.BORDER, SWT.CHECK));

        Event touch = event(0, 0, 0);
        touch.x = 3;
        touch.y = 4;
        // toEvent copies the position and the source widget of the touch event into a new untyped
        // Event.
        Event e = UI.toEvent(new TouchEvent(touch));
        assertEquals(3, e.x);
        assertEquals(4, e.y);
        assertSame(shell, e.widget);
    }

    @Test
    void focus() {
        Composite composite = new Composite(shell, SWT.NONE);
        Text text = new Text(composite, SWT.BORDER);
        Button other = new Button(shell, SWT.PUSH);
        shell.open();
        // Focus starts on the other button, so hasFocus on the composite is false at first.
        other.setFocus();
        assertFalse(UI.hasFocus(composite));
        assertTrue(UI.superForceFocus(text));
        // hasFocus on a composite is true when the focused control lies inside it.
        assertTrue(UI.hasFocus(composite));
        assertFalse(UI.hasFocus(other));
        assertSame(text, UI.getFocusedControl(shell));
    }

    @Test
    void placingShells() {
        Composite base = new Composite(shell, SWT.NONE);
        // Centring target (200 by 100) over base at (100, 50) of 400 by 300 gives x = 100 + (400 −
        // 200) / 2 = 200 and y = 50 + (300 − 100) / 2 = 150.
        base.setBounds(100, 50, 400, 300);
        Composite target = new Composite(shell, SWT.NONE);
        target.setSize(200, 100);
        UI.centerComposite(target, base);
        assertEquals(200, target.getLocation().x);
        assertEquals(150, target.getLocation().y);

        final Shell dialog = new Shell(shell);
        // The expected size is 90 percent of the 800 by 600 parent: 720 by 540.
        UI.packAsParentDialog(dialog);
        assertEquals(720, dialog.getSize().x);
        assertEquals(540, dialog.getSize().y);

        dialog.open();
        // The timer runs only while events are dispatched on this thread, so this passing shows
        // waitForWindowToClose keeps the loop going until the dialog is disposed.
        display.timerExec(50, new Runnable() {
            @Override
            public void run() {
                dialog.close();
            }
        });
        UI.waitForWindowToClose(dialog);
        assertTrue(dialog.isDisposed());
    }

    @Test
    void timedRunsOnTheUIThread() throws InterruptedException {
        Button button = new Button(shell, SWT.PUSH);
        // The button is disabled at once and enabled again by a 50 ms timer, which the spin below
        // lets fire.
        UI.disableForXMillisecond(button, 50);
        assertFalse(button.isEnabled());

        final AtomicInteger runs = new AtomicInteger();
        // The runnable is expected to have run three times, matching the argument 3, once the 300
        // ms spin has let the timers fire.
        UI.loopExecForWidget(0, 10, 3, true, button, new Runnable() {
            @Override
            public void run() {
                runs.incrementAndGet();
            }
        });
        spin(300);
        assertTrue(button.isEnabled());
        assertEquals(3, runs.get());

        // The test thread created the display, so it is the UI thread; a freshly started thread is
        // not.
        assertTrue(UI.isCurrentThreadIsUIThread());
        final AtomicBoolean elsewhere = new AtomicBoolean(true);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                elsewhere.set(UI.isCurrentThreadIsUIThread());
            }
        });
        thread.start();
        // join makes sure the other thread has stored its answer before it is read.
        thread.join();
        assertFalse(elsewhere.get());
    }

    @Test
    void columnWidthsFitContent() {
        Table table = new Table(shell, SWT.NONE);
        table.setHeaderVisible(true);
        TableColumn column = new TableColumn(table, SWT.NONE);
        column.setText("h");
        TableItem row = new TableItem(table, SWT.NONE);
        row.setText("x");
        // The width follows the header and cell text, so a wider cell text gives a wider column.
        UI.autoAdjustColumnWidthToContent(table);
        int narrow = column.getWidth();
        row.setText("a text much wider than the header");
        UI.autoAdjustColumnWidthToContent(table);
        assertTrue(column.getWidth() > narrow);
        // A "maxWidth" entry in the column's data caps the width, here at 40 pixels.
        column.setData("maxWidth", 40);
        UI.autoAdjustColumnWidthToContent(table);
        assertEquals(40, column.getWidth());

        Tree tree = new Tree(shell, SWT.CHECK);
        TreeColumn treeColumn = new TreeColumn(tree, SWT.NONE);
        TreeItem item = new TreeItem(tree, SWT.NONE);
        item.setText("x");
        new TreeItem(item, SWT.NONE).setText("a text much wider than its parent's");
        // The wide child is collapsed, so its text is not measured yet; the width comes out at 150
        // with a "minWidth" of 100.
        treeColumn.setData("minWidth", 100);
        UI.autoAdjustColumnWidthToContent(tree);
        assertEquals(150, treeColumn.getWidth());

        UI.decorateTreeWithAutoAdjustColumnWidthToContent(tree);
        Event expand = new Event();
        expand.item = item;
        // Firing Expand by hand is enough for the decorator's listener to expand the item and
        // resize, now counting the child's wide text.
        tree.notifyListeners(SWT.Expand, expand);
        assertTrue(item.getExpanded());
        assertTrue(treeColumn.getWidth() > 150);
    }

    @Test
    void layoutAndFontBuilders() {
        Composite composite = new Composite(shell, SWT.NONE);
        composite.setBounds(0, 0, 200, 100);
        composite.setLayout(new FormLayout());
        Label fill = new Label(composite, SWT.NONE);
        // newFillFormData attaches all four sides to the parent, as the 200 by 100 bounds show.
        fill.setLayoutData(UI.newFillFormData());
        Label centered = new Label(composite, SWT.NONE);
        centered.setText("centered");
        // Vertically centred: its top is 50 minus half its height, and it spans the full 200 pixel
        // width.
        centered.setLayoutData(UI.newVCenterFormData(centered));
        Label label = new Label(composite, SWT.NONE);
        label.setText("label");
        Text text = new Text(composite, SWT.BORDER);
        // With null as the first argument the pair sits at the top: the text starts right after
        // the label, ends at the right edge, and both share a vertical centre within one pixel.
        UI.newFormDataLabeledControlLayout(null, label, text);
        composite.layout();

        assertEquals(new Rectangle(0, 0, 200, 100), fill.getBounds());
        Rectangle c = centered.getBounds();
        assertEquals(50 - c.height / 2, c.y);
        assertEquals(200, c.width);
        Rectangle l = label.getBounds();
        Rectangle t = text.getBounds();
        assertEquals(0, t.y);
        assertEquals(l.x + l.width, t.x);
        assertEquals(200, t.x + t.width);
        assertEquals(t.y + t.height / 2, l.y + l.height / 2, 1);

        // A null name keeps the base font's face while the height and style given replace its own;
        // the font is disposed at the end since SWT fonts hold native resources.
        Font font = UI.newFont(shell.getFont(), null, 20, SWT.BOLD);
        FontData data = font.getFontData()[0];
        assertEquals(shell.getFont().getFontData()[0].getName(), data.getName());
        assertEquals(20, data.getHeight());
        assertEquals(SWT.BOLD, data.getStyle());
        font.dispose();
    }
}
