/*
 * Checks user creation and lookup in one random domain. It creates five users, pauses and reads
 * each back. It then reads a generated but never-posted user and user 0 with an empty, null and
 * wrong password. Last, it posts a series of invalid users, each followed by a get of the same
 * user.
 */
package tests.workloads;

import java.util.List;
import java.util.Map;

import sd2223.trab1.api.User;

import tests.Configuration;
import tests.FeedsTestOperations;

import utils.Utils;

public class UsersPostGetWorkload extends FeedsTestOperations {

	public UsersPostGetWorkload(Configuration config) {
		super(config);
	}

	@Override
	protected void prepare() throws Exception {
		println("Testing CreateUser and GetUser : " + Utils.arrayToString(config.getRestServers()) + " REST servers ; "
				+ Utils.arrayToString(config.getSoapServers()) + " SOAP servers; "
				+ Utils.arrayToString(config.getExtServers()) + " PROXY servers");

		super.prepare();
	}

	@Override
	protected void execute() throws Exception {
		try {

			// TEST CONSTANTS
			// -----------------------------------------------------------
			int N_USERS = 5;
			String domain = randomDomain();

			// CREATE USERS
			// ---------------------------------------------------------------------------------------------------
			System.out.println("---------- Creating " + N_USERS + " users");
			// The returned map is keyed by domain, so the created users are reached through
			// users.get(domain).
			Map<String, List<User>> users = generateUsers(N_USERS, domain);
			sleep(true);

			// TEST CREATEUSER AND GETUSER
			// ---------------------------------------------------------------------------
			System.out.println("---------- Getting " + N_USERS + " users");
			var lst = users.get(domain);
			for (int i = 0; i < N_USERS; ++i) {
				// Each created user is read back with its own stored credentials.
				execGetUser(domain, lst.get(i), false, -1);
			}

			// ERROR CASES ----------------------------------------------------------------------------------------------------

			// get non existing user
			System.out.println("---------- Getting invalid users");
			// genNewUser builds a user locally; it is never posted here, so this lookup targets an
			// account that was not created by this workload.
			execGetUser(domain, genNewUser(domain), false);

			// invalid password ""
			var u = users.get(domain).get(0);
			execGetUser(domain, u.getName(), "", false);

			// invalid password null
			execGetUser(domain, u.getName(), null, false);

			// wrong password
			execGetUser(domain, u.getName(), "12345", false);

			System.out.println("---------- Creating invalid users");

			// already registered user
			u = users.get(domain).get(0);
			// Posts user 0 a second time, although it was already created by generateUsers.
			execPostUser(domain, u, false);
			execGetUser(domain, u, false);

			// invalid password ""
			u = genNewUser(domain);
			// Each invalid case starts from a fresh generated user and changes exactly one field,
			// so that field is the only thing different from a valid request.
			u.setPwd("");
			execPostUser(domain, u, false);
			execGetUser(domain, u, false);

			// invalid password null
			u = genNewUser(domain);
			u.setPwd(null);
			execPostUser(domain, u, false);
			execGetUser(domain, u, false);

			// invalid domain null
			u = genNewUser(domain);
			// The domain field is nulled on the user object, while the request itself still goes
			// to domain.
			u.setDomain(null);
			execPostUser(domain, u, false);
			execGetUser(domain, u, false);

			// invalid display name null
			u = genNewUser(domain);
			u.setDisplayName(null);
			execPostUser(domain, u, false);
			execGetUser(domain, u, false);

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
