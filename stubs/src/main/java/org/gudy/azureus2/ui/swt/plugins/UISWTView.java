// Stand-in for the Azureus plugin API.
package org.gudy.azureus2.ui.swt.plugins;

public interface UISWTView {
	int CONTROL_SWT = 0;

	void setControlType(int type);
}
