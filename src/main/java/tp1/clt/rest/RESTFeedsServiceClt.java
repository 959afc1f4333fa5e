/*
 * Calls a remote feeds service over REST with Jersey and turns each HTTP exchange into a Result
 * that holds the status code and, on a 200 with a body, the decoded JSON value. The constructor
 * builds a redirect-following client through resetConnection. Each operation then calls
 * setRedirect(true), builds its path under /feeds and sends every header held in the shared
 * SiteState. It saves back any response header whose name starts with x-feeds. Any exception
 * becomes code -1 and is logged.
 */
package tp1.clt.rest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;

import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.logging.LoggingFeature;
import org.glassfish.jersey.logging.LoggingFeature.Verbosity;

import sd2223.trab1.api.Message;

import tests.BaseTest;

import tp1.Result;
import tp1.SiteState;
import tp1.clt.FeedsServiceClt;
import tp1.clt.InsecureHostnameVerifier;

import utils.Log;

public class RESTFeedsServiceClt implements FeedsServiceClt {

	/**
	 * Holds the header map sent on every request and updated from responses; every access is
	 * inside synchronized (state), so clients built with the same object stay consistent.
	 */
	SiteState state;
	/**
	 * target is what every call uses; it points at targetRedirect, which follows redirects, or at
	 * targetNoRedirect, which is built lazily with redirects off, and both are rooted at
	 * serverUrl.
	 */
	WebTarget target, targetRedirect, targetNoRedirect;
	String serverUrl;
	/**
	 * Records which of the two clients target currently is, so setRedirect can skip the work when
	 * nothing changes; resetConnection sets it to true.
	 */
	boolean lastRedirect;

	/**
	 * When true, clients are built through ClientBuilder with InsecureHostnameVerifier instead of
	 * a plain ClientConfig.
	 */
	boolean tls;

	/**
	 * Builds the redirect-following client at once, so target is usable as soon as construction
	 * ends.
	 */
	public RESTFeedsServiceClt( SiteState state, String serverUrl, boolean tls) {
		this.state = state;
		this.serverUrl = serverUrl;
		this.tls = tls;
		resetConnection();
	}
	
	/**
	 * Switches target between the two clients and creates the missing one on demand. Example:
	 * after construction lastRedirect is true, so setRedirect(true) returns at once;
	 * setRedirect(false) builds targetNoRedirect, and a later setRedirect(true) reuses
	 * targetRedirect without rebuilding it.
	 */
	public synchronized void setRedirect( boolean redirect ) {
		if (redirect == lastRedirect)
			return;
		
		if( redirect) {
			if (targetRedirect == null)
				resetConnection();
			target = targetRedirect;
		}
		else { // !redirect
			if( targetNoRedirect == null)
				resetConnectionNoRedirect();
			target = targetNoRedirect;
		}
		lastRedirect = redirect;
	}

