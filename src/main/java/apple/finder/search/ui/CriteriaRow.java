/*
 * Builds one search-criterion row: the inherited combo lists fields, and the middle area holds an
 * optional operator prefix label, an operator combo and a value area whose widgets come from the
 * chosen field's row factory. Choosing a field calls selected, which reloads the operators and
 * default operator, clears the value and then calls selectedOperator. Choosing an operator calls
 * selectedOperator directly, which rebuilds the value area through createValueControl and passes
 * the current value on. The getters expose the chosen field, the chosen operator and the value
 * reference returned by the row factory.
 */
package apple.finder.search.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

public class CriteriaRow extends AbstractRow {

	private List<ICriteriaField> fieldList;
	
	private IAppleFinderGridFactory factory;
	private ICriteriaField selectedField;
	private ICriteriaOperator selectedOperator;
	/**
	 * Object returned by the row factory's createValueControl; set to null on a field change so
	 * the new field starts empty.
	 */
	private Object valueReference;
	private Combo cmbOperator;
	/**
	 * Kept parallel to the items of cmbOperator: item i shows cmbOperators.get(i).getText(), so
	 * the listener can map a selection index back to an operator.
	 */
	private List<? extends ICriteriaOperator> cmbOperators;
	private ICriteriaOperator defaultOperator;
	private Label lblOperatorPrefix;
	private Composite compValue;
	
	public CriteriaRow(Composite parent, int style, IAppleFinderGridFactory factory) {
		super(parent, style);
		this.factory = factory;
		
		// Middle component
		lblOperatorPrefix = new Label(middle, SWT.CENTER);
		
		cmbOperator = new Combo(middle, SWT.READ_ONLY);
		cmbOperators = new ArrayList<>();
		compValue = new Composite(middle, SWT.NONE);
		
		middle.setLayout(new FormLayout());
		FormData data = new FormData();
		// Attaching the label's top to the combo's centre keeps the prefix text vertically aligned
		// with the operator combo.
		data.top = new FormAttachment(cmbOperator, 0, SWT.CENTER);
		data.bottom = new FormAttachment(100);
		data.left = new FormAttachment(0);
		lblOperatorPrefix.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(0);
		data.bottom = new FormAttachment(100);
		data.left = new FormAttachment(lblOperatorPrefix);
		cmbOperator.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(0);
		data.bottom = new FormAttachment(100);
		data.left = new FormAttachment(cmbOperator);
		data.right = new FormAttachment(100);
		compValue.setLayoutData(data);
		
		cmbOperator.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				int index = cmbOperator.getSelectionIndex();
				// An index of -1 means nothing is selected, so the field's default operator is
				// used instead.
				ICriteriaOperator operator = index == -1 ? defaultOperator : cmbOperators.get(index);
				selectedOperator(operator);
			}
		});
		
		fieldList = new ArrayList<>();
		List<String> texts = new ArrayList<>();
		// Combo order follows the iteration order of the set from getFields; fieldList keeps that
		// same order so a combo index maps back to its field.
		for (ICriteriaField e: factory.getFields()) {
			fieldList.add(e);
			texts.add(e.getText());
		}
		String[] items = texts.toArray(new String[texts.size()]);
		combo.setItems(items);
		combo.select(0);
		
		combo.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				selected(fieldList.get(combo.getSelectionIndex()));
			}
		});
		
		// If getFields was empty, select(0) leaves no selection and the index is -1, so no field
		// is applied.
		int index = combo.getSelectionIndex();
		if (index != -1) {
			selected(fieldList.get(index));
		}
	}

	protected void selectedOperator(ICriteriaOperator operator) {
		selectedOperator = operator == null ? defaultOperator : operator;
		// If the operator is not in cmbOperators, indexOf gives -1 and SWT ignores that select, so
		// the operator combo keeps its current state.
		int indexOf = cmbOperators.indexOf(selectedOperator);
		cmbOperator.select(indexOf);
		// Passing the stored value lets the new value control keep what was entered when only the
		// operator changes.
		createValueControl(valueReference);
	}
	
	private void createValueControl(Object valueReference) {
		// Old value widgets are disposed so the factory builds into an empty composite.
		for (Control c: compValue.getChildren()) {
			c.dispose();
		}
		compValue.setLayout(new FillLayout());
		ICriteriaRowFactory factory = this.factory.get(selectedField);
		this.valueReference= factory.createValueControl(compValue, selectedOperator, valueReference);
		layout(true, true);
	}

	protected void selected(ICriteriaField e) {
		this.selectedField = e;
		combo.select(fieldList.indexOf(e));
		ICriteriaRowFactory factory = this.factory.get(e);
		
		String operatorPrefix = factory.getOperatorPrefix();
		lblOperatorPrefix.setText(operatorPrefix == null ? "" : operatorPrefix);
		
		List<? extends ICriteriaOperator> operators = factory.getOperators();
		List<String> texts = new ArrayList<>();
		for (ICriteriaOperator operator : operators) {
			texts.add(operator.getText());
		}
		String[] items = texts.toArray(new String[texts.size()]);
		cmbOperator.setItems(items);
		// Must be assigned before selectedOperator below, since that method looks the operator up
		// in this list.
		cmbOperators = operators;
		
		defaultOperator = factory.getDefaultOperator();
		// Cleared so the value control for the new field is not built from the previous field's
		// value.
		this.valueReference = null;
		selectedOperator(defaultOperator);
	}

	public ICriteriaField getSelectedField() {
		return this.selectedField;
	}

	public ICriteriaOperator getSelectedOperator() {
		return this.selectedOperator;
	}

	public Object getValueReference() {
		return this.valueReference;
	}

	/**
	 * Rebuilds the value area for the current field and operator from the given value; the stored
	 * reference becomes whatever the factory returns.
	 */
	public void setValueReference(Object value) {
		createValueControl(value);
	}

	@Override
	protected Image getDragEffectImage() {
		// Copies the row's current pixels into a snapshot and draws that into a second image,
		// which is returned; the snapshot is disposed here, and the returned image must be
		// disposed by the caller.
		GC gc = new GC(this);
		Image screen = new Image(Display.getDefault(), getBounds());
		gc.copyArea(screen, 0, 0);
		gc.dispose();
		
		Image image = new Image(Display.getDefault(), getBounds());
		gc = new GC(image);
		gc.drawImage(screen, 0, 0);
		gc.dispose();
		screen.dispose();
		
		return image;
	}

}
