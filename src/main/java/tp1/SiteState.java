/*
 * Checks live users and feeds servers against a local model of what they should return. Each exec
 * method sends one operation to a server replica through a REST or SOAP client that is built on
 * first use. It then replays the same operation on UserServiceState or FeedsServiceState and
 * throws TestFailedException when the status codes or results differ. Replicas sit in per-service
 * lists indexed by nrep, where -1 means every replica for reads and one random replica for writes.
 * For SOAP replicas, any local code of 300 or more becomes 400 before comparing. On proxy sites,
 * user reads are spaced at least BaseTest.interOpTime apart using lastOpTime.
 */
package tp1;

import docker.Container;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import sd2223.trab1.api.Message;
import sd2223.trab1.api.User;

import tests.AllSitesState;
import tests.BaseTest;
import tests.TestFailedException;
import tests.servers.SimpleFeedsServer;
import tests.servers.SimpleUserServer;
import tests.servers.SiteServer;

import tp1.clt.FeedsServiceClt;
import tp1.clt.UserServiceClt;
import tp1.clt.rest.RESTFeedsServiceClt;
import tp1.clt.rest.RESTUserServiceClt;
import tp1.clt.soap.SOAPFeedsServiceClt;
import tp1.clt.soap.SOAPUserServiceClt;

import utils.Sleep;

/*
 * Manages state of the current site
 */
public class SiteState {

	public static final String HEADERS_PREFIX = "x-feeds";

	/**
	 * Wraps one server replica with its two base URLs and its clients. Whether baseUrl1 ends in
	 * "rest" picks both the client protocol and the isRest answer, so the two always agree.
	 */
	public static class ServerInfo {
		SiteServer<?> srv;
		String baseUrl1, baseUrl2;

		/**
		 * Both stay null until first requested, then one instance is reused for every later call
		 * on this replica.
		 */
		private UserServiceClt userClt;
		private FeedsServiceClt feedsClt;

		ServerInfo(SiteServer<?> srv) {
			this.srv = srv;
			this.baseUrl1 = srv.url();
			this.baseUrl2 = srv.url2();
		}

		public String getBaseUrl1() {
			return baseUrl1;
		}

		public String getBaseUrl2() {
			return baseUrl2;
		}

		/**
		 * Synchronized so concurrent callers build at most one client. For example, a URL ending
		 * in "/rest" gets a REST client, which is also handed this SiteState; any other ending
		 * gets a SOAP client, which is not. The TLS flag comes from the server itself.
		 */
		synchronized UserServiceClt getUserClt(SiteState state) {
			if (userClt == null) {
				if (baseUrl1.endsWith("rest"))
					userClt = new RESTUserServiceClt(state, baseUrl1, srv.tls());
				else
					userClt = new SOAPUserServiceClt(baseUrl1, srv.tls());
			}
			return userClt;
		}

		/**
		 * Same lazy, synchronized creation as getUserClt, with the same suffix test choosing REST
		 * or SOAP.
		 */
		synchronized FeedsServiceClt getFeedsClt(SiteState state) {
			if (feedsClt == null) {
				if (baseUrl1.endsWith("rest"))
					feedsClt = new RESTFeedsServiceClt(state, baseUrl1, srv.tls());
				else
					feedsClt = new SOAPFeedsServiceClt(baseUrl1, srv.tls());
			}
			return feedsClt;
		}

		boolean isRest() {
			return this.baseUrl1.endsWith("rest");
		}
	}

	/**
	 * The feeds list is a CopyOnWriteArrayList, so it can be iterated while replicas are added or
	 * removed; the users and files lists are plain ArrayLists. srvsFiles starts empty and only
	 * feeds urls().
	 */
	final List<ServerInfo> srvsUsers, srvsFeeds, srvsFiles;
	AllSitesState allServers;
	String domain;
	UserServiceState userState;
	FeedsServiceState feedsState;
	/**
	 * Set once in the constructor from the feeds replica count; addSrv and removeReplica do not
	 * recompute it.
	 */
	boolean isRep;
	byte type;
	boolean tls;
	Map<String, String> headers;

