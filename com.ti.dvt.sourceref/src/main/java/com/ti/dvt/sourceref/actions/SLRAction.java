/*
 * Editor action that maps the selected record of a data pane to source code. Field rules are read
 * from preferences into SLRField entries; each names an optional solution, view, boolean
 * expression, numeric field and symbol files, and search paths are loaded by index. A preference
 * listener reloads the rules when they change. run keeps the rules whose solution and view match
 * this pane and whose expression holds on the selected record, reads the matching numeric fields
 * as addresses, and opens the first one that resolves to a source file. The action also listens to
 * the pane's range changes and reruns itself while source tracking is on.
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
import com.ti.dvt.ideadapter.IDECPU;
import com.ti.dvt.sourceref.SourcerefPlugin;
import com.ti.dvt.sourceref.preferences.PreferenceConstants;
import com.ti.dvt.symbolmanager.AddrUtil;
import com.ti.dvt.symbolmanager.ISymbol;
import com.ti.dvt.symbolmanager.ISymbolManager;
import com.ti.dvt.symbolmanager.ISymbolPackage;
import com.ti.dvt.symbolmanager.SymbolManager;
import com.ti.dvt.ui.views.IPane;
import com.ti.dvt.ui.views.core.RangeChange;
import com.ti.util.ui.OpenFileUtility;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.commands.ActionHandler;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.handlers.IHandlerService;

public class SLRAction extends Action implements PropertyChangeListener
{

	private IViewPart  view;
	private IPane      pane;
	private final boolean m_bIDEEditor = false;
	/**
	 * Follows the SOURCE_TRACKING preference; when false, range changes do not trigger run.
	 */
	private boolean           m_bSourceTracking = true;
	/**
	 * Rules in preference order. A rule's index is also the suffix of its search path preference
	 * key.
	 */
	private ArrayList<SLRField> m_slrFields = new ArrayList<SLRField>();
	private IPropertyChangeListener propListener = null;
	OpenFileUtility util = new OpenFileUtility();
	/**
	 * Recreated by each run. It stays null until the first run, so range-change tracking does
	 * nothing before then.
	 */
	private Context m_context = null;

	/**
	 * Construct a action with associated view.
	 * 
	 * @param pane
	 */
	public SLRAction(IPane pane) {
		setEnabled(true);
		setText("View Source Code");
		this.pane = pane;
		// dispose removes this range listener together with the preference listener.
		this.pane.addRangeChangeListener(this);
		this.view = pane.getViewPart();

		// With an action definition id set, a handler is activated in the view's handler service
		// so that command runs this action.
		if (getActionDefinitionId() != null) {
			IHandlerService svc = view.getSite().getService(
					IHandlerService.class);
			svc.activateHandler(getActionDefinitionId(), new ActionHandler(
					this));
		}

		enableListeners();
		loadPreferences();
	}

	public void dispose() {
		disableListeners();
		this.pane.removeRangeChangeListener(this);
	}

	@Override
	public void run() {
		Solution solution = null;
		boolean found = false;

		// Look through the solutions to find one with a view whose pane matches this pane
		for (int i = 0; !found && i < SolutionManager.getDefault().getNumSolution(); ++i) {
			solution = SolutionManager.getDefault().getSolution(i);
			for (String viewID : solution.getViewModel().getViewIDs()) {
				if (solution.getViewModel().getViewInfo(viewID).getPaneInfo(0)
						.getID().equals(this.pane.getID())) {
					found = true;
					break;
				}
			}
		}
		// If no view matched, the loop leaves solution holding the last one examined, so it is
		// reset here. Then only rules without a solution name can apply.
		if (!found) {
			solution = null;
		}

		m_context = null;
		try
		{
			// If context creation fails, the run is abandoned and m_context stays null, which also
			// stops range-change reruns.
			m_context = new Context();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			return;
		}
		// collect the fields that apply to this solution and view
		HashSet<SLRField> slrFields = new HashSet<SLRField>();
		for (SLRField slrField : m_slrFields)
		{
			String sSolution = slrField.getSolution();
			String sView = slrField.getView();

			// check for per solution view/buffer expressions
			if (sSolution == null
					|| sSolution.length() == 0
					|| (solution != null && solution.getName()
							.equalsIgnoreCase(sSolution)))
			{
				// check for per view/buffer expressions
				if (sView == null
						|| sView.length() == 0
						|| view.getTitle().equalsIgnoreCase(sView))
				{
					slrFields.add(slrField);
				}
			}
		}

		Object input = this.pane.getInput();
		ArrayList<Integer> indexes = new ArrayList<Integer>();
		ArrayList<ISymbolPackage> symbolPackages = new ArrayList<ISymbolPackage>();
		ArrayList<String> searchPaths = new ArrayList<String>();
		if (input instanceof IBuffer) {
			IBuffer buffer = (IBuffer) input;
			IChannelDescriptor desc = buffer.getFormat();
			if (desc == null) {
				return;
			}
			// Only structured selections are inspected. If several elements are IDataField arrays,
			// the last one wins; a selection without one ends the run.
			Object sel = this.pane.getSelectedObject();
			IDataField fields[] = null;
			if (sel instanceof IStructuredSelection) {
				IStructuredSelection ss = (IStructuredSelection) sel;
				if (ss.size() < 1) {
					return;
				}
				Iterator iterator = ss.iterator();
				while (iterator.hasNext()) {
					Object obj = iterator.next();
					if (obj instanceof IDataField[]) {
						fields = (IDataField[]) obj;
					}
				}
			}
			if (fields == null) {
				return;
			}

			// Determine if the expression evaluates to true on the selected
			// record

			ArrayList<SLRField> aSLRFieldsRemove = new ArrayList<SLRField>();
			// A rule with an expression is dropped unless the expression evaluates to a valid true
			// flag on the record's fields; rules without an expression always stay. Removals
			// happen after the loop so the set is not changed while it is being iterated.
			for (SLRField slrField : slrFields)
			{
				if ((slrField.getExpression() != null)
						&& (slrField.getExpression().length() > 0))
				{
					ExpressionParser expressionParser = new ExpressionParser();
					expressionParser.setExpression(slrField.getExpression());
					BooleanFlag evaluation = (BooleanFlag)expressionParser.evaluate(fields);
					if ((evaluation == null) || !evaluation.isValid() ||
							!evaluation.getFlag())
					{
						aSLRFieldsRemove.add(slrField);
					}
				}
			}
			for (SLRField slrField : aSLRFieldsRemove)
			{
				slrFields.remove(slrField);
			}
			// Find fields that are set for SLR gethering
			int count = desc.fieldCount();

			// symbol manager
			ISymbolManager symMgr = SymbolManager.get();

			// For each numeric field whose name matches a rule, ignoring case, the field index and
			// that rule's symbol package are added at the same position, so entry i of both lists
			// belong together. One field can match several rules. Search paths from all matched
			// rules are merged into one list.
			for (int i = 0; i < count; i++) {
				Class<?> type = desc.fieldType(i);
				if (Numeric.class.isAssignableFrom(type)) {
					// If its a Number field, check if it set for SLR tracking
					String fieldName = desc.fieldName(i);
					for (SLRField slrField : slrFields) {
						if (fieldName.equalsIgnoreCase(slrField.getFieldName())) {
							indexes.add(new Integer(i));
							searchPaths.addAll(Arrays.asList(slrField
									.getSearchPaths()));
							// The symbol package is requested with a null CPU.
							symbolPackages.add(symMgr.getSymbolPackage(
									slrField.getSymbolFiles(), null));
						}
					}
				}
			}
			// Fields are tried in order, and the first whose address resolves to a file name is
			// opened. Invalid numbers and unresolved addresses are skipped.
			for (int i = 0; i < indexes.size(); i++) {
				IDataField field = fields[indexes.get(i)];
				if (((Numeric) field).isValidNumber()) {
					BigInteger val = AddrUtil.toBigInt(((Numeric) field)
							.longValue());
					m_context.symbolPackage = symbolPackages.get(i);
					SLRInfo slrInfo = convertToSLR(val, m_context);
					if (slrInfo != null && slrInfo.fileName != null) {
						viewCode(slrInfo.fileName, slrInfo.lineNum, m_context,
								searchPaths.toArray(new String[0]));
						break;
					}
				}
			}
		}

	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

	/**
	 * Per-run lookup state. symbolPackage is swapped in for each field before conversion, and the
	 * range-change handler reads ideCPU.
	 */
	private class Context {
		IDECPU ideCPU = null;
		ISymbolPackage symbolPackage = null;
		String error = null;

		boolean hasError() {
			if (error != null) {
				return true;
			}
			return false;
		}
	}

	private class SLRInfo {
		String fileName;
		long lineNum;

		SLRInfo(String srcFileName, long srcLineNum) {
			fileName = srcFileName;
			lineNum = srcLineNum;
		}
	};

	private SLRInfo convertToSLR(BigInteger addressVal, Context context) {
		if (context.symbolPackage == null) {
			return null;
		}

		ISymbol funcName = null;
		ISymbol.FunctionLineInfo functionLineInfo = null;

		{
			// Find the function name;
			funcName = context.symbolPackage.getFunctionSymbolByAddress(
					addressVal, null, false);
			if (funcName != null) {
				functionLineInfo = funcName
						.getFunctionLineInfoNearAddress(addressVal);
			}
		}

		if (functionLineInfo != null) {
			return new SLRInfo(functionLineInfo.getFileName(),
					functionLineInfo.getLineNumber());
		} else {
			return new SLRInfo(null, 0);
		}
	}

	private void viewCode(String fileName, long line, Context context,
			String[] searchPaths) {
		if (fileName == null) {
			return;
		}
		// Resolve path
		ArrayList<String> fullPaths = new ArrayList<String>();
		SymbolManager.resolvePathName(fileName, fullPaths, searchPaths);
		if (fullPaths.size() > 0) {
			fileName = fullPaths.get(0);
		}

		util.openFile(fileName, (int) line, view.getSite().getPage());
	}

	private IPreferenceStore getPreferenceStore() {
		return SourcerefPlugin.getDefault().getPreferenceStore();
	}

	private void enableListeners() {
		IPreferenceStore store = getPreferenceStore();
		// A change to SLR_FIELDS reloads both rules and search paths, because paths are stored on
		// the rules and rebuilding the rules discards them. A key starting with SOURCE_SEARCH_PATH
		// reloads only the paths.
		propListener = new IPropertyChangeListener() {

			@Override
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

	/**
	 * Rules must load before search paths, which are attached by index to the rules already in the
	 * list.
	 */
	private void loadPreferences() {
		loadFieldPreferences();
		loadSearchPathPreferences();
		loadIDEEditorPreferences();
	}

	/**
	 * Each element of SLR_FIELDS is split into solution, view, expression and field name, and
	 * every later part is taken as a symbol file. An element of six parts yields two symbol files;
	 * one of two parts leaves expression and field name null, with no symbol files.
	 */
	private void loadFieldPreferences() {
		m_slrFields.clear();
		String fields = getPreferenceStore().getString(PreferenceConstants.SLR_FIELDS);
		if ((fields == null) || (fields.length() == 0)) {
			return;
		}
		String aSLRFields[] = fields.split(PreferenceConstants.ELEMENT_SEPARATOR);
		for (int i = 0; i < aSLRFields.length; i++) {
			String slrFieldElement[] = aSLRFields[i].split(PreferenceConstants.SLR_FIELD_SEPARATOR);
			String sSolution = null;
			String sView = null;
			String sExpression = null;
			String sFieldName = null;
			String sSymbolFiles[] = new String[Math.max(slrFieldElement.length - 4, 0)];
			int j = 0;
			if (slrFieldElement.length > j) {
				sSolution = slrFieldElement[j++];
			}
			if (slrFieldElement.length > j) {
				sView = slrFieldElement[j++];
			}
			if (slrFieldElement.length > j) {
				sExpression = slrFieldElement[j++];
			}
			if (slrFieldElement.length > j) {
				sFieldName = slrFieldElement[j++];
			}
			int k = 0;
			while (j < slrFieldElement.length) {
				sSymbolFiles[k++] = slrFieldElement[j++];
			}

			m_slrFields.add(new SLRField(sSolution, sView, sExpression,
					sFieldName, sSymbolFiles));
		}

	}

	/**
	 * The path list for rule i is stored under SOURCE_SEARCH_PATH followed by i; for example, rule
	 * 2 reads the key ending in 2. The value is split on the platform path separator.
	 */
	private void loadSearchPathPreferences() {
		for (int i = 0; i < m_slrFields.size(); i++) {

			String paths = getPreferenceStore().getString(
					PreferenceConstants.SOURCE_SEARCH_PATH + i);
			// an empty value still yields a (single empty) path array
			if ((paths != null) || (paths.length() != 0)) {
				m_slrFields.get(i).setSearchPaths(paths.split(File.pathSeparator));
			}

		}
	}

	private void loadIDEEditorPreferences() {
		m_bSourceTracking = getPreferenceStore()
				.getBoolean(PreferenceConstants.SOURCE_TRACKING);
	}

	/**
	 * One rule from the SLR_FIELDS preference. Its search paths are set later by
	 * loadSearchPathPreferences and stay null until then.
	 */
	class SLRField {
		private String m_sSolution = null;
		private String m_sView = null;
		private String m_sExpression = null;
		private String m_sFieldName = null;
		private String[] m_symbolFiles = null;
		private String[] m_searchPaths = null;

		public SLRField(String sSolution, String sView, String sExpression,
				String sFieldName, String sSymbolFiles[]) {
			super();
			this.m_sSolution = sSolution;
			this.m_sView = sView;
			this.m_sExpression = sExpression;
			this.m_sFieldName = sFieldName;
			this.m_symbolFiles = sSymbolFiles;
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
			this.m_searchPaths = searchPaths;
		}

	}


	@Override
	public void propertyChange(java.beans.PropertyChangeEvent evt)
	{
		 // Reruns the lookup on each range change whose marker value is not NaN, provided tracking
		 // is on and a previous run created a context. A context bound to a disconnected IDE CPU
		 // suppresses the rerun.
		 if(!m_bSourceTracking)
		 {
		     return;
		 }

		 if(m_context != null)
		 {
			 // The event's new value is cast to RangeChange, so this listener expects only
			 // range-change events from the pane.
			 if(!Double.isNaN(((RangeChange)(evt.getNewValue())).getMarkerValue()))
			 {
				 if(m_context.ideCPU != null)
				 {
					 if(!m_context.ideCPU.getIDE().isConnected())
					 {
						 return;
					 }
				 }
				 run();
			 }
		 }
	}


}
