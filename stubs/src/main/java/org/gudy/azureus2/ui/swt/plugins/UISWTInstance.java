// Stand-in for the Azureus plugin API.
package org.gudy.azureus2.ui.swt.plugins;

import org.gudy.azureus2.plugins.ui.UIInstance;

public interface UISWTInstance extends UIInstance {
	String VIEW_MAIN = "Main";

	void addView(String parentId, String viewId, UISWTViewEventListener l);
	void removeViews(String parentId, String viewId);
}
