/*
 * Wraps each feeds operation in a call through a cached JAX-WS port and turns the outcome into a
 * Result with a status code. getClient builds the port lazily, probing the WSDL URL with timeouts
 * first, and keeps it until resetConnection sets the flag that makes the next call rebuild it. run
 * logs each call with passwords shown as ****. It maps a missing port or a transport error to -1
 * and a FeedsException to 400.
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

import sd2223.trab1.api.Message;

import tests.BaseTest;

import tp1.Result;
import tp1.api.service.soap.FeedsException;
import tp1.api.service.soap.SoapFeeds;
import tp1.clt.FeedsServiceClt;

import utils.Log;

/**
 * SOAP client for the feeds service, built as SOAPUserServiceClt is. Results use 200 for a value,
 * 204 for an operation with none (as the REST service answers), 400 on FeedsException and -1 when
 * no call was possible.
 */
public class SOAPFeedsServiceClt implements FeedsServiceClt {

	/**
	 * These are milliseconds, computed once when the class loads. With the default timeout of 10
	 * the value is 40000, and a later change of BaseTest.timeout is not seen.
	 */
	private final static int CONNECTION_TIMEOUT = 1 * BaseTest.timeout * 4000;
	private final static int REPLY_TIMEOUT = 1 * 4000 * BaseTest.timeout;

	private static final String FEEDS_WSDL = "/feeds/?wsdl";

	/**
	 * Lets run() take each operation as a lambda that may throw the service's checked exception.
	 */
	interface SoapCall<T> {
		T call(SoapFeeds feeds) throws FeedsException;
	}

	SoapFeeds feeds = null;
	String serverUrl;
	boolean tls;
	boolean reset;

	public SOAPFeedsServiceClt(String serverUrl, boolean tls) {
		this.serverUrl = serverUrl;
		this.tls = tls;
	}

	@Override
	public void resetConnection() {
		synchronized (this) {
			reset = true;
		}
	}

	/**
	 * Returns null when the WSDL cannot be fetched or the port cannot be made.
	 */
	private SoapFeeds getClient() {
		// Only the check and the clearing of the cached port happen under the lock; the port
		// itself is built outside it.
		synchronized (this) {
			if (reset || feeds == null) {
				this.feeds = null;
				this.reset = false;
			} else {
				return feeds;
			}
		}

		try {
			QName QNAME = new QName(SoapFeeds.NAMESPACE, SoapFeeds.NAME);
			URL url = new URL(serverUrl + FEEDS_WSDL);
			// Opening the WSDL with connect and read timeouts first makes an unreachable server
			// fail here within CONNECTION_TIMEOUT, before Service.create fetches the WSDL again.
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(CONNECTION_TIMEOUT);
			conn.setReadTimeout(CONNECTION_TIMEOUT);
			conn.connect();
			conn.getInputStream().close();
			Service service = Service.create(url, QNAME);
			// Through its request context, the port gets the JAX-WS reference implementation's
			// connect and request timeouts, in milliseconds.
			feeds = service.getPort(SoapFeeds.class);
			((BindingProvider) feeds).getRequestContext().put("com.sun.xml.ws.connect.timeout", CONNECTION_TIMEOUT);
			((BindingProvider) feeds).getRequestContext().put("com.sun.xml.ws.request.timeout", REPLY_TIMEOUT);
		} catch (Exception wse) {
			logTrace(wse);
			return null;
		}
		return feeds;
	}

	private void logTrace(Exception e) {
		// The stack trace is rendered into a string only when the logger is at FINEST or finer,
		// such as ALL.
		if (Log.Log.getLevel().intValue() <= Level.FINEST.intValue()) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(baos);
			e.printStackTrace(ps);
			ps.flush();
			Log.Log.finest(new String(baos.toByteArray()));
		}
	}

	/**
	 * Runs one operation; okCode is the code of its success.
	 */
	private <T> Result<T> run(String label, int okCode, SoapCall<T> op) {
		final StringBuilder sb = new StringBuilder("[" + label + " SOAP] ");
		try {
			final SoapFeeds soapFeeds = getClient();
			if (soapFeeds == null) {
				sb.append(" -> ").append(-1).append(" ").append("Cannot connect to server").append(" URI:").append(serverUrl + FEEDS_WSDL);
				Log.Log.fine(sb.toString());
				return new Result<>(-1);
			}
			try {
				// Void operations return null from their lambda, so their Result holds the 204
				// code and a null value.
				Result<T> res = new Result<>(okCode, op.call(soapFeeds));
				sb.append(" -> ").append("OK").append(":").append(res.getResult());
				Log.Log.fine(sb.toString());
				return res;
			} catch (FeedsException e) {
				sb.append(" -> ").append("-1").append(" ").append(e.getMessage()).append(" URI:").append(serverUrl + FEEDS_WSDL);
				Log.Log.fine(sb.toString());
				logTrace(e);
				return new Result<>(400);
			}
		} catch (Exception e) {
			// Anything else, such as a transport failure of the port, counts as no call made and
			// gives -1.
			sb.append(" -> ").append(-1).append(" ").append(e.getMessage()).append(" URI:").append(serverUrl + FEEDS_WSDL);
			Log.Log.fine(sb.toString());
			logTrace(e);
			return new Result<>(-1);
		}
	}

	@Override
	public Result<Long> postMessage(String user, String pwd, Message msg) {
		return run("PostMessage " + user + ", ****, " + msg, 200, f -> f.postMessage(user, pwd, msg));
	}

	@Override
	public Result<Void> removeFromPersonalFeed(String user, long mid, String pwd) {
		return run("RemoveFromPersonalFeed " + user + ", " + mid + ", ****", 204, f -> {
			f.removeFromPersonalFeed(user, mid, pwd);
			return null;
		});
	}

	@Override
	public Result<Message> getMessage(String user, long mid) {
		return run("GetMessage " + user + ", " + mid, 200, f -> f.getMessage(user, mid));
	}

	@Override
	public Result<List<Message>> getMessages(String user, long time) {
		return run("GetMessages " + user + ", " + time, 200, f -> f.getMessages(user, time));
	}

	@Override
	public Result<Void> subUser(String user, String userSub, String pwd) {
		return run("SubUser " + user + ", " + userSub + ", ****", 204, f -> {
			f.subUser(user, userSub, pwd);
			return null;
		});
	}

	@Override
	public Result<Void> unsubscribeUser(String user, String userSub, String pwd) {
		return run("UnsubscribeUser " + user + ", " + userSub + ", ****", 204, f -> {
			f.unsubscribeUser(user, userSub, pwd);
			return null;
		});
	}

	@Override
	public Result<List<String>> listSubs(String user) {
		return run("ListSubs " + user, 200, f -> f.listSubs(user));
	}
}
