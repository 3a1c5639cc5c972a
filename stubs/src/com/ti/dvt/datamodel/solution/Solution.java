// Stand-in for TI's DVT framework (not served): a named solution with the model of its views and their panes.
package com.ti.dvt.datamodel.solution;

import java.util.LinkedHashMap;
import java.util.Map;

public class Solution {
	private final String m_name;
	private final ViewModel m_viewModel = new ViewModel();

	public Solution(String name) {
		m_name = name;
	}

	public String getName() {
		return m_name;
	}

	public ViewModel getViewModel() {
		return m_viewModel;
	}

	public static class ViewModel {
		private final Map<String, ViewInfo> m_views = new LinkedHashMap<String, ViewInfo>();

		public void addView(String viewID, String... paneIDs) {
			m_views.put(viewID, new ViewInfo(paneIDs));
		}

		public String[] getViewIDs() {
			return m_views.keySet().toArray(new String[0]);
		}

		public ViewInfo getViewInfo(String viewID) {
			return m_views.get(viewID);
		}
	}

	public static class ViewInfo {
		private final String[] m_paneIDs;

		ViewInfo(String[] paneIDs) {
			m_paneIDs = paneIDs;
		}

		public PaneInfo getPaneInfo(int index) {
			return new PaneInfo(m_paneIDs[index]);
		}
	}

	public static class PaneInfo {
		private final String m_id;

		PaneInfo(String id) {
			m_id = id;
		}

		public String getID() {
			return m_id;
		}
	}
}
