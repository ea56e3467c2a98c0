// Stand-in for the Azureus plugin API.
package org.gudy.azureus2.plugins.utils;

import java.util.HexFormat;

public class StaticUtilities {
	/** Formatters whose encodeBytesToString gives upper-case hex. */
	public static Formatters getFormatters() {
		return bytes -> HexFormat.of().withUpperCase().formatHex(bytes);
	}
}
