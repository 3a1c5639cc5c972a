/*
 * Drives the source-lookup actions of the com.ti.dvt.sourceref plug-in inside a running workbench
 * and checks which file and line end up in the active editor. buildProgram runs once: it compiles
 * a five-line C file with gcc, reads the addresses and sizes of its symbols with nm into
 * s_symbols, and writes a records CSV whose rows point at those addresses. Before each test,
 * showTrace resets the plug-in's preferences, puts a moved prog.c back, closes all editors and
 * reopens the Trace view so that it reloads the CSV. The tests then select rows, run actions or
 * call the recordSelected contributions, and read the result through opened(). Only the delegate
 * test without symbols carries an @Order, which under JUnit's OrderAnnotation puts it ahead of
 * every unordered test.
 */
package com.ti.dvt.sourceref.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.dvt.datamodel.core.Numeric;
import com.ti.dvt.sourceref.SourcerefPlugin;
import com.ti.dvt.symbolmanager.SymbolManager;
import com.ti.dvt.ui.IRecordSelected;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The actions and the recordSelected extension as the program joins them: the Trace view of stubs/ holds the actions; a C program gives the symbols. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class SourcerefTest {
	private static final String TRACE = "com.ti.dvt.ui.views.TraceView";
	/**
	 * Class names of the view-menu delegates; menuAction finds the delegates' contributions in the
	 * view's menu manager by these ids.
	 */
	private static final String VIEW_SOURCE_DELEGATE = "com.ti.dvt.sourceref.actions.SLRActionDelegate";
	private static final String TRACKING_DELEGATE = "com.ti.dvt.sourceref.actions.SLRTrackingActionDelegate";
	private static Path s_dir;
	private static String s_prog;
	private static String s_source;
	/**
	 * Maps a symbol name to {start address, size}, both parsed from nm's hex columns; filled once
	 * in buildProgram and only read afterwards.
	 */
	private static final Map<String, long[]> s_symbols = new HashMap<String, long[]>();
	private final IPreferenceStore m_store = SourcerefPlugin.getDefault().getPreferenceStore();
	/**
	 * getActiveWorkbenchWindow returns null off the UI thread, so the tests must run on the
	 * workbench's UI thread.
	 */
	private final IWorkbenchPage m_page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	private IViewPart m_view;

	@BeforeAll
	public static void buildProgram() throws Exception {
		s_dir = Files.createTempDirectory("sourceref");
		s_prog = s_dir.resolve("prog").toString();
		s_source = s_prog + ".c";
		Files.writeString(Path.of(s_source), "int once(int x) { return x; }\nint twice(int x) {\n\treturn 2 * x;\n}\n"
				+ "int main(void) { return once(1) + twice(2); }\n");
		// -g writes the line tables that map code addresses back to lines of prog.c; if gcc is
		// missing or reports an error, run fails here and every test in the class fails with it.
		run("gcc", "-g", "-O0", "-o", s_prog, s_source);
		// address size type name
		for (String line : run("nm", "-S", s_prog).split("\n")) {
			// Lines for undefined or size-less symbols split into a different number of parts and
			// are skipped; e.g. "0000000000001139 000000000000000b T once" stores once as {0x1139,
			// 0xb}.
			String[] parts = line.split(" ");
			if (parts.length == 4) {
				s_symbols.put(parts[3], new long[] {Long.parseLong(parts[0], 16), Long.parseLong(parts[1], 16)});
			}
		}
		// Row 0 holds the start address of twice and row 1 that of once, both as 0x hex; row 2 has
		// only empty cells, which gives an empty address.
		Files.writeString(s_dir.resolve("records.csv"), "PC,symbol,program\n0x" + Long.toHexString(s_symbols.get("twice")[0])
				+ ",twice," + s_prog + "\n0x" + Long.toHexString(s_symbols.get("once")[0]) + ",once," + s_prog + "\n,,\n");
	}

	private static String run(String... command) throws Exception {
		// Merges stderr into stdout so a failing command's messages appear in the assertion text,
		// and reads all output before waitFor so the process cannot stall on a full pipe.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor(), output);
		return output;
	}

	@BeforeEach
	public void showTrace() throws Exception {
		// In the layout the cases below use, slrFields holds specs separated by ;, each split on #
		// into solution, view, condition, field and program; here solution and view are left
		// empty, and f0 > 0 holds for any row with a positive PC.
		m_store.setValue("slrFields", "##f0 > 0#PC#" + s_prog);
		// Clears the global search path, which the search-path test sets.
		m_store.setValue("sourceSearchPath0", "");
		m_store.setValue("sourceTracking", true);
		// moveSource leaves prog.c in moved/; without moving it back, later tests would find no
		// prog.c at its compiled path and the next moveSource would fail.
		if (Files.exists(s_dir.resolve("moved/prog.c"))) {
			Files.move(s_dir.resolve("moved/prog.c"), Path.of(s_source));
		}
		// Closing every editor first lets opened() return null unless the test itself opens a
		// file.
		m_page.closeAllEditors(false);
		// Hiding and then showing the view creates a new one whose createPartControl reads
		// dvt.records, so the property must be set before showView.
		m_page.hideView(m_page.findView(TRACE));
		System.setProperty("dvt.records", s_dir.resolve("records.csv").toString());
		m_view = m_page.showView(TRACE);
	}

	private void select(int row) {
		// The viewer's elements are boxed row indices, so the row is wrapped as an Integer;
		// readAndDispatch returns false once no event is pending, so the loop ends only when the
		// UI is idle and listeners such as tracking have run.
		m_view.getSite().getSelectionProvider().setSelection(new StructuredSelection(row));
		while (Display.getCurrent().readAndDispatch()) {
			// the table's own selection events, as after a click
		}
	}

	private IAction toolBarAction(String text) {
		for (IContributionItem item : m_view.getViewSite().getActionBars().getToolBarManager().getItems()) {
			// Every toolbar item is cast to ActionContributionItem, and the first action whose
			// label equals text is returned; if no label matches, the result is null.
			if (((ActionContributionItem) item).getAction().getText().equals(text)) {
				return ((ActionContributionItem) item).getAction();
			}
		}
		return null;
	}

	private IAction menuAction(String id) {
		// Looks the item up by id in the view's menu manager; if no item has that id, the cast
		// yields null and getAction throws NullPointerException.
		return ((ActionContributionItem) m_view.getViewSite().getActionBars().getMenuManager().find(id)).getAction();
	}

	/** Moves prog.c where only a search path finds it (the next test moves it back). */
	private Path moveSource() throws IOException {
		// createDirectories returns the folder even when it already exists; the returned path is
		// the new location of prog.c.
		return Files.move(Path.of(s_source), Files.createDirectories(s_dir.resolve("moved")).resolve("prog.c"));
	}

	private void recordSelected(Object symbolOrAddress, String program, String file, long line) throws CoreException {
		for (IConfigurationElement element : Platform.getExtensionRegistry()
				.getConfigurationElementsFor("com.ti.dvt.recordSelected")) {
			((IRecordSelected) element.createExecutableExtension("class")).onSelected("Trace", 0, 0, symbolOrAddress,
					program, file, line, "");
		}
	}

	private static String texts(Control control) {
		// Collects the text of this control and of all its Label descendants, depth-first and with
		// no separator, so a dialog's message comes back as one string.
		String text = control instanceof Label ? ((Label) control).getText() : "";
		for (Control child : control instanceof Composite ? ((Composite) control).getChildren() : new Control[0]) {
			text += texts(child);
		}
		return text;
	}

	/** The file of the active editor and its selected line (1-based), or null. */
	private String opened() {
		IEditorPart editor = m_page.getActiveEditor();
		if (editor == null) {
			return null;
		}
		// Assumes a text editor on a URI input; getStartLine counts from 0, so 1 is added to match
		// the 1-based lines of the source.
		ITextSelection selection = (ITextSelection) editor.getSite().getSelectionProvider().getSelection();
		return Path.of(((IURIEditorInput) editor.getEditorInput()).getURI()) + ":" + (selection.getStartLine() + 1);
	}

	@Test
	public void sourceTrackingIsOnByDefault() {
		// Checks both the declared default and the value after a reset, because showTrace has set
		// the preference explicitly.
		assertTrue(m_store.getDefaultBoolean("sourceTracking"));
		m_store.setToDefault("sourceTracking");
		assertTrue(m_store.getBoolean("sourceTracking"));
	}

	@Test
	public void viewSourceCodeOpensTheFunctionOfTheSelectedRecord() {
		select(0);
		toolBarAction("View Source Code").run();
		assertEquals(s_source + ":2", opened());
	}

	@Test
	public void viewSourceCodeOpensNothingWhenNoFieldApplies() {
		IAction viewSource = toolBarAction("View Source Code");
		// a false expression, another solution, another view, an empty (invalid) address
		Object[][] cases = {{"##f0 < 0#PC#", 0}, {"other##f0 > 0#PC#", 0}, {"#Other##PC#", 0}, {"###PC#", 2}};
		// Editors stay open between cases, so each assertNull also shows that no earlier case
		// opened a file; the same action is reused while the preference changes under it.
		for (Object[] fieldsAndRow : cases) {
			m_store.setValue("slrFields", fieldsAndRow[0] + s_prog);
			select((Integer) fieldsAndRow[1]);
			viewSource.run();
			assertNull(opened(), fieldsAndRow[0].toString());
		}
	}

	@Test
	public void viewSourceCodeFindsAMovedSourceAlongTheSearchPath() throws Exception {
		Path moved = moveSource();
		// A missing directory comes first in the :-separated list, so the lookup must move on to
		// the next entry to find the moved prog.c.
		m_store.setValue("sourceSearchPath0", "/nowhere:" + moved.getParent());
		select(0);
		toolBarAction("View Source Code").run();
		assertEquals(moved + ":2", opened());
	}

	@Test
	public void trackingFollowsTheSelectionUntilTurnedOff() {
		select(0);
		toolBarAction("View Source Code").run();
		select(1);
		assertEquals(s_source + ":1", opened());
		IAction tracking = toolBarAction("Source Code Tracking");
		// One run of the toggle turns tracking off, since showTrace set it to true, and it also
		// unchecks the button.
		tracking.run();
		assertFalse(m_store.getBoolean("sourceTracking"));
		assertFalse(tracking.isChecked());
		// With all editors closed, the fact that a new selection opens nothing shows that tracking
		// has stopped.
		m_page.closeAllEditors(false);
		select(0);
		assertNull(opened());
	}

	@Test
	@Order(1) // before any test loads the program's symbols
	public void viewSourceCodeDelegateWithoutSymbolsSaysSo() {
		// The dialog blocks in its own event loop inside run(), so the watcher is queued first.
		// That loop still runs async and timer runnables, so the watcher can poll every 100 ms for
		// a shell whose data is a MessageDialog (JFace windows store themselves there), read its
		// labels and close it so that run() returns.
		Display display = Display.getCurrent();
		// A one-element array, because the anonymous Runnable can write to an effectively final
		// local only through its contents.
		String[] message = new String[1];
		display.asyncExec(new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.getData() instanceof MessageDialog) {
						message[0] = texts(shell);
						shell.close();
						return;
					}
				}
				display.timerExec(100, this);
			}
		});
		select(0);
		menuAction(VIEW_SOURCE_DELEGATE).run();
		assertTrue(message[0].contains("No symbols identified.\nCannot open file"), message[0]);
		assertNull(opened());
	}

	@Test
	public void viewSourceCodeDelegateOpensAndTracks() {
		// Loads the symbols of prog with no CPU before the delegate runs, so that it can map the
		// PC instead of reporting no symbols.
		SymbolManager.get().getSymbolPackage(new String[] {s_prog}, null);
		// a spec of fewer than four parts, naming no field, before the one that applies
		m_store.setValue("slrFields", "#Trace#f0 > 0;##f0 > 0#PC#" + s_prog);
		select(0);
		menuAction(VIEW_SOURCE_DELEGATE).run();
		assertEquals(s_source + ":2", opened());
		select(1);
		assertEquals(s_source + ":1", opened());
	}

	@Test
	public void trackingDelegateFlipsThePreferenceAndItsCheckedState() {
		// The preference starts as true from showTrace, so one run turns it off.
		IAction tracking = menuAction(TRACKING_DELEGATE);
		tracking.run();
		assertFalse(m_store.getBoolean("sourceTracking"));
		assertFalse(tracking.isChecked());
	}

	@Test
	public void recordSelectedOpensBySymbolByAddressOrByFileAndLine() throws Exception {
		long[] twice = s_symbols.get("twice");
		recordSelected(new Numeric(twice[0] + twice[1] - 1), s_prog, "", 0);
		assertEquals(s_source + ":4", opened());
		// With neither a symbol nor a program given, the file and line are opened as passed.
		recordSelected(null, null, s_source, 5);
		assertEquals(s_source + ":5", opened());
		// Editors are closed so that the null below shows that a program which does not exist
		// opens nothing.
		m_page.closeAllEditors(false);
		recordSelected("twice", s_dir.resolve("none").toString(), "", 0);
		assertNull(opened());
		Path moved = moveSource();
		// The moved file can be found here only through a per-program search path, keyed by the
		// program path plus _sourceSearchPath, because the global search path is empty.
		m_store.setValue(s_prog + "_sourceSearchPath", moved.getParent().toString());
		recordSelected("once", s_prog, "", 0);
		assertEquals(moved + ":1", opened());
	}
}
