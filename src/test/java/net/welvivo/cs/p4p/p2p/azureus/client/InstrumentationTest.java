/*
 * Times the first instrumentation call against the host's output log, from just after start until
 * the expected line appears.
 */
package net.welvivo.cs.p4p.p2p.azureus.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.HostFixture;

/**
 * Job 14: 5 s after initialization the plugin calls updateComponents of the instrumentation plugin.
 */
public class InstrumentationTest {
	@Test
	public void updateComponentsCalledAfterFiveSeconds() throws Exception {
		try (HostFixture fixture = new HostFixture()) {
			fixture.start("yaleinstrumentation=standin.InstrumentationPlugin");
			long start = System.currentTimeMillis();
			// Nothing may be logged by four seconds, and the call, once seen, must come after
			// five.
			Thread.sleep(4000);
			assertFalse(fixture.output().contains("updateComponents"));
			fixture.waitFor("[Instrumentation] updateComponents 1");
			assertTrue(System.currentTimeMillis() - start >= 5000);
		}
	}
}
