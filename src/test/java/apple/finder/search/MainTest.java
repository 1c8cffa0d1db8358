/*
 * Starts the application's entry point on the test thread and inspects its window from a helper
 * thread that waits for the display to exist. The helper posts one check onto the display's queue,
 * so the check runs on the UI thread against the first shell. Whatever the check throws is kept in
 * a field, and the shell is closed either way. Once main returns, the kept throwable is rethrown
 * so the test fails with the check's own error.
 */
package apple.finder.search;

import static apple.finder.search.ui.AppleFinderGridTest.click;
import static apple.finder.search.ui.AppleFinderGridTest.describe;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

public class MainTest {

	/**
	 * Written by the check inside asyncExec, which runs on the thread that called main, and read
	 * on that same thread after main returns; it stays null when the check passes.
	 */
	private Throwable failure;

	/**
	 * Runs Main on this thread, as its users start it; once its window is open, its display hands
	 * the window to check, then closes it.
	 */
	private void runMain(final Consumer<Shell> check) throws Throwable {
		// Captured before main runs, so the helper thread can find the display that main creates
		// on this thread.
		final Thread ui = Thread.currentThread();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Display found = null;
				// Display.findDisplay returns null until main has built its display, so the helper
				// yields and polls until then.
				while (found == null) {
					Thread.yield();
					found = Display.findDisplay(ui);
				}
				final Display display = found;
				// asyncExec queues the check until main's event loop dispatches it; by then the
				// check expects the window to be the display's first shell.
				display.asyncExec(new Runnable() {
					@Override
					public void run() {
						Shell shell = display.getShells()[0];
						try {
							check.accept(shell);
						} catch (Throwable t) {
							failure = t;
						} finally {
							// Closed in finally, so the window closes whether the check passes or
							// throws.
							shell.close();
						}
					}
				});
			}
		}).start();
		Main.main(new String[0]);
		if (failure != null) {
			throw failure;
		}
	}

	/**
	 * The shell's first child is taken as the grid, and the grid's first child as its first row.
	 */
	private static Composite firstRow(Shell shell) {
		return (Composite) ((Composite) shell.getChildren()[0]).getChildren()[0];
	}

	@Test
	void startOpensTheWindowWithOneCriteriaRow() throws Throwable {
		runMain(new Consumer<Shell>() {
			@Override
			public void accept(Shell shell) {
				assertTrue(shell.isVisible());
				Composite grid = (Composite) shell.getChildren()[0];
				assertEquals(1, grid.getChildren().length);
				assertEquals("[,  | | , field, [prefix, operator, [value control]], −, +, gr.]", describe(firstRow(shell)));
			}
		});
	}

	@Test
	void closingPrintsTheSearch() throws Throwable {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is redirected into a buffer with autoflush, so what main prints while
		// closing can be read back afterwards.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			runMain(new Consumer<Shell>() {
				@Override
				public void accept(Shell shell) {
					// Clicking the group button adds a nested group holding a new criteria, so the
					// printed search has the first criteria plus one inner AND group.
					click(firstRow(shell), "gr.");
				}
			});
		} finally {
			// Restored in finally, so later tests print to the real console even if main fails.
			System.setOut(out);
		}
		// Each criteria prints as field, operator and value: the first two are anonymous classes
		// of Main shown by their default toString (class name, @, hex hash), and the value is the
		// text "Label {value control}".
		String criteria = "apple\\.finder\\.search\\.Main\\$\\d+@\\p{XDigit}+ apple\\.finder\\.search\\.Main\\$\\d+@\\p{XDigit}+ Label \\{value control\\}";
		// The trailing \R matches the line separator that follows the printed search.
		assertTrue(printed.toString("UTF-8").matches("\\(" + criteria + " AND \\(" + criteria + "\\)\\)\\R"), printed.toString("UTF-8"));
	}
}