	/**
	 * Timestamp of the last paced proxy operation. It is initialised at construction, so the first
	 * proxy read may also wait.
	 */
	long lastOpTime;

	/**
	 * Fixed seed 1, so random replica choices repeat from run to run as long as calls come in the
	 * same order.
	 */
	Random rg = new Random(1);

	/**
	 * The users server list must be non-empty, because TLS is taken from the first entry's URL.
	 */
	public SiteState(String domain, List<SiteServer<?>> lstSrvUsers, List<SiteServer<?>> lstSrvFeeds, AllSitesState allServers, byte type) {
		srvsUsers = new ArrayList<>();
		lstSrvUsers.forEach(e -> srvsUsers.add(new ServerInfo(e)));

		srvsFeeds = new CopyOnWriteArrayList<>();
		lstSrvFeeds.forEach(e -> srvsFeeds.add(new ServerInfo(e)));

		srvsFiles = new ArrayList<>();

		this.allServers = allServers;
		this.isRep = srvsFeeds.size() > 1;
		// TLS is decided only by whether the first users server URL starts with "https".
		this.tls = srvsUsers.get(0).baseUrl1.startsWith("https");
		this.type = type;
		this.domain = domain;

		this.userState = new UserServiceState(allServers, domain);
		this.feedsState = new FeedsServiceState(allServers, domain);

		// The two models hold references to each other, so both must exist before either setter is
		// called.
		this.userState.setFeedsServiceState(this.feedsState);
		this.feedsState.setUserServiceState(this.userState);

		// Concurrent map, so header entries can be read and written from several threads through
		// headers().
		headers = new ConcurrentHashMap<>();

		lastOpTime = System.currentTimeMillis();
	}

	public Map<String, String> headers() {
		return headers;
	}

	public List<ServerInfo> getSrvsUsers() {
		return srvsUsers;
	}

	public List<ServerInfo> getSrvsFeeds() {
		return srvsFeeds;
	}

	public List<ServerInfo> getSrvsFiles() {
		return srvsFiles;
	}

	/**
	 * Only USERS and FEEDS are accepted; any other type throws. nrep must be a valid index into
	 * that service's list.
	 */
	public Container container(byte srvType, int nrep) {
		if (srvType == SiteServer.USERS)
			return srvsUsers.get(nrep).srv.container();
		else if (srvType == SiteServer.FEEDS)
			return srvsFeeds.get(nrep).srv.container();
		else
			throw new TestFailedException("container method in SiteState with " + srvType);
	}

	/**
	 * Removing by index shifts later replicas down by one, so an nrep used earlier may now point
	 * at a different server.
	 */
	public void removeReplica(byte srvType, int nrep) {
		if (srvType == SiteServer.USERS)
			srvsUsers.remove(nrep);
		else if (srvType == SiteServer.FEEDS)
			srvsFeeds.remove(nrep);
		else
			throw new TestFailedException("removeReplica method in SiteState with " + srvType);
	}

	/**
	 * Collects only baseUrl1, in the order users, feeds, files, so list positions follow the
	 * replica indices within each group.
	 */
	public List<String> urls() {
		var lst = new ArrayList<String>();
		srvsUsers.forEach(e -> lst.add(e.baseUrl1));
		srvsFeeds.forEach(e -> lst.add(e.baseUrl1));
		srvsFiles.forEach(e -> lst.add(e.baseUrl1));
		return lst;
	}

	/**
	 * Same type dispatch as container; any other type throws.
	 */
	public URI uri(byte srvType, int nrep) {
		if (srvType == SiteServer.USERS)
			return srvsUsers.get(nrep).srv.uri();
		else if (srvType == SiteServer.FEEDS)
			return srvsFeeds.get(nrep).srv.uri();
		else
			throw new TestFailedException("removeReplica method in SiteState with " + srvType);
	}

