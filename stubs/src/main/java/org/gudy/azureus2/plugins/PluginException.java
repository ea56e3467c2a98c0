// Stand-in for the Azureus plugin API.
package org.gudy.azureus2.plugins;

public class PluginException extends Exception {
}
