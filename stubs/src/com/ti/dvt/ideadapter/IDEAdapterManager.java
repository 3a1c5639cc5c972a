// Stand-in for TI's DVT debugger connection (not served): an IDE with no target board connected.
package com.ti.dvt.ideadapter;

public class IDEAdapterManager {
	private static final IDE s_ide = new IDE();

	public static IDE getCurrentIDE() {
		return s_ide;
	}

	public static IDEBoard getCurrentIDEBoard() {
		return null;
	}

	public static IDECPU getCurrentIDECPU() {
		return null;
	}
}
