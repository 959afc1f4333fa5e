/*
 * Runs in the same JVM and checks three helpers the mains depend on. They are Configuration's
 * domain and server counts, built from per-domain rest and soap arrays, TesterTP1.PriorRun's
 * replay of a tab-separated results file, and Args.valueOf's lookup of flag values with defaults.
 */
package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import utils.Args;

/**
 * The rules the mains rest on: the server counts of a Configuration, the replay of an earlier
 * results file, and the flags.
 */
public class RulesTest {

	@Test
	public void configurationCounts() {
		Configuration two = new Configuration(new int[][] { { 1, 1, 0 }, { 1, 1, 0 } }, null, null);
		assertEquals(2, two.numDomains());
		assertFalse(two.isAnyReplicate());
		// The test expects 0, not an exception, for numRestServers(3, 0) and numSoapServers(0, 0).
		assertEquals(1, two.numRestServers(1, 1));
		assertEquals(0, two.numRestServers(3, 0));
		assertEquals(0, two.numSoapServers(0, 0));

		// The single rest row is all zeros, yet the two soap rows make this count as two domains.
		Configuration soap = new Configuration(new int[][] { { 0, 0, 0 } }, new int[][] { { 0, 0 }, { 1, 0 } }, null);
		assertEquals(2, soap.numDomains());
		// A 2 in a row is enough to count as replicated.
		assertTrue(new Configuration(new int[][] { { 1, 2, 0 } }, null, null).isAnyReplicate());
		// With only one all-zero rest row, the expected domain count is -1.
		assertEquals(-1, new Configuration(new int[][] { { 0, 0, 0 } }, null, null).numDomains());

		// a null rest array counts as no rest servers
		int[][] soapOnly = { { 1, 2 } };
		assertEquals(1, new Configuration(null, soapOnly, null).numDomains());
		assertTrue(new Configuration(null, soapOnly, null).isAnyReplicate());
	}

	@Test
	public void priorRunReplaysResults() throws Exception {
		File f = File.createTempFile("result", ".old.txt");
		f.deleteOnExit();
		// Three results, each followed by a tab.
		Files.writeString(f.toPath(), "OK\tFAILED\tOK\t");

		// With the expected count equal to the file's three entries, a test that will not run
		// still gets its recorded result, and a fourth request gets null.
		TesterTP1.PriorRun complete = new TesterTP1.PriorRun(f, 3);
		assertEquals("OK", complete.nextResult(false));
		assertEquals("FAILED", complete.nextResult(true));
		assertEquals("OK", complete.nextResult(true));
		assertNull(complete.nextResult(true));

		// an incomplete file gives a test that will not run SKIP and keeps its result for the next
		TesterTP1.PriorRun incomplete = new TesterTP1.PriorRun(f, 39);
		// 39 is more than the three entries in the file, which is what makes this run incomplete.
		assertEquals("SKIP", incomplete.nextResult(false));
		assertEquals("OK", incomplete.nextResult(true));

		// A results file that does not exist yields null even for a test that runs.
		assertNull(new TesterTP1.PriorRun(new File(f.getPath() + ".none"), 39).nextResult(true));
	}

	@Test
	public void flags() {
		String[] args = { "-test", "3b", "-sleep", "2", "-ft.jdoe", "-dump", "false", "-silent" };
		assertEquals("3b", Args.valueOf(args, "-test", "1a"));
		// A flag given as the last argument, with no value after it, falls back to the default.
		assertEquals("1a", Args.valueOf(new String[] { "-test" }, "-test", "1a"));
		// The int overload parses "2". An absent flag such as -timeout gives the default.
		assertEquals(2, Args.valueOf(args, "-sleep", 10));
		assertEquals(10, Args.valueOf(args, "-timeout", 10));
		// A boolean flag followed by another flag, or by nothing, reads as true. "false" after it
		// reads as false, and an absent flag keeps the default.
		assertTrue(Args.valueOf(args, "-ft.jdoe", false));
		assertFalse(Args.valueOf(args, "-dump", true));
		assertTrue(Args.valueOf(args, "-silent", false));
		assertTrue(Args.valueOf(args, "-services", true));
	}
}
