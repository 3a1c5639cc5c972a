// Stand-in for TI's com.ti.util.ui (not served): opens a file in Eclipse's text editor with a line selected.
package com.ti.util.ui;

import java.io.File;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IRegion;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;

public class OpenFileUtility {
	/** Opens the file, if it exists, and selects the line (1-based). */
	public void openFile(String file, int line, IWorkbenchPage page) {
		if (!new File(file).isFile()) {
			return;
		}
		try {
			ITextEditor editor = (ITextEditor) page.openEditor(
					new FileStoreEditorInput(EFS.getLocalFileSystem().getStore(new Path(file))),
					"org.eclipse.ui.DefaultTextEditor");
			IRegion region = editor.getDocumentProvider().getDocument(editor.getEditorInput()).getLineInformation(line - 1);
			editor.selectAndReveal(region.getOffset(), region.getLength());
		} catch (PartInitException | BadLocationException e) {
			e.printStackTrace();
		}
	}
}
