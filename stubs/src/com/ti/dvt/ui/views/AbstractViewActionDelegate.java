// Stand-in for TI's DVT framework (not served): the base of the actions contributed to DVT views.
// Eclipse calls init(IAction) before init(IViewPart).
package com.ti.dvt.ui.views;

import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.actions.ActionDelegate;

public abstract class AbstractViewActionDelegate extends ActionDelegate implements IViewActionDelegate {
	protected IAction actionProxy;
	private IViewPart m_view;

	public void init(IAction action) {
		actionProxy = action;
	}

	public void init(IViewPart view) {
		m_view = view;
	}

	public IViewPart getView() {
		return m_view;
	}

	public IPane getPane() {
		return Adapters.adapt(m_view, IPane.class);
	}
}
