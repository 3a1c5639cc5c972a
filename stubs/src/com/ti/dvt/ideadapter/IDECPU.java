// Stand-in for TI's DVT debugger connection (not served): a CPU of a target board.
package com.ti.dvt.ideadapter;

public interface IDECPU {
	int getCPUFamily();

	IDE getIDE();

	int openSourceFile(String fileName, long line);
}
