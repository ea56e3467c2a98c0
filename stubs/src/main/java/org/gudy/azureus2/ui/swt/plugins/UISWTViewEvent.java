// Stand-in for the Azureus plugin API.
package org.gudy.azureus2.ui.swt.plugins;

public interface UISWTViewEvent {
	int TYPE_CREATE = 0;
	int TYPE_INITIALIZE = 1;
	int TYPE_REFRESH = 2;
	int TYPE_LANGUAGEUPDATE = 3;

	int getType();
	UISWTView getView();
	Object getData();
}
