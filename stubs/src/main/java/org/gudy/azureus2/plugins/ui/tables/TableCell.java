// Stand-in for the Azureus plugin API.
package org.gudy.azureus2.plugins.ui.tables;

public interface TableCell {
	Object getDataSource();
	void setText(String text);
}
