/*
 * Supplies this plug-in's default preferences when the Eclipse preference runtime calls
 * initializeDefaultPreferences, looking up the plug-in's preference store and turning source
 * tracking on by default.
 */
package com.ti.dvt.sourceref.preferences;

import com.ti.dvt.sourceref.SourcerefPlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class PreferenceInitializer extends AbstractPreferenceInitializer {

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences()
	 */
	@Override
	public void initializeDefaultPreferences() {
		IPreferenceStore store = getPreferenceStore();
		// Only the default is set, so a value already stored for this key still takes precedence
		// over true.
		store.setDefault(PreferenceConstants.SOURCE_TRACKING, true);
	}

	private IPreferenceStore getPreferenceStore() {
		return SourcerefPlugin.getDefault().getPreferenceStore();
	}
}
