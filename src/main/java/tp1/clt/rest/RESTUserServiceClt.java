/*
 * Wraps the users REST resource as a UserServiceClt whose calls return a Result holding the HTTP
 * status and, on 200 with a body, the decoded value. Every call follows one path: build a request
 * from the shared WebTarget, copy all headers held in the SiteState onto it, send it, then store
 * back any response header whose name starts with "x-feeds" in any letter case, and only then
 * decode. The SiteState is shared beyond this object, so both header steps lock on it. Any
 * exception during a call is logged and turned into a Result with code -1 instead of being thrown.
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
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.logging.LoggingFeature;

import sd2223.trab1.api.User;

import tests.BaseTest;

import tp1.Result;
import tp1.SiteState;
import tp1.clt.UserServiceClt;

import utils.Log;

public class RESTUserServiceClt implements UserServiceClt {

	/**
	 * Shared state whose header map is read before and written after each request; every access
	 * here synchronizes on this object.
	 */
	SiteState state;
	
	/**
	 * Built once from serverUrl; each call derives a new target with path and queryParam, which in
	 * JAX-RS return new instances, so this base target is never changed.
	 */
	WebTarget target;
	String serverUrl;
	boolean tls;
	/**
	 * 
	 * @param serverUrl "http://host:port/rest(/)"
	 * @param tls       whether to use HTTPS or not
	 */
	public RESTUserServiceClt(SiteState state, String serverUrl, boolean tls) {
		this.state = state;
		this.serverUrl = serverUrl;
		this.tls = tls;
		// Both branches set the same connect and read timeouts, BaseTest.timeout times 4000
		// milliseconds (a timeout of 10 gives 40000 ms), and register payload logging only when
		// BaseTest.tracehttp is set; the TLS branch configures the builder directly while the
		// other goes through a ClientConfig.
		if (tls) {
			Client client = null;
			if (BaseTest.tracehttp) {
				client = ClientBuilder.newBuilder()
						.property("jersey.config.client.connectTimeout", BaseTest.timeout * 4000)
						.property("jersey.config.client.readTimeout", BaseTest.timeout * 4000)
						.register(new LoggingFeature(Logger.getLogger(LoggingFeature.DEFAULT_LOGGER_NAME), Level.INFO,
								LoggingFeature.Verbosity.PAYLOAD_ANY, 10000))
						.build();
			} else {
				client = ClientBuilder.newBuilder()
						.property("jersey.config.client.connectTimeout", BaseTest.timeout * 4000)
						.property("jersey.config.client.readTimeout", BaseTest.timeout * 4000)
						.build();
			}
			this.target = client.target(serverUrl);
		} else {
			ClientConfig config = new ClientConfig();
			config.property("jersey.config.client.connectTimeout", BaseTest.timeout * 4000);
			config.property("jersey.config.client.readTimeout", BaseTest.timeout * 4000);
			if (BaseTest.tracehttp) {
				// Logs request and response payloads at INFO, keeping at most 10000 bytes of each
				// entity.
				config.register(new LoggingFeature(Logger.getLogger(LoggingFeature.DEFAULT_LOGGER_NAME), Level.INFO,
						LoggingFeature.Verbosity.PAYLOAD_ANY, 10000));
			}
			Client client = ClientBuilder.newClient(config);
			this.target = client.target(serverUrl);
		}
	}


	/**
	 * No connection state is cached beyond the target built in the constructor, so there is
	 * nothing to reset.
	 */
	@Override
	public void resetConnection() {

		// Noop
	}

	@Override
	public Result<User> getUser(String userId, String password) {

		// The password is masked in the log line, which is completed with the status and result,
		// or with -1 and the error, before being logged at FINE.
		final StringBuilder sb = new StringBuilder("[GetUser " + serverUrl + "] " + userId + ", " + "****");
		try {
			// The userId becomes a path segment and the password the "pwd" query parameter, giving
			// for example GET <serverUrl>/users/u1?pwd=....
			Invocation.Builder builder = target.path("/users").path(userId).queryParam("pwd", password)
					.request();
			// Copying under the lock keeps other threads from changing the map while it is
			// iterated.
			synchronized (state) {
				state.headers().entrySet().forEach(entry -> {
					builder.header(entry.getKey(), entry.getValue());
				});
			}
			Response r = builder.accept(MediaType.APPLICATION_JSON).get();
			// Grab new headers from response
			synchronized (state) {
				// Only the first value of each matching header is kept, and it replaces any
				// earlier value under the same name, so the next request from anything sharing
				// this state sends it.
				r.getHeaders().entrySet().forEach(entry -> {
					if (entry.getKey().toLowerCase().startsWith("x-feeds")) {
						state.headers().put(entry.getKey(), entry.getValue().get(0).toString());
					}
				});
			}

			final Result<User> res;
			// A 200 without a body, or any other status such as 204 or 404, yields a Result
			// carrying only the code, so its result stays unset.
			if (r.getStatus() == Status.OK.getStatusCode() && r.hasEntity()) {
				res = new Result<>(r.getStatus(), r.readEntity(User.class));
			} else
				res = new Result<>(r.getStatus());

			sb.append(" -> ").append(res.getCode()).append(":").append(res.getResult());
			Log.Log.fine(sb.toString());
			return res;

		} catch (Throwable e) {
			// target.getUri() is the base URL, not the full request path. Because this method
			// catches Throwable, Errors as well as exceptions end up here.
			sb.append(" -> ").append(-1).append(" ").append(e.getMessage()).append(" URI:")
					.append(target.getUri().toASCIIString());
			Log.Log.fine(sb.toString());

			// The stack trace is rendered into memory and logged only when the logger is at FINEST
			// or finer; a lower intValue means a more verbose level.
			if (Log.Log.getLevel().intValue() <= Level.FINEST.intValue()) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				PrintStream ps = new PrintStream(baos);
				e.printStackTrace(ps);
				Log.Log.finest(new String(baos.toByteArray()));
			}

			// -1 marks a call where no HTTP status was received, so it cannot be confused with any
			// code sent by the server.
			return new Result<>(-1);
		}
	}

	@Override
	public Result<User> updateUser(String userId, String password, User user) {

		final StringBuilder sb = new StringBuilder(
				"[UpdateUser " + serverUrl + "] " + userId + ", " + "****" + ", " + user);

		try {

			Invocation.Builder builder = target.path("/users").path(userId).queryParam("pwd", password)
					.request();
			synchronized (state) {
				state.headers().entrySet().forEach(entry -> {
					builder.header(entry.getKey(), entry.getValue());
				});
			}

			// The user is sent as a JSON body with PUT, while identity and password stay in the
			// path and query as in getUser.
			Response r = builder.accept(MediaType.APPLICATION_JSON)
					.put(Entity.entity(user, MediaType.APPLICATION_JSON));

			synchronized (state) {
				r.getHeaders().entrySet().forEach(entry -> {
					if (entry.getKey().toLowerCase().startsWith("x-feeds")) {
						state.headers().put(entry.getKey(), entry.getValue().get(0).toString());
					}
				});
			}

			final Result<User> res;

			if (r.getStatus() == Status.OK.getStatusCode() && r.hasEntity()) {
				res = new Result<>(r.getStatus(), r.readEntity(User.class));
			} else
				res = new Result<>(r.getStatus());

			sb.append(" -> ").append(res.getCode()).append(":").append(res.getResult());

			Log.Log.fine(sb.toString());
			return res;

		} catch (Exception e) {
			sb.append(" -> ").append(-1).append(" ").append(e.getMessage()).append(" URI:")
					.append(target.getUri().toASCIIString());
			Log.Log.fine(sb.toString());
			if (Log.Log.getLevel().intValue() <= Level.FINEST.intValue()) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				PrintStream ps = new PrintStream(baos);
				e.printStackTrace(ps);
				Log.Log.finest(new String(baos.toByteArray()));
			}

			return new Result<>(-1);
		}
	}

	@Override
	public Result<User> deleteUser(String userId, String password) {

		final StringBuilder sb = new StringBuilder("[DeleteUser " + serverUrl + "] " + userId + ", " + "****");

		try {

			Invocation.Builder builder = target.path("/users").path(userId).queryParam("pwd", password)
					.request();
			synchronized (state) {
				state.headers().entrySet().forEach(entry -> {
					builder.header(entry.getKey(), entry.getValue());
				});
			}
			// DELETE carries no body; a 200 with a body still decodes a User from the reply.
			Response r = builder.accept(MediaType.APPLICATION_JSON).delete();
			synchronized (state) {
				r.getHeaders().entrySet().forEach(entry -> {
					if (entry.getKey().toLowerCase().startsWith("x-feeds")) {
						state.headers().put(entry.getKey(), entry.getValue().get(0).toString());
					}

				});
			}
			final Result<User> res;

			if (r.getStatus() == Status.OK.getStatusCode() && r.hasEntity()) {
				res = new Result<>(r.getStatus(), r.readEntity(User.class));
			} else
				res = new Result<>(r.getStatus());

			sb.append(" -> ").append(res.getCode()).append(":").append(res.getResult());
			Log.Log.fine(sb.toString());
			return res;

		} catch (Exception e) {
			sb.append(" -> ").append(-1).append(" ").append(e.getMessage()).append(" URI:")
					.append(target.getUri().toASCIIString());
			Log.Log.fine(sb.toString());
			if (Log.Log.getLevel().intValue() <= Level.FINEST.intValue()) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				PrintStream ps = new PrintStream(baos);
				e.printStackTrace(ps);
				Log.Log.finest(new String(baos.toByteArray()));
			}

			return new Result<>(-1);
		}
	}

	@Override
	public Result<String> createUser(User user) {

		final StringBuilder sb = new StringBuilder("[PostUser " + serverUrl + "] " + user);

		try {

			// POST goes to the collection path with no query parameters, so no password is sent.
			Invocation.Builder builder = target.path("/users").request();
			synchronized (state) {
				state.headers().entrySet().forEach(entry -> {
					builder.header(entry.getKey(), entry.getValue());
				});
			}
			Response r = builder.accept(MediaType.APPLICATION_JSON)
					.post(Entity.entity(user, MediaType.APPLICATION_JSON));

			synchronized (state) {
				r.getHeaders().entrySet().forEach(entry -> {
					if (entry.getKey().toLowerCase().startsWith("x-feeds")) {
						state.headers().put(entry.getKey(), entry.getValue().get(0).toString());
					}
				});
			}

			final Result<String> res;

			if (r.getStatus() == Status.OK.getStatusCode() && r.hasEntity()) {
				// The body is read as plain text rather than as a User; concatenating "" leaves a
				// non-null string unchanged.
				res = new Result<>(r.getStatus(), r.readEntity(String.class) + "");
			} else
				res = new Result<>(r.getStatus());

			sb.append(" -> ").append(res.getCode()).append(":").append(res.getResult());
			Log.Log.fine(sb.toString());
			return res;

		} catch (Exception e) {
			sb.append(" -> ").append(-1).append(" ").append(e.getMessage()).append(" URI:")
					.append(target.getUri().toASCIIString());
			Log.Log.fine(sb.toString());
			if (Log.Log.getLevel().intValue() <= Level.FINEST.intValue()) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				PrintStream ps = new PrintStream(baos);
				e.printStackTrace(ps);
				Log.Log.finest(new String(baos.toByteArray()));
			}

			return new Result<>(-1);
		}
	}

	@Override
	public Result<List<User>> searchUsers(String pattern) {

		final StringBuilder sb = new StringBuilder("[SearchUsers " + serverUrl + "] " + pattern);

		try {
			// The pattern is sent as the "query" parameter of GET /users, with no password.
			Invocation.Builder builder = target.path("/users").queryParam("query", pattern).request();
			synchronized (state) {
				state.headers().entrySet().forEach(entry -> {
					builder.header(entry.getKey(), entry.getValue());
				});
			}
			Response r = builder.accept(MediaType.APPLICATION_JSON).get();

			synchronized (state) {
				r.getHeaders().entrySet().forEach(entry -> {
					if (entry.getKey().toLowerCase().startsWith("x-feeds")) {
						state.headers().put(entry.getKey(), entry.getValue().get(0).toString());
					}

				});
			}
			final Result<List<User>> res;

			if (r.getStatus() == Status.OK.getStatusCode() && r.hasEntity()) {
				// The anonymous GenericType subclass keeps the List<User> type argument available
				// at run time, which a plain List.class would lose to erasure.
				res = new Result<>(r.getStatus(), r.readEntity(new GenericType<List<User>>() {
				}));
			} else
				res = new Result<>(r.getStatus());

			sb.append(" -> ").append(res.getCode()).append(":").append(res.getResult());
			Log.Log.fine(sb.toString());
			return res;

		} catch (Throwable e) {
			// As in getUser, Throwable is caught, so Errors are also reported as -1.
			sb.append(" -> ").append(-1).append(" ").append(e.getMessage()).append(" URI:")
					.append(target.getUri().toASCIIString());
			Log.Log.fine(sb.toString());

			if (Log.Log.getLevel().intValue() <= Level.FINEST.intValue()) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				PrintStream ps = new PrintStream(baos);
				e.printStackTrace(ps);
				Log.Log.finest(new String(baos.toByteArray()));
			}

			return new Result<>(-1);
		}
	}
	

}
