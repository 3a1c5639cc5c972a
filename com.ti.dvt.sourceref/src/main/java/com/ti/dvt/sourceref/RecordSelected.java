/*
 * Opens a source file at a line in the editor when a record is selected. onSelected turns the
 * selection into a file name and line. If a symbol or address is given, it gets a symbol package
 * for the chosen CPU and resolves the value through one of the two getSourceLineInfo overloads.
 * Otherwise it uses the given file and line directly. It then builds a search path from a
 * per-symbol-file preference plus every workspace project location, and viewCode resolves the name
 * against those paths before opening it.
 */
package com.ti.dvt.sourceref;

import com.ti.dvt.datamodel.core.Numeric;
import com.ti.dvt.ideadapter.IDEAdapterManager;
import com.ti.dvt.ideadapter.IDECPU;
import com.ti.dvt.sourceref.preferences.PreferenceConstants;
import com.ti.dvt.symbolmanager.AddrUtil;
import com.ti.dvt.symbolmanager.ISymbol;
import com.ti.dvt.symbolmanager.ISymbolManager;
import com.ti.dvt.symbolmanager.ISymbolPackage;
import com.ti.dvt.symbolmanager.SymbolManager;
import com.ti.dvt.ui.IRecordSelected;
import com.ti.util.ui.OpenFileUtility;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;

public class RecordSelected implements IRecordSelected
{

	OpenFileUtility openFileUtility = new OpenFileUtility();
	ISymbolManager symbolManager;


	@Override
	public void onSelected(String source, long sequenceNumber, long time,
			Object symbolOrAddress, String symbolFileName,
			String sourceFileName, long lineNumber, String cpuName)
	{

		SourceLineInfo slrInfo = null;
		if(symbolOrAddress != null)
		{
			// The symbol manager is fetched on the first selection that carries a symbol or
			// address and is reused for later selections.
			if(symbolManager == null)
			{
				symbolManager = SymbolManager.get();
			}

			// Defaults to the current CPU. A non-empty cpuName switches to the first CPU in the
			// IDE's list whose toString matches exactly; an unmatched name keeps the default.
			IDECPU ideCpu = IDEAdapterManager.getCurrentIDECPU();
			if((cpuName != null) && !"".equals(cpuName))
			{
				for(IDECPU cpu : IDEAdapterManager.getCurrentIDE().getCPUList())
				{
					if(cpuName.equals(cpu.toString()))
					{
						ideCpu = cpu;
						break;
					}
				}
			}

			// A null symbol file name passes null instead of a one-element array. Without a
			// package the selection is dropped and nothing is opened.
			ISymbolPackage symbolPackage = symbolManager.getSymbolPackage((symbolFileName != null) ? new String[]{symbolFileName} : null,
					                                                      ideCpu);
			if(symbolPackage == null)
			{
				return;
			}
			// Valid numeric values are looked up as addresses. Anything else, including an invalid
			// Numeric, is looked up by its string form as a function name.
			if (symbolOrAddress instanceof Numeric && ((Numeric)symbolOrAddress).isValidNumber())
			{
				slrInfo = getSourceLineInfo(AddrUtil.toBigInt(((Numeric)symbolOrAddress).longValue()),
						symbolPackage, sourceFileName);
			} else
			{
				slrInfo = getSourceLineInfo(symbolOrAddress.toString(), symbolPackage, sourceFileName);
			}
		}
		else
		{
			slrInfo = new SourceLineInfo(sourceFileName, lineNumber);
		}

		String searchPaths = "";
		if(symbolFileName != null)
		{
			String slrFieldsValue = SourcerefPlugin.getDefault().getPreferenceStore()
                    .getString(PreferenceConstants.SLR_FIELDS);
			// The per-file search path is read only when the symbol file name appears in the SLR
			// fields preference after its first character. Its key is the symbol file name, an
			// underscore and the search path constant.
			if ((slrFieldsValue != null)
					&& (slrFieldsValue.length() > 0)
					&& (slrFieldsValue.indexOf(symbolFileName) > 0))
			{
				searchPaths= SourcerefPlugin.getDefault().getPreferenceStore()
	                    .getString(symbolFileName + "_" + PreferenceConstants.SOURCE_SEARCH_PATH);
			}

		}

		IWorkspaceRoot ws = ResourcesPlugin.getWorkspace().getRoot();
		IProject[] projects = ws.getProjects();// all projects in workspace
		for (IProject project : projects)
		{
			if(project != null && project.getRawLocation() != null)
			{
				// Each location is appended after a separator. With no preference path, "" plus
				// ":/ws/p" gives ":/ws/p", which splits into a leading empty entry and "/ws/p".
				searchPaths = searchPaths + File.pathSeparator  + project.getRawLocation().toOSString();
		    }
		}

		if(slrInfo != null)
		{
			// slrInfo is null only when a name lookup finds no function. A failed address lookup
			// gives a null file name instead, which viewCode ignores.
			viewCode(slrInfo.fileName, slrInfo.lineNum, searchPaths.split(File.pathSeparator));
		}

	}

	 private class SourceLineInfo
	 {
	        String fileName;
	        long lineNum;

	        SourceLineInfo(String srcFileName, long srcLineNum)
	        {
	            fileName = srcFileName;
	            lineNum = srcLineNum;
	        }
	    };

	 private SourceLineInfo getSourceLineInfo(BigInteger addressVal, ISymbolPackage symbolPackage, String sourceFileName)
	 {
	        if (symbolPackage == null) {
	            return null;
	        }

	        ISymbol funcName = symbolPackage.getFunctionSymbolByAddress(addressVal, null, false);

	        ISymbol.FunctionLineInfo functionLineInfo = null;
	        if (funcName != null)
	        {
	            functionLineInfo = funcName.getFunctionLineInfoNearAddress(addressVal);
	        }
	        if (functionLineInfo != null)
	        {
	            return new SourceLineInfo((sourceFileName.length()==0) ? functionLineInfo.getFileName() : sourceFileName,
	                    			       functionLineInfo.getLineNumber());
	        }
	        else
	        {
	            return new SourceLineInfo(null, 0);
	        }
	  }

	 private SourceLineInfo getSourceLineInfo(String symbol, ISymbolPackage symbolPackage, String sourceFileName)
	 {
	        if (symbolPackage == null ||
	        	symbol == null) {
	            return null;
	        }

	        ISymbol funcName = symbolPackage.getFunctionSymbolByName(symbol);
	        if(funcName == null)
	        {
	        	return null;
	        }

	        ISymbol.FunctionLineInfo functionLineInfos[] = funcName.getFunctionLineInfo();
	        if (functionLineInfos != null &&
	        	functionLineInfos.length > 0)
	        {
	            return new SourceLineInfo((sourceFileName.length()==0) ? functionLineInfos[0].getFileName() : sourceFileName,
	            		                  functionLineInfos[0].getLineNumber());
	        }
	        else
	        {
	            return new SourceLineInfo(sourceFileName, 0);
	        }

	  }

	    private void viewCode(String fileName, long line, String[] searchPaths) {
			if (fileName == null) {
				return;
			}
			// Resolve path
			ArrayList<String> fullPaths = new ArrayList<String>();
			SymbolManager.resolvePathName(fileName, fullPaths, searchPaths);
			if (fullPaths.size() > 0) {
				fileName = fullPaths.get(0);
			}
			if (line == 0) {
				line = 1;
			}

			openFileUtility.openFile(fileName, (int) line, SourcerefPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage());
		}


	}
