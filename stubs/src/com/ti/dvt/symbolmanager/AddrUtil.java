// Stand-in for TI's DVT symbol manager (not served): addresses as unsigned numbers.
package com.ti.dvt.symbolmanager;

import java.math.BigInteger;

public class AddrUtil {
	public static BigInteger toBigInt(long address) {
		return new BigInteger(Long.toUnsignedString(address));
	}
}
