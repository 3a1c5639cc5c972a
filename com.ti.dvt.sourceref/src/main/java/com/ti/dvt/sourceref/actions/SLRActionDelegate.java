/*
 * Finds the source file and line behind a numeric field of the row selected in a view pane, and
 * opens it either in a workbench editor or through an IDE CPU. Rules, held as SLRField objects,
 * come from the plug-in preference store and are reloaded by a preference listener. run() finds
 * the solution that owns the pane and builds a Context. It keeps the rules whose solution, view
 * and expression match, maps each rule's field name to numeric columns, and opens the first
 * address that resolves to a file. When the pane's range marker moves and tracking is on,
 * propertyChange reruns run(); getPane() registers that range listener and dispose() removes it.
 */
package com.ti.dvt.sourceref.actions;

import com.ti.dvt.datamodel.core.BooleanFlag;
import com.ti.dvt.datamodel.core.IBuffer;
import com.ti.dvt.datamodel.core.IChannelDescriptor;
import com.ti.dvt.datamodel.core.IDataField;
import com.ti.dvt.datamodel.core.Numeric;
import com.ti.dvt.datamodel.expressionParser.ExpressionParser;
import com.ti.dvt.datamodel.solution.Solution;
import com.ti.dvt.datamodel.solution.SolutionManager;
import com.ti.dvt.ideadapter.IDE;
import com.ti.dvt.ideadapter.IDEAdapterManager;
import com.ti.dvt.ideadapter.IDEBoard;
import com.ti.dvt.ideadapter.IDECPU;
import com.ti.dvt.sourceref.SourcerefPlugin;
import com.ti.dvt.sourceref.preferences.PreferenceConstants;
import com.ti.dvt.symbolmanager.AddrUtil;
import com.ti.dvt.symbolmanager.ISymbol;
import com.ti.dvt.symbolmanager.ISymbolManager;
import com.ti.dvt.symbolmanager.ISymbolPackage;
import com.ti.dvt.symbolmanager.SymbolManager;
import com.ti.dvt.ui.views.AbstractViewActionDelegate;
import com.ti.dvt.ui.views.IPane;
import com.ti.dvt.ui.views.core.RangeChange;
import com.ti.util.ui.OpenFileUtility;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IViewPart;

@Deprecated
public class SLRActionDelegate extends AbstractViewActionDelegate implements java.beans.PropertyChangeListener {
	/**
	 * When true, getContext requires an IDE, a board and a suitable CPU, and viewCode opens files
	 * through that CPU. When false, the file opens in a workbench editor. The shown code only
	 * reads this flag.
	 */
	private boolean m_bIDEEditor = false;
	/**
	 * Mirrors the SOURCE_TRACKING preference; when false, range changes no longer rerun run().
	 */
	private boolean m_bSourceTracking = true;

	/**
	 * Rules parsed from SLR_FIELDS. Position i in this list pairs with the preference key
	 * SOURCE_SEARCH_PATH + i, so the order must match the preference string.
	 */
	private ArrayList<SLRField> m_slrFields = new ArrayList<SLRField>();
	
	/**
	 * Kept so that disableListeners removes the same instance it added.
	 */
	private IPropertyChangeListener propListener = null;
	OpenFileUtility util = new OpenFileUtility();
	
	/**
	 * Cached by getPane so the range listener is added only once.
	 */
	private IPane m_pane = null;
	/**
	 * Context of the last run, or null if getContext threw. propertyChange treats null as "no run
	 * has happened yet".
	 */
	private Context m_context = null; 
	
	/* (non-Javadoc)
	 * Method declared on IViewActionDelegate
	 */
	public void init(IViewPart initView) {
		// Listeners and preferences load only when a view is attached; otherwise m_slrFields stays
		// empty and run finds no rules.
		super.init(initView);
		
		if(getView() != null) {
			enableListeners();
			loadPreferences();
		}
	}

	public void dispose() {
		disableListeners();
		if(m_pane!=null) {
			m_pane.removeRangeChangeListener(this);
		}
	}
	
	/**
	 * Lazily fetches the pane and subscribes to its range changes once; later calls return the
	 * cached pane.
	 */
	public IPane getPane() {
		if(m_pane==null) {
			IPane pane = super.getPane();
			pane.addRangeChangeListener(this);
			m_pane = pane;
		}
		return m_pane;
	}

