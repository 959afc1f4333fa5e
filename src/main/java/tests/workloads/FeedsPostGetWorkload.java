/*
 * Checks posting and reading feed messages across all domains. It creates ten users per domain and
 * has each post one generated message. After an optional pause it reads every message back by id
 * and every user's feed. It then sends requests with a mismatched user, a negative id, a fixed
 * unregistered-looking name, wrong passwords and a null text. Finally it re-reads every feed. Any
 * exception is printed and rethrown wrapped in a RuntimeException.
 */
package tests.workloads;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import sd2223.trab1.api.Message;
import sd2223.trab1.api.User;

import tests.Configuration;
import tests.FeedsTestOperations;

import utils.Utils;

public class FeedsPostGetWorkload extends FeedsTestOperations {

	/**
	 * When true, execute sleeps between the posting phase and the first reads.
	 */
	boolean waitBeforeRead = true;
	boolean writeToAnyServer = false;

	public FeedsPostGetWorkload(Configuration config) {
		super(config);
	}

	@Override
	protected void prepare() throws Exception {
		println("Testing PostMessage and GetMessage : " + Utils.arrayToString(config.getRestServers()) + " REST servers ; "
				+ Utils.arrayToString(config.getSoapServers()) + " SOAP servers; "
				+ Utils.arrayToString(config.getExtServers()) + " PROXY servers");

		super.prepare();
	}

	@Override
	protected void execute() throws Exception {
		try {

			// SETUP TEST
			// -----------------------------------------------------------------------------------------
			int N_USERS = 10;
			System.out.println("---------- Creating " + N_USERS + " users");

			Map<String, List<User>> users = new HashMap<>();
			for (var domain : getDomainLst()) {
				// The accumulating map is passed in and the result replaces it, so after the loop
				// it holds a list per domain. The later users.get(domain) calls depend on every
				// listed domain having an entry.
				users = generateUsers(users, N_USERS, domain);
			}

			List<Message> messages = new LinkedList<>();
			System.out.println("---------- Creating " + N_USERS + " correct messages in each dpomain");
			for (var domain : getDomainLst()) {
				for (var u : users.get(domain)) {
					Message msg = super.genNewMessage(u.getDomain(), u.getName());
					// The returned message replaces the generated one, so the stored copy is the
					// one whose getId() is used for the reads below.
					msg = super.execPostMessage(domain, u.fullName(), u.getPwd(), msg, false, false,
							false);
					messages.add(msg);
				}
			}
			if (waitBeforeRead)
				sleep(true);

			// TEST POSTMESSAGE AND GETMESSAGE
			// -----------------------------------------------------------------------------------------

			System.out.println("---------- Getting individual messages correctly");
			messages.forEach(m -> {
				// The reader address is rebuilt as user@domain from the message's own fields, so
				// each read goes to the author's domain.
				super.execGetMessage(m.getDomain(), m.getUser() + "@" + m.getDomain(),
						m.getId(), false, false, false);
			});

			System.out.println("---------- Getting feeds correctly");
			for (var domain : getDomainLst()) {
				for (var u : users.get(domain)) {
					super.execGetMessages(domain, u.fullName(), 0L, false, false, false);
				}
			}

			System.out.println("---------- Getting messages incorrectly");
			String domain = super.randomDomain();
			Message m = messages.get(0);
			User wrongUser = null;

			String wrongDomain = super.randomDomain(domain);
			Iterator<User> it = users.get(wrongDomain).iterator();
			// Picks the first user in wrongDomain whose name differs from the author of
			// messages.get(0). If every name matches, wrongUser ends as the last one visited. If
			// the list is empty it stays null, and the next call throws NullPointerException,
			// which the catch wraps.
			while (it.hasNext()) {
				wrongUser = it.next();
				if (!wrongUser.getName().equals(m.getUser())) {
					break;
				}
			}

			// Asks for message 0 with its real domain and id, but as a different user.
			super.execGetMessage(m.getDomain(), wrongUser.fullName(), m.getId(), false, false, false);
			// Uses the negated current time as the message id, e.g. -1700000000000, a negative
			// number.
			super.execGetMessage(wrongUser.getDomain(), wrongUser.fullName(), -System.currentTimeMillis(), false, false, false);

			System.out.println("---------- Getting feeds incorrectly");
			super.execGetMessages(domain, "ronaldo@" + domain, 0L, false, false, false);

			System.out.println("---------- Sending invalid messages");
			Message msg = super.genNewMessage(wrongUser.getDomain(), wrongUser.getName());
			super.execPostMessage(wrongUser.getDomain(), wrongUser.fullName(), "wrongpwd",
					msg, false, false, false);

			super.execPostMessage(wrongUser.getDomain(), "ronaldo@" + domain, "wrongpwd",
					msg, false, false, false);

			// Reuses the same message object with correct credentials, so the null text is the
			// only difference from a valid post.
			msg.setText(null);
			super.execPostMessage(wrongUser.getDomain(), wrongUser.fullName(), wrongUser.getPwd(),
					msg, false, false, false);

			System.out.println("---------- Getting feeds (to check if no new messages were created)");
			// Repeats the full feed read after the invalid posts.
			for (var dom : getDomainLst()) {
				for (var u : users.get(dom)) {
					super.execGetMessages(u.getDomain(), u.fullName(), 0L, false, false, false);
				}
			}

		} catch (Exception e) {
			// The stack trace is printed before wrapping, so the original cause is visible even if
			// the caller only reports the RuntimeException.
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
}
