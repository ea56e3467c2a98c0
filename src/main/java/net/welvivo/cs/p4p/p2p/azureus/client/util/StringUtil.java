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
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String s : strings) {
			if (!first) {
				sb.append(sep);
			}
			sb.append(s);
			first = false;
		}
		return sb.toString();
	}
}
