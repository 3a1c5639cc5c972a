// Stand-in for TI's DVT debugger connection (not served): a target board, with no CPU.
package com.ti.dvt.ideadapter;

public class IDEBoard {
	public IDECPU[] getCPUList() {
		return new IDECPU[0];
	}
}
