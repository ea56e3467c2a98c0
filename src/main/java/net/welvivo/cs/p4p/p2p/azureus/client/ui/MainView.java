/*
 * Adds P4P displays to the Azureus SWT client: a main view that lists tracked torrents along with
 * the available, queued and connected peers of the selected one, and a PID column in the peers
 * table. The constructor registers a UI listener. Each SWT UI that attaches gets a view driven by
 * its own ViewListener and is recorded in openUIs_, so cleanup can remove the views from every UI
 * still open. On each refresh event a view rebuilds its lists from the torrent registry and the
 * peer cache, keeping the selection by torrent name.
 */
package net.welvivo.cs.p4p.p2p.azureus.client.ui;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;

import net.welvivo.cs.p4p.api.data.PID;
import net.welvivo.cs.p4p.p2p.azureus.client.P4PPlugin;
import net.welvivo.cs.p4p.p2p.azureus.client.data.PeerCache;
import net.welvivo.cs.p4p.p2p.azureus.client.data.TorrentState;
import net.welvivo.cs.p4p.p2p.azureus.client.data.Torrents;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;
import org.gudy.azureus2.plugins.peers.Peer;
import org.gudy.azureus2.plugins.peers.PeerDescriptor;
import org.gudy.azureus2.plugins.ui.UIInstance;
import org.gudy.azureus2.plugins.ui.UIManager;
import org.gudy.azureus2.plugins.ui.UIManagerListener;
import org.gudy.azureus2.plugins.ui.tables.TableCell;
import org.gudy.azureus2.plugins.ui.tables.TableCellRefreshListener;
import org.gudy.azureus2.plugins.ui.tables.TableColumn;
import org.gudy.azureus2.plugins.ui.tables.TableManager;
import org.gudy.azureus2.ui.swt.plugins.UISWTInstance;
import org.gudy.azureus2.ui.swt.plugins.UISWTView;
import org.gudy.azureus2.ui.swt.plugins.UISWTViewEvent;
import org.gudy.azureus2.ui.swt.plugins.UISWTViewEventListener;

public class MainView 
{
private static final String PID_COLUMN_ID = "PID";

private static final String VIEW_ID = "P4P";

private P4PPlugin plugin_;

private Torrents torrents_;

private PeerCache peerCache_;

private UIManager uiManager_;

private TableManager tableManager_;

/**
 * One instance per attached UI; its list widgets exist only after the initialize event.
 */
private final class ViewListener implements UISWTViewEventListener 
{
	private UISWTInstance instance_;
	
	private List torrentsList_;
	
	private List availPeersList_;
	
	private List queuedPeersList_;
	
	private List connPeersList_;
	
	public UISWTInstance getInstance() { return instance_; }
	
	public ViewListener(UISWTInstance instance)
	{
		instance_ = instance;
	}
	
	public boolean eventOccurred(UISWTViewEvent event) 
	{
		switch (event.getType()) {
			case UISWTViewEvent.TYPE_CREATE:
				// Choosing SWT control type is what makes the initialize event carry the Composite
				// cast below.
				event.getView().setControlType(UISWTView.CONTROL_SWT);
				break;

			case UISWTViewEvent.TYPE_INITIALIZE:
				doInitialize(event.getView(), (Composite)event.getData());
				break;

			case UISWTViewEvent.TYPE_REFRESH:
				doRefresh(event.getView());
				break;

			case UISWTViewEvent.TYPE_LANGUAGEUPDATE:
				doChangeLanguage(event.getView(), Locale.getDefault());
				break;
		}

		// Every event type is reported as handled, including ones with no case.
		return true;
	}
	