	public byte type() {
		return type;
	}
	
	/**
	 * Picks the list from the server's runtime class; anything that is neither a user nor a feeds
	 * server throws.
	 */
	public void addSrv(SiteServer<?> s) {
		if( s instanceof SimpleUserServer )
			srvsUsers.add( new ServerInfo( s ) );
		else if( s instanceof SimpleFeedsServer )
			srvsFeeds.add( new ServerInfo( s ) );
		else
			throw new TestFailedException("unknown type " + s.getClass() );
	}

	public boolean isRep() {
		return isRep;
	}

	public String getDomain() {
		return domain;
	}

	/**
	 * Matches either base URL of any users or feeds replica; files servers are not searched.
	 */
	public boolean containsURL(String url) {
		for (ServerInfo srv : srvsUsers) {
			if (srv.baseUrl1.equals(url))
				return true;
			if (srv.baseUrl2.equals(url))
				return true;
		}

		for (ServerInfo srv : srvsFeeds) {
			if (srv.baseUrl1.equals(url))
				return true;
			if (srv.baseUrl2.equals(url))
				return true;
		}

		return false;
	}

	UserServiceClt getUserClt(int nrep) {
		return srvsUsers.get(nrep).getUserClt(this);
	}

	public UserServiceState getUserState() {
		return userState;
	}

	FeedsServiceClt getFeedsClt(int nrep) {
		return srvsFeeds.get(nrep).getFeedsClt(this);
	}

	public FeedsServiceState getFeedsState() {
		return feedsState;
	}

	/**
	 * Calls getFeedsClt and getUserClt, so a client that was never used is created here before
	 * being reset.
	 */
	public void resetConnection() {
		srvsFeeds.forEach(e -> e.getFeedsClt(this).resetConnection());
		srvsUsers.forEach(e -> e.getUserClt(this).resetConnection());
	}

	<T> Result<T> runOp(Supplier<Result<T>> func) {
		// A code of -1 is read as the call getting no status. It is retried exactly once after
		// BaseTest.sleepT, and the second result is returned whatever it is. An interrupt during
		// the pause is ignored.
		var r = func.get();

		if (r.getCode() == -1) {
			// retry once after a short pause
			try {
				Thread.sleep(BaseTest.sleepT);
			} catch (InterruptedException e) {
			}
			r = func.get();
		}

		return r;
	}

	//********************* USERS SERVICE LOGIC ***************************
	
	public void execGetUser(String userId, String password, boolean expectFail, int nrep) {
		// With -1 the same check runs against every users replica, from the highest index down to
		// 0, each with full pacing and comparison.
		if (nrep == -1) {

			for (int i = srvsUsers.size()-1; i >=0; i--) {
				execGetUser(userId, password, expectFail, i);
			}

			return;
		} 
		
		// wait between operations if it is a proxy
		if (type == SiteServer.PROXY) {
			long curTime = System.currentTimeMillis(); 
			// For example, lastOpTime 1000, interOpTime 500 and now 1200 give a 300 ms sleep; a
			// negative value means enough time has already passed.
			long waitTime = lastOpTime + BaseTest.interOpTime - curTime;

			if (waitTime > 0) {
				try {
					Thread.sleep(waitTime);
				} catch (InterruptedException e) {}
			}

			// Stamped after sleeping, so the next gap is measured from when this operation
			// actually starts.
			lastOpTime = System.currentTimeMillis(); 
		}

		var resSrv = runOp(() -> getUserClt(nrep).getUser(userId, password));

		// When failure is expected, only the server outcome is checked; the local model is not
		// consulted.
		if (expectFail) {
			if (resSrv.isOk())
				throw new TestFailedException(
						"GetUser userId = " + userId + " ; password = " + password + "\nExpected failure: received : "
								+ resSrv.getCode());

			return;
		}

		var resLocal = userState.getUser(userId, password);
		// SOAP replicas report failures as 400, so a local 404, for example, becomes 400 here.
		// REST replicas are compared on exact codes.
		if( ! srvsUsers.get(nrep).isRest() && resLocal.getCode() >= 300 )
			resLocal.code = 400;
		if (resSrv.getCode() != resLocal.getCode())
			throw new TestFailedException("GetUser userId = " + userId + " ; password = " + password + "\nExpected : "
					+ resLocal.getCode() + "; received : " + resSrv.getCode());

		// Results are compared with the field-by-field User comparison below, not User.equals.
		if (resSrv.is200())
			if (!equals(resLocal.getResult(), resSrv.getResult()))
				throw new TestFailedException("GetUser userId = " + userId + " ; password = " + password + "\nExpected : "
						+ resLocal.getResult() + "; received : " + resSrv.getResult());

	}

