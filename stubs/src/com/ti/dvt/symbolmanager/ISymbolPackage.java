// Stand-in for TI's DVT symbol manager (not served): the symbols of the programs loaded for a CPU.
package com.ti.dvt.symbolmanager;

import com.ti.dvt.ideadapter.IDECPU;

import java.math.BigInteger;

public interface ISymbolPackage {
	ISymbol getFunctionSymbolByAddress(BigInteger address, Object restriction, boolean exact);

	ISymbol getFunctionSymbolByName(String name);

	IDECPU getIDECPU();
}
