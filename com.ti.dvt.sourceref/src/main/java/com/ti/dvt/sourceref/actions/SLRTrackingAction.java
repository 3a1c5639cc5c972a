/*
 * A menu or toolbar action that toggles the SOURCE_TRACKING preference and shows it as a check
 * mark. Its preference listener re-reads the value after any change, including its own writes and
 * writes from other classes, so the check mark follows the store.
 */
package com.ti.dvt.sourceref.actions;

import com.ti.dvt.sourceref.SourcerefPlugin;
import com.ti.dvt.sourceref.preferences.PreferenceConstants;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;

public class SLRTrackingAction extends Action {
	private boolean m_bSourceTracking = true;
	private IPropertyChangeListener propListener = null;
	
	public SLRTrackingAction() {
		setEnabled(true);
		setText("Source Code Tracking");
		// The listener is registered before the first read, so changes made after construction are
		// picked up.
		enableListeners();
		loadPreferences();
	}

	public void dispose() {
		disableListeners();
	}

	
	public void run() {
		// Flips the local flag and writes it back to the store; the listener then reloads it and
		// updates the check mark.
		m_bSourceTracking = !m_bSourceTracking;
		getPreferenceStore().setValue(PreferenceConstants.SOURCE_TRACKING, m_bSourceTracking);
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

	private IPreferenceStore getPreferenceStore() {
		return SourcerefPlugin.getDefault().getPreferenceStore();
	}
	
	private void enableListeners() {
		IPreferenceStore store = getPreferenceStore();
		propListener = new IPropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				String prop = event.getProperty();
				if (prop.equals(PreferenceConstants.SOURCE_TRACKING)) {
					loadPreferences();
				}
			}
		};
		store.addPropertyChangeListener(propListener);
	}

	private void disableListeners() {
		getPreferenceStore().removePropertyChangeListener(propListener);
	}

	private void loadPreferences() {
		m_bSourceTracking = getPreferenceStore().getBoolean(PreferenceConstants.SOURCE_TRACKING);
		setChecked(m_bSourceTracking);
	}

}
