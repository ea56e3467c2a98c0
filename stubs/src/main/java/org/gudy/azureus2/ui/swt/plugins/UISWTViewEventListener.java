// Stand-in for the Azureus plugin API.
package org.gudy.azureus2.ui.swt.plugins;

public interface UISWTViewEventListener {
	boolean eventOccurred(UISWTViewEvent event);
}
