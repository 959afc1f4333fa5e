package tests;

import docker.Container;
import docker.ContainerFactory;
import docker.Docker;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import utils.Sleep;

/**
 * Base of every test. Tests are numbered as 1a, 1b, 2a...: major() moves to the next number and
 * test() to the next letter. The settings are the mains' flags.
 */
public abstract class BaseTest implements ContainerFactory {

	/**
	 * A test that runs even when -test starts after it.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public @interface MandatoryTest {
	}

	/**
	 * Read by every test through image(). A test that changes it must restore it.
	 */
	public static String image = "sd2223-tp1-sol";
	/**
	 * Seconds, for sleep(show).
	 */
	public static int sleep = 10;
	/**
	 * Milliseconds before a request that could not be made is tried again.
	 */
	public static int sleepT = 1000;
	public static int kafkasleep = 15;
	public static int failSleep = 15;
	public static int tokenvalid = 10;
	/**
	 * Seconds.
	 */
	public static int timeout = 10;
	public static int textsize = 256;
	public static int interOpTime = 1000;
	public static String secret = "";
	public static boolean showTesterStackTrace = false;
	public static boolean prettyPrint = false;
	public static boolean silent = false;
	public static boolean dump = true;
	public static boolean servicesAlways = false;
	public static boolean noOutput = false;
	public static boolean tracehttp = false;

	/**
	 * These counters are static, so numbering continues across all test instances in the JVM.
	 */
	public static int majorTest = 0, minorTest = 0;
	public static int minMajorTest = 0, minMinorTest = 0;
	/**
	 * One result a test, each followed by a tab: OK, SKIP or FAILED.
	 */
	public static StringBuilder resultsStr = new StringBuilder();

	/**
	 * A fixed seed, so runs repeat the same choices as long as the calls come in the same order.
	 */
	protected static final Random rg = new Random(1);

	private final List<Container> containers = new ArrayList<>();

	protected abstract void prepare() throws Exception;

	/**
	 * Nothing, for a test whose work is all in prepare().
	 */
	protected void execute() throws Exception {
	}

	public BaseTest major() {
		majorTest++;
		minorTest = 0;
		return this;
	}

	/**
	 * Runs prepare() then execute(), unless -test starts after this test and it is not mandatory.
	 * A failure is printed and propagates to the main, which prints its stack trace with -trace.
	 */
	public void test() throws Exception {
		minorTest++;
		// With minMajorTest 2 and minMinorTest 2, test 1c (1,3) and test 2a (2,1) are skipped,
		// while 2b (2,2) runs.
		boolean before = majorTest < minMajorTest || (majorTest == minMajorTest && minorTest < minMinorTest);
		if (before && !getClass().isAnnotationPresent(MandatoryTest.class)) {
			println("Skipped");
			resultsStr.append("SKIP\t");
			return;
		}
		// Clears containers left from an earlier test, so a test starts with none of the image
		// running.
		Docker.get().killByImage(image());
		try {
			prepare();
			execute();
			println("OK");
			resultsStr.append("OK\t");
		} catch (Exception | Error x) {
			resultsStr.append("FAILED\t");
			println("FAILED: " + x.getMessage());
			if (dump)
				for (Container c : containers)
					System.out.println("---------- Logs of " + c.name() + "\n" + logsOf(c));
			throw x;
		} finally {
			// Containers are removed whatever the outcome; a failed removal is ignored so the rest
			// are still removed.
			for (Container c : containers)
				try {
					c.remove();
				} catch (Exception e) {
				}
		}
	}

	private static String logsOf(Container c) {
		try {
			return c.logs();
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	private static String label() {
		// The minor number picks a letter. Minor 0 gives " ", which trims away, so major 2 prints
		// "2) " and minor 2 prints "2b) ". A minor above 26 throws.
		return majorTest + " abcdefghijklmnopqrstuvwxyz".substring(minorTest, minorTest + 1).trim() + ") ";
	}

	public static void println(String s) {
		System.out.println(label() + s);
	}

	public static void printf(String format, Object... args) {
		System.out.printf(label() + format, args);
	}

	public static void sleep(boolean show) {
		sleep(sleep, show);
	}

	public static void sleep(int seconds, boolean show) {
		Sleep.seconds(seconds, show);
	}

	public static Random random() {
		return rg;
	}

	/**
	 * A random element of the list other than excluding; null when there is none.
	 */
	public static <T> T randomFrom(List<T> lst, T excluding) {
		List<T> candidates = new ArrayList<>(lst);
		// Removes by identity, not equals(), so an equal but distinct element stays a candidate.
		candidates.removeIf(e -> e == excluding);
		return candidates.isEmpty() ? null : candidates.get(rg.nextInt(candidates.size()));
	}

	@Override
	public String image() {
		return image;
	}

	@Override
	public Container createContainer(String name, String network, boolean privileged) {
		Container c = new Container(name, network, privileged);
		// Guarded so that creators on several threads do not corrupt the list.
		synchronized (containers) {
			containers.add(c);
		}
		return c;
	}

	@Override
	public Container createContainer(String name, String network, String command, String... args) {
		// The joined words are split again on whitespace by start(), so no argument can contain a
		// space.
		return createContainer(name, network, false).start(image(), command + " " + String.join(" ", args));
	}
}