	public void execPostUser(User u, boolean expectFail, int nrep0) {
		// -1 picks a random replica; the value is copied into the effectively final nrep so the
		// lambda can capture it.
		if (nrep0 == -1)
			nrep0 = rg.nextInt(srvsUsers.size());
		int nrep = nrep0;

		var resSrv = runOp(() -> getUserClt(nrep).createUser(u));
		// The local model is updated even when the server call fails, so both sides keep their own
		// view of the operation.
		var resLocal = userState.createUser(u);

		if( ! srvsUsers.get(nrep).isRest() && resLocal.getCode() >= 300 )
			resLocal.code = 400;

		if (resSrv.getCode() != resLocal.getCode())
			throw new TestFailedException("PostUser = " + u + "\nExpected : "
					+ resLocal.getCode() + "; received : " + resSrv.getCode());

		// Here the result's own equals is used, unlike the User comparison in the other user
		// operations.
		if (resSrv.is200())
			if (!resLocal.getResult().equals(resSrv.getResult()))
				throw new TestFailedException("PostUser = " + u + "\nExpected : "
						+ resLocal.getResult() + "; received : " + resSrv.getResult());	
	}

	public void execPutUser(String name, String password, User u, boolean expectFail, int nrep0) {
		// Random replica when -1, then the update goes to both the server and the local model
		// before codes are compared.
		if (nrep0 == -1)
			nrep0 = rg.nextInt(srvsUsers.size());
		int nrep = nrep0;

		var resSrv = runOp(() -> getUserClt(nrep).updateUser(name, password, u));
		var resLocal = userState.updateUser(name, password, u);

		if( ! srvsUsers.get(nrep).isRest() && resLocal.getCode() >= 300 )
			resLocal.code = 400;
		
		if (resLocal.getCode() != resSrv.getCode())
			throw new TestFailedException("PutUser = " + u + "\nExpected : "
					+ resLocal.getCode() + "; received : " + resSrv.getCode());

		if (resSrv.is200())
			if (!equals(resLocal.getResult(), resSrv.getResult()))
				throw new TestFailedException("PutUser = " + u + "\nExpected : "
						+ resLocal.getResult() + "; received : " + resSrv.getResult());
	}

	public void execDeleteUser(String name, String password, boolean expectFail, int nrep0) {
		// Random replica when -1. The delete is applied locally whatever the server returned.
		if (nrep0 == -1)
			nrep0 = rg.nextInt(srvsUsers.size());
		int nrep = nrep0;

		var resSrv = runOp(() -> getUserClt(nrep).deleteUser(name, password));
		var resLocal = userState.deleteUser(name, password);

		if( ! srvsUsers.get(nrep).isRest() && resLocal.getCode() >= 300 )
			resLocal.code = 400;
		
		if (resLocal.getCode() != resSrv.getCode())
			throw new TestFailedException("DeleteUser = " + name + "\nExpected : "
					+ resLocal.getCode() + "; received : " + resSrv.getCode());

		if (resSrv.is200())
			if (!equals(resLocal.getResult(), resSrv.getResult()))
				throw new TestFailedException("DeleteUser = " + name + "\nExpected : "
						+ resLocal.getResult() + "; received : " + resSrv.getResult());
	}