	/* (non-Javadoc)
	 * Method declared on IActionDelegate
	 */
	public void run(IAction action) {
		// The first call here also registers this object for range changes, which is what enables
		// tracking.
		IPane pane = getPane();
		boolean found = false;
		Solution solution = null;
		// Looks for a solution in which some view's first pane has this pane's ID, stopping at the
		// first match. Only pane 0 of each view is compared.
		for(int i=0; (!found)&&(i<SolutionManager.getDefault().getNumSolution()); i++) {
			solution = SolutionManager.getDefault().getSolution(i);
			String[] viewIDs = solution.getViewModel().getViewIDs();
			for(String viewID: viewIDs) {
				if(solution.getViewModel().getViewInfo(viewID).getPaneInfo(0).getID().equals(pane.getID())) {
					found = true;
					break;
				}
			}
		}
		// After an unsuccessful search the variable still holds the last solution tried, so it
		// must be cleared.
		if(!found) {
			solution = null;
		}
		
		m_context = null;
		// Any failure while building the context is printed and ends the action.
		try {
			m_context = getContext();
			if(m_context.hasError()) {
				MessageDialog.openInformation(this.getView().getSite().getShell(), "View Code", m_context.error + "\nCannot open file");
				return;
			}
		} catch (Throwable e1) {
			e1.printStackTrace();
			return;
		}

		// A rule is kept when its solution is empty or equals the found solution's name, and its
		// view is empty or equals the view title, both case-insensitively. For example, a rule
		// with view "Trace" and no solution survives in a view titled "trace". A rule that names a
		// solution is dropped when no solution matched.
		HashSet<SLRField> slrFields = new HashSet<SLRField>();
		for(SLRField slrField: m_slrFields) {
			String sSolution = slrField.getSolution();
			String sView = slrField.getView();
			if (((sSolution != null) && (sSolution.length() > 0))&&( (solution == null) || (!solution.getName().equalsIgnoreCase(sSolution)))  ) {
				continue;
			}
			if (((sView != null)&&(sView.length()>0)) && (!this.getView().getTitle().equalsIgnoreCase(sView))) { 
				continue;
			}
			slrFields.add(slrField);
		}

		Object input = pane.getInput();
		final ArrayList<Integer> indexes = new ArrayList<Integer>();
		final ArrayList<ISymbolPackage> symbolPackages = new ArrayList<ISymbolPackage>();
		final ArrayList<String> searchPaths = new ArrayList<String>();
		
		// Only buffer inputs are handled; any other input leaves the action doing nothing.
		if (input instanceof IBuffer) {
			IChannelDescriptor desc = ((IBuffer)input).getFormat();
			if(desc==null) {
				return;
			}
			
			Object sel = pane.getSelectedObject();
			IDataField[] fields = null;

			// If several IDataField[] items are selected, the last one is used.
			if (sel instanceof IStructuredSelection) {
				if (((IStructuredSelection)sel).size()<1) {
					return;
				}
				for(Iterator<?> iterator = ((IStructuredSelection)sel).iterator(); iterator.hasNext(); ) {
					Object obj = iterator.next();
					if (obj instanceof IDataField[]) {
						fields = (IDataField[])obj;
					}
				}
			}
			if (fields == null) {
				return;
			}
			// Removals are collected first so the set is not changed while being iterated. Rules
			// without an expression always pass; rules whose expression yields null, an invalid
			// result or false are dropped.
			ArrayList<SLRField> aSLRFieldsRemove = new ArrayList<SLRField>();
			for(SLRField slrField: slrFields) {
				if((slrField.getExpression()!=null)&&(slrField.getExpression().length()>0)) {
					ExpressionParser expressionParser = new ExpressionParser();
					expressionParser.setExpression(slrField.getExpression());
					BooleanFlag evaluation = (BooleanFlag)expressionParser.evaluate(fields);
	
					if ((evaluation==null)||(!evaluation.isValid())||(!evaluation.getFlag())) {
						aSLRFieldsRemove.add(slrField);
					}
				}
			}
			for(SLRField slrField: aSLRFieldsRemove) {
				slrFields.remove(slrField);
			}
			
			// For each numeric column, every surviving rule whose field name matches it
			// case-insensitively adds the column index and its symbol package. This keeps indexes
			// and symbolPackages parallel, so a column named by two rules appears twice. Search
			// paths from all matching rules are pooled into one list.
			int count = desc.fieldCount();
			ISymbolManager symMgr = SymbolManager.get();
			for(int i=0; i<count; i++) {
				if(Numeric.class.isAssignableFrom(desc.fieldType(i))) {
					String fieldName = desc.fieldName(i);
					for(SLRField slrField: slrFields) {
						if(fieldName.equalsIgnoreCase(slrField.getFieldName())) {
							indexes.add(new Integer(i));
							searchPaths.addAll(Arrays.asList(slrField.getSearchPaths()));
							symbolPackages.add(symMgr.getSymbolPackage(slrField.getSymbolFiles(), null));
						}
					}
				}
			}
			// Columns are tried in column order. The first valid number that resolves to a file
			// name is opened and the method returns; invalid numbers and addresses without line
			// info fall through to the next entry.
			for(int i=0; i<indexes.size(); i++) {
				IDataField field = fields[indexes.get(i).intValue()];
				if(((Numeric)field).isValidNumber()) {
					BigInteger val = AddrUtil.toBigInt(((Numeric)field).longValue());
					// Replaces the package chosen by getContext with the rule's own package for
					// this lookup. The change persists in m_context.
					m_context.symbolPackage = symbolPackages.get(i);
					SLRInfo slrInfo = convertToSLR(val, m_context);
					if ((slrInfo != null)&&(slrInfo.fileName != null)) {
						viewCode(slrInfo.fileName, slrInfo.lineNum, m_context, searchPaths.toArray(new String[0]));
						return;
					}
				}
			}
		}
	}

