/*
 * Static helpers for SWT user interfaces: platform flags, tests for key and mouse modifiers, focus
 * searches, placing and sizing shells, a modal event loop, column auto-sizing, a periodic
 * UI-thread runner, FormLayout builders and font derivation. The column sizers measure every cell
 * with one GC through the private itemWidth overloads. They then clamp each column by optional
 * Integer values stored under the "minWidth" and "maxWidth" column data keys before setting
 * widths. The periodic runner shares one daemon Timer across all widgets and hands each tick to
 * the widget's Display, so the callback itself runs on the UI thread.
 */
package apple.finder.search.ui;

import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.TouchEvent;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

/**
 * Holds only static members; the constructor throws so the class cannot be instantiated, even
 * through reflection.
 */
public final class UI {

    private static final Logger logger = Logger.getLogger(UI.class.getName());

    public static final boolean OS_COCOA = "cocoa".equals(SWT.getPlatform());

    /**
     * True on Cocoa as well, so every Mac-specific branch below also covers Cocoa.
     */
    public static final boolean OS_CARBON = "carbon".equals(SWT.getPlatform()) || OS_COCOA;

    public static final boolean OS_GTK = "gtk".equals(SWT.getPlatform());

    public static final boolean OS_WINDOWS = "win32".equals(SWT.getPlatform());

    public static final String DISABLED_BACKGROUND_COLOR = "DISABLED_BACKGROUND_COLOR";

    /**
     * Not final, so any caller can change these shared defaults at runtime.
     */
    public static int STANDARD_BUTTON_WIDTH = OS_CARBON ? 130 : 100;

    public static int STANDARD_TEXT_WIDTH = OS_CARBON ? 130 : 100;

    /**
     * Shortcut modifier: Command on Mac and Ctrl elsewhere, so one check matches the platform's
     * usual accelerator key.
     */
    public static final int CTRL_CMD = OS_CARBON ? SWT.COMMAND : SWT.CTRL;

    /**
     * One daemon thread shared by every loopExecForWidget task; being a daemon, it does not keep
     * the JVM alive once other threads end.
     */
    private static Timer loopExecTimer = new Timer("loopExecTimer", true);

    private UI() {
        throw new UnsupportedOperationException();
    }

    /**
     * Copies only the position and source widget; every other Event field keeps its default value.
     */
    public static Event toEvent(TouchEvent e) {
        Event ev = new Event();
        ev.x = e.x;
        ev.y = e.y;
        ev.widget = e.widget;
        return ev;
    }

    /**
     * True when every bit of constant is already set in style, because OR-ing adds nothing. For
     * example, containsStyle(SWT.CHECK, SWT.CHECK | SWT.BORDER) is true.
     */
    public static boolean containsStyle(int constant, int style) {
        return (style | constant) == style;
    }

    /**
     * Same superset bit test as containsStyle, so SHIFT stays true when other modifiers are also
     * held.
     */
    public static boolean SHIFT(KeyEvent e) {
        return (e.stateMask | SWT.SHIFT) == e.stateMask;
    }

    public static boolean SHIFT_TAB(KeyEvent e) {
        return SHIFT(e) && e.keyCode == SWT.TAB;
    }

    public static boolean CTRL(KeyEvent e) {
        return (e.stateMask | CTRL_CMD) == e.stateMask;
    }

    public static boolean CTRL(MouseEvent e) {
        return (e.stateMask | CTRL_CMD) == e.stateMask;
    }

    public static boolean CTRL(Event e) {
        return (e.stateMask | CTRL_CMD) == e.stateMask;
    }

    public static boolean CR(KeyEvent e) {
        return e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR;
    }

    public static boolean CR(Event e) {
        return e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR;
    }

    public static boolean ESC(KeyEvent e) {
        return e.keyCode == SWT.ESC;
    }

    public static boolean ESC(Event e) {
        return e.keyCode == SWT.ESC;
    }

    /**
     * On Mac the mask test passes only when stateMask has no bit other than COMMAND. A plain click
     * (mask 0) or Command+click counts; Ctrl+click is left to rightClick.
     */
    public static boolean leftClick(MouseEvent e) {
        if (OS_CARBON) {
            return e.button == 1 && (e.stateMask & SWT.COMMAND) == e.stateMask;
        } else {
            return e.button == 1;
        }
    }

