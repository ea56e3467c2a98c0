// Stand-in for the Azureus plugin API.
package org.gudy.azureus2.plugins.ui.tables;

public interface TableColumn {
	int ALIGN_LEAD = 1;
	int TYPE_TEXT_ONLY = 1;

	void initialize(int align, int position, int width);
	void setType(int type);
	void addCellRefreshListener(TableCellRefreshListener l);
	void removeCellRefreshListener(TableCellRefreshListener l);
}