	/* (non-Javadoc)
	 * Method declared on IActionDelegate
	 */
	public void selectionChanged(IAction action, ISelection selection) {
	}

	/******************************************************************************************************************/
	/***** Context mechanism                                                                                      *****/
	/******************************************************************************************************************/
	private class Context {
		/**
		 * ideCPU is set only in IDE-editor mode. A non-null error marks the context as unusable.
		 */
		IDECPU ideCPU = null;
		ISymbolPackage symbolPackage = null;
		String error = null;
		
		boolean hasError() {
			if(error!=null) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * In IDE-editor mode it needs an IDE, a board and the first CPU in list order whose family is
	 * 320 or 470. In every mode it needs a symbol manager and a symbol package that is not bound
	 * to a CPU. Each failure returns the context with error set rather than throwing.
	 */
	private Context getContext() {
		Context context = new Context();
		if (m_bIDEEditor) {
			IDE ide = IDEAdapterManager.getCurrentIDE();
			if(ide == null) {
				context.error = "No IDE is configured";
				return context;
			}
			IDEBoard ideBoard = IDEAdapterManager.getCurrentIDEBoard();
			if(ideBoard == null) {
				context.error = "No board is identified";
				return context;
			}
			IDECPU cpus[] = ideBoard.getCPUList();
			if((cpus == null)||(cpus.length<1)) {
				context.error = "No CPU is identified";
				return context;
			}
			for(IDECPU cpu: cpus) {
				if(cpu.getCPUFamily()==320) {
					context.ideCPU = cpu;
					break;
				} else if(cpu.getCPUFamily()==470) {
					context.ideCPU = cpu;
					break;
				}
			}
			if(context.ideCPU == null) {
				context.error = "No CPU is identified";
				return context;
			}
		}

		ISymbolManager symMgr = SymbolManager.get();
		if(symMgr==null) {
			context.error = "No symbol server is identified";
			return context;
		}

		ISymbolPackage symPkg = null;
		
		if (symPkg == null) {
			ISymbolPackage symPkgs[] = symMgr.getSymbolPackages();
			// The loop does not break, so the last unbound package wins. For example, given [A
			// unbound, B bound, C unbound], C is chosen.
			for(ISymbolPackage symPackage: symPkgs) {
				if(symPackage.getIDECPU()==null) {
					symPkg = symPackage; 
				}
			}
		}

		if(symPkg == null) {
			context.error = "No symbols identified.";
			return context;
		}
		
		context.symbolPackage = symPkg;

		return context;
	}
	
	private class SLRInfo {
		String fileName;
		long lineNum;
		
		SLRInfo(String srcFileName, long srcLineNum) {
			fileName = srcFileName;
			lineNum = srcLineNum;
		}
	}
	
	private SLRInfo convertToSLR(BigInteger addressVal, Context context) {
		
		if (context.symbolPackage == null) {
			return null;
		}

		ISymbol funcName = null;
		ISymbol.FunctionLineInfo functionLineInfo = null;

		funcName = context.symbolPackage.getFunctionSymbolByAddress(addressVal, null, false);
		if (funcName != null) {
			functionLineInfo = funcName.getFunctionLineInfoNearAddress(addressVal);
		}

		if (functionLineInfo != null) {
			return new SLRInfo(functionLineInfo.getFileName(), functionLineInfo.getLineNumber());
		} else {
			return new SLRInfo(null, 0);
		}
		
	}
	
	/**
	 * The name is resolved against the search paths and the first candidate is used; if nothing
	 * resolves, the name is passed on unchanged. The workbench path narrows the line to int. The
	 * IDE path needs a CPU and a connected IDE, and reports a non-zero result from openSourceFile.
	 */
	private void viewCode(String fileName, long line, Context context, String[] searchPaths) {
		if(fileName==null) {
			return;
		}
		ArrayList<String> fullPaths = new ArrayList<String>();
		SymbolManager.resolvePathName(fileName, fullPaths, searchPaths);
		if(fullPaths.size()>0) {
			fileName = fullPaths.get(0);
		}
		if (!m_bIDEEditor) {
			util.openFile(fileName, (int)line, this.getView().getSite().getPage());
		} else {
			if (context.ideCPU == null) {
				return;
			}
			if(!context.ideCPU.getIDE().isConnected()) {
				MessageDialog.openInformation(this.getView().getSite().getShell(), "View Code", "IDE not connected.\nCannot open file");
				return;
			}

			if(context.ideCPU.openSourceFile(fileName, line) != 0) {
				MessageDialog.openInformation(this.getView().getSite().getShell(), "View Code", "IDE cannot open source file.\nCannot open file");
			}
		}
	}
	
	private IPreferenceStore getPreferenceStore() {
		return SourcerefPlugin.getDefault().getPreferenceStore();
	}

	/**
	 * A change to SLR_FIELDS rebuilds the rules and then reattaches search paths, because new
	 * SLRField objects start without them. Search-path keys are matched by prefix since each rule
	 * has its own numbered key.
	 */
	private void enableListeners() {
		IPreferenceStore store = getPreferenceStore();
		propListener = new IPropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				String prop = event.getProperty();
				if (prop.equals(PreferenceConstants.SLR_FIELDS)) {
					loadFieldPreferences();
					loadSearchPathPreferences();
				} else if (prop.startsWith(PreferenceConstants.SOURCE_SEARCH_PATH)) {
					loadSearchPathPreferences();
				} else if (prop.equals(PreferenceConstants.SOURCE_TRACKING)) {
					loadIDEEditorPreferences();
				}
			}
		};
		store.addPropertyChangeListener(propListener);
	}