	/**
	 * With -1 the search is checked against each users replica, highest index first.
	 */
	public void execSearchUsers(String domain, String pattern, boolean expectFail, boolean ignoreLocal, int nrep) {
		if (nrep == -1) {

			for (int i = srvsUsers.size()-1; i >=0; i--) {
				execSearchUsers(domain, pattern, expectFail, ignoreLocal, i);
			}

			return;
		} 

		// wait between operations if it is a proxy
		if (type == SiteServer.PROXY) {
			long curTime = System.currentTimeMillis(); 
			long waitTime = lastOpTime + BaseTest.interOpTime - curTime;

			if (waitTime > 0) {
				try {
					Thread.sleep(waitTime);
				} catch (InterruptedException e) {}
			}

			lastOpTime = System.currentTimeMillis(); 
		}


		var resSrv = runOp(() -> getUserClt(nrep).searchUsers(pattern));

		// With ignoreLocal, only success or failure is checked against expectFail; the local model
		// is never queried, so the result contents go unchecked.
		if(ignoreLocal) {
			if( !resSrv.isOk() && !expectFail ) 
				throw new TestFailedException("Unexpected error");

			if( resSrv.isOk() && expectFail )
				throw new TestFailedException("Unexpected success");

			return ;
		}

		var resLocal = userState.searchUsers(pattern);
		if( ! srvsUsers.get(nrep).isRest() && resLocal.getCode() >= 300 )
			resLocal.code = 400;
		if (resSrv.getCode() != resLocal.getCode())
			throw new TestFailedException("SearchUser pattern = " + pattern + "\nExpected : "
					+ resLocal.getCode() + "; received : " + resSrv.getCode());

		if (resSrv.is200()) {
			// Order-insensitive: both lists become TreeSets, which need User to be Comparable and
			// which also collapse duplicates.
			if (!equalsNoOrder(resLocal.getResult(), resSrv.getResult()))
				throw new TestFailedException("SearchUser pattern = " + pattern + "\nExpected : "
						+ Arrays.toString(resLocal.getResult().toArray()) + "; received : " + Arrays.toString(resSrv.getResult().toArray()));
		}
	}
	
	
	//********************* FEEDS SERVICE LOGIC ***************************
	
	public Message execPostMessage(String user, String pwd, Message msg, boolean expectFail, boolean ignoreLocal, int nrep0, boolean doRetry) {
		// -1 chooses one random feeds replica, and a retry below reuses that same replica.
		if (nrep0 == -1)
			nrep0 = rg.nextInt(srvsFeeds.size());
		int nrep = nrep0;
		
		var resSrv = runOp(() -> getFeedsClt(nrep).postMessage( user, pwd, msg ) );
		// The id the server assigned is stored in msg before the local post, so the model keeps
		// the same id as the server.
		if( resSrv.is200() )
			msg.setId( resSrv.getResult() );

		// This runs only if runOp's own retry also gave -1. It waits BaseTest.timeout seconds and
		// recurses with doRetry false, so at most one more round is made.
		if( ! resSrv.isOk() && resSrv.getCode() == -1 &&  doRetry ) {
			// try once more after waiting
			Sleep.seconds( BaseTest.timeout, false );
			return execPostMessage(user, pwd, msg, expectFail, ignoreLocal, nrep0, false);
		}

		// skip the local state if the server call failed
		if(ignoreLocal)
			if( !resSrv.isOk() )
				return msg;
		
		// With ignoreLocal, this point is reached only after server success; the model is updated,
		// but codes are not compared.
		var resLocal = feedsState.postMessage(user, pwd, msg);

		if(ignoreLocal) 
			return msg;

		if( ! srvsFeeds.get(nrep).isRest() && resLocal.getCode() >= 300 )
			resLocal.code = 400;
		if( resLocal.getCode() != resSrv.getCode() )
			throw new TestFailedException("PostMessage : " + user + " ; pwd = " + pwd + "\nExpected : "
					+ resLocal.getCode() + "; received : " + resSrv.getCode());
		
		return msg;
	}

