/*
 * Wraps the users SOAP endpoint as a UserServiceClt, mapping each remote call to a Result: 200
 * with the returned value, 400 when the service throws UsersException, and -1 when no stub can be
 * built or any other exception occurs. The stub is created lazily by getClient from the server's
 * WSDL and cached until resetConnection raises a flag, after which the next call rebuilds it.
 * Every operation first calls getClient, then invokes the stub, and logs one FINE line with the
 * password masked, adding a stack trace only at FINEST.
 */
package tp1.clt.soap;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.logging.Level;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;

import sd2223.trab1.api.User;

import tests.BaseTest;

import tp1.Result;
import tp1.api.service.soap.SoapUsers;
import tp1.api.service.soap.UsersException;
import tp1.clt.UserServiceClt;

import utils.Log;

public class SOAPUserServiceClt implements UserServiceClt {

	/**
	 * Both timeouts are BaseTest.timeout times 4000 milliseconds, so a timeout of 10 gives 40000
	 * ms; the factor 1 leaves the value unchanged.
	 */
	private final static int CONNECTION_TIMEOUT = 1 * BaseTest.timeout * 4000;
	private final static int REPLY_TIMEOUT = 1 * 4000 * BaseTest.timeout;

	private static final String USERS_WSDL = "/users/?wsdl";

	/**
	 * Cached stub; null means it has not been built yet or was dropped for a rebuild.
	 */
	SoapUsers users = null;
	String serverUrl;
	boolean tls;
	/**
	 * Set by resetConnection and cleared by getClient, always while holding this object's monitor.
	 */
	boolean reset;

	public SOAPUserServiceClt(String serverUrl, boolean tls) {
		this.serverUrl = serverUrl;
		this.tls = tls;
		// Leaving the stub null defers the WSDL fetch to the first operation, so constructing the
		// client never contacts the server.
		this.users = null; // Avoid getting the client if not used
	}

	@Override
	public void resetConnection() {
		// Only marks the stub stale; nothing is closed here, and the rebuild happens on the next
		// getClient.
		synchronized (this) {
			reset = true;
		}
	}

