// Stand-in for TI's DVT framework (not served): a boolean field, true, false or invalid.
package com.ti.dvt.datamodel.core;

public class BooleanFlag implements IDataField {
	private final Boolean m_flag;

	public BooleanFlag(Boolean flag) {
		m_flag = flag;
	}

	public boolean isValid() {
		return m_flag != null;
	}

	public boolean getFlag() {
		return Boolean.TRUE.equals(m_flag);
	}
}
