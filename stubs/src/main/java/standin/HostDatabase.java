// Stand-in for the Azureus client: its distributed database, kept in memory.
package standin;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.atomic.AtomicLong;

import org.gudy.azureus2.plugins.ddb.*;

/**
 * A write replaces the values of its key. Events go to the listener on the caller's thread:
 * 7 (started), then 1 per value written, 2 per value read or 6 (key stats), then 4 (complete).
 */
final class HostDatabase implements DistributedDatabase {
	/**
	 * Every value names this loopback contact, where Azureus gives the node the value came from.
	 */
	private static final DistributedDatabaseContact CONTACT = () -> new InetSocketAddress(InetAddress.getLoopbackAddress(), 6881);
	private final Map<Object, List<DistributedDatabaseValue>> values_ = new HashMap<>();
	private final AtomicLong version_ = new AtomicLong();

	private record Key(Object key) implements DistributedDatabaseKey {}

	public DistributedDatabaseKey createKey(Object key) { return new Key(key); }

	private record Value(Object value, long getVersion) implements DistributedDatabaseValue {
		/**
		 * The requested type is ignored and the stored object comes back as it is, whereas Azureus
		 * converts the value into that type.
		 */
		public Object getValue(Class type) { return value; }
		public DistributedDatabaseContact getContact() { return CONTACT; }
	}

	private record Event(int getType, DistributedDatabaseValue getValue, DistributedDatabaseKeyStats getKeyStats) implements DistributedDatabaseEvent {}

	public DistributedDatabaseValue createValue(Object value) { return new Value(value, version_.incrementAndGet()); }

	private static void send(DistributedDatabaseListener l, int type, DistributedDatabaseValue value, DistributedDatabaseKeyStats stats) {
		l.event(new Event(type, value, stats));
	}

	private synchronized List<DistributedDatabaseValue> get(DistributedDatabaseKey key) {
		return values_.getOrDefault(((Key)key).key(), Collections.emptyList());
	}

	public void write(DistributedDatabaseListener l, DistributedDatabaseKey key, DistributedDatabaseValue[] values) {
		synchronized (this) {
			values_.put(((Key)key).key(), Arrays.asList(values.clone()));
		}
		send(l, 7, null, null);
		for (DistributedDatabaseValue v : values)
			send(l, 1, v, null);
		send(l, 4, null, null);
	}

	/**
	 * The timeout is ignored and the read always completes before returning, unlike Azureus, whose
	 * reads run in the background and can end by timing out.
	 */
	public void read(DistributedDatabaseListener l, DistributedDatabaseKey key, long timeout) {
		send(l, 7, null, null);
		for (DistributedDatabaseValue v : get(key))
			send(l, 2, v, null);
		send(l, 4, null, null);
	}

	public void readKeyStats(DistributedDatabaseListener l, DistributedDatabaseKey key, long timeout) {
		int count = get(key).size();
		DistributedDatabaseKeyStats stats = () -> count;
		send(l, 7, null, null);
		send(l, 6, null, stats);
		send(l, 4, null, stats);
	}
}
