/*
 * Draws one row of the search grid: a drag handle, a read-only combo, a middle area for further
 * controls, and delete, add and group buttons at the right edge. Button clicks and drops are
 * forwarded to the controller given through setController, so a controller must be set before the
 * user interacts with the row. Dragging the handle carries the row's id as text, and dropping onto
 * another row asks the controller to move the dragged row in front of that one. The level field is
 * the nesting depth the controller reads and writes.
 */
package apple.finder.search.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEffect;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class AbstractRow extends Composite {
    /**
     * Nesting depth, read and written by the grid, which indents the row by this value.
     */
    protected int level;
    private AppleFinderController controller;
    private Button btnAdd;
    private Button btnDelete;
    private Button btnGroup;
    /**
     * The row's hash code as text; it is both the drag payload and the key the grid uses to look
     * the row up again.
     */
    protected String id = String.valueOf(hashCode());
    protected Combo combo;
    protected Composite middle;
    private Label topSeparator;
    private Label dragHint;
    /**
     * Every resource in this list is disposed when the row is disposed.
     */
    private List<Resource> disposables = new ArrayList<Resource>();

    public AbstractRow(Composite parent, int style) {
        // The style argument is not passed on; the row is always created with SWT.NONE.
        super(parent, SWT.NONE);

        // Hidden by default, this separator shows a line at the top of the row while a drag hovers
        // over it, marking where the drop will land.
        topSeparator = new Label(this, SWT.HORIZONTAL | SWT.SEPARATOR);

        dragHint = new Label(this, SWT.LEFT);
        dragHint.setText(" | | ");

        combo = new Combo(this, SWT.READ_ONLY);
        middle = new Composite(this, SWT.NONE);
        btnDelete = new Button(this, SWT.PUSH | SWT.DRAG);
        btnDelete.setText("−");
        btnDelete.setToolTipText("Supprimer la ligne (avec ses sous-lignes)");
        btnAdd = new Button(this, SWT.PUSH);
        btnAdd.setText("+");
        btnAdd.setToolTipText("Ajouter une ligne");
        btnGroup = new Button(this, SWT.PUSH);
        btnGroup.setText("gr.");
        btnGroup.setToolTipText("Copier le groupe");

        btnAdd.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                controller.addCriteria(AbstractRow.this);
            }
        });

        btnDelete.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                controller.delete(AbstractRow.this);
            }
        });

        btnGroup.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                try {
                    // Layout is deferred so that the group and its first criteria are both
                    // inserted before a layout pass runs; otherwise the layout inside addGroup
                    // would delete the new group, which has no children yet. The finally block
                    // ends the deferral, which runs that single pass even if an add fails.
                    controller.setDeferRowLayout(true);
                    AbstractRow group = controller.addGroup(AbstractRow.this);
                    // Because the source here is a group row, the criteria lands one level below
                    // it and becomes the group's child.
                    controller.addCriteria(group);
                } finally {
                    controller.setDeferRowLayout(false);
                }
            }
        });

        FormLayout layout = new FormLayout();
        setLayout(layout);
        FormData data;

        data = new FormData();
        // The handle is centred vertically on the combo.
        data.top = new FormAttachment(combo, 0, SWT.CENTER);
        data.left = new FormAttachment(0);
        dragHint.setLayoutData(data);

        data = new FormData();
        // The combo and the middle area start 4 pixels down, which leaves room for the 2-pixel
        // separator at the top.
        data.top = new FormAttachment(0, 4);
        data.bottom = new FormAttachment(100);
        data.left = new FormAttachment(dragHint);
        combo.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(0, 4);
        data.bottom = new FormAttachment(100);
        data.left = new FormAttachment(combo);
        // The middle area stretches between the combo and the delete button and takes all the
        // spare width.
        data.right = new FormAttachment(btnDelete, 0, SWT.LEFT);
        middle.setLayoutData(data);

        data = new FormData();
        // Delete and add are centred vertically on the group button, which fills the row height at
        // the right edge.
        data.top = new FormAttachment(btnGroup, 0, SWT.CENTER);
        data.bottom = new FormAttachment(100);
        data.right = new FormAttachment(btnAdd, 0, SWT.LEFT);
        // Delete and add take the group button's natural width, so the three buttons have the same
        // width.
        data.width = btnGroup.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
        btnDelete.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(btnGroup, 0, SWT.CENTER);
        data.bottom = new FormAttachment(100);
        data.right = new FormAttachment(btnGroup, 0, SWT.LEFT);
        data.width = btnGroup.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
        btnAdd.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(0);
        data.bottom = new FormAttachment(100);
        data.right = new FormAttachment(100);
        btnGroup.setLayoutData(data);

        data = new FormData();
        data.top = new FormAttachment(0, 0);
        data.height = 2;
        data.left = new FormAttachment(0);
        data.right = new FormAttachment(100);
        topSeparator.setLayoutData(data);

        topSeparator.setVisible(false);

        // Only the handle starts a drag, while the whole row accepts drops.
        DragSource source = new DragSource(dragHint, DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_DEFAULT);
        source.setTransfer(new Transfer[] { TextTransfer.getInstance() });

        // the dragged data is the row id
        source.addDragListener(new DragSourceAdapter() {
            public void dragSetData(DragSourceEvent event) {
                // The payload is set only when the requested type is text, the only transfer this
                // source declares.
                if (TextTransfer.getInstance().isSupportedType(event.dataType)) {
                    event.data = id;
                }
            }
        });
        // Each drag asks getDragEffectImage for its image and disposes that image when the drag
        // finishes, so an override must return a fresh image every time rather than a shared one.
        source.setDragSourceEffect(new DragSourceEffect(this) {
            private Image image;

            @Override
            public void dragStart(DragSourceEvent event) {
                image = getDragEffectImage();
                event.image = image;
            }

            @Override
            public void dragFinished(DragSourceEvent event) {
                if (image != null && !image.isDisposed()) {
                    image.dispose();
                }

            }
        });

        DropTargetListener dropListener = new DropTargetAdapter() {
            @Override
            public void dragEnter(DropTargetEvent event) {
                topSeparator.setVisible(true);
            }

            @Override
            public void drop(DropTargetEvent event) {
                topSeparator.setVisible(false);
                if (TextTransfer.getInstance().isSupportedType(event.currentDataType)) {
                    String dropId = (String) event.data;
                    // A null payload is ignored; otherwise the controller resolves both ids back
                    // to rows.
                    if (dropId != null) {
                        getController().dragBeforeRow(dropId, id);
                    }
                }
            }

            @Override
            public void dragLeave(DropTargetEvent event) {
                topSeparator.setVisible(false);
            }
        };
        DropTarget target = new DropTarget(this, DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_DEFAULT);
        target.setTransfer(new Transfer[] { TextTransfer.getInstance() });
        target.addDropListener(dropListener);

        addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                for (Resource res : disposables) {
                    res.dispose();
                }
            }
        });
    }

    /**
     * Returns null, so the drag shows no custom image unless a subclass overrides this method.
     */
    protected Image getDragEffectImage() {
        return null;
    }

    public AppleFinderController getController() {
        return controller;
    }

    public void setController(AppleFinderController controller) {
        this.controller = controller;
    }

    public String toString() {
        // A disposed row's combo can no longer be read, hence the early return.
        if (isDisposed()) {
            return "Row [disposed]";
        }
        // This expects a combo selection: with none, the index is -1 and getItem throws.
        return "Row (" + level + ") [" + combo.getItem(combo.getSelectionIndex()) + "]";
    }
}
