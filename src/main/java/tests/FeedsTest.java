/*
 * Sets up and drives a multi-domain test of users and feeds services. prepare() may first start a
 * kafka container, then for each domain starts REST and SOAP user servers and REST, SOAP and proxy
 * feeds servers, and records them in a SiteState registered under that domain's name. The exec*
 * methods reject an unknown domain unless failure is expected, take the first optional replica
 * index (default 0), and hand the call to that domain's SiteState. Generated users and message
 * text come from a Faker seeded with the configured seed. The process-control methods act on the
 * container that a SiteState holds for a server type and replica index, and startServer adds one
 * more feeds server to a site that already exists.
 */
package tests;

import com.github.javafaker.Faker;
import com.github.javafaker.Internet;
import com.github.javafaker.Name;

import docker.Container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import sd2223.trab1.api.Message;
import sd2223.trab1.api.User;

import tests.deployment.PropKeys;
import tests.servers.SimpleFeedsServer;
import tests.servers.SimpleUserServer;
import tests.servers.SiteServer;

import tp1.SiteState;

import utils.Log;
import utils.Props;
import utils.Threading;

public class FeedsTest extends BaseTest implements AllSitesState {

	static protected final int NUM_OPS = 100;

	/**
	 * Source of the domain count, the per-domain server counts, TLS, random naming and the seed
	 * used across setup and helpers.
	 */
	protected final Configuration config;

	/**
	 * prepare() appends to domainLst and sitesLst in the same order, so index i in both refers to
	 * the same domain; siteMap gives the same SiteState by name.
	 */
	protected List<String> domainLst;
	protected List<SiteState> sitesLst;
	protected Map<String, SiteState> siteMap;

	final Faker faker;

	/**
	 * Running totals over all domains started so far, reset at the start of prepare(); they decide
	 * each new site's type, not only counts for the current domain.
	 */
	protected int restNum, soapNum, proxyNum;

	private static final int TIME_BETWEEN_FAILURES = 1000;

	public FeedsTest(Configuration config) {
		this.config = config;
		// The Faker owns a Random seeded from the configuration, so a given seed with the same
		// call order yields the same names, passwords and lorem text.
		this.faker = new Faker(new Locale("en"), new Random(config.getSeed()));
		this.domainLst = new ArrayList<String>();
		this.sitesLst = new ArrayList<SiteState>();
		this.siteMap = new HashMap<String, SiteState>();
	}

	public List<String> getDomainLst() {
		return domainLst;
	}

	@Override
	public SiteState getState(String domain) {
		return siteMap.get(domain);
	}

	@Override
	public Collection<SiteState> getStates() {
		return siteMap.values();
	}

	/**
	 * An empty list makes nextInt(0) throw IllegalArgumentException, so callers must pass at least
	 * one element.
	 */
	public <T> T randomElem(List<T> lst) {
		return lst.get(random().nextInt(lst.size()));
	}

	public int randomInt(int to) {
		return random().nextInt(to);
	}

	/**
	 * Returns up to count distinct values from [0, to) in random order. When more than half the
	 * range is wanted it removes from the full range; otherwise it samples into a set. Example:
	 * count 8, to 10 builds 0..9 and removes two; count 3, to 10 draws until three distinct values
	 * appear. If count exceeds to, all to values come back.
	 */
	public List<Integer> randomInt(int count, int to) {
		if (count > to / 2) {
			ArrayList<Integer> lst = new ArrayList<>(to);
			for (int i = 0; i < to; i++)
				lst.add(i);
			while (lst.size() > count)
				lst.remove(random().nextInt(lst.size()));
			// Removal leaves the survivors in ascending order, so the shuffle is what randomizes
			// their order.
			Collections.shuffle(lst);
			return lst;
		} else {
			Set<Integer> set = new HashSet<Integer>();
			// The set.size() < to bound stops the loop once every value in the range has been
			// drawn.
			while (set.size() < count && set.size() < to) {
				set.add(random().nextInt(to));
			}
			// HashSet iteration order is not random, so the list is shuffled before returning.
			List<Integer> lst = new ArrayList<Integer>(set);
			Collections.shuffle(lst);
			return lst;
		}
	}

