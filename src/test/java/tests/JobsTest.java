/*
 * Drives each tester job through JUnit, calling test() on the job directly so that a failed check
 * throws out of the JUnit method. The @BeforeClass settings shorten waits, turn off log dumps and
 * load the image's properties into the shared Props before any job reads them. Tests that change a
 * static setting, the image or the loaded properties restore it in finally, so one test's state
 * does not carry into whichever test JUnit runs next. major() bumps the shared numbering, so the
 * printed labels follow whatever order JUnit picks.
 */
package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

import tests.deployment.DockerConnection;
import tests.deployment.DockerParallelism;
import tests.deployment.DockerRunContainer;
import tests.deployment.ImageProperties;
import tests.deployment.PropKeys;
import tests.servers.SiteServer;
import tests.workloads.ConcurrentUsersWorkload;
import tests.workloads.DiscoveryWorkload;
import tests.workloads.FeedsDelUserWorkload;
import tests.workloads.FeedsGetForwardWorkload;
import tests.workloads.FeedsGetWithTimeWorkload;
import tests.workloads.FeedsMixRemWorkload;
import tests.workloads.FeedsMixWorkload;
import tests.workloads.FeedsPostGetWorkload;
import tests.workloads.UsersDeleteWorkload;
import tests.workloads.UsersPostGetWorkload;
import tests.workloads.UsersPutWorkload;
import tests.workloads.UsersSearchWorkload;

import tp1.SiteState;

import utils.Props;

/**
 * Each job of TesterTP1, run in this JVM with the configuration TesterTP1 gives it, against the
 * stand-ins of stubs/ (first on the PATH of the tests). A check that fails throws out of test().
 */
public class JobsTest {

	static Configuration oneDomain(int feeds) {
		return new Configuration(new int[][] { { 1, feeds, 0 } }, null, null, false);
	}

	static Configuration twoDomains() {
		return new Configuration(new int[][] { { 1, 1, 0 }, { 1, 1, 0 } }, null, null, false);
	}

	@BeforeClass
	public static void settings() throws Exception {
		BaseTest.sleep = 2;
		BaseTest.kafkasleep = 0;
		BaseTest.dump = false;
		// Loads the image's properties into Props once, checked against PropKeys, before any
		// workload starts servers.
		new ImageProperties(false).test();
	}

	@Test
	public void dockerChecks() throws Exception {
		new DockerConnection().major().test();
		new DockerParallelism().test();
	}

	@Test
	public void imagePropertiesAreLoaded() throws Exception {
		// With true, the keys of PropKeysV1 are checked and Props is reloaded from the image, so
		// the asserts below read the image's values.
		new ImageProperties(true).test();
		assertEquals("226.226.226.226", Props.get(PropKeys.DISCOVERY_MULTICAST_IP));
		assertEquals(8080, Props.intValue(PropKeys.FEEDS_REST_PORT.toString(), 0));
	}

	@Test
	public void imageWithoutPropertiesFails() throws Exception {
		// The static image is changed for this test only and restored in finally. The copy fails
		// before Props.load runs, so the properties loaded earlier stay in place for the next
		// tests.
		BaseTest.image = "smduarte/sd2122-kafka";
		try {
			new ImageProperties(true).test();
			fail("an image with no messages.props passed");
		} catch (TestFailedException e) {
			// execute() wraps the copy failure in a TestFailedException whose message names the
			// path.
			assertTrue(e.getMessage(), e.getMessage().contains("/home/sd/messages.props"));
		} finally {
			BaseTest.image = "sd2223-tp1-sol";
		}
	}

	@Test
	public void dockerRunContainer() throws Exception {
		new DockerRunContainer().test();
	}

	@Test
	public void usersPostGet() throws Exception {
		new UsersPostGetWorkload(oneDomain(0)).major().test();
	}

	@Test
	public void usersPut() throws Exception {
		new UsersPutWorkload(oneDomain(0)).test();
	}

