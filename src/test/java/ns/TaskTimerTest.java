/*
 * checks that formatMillis picks ms, secs, mins or hours by size, with at most two decimals and no
 * trailing zeros.
 */
package ns;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TaskTimerTest {

	@Test
	public void formatsEachRangeWithUpToTwoDecimals() {
		TaskTimer tt = new TaskTimer();
		assertEquals("999ms", tt.formatMillis(999));
		assertEquals("1secs", tt.formatMillis(1000));
		assertEquals("1.05secs", tt.formatMillis(1050));
		assertEquals("1.5mins", tt.formatMillis(90000));
		assertEquals("2.5hours", tt.formatMillis(9000000));
	}
}
