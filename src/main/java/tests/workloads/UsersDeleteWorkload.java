/*
 * Checks user deletion in one randomly chosen domain. It creates ten users, deletes the last five
 * and reads those five back. It then tries four deletes with a wrong password, an unknown name, an
 * empty password and a null password. It finishes by reading back the five users that were not
 * deleted.
 */
package tests.workloads;

import java.util.List;
import java.util.Map;

import sd2223.trab1.api.User;

import tests.Configuration;
import tests.FeedsTestOperations;

import utils.Utils;

public class UsersDeleteWorkload extends FeedsTestOperations {

	public UsersDeleteWorkload(Configuration config) {
		super(config);
	}

	@Override
	protected void prepare() throws Exception {
		println("Testing DeleteUser : " + Utils.arrayToString(config.getRestServers()) + " REST servers ; "
				+ Utils.arrayToString(config.getSoapServers()) + " SOAP servers; "
				+ Utils.arrayToString(config.getExtServers()) + " PROXY servers");

		super.prepare();
	}

	@Override
	protected void execute() throws Exception {
		try {

			// TEST CONSTANTS
			int N_USERS = 10;
			int N_DELETE = 5;
			String domain = randomDomain();

			// CREATE USERS
			System.out.println("---------- Creating " + N_USERS + " users");
			Map<String, List<User>> usersMap = generateUsers(N_USERS, domain);
			List<User> users = usersMap.get(domain);
			sleep(true);

			// TEST DELETEUSER
			// ----------------------------------------------------------------------------------

			System.out.println("---------- Deleting " + N_DELETE + " correctly");

			// With N_USERS 10 and N_DELETE 5 this deletes indices 5 to 9, leaving indices 0 to 4
			// for the error cases below.
			for (int i = N_USERS - N_DELETE; i < N_USERS; ++i) {
				execDeleteUser(domain, users.get(i), false);
			}
			sleep(true);

			System.out.println("---------- Checking if deletes were effective");

			for (int i = N_USERS - N_DELETE; i < N_USERS; ++i) {
				// Reads each deleted user again after the sleep.
				execGetUser(domain, users.get(i), false, -1);
			}

			// ERROR CASES ----------------------------------------------------------------------------

			System.out.println("---------- Deleting users incorrectly");

			// wrong password
			execDeleteUser(domain, users.get(0).getName(), "12345", false);

			// wrong user
			execDeleteUser(domain, "pedro", users.get(1).getPwd(), false);

			// invalid password ""
			execDeleteUser(domain, users.get(2).getName(), "", false);

			// invalid password null
			execDeleteUser(domain, users.get(4).getName(), null, false);
			sleep(true);

			System.out.println("---------- Checking if no invalid deletes were made...");

			// Indices 0 to 4 must still be readable, including those hit by the invalid deletes
			// above.
			for (int i = 0; i < N_USERS - N_DELETE; ++i) {
				execGetUser(domain, users.get(i), false, -1);
			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
