// Stand-in for TI's DVT framework (not served): what DVT calls, through the extension point
// com.ti.dvt.recordSelected (attribute class), when a record is chosen.
package com.ti.dvt.ui;

public interface IRecordSelected {
	void onSelected(String source, long sequenceNumber, long time, Object symbolOrAddress, String symbolFileName,
			String sourceFileName, long lineNumber, String cpuName);
}
