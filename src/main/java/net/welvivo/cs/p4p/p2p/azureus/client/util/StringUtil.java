package net.welvivo.cs.p4p.p2p.azureus.client.util;

import java.util.Collection;

/**
 * String helpers.
 */
public final class StringUtil {
	/**
	 * @return the strings in iteration order, separated by sep.
	 */
	public static String join(Collection<String> strings, char sep) {
		return String.join(String.valueOf(sep), strings);
	}
}