    public static boolean rightClick(MouseEvent e) {
        if (OS_CARBON) {
            // Mac single-button mice: Ctrl+button 1 with no other modifier also counts as a right
            // click, the context menu gesture.
            return e.button == 3 || e.button == 1 && e.stateMask == SWT.CTRL;
        } else {
            return e.button == 3;
        }
    }

    public static boolean rightClick(Event e) {
        if (OS_CARBON) {
            return e.button == 3 || e.button == 1 && e.stateMask == SWT.CTRL;
        } else {
            return e.button == 3;
        }
    }

    public static int getAjustedPosition() {
        return OS_CARBON ? -2 : 0;
    }

    /**
     * Depth-first over all descendants, stopping at the first focused control; returns false for a
     * non-Composite that lacks focus.
     */
    public static boolean hasFocus(Control control) {
        if (control == null)
            throw new NullPointerException("control");
        
        if (control.isFocusControl())
            return true;
        
        if (control instanceof Composite) { 

            boolean hasfocus = false;
            Control[] children = ((Composite) control).getChildren();
            
            for (int i = 0; i < children.length && !hasfocus; i++) {
                hasfocus = hasFocus(children[i]);
            }

            return hasfocus;
        }
        
        return false;
    }

    /**
     * Tries the polite setFocus first and falls back to forceFocus; returns false only when both
     * fail.
     */
    public static boolean superForceFocus(Control control) {
        System.out.println("UI.superForceFocus()");

        if (control == null)
            throw new NullPointerException("control");
        
        if (control.isFocusControl()) {
            System.out.println("control already has focus");
            return true;
        }

        boolean focused = control.setFocus();

        if (focused) {
            System.out.println("simple setFocus worked");
            return true;
        }

        focused = control.forceFocus();

        if (focused) {
            System.out.println("simple forceFocus worked");
            return true;
        }

        return false;
    }
    
    /**
     * Checks the parent itself first, then searches children depth-first. Returns the first
     * focused control found, or null when focus is outside this subtree.
     */
    public static Control getFocusedControl(Composite parent) {
        if (parent == null) {
            throw new NullPointerException("parent");
        }
        
        if(parent.isFocusControl()) {
            return parent;
        }
        
        Control focusedControl = null;
        Control[] children = parent.getChildren();
        for (int i = 0; i < children.length && focusedControl == null; i++) {
            if (children[i].isFocusControl()) {
                focusedControl = children[i];
            } else if (children[i] instanceof Composite) {
                focusedControl = getFocusedControl((Composite) children[i]);
            }
        }
        
        return focusedControl;
    }
    
    public static void centerComposite(Composite target, Composite base) {
        if (base == null) {
            throw new NullPointerException("base");
        }
        if (target == null) {
            throw new NullPointerException("target");
        }
        if (base.isDisposed()) {
            throw new IllegalArgumentException("base composite is disposed");
        }
        if (target.isDisposed()) {
            throw new IllegalArgumentException("target composite is disposed");
        }
        // Centring a composite on itself would change nothing, so it returns early.
        if (target == base) {
            return;
        }
        
        Point location = base.getLocation();
        Point size = base.getSize();
        Point targetSize = target.getSize();

        // Aligns the centres. Example: base at (100, 50) sized 400x300 and target 200x100 give x =
        // 100 + 200 - 100 = 200 and y = 50 + 150 - 50 = 150.
        int x = location.x + (size.x / 2) - (targetSize.x / 2);
        int y = location.y + (size.y / 2) - (targetSize.y / 2);

        target.setLocation(x, y);
    }
    
    public static void packAsParentDialog(Shell shell) {
        // A top-level shell has no parent, so this call then fails with the "parent"
        // NullPointerException.
        packAsParentDialog(shell, shell == null ? null : shell.getParent());
    }
    