	@Override
	public void resetConnection() {
		lastRedirect = true;

		// Cleared so that the next setRedirect(false) builds a new no-redirect client instead of
		// reusing the old one.
		targetNoRedirect = null;

		if (tls) {

			Client client = null;

			// With tracehttp on, each request and response is logged at INFO by LoggingFeature,
			// with payloads logged up to 10000 bytes.
			if (BaseTest.tracehttp) {

				// Both timeouts are in milliseconds and equal BaseTest.timeout * 4000, so a
				// timeout of 5 gives 20000 ms for connecting and 20000 ms for reading.
				client = ClientBuilder.newBuilder().hostnameVerifier(new InsecureHostnameVerifier())

						.property(ClientProperties.CONNECT_TIMEOUT, BaseTest.timeout * 4000)

						.property(ClientProperties.READ_TIMEOUT, BaseTest.timeout * 4000)

						.register(new LoggingFeature(Logger.getLogger(LoggingFeature.DEFAULT_LOGGER_NAME), Level.INFO,
								Verbosity.PAYLOAD_ANY, 10000))

						.build();

			} else {

				client = ClientBuilder.newBuilder().hostnameVerifier(new InsecureHostnameVerifier())

						.property(ClientProperties.CONNECT_TIMEOUT, BaseTest.timeout * 4000)

						.property(ClientProperties.READ_TIMEOUT, BaseTest.timeout * 4000)

						.build();

			}

			// target and targetRedirect share one client, which matches lastRedirect being set to
			// true above.
			target = client.target(serverUrl);
			targetRedirect = target;

		} else {

			// Without TLS, the same timeouts and the optional logging go onto a ClientConfig
			// instead of the builder.
			ClientConfig config = new ClientConfig();

			config.property(ClientProperties.CONNECT_TIMEOUT, BaseTest.timeout * 4000);
			config.property(ClientProperties.READ_TIMEOUT, BaseTest.timeout * 4000);

			if (BaseTest.tracehttp) {

				config.register(new LoggingFeature(Logger.getLogger(LoggingFeature.DEFAULT_LOGGER_NAME), Level.INFO,
						Verbosity.PAYLOAD_ANY, 10000));

			}

			Client client = ClientBuilder.newClient(config);

			target = client.target(serverUrl);
			targetRedirect = target;

		}
	}


	/**
	 * Builds the client used when redirects must not be followed; with FOLLOW_REDIRECTS false, a
	 * redirect status reaches the caller as the response code. It also makes this client the
	 * current target but leaves lastRedirect unchanged.
	 */
	public void resetConnectionNoRedirect() {

		if (tls) {

			// Uses a factor of 3000 instead of 4000, so a timeout of 5 gives 15000 ms; no logging
			// feature is registered on this client.
			Client client = ClientBuilder.newBuilder().hostnameVerifier(new InsecureHostnameVerifier())

					.property(ClientProperties.CONNECT_TIMEOUT, BaseTest.timeout * 3000)

					.property(ClientProperties.READ_TIMEOUT, BaseTest.timeout * 3000)

					.property(ClientProperties.FOLLOW_REDIRECTS, false)

					.build();

			targetNoRedirect = client.target(serverUrl);
			target = targetNoRedirect;

		} else {

			ClientConfig config = new ClientConfig();

			config.property(ClientProperties.CONNECT_TIMEOUT, BaseTest.timeout * 3000);

			config.property(ClientProperties.READ_TIMEOUT, BaseTest.timeout * 3000);

			config.property(ClientProperties.FOLLOW_REDIRECTS, false);

			Client client = ClientBuilder.newClient(config);

			targetNoRedirect = client.target(serverUrl);
			target = targetNoRedirect;

		}
	}

