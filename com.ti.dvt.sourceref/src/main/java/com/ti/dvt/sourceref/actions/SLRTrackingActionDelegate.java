/*
 * The view-contributed counterpart of the tracking toggle. It flips the SOURCE_TRACKING preference
 * on run and keeps the contributed action's check mark in step with the store through a preference
 * listener. Setup happens only in init, after the base class has bound the view; without a view,
 * no listener is added and no initial state is read.
 */
package com.ti.dvt.sourceref.actions;

import com.ti.dvt.sourceref.SourcerefPlugin;
import com.ti.dvt.sourceref.preferences.PreferenceConstants;
import com.ti.dvt.ui.views.AbstractViewActionDelegate;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IViewPart;

@Deprecated
public class SLRTrackingActionDelegate extends AbstractViewActionDelegate {
	private boolean m_bSourceTracking = true;
	private IPropertyChangeListener propListener = null;
	
	/* (non-Javadoc)
	 * Method declared on IViewActionDelegate
	 */
	public void init(IViewPart initView) {
		super.init(initView);
		
		// Without a view, propListener stays null and the check mark is never initialised.
		if(getView() != null) {
			enableListeners();
			loadPreferences();
		}
	}

	public void dispose() {
		disableListeners();
	}
	

	/* (non-Javadoc)
	 * Method declared on IActionDelegate
	 */
	public void run(IAction action) {
		// The stored value then triggers the listener, which re-reads it and updates the check
		// mark.
		m_bSourceTracking = !m_bSourceTracking;
		getPreferenceStore().setValue(PreferenceConstants.SOURCE_TRACKING, m_bSourceTracking);
	}

	/* (non-Javadoc)
	 * Method declared on IActionDelegate
	 */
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
		// actionProxy is an inherited field. It is used here only after super.init has run,
		// because loadPreferences is first called from init and later from the listener.
		actionProxy.setChecked(m_bSourceTracking);
	}

}