	public void execRemoveFromPersonalFeed(String user, long mid, String pwd, boolean expectFail, boolean ignoreLocal, int nrep0, boolean doRetry) {
		if (nrep0 == -1)
			nrep0 = rg.nextInt(srvsFeeds.size());
		int nrep = nrep0;

		// Retried the same way as execPostMessage, with doRetry false on the second round.
		var resSrv = runOp(() -> getFeedsClt(nrep).removeFromPersonalFeed(user, mid, pwd) );
		if( ! resSrv.isOk() && resSrv.getCode() == -1 &&  doRetry ) {
			// try once more after waiting
			Sleep.seconds( BaseTest.timeout, false );
			execRemoveFromPersonalFeed( user, mid, pwd, expectFail, ignoreLocal, nrep0, false );
			return;
		}
		
		// Unlike post, the local removal is applied even when ignoreLocal is set and the server
		// call failed.
		var resLocal = feedsState.removeFromPersonalFeed(user, mid, pwd);

		if(ignoreLocal) 
			return;

		if( ! srvsFeeds.get(nrep).isRest() && resLocal.getCode() >= 300 )
			resLocal.code = 400;
		if( resLocal.getCode() != resSrv.getCode() )
			throw new TestFailedException("RemoveFromPersonalFeed : " + user + " ; pwd = " + pwd + " ; mid = " + mid + "\nExpected : "
					+ resLocal.getCode() + "; received : " + resSrv.getCode());

	}
	
	public Message execGetMessage(String user, long mid, boolean expectFail, boolean doRetry, int nrep0, boolean ignoreLocal) {
		// With -1 every feeds replica is queried from last to first, and the result from replica 0
		// is returned.
		if (nrep0 == -1) {
			Message r = null;
			for (int i = srvsFeeds.size()-1; i >=0; i--)
				r =  execGetMessage(user, mid, expectFail, doRetry, i, ignoreLocal);
			return r;
		}

		int nrep = nrep0;
		var resSrv = runOp(() -> getFeedsClt(nrep).getMessage( user, mid ) );

		// Returns the server result unchecked, which may be absent when the call failed.
		if( ignoreLocal )
			return resSrv.getResult();

		if(expectFail) {
			if( resSrv.isOk() )
				throw new TestFailedException("ExecGetMessage user = " + user + "; mid = " + mid + "\nExpected failure: received : "
						+ resSrv.getCode());

			return null;
		}

		var resLocal = feedsState.getMessage( user, mid );

		if( ! srvsFeeds.get(nrep).isRest() && resLocal.getCode() >= 300 )
			resLocal.code = 400;
		if( resLocal.getCode() != resSrv.getCode() )
			throw new TestFailedException("GetMessage : " + user + "; mid = " + mid + "\nExpected : "
					+ resLocal.getCode() + "; received : " + resSrv.getCode());

		// Message equality is decided by Message.equals.
		if( resSrv.is200() )
			if( ! resSrv.getResult().equals( resLocal.getResult() ))
				throw new TestFailedException("GetMessages : " + user + "\nExpected : "
						+ resLocal.getCode() + " -> " + resLocal.getResult() + "\nReceived : " 
						+ resSrv.getCode() + " -> " + resSrv.getResult());
			
		// Sets the server's creation time on the local result, so the model's message carries the
		// timestamp the server assigned.
		if( resSrv.is200() )
			resLocal.getResult().setCreationTime( resSrv.getResult().getCreationTime() );

		return resSrv.getResult();
	}
	
