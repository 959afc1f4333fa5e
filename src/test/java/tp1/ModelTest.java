/*
 * Drives the tester's in-memory model of the users and feeds services in two domains, and
 * SiteState's checks of server answers against that model. Before each test, both domains get a
 * fresh SiteState whose server lists hold one SiteServer, and both of that server's URIs point at
 * a local JDK HttpServer. That server answers any /rest request with the status and body the test
 * last stored in the fields. The first two tests call the model directly and assert its codes and
 * cross-domain effects. The third goes through the exec methods and expects TestFailedException
 * whenever the fake answer disagrees with the model.
 */
package tp1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import sd2223.trab1.api.Message;
import sd2223.trab1.api.User;

import tests.AllSitesState;
import tests.TestFailedException;
import tests.servers.SiteServer;

import utils.JSON;

/**
 * The tester's model of the service in two domains, d0 and d1, and SiteState's comparison of a
 * server's answers with it. The servers are one small HTTP server that answers what a test sets.
 */
public class ModelTest {

	/**
	 * Keyed by domain name and filled in sites(). The view below reads this map at call time, so
	 * it sees the states put there after it was built.
	 */
	final Map<String, SiteState> sites = new HashMap<>();
	/**
	 * The view handed to every SiteState. The cross-domain test shows that one domain's model
	 * reaches the other's through it. randomDomain is fixed to d0 so the results do not vary
	 * between runs.
	 */
	final AllSitesState all = new AllSitesState() {
		public SiteState getState(String s) {
			return sites.get(s);
		}

		public Collection<SiteState> getStates() {
			return sites.values();
		}

		public String randomDomain() {
			return "d0";
		}
	};

	HttpServer server;
	/**
	 * Set by a test before each exec call. The handler reads both at request time, so a change
	 * takes effect on the next request.
	 */
	int status;
	String answer;

	@Before
	public void sites() throws Exception {
		// Port 0 lets the system pick a free port; the real port is read back when the URL is
		// built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/rest", ex -> {
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json");
			// -1 sends no body at all. For HttpExchange a length of 0 would mean a chunked body of
			// unknown length, so an empty answer needs -1.
			ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/rest";
		// The instance initializer points both uri1 and uri2 at the fake server, so whichever one
		// is used, the request lands there.
		SiteServer<?> srv = new SiteServer<Object>("srv", "d") {
			{
				uri1 = URI.create(url);
				uri2 = uri1;
			}
		};
		// Both domains share the same fake server, so the fake answers hold for requests to either
		// domain.
		for (String d : List.of("d0", "d1"))
			sites.put(d, new SiteState(d, List.of(srv), List.of(srv), all, SiteServer.REST));
	}

	@After
	public void stop() {
		// Stops without delay, freeing the port after each test.
		server.stop(0);
	}

	UserServiceState users(String d) {
		return sites.get(d).getUserState();
	}

	FeedsServiceState feeds(String d) {
		return sites.get(d).getFeedsState();
	}

	/**
	 * The password is always "pwd" and the display name is the upper-cased name, e.g. ann gives
	 * ANN, which usersCodes checks.
	 */
	static User user(String name, String domain) {
		User u = new User();
		u.setName(name);
		u.setPwd("pwd");
		u.setDisplayName(name.toUpperCase());
		u.setDomain(domain);
		return u;
	}

	static Message message(String name, String domain) {
		Message m = new Message();
		m.setUser(name);
		m.setDomain(domain);
		m.setText("hello");
		return m;
	}

	@Test
	public void usersCodes() {
		UserServiceState us = users("d0");
		User noPwd = user("bob", "d0");
		noPwd.setPwd(null);
		// A missing password gives 400, the first create returns name@domain, and a second create
		// of the same name gives 409.
		assertEquals(400, us.createUser(noPwd).getCode());
		assertEquals("ann@d0", us.createUser(user("ann", "d0")).getResult());
		assertEquals(409, us.createUser(user("ann", "d0")).getCode());

		// getUser is expected to check in this order: a null password gives 400, an unknown name
		// 404, and a wrong password 403.
		assertEquals(400, us.getUser("ann", null).getCode());
		assertEquals(404, us.getUser("bob", "pwd").getCode());
		assertEquals(403, us.getUser("ann", "x").getCode());
		assertEquals("ANN", us.getUser("ann", "pwd").getResult().getDisplayName());

		User changes = new User();
		changes.setDisplayName("Ann B");
		// For updateUser a null password gives 403, not the 400 that getUser gives.
		assertEquals(403, us.updateUser("ann", null, changes).getCode());
		assertEquals(404, us.updateUser("bob", "pwd", changes).getCode());
		assertEquals("Ann B", us.updateUser("ann", "pwd", changes).getResult().getDisplayName());
		// changes carries no password, so the update keeps the old one.
		assertEquals("pwd", us.getUser("ann", "pwd").getResult().getPwd());

		// An empty pattern gives 400. The search ignores case, so "AN" finds ann, and the user it
		// returns has its password blanked to "".
		assertEquals(400, us.searchUsers("").getCode());
		List<User> found = us.searchUsers("AN").getResult();
		assertEquals(1, found.size());
		assertEquals("", found.get(0).getPwd());

		// After a successful delete, the user is no longer found.
		assertEquals(403, us.deleteUser("ann", "x").getCode());
		assertEquals(200, us.deleteUser("ann", "pwd").getCode());
		assertEquals(404, us.getUser("ann", "pwd").getCode());
	}

