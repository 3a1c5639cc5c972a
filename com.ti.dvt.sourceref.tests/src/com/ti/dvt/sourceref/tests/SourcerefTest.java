package com.ti.dvt.sourceref.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.dvt.sourceref.SourcerefPlugin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The jobs as the program joins them: the Trace view of stubs/ holds the actions; a C program gives the symbols. */
public class SourcerefTest {
	private static final String TRACE = "com.ti.dvt.ui.views.TraceView";
	private static Path s_dir;
	private static String s_prog;
	private static String s_source;
	private static final Map<String, long[]> s_symbols = new HashMap<String, long[]>();
	private final IPreferenceStore m_store = SourcerefPlugin.getDefault().getPreferenceStore();
	private final IWorkbenchPage m_page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	private IViewPart m_view;

	@BeforeAll
	public static void buildProgram() throws Exception {
		s_dir = Files.createTempDirectory("sourceref");
		s_prog = s_dir.resolve("prog").toString();
		s_source = s_prog + ".c";
		Files.writeString(Path.of(s_source), "int once(int x) { return x; }\nint twice(int x) {\n\treturn 2 * x;\n}\n"
				+ "int main(void) { return once(1) + twice(2); }\n");
		run("gcc", "-g", "-O0", "-o", s_prog, s_source);
		// address size type name
		for (String line : run("nm", "-S", s_prog).split("\n")) {
			String[] parts = line.split(" ");
			if (parts.length == 4) {
				s_symbols.put(parts[3], new long[] {Long.parseLong(parts[0], 16), Long.parseLong(parts[1], 16)});
			}
		}
		Files.writeString(s_dir.resolve("records.csv"), "PC,symbol,program\n0x" + Long.toHexString(s_symbols.get("twice")[0])
				+ ",twice," + s_prog + "\n0x" + Long.toHexString(s_symbols.get("once")[0]) + ",once," + s_prog + "\n,,\n");
	}

	private static String run(String... command) throws Exception {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor(), output);
		return output;
	}

	@BeforeEach
	public void showTrace() throws Exception {
		m_store.setValue("slrFields", "##f0 > 0#PC#" + s_prog);
		m_store.setValue("sourceSearchPath0", "");
		m_store.setValue("sourceTracking", true);
		m_page.closeAllEditors(false);
		m_page.hideView(m_page.findView(TRACE));
		System.setProperty("dvt.records", s_dir.resolve("records.csv").toString());
		m_view = m_page.showView(TRACE);
	}

	private void select(int row) {
		m_view.getSite().getSelectionProvider().setSelection(new StructuredSelection(row));
	}

	private IAction toolBarAction(String text) {
		for (IContributionItem item : m_view.getViewSite().getActionBars().getToolBarManager().getItems()) {
			if (((ActionContributionItem) item).getAction().getText().equals(text)) {
				return ((ActionContributionItem) item).getAction();
			}
		}
		return null;
	}

	/** The file of the active editor and its selected line (1-based), or null. */
	private String opened() {
		IEditorPart editor = m_page.getActiveEditor();
		if (editor == null) {
			return null;
		}
		ITextSelection selection = (ITextSelection) editor.getSite().getSelectionProvider().getSelection();
		return Path.of(((IURIEditorInput) editor.getEditorInput()).getURI()) + ":" + (selection.getStartLine() + 1);
	}

	@Test
	public void sourceTrackingIsOnByDefault() {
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
}
