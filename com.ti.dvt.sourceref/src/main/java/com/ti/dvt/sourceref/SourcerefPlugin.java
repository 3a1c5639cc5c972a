/*
 * Keeps the running plugin instance in a static field from start until stop, so other code can
 * reach it through getDefault.
 */
package com.ti.dvt.sourceref;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class SourcerefPlugin extends AbstractUIPlugin {
	private static SourcerefPlugin plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns null before start has run or after stop.
	 */
	public static SourcerefPlugin getDefault() {
		return plugin;
	}
}
