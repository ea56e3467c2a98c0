// Stand-in for the Azureus plugin API.
package org.gudy.azureus2.plugins.utils.security;

public interface SecurityManager {
	byte[] getIdentity();
}
