package net.welvivo.cs.p4p.p2p.azureus.client.data;

import org.junit.Test;

import standin.HostFixture;

/**
 * Job 16: the DHT test's first operation, a put of three values, runs against the distributed
 * database a minute after start and its events are logged.
 */
public class DHTOperationsTest {
	@Test(timeout = 120000)
	public void firstPutRunsAndLogsEvents() throws Exception {
		try (HostFixture fixture = new HostFixture()) {
			fixture.start();
			DHTTest test = new DHTTest(fixture.plugin());
			test.start();
			while (!fixture.output().contains("starting operation put002-get(put)"))
				Thread.sleep(500);
			fixture.waitFor("put002-get(put) (0 secs) : starting");
			fixture.waitFor("wrote value: value = 2; version = 3");
			fixture.waitFor("put002-get(put) (0 secs) : finished: 0 read; 3 written");
			test.interrupt();
			test.join();
		}
	}
}
