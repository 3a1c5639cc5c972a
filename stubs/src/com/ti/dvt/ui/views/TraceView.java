// Stand-in for a DVT view (not served), the host of the plug-in's actions: a table of the records of the CSV file
// named by the system property dvt.records. It is its own pane; its toolbar holds the plug-in's actions; a selection
// fires a range change (marker = the selected row); a double-click calls every recordSelected contribution.
package com.ti.dvt.ui.views;

import com.ti.dvt.datamodel.core.CSVBuffer;
import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.datamodel.core.Numeric;
import com.ti.dvt.datamodel.solution.Solution;
import com.ti.dvt.datamodel.solution.SolutionManager;
import com.ti.dvt.ui.IRecordSelected;
import com.ti.dvt.ui.views.core.RangeChange;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Objects;
import java.util.stream.IntStream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.part.ViewPart;
import org.osgi.framework.Bundle;

public class TraceView extends ViewPart implements IPane {
	private final PropertyChangeSupport m_rangeListeners = new PropertyChangeSupport(this);
	private CSVBuffer m_buffer;
	private TableViewer m_viewer;

	public void createPartControl(Composite parent) {
		m_viewer = new TableViewer(parent, SWT.FULL_SELECTION);
		m_viewer.getTable().setHeaderVisible(true);
		m_viewer.setContentProvider(ArrayContentProvider.getInstance());
		String records = System.getProperty("dvt.records");
		if (records != null) {
			try {
				m_buffer = new CSVBuffer(new File(records));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			Solution solution = new Solution(new File(records).getName().replaceFirst("\\.[^.]*$", ""));
			solution.getViewModel().addView(getViewSite().getId(), getID());
			SolutionManager.getDefault().addSolution(solution);
			for (int i = 0; i < m_buffer.fieldCount(); i++) {
				int field = i;
				TableViewerColumn column = new TableViewerColumn(m_viewer, SWT.NONE);
				column.getColumn().setText(m_buffer.fieldName(i));
				column.getColumn().setWidth(160);
				column.setLabelProvider(new ColumnLabelProvider() {
					public String getText(Object row) {
						return m_buffer.getCells((Integer) row)[field];
					}
				});
			}
			m_viewer.setInput(IntStream.range(0, m_buffer.getRecordCount()).boxed().toArray());
		}
		m_viewer.addSelectionChangedListener(event -> m_rangeListeners.firePropertyChange("range", null,
				new RangeChange(event.getSelection().isEmpty() ? Double.NaN : selectedRow())));
		m_viewer.addDoubleClickListener(event -> recordSelected(selectedRow()));
		getSite().setSelectionProvider(m_viewer);

		// DVT makes the plug-in's actions by name: com.ti.dvt can't require com.ti.dvt.sourceref, which requires it
		IToolBarManager toolBar = getViewSite().getActionBars().getToolBarManager();
		Bundle sourceref = Platform.getBundle("com.ti.dvt.sourceref");
		try {
			toolBar.add((IAction) sourceref.loadClass("com.ti.dvt.sourceref.actions.SLRAction")
					.getConstructor(IPane.class).newInstance(this));
			toolBar.add((IAction) sourceref.loadClass("com.ti.dvt.sourceref.actions.SLRTrackingAction")
					.getConstructor().newInstance());
		} catch (ReflectiveOperationException e) {
			e.printStackTrace();
		}
	}

	private int selectedRow() {
		return (Integer) m_viewer.getStructuredSelection().getFirstElement();
	}

	private void recordSelected(int row) {
		IDataField[] record = m_buffer.getRecord(row);
		for (IConfigurationElement element : Platform.getExtensionRegistry()
				.getConfigurationElementsFor("com.ti.dvt.recordSelected")) {
			try {
				((IRecordSelected) element.createExecutableExtension("class")).onSelected(getTitle(), row, 0,
						field(record, "symbol", null), Objects.toString(field(record, "program", null), null),
						field(record, "file", "").toString(), ((Numeric) field(record, "line", new Numeric(0L))).longValue(),
						field(record, "cpu", "").toString());
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
	}

	/** The record's field of that name, or none when the record has no such field or it is empty. */
	private Object field(IDataField[] record, String name, Object none) {
		for (int i = 0; i < record.length; i++) {
			if (m_buffer.fieldName(i).equals(name) && !record[i].toString().isEmpty()) {
				return record[i];
			}
		}
		return none;
	}

	public void setFocus() {
		m_viewer.getControl().setFocus();
	}

	public void addRangeChangeListener(PropertyChangeListener listener) {
		m_rangeListeners.addPropertyChangeListener(listener);
	}

	public void removeRangeChangeListener(PropertyChangeListener listener) {
		m_rangeListeners.removePropertyChangeListener(listener);
	}

	public IViewPart getViewPart() {
		return this;
	}

	public String getID() {
		return getViewSite().getId();
	}

	public Object getInput() {
		return m_buffer;
	}

	public Object getSelectedObject() {
		IStructuredSelection selection = m_viewer.getStructuredSelection();
		return selection.isEmpty() ? selection : new StructuredSelection((Object) m_buffer.getRecord(selectedRow()));
	}
}