	/**
	 * POSTs msg as JSON to serverUrl/feeds/user?pwd=pwd, and a 200 with a body yields the returned
	 * id as a Long. Example: user u1 posts to .../feeds/u1, and a 409 reply comes back as a Result
	 * holding only code 409.
	 */
	@Override
	public Result<Long> postMessage(String user, String pwd, Message msg) {
		// Every operation forces the redirect-following client before it builds the request.
		this.setRedirect(true);
		// The password is written as *** so the log line never carries it; the outcome is appended
		// to the line before it is logged.
		var sb = new StringBuilder("[postMsg "+ serverUrl +"] "+ user +", "+ "***" +", "+ msg);
		try {
			var builder = target.path("/feeds").path(user)
					.queryParam("pwd", pwd)
					.request();
			// Copies the saved headers onto the request while holding the lock on state, so no
			// other thread can change the map during the copy.
			synchronized (state) {
				state.headers().entrySet().forEach(e -> builder.header(e.getKey(), e.getValue()));
			}

			var r = builder.accept(MediaType.APPLICATION_JSON)
					.post(Entity.entity(msg, MediaType.APPLICATION_JSON));

			// Keeps only response headers whose lower-cased name begins with x-feeds, and only
			// their first value; a newer value overwrites the old one, so the next request from
			// any client sharing state echoes it.
			synchronized (state) {
				r.getHeaders().entrySet().forEach(e -> {
					if (e.getKey().toLowerCase().startsWith("x-feeds"))
						state.headers().put(e.getKey(), e.getValue().get(0).toString());;
				});
			}
			Result<Long> res;
			// A 200 without a body, like any other status, gives a Result holding only the code.
			if (r.getStatus() == Status.OK.getStatusCode() && r.hasEntity())
				res = new Result<>(r.getStatus(), r.readEntity(Long.class));
			else
				res = new Result<>(r.getStatus());

			sb.append(" -> ").append(res.getCode()).append(":").append(res.getResult());
			Log.Log.fine( sb.toString());
			return res;
		} catch (Exception e) {
			sb.append(" -> ").append(-1).append(" ")
																						.append(e.getMessage())
																						.append(" URI:").append(target.getUri().toASCIIString());
			Log.Log.fine(sb.toString());
			// The stack trace is turned into a string only when the logger level is FINEST or
			// lower.
			if( Log.Log.getLevel().intValue() <= Level.FINEST.intValue()) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				PrintStream ps = new PrintStream(baos);
				e.printStackTrace(ps);
				Log.Log.finest( new String( baos.toByteArray()));
			}
			return new Result<>(-1);
		}
	}

	/**
	 * Sends DELETE to serverUrl/feeds/user/mid?pwd=pwd, so mid 42 becomes the path segment "42";
	 * headers and failures are handled as in postMessage.
	 */
	@Override
	public Result<Void> removeFromPersonalFeed(String user, long mid, String pwd) {
		this.setRedirect(true);
		var sb = new StringBuilder("[remFromPersonalFeed "+ serverUrl +"] "+ user +", "+ mid +", "+ "***" );
		try {
			var builder = target.path("/feeds").path(user)
					.path( mid + "")
					.queryParam("pwd", pwd)
					.request();
			synchronized (state) {
				state.headers().entrySet().forEach(e -> builder.header(e.getKey(), e.getValue()));
			}
			var r = builder.delete();

			synchronized (state) {
				r.getHeaders().entrySet().forEach(e -> {
					if (e.getKey().toLowerCase().startsWith("x-feeds"))
						state.headers().put(e.getKey(), e.getValue().get(0).toString());;
				});
			}

			// The Result carries only the status code, whatever that code is.
			Result<Void> res;
			if (r.getStatus() == Status.NO_CONTENT.getStatusCode())
				res = new Result<>(r.getStatus());
			else
				res = new Result<>(r.getStatus());

			sb.append(" -> ").append(res.getCode());
			Log.Log.fine( sb.toString());
			return res;
		} catch (Exception e) {
			sb.append(" -> ").append(-1).append(" ")
																						.append(e.getMessage())
																						.append(" URI:").append(target.getUri().toASCIIString());
			Log.Log.fine(sb.toString());
			if( Log.Log.getLevel().intValue() <= Level.FINEST.intValue()) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				PrintStream ps = new PrintStream(baos);
				e.printStackTrace(ps);
				Log.Log.finest( new String( baos.toByteArray()));
			}
			return new Result<>(-1);
		}
	}

	/**
	 * GETs serverUrl/feeds/user/mid with no password, and a 200 with a body is decoded from JSON
	 * into a Message.
	 */
	@Override
	public Result<Message> getMessage(String user, long mid) {
		this.setRedirect(true);
		var sb = new StringBuilder("[getMsg "+ serverUrl +"] "+ user +", "+ mid );
		try {
			var builder = target.path("/feeds").path(user)
					.path( mid + "")
					.request();
			synchronized (state) {
				state.headers().entrySet().forEach(e -> builder.header(e.getKey(), e.getValue()));
			}
			var r = builder.accept(MediaType.APPLICATION_JSON)
					.get();

			synchronized (state) {
				r.getHeaders().entrySet().forEach(e -> {
					if (e.getKey().toLowerCase().startsWith("x-feeds"))
						state.headers().put(e.getKey(), e.getValue().get(0).toString());;
				});
			}

			Result<Message> res;
			if (r.getStatus() == Status.OK.getStatusCode() && r.hasEntity())
				res = new Result<>(r.getStatus(), r.readEntity(Message.class));
			else
				res = new Result<>(r.getStatus());

			sb.append(" -> ").append(res.getCode()).append(":").append(res.getResult());
			Log.Log.fine( sb.toString());
			return res;
		} catch (Exception e) {
			sb.append(" -> ").append(-1).append(" ")
																						.append(e.getMessage())
																						.append(" URI:").append(target.getUri().toASCIIString());
			Log.Log.fine(sb.toString());
			if( Log.Log.getLevel().intValue() <= Level.FINEST.intValue()) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				PrintStream ps = new PrintStream(baos);
				e.printStackTrace(ps);
				Log.Log.finest( new String( baos.toByteArray()));
			}
			return new Result<>(-1);
		}
	}

	/**
	 * GETs serverUrl/feeds/user?time=time; the list is read through an anonymous GenericType
	 * because a class literal cannot carry the List's element type.
	 */
	@Override
	public Result<List<Message>> getMessages(String user, long time) {
		this.setRedirect(true);
		var sb = new StringBuilder("[getMsgs "+ serverUrl +"] "+ user +", "+ time);
		try {
			var builder = target.path("/feeds").path(user)
					.queryParam("time", time+"")
					.request();
			synchronized (state) {
				state.headers().entrySet().forEach(e -> builder.header(e.getKey(), e.getValue()));
			}

			var r = builder.accept(MediaType.APPLICATION_JSON)
					.get();

			synchronized (state) {
				r.getHeaders().entrySet().forEach(e -> {
					if (e.getKey().toLowerCase().startsWith("x-feeds"))
						state.headers().put(e.getKey(), e.getValue().get(0).toString());;
				});
			}
			Result<List<Message>> res;
			if (r.getStatus() == Status.OK.getStatusCode() && r.hasEntity())
				res = new Result<>(r.getStatus(), r.readEntity(new GenericType<List<Message>>() {}));
			else
				res = new Result<>(r.getStatus());

			sb.append(" -> ").append(res.getCode()).append(":").append(res.getResult());
			Log.Log.fine( sb.toString());
			return res;
		} catch (Exception e) {
			sb.append(" -> ").append(-1).append(" ")
																						.append(e.getMessage())
																						.append(" URI:").append(target.getUri().toASCIIString());
			Log.Log.fine(sb.toString());
			if( Log.Log.getLevel().intValue() <= Level.FINEST.intValue()) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				PrintStream ps = new PrintStream(baos);
				e.printStackTrace(ps);
				Log.Log.finest( new String( baos.toByteArray()));
			}
			return new Result<>(-1);
		}
	}

	/**
	 * POSTs a null JSON entity to serverUrl/feeds/sub/user/userSub?pwd=pwd, so the path and
	 * password carry the whole request.
	 */
	@Override
	public Result<Void> subUser(String user, String userSub, String pwd) {
		this.setRedirect(true);
		var sb = new StringBuilder("[subUser "+ serverUrl +"] "+ user +", "+ userSub +", "+ "***");
		try {
			
			var builder = target.path("/feeds").path("sub").path(user).path(userSub)
					.queryParam("pwd", pwd)
					.request();
			synchronized (state) {
				state.headers().entrySet().forEach(e -> builder.header(e.getKey(), e.getValue()));
			}

			var r = builder.post( Entity.json(null));

			synchronized (state) {
				r.getHeaders().entrySet().forEach(e -> {
					if (e.getKey().toLowerCase().startsWith("x-feeds"))
						state.headers().put(e.getKey(), e.getValue().get(0).toString());;
				});
			}
			Result<Void> res;
			if (r.getStatus() == Status.NO_CONTENT.getStatusCode())
				res = new Result<>(r.getStatus());
			else
				res = new Result<>(r.getStatus());

			sb.append(" -> ").append(res.getCode());
			Log.Log.fine( sb.toString());
			return res;
		} catch (Exception e) {
			sb.append(" -> ").append(-1).append(" ")
																						.append(e.getMessage())
																						.append(" URI:").append(target.getUri().toASCIIString());
			Log.Log.fine(sb.toString());
			if( Log.Log.getLevel().intValue() <= Level.FINEST.intValue()) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				PrintStream ps = new PrintStream(baos);
				e.printStackTrace(ps);
				Log.Log.finest( new String( baos.toByteArray()));
			}
			return new Result<>(-1);
		}
	}

	/**
	 * Sends DELETE to the same sub path that subUser uses, and the Result carries only the status
	 * code.
	 */
	@Override
	public Result<Void> unsubscribeUser(String user, String userSub, String pwd) {
		this.setRedirect(true);
		var sb = new StringBuilder("[unsubUser "+ serverUrl +"] "+ user +", "+ userSub +", "+ "***");
		try {
			var builder = target.path("/feeds").path("sub").path(user).path(userSub)
					.queryParam("pwd", pwd)
					.request();
			synchronized (state) {
				state.headers().entrySet().forEach(e -> builder.header(e.getKey(), e.getValue()));
			}

			var r = builder.delete();

			synchronized (state) {
				r.getHeaders().entrySet().forEach(e -> {
					if (e.getKey().toLowerCase().startsWith("x-feeds"))
						state.headers().put(e.getKey(), e.getValue().get(0).toString());;
				});
			}
			Result<Void> res;
			if (r.getStatus() == Status.NO_CONTENT.getStatusCode())
				res = new Result<>(r.getStatus());
			else
				res = new Result<>(r.getStatus());

			sb.append(" -> ").append(res.getCode());
			Log.Log.fine( sb.toString());
			return res;
		} catch (Exception e) {
			sb.append(" -> ").append(-1).append(" ")
																						.append(e.getMessage())
																						.append(" URI:").append(target.getUri().toASCIIString());
			Log.Log.fine(sb.toString());
			if( Log.Log.getLevel().intValue() <= Level.FINEST.intValue()) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				PrintStream ps = new PrintStream(baos);
				e.printStackTrace(ps);
				Log.Log.finest( new String( baos.toByteArray()));
			}
			return new Result<>(-1);
		}
	}

	/**
	 * GETs serverUrl/feeds/sub/list/user, and a 200 with a body yields the names as a
	 * List<String>.
	 */
	@Override
	public Result<List<String>> listSubs(String user) {
		this.setRedirect(true);
		var sb = new StringBuilder("[listSubs "+ serverUrl +"] "+ user);
		try {
			var builder = target.path("/feeds").path("sub")
					.path("list")
					.path(user)
					.request();
			synchronized (state) {
				state.headers().entrySet().forEach(e -> builder.header(e.getKey(), e.getValue()));
			}
			var r = builder.accept(MediaType.APPLICATION_JSON)
					.get();

			synchronized (state) {
				r.getHeaders().entrySet().forEach(e -> {
					if (e.getKey().toLowerCase().startsWith("x-feeds"))
						state.headers().put(e.getKey(), e.getValue().get(0).toString());;
				});
			}

			Result<List<String>> res;
			if (r.getStatus() == Status.OK.getStatusCode() && r.hasEntity())
				res = new Result<>(r.getStatus(), r.readEntity(new GenericType<List<String>>() {}));
			else
				res = new Result<>(r.getStatus());

			sb.append(" -> ").append(res.getCode()).append(":").append(res.getResult());
			Log.Log.fine( sb.toString());
			return res;
		} catch (Exception e) {
			sb.append(" -> ").append(-1).append(" ")
																						.append(e.getMessage())
																						.append(" URI:").append(target.getUri().toASCIIString());
			Log.Log.fine(sb.toString());
			if( Log.Log.getLevel().intValue() <= Level.FINEST.intValue()) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				PrintStream ps = new PrintStream(baos);
				e.printStackTrace(ps);
				Log.Log.finest( new String( baos.toByteArray()));
			}
			return new Result<>(-1);
		}
	}




}