	@Override
	public String randomDomain() {
		// The bound is sitesLst.size(), which matches domainLst.size() because prepare() grows
		// both together.
		return domainLst.get(random().nextInt(sitesLst.size()));
	}

	/**
	 * Redraws recursively until the result differs from d, unless only one domain is configured,
	 * in which case d itself may come back. With two domains each draw repeats d with probability
	 * one half.
	 */
	public String randomDomain(String d) {
		final String nextD = randomDomain();
		if (config.numDomains() != 1 && nextD.equals(d))
			return randomDomain(d);
		return nextD;
	}

	@Override
	protected void prepare() throws Exception {
		// Resetting here keeps a second prepare() from inheriting counts that would change the
		// site types chosen below.
		restNum = 0;
		soapNum = 0;
		proxyNum = 0;

		// Kafka is started when any replication is configured or servicesAlways is set, and the
		// wait of kafkasleep follows before any site server starts.
		if (config.isAnyReplicate() || servicesAlways) {
			final Container container = createContainer("kafka", "kafka", true);
			container.start("smduarte/sd2122-kafka", "");
			sleep(kafkasleep, true);
		}

		int count = 1;
		int nrepUsers, nrepFeeds;

		for (int ndomain = 0; ndomain < config.numDomains(); ndomain++) {
			// Domains are named ourorg-0, ourorg-1 and so on by index.
			final String domain = "ourorg-" + ndomain;

			// Users REST
			nrepUsers = config.numRestServers(ndomain, 0);
			// Index 0 of numRestServers/numSoapServers is used for users, 1 for feeds and 2 for
			// the feeds proxy below.
			String mainClassUsers = Props.get(PropKeys.USERS_REST_SERVER_MAINCLASS);
			if (nrepUsers > 0) {
				Log.Log.info(String.format("Starting REST services: Users : <%d> replicas : mainClass = <%s> ; TLS : %s",
						nrepUsers, mainClassUsers, Boolean.toString(config.isTls())));
			}
			// REST and SOAP user servers of one domain share this list, so SOAP names continue
			// numbering from the REST ones.
			final List<SiteServer<?>> lstSrvUsers = new LinkedList<SiteServer<?>>();
			for (int j = 0; j < nrepUsers; j++) {
				// The domain always leads the extra arguments, followed by the configured users
				// extra arguments.
				String extraArgs = domain + " " + Props.get(PropKeys.USERS_EXTRA_ARGS);
				String serverName = "users." + domain;
				// With random names the host name gets a 0..99 prefix from rg, e.g.
				// 42users.ourorg-0.
				if (config.isRandomNames()) {
					serverName = "" + rg.nextInt(100) + serverName;
				}
				lstSrvUsers.add(new SimpleUserServer(serverName, domain).start(SimpleUserServer.REST, this,
						config.isTls(), mainClassUsers, extraArgs));
				restNum++;
				// With several replicas, the remaining ones start only after a pause following the
				// first; a single replica starts without waiting.
				if (nrepUsers > 1 && j == 0)
					sleep(true);
			}

			// Users SOAP
			nrepUsers = config.numSoapServers(ndomain, 0);
			mainClassUsers = Props.get(PropKeys.USERS_SOAP_SERVER_MAINCLASS);
			if (nrepUsers > 0) {
				Log.Log.info(String.format("Starting SOAP services: Users : <%d> replicas : mainClass = <%s> ; TLS : %s",
						nrepUsers, mainClassUsers, Boolean.toString(config.isTls())));
			}
			for (int j = 0; j < nrepUsers; j++) {
				String extraArgs = domain + " " + Props.get(PropKeys.USERS_EXTRA_ARGS);
				// The first server gets no number and later ones get size+1: after one REST user
				// server the first SOAP one is users2.ourorg-0.
				String serverName = "users" + (lstSrvUsers.size() == 0 ? "" : (lstSrvUsers.size() + 1)) + "."
						+ domain;
				if (config.isRandomNames()) {
					serverName = "" + rg.nextInt(100) + serverName;
				}
				lstSrvUsers.add(new SimpleUserServer(serverName, domain).start(SimpleUserServer.SOAP, this,
						config.isTls(), mainClassUsers, extraArgs));
				soapNum++;
				if (nrepUsers > 1 && j == 0)
					sleep(true);
			}

			// Feeds REST
			nrepFeeds = config.numRestServers(ndomain, 1);
			String mainClassFeeds = Props.get(PropKeys.FEEDS_REST_SERVER_MAINCLASS);
			// More than one feeds REST replica switches to the replicated main class for all of
			// them.
			if (nrepFeeds > 1)
				mainClassFeeds = Props.get(PropKeys.FEEDS_REP_SERVER_MAINCLASS);
			if (nrepFeeds > 0) {
				Log.Log.info(String.format("Starting REST services: Feeds : <%d> replicas : mainClass = <%s> ; TLS : %s",
						nrepFeeds, mainClassFeeds, Boolean.toString(config.isTls())));
			}
			final List<SiteServer<?>> lstSrvFeeds = new LinkedList<SiteServer<?>>();
			for (int j = 0; j < nrepFeeds; j++) {
				String extraArgs = domain + " " + Props.get(PropKeys.FEEDS_EXTRA_ARGS);
				int port = Props.intValue(PropKeys.FEEDS_REST_PORT.toString(), 8080);
				// In the replicated case the extra arguments are replaced entirely (no domain
				// prefix): the first replica gets the FIRST set, the rest the OTHER set, and the
				// port comes from FEEDS_REP_PORT, 8080 being the fallback passed to Props.
				if (nrepFeeds > 1) {
					if (j == 0)
						extraArgs = Props.get(PropKeys.FEEDS_REP_EXTRA_ARGS_FIRST);
					else
						extraArgs = Props.get(PropKeys.FEEDS_REP_EXTRA_ARGS_OTHER);
					port = Props.intValue(PropKeys.FEEDS_REP_PORT.toString(), 8080);
				}

				// Feeds names share one counter across REST, SOAP and proxy servers:
				// feeds.ourorg-0, then feeds2.ourorg-0, feeds3.ourorg-0.
				String serverName = "feeds" + (lstSrvFeeds.size() == 0 ? "" : (lstSrvFeeds.size() + 1)) + "."
						+ domain;
				if (config.isRandomNames()) {
					serverName = "" + rg.nextInt(100) + serverName;
				}

				lstSrvFeeds.add(new SimpleFeedsServer(serverName, domain).start(SimpleFeedsServer.REST, port, this,
						config.isTls(), mainClassFeeds, extraArgs));
				restNum++;
				if (nrepFeeds > 1 && j == 0)
					sleep(true);
			}

			// Feeds SOAP
			nrepFeeds = config.numSoapServers(ndomain, 1);
			mainClassFeeds = Props.get(PropKeys.FEEDS_SOAP_SERVER_MAINCLASS);
			// The SOAP port is read once and reused for every SOAP replica; the same variable is
			// reassigned for the proxy below.
			int port = Props.intValue(PropKeys.FEEDS_SOAP_PORT.toString(), 8080);
			if (nrepFeeds > 0) {
				Log.Log.info(String.format("Starting SOAP services: Directory : <%d> replicas : mainClass = <%s> ; TLS : %s",
						nrepFeeds, mainClassFeeds, Boolean.toString(config.isTls())));
			}
			for (int j = 0; j < nrepFeeds; j++) {
				String extraArgs = domain + " " + Props.get(PropKeys.FEEDS_EXTRA_ARGS);
				String serverName = "feeds" + (lstSrvFeeds.size() == 0 ? "" : (lstSrvFeeds.size() + 1)) + "."
						+ domain;
				if (config.isRandomNames()) {
					serverName = "" + rg.nextInt(100) + serverName;
				}

				lstSrvFeeds.add(new SimpleFeedsServer(serverName, domain).start(SimpleFeedsServer.SOAP, port, this,
						config.isTls(), mainClassFeeds, extraArgs));
				soapNum++;
				if (nrepFeeds > 1 && j == 0)
					sleep(true);
			}
			//Feeds Proxy
			nrepFeeds = config.numRestServers(ndomain, 2);
			mainClassFeeds = Props.get(PropKeys.FEEDS_PROXY_SERVER_MAINCLASS);
			port = Props.intValue(PropKeys.FEEDS_PROXY_PORT.toString(), 8080);
			if (nrepFeeds > 0) {
				Log.Log.info(String.format("Starting Proxy services: Feeds : <%d> replicas : mainClass = <%s> ; TLS : %s",
						nrepFeeds, mainClassFeeds, Boolean.toString(config.isTls())));
			}
			for (int j = 0; j < nrepFeeds; j++) {
				// Proxy servers get only the configured proxy arguments, without the domain in
				// front.
				String extraArgs = Props.get(PropKeys.FEEDS_PROXY_EXTRA_ARGS);
				String serverName = "feeds" + (lstSrvFeeds.size() == 0 ? "" : (lstSrvFeeds.size() + 1)) + "."
						+ domain;
				if (config.isRandomNames()) {
					serverName = "" + rg.nextInt(100) + serverName;
				}

				lstSrvFeeds.add(new SimpleFeedsServer(serverName, domain).start(SimpleFeedsServer.PROXY, port, this,
						config.isTls(), mainClassFeeds, extraArgs));
				proxyNum++;
				if (nrepFeeds > 1 && j == 0)
					sleep(true);
			}
			// The site's type comes from counters accumulated over all domains so far, not just
			// this one: PROXY if any proxy server has started, else REST if any REST one has,
			// else SOAP.
			final SiteState srvSt = new SiteState(domain, lstSrvUsers, lstSrvFeeds, this,
					proxyNum > 0 ? SimpleUserServer.PROXY : (restNum > 0 ? SimpleUserServer.REST : SimpleUserServer.SOAP));
			// All three collections are updated together so lookups by index and by name stay
			// consistent.
			this.sitesLst.add(srvSt);
			domainLst.add(domain);
			this.siteMap.put(domain, srvSt);
		}
		// One more pause after every domain is started, before tests begin.
		sleep(true);
	}