	@Test
	public void feedsCodesAndCrossDomainEffects() {
		users("d0").createUser(user("ann", "d0"));
		users("d1").createUser(user("bob", "d1"));
		FeedsServiceState f0 = feeds("d0"), f1 = feeds("d1");

		// d0's model refuses a post for a d1 user with 400. For a local user, a wrong password
		// gives 403 and an unknown user 404.
		assertEquals(400, f0.postMessage("bob@d1", "pwd", message("bob", "d1")).getCode());
		assertEquals(403, f0.postMessage("ann@d0", "x", message("ann", "d0")).getCode());
		assertEquals(404, f0.postMessage("zed@d0", "pwd", message("zed", "d0")).getCode());
		// Subscribing to an unknown user and unsubscribing from a user not followed both give 404.
		assertEquals(404, f1.subUser("bob@d1", "zed@d0", "pwd").getCode());
		assertEquals(404, f1.unsubscribeUser("bob@d1", "ann@d0", "pwd").getCode());

		// bob, in d1, follows ann, in d0: ann's posts reach bob's feed
		assertEquals(204, f1.subUser("bob@d1", "ann@d0", "pwd").getCode());
		assertEquals(List.of("ann@d0"), f1.listSubs("bob@d1").getResult());
		Message m = message("ann", "d0");
		// The id and creation time are fixed by the test, so the same object can be compared with
		// what bob's feed and the forwarded reads return.
		m.setId(7);
		m.setCreationTime(100);
		f0.postMessage("ann@d0", "pwd", m);
		assertEquals(m, f1.getMessage("bob@d1", 7).getResult());
		// reads of a d0 user through d1 are forwarded to d0
		assertEquals(m, f1.getMessage("ann@d0", 7).getResult());
		// A time of 99 returns the message created at 100, while 100 returns nothing, so only
		// messages strictly newer than the time are listed.
		assertEquals(List.of(m), f1.getMessages("ann@d0", 99).getResult());
		assertTrue(f0.getMessages("ann@d0", 100).getResult().isEmpty());
		assertEquals(404, f0.getMessages("zed@d0", 0).getCode());

		// removing from ann's feed leaves bob's copy
		assertEquals(204, f0.removeFromPersonalFeed("ann@d0", 7, "pwd").getCode());
		// A second removal of the same id finds nothing.
		assertEquals(404, f0.removeFromPersonalFeed("ann@d0", 7, "pwd").getCode());
		assertEquals(200, f1.getMessage("bob@d1", 7).getCode());

		// deleting bob drops his feed and his subscription in d0
		users("d1").deleteUser("bob", "pwd");
		// Reads the model's package-private subscribers map, keyed by the bare name, after bob's
		// deletion in d1.
		assertTrue(f0.subscribers.get("ann").isEmpty());
		assertEquals(404, f1.getMessages("bob@d1", 0).getCode());
		// A re-created bob starts with no subscriptions and an empty feed.
		users("d1").createUser(user("bob", "d1"));
		assertTrue(f1.listSubs("bob@d1").getResult().isEmpty());
		assertTrue(f1.getMessages("bob@d1", 0).getResult().isEmpty());

		// deleting ann, who is followed, drops her from her followers' subscriptions
		f1.subUser("bob@d1", "ann@d0", "pwd");
		users("d0").deleteUser("ann", "pwd");
		assertTrue(f1.listSubs("bob@d1").getResult().isEmpty());
	}

	/**
	 * Passes only when r throws TestFailedException. fail throws an AssertionError, which is not
	 * caught, so a wrong answer that is accepted still fails the test, as does any other
	 * exception.
	 */
	static void assertFails(Runnable r) {
		try {
			r.run();
			fail("a wrong answer passed");
		} catch (TestFailedException expected) {
		}
	}

	@Test
	public void siteStateComparesServerAnswersWithModel() {
		SiteState site = sites.get("d0");
		User ann = user("ann", "d0");
		site.getUserState().createUser(ann);

		status = 200;
		answer = JSON.encode(ann);
		// The fake server returns exactly the model's user, so the check passes.
		site.execGetUser("ann", "pwd", false, 0);

		// A display name that differs from the model's must be rejected.
		ann.setDisplayName("Other");
		answer = JSON.encode(ann);
		assertFails(() -> site.execGetUser("ann", "pwd", false, 0));

		status = 404;
		answer = "";
		// A 404 for a user the model holds must fail, while a 404 for the unknown bob is accepted.
		assertFails(() -> site.execGetUser("ann", "pwd", false, 0));
		site.execGetUser("bob", "pwd", false, 0);

		Message m = message("ann", "d0");
		status = 200;
		// The body "7" is read as the new message's id.
		answer = "7";
		assertEquals(7, site.execPostMessage("ann@d0", "pwd", m, false, false, 0, false).getId());
		// After that post, an empty list is expected to fail, while a list holding m passes.
		answer = "[]";
		assertFails(() -> site.execGetMessages("ann@d0", 0, false, false, 0, false));
		answer = JSON.encode(List.of(m));
		assertFalse(site.execGetMessages("ann@d0", 0, false, false, 0, false).isEmpty());
	}
}
