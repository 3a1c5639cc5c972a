// Stand-in for TI's DVT framework (not served): a change of a pane's range, with the value of its marker.
package com.ti.dvt.ui.views.core;

public class RangeChange {
	private final double m_markerValue;

	public RangeChange(double markerValue) {
		m_markerValue = markerValue;
	}

	public double getMarkerValue() {
		return m_markerValue;
	}
}
