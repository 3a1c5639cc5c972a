// Stand-in for TI's DVT symbol manager (not served): the symbol packages loaded.
package com.ti.dvt.symbolmanager;

import com.ti.dvt.ideadapter.IDECPU;

public interface ISymbolManager {
	ISymbolPackage getSymbolPackage(String[] files, IDECPU cpu);

	ISymbolPackage[] getSymbolPackages();
}
