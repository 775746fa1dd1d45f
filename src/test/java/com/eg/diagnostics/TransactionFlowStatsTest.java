/*
 * Checks the per-key arrays and the node summary that TransactionFlowStats builds from timed and
 * counted calls.
 */
package com.eg.diagnostics;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

class TransactionFlowStatsTest {

	@Test
	void recordsTimingsAndNodeDetails() {
		TransactionFlowStats stats = new TransactionFlowStats("Orders", "guid", true);
		stats.recordTimed("SQL", 10, false);
		stats.recordTimed("SQL", 20, true);
		stats.recordCounted("HTTP", 30, false, false);

		Map<String, double[]> details = stats.getNodeDetails(100, true, "HTTPSERVLET");
		// Each timed call adds to the count and the total, and the third value counts calls whose
		// flag was true. So 10 and 20 with one flag set give {2, 30, 1}.
		assertArrayEquals(new double[] { 2, 30, 1 }, details.get("SQL"));
		assertArrayEquals(new double[] { 1, 30, 0 }, details.get("HTTP"));
		assertArrayEquals(new double[] { 100, 40, 1, 1 }, details.get("NODE_DETAILS_Orders"));

		stats.mark("call-1");
		assertTrue(stats.isMarked("call-1"));
		assertFalse(stats.isMarked("call-2"));
	}

	@Test
	void singleCountAndJmsEntrySelfTime() {
		TransactionFlowStats stats = new TransactionFlowStats("Listener", "guid", false);
		stats.recordCounted("JMS", 15, false, false);
		stats.recordCounted("JMS", 5, true, true);

		Map<String, double[]> details = stats.getNodeDetails(100, false, "JMS_ENTRY");
		// Counted calls add their times but keep a single call, so 15 plus 5, with the flag set
		// once, gives {1, 20, 1}.
		assertArrayEquals(new double[] { 1, 20, 1 }, details.get("JMS"));
		assertArrayEquals(new double[] { 100, 20, 0, 0 }, details.get("NODE_DETAILS_Listener"));
	}
}
