/*
 * Checks user search in one random domain. It creates twenty users, pauses, and searches with the
 * first user's exact name, the single letters "a" and "e", and the string "xpxpxp". It then pauses
 * again and reads every created user back.
 */
package tests.workloads;

import java.util.List;
import java.util.Map;

import sd2223.trab1.api.User;

import tests.Configuration;
import tests.FeedsTestOperations;

import utils.Utils;

public class UsersSearchWorkload extends FeedsTestOperations {

	public UsersSearchWorkload(Configuration config) {
		super(config);
	}

	@Override
	protected void prepare() throws Exception {
		println("Testing SearchUser : " + Utils.arrayToString(config.getRestServers()) + " REST servers ; "
				+ Utils.arrayToString(config.getSoapServers()) + " SOAP servers; "
				+ Utils.arrayToString(config.getExtServers()) + " PROXY servers");

		super.prepare();
	}

	@Override
	protected void execute() throws Exception {
		try {

			// TEST CONSTANTS
			int N_USERS = 20;
			String domain = randomDomain();

			// CREATE USERS
			System.out.println("---------- Creating " + N_USERS + " users");
			Map<String, List<User>> usersMap = generateUsers(N_USERS, domain);
			List<User> users = usersMap.get(domain);
			sleep(true);

			// TEST SEARCHUSERS
			System.out.println("---------- Searching with different patterns");
			// The pattern is the full name of a created user, so at least that user exists in the
			// domain.
			execSearchUsers(domain, users.get(0).getName(), false, -1);
			execSearchUsers(domain, "a", false, -1);
			execSearchUsers(domain, "e", false, -1);
			execSearchUsers(domain, "xpxpxp", false, -1);
			sleep(true);
			
			System.out.println("---------- Checking if no change was made to the database...");
			// Reads all twenty users after the searches, with the same arguments as any other
			// read.
			for (int i = 0; i < N_USERS; i++) {
				execGetUser(domain, users.get(i), false, -1);
			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
