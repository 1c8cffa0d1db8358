/*
 * Opens an SWT window holding one AppleFinderGrid wired to a demo factory that offers a single
 * field, a single operator and a plain label as the value control. One criteria row is added at
 * start. When the window is closed, the rows are read back into a search tree through
 * GroupFactoryImpl and its root is printed. The loop at the end pumps SWT events until the shell
 * is disposed, then releases the display.
 */
package apple.finder.search;

import apple.finder.search.data.impl.GroupFactoryImpl;
import apple.finder.search.ui.AppleFinderGrid;
import apple.finder.search.ui.IAppleFinderGridFactory;
import apple.finder.search.ui.ICriteriaField;
import apple.finder.search.ui.ICriteriaOperator;
import apple.finder.search.ui.ICriteriaRowFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class Main {
	
	public static void main(String[] args) {
		Display display = new Display();
		Shell shell = new Shell(display);
		shell.setLayout(new FillLayout());

		// The same field set and row factory are returned for every field, so each criteria row
		// offers this one field and this one operator.
		final HashSet<ICriteriaField> fields = new HashSet<ICriteriaField>();
		final ICriteriaField field = new ICriteriaField() {
			@Override public String getText() { return "field"; }
			@Override public String getId() { return "fid"; }};
		fields.add(field);

		final ICriteriaOperator operator = new ICriteriaOperator() {
			@Override public String getText() { return "operator"; }
			@Override public String getId() { return "oid"; }};
		final List<ICriteriaOperator> operators = new ArrayList<ICriteriaOperator>();
		operators.add(operator);

		final ICriteriaRowFactory criteriaFactory = new ICriteriaRowFactory() {
			@Override public List<? extends ICriteriaOperator> getOperators() { return operators; }
			@Override public String getOperatorPrefix() { return "prefix"; }
			@Override public ICriteriaOperator getDefaultOperator() { return operator; }
			// The value control ignores the operator and the value reference and always shows a
			// fixed label.
			@Override public Object createValueControl(Composite parent, ICriteriaOperator operator, Object valueReference) {
				Label label = new Label(parent, SWT.LEFT);
				label.setText("value control");
				return label;
			}
		};
		

		final AppleFinderGrid grid = new AppleFinderGrid(shell, SWT.NONE);
		// The factory is set before any row is added because addCriteria hands the grid's current
		// factory to each new CriteriaRow.
		grid.setFactory(new IAppleFinderGridFactory() {

			@Override public Set<ICriteriaField> getFields() { return fields; }
			@Override public ICriteriaRowFactory get(ICriteriaField field) { return criteriaFactory; }
		});
		// A null source appends the row after the last one at level 0; with no rows yet, the
		// insert index is -1 + 1 = 0.
		grid.addCriteria(null);

		// Closing the window prints the search built from the rows by the search model's factory.
		shell.addListener(SWT.Close, new Listener() {
			@Override
			public void handleEvent(Event event) {
				GroupFactoryImpl factory = new GroupFactoryImpl();
				grid.getGroup(factory);
				// first() returns the root AND group, whose text joins the top-level nodes with
				// AND inside parentheses.
				System.out.println(factory.first());
			}
		});

		shell.pack();
		// Setting the size after pack replaces the packed size with a fixed 800 by 400 window.
		shell.setSize(800, 400);
		shell.open();

		while (!shell.isDisposed()) {
			// readAndDispatch returns false when no event is queued, and sleep then waits for the
			// next one instead of spinning.
			if (!display.readAndDispatch())
				display.sleep();
		}
		display.dispose();
	}

}
