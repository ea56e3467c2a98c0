// Stand-in for the Azureus plugin API.
package org.gudy.azureus2.plugins.ui.tables;

public interface TableManager {
	TableColumn createColumn(String tableId, String columnId);
	void addColumn(TableColumn column);
}
