// Stand-in for TI's DVT framework (not served): a pane of a DVT view, showing a buffer's records.
package com.ti.dvt.ui.views;

import java.beans.PropertyChangeListener;

import org.eclipse.ui.IViewPart;

public interface IPane {
	void addRangeChangeListener(PropertyChangeListener listener);

	void removeRangeChangeListener(PropertyChangeListener listener);

	IViewPart getViewPart();

	String getID();

	Object getInput();

	/** The selected records, each an IDataField[], as an IStructuredSelection. */
	Object getSelectedObject();
}