	/**
	 * Adds one server to srv's domain and reports whether start succeeded; any exception yields
	 * false. Only the FEEDS type starts anything; other types return true without starting a
	 * server. The kind started follows srv.type(), and hostname, when null, becomes feeds<current
	 * millis>.<domain>.
	 */
	protected boolean startServer(SiteState srv, byte type, String hostname, boolean proxyClean) {
		final String domain = srv.getDomain();
		try {
			if (type == SiteServer.FEEDS) {
				if (srv.type() == SimpleUserServer.REST) {
					String mainClassFeeds = Props.get(PropKeys.FEEDS_REST_SERVER_MAINCLASS);
					String extraArgs = Props.get(PropKeys.FEEDS_EXTRA_ARGS);
					int port = Props.intValue(PropKeys.FEEDS_REST_PORT.toString(), 8080);
					// A replicated site starts the new server with the replicated main class, the
					// OTHER argument set and the replicated port.
					if (srv.isRep()) {
						mainClassFeeds = Props.get(PropKeys.FEEDS_REP_SERVER_MAINCLASS);
						extraArgs = Props.get(PropKeys.FEEDS_REP_EXTRA_ARGS_OTHER);
						port = Props.intValue(PropKeys.FEEDS_REP_PORT.toString(), 8080);
					}
					Log.Log.info(String.format("Starting REST services: Feeds :  mainClass = <%s> ; TLS : %s",
							mainClassFeeds, Boolean.toString(config.isTls())));

					String serverName = hostname != null ? hostname : "feeds" + System.currentTimeMillis() + "." + domain;
					// The new server is added to the SiteState registered for srv's domain in
					// siteMap.
					siteMap.get(domain).addSrv(new SimpleFeedsServer(serverName, domain).start(SimpleFeedsServer.REST, port, this,
							config.isTls(), mainClassFeeds, extraArgs));
				} else if (srv.type() == SimpleUserServer.SOAP) {
					String mainClassFeeds = Props.get(PropKeys.FEEDS_SOAP_SERVER_MAINCLASS);
					int port = Props.intValue(PropKeys.FEEDS_SOAP_PORT.toString(), 8080);
					Log.Log.info(String.format("Starting SOAP services: Feeds :  mainClass = <%s> ; TLS : %s", mainClassFeeds,
							Boolean.toString(config.isTls())));
					String extraArgs = Props.get(PropKeys.FEEDS_EXTRA_ARGS);

					String serverName = hostname != null ? hostname : "feeds" + System.currentTimeMillis() + "." + domain;
					siteMap.get(domain).addSrv(new SimpleFeedsServer(serverName, domain).start(SimpleFeedsServer.SOAP, port, this,
							config.isTls(), mainClassFeeds, extraArgs));
				} else { //srv.type() == SimpleUserServer.PROXY
					String mainClassFeeds = Props.get(PropKeys.FEEDS_PROXY_SERVER_MAINCLASS);
					int port = Props.intValue(PropKeys.FEEDS_PROXY_PORT.toString(), 8080);
					Log.Log.info(String.format("Starting Proxy services: Feeds :  mainClass = <%s> ; TLS : %s", mainClassFeeds,
							Boolean.toString(config.isTls())));
					// Unlike prepare(), the restarted proxy gets a leading "false" argument before
					// the configured proxy arguments.
					String extraArgs = "false " + Props.get(PropKeys.FEEDS_PROXY_EXTRA_ARGS);

					String serverName = hostname != null ? hostname : "feeds" + System.currentTimeMillis() + "." + domain;
					siteMap.get(domain).addSrv(new SimpleFeedsServer(serverName, domain).start(SimpleFeedsServer.PROXY, port, this,
							config.isTls(), mainClassFeeds, extraArgs));
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Passes the user's own name and password; only the first optional replica index is forwarded.
	 */
	protected void execGetUser(String domain, User u, boolean expectFail, int... nreps) {
		int nrep = nreps.length > 0 ? nreps[0] : 0;
		execGetUser(domain, u.getName(), u.getPwd(), expectFail, nrep);
	}

	protected void execGetUser(String domain, String userId, String password, boolean expectFail, int... nreps) {
		if (!siteMap.containsKey(domain) && !expectFail)
			throw new TestFailedException("Reading a user from a domain that does not exist : " + domain);

		// Only nreps[0] is used; further values are ignored and an empty array means replica 0.
		int nrep = nreps.length > 0 ? nreps[0] : 0;
		siteMap.get(domain).execGetUser(userId, password, expectFail, nrep);
	}

	protected void execPostUser(String domain, User u, boolean expectFail, int... nreps) {
		if (!siteMap.containsKey(domain) && !expectFail)
			throw new TestFailedException("Posting a user to a domain that does not exist  : " + domain);
		int nrep = nreps.length > 0 ? nreps[0] : 0;
		siteMap.get(domain).execPostUser(u, expectFail, nrep);
	}

	protected void execPutUser(String domain, String name, String password, User u, boolean expectFail, int... nreps) {
		if (!siteMap.containsKey(domain) && !expectFail)
			throw new TestFailedException("Puting a user to a domain that does not exist : " + domain);
		int nrep = nreps.length > 0 ? nreps[0] : 0;
		siteMap.get(domain).execPutUser(name, password, u, expectFail, nrep);
	}

	protected void execDeleteUser(String domain, User u, boolean expectFail, int... nreps) {
		int nrep = nreps.length > 0 ? nreps[0] : 0;
		execDeleteUser(domain, u.getName(), u.getPwd(), expectFail, nrep);
	}

	protected void execDeleteUser(String domain, String name, String password, boolean expectFail, int... nreps) {
		if (!siteMap.containsKey(domain) && !expectFail)
			throw new TestFailedException("Puting a user to a domain that does not exist : " + domain);
		int nrep = nreps.length > 0 ? nreps[0] : 0;
		siteMap.get(domain).execDeleteUser(name, password, expectFail, nrep);
	}

	protected void execSearchUsers(String domain, String pattern, boolean expectFail, int... nreps) {
		execSearchUsers(domain, pattern, expectFail, false, nreps);
	}

	/**
	 * ignoreLocal is forwarded unchanged; the four-argument overload always passes false.
	 */
	protected void execSearchUsers(String domain, String pattern, boolean expectFail, boolean ignoreLocal, int... nreps) {
		if (!siteMap.containsKey(domain) && !expectFail) 
			throw new TestFailedException("Searching a user in a domain that does not exist : " + domain);
		int nrep = nreps.length > 0 ? nreps[0] : 0;
		siteMap.get(domain).execSearchUsers(domain, pattern, expectFail, ignoreLocal, nrep);
	}

	protected Message execPostMessage(String domain, String user, String pwd, Message msg, boolean expectFail, boolean ignoreLocal, boolean doRetry, int... nreps){
		if (!siteMap.containsKey(domain) && !expectFail)
			throw new TestFailedException("Posting a message to a domain that does not exist : " + domain);
		int nrep = nreps.length > 0 ? nreps[0] : 0;
		// SiteState methods do not share one argument order: here nrep comes before doRetry, while
		// the get and list calls below pass doRetry, nrep, ignoreLocal.
		return siteMap.get(domain).execPostMessage(user, pwd, msg, expectFail, ignoreLocal, nrep, doRetry);
	}

	protected void execRemoveFromPersonalFeed(String domain, String user, long mid, String pwd, boolean expectFail, boolean ignoreLocal, boolean doRetry, int... nreps){
		if (!siteMap.containsKey(domain) && !expectFail) 
			throw new TestFailedException("RemoveFromPersonalFeed to a domain that does not exist : " + domain);
		int nrep = nreps.length > 0 ? nreps[0] : 0;
		siteMap.get(domain).execRemoveFromPersonalFeed(user, mid, pwd, expectFail, ignoreLocal, nrep, doRetry);
	}

	protected Message execGetMessage(String domain, String user, long mid, boolean expectFail, boolean ignoreLocal, boolean doRetry, int... nreps){
		if (!siteMap.containsKey(domain) && !expectFail)
			throw new TestFailedException("ExecGetMessage to a domain that does not exist : " + domain);
		int nrep = nreps.length > 0 ? nreps[0] : 0;
		return siteMap.get(domain).execGetMessage(user, mid, expectFail, doRetry, nrep, ignoreLocal);
	}

	protected List<Message> execGetMessages(String domain, String user, long time, boolean expectFail, boolean ignoreLocal, boolean doRetry, int... nreps){
		if (!siteMap.containsKey(domain) && !expectFail)
			throw new TestFailedException("execGetMessages to a domain that does not exist : " + domain);
		int nrep = nreps.length > 0 ? nreps[0] : 0;
		return siteMap.get(domain).execGetMessages(user, time, expectFail, doRetry, nrep, ignoreLocal);
	}

	protected void execSubUser(String domain, String user, String userSub, String pwd, boolean expectFail, boolean ignoreLocal, boolean doRetry, int... nreps){
		if (!siteMap.containsKey(domain) && !expectFail)
			throw new TestFailedException("SubUser to a domain that does not exist : " + domain);
		int nrep = nreps.length > 0 ? nreps[0] : 0;
		siteMap.get(domain).execSubUser(user, userSub, pwd, expectFail, ignoreLocal, nrep, doRetry);
	}

	protected void execUnsubscribeUser(String domain, String user, String userSub, String pwd, boolean expectFail, boolean ignoreLocal, boolean doRetry, int... nreps){
		if (!siteMap.containsKey(domain) && !expectFail)
			throw new TestFailedException("UnsubscribeUser to a domain that does not exist : " + domain);
		int nrep = nreps.length > 0 ? nreps[0] : 0;
		siteMap.get(domain).execUnsubscribeUser(user, userSub, pwd, expectFail, ignoreLocal, nrep, doRetry);
	}

	protected List<String> execListSubs(String domain, String user, boolean expectFail, boolean ignoreLocal, boolean doRetry, int... nreps){
		if (!siteMap.containsKey(domain) && !expectFail)
			throw new TestFailedException("ListSubs to a domain that does not exist : " + domain);
		int nrep = nreps.length > 0 ? nreps[0] : 0;
		return siteMap.get(domain).execListSubs(user, expectFail, doRetry, nrep, ignoreLocal);
	}

	/**
	 * Synchronized because every Faker call advances the shared seeded Random; one call at a time
	 * keeps each user's fields drawn together.
	 */
	protected synchronized User genNewUser(String domain) {
		User user = new User();

		final Name name = faker.name();
		final Internet internet = faker.internet();

		user.setName(name.username());
		user.setDisplayName(name.name());
		user.setDomain(domain);
		user.setPwd(internet.password());

		return user;
	}

	protected Message genNewMessage(String domain, String user) {
		return genNewMessage(domain, user, 0);
	}

	protected synchronized Message genNewMessage(String domain, String user, int size0) {
		// Negative size0 means a random length in [0, -size0), zero means a random length in [0,
		// textsize), positive means exactly size0; e.g. -50 gives 0..49 characters.
		final int size = size0 < 0 ? super.random().nextInt(-size0) : (size0 == 0 ? super.random().nextInt(textsize) : size0);
		final Message m = new Message();
		m.setDomain(domain);
		m.setUser(user);
		m.setText(faker.lorem().characters(size));
		return m;
	}

	/**
	 * Packs alternatives into a list so a caller can accept any one of several outcomes.
	 */
	protected <T> List<T> either(T... args){
		return Arrays.asList(args);
	}

	/**
	 * True when sizes match and the distinct elements match; order is ignored, and duplicates are
	 * not counted, so [a, a, b] equals [a, b, b].
	 */
	protected static <T> boolean equals(List<T> a, List<T> b) {
		return a.size() == b.size() && new HashSet<T>(a).equals(new HashSet<T>(b));
	}

	/**
	 * Returns the container's name on success or null when pausing throws; the name is read before
	 * the action so it is known even if the action fails.
	 */
	protected String pauseProcess(SiteState srv, byte type, int nrep) {
		final Container container = srv.container(type, nrep);
		final String name = container.name();
		System.out.println("Pausing container : " + container.name());
		try {
			container.pause();
		} catch (Exception e) {
			if(showTesterStackTrace) 
				e.printStackTrace();
			return null;
		}
		return name;
	}

	/**
	 * Same pattern as pauseProcess: the name on success, null when unpausing throws.
	 */
	protected String unpauseProcess(SiteState srv, byte type, int nrep) {
		final Container container = srv.container(type, nrep);
		final String name = container.name();
		System.out.println("Restarting container : " + container.name());
		try {
			container.unpause();
		} catch (Exception e) {
			if(showTesterStackTrace) 
				e.printStackTrace();
			return null;
		}
		return name;
	}

	/**
	 * Returns the name on success, null when stop throws; the replica stays registered in the
	 * site.
	 */
	protected String stopProcess(SiteState srv, byte type, int nrep) {
		final Container container = srv.container(type, nrep);
		final String name = container.name();
		System.out.println("Stopping container : " + container.name());
		try {
			container.stop();
		} catch (Exception e) {
			if(showTesterStackTrace) 
				e.printStackTrace();
			return null;
		}
		return name;
	}

	/**
	 * Returns the name on success, null when restart throws; the replica stays registered in the
	 * site.
	 */
	protected String restartProcess(SiteState srv, byte type, int nrep) {
		final Container container = srv.container(type, nrep);
		final String name = container.name();
		System.out.println("Restarting container : " + container.name());
		try {
			container.restart();
		} catch (Exception e) {
			if(showTesterStackTrace) 
				e.printStackTrace();
			return null;
		}
		return name;
	}

	protected String killProcess(SiteState srv, byte type, int nrep) {
		final Container container = srv.container(type, nrep);
		final String name = container.name();
		System.out.println("Stopping container : " + container.name());
		// The replica is removed from the site before the kill, so it is gone from the site's
		// records even when kill throws and null is returned.
		srv.removeReplica(type, nrep);
		try {
			container.kill();
		} catch (Exception e) {
			if(showTesterStackTrace) 
				e.printStackTrace();
			return null;
		}
		return name;
	}

	/**
	 * The failure is started on the replica's port before the method returns. A background thread
	 * then passes period to networkingFailureStop and, once that returns, resets connections on
	 * every site, not only srv; exceptions in that thread are dropped. The thread is returned so a
	 * caller can wait for it.
	 */
	protected Thread startNetworkFailures(SiteState srv, byte type, int period, int nrep) {
		srv.container(type, nrep).networkingFailureStart(srv.uri(type, nrep).getPort());
		Thread th = Threading.newThread(true, () -> {
			try {
				srv.container(type, nrep).networkingFailureStop(period);
				for (SiteState s : sitesLst)
					s.resetConnection();
			} catch (Exception e) {}
		});
		th.start();
		return th;
	}

}