	private void disableListeners() {
		getPreferenceStore().removePropertyChangeListener(propListener);
	}

	private void loadPreferences() {
		// The order matters: search paths are attached to rules by index, so the rules must exist
		// first.
		loadFieldPreferences();
		loadSearchPathPreferences();
		loadIDEEditorPreferences();
	}

	private void loadFieldPreferences() {
		// Rules are split by ELEMENT_SEPARATOR and each rule by SLR_FIELD_SEPARATOR, both used as
		// regular expressions. The elements are read as solution, view, expression, field name,
		// then symbol files. Six elements give two symbol files; three elements leave the field
		// name null with no symbol files. split drops trailing empty elements, which shortens the
		// array.
		m_slrFields.clear();
		String fields = getPreferenceStore().getString(PreferenceConstants.SLR_FIELDS);
		
		if((fields == null)||(fields.length()==0)) {
			return;
		}
		String[] aSLRFields = fields.split(PreferenceConstants.ELEMENT_SEPARATOR);
		for (int i=0; i<aSLRFields.length; i++) {
			String[] slrFieldElement = aSLRFields[i].split(PreferenceConstants.SLR_FIELD_SEPARATOR);
			String sSolution = null;
			String sView = null;
			String sExpression = null;
			String sFieldName = null;
			// Math.max keeps the size at zero when a rule has four or fewer elements.
			String[] sSymbolFiles = new String[Math.max(slrFieldElement.length-4, 0)];
			if(slrFieldElement.length > 0) {
				sSolution = slrFieldElement[0];
			}
			if(slrFieldElement.length > 1) {
				sView = slrFieldElement[1];
			}
			if(slrFieldElement.length > 2) {
				sExpression = slrFieldElement[2];
			}
			if(slrFieldElement.length > 3) {
				sFieldName = slrFieldElement[3];
			}
			for(int j=4, k=0; j<slrFieldElement.length; j++, k++) {
				sSymbolFiles[k] = slrFieldElement[j];
			}
			m_slrFields.add(new SLRField(sSolution, sView, sExpression, sFieldName, sSymbolFiles));
		}
	}
	