	private void doInitialize(final UISWTView view, Composite parent)
	{
		//create parent layout
		// Five grid columns for four lists keep all lists on one row.
		parent.setLayout(new GridLayout(5, false));
		
		//create widgets
		torrentsList_ = new List(parent, SWT.SINGLE | SWT.V_SCROLL | SWT.BORDER);
		torrentsList_.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		availPeersList_ = new List(parent, SWT.SINGLE | SWT.V_SCROLL | SWT.BORDER);
		availPeersList_.setLayoutData(new GridData(GridData.FILL_BOTH));

		queuedPeersList_ = new List(parent, SWT.SINGLE | SWT.V_SCROLL | SWT.BORDER);
		queuedPeersList_.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		connPeersList_ = new List(parent, SWT.SINGLE | SWT.V_SCROLL | SWT.BORDER);
		connPeersList_.setLayoutData(new GridData(GridData.FILL_BOTH));

		
		// Selecting a torrent refills the three peer lists.
		torrentsList_.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)
			{
				doTorrentSelected();
			}
		});
	}
	
	/**
	 * Returns the selected torrent's name, or null when nothing is selected.
	 */
	private String getCurTorrent()
	{
		int selected = torrentsList_.getSelectionIndex();
		return selected >= 0 ? torrentsList_.getItem(selected) : null;
	}
	
	private void clearTorrentData()
	{
		availPeersList_.removeAll();
		queuedPeersList_.removeAll();
		connPeersList_.removeAll();
	}
	
	/**
	 * Each entry is the peer's IP, a colon and its TCP port, followed by the PID in parentheses
	 * when the peer cache knows one.
	 */
	private void fillList(List list, Collection<PeerDescriptor> peers)
	{
		list.removeAll();
		for(PeerDescriptor peer : peers)
		{
			StringBuffer sb = new StringBuffer();
			sb.append(peer.getIP()).append(':').append(peer.getTCPPort());
			
			PID pid = peerCache_.getPID(peer);
			if (pid != null)
				sb.append(" (").append(pid).append(')');
			
			list.add(sb.toString());
		}
	}
	
	private void doTorrentSelected()
	{
		String curTorrent = getCurTorrent();
		if (curTorrent == null) {
			clearTorrentData();
			return;
		}
		
		// A torrent that has left the registry since the last refresh gives null here and clears
		// the peer lists.
		TorrentState state = torrents_.getTorrentByName(curTorrent);
		if (state == null) {
			clearTorrentData();
			return;
		}
		
		// The snapshot is taken once and then used for all three lists.
		TorrentState.PeerSnapshot peers = state.getSnapshot();
		fillList(availPeersList_, peers.getAvailPeers());
		fillList(queuedPeersList_, peers.getQueuedPeers());
		fillList(connPeersList_, peers.getConnectedPeers());
	}
	
	/**
	 * Rebuilds the torrent list and reselects the previous torrent by name. For example, if "A"
	 * was selected and now appears third, selIdx becomes 2. With duplicate names the last match
	 * wins.
	 */
	private void doRefresh(UISWTView view)
	{
		String prevTorrent = getCurTorrent();

		torrentsList_.removeAll();
		int selIdx = -1;
		int curIdx = 0;
		for(TorrentState torrent : torrents_.getAll())
		{
			if (prevTorrent != null && prevTorrent.equals(torrent.getTorrent().getName()))
				selIdx = curIdx;
			
			torrentsList_.add(torrent.getTorrent().getName(), curIdx++);
		}
		
		if (selIdx >= 0)
			torrentsList_.select(selIdx);
		
		// Also refills the peer lists, or clears them if the previous torrent is gone.
		doTorrentSelected();
	}
	
	private void doChangeLanguage(UISWTView view, Locale locale)
	{
	}
}

/**
 * Fills each peers-table cell with the PID that the peer cache finds for the peer's IP; cells
 * without a Peer are left unchanged.
 */
private final class PIDColumnRefreshListener implements TableCellRefreshListener
{
	public void refresh(TableCell cell) 
	{
		Peer peer = (Peer)cell.getDataSource();
		if (peer == null)
			return;
			
		cell.setText(peerCache_.lookupPID(peer.getIp()).toString());
	}
}

/**
 * UIs that are not SWT are ignored on both attach and detach.
 */
private class UIAttachListener implements UIManagerListener
{
	public void UIAttached(UIInstance instance) 
	{
		if( ! (instance instanceof UISWTInstance) ){
			return;
		}
		
		addView((UISWTInstance)instance);
	}
	
	public void UIDetached(UIInstance instance) 
	{
		if( ! (instance instanceof UISWTInstance) ){
			return;
		}

		removeView((UISWTInstance)instance);
	}
}

private UIAttachListener uiAttachListener_ = new UIAttachListener();

/**
 * The SWT UIs that currently hold a P4P view, so cleanup can reach all of them.
 */
private Collection<UISWTInstance> openUIs_ = new HashSet<UISWTInstance>();

private TableColumn pidColumn_;

private PIDColumnRefreshListener pidColumnRefreshListener_;

public MainView(P4PPlugin plugin)
{
	plugin_ = plugin;
	torrents_ = plugin_.getTorrents();
	peerCache_ = plugin_.getPeerCache();
	uiManager_ = plugin_.getPluginInterface().getUIManager();
	uiManager_.addUIListener(uiAttachListener_);
	
	tableManager_ = uiManager_.getTableManager();
	addPIDColumn();
}

/**
 * Creates the PID column for the "Peers" table as text only, then attaches the cell refresh
 * listener and registers the column.
 */
private synchronized void addPIDColumn()
{
	pidColumn_ = tableManager_.createColumn("Peers", PID_COLUMN_ID);
	pidColumn_.initialize(TableColumn.ALIGN_LEAD, -2, 50);
	pidColumn_.setType(TableColumn.TYPE_TEXT_ONLY);
	pidColumn_.addCellRefreshListener(pidColumnRefreshListener_ = new PIDColumnRefreshListener());
	
	tableManager_.addColumn(pidColumn_);
}

/**
 * Detaches the refresh listener so the column's cells are no longer filled.
 */
private synchronized void removePIDColumn()
{
	pidColumn_.removeCellRefreshListener(pidColumnRefreshListener_);
}

public synchronized void addView(UISWTInstance instance)
{
	ViewListener view = new ViewListener(instance);
	instance.addView(UISWTInstance.VIEW_MAIN, VIEW_ID, view);
	openUIs_.add(instance);
}

public synchronized void removeView(UISWTInstance instance)
{
	//close the plugin's views in this UI
	instance.removeViews(UISWTInstance.VIEW_MAIN, VIEW_ID);
	openUIs_.remove(instance);
}

public synchronized void cleanup()
{
	removePIDColumn();
	uiManager_.removeUIListener(uiAttachListener_);
	// The first element is taken on each pass because removeView changes openUIs_, which would
	// break a direct iteration over it; the reentrant lock lets the synchronized removeView be
	// called from here.
	while(!openUIs_.isEmpty())
		removeView(openUIs_.iterator().next());
}

}
