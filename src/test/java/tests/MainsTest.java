/*
 * Runs the tester mains as child JVMs on this test's classpath, with their working directory set
 * to a new temporary folder. It checks their exit code, their console output and the results file
 * they leave there. run merges stdout and stderr, reads all of it and asserts exit code 0, using
 * the output as the failure message. results also reads result.txt from the folder and requires
 * the console output to contain it.
 */
package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The mains started as a user starts them, in a JVM of their own, in a folder of their own.
 */
public class MainsTest {

	/**
	 * Each test gets a new, empty folder, so result.txt and result.old.txt never carry over from
	 * one test to the next.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	String run(String main, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of("java", "-cp", System.getProperty("java.class.path"), main));
		cmd.addAll(Arrays.asList(args));
		// stderr is merged into the one stream read next. All output is read before waitFor, so
		// the child cannot block on a full pipe.
		Process p = new ProcessBuilder(cmd).directory(dir.getRoot()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		// Even the wrong-option runs below must exit with code 0; only their printed message tells
		// them apart.
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	String results(String main, String... args) throws Exception {
		String out = run(main, args);
		String res = Files.readString(new File(dir.getRoot(), "result.txt").toPath());
		assertTrue(out, out.contains(res));
		return res;
	}

	/**
	 * Every token is followed by a tab, including the last, e.g. times("OK", 2) is "OK\tOK\t".
	 */
	static String times(String token, int n) {
		return (token + "\t").repeat(n);
	}

	/**
	 * -checkprior skips what was OK in result.old.txt; -test 2b skips 2a and the parallelism check,
	 * not the mandatory checks; -silent prints the results and writes them to -resfile.
	 */
	@Test
	public void startTestPriorRunAndSilentResults() throws Exception {
		// Seeds a prior run of 21 results, the same count as the row expected below.
		Files.writeString(new File(dir.getRoot(), "result.old.txt").toPath(),
				times("OK", 3) + times("FAILED", 2) + times("OK", 16));
		String res = results("tests.TesterTP1", "-test", "2b", "-checkprior", "-silent", "-sleep", "2", "-resfile", "result.txt");
		assertEquals("OK\tSKIP\tOK\tSKIP\tOK\t" + times("OK", 16), res);
	}

	@Test
	public void tlsKeysWithoutTests1() throws Exception {
		assertEquals(times("OK", 4), results("tests.TesterTP1", "-runtests1", "false", "-silent", "-resfile", "result.txt"));
	}

	@Test
	public void testerChecksDeploymentAndTLSKeys() throws Exception {
		assertEquals(times("OK", 4), results("tests.Tester", "-silent", "-resfile", "result.txt"));
	}

	@Test
	public void wrongOptionsEndTheRun() throws Exception {
		assertTrue(run("tests.TesterTP1", "-image", "nosuchimage").contains("Image name provided was not found"));
		assertTrue(run("tests.TesterTP1", "-test", "123456").contains("eg. -test 2c"));
		assertTrue(run("tests.TesterTP1", "-timeout", "121").contains("timeout em 2 minutos"));
		assertTrue(run("tests.TesterTP1", "-interop", "2001").contains("em 2 segundos"));
		assertTrue(run("tests.Tester", "-timeout", "121").contains("timeout em 2 minutos"));
	}
}
