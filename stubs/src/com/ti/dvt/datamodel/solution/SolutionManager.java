// Stand-in for TI's DVT framework (not served): the solutions that DVT has open.
package com.ti.dvt.datamodel.solution;

import java.util.ArrayList;
import java.util.List;

public class SolutionManager {
	private static final SolutionManager s_default = new SolutionManager();
	private final List<Solution> m_solutions = new ArrayList<Solution>();

	public static SolutionManager getDefault() {
		return s_default;
	}

	public int getNumSolution() {
		return m_solutions.size();
	}

	public Solution getSolution(int index) {
		return m_solutions.get(index);
	}

	public void addSolution(Solution solution) {
		m_solutions.add(solution);
	}
}
