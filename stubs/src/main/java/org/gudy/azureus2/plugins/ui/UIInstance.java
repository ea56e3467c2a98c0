// Stand-in for the Azureus plugin API.
package org.gudy.azureus2.plugins.ui;

public interface UIInstance {
}
