// Stand-in for TI's DVT symbol manager (not served): the function symbols of programs built with gcc -g, read
// with binutils' nm; the source lines of their addresses found with addr2line.
package com.ti.dvt.symbolmanager;

import com.ti.dvt.ideadapter.IDECPU;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SymbolPackage implements ISymbolPackage {
	private static final Pattern LINE = Pattern.compile("(.*):(\\d+)( .*)?");
	private final IDECPU m_cpu;
	private final List<Symbol> m_functions = new ArrayList<Symbol>();

	SymbolPackage(String[] files, IDECPU cpu) {
		m_cpu = cpu;
		for (String file : files) {
			if (new File(file).isFile()) {
				// address size type name
				for (String line : run("nm", "--defined-only", "-S", file)) {
					String[] parts = line.split(" ");
					if (parts.length == 4 && parts[2].equalsIgnoreCase("t")) {
						m_functions.add(new Symbol(file, parts[3], new BigInteger(parts[0], 16), new BigInteger(parts[1], 16)));
					}
				}
			}
		}
	}

	boolean isEmpty() {
		return m_functions.isEmpty();
	}

	public ISymbol getFunctionSymbolByAddress(BigInteger address, Object restriction, boolean exact) {
		for (Symbol symbol : m_functions) {
			if (exact ? symbol.m_address.equals(address) : symbol.m_address.compareTo(address) <= 0
					&& address.compareTo(symbol.m_address.add(symbol.m_size)) < 0) {
				return symbol;
			}
		}
		return null;
	}

	public ISymbol getFunctionSymbolByName(String name) {
		for (Symbol symbol : m_functions) {
			if (symbol.m_name.equals(name)) {
				return symbol;
			}
		}
		return null;
	}

	public IDECPU getIDECPU() {
		return m_cpu;
	}

	private static List<String> run(String... command) {
		try {
			Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			try (BufferedReader reader = process.inputReader()) {
				return reader.lines().toList();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return List.of();
		}
	}

	private static class Symbol implements ISymbol {
		private final String m_file;
		private final String m_name;
		private final BigInteger m_address;
		private final BigInteger m_size;

		Symbol(String file, String name, BigInteger address, BigInteger size) {
			m_file = file;
			m_name = name;
			m_address = address;
			m_size = size;
		}

		public FunctionLineInfo[] getFunctionLineInfo() {
			FunctionLineInfo info = getFunctionLineInfoNearAddress(m_address);
			return info == null ? new FunctionLineInfo[0] : new FunctionLineInfo[] {info};
		}

		public FunctionLineInfo getFunctionLineInfoNearAddress(BigInteger address) {
			for (String line : run("addr2line", "-e", m_file, address.toString(16))) {
				Matcher matcher = LINE.matcher(line);
				if (matcher.matches() && !matcher.group(1).equals("??")) {
					return new FunctionLineInfo(matcher.group(1), Long.parseLong(matcher.group(2)));
				}
			}
			return null;
		}
	}
}