    public static void packAsParentDialog(Shell shell, Composite parent) {
        if (shell == null) {
            throw new NullPointerException("shell");
        }
        if (shell.isDisposed()) {
            throw new IllegalArgumentException("shell is disposed");
        }
        if (parent == null) {
            throw new NullPointerException("parent");
        }
        if (parent.isDisposed()) {
            throw new IllegalArgumentException("parent is disposed");
        }

        // pack first so getSize returns the shell's preferred size before it is compared with the
        // parent.
        shell.pack(true);
        Point size = shell.getSize();
        Point parentSize = parent.getSize();
        // Takes 90% of the larger of the two sizes. Example: a shell packing to 300x200 inside an
        // 800x600 parent becomes 720x540.
        int w = (int) (Math.max(size.x, parentSize.x) * 0.9F);
        int h = (int) (Math.max(size.y, parentSize.y) * 0.9F);
        shell.setSize(w, h);
    }
    
    /**
     * Prints only Selection and Modify; any other event type prints nothing.
     */
    public static void printEventType(Event e) {
        switch (e.type) {
        case SWT.Selection:
            System.out.println("selection");
            break;
        case SWT.Modify:
            System.out.println("modify");
            break;
        }
    }
    
    /**
     * Nested event loop that blocks the caller until the shell is closed or hidden while other
     * events keep being dispatched. Like any readAndDispatch loop, it must run on the display's
     * thread.
     */
    public static void waitForWindowToClose(Shell shell) {
        if (shell == null) {
            throw new NullPointerException("shell");
        }
        if (shell.isDisposed()) {
            throw new IllegalArgumentException("shell is disposed");
        }
        
        Display display = shell.getDisplay();
        while (!shell.isDisposed() && shell.isVisible()) {
            // Sleeps only when no event was pending, so the loop does not spin the CPU while idle.
            if (!display.isDisposed() && !display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

    /**
     * Disables at once and re-enables after the delay; timerExec runs the callback on the UI
     * thread, so the caller must also be on that thread.
     */
    public static void disableForXMillisecond(final Control control, int timeInMillisecond) {
        control.setEnabled(false);
        control.getDisplay().timerExec(timeInMillisecond, new Runnable() {
            public void run() {
                // The control may be disposed during the wait, and touching a disposed widget
                // throws.
                if (!control.isDisposed()) {
                    control.setEnabled(true);
                }
            }
        });
    }

    public static void decorateTreeWithAutoAdjustColumnWidthToContent(final Tree tree) {
        // Recomputes widths whenever a node opens or closes, because itemWidth measures children
        // only under expanded items.
        tree.addTreeListener(new TreeListener() {
            public void treeExpanded(TreeEvent e) {
                ((TreeItem) e.item).setExpanded(true);
                autoAdjustColumnWidthToContent(tree);
            }

            public void treeCollapsed(TreeEvent e) {
                ((TreeItem) e.item).setExpanded(false);
                autoAdjustColumnWidthToContent(tree);
            }
        });
    }

    /**
     * Does nothing for an empty tree, so the columns keep their current widths.
     */
    public static void autoAdjustColumnWidthToContent(Tree tree) {
        int linesCount = tree.getItemCount();
        if (linesCount > 0) {

            GC gc = new GC(tree);

            int columnCount = tree.getColumnCount();
            int[] columnSizes = new int[columnCount];

            // Walks only the top-level items here; deeper levels are reached through itemWidth's
            // recursion.
            for (int i = 0; i < linesCount; i++) {
                TreeItem item = tree.getItem(i);
                for (int j = 0; j < columnCount; j++) {
                    columnSizes[j] = Math.max(itemWidth(gc, item, j), columnSizes[j]);
                }
            }

            for (int i = 0; i < columnCount; i++) {
                TreeColumn column = tree.getColumn(i);
                Integer w = (Integer) column.getData("minWidth");
                if (w != null) {
                    columnSizes[i] = Math.max(w.intValue(), columnSizes[i]);
                }
            }

            // maxWidth is applied after minWidth, so it wins when the two conflict. Example: min
            // 80 and max 60 give 60.
            for (int i = 0; i < columnCount; i++) {
                TreeColumn column = tree.getColumn(i);
                Integer w = (Integer) column.getData("maxWidth");
                if (w != null) {
                    columnSizes[i] = Math.min(w.intValue(), columnSizes[i]);
                }
            }

            // The GC holds a native resource and must be disposed once measuring ends.
            gc.dispose();

            // Padding is added after the clamps, so the final width can exceed maxWidth. Example:
            // a CHECK tree column clamped to 60 ends at 110.
            int compensation = containsStyle(SWT.CHECK, tree.getStyle()) ? 50 : 35;

            for (int i = 0; i < columnCount; i++) {
                tree.getColumn(i).setWidth(columnSizes[i] + compensation);
            }
        }
    }

    /**
     * Width is text plus image. For an expanded item it is the widest descendant measurement plus
     * 10 per nesting level, so deeper rows need more room.
     */
    private static int itemWidth(GC gc, TreeItem item, int column) {
        gc.setFont(item.getFont());
        Point extent = gc.stringExtent(item.getText(column));
        Image image = item.getImage(column);
        int w = extent.x;
        if (image != null) {
            w += image.getBounds().width;
        }

        if (item.getExpanded()) {
            int itemCount = item.getItemCount();
            if (itemCount > 0) {
                TreeItem[] items = item.getItems();
                for (int i = 0; i < items.length; i++) {
                    w = Math.max(w, itemWidth(gc, items[i], column) + 10);
                }
            }
        }

        return w;
    }

    /**
     * Header width: the column text in the table's font, plus any image, plus 15 pixels of
     * padding.
     */
    private static int itemWidth(GC gc, TableColumn column) {
        gc.setFont(column.getParent().getFont());
        Point extent = gc.stringExtent(column.getText());
        Image image = column.getImage();
        int w = extent.x;
        if (image != null) {
            w += image.getBounds().width;
        }

        return w + 15;
    }

    public static void autoAdjustColumnWidthToContent(Table table) {
        int linesCount = table.getItemCount();
        // Runs even with no rows when the header is visible, so an empty table still fits its
        // headers.
        if (linesCount > 0 || table.getHeaderVisible()) {
            GC gc = new GC(table);

            int columnCount = table.getColumnCount();
            int[] columnSizes = new int[columnCount];

            // Header widths seed the array, so a column is never made narrower than its header.
            if (table.getHeaderVisible()) {
                for (int i = 0; i < columnCount; i++) {
                    TableColumn column = table.getColumn(i);
                    columnSizes[i] = itemWidth(gc, column);
                }
            }

            for (int i = 0; i < linesCount; i++) {
                TableItem item = table.getItem(i);
                for (int j = 0; j < columnCount; j++) {
                    columnSizes[j] = Math.max(itemWidth(gc, item, j), columnSizes[j]);
                }
            }

            for (int i = 0; i < columnCount; i++) {
                TableColumn column = table.getColumn(i);
                Integer w = (Integer) column.getData("minWidth");
                if (w != null) {
                    columnSizes[i] = Math.max(w.intValue(), columnSizes[i]);
                }
            }

            for (int i = 0; i < columnCount; i++) {
                TableColumn column = table.getColumn(i);
                Integer w = (Integer) column.getData("maxWidth");
                if (w != null) {
                    columnSizes[i] = Math.min(w.intValue(), columnSizes[i]);
                }
            }

            gc.dispose();
            // No extra compensation here, since the 15-pixel padding is already inside each
            // itemWidth result.
            for (int i = 0; i < columnCount; i++) {
                table.getColumn(i).setWidth(columnSizes[i]);
            }
        }
    }

    /**
     * Same measurement as the header: text plus image plus 15 pixels, with no recursion because
     * table rows do not nest.
     */
    private static int itemWidth(GC gc, TableItem item, int column) {
        gc.setFont(item.getFont());
        Point extent = gc.stringExtent(item.getText(column));
        Image image = item.getImage(column);
        int w = extent.x;
        if (image != null) {
            w += image.getBounds().width;
        }

        return w + 15;
    }

    /**
     * Compares with the current display's thread when one exists, otherwise with the default
     * display's thread.
     */
    public static boolean isCurrentThreadIsUIThread() {
        Thread thread = Display.getCurrent() == null ? Display.getDefault().getThread() : Display.getCurrent()
                .getThread();
        if (thread == Thread.currentThread() || thread.getId() == Thread.currentThread().getId()) {
            return true;
        }
        return false;
    }

    /**
     * run in background a code executed on the UI thread
     * 
     * @param delay
     *            in ms before starting the first sequence
     * @param period
     *            in ms between 2 consecutive sequences (choose high value to reduce
     *            resource consumption)
     * @param iteration
     *            number of sequence to execute (-1 will execute infinite sequence
     *            until the widget is disposed)
     * @param async
     *            choose if the runnable have to be start asynchronously or
     *            synchronously
     * @param widget
     *            the widget whose display runs the code; disposing it stops the loop
     * @param runnable
     *            the code to execute on each sequence
     */
    public static void loopExecForWidget(long delay, long period, int iteration, boolean async, final Widget widget,
            final Runnable runnable) {

        if (runnable == null)
            throw new NullPointerException("runnable");
        if (widget == null)
            throw new NullPointerException("widget");

        // count is incremented before the work runs, so with iteration 3 the task runs three times
        // and cancels itself at the end of the third. An iteration of 0 still runs once before
        // cancelling.
        TimerTask timerTask = new TimerTask() {
            int count = 0;

            public void run() {
                count++;
                try {
                    // A widget disposed between ticks cancels the task instead of sending work to
                    // a dead display.
                    if (widget.isDisposed()) {
                        this.cancel();
                    } else {
                        if (async) {
                            widget.getDisplay().asyncExec(runnable);
                        } else {
                            // syncExec blocks the shared timer thread until the UI thread
                            // finishes, which also delays every other task on loopExecTimer.
                            widget.getDisplay().syncExec(runnable);
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Exception in loopExec", e);
                }
                if (iteration != -1) { // not infinite loop
                    if (count >= iteration) {
                        this.cancel();
                    }
                }
            }
        };
        // Cancels as soon as the widget is disposed, without waiting for the next tick to notice.
        widget.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(final DisposeEvent e) {
                timerTask.cancel();
            }
        });
        loopExecTimer.schedule(timerTask, delay, period);
    }

    /**
     * Attaches all four edges to the parent's edges so the control fills the whole area.
     */
    public static FormData newFillFormData() {
        FormData data = new FormData();
        data.top = new FormAttachment(0);
        data.left = new FormAttachment(0);
        data.right = new FormAttachment(100);
        data.bottom = new FormAttachment(100);
        return data;
    }
    
    public static FormData newVCenterFormData(Control source) {
        FormData data = new FormData();
        // Places the top at 50% minus half the preferred height, which puts the control's centre
        // at the parent's middle. Example: a height of 24 gives an offset of -12. With no bottom
        // attachment, the control keeps its preferred height.
        data.top = new FormAttachment(50, -(source.computeSize(SWT.DEFAULT, SWT.DEFAULT).y / 2));
        data.left = new FormAttachment(0);
        data.right = new FormAttachment(100);
        return data;
    }

    public static FormData newFormDataLabeledControlLayout(Control topControl, Control label, Control control) {
        FormData data = new FormData();
        // The label is vertically centred on the control it describes and pinned to the left edge.
        data.top = new FormAttachment(control, 0, SWT.CENTER);
        data.left = new FormAttachment(0);
        label.setLayoutData(data);

        // The control sits below topControl, or at the top when there is none, starts right of the
        // label and stretches to the right edge. Only the control's data is returned, because the
        // label's data is already set.
        data = new FormData();
        if(topControl == null)
            data.top = new FormAttachment(0);
        else
            data.top = new FormAttachment(topControl);
        data.left = new FormAttachment(label);
        data.right = new FormAttachment(100);
        control.setLayoutData(data);
        return data;
    }
    
    /**
     * Copies the first FontData of source and replaces only the arguments that are not null.
     * Example: newFont(f, null, null, SWT.BOLD) keeps the name and height and makes the font bold.
     * The caller owns the returned Font and must dispose it.
     */
    public static Font newFont(Font source, String name, Integer height, Integer style) {
        FontData fontData = source.getFontData()[0];
        FontData newFontData = new FontData(name == null ? fontData.getName() : name, 
                height == null ? fontData.getHeight() : height.intValue(),
                style == null ? fontData.getStyle() : style.intValue());
        return new Font(source.getDevice(), newFontData);
    }
}