	public List<Message> execGetMessages(String user, long time, boolean expectFail, boolean doRetry, int nrep0, boolean ignoreLocal) {
		// Same all-replica sweep as execGetMessage, returning replica 0's list.
		if (nrep0 == -1) {
			List<Message> r = null;
			for (int i = srvsFeeds.size()-1; i >=0; i--)
				r =  execGetMessages(user, time, expectFail, doRetry, i, ignoreLocal);
			return r;
		}

		int nrep = nrep0;
		var resSrv = runOp(() -> getFeedsClt(nrep).getMessages( user, time ) );

		if( ignoreLocal )
			return resSrv.getResult();

		if(expectFail) {
			if( resSrv.isOk() )
				throw new TestFailedException("ExecGetMessages user = " + user + "; time = " + time + "\nExpected failure: received : "
						+ resSrv.getCode());

			// An expected failure returns an empty list rather than null.
			return new ArrayList<Message>();
		}

		var resLocal = feedsState.getMessages( user, time );

		if( ! srvsFeeds.get(nrep).isRest() && resLocal.getCode() >= 300 )
			resLocal.code = 400;
		if( resLocal.getCode() != resSrv.getCode() )
			throw new TestFailedException("GetMessages : " + user + "; time = " + time + "\nExpected : "
					+ resLocal.getCode() + "; received : " + resSrv.getCode());

		// Compared as sets, so order and duplicates are ignored. Sorting happens only to make the
		// error message readable; it reorders both result lists and needs Message to be
		// Comparable.
		if( resSrv.is200() )
			if( ! new HashSet<Message>( resSrv.getResult() ).equals( new HashSet<Message>( resLocal.getResult() ) ))	{
				Collections.sort( resSrv.getResult() );
				Collections.sort( resLocal.getResult() );
				throw new TestFailedException("GetMessages : " + user + "\nExpected : "
						+ resLocal.getCode() + " -> " + Arrays.toString(resLocal.getResult().toArray()) + "\nReceived : " 
						+ resSrv.getCode() + " -> " + Arrays.toString(resSrv.getResult().toArray()));
			}

		return resSrv.getResult();
	}

	public void execSubUser(String user, String userSub, String pwd, boolean expectFail, boolean ignoreLocal, int nrep0, boolean doRetry) {
		// Random replica when -1, with the same single timeout retry as the other feeds writes.
		if (nrep0 == -1)
			nrep0 = rg.nextInt(srvsFeeds.size());
		int nrep = nrep0;

		var resSrv = runOp(() -> getFeedsClt(nrep).subUser( user, userSub, pwd ) );
		if( ! resSrv.isOk() && resSrv.getCode() == -1 &&  doRetry ) {
			// try once more after waiting
			Sleep.seconds( BaseTest.timeout, false );
			execSubUser( user, userSub, pwd, expectFail, ignoreLocal, nrep0, false );
			return;
		}

		// With ignoreLocal, a failed server call leaves the model untouched; a successful one is
		// applied locally but not compared.
		if( ignoreLocal )
			if( ! resSrv.isOk() )
				return;

		var resLocal = feedsState.subUser(user, userSub, pwd);

		if(ignoreLocal) 
			return;

		if( ! srvsFeeds.get(nrep).isRest() && resLocal.getCode() >= 300 )
			resLocal.code = 400;
		if( resLocal.getCode() != resSrv.getCode() )
			throw new TestFailedException("SubUser : " + user + " ; pwd = " + pwd + " ; userSub = " + userSub +"\nExpected : "
					+ resLocal.getCode() + "; received : " + resSrv.getCode());

	}

