/*
 * Checks user updates in one random domain. It creates five users and changes user 0's password
 * and user 1's display name. It sends an empty change set for user 2, pauses, and reads all three
 * back. It then tries updates with a wrong password, for a user never posted, and to rename user
 * 4. Each of these error targets is read back afterwards.
 */
package tests.workloads;

import java.util.List;
import java.util.Map;

import sd2223.trab1.api.User;

import tests.Configuration;
import tests.FeedsTestOperations;

import utils.Utils;

public class UsersPutWorkload extends FeedsTestOperations {

	public UsersPutWorkload(Configuration config) {
		super(config);
	}

	@Override
	protected void prepare() throws Exception {
		println("Testing UpdateUser : " + Utils.arrayToString(config.getRestServers()) + " REST servers ; "
				+ Utils.arrayToString(config.getSoapServers()) + " SOAP servers; "
				+ Utils.arrayToString(config.getExtServers()) + " PROXY servers");

		super.prepare();
	}

	@Override
	protected void execute() throws Exception {
		try {

			// TEST CONSTANTS
			int N_USERS = 5;
			String domain = randomDomain();

			// CREATE USERS
			System.out.println("---------- Creating " + N_USERS + " users");
			Map<String, List<User>> usersMap = generateUsers(N_USERS, domain);
			List<User> users = usersMap.get(domain);
			sleep(true);

			// TEST PUTUSER
			// ----------------------------------------------------------------------------------------------------------
			System.out.println("---------- Updating users correctly");

			// change user password
			var passwordUser = users.get(0);
			String oldPass = passwordUser.getPwd();
			// The local copy is updated before the call, so the later execGetUser checks against
			// the new password "ola123".
			passwordUser.setPwd("ola123");

			// changes carries only the new password; the other fields are left at their defaults,
			// and the request authenticates with oldPass.
			User changes = new User();
			changes.setPwd(passwordUser.getPwd());

			execPutUser(domain, passwordUser.getName(), oldPass, changes, false);

			// changing display name
			var displayUser = users.get(1);
			// The local display name is set to the same value sent in changes, so the read-back
			// compares against the updated name.
			displayUser.setDisplayName("Mr. Changed");

			changes = new User();
			changes.setDisplayName("Mr. Changed");

			execPutUser(domain, displayUser.getName(), displayUser.getPwd(), changes, false);

			// no changes
			var noOp = users.get(2);
			// A default User with no fields set, so this update sends no change.
			changes = new User();

			execPutUser(domain, noOp.getName(), noOp.getPwd(), changes, false);
			sleep(true);

			System.out.println("---------- Checking if changes were effective");

			// The three users are read back after the sleep using the locally updated objects.
			execGetUser(domain, passwordUser, false, -1);
			execGetUser(domain, displayUser, false, -1);
			execGetUser(domain, noOp, false, -1);

			// ERROR CASES ----------------------------------------------------------------------------

			System.out.println("---------- Updating users incorrectly");

			// wrong password
			var wrongPass = users.get(3);
			changes = new User();
			changes.setDisplayName("Mr NoOp");

			// Uses a fixed wrong password; the local wrongPass object is left unchanged for the
			// later check.
			execPutUser(domain, wrongPass.getName(), "12345", changes, false);

			// not registered
			var notRegistered = genNewUser(domain);
			changes = new User();
			changes.setDisplayName("Invisible");
			execPutUser(domain, notRegistered.getName(), notRegistered.getPwd(), changes, false);

			// change name
			var changeName = users.get(4);
			changes = new User();
			// Only the name field is set in changes, while the path still uses the user's current
			// name.
			changes.setName("Pedro");
			execPutUser(domain, changeName.getName(), changeName.getPwd(), changes, false);

			System.out.println("---------- Checking if no invalid updates were made...");

			// These reads use the original local objects, since none of the error cases changed
			// them.
			execGetUser(domain, wrongPass, false);
			execGetUser(domain, notRegistered, false);
			execGetUser(domain, changeName, false);

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
