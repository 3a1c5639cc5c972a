// Stand-in for TI's DVT framework (not served): a numeric field, a long value or invalid.
package com.ti.dvt.datamodel.core;

public class Numeric extends Number implements IDataField {
	private final Long m_value;

	public Numeric(Long value) {
		m_value = value;
	}

	public boolean isValidNumber() {
		return m_value != null;
	}

	public long longValue() {
		return m_value;
	}

	public int intValue() {
		return (int) longValue();
	}

	public float floatValue() {
		return longValue();
	}

	public double doubleValue() {
		return longValue();
	}

	public String toString() {
		return isValidNumber() ? m_value.toString() : "";
	}
}