	public void execUnsubscribeUser(String user, String userSub, String pwd, boolean expectFail, boolean ignoreLocal, int nrep0, boolean doRetry) {
		// Same replica choice, retry and ignoreLocal handling as execSubUser.
		if (nrep0 == -1)
			nrep0 = rg.nextInt(srvsFeeds.size());
		int nrep = nrep0;
		
		var resSrv = runOp(() -> getFeedsClt(nrep).unsubscribeUser( user, userSub, pwd ) );
		if( ! resSrv.isOk() && resSrv.getCode() == -1 &&  doRetry ) {
			// try once more after waiting
			Sleep.seconds( BaseTest.timeout, false );
			execUnsubscribeUser( user, userSub, pwd, expectFail, ignoreLocal, nrep0, false );
			return;
		}

		if( ignoreLocal )
			if( ! resSrv.isOk() )
				return;

		var resLocal = feedsState.unsubscribeUser(user, userSub, pwd);

		if(ignoreLocal) 
			return;

		if( ! srvsFeeds.get(nrep).isRest() && resLocal.getCode() >= 300 )
			resLocal.code = 400;
		if( resLocal.getCode() != resSrv.getCode() )
			throw new TestFailedException("UnsubscribeUser : " + user + " ; pwd = " + pwd + " ; userSub = " + userSub + "\nExpected : "
					+ resLocal.getCode() + "; received : " + resSrv.getCode());
	}

	public List<String> execListSubs(String user, boolean expectFail, boolean doRetry, int nrep0, boolean ignoreLocal) {
		// With -1 every feeds replica is checked from last to first, and replica 0's subscription
		// list is returned.
		if (nrep0 == -1) {
			List<String> r = null;
			for (int i = srvsFeeds.size()-1; i >=0; i--)
				r =  execListSubs(user, expectFail, doRetry, i, ignoreLocal);
			return r;
		}

		int nrep = nrep0;
		var resSrv = runOp(() -> getFeedsClt(nrep).listSubs( user ) );

		if( ignoreLocal )
			return resSrv.getResult();

		if(expectFail) {
			if( resSrv.isOk() )
				throw new TestFailedException("ExecListSubs user = " + user + "\nExpected failure: received : "
						+ resSrv.getCode());

			return new ArrayList<String>();
		}

		var resLocal = feedsState.listSubs( user );

		if( ! srvsFeeds.get(nrep).isRest() && resLocal.getCode() >= 300 )
			resLocal.code = 400;
		if( resLocal.getCode() != resSrv.getCode() )
			throw new TestFailedException("ListSubs : " + user + "\nExpected : "
					+ resLocal.getCode() + "; received : " + resSrv.getCode());

		// Set comparison, as in execGetMessages; the sort happens only when building the failure
		// message.
		if( resSrv.is200() )
			if( ! new HashSet<String>( resSrv.getResult() ).equals( new HashSet<String>( resLocal.getResult() ) ))	{
				Collections.sort( resSrv.getResult() );
				Collections.sort( resLocal.getResult() );
				throw new TestFailedException("ListSubs : " + user + "\nExpected : "
						+ resLocal.getCode() + " -> " + Arrays.toString(resLocal.getResult().toArray()) + "\nReceived : " 
						+ resSrv.getCode() + " -> " + Arrays.toString(resSrv.getResult().toArray()));
			}

		return resSrv.getResult();
	}

	/**
	 * Uses the non-short-circuit &, so all four fields are always read; a null name, domain,
	 * password or display name on either user throws.
	 */
	protected boolean equals(User a, User b) {
		var res = a.getName().equals(b.getName());
		res = res & a.getDomain().equals(b.getDomain());
		res = res & a.getPwd().equals(b.getPwd());
		res = res & a.getDisplayName().equals(b.getDisplayName());

		return res;
	}

	/**
	 * Order and duplicates are ignored. Each TreeSet relies on User's natural ordering, so two
	 * users that compare as equal count as the same entry.
	 */
	protected boolean equalsNoOrder(List<User> a, List<User> b) {
		var as = new TreeSet<User>(a);
		var bs = new TreeSet<User>(b);

		return as.equals(bs);
	}


}
