/*
 * Defines shared string constants: three preference key names and two separator strings, one for
 * elements and one for SLR fields.
 */
package com.ti.dvt.sourceref.preferences;

public class PreferenceConstants {

	public static final String SOURCE_TRACKING = "sourceTracking";
	public static final String SOURCE_SEARCH_PATH = "sourceSearchPath";
	public static final String SLR_FIELDS = "slrFields";
	
	public static final String ELEMENT_SEPARATOR=";";
	public static final String SLR_FIELD_SEPARATOR="#";
}
