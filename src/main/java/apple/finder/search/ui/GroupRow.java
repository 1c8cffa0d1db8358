/*
 * Shows a group row whose combo picks how the conditions below it combine: index 0 for and, 1 for
 * or, 2 for not, with a matching sentence in the label beside it. Each setter selects an index and
 * then refreshes the label. getDragEffectImage stacks this row and the rows the controller reports
 * as its children into one picture.
 */
package apple.finder.search.ui;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

public class GroupRow extends AbstractRow {

	private String[] comboText = new String[] { "Toutes les", "Certaines des", "Aucune des" };
	/**
	 * labelText is indexed by the combo selection, so it must keep the same length and order as
	 * comboText.
	 */
	private String[] labelText = new String[] { "  Conditions suivantes sont vraies", "  Conditions suivantes sont vraies", "  Conditions suivantes n'est vraie" };

	private Label label;

	public GroupRow(Composite parent, int style) {
		super(parent, style);
		
		combo.setItems(comboText);

		middle.setLayout(new FormLayout());
		label = new Label(middle, SWT.LEFT);
		label.setLayoutData(UI.newVCenterFormData(label));
		
		combo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				selected();
			}
		});
		combo.select(0);
		selected();
	}

	protected void selected() {
		label.setText(labelText[combo.getSelectionIndex()]);
	}

	/**
	 * Two group rows match when their combos have the same index; null never matches.
	 */
	public boolean isSameType(GroupRow row) {
		return row != null && row.combo.getSelectionIndex() == combo.getSelectionIndex();
	}

	public boolean isAnd() {
		return combo.getSelectionIndex() == 0;
	}
	
	public boolean isOr() {
		return combo.getSelectionIndex() == 1;
	}

	public boolean isNot() {
		return combo.getSelectionIndex() == 2;
	}

	public void setAnd() {
		combo.select(0);
		selected();
	}

	public void setOr() {
		combo.select(1);
		selected();
	}
	
	public void setNot() {
		combo.select(2);
		selected();
	}

	@Override
	protected Image getDragEffectImage() {
		List<AbstractRow> list = getController().getChildren(this);
		
		list.add(0, this);
		// Width is the widest row and height is the sum of row heights, since the rows are stacked
		// top to bottom.
		Rectangle rect = new Rectangle(0, 0 , 0, 0);
		for (AbstractRow c: list) {
			rect.width = Math.max(rect.width, c.getBounds().width);
			rect.height += c.getBounds().height;
		}
		Image image = new Image(Display.getDefault(), rect);

		GC gc = new GC(image);
		
		int x = 0;
		int y = 0;
		for (AbstractRow c: list) {
			// Example: group 400 pixels wide, child 360: xmargin is 40, the copy is 400 wide and
			// starts 40 pixels left of the child, so the child lands 40 pixels in, right-aligned
			// with the group as on screen.
			int xmargin = getBounds().width - c.getBounds().width;
			
			GC gc2 = new GC(c);
			int h = c.getBounds().height;
			int w = c.getBounds().width + xmargin;
			Image screen = new Image(Display.getDefault(), w, h);
			gc2.copyArea(screen, -xmargin, 0);
			gc2.dispose();
			
			gc.drawImage(screen, x, y);
			screen.dispose();
			y += c.getBounds().height;
		}
		
		gc.dispose();
		
		return image;
	}
}
