// Stand-in for the Azureus plugin API.
package org.gudy.azureus2.plugins.utils;

public interface LocaleUtilities {
	void integrateLocalisedMessageBundle(String name);
}