	private void loadSearchPathPreferences() {
		for(int i=0; i<m_slrFields.size(); i++) {
			// Rule i reads the key SOURCE_SEARCH_PATH followed by i, and the value is split on the
			// platform path separator (":" or ";").
			String paths = getPreferenceStore().getString(PreferenceConstants.SOURCE_SEARCH_PATH + i);
			if ((paths != null)||(paths.length()==0)) {
				m_slrFields.get(i).setSearchPaths(paths.split(File.pathSeparator));
			}
		}
	}
	
	private void loadIDEEditorPreferences() {
		// Only the tracking flag is read here; m_bIDEEditor is left unchanged.
		m_bSourceTracking = getPreferenceStore().getBoolean(PreferenceConstants.SOURCE_TRACKING);
	}
	
	/**
	 * One source-lookup rule. Its search paths are set after construction by
	 * loadSearchPathPreferences and stay null until then.
	 */
	class SLRField {
		private String m_sSolution = null;
		private String m_sView = null;
		private String m_sExpression = null;
		private String m_sFieldName = null;
		private String[] m_symbolFiles = null;
		private String[] m_searchPaths = null;
		
		public SLRField(String sSolution, String sView, String sExpression, String sFieldName, String[] sSymbolFiles) {
			m_sSolution = sSolution;
			m_sView = sView;
			m_sExpression = sExpression;
			m_sFieldName = sFieldName;
			m_symbolFiles = sSymbolFiles;
		}
		
		public String getSolution() {
			return m_sSolution;
		}
		
		public String getView() {
			return m_sView;
		}
		
		public String getExpression() {
			return m_sExpression;
		}
		
		public String getFieldName() {
			return m_sFieldName;
		}
		
		public String[] getSymbolFiles() {
			return m_symbolFiles;
		}
	
		public String[] getSearchPaths() {
			return m_searchPaths;
		}
		
		public void setSearchPaths(String[] searchPaths) {
			m_searchPaths = searchPaths;
		}
	}

	/******************************************************************************************************************/
	/***** end Context mechanism and Default symbol loading                                                       *****/
	/******************************************************************************************************************/	
	
	/* (non-Javadoc)
	 * Method declared on java.beans.PropertyChangeListener
	 */
	public void propertyChange(java.beans.PropertyChangeEvent evt) {
		// Reruns the lookup on each marker move only when tracking is on, an earlier run built a
		// context, the marker value is a number, and any IDE in use is connected. run() does not
		// use its action argument, so null is passed. The event's new value is cast to
		// RangeChange.
		if(!m_bSourceTracking) {
			return;
		}
		if(m_context==null) {
			return;
		}
		if(Double.isNaN(((RangeChange)evt.getNewValue()).getMarkerValue())) {
			return;
		}
		
		if((m_context.ideCPU!=null)&&(!m_context.ideCPU.getIDE().isConnected())) {
			return;
		}
		
		run(null);
	}

	
}
