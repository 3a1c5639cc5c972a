// Stand-in for TI's DVT symbol manager (not served): a function symbol and the source lines of its code.
package com.ti.dvt.symbolmanager;

import java.math.BigInteger;

public interface ISymbol {
	FunctionLineInfo[] getFunctionLineInfo();

	FunctionLineInfo getFunctionLineInfoNearAddress(BigInteger address);

	public static class FunctionLineInfo {
		private final String m_fileName;
		private final long m_lineNumber;

		public FunctionLineInfo(String fileName, long lineNumber) {
			m_fileName = fileName;
			m_lineNumber = lineNumber;
		}

		public String getFileName() {
			return m_fileName;
		}

		public long getLineNumber() {
			return m_lineNumber;
		}
	}
}
