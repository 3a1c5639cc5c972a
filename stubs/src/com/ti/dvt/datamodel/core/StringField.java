// Stand-in for TI's DVT framework (not served): a text field.
package com.ti.dvt.datamodel.core;

public class StringField implements IDataField {
	private final String m_text;

	public StringField(String text) {
		m_text = text;
	}

	public String toString() {
		return m_text;
	}
}