	@Test
	public void usersDelete() throws Exception {
		new UsersDeleteWorkload(oneDomain(1)).test();
	}

	@Test
	public void usersSearch() throws Exception {
		new UsersSearchWorkload(oneDomain(0)).test();
	}

	@Test
	public void feedsPostGet() throws Exception {
		new FeedsPostGetWorkload(twoDomains()).major().test();
	}

	@Test
	public void feedsMix() throws Exception {
		new FeedsMixWorkload(twoDomains()).test();
	}

	@Test
	public void feedsMixRem() throws Exception {
		new FeedsMixRemWorkload(twoDomains()).test();
	}

	@Test
	public void feedsDelUser() throws Exception {
		new FeedsDelUserWorkload(twoDomains()).test();
	}

	@Test
	public void feedsGetWithTime() throws Exception {
		new FeedsGetWithTimeWorkload(twoDomains()).test();
	}

	@Test
	public void feedsGetForward() throws Exception {
		new FeedsGetForwardWorkload(twoDomains()).test();
	}

	@Test
	public void discovery() throws Exception {
		new DiscoveryWorkload(twoDomains()).major().test();
	}

	@Test
	public void concurrentUsers() throws Exception {
		new ConcurrentUsersWorkload(oneDomain(1)).major().test();
	}

	/**
	 * Unlike Docker.run, this ignores the exit code and trims the output, so a filter that matches
	 * nothing gives the empty string.
	 */
	static String docker(String... args) throws IOException, InterruptedException {
		String[] cmd = new String[args.length + 1];
		cmd[0] = "docker";
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out.trim();
	}

	/**
	 * -services: the kafka container runs while the servers do, and is gone after the test.
	 */
	@Test
	public void servicesStartKafka() throws Exception {
		// servicesAlways is a static setting, so it is reset in finally even when the job fails.
		BaseTest.servicesAlways = true;
		try {
			new FeedsTest(oneDomain(1)) {
				@Override
				protected void execute() throws Exception {
					// This is checked while the servers run: docker ps -q prints the ids of
					// matching containers, and prints nothing when none exists.
					if (docker("ps", "-a", "-q", "--filter", "name=kafka").isEmpty())
						throw new TestFailedException("no kafka container");
				}
			}.test();
		} finally {
			BaseTest.servicesAlways = false;
		}
		// After test() removes its containers, no container named kafka may remain.
		assertEquals("", docker("ps", "-a", "-q", "--filter", "name=kafka"));
	}

	/**
	 * A SOAP feeds replica is started and addressed as SOAP, and a proxy one makes its site a proxy
	 * site. The stand-in feeds server serves as both main classes.
	 */
	@Test
	public void soapAndProxyFeedsReplicas() throws Exception {
		File props = File.createTempFile("messages", ".props");
		props.deleteOnExit();
		// The image's props file from stubs/images gets two extra keys naming the SOAP and proxy
		// main classes, and Props.load replaces the shared properties with the result.
		Files.writeString(props.toPath(), Files.readString(Path.of("stubs/images/sd2223-tp1-sol/home/sd/messages.props"))
				+ "\nFEEDS_SOAP_SERVER_MAINCLASS=stub.FeedsServer\nFEEDS_PROXY_SERVER_MAINCLASS=stub.FeedsServer\n");
		Props.load(props.getPath());
		try {
			new FeedsTest(new Configuration(new int[][] { { 1, 0, 1 } }, new int[][] { { 0, 1 } }, null, false)) {
				@Override
				protected void execute() throws Exception {
					SiteState site = siteMap.get("ourorg-0");
					assertTrue(site.uri(SiteServer.FEEDS, 0).toString().endsWith("/soap"));
					assertEquals(SiteServer.PROXY, site.type());
				}
			}.test();
		} finally {
			// Reloads the image's own properties so that later tests do not see the two extra
			// keys.
			new ImageProperties(false).test();
		}
	}
}
