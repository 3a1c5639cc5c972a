// Stand-in for TI's DVT symbol manager (not served): loads the debug symbols of host programs once and keeps them,
// and finds source files along search paths.
package com.ti.dvt.symbolmanager;

import com.ti.dvt.ideadapter.IDECPU;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SymbolManager implements ISymbolManager {
	private static final SymbolManager s_instance = new SymbolManager();
	private final Map<List<String>, ISymbolPackage> m_packages = new LinkedHashMap<List<String>, ISymbolPackage>();

	public static ISymbolManager get() {
		return s_instance;
	}

	public ISymbolPackage getSymbolPackage(String[] files, IDECPU cpu) {
		if (files == null || files.length == 0) {
			return null;
		}
		List<String> key = Arrays.asList(files);
		if (!m_packages.containsKey(key)) {
			SymbolPackage symbolPackage = new SymbolPackage(files, cpu);
			if (symbolPackage.isEmpty()) {
				return null;
			}
			m_packages.put(key, symbolPackage);
		}
		return m_packages.get(key);
	}

	public ISymbolPackage[] getSymbolPackages() {
		return m_packages.values().toArray(new ISymbolPackage[0]);
	}

	public static void resolvePathName(String name, List<String> fullPaths, String[] searchPaths) {
		if (new File(name).isFile()) {
			fullPaths.add(name);
			return;
		}
		for (String searchPath : searchPaths) {
			for (String candidate : new String[] {name, new File(name).getName()}) {
				File file = new File(searchPath, candidate);
				if (file.isFile()) {
					fullPaths.add(file.getPath());
				}
			}
		}
	}
}
