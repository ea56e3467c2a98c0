// Stand-in for the Azureus plugin API.
package org.gudy.azureus2.plugins.ipc;

public class IPCException extends Exception {
	public IPCException(Throwable cause) { super(cause); }
}
