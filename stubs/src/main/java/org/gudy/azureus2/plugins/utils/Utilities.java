// Stand-in for the Azureus plugin API.
package org.gudy.azureus2.plugins.utils;

import org.gudy.azureus2.plugins.utils.security.SecurityManager;

public interface Utilities {
	LocaleUtilities getLocaleUtilities();
	SecurityManager getSecurityManager();
}
