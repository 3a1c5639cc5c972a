// Stand-in for TI's DVT debugger connection (not served): the IDE's debugger, never connected to a target.
package com.ti.dvt.ideadapter;

public class IDE {
	public boolean isConnected() {
		return false;
	}

	public IDECPU[] getCPUList() {
		return new IDECPU[0];
	}
}