	private SoapUsers getClient() {
		synchronized (this) {
			// When a rebuild is due, the cached stub is dropped and the flag cleared under the
			// lock; the build itself then runs outside the lock, so a slow network does not block
			// resetConnection.
			if (reset || users == null) {
				this.users = null;
				this.reset = false;
			} else {
				return users;
			}
		}

		try {
			// The namespace and local name must match the service element in the published WSDL,
			// or Service.create cannot find the service.
			QName QNAME = new QName("http://sd2122", "users");
			URL url = new URL(serverUrl + USERS_WSDL);
			// Opening the WSDL with explicit timeouts makes an unreachable server fail within
			// CONNECTION_TIMEOUT here, before Service.create fetches the same document on its own.
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(CONNECTION_TIMEOUT);
			conn.setReadTimeout(CONNECTION_TIMEOUT);
			// check that the WSDL is reachable within the timeout
			conn.connect();
			conn.getInputStream().close();
			Service service = Service.create(url, QNAME);
			// The two request-context keys that follow are JAX-WS reference implementation
			// properties bounding the connect and reply times of every later call on this stub.
			users = service.getPort(SoapUsers.class);
			((BindingProvider) users).getRequestContext().put("com.sun.xml.ws.connect.timeout", CONNECTION_TIMEOUT);
			((BindingProvider) users).getRequestContext().put("com.sun.xml.ws.request.timeout", REPLY_TIMEOUT);

		} catch (Exception wse) {
			// Any failure, including a timeout on the probe, returns null, which each operation
			// reports as -1.
			if (Log.Log.getLevel().intValue() <= Level.FINEST.intValue()) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				PrintStream ps = new PrintStream(baos);
				wse.printStackTrace(ps);
				// Flushing ensures the whole trace written to the PrintStream is in the byte
				// buffer before it is logged.
				ps.flush();
				Log.Log.finest(new String(baos.toByteArray()));
			}
			return null;
		}
		return users;
	}

	@Override
	public Result<String> createUser(User newUser) {
		final StringBuilder sb = new StringBuilder("[CreateUser SOAP] " + newUser);

		try {
			// On the first call or after a reset this may block for up to the WSDL timeouts.
			final SoapUsers soapUsers = getClient();
			Result<String> res;
			// A null stub means the WSDL could not be reached or read, so no remote call is
			// attempted.
			if (soapUsers == null) {
				sb.append(" -> ").append(-1).append(" ").append("Cannot connect to server").append(" URI:").append(serverUrl + USERS_WSDL);
				Log.Log.fine(sb.toString());
				return new Result<>(-1);
			}
			try {
				String r = soapUsers.createUser(newUser);
				// The stub returns only the value, so the 200 is set here rather than taken from
				// the transport.
				res = new Result<>(200, r);
				sb.append(" -> ").append("OK").append(":").append(res.getResult());
				Log.Log.fine(sb.toString());
			} catch (UsersException e) {
				// Every UsersException maps to 400 whatever the service-side reason, and the
				// result stays unset.
				res = new Result<>(400);
				sb.append(" -> ").append("-1").append(" ").append(e.getMessage()).append(" URI:")
						.append(serverUrl + USERS_WSDL);
				Log.Log.fine(sb.toString());
				if (Log.Log.getLevel().intValue() <= Level.FINEST.intValue()) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					PrintStream ps = new PrintStream(baos);
					e.printStackTrace(ps);
					ps.flush();
					Log.Log.finest(new String(baos.toByteArray()));
				}
			}
			return res;
		} catch (Exception e) {
			// Other exceptions, such as transport failures raised by the stub, give -1 just like
			// an unreachable server.
			sb.append(" -> ").append(-1).append(" ").append(e.getMessage()).append(" URI:")
					.append(serverUrl + USERS_WSDL);
			Log.Log.fine(sb.toString());
			if (Log.Log.getLevel().intValue() <= Level.FINEST.intValue()) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				PrintStream ps = new PrintStream(baos);
				e.printStackTrace(ps);
				ps.flush();
				Log.Log.finest(new String(baos.toByteArray()));
			}
			return new Result<>(-1);
		}
	}

	@Override
	public Result<User> getUser(String userId, String password) {
		final StringBuilder sb = new StringBuilder("[GetUser SOAP] " + userId + ", " + "****");

		try {
			final SoapUsers soapUsers = getClient();
			Result<User> res;
			if (soapUsers == null) {
				sb.append(" -> ").append(-1).append(" ").append("Cannot connect to server").append(" URI:").append(serverUrl + USERS_WSDL);
				Log.Log.fine(sb.toString());
				return new Result<>(-1);
			}
			try {
				// The password is passed to the service as an ordinary argument; only the log line
				// masks it.
				User r = soapUsers.getUser(userId, password);
				res = new Result<>(200, r);
				sb.append(" -> ").append("OK").append(":").append(res.getResult());
				Log.Log.fine(sb.toString());
			} catch (UsersException e) {
				res = new Result<>(400);
				sb.append(" -> ").append("-1").append(" ").append(e.getMessage()).append(" URI:")
						.append(serverUrl + USERS_WSDL);
				Log.Log.fine(sb.toString());
				if (Log.Log.getLevel().intValue() <= Level.FINEST.intValue()) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					PrintStream ps = new PrintStream(baos);
					e.printStackTrace(ps);
					ps.flush();
					Log.Log.finest(new String(baos.toByteArray()));
				}
			}
			return res;
		} catch (Exception e) {
			sb.append(" -> ").append(-1).append(" ").append(e.getMessage()).append(" URI:")
					.append(serverUrl + USERS_WSDL);
			Log.Log.fine(sb.toString());
			if (Log.Log.getLevel().intValue() <= Level.FINEST.intValue()) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				PrintStream ps = new PrintStream(baos);
				e.printStackTrace(ps);
				ps.flush();
				Log.Log.finest(new String(baos.toByteArray()));
			}
			return new Result<>(-1);
		}
	}

	@Override
	public Result<User> updateUser(String userId, String password, User user) {
		final StringBuilder sb = new StringBuilder("[UpdateUser SOAP] " + userId + ", " + "****" + ", " + user);

		try {
			final SoapUsers soapUsers = getClient();
			Result<User> res;
			if (soapUsers == null) {
				sb.append(" -> ").append(-1).append(" ").append("Cannot connect to server").append(" URI:").append(serverUrl + USERS_WSDL);
				Log.Log.fine(sb.toString());
				return new Result<>(-1);
			}
			try {
				// Whatever user the service returns becomes the result, with code 200.
				User r = soapUsers.updateUser(userId, password, user);
				res = new Result<>(200, r);
				sb.append(" -> ").append("OK").append(":").append(res.getResult());
				Log.Log.fine(sb.toString());
			} catch (UsersException e) {
				res = new Result<>(400);
				sb.append(" -> ").append("-1").append(" ").append(e.getMessage()).append(" URI:")
						.append(serverUrl + USERS_WSDL);
				Log.Log.fine(sb.toString());
				if (Log.Log.getLevel().intValue() <= Level.FINEST.intValue()) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					PrintStream ps = new PrintStream(baos);
					e.printStackTrace(ps);
					ps.flush();
					Log.Log.finest(new String(baos.toByteArray()));
				}
			}
			return res;
		} catch (Exception e) {
			sb.append(" -> ").append(-1).append(" ").append(e.getMessage()).append(" URI:")
					.append(serverUrl + USERS_WSDL);
			Log.Log.fine(sb.toString());
			if (Log.Log.getLevel().intValue() <= Level.FINEST.intValue()) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				PrintStream ps = new PrintStream(baos);
				e.printStackTrace(ps);
				ps.flush();
				Log.Log.finest(new String(baos.toByteArray()));
			}
			return new Result<>(-1);
		}
	}

	@Override
	public Result<User> deleteUser(String userId, String password) {
		final StringBuilder sb = new StringBuilder("[DeleteUser SOAP] " + userId + ", " + "****");

		try {
			final SoapUsers soapUsers = getClient();
			Result<User> res;
			if (soapUsers == null) {
				sb.append(" -> ").append(-1).append(" ").append("Cannot connect to server").append(" URI:").append(serverUrl + USERS_WSDL);
				Log.Log.fine(sb.toString());
				return new Result<>(-1);
			}
			try {
				// A normal return from the stub gives 200 with the returned user as the result.
				User r = soapUsers.deleteUser(userId, password);
				res = new Result<>(200, r);
				sb.append(" -> ").append("OK").append(":").append(res.getResult());
				Log.Log.fine(sb.toString());
			} catch (UsersException e) {
				res = new Result<>(400);
				sb.append(" -> ").append("-1").append(" ").append(e.getMessage()).append(" URI:")
						.append(serverUrl + USERS_WSDL);
				Log.Log.fine(sb.toString());
				if (Log.Log.getLevel().intValue() <= Level.FINEST.intValue()) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					PrintStream ps = new PrintStream(baos);
					e.printStackTrace(ps);
					ps.flush();
					Log.Log.finest(new String(baos.toByteArray()));
				}
			}
			return res;
		} catch (Exception e) {
			sb.append(" -> ").append(-1).append(" ").append(e.getMessage()).append(" URI:")
					.append(serverUrl + USERS_WSDL);
			Log.Log.fine(sb.toString());
			if (Log.Log.getLevel().intValue() <= Level.FINEST.intValue()) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				PrintStream ps = new PrintStream(baos);
				e.printStackTrace(ps);
				ps.flush();
				Log.Log.finest(new String(baos.toByteArray()));
			}
			return new Result<>(-1);
		}
	}

	@Override
	public Result<List<User>> searchUsers(String pattern) {
		final StringBuilder sb = new StringBuilder("[SearchUsers SOAP] " + pattern);

		try {
			final SoapUsers soapUsers = getClient();
			Result<List<User>> res;
			if (soapUsers == null) {
				sb.append(" -> ").append(-1).append(" ").append("Cannot connect to server").append(" URI:").append(serverUrl + USERS_WSDL);
				Log.Log.fine(sb.toString());
				return new Result<>(-1);
			}
			try {
				// The list from the service is stored as returned, so an empty list still gives
				// 200.
				List<User> r = soapUsers.searchUsers(pattern);
				res = new Result<>(200, r);
				sb.append(" -> ").append("OK").append(":").append(res.getResult());
				Log.Log.fine(sb.toString());
			} catch (UsersException e) {
				res = new Result<>(400);
				sb.append(" -> ").append("-1").append(" ").append(e.getMessage()).append(" URI:")
						.append(serverUrl + USERS_WSDL);
				Log.Log.fine(sb.toString());
				if (Log.Log.getLevel().intValue() <= Level.FINEST.intValue()) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					PrintStream ps = new PrintStream(baos);
					e.printStackTrace(ps);
					ps.flush();
					Log.Log.finest(new String(baos.toByteArray()));
				}
			}
			return res;
		} catch (Exception e) {
			sb.append(" -> ").append(-1).append(" ").append(e.getMessage()).append(" URI:")
					.append(serverUrl + USERS_WSDL);
			Log.Log.fine(sb.toString());
			if (Log.Log.getLevel().intValue() <= Level.FINEST.intValue()) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				PrintStream ps = new PrintStream(baos);
				e.printStackTrace(ps);
				ps.flush();
				Log.Log.finest(new String(baos.toByteArray()));
			}
			return new Result<>(-1);
		}

	}

}
