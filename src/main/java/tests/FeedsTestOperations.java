/*
 * Generates random users, registers them in a domain through the inherited exec helpers, and
 * returns them grouped in a map from domain to user list; it also picks random entries out of maps
 * of that shape. Every short generateUsers overload fills in defaults and delegates to the
 * seven-argument version. The defaults are no prior map, no get before the post, a single post,
 * parallelism taken from config, a random domain when none is given and a replication value of 0.
 * getOne and randomUser read the maps that the generators return.
 */
package tests;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

import sd2223.trab1.api.User;

import utils.Lock;
import utils.Loop;

public class FeedsTestOperations extends FeedsTest {

	public FeedsTestOperations(Configuration config) {
		super(config);
	}

	protected Map<String, List<User>> generateUsers(int numUsers) {
		return generateUsers(null, numUsers, false, false, config.isParallel(), randomDomain(), 0);
	}

	protected Map<String, List<User>> generateUsers(int numUsers, int dfltRep) {
		return generateUsers(null, numUsers, false, false, config.isParallel(), randomDomain(), dfltRep);
	}
	
	protected Map<String, List<User>> generateUsers(Map<String, List<User>> maps, int numUsers, int dfltRep) {
		return generateUsers(maps, numUsers, false, false, config.isParallel(), randomDomain(), dfltRep);
	}

	protected Map<String, List<User>> generateUsers(Map<String, List<User>> maps, int numUsers, String domain, int dfltRep) {
		return generateUsers(maps, numUsers, false, false, config.isParallel(), domain, dfltRep);
	}

	protected Map<String, List<User>> generateUsers(int numUsers, String domain) {
		return generateUsers(null, numUsers, false, false, config.isParallel(), domain, 0);
	}

	protected Map<String, List<User>> generateUsers(Map<String, List<User>> maps, int numUsers, String domain) {
		return generateUsers(maps, numUsers, false, false, config.isParallel(), domain, 0);
	}

	protected Map<String, List<User>> generateUsers(int numUsers, String domain, int dfltRep) {
		return generateUsers(null, numUsers, false, false, config.isParallel(), domain, dfltRep);
	}

	protected Map<String, List<User>> generateUsers(int numUsers, boolean getBefore, boolean createTwice) {
		return generateUsers(null, numUsers, getBefore, createTwice, config.isParallel(), randomDomain(), 0);
	}

	protected Map<String, List<User>> generateUsers(int numUsers, boolean getBefore, boolean createTwice, int dfltRep) {
		return generateUsers(null, numUsers, getBefore, createTwice, config.isParallel(), randomDomain(), dfltRep);
	}

	protected <T> Pair<String, T> getOne(Map<String, List<T>> map) {
		return getOne(map, null);
	}

	protected <T> Pair<String, T> getOne(Map<String, List<T>> map, String key) {
		return getOne(map, key, null);
	}

	/**
	 * Returns null for an empty map, for a key that is not present, and when no candidate list
	 * yields a pick, so callers must handle null.
	 */
	protected <T> Pair<String, T> getOne(Map<String, List<T>> map, String key, T excluding) {
		if (map.size() == 0)
			return null;
		// With no key, domains are tried in an order shuffled with rg, and the first one that
		// gives a non-null pick wins; a domain for which randomFrom gives null is passed over.
		if (key == null) {
			List<String> keys = new ArrayList<String>(map.keySet());
			Collections.shuffle(keys, rg);
			for (String d : keys) {
				Pair<String, T> el = getOne(map, d, excluding);
				if (el != null) {
					return el;
				}
			}
			return null;
		} else if (map.containsKey(key)) {
			var el = randomFrom(map.get(key), excluding);
			if (el != null)
				return new ImmutablePair<String, T>(key, el);
			else
				return null;
		} else {
			return null;
		}
	}

	protected Map<String, List<User>> generateUsersUnique(int numUsers, boolean parallel, String domain, int dfltRep) {
		// Users are keyed by name, so a generated user whose name is already present replaces the
		// earlier one and does not count toward numUsers; the loop stops once numUsers distinct
		// names exist.
		Map<String, User> users = new HashMap<String, User>();
		while (users.size() < numUsers) {
			var u = genNewUser(domain);
			users.put(u.getName(), u);
		}
		// Posting starts only after the whole set is built, so each name is posted once.
		Loop.items(users.values(), true).forEach(u -> {
			execPostUser(domain, u, false, dfltRep);
		});

		Map<String, List<User>> result = new HashMap<>();
		result.put(domain, new ArrayList<>(users.values()));
		return result;
	}

	protected Map<String, List<User>> generateUsers(Map<String, List<User>> result0, int numUsers, boolean getBefore,
			boolean createTwice, boolean parallel, String domain, int dfltRep) {
		// A CopyOnWriteArrayList lets the loop body add users concurrently when it runs in
		// parallel.
		Collection<User> users = new CopyOnWriteArrayList<User>();

		Loop.times(numUsers, parallel).forEach(() -> {
			var u = genNewUser(domain);
			// The Lock keyed by the user name is held across the optional get and the posts, and
			// it is released when the try block ends.
			try (Lock l = new Lock(u.getName())) {
				if (getBefore) {
					execGetUser(domain, u, false);
				}
				execPostUser(domain, u, false, dfltRep);
				if (createTwice) {
					execPostUser(domain, u, false, dfltRep);
				}
				users.add(u);
			}
		});
		// A map that is passed in is updated and returned rather than copied, and any list already
		// under the same domain is replaced, not extended. For example, a map holding 3 users
		// under d, called with 2 users for d, ends with d mapped to those 2.
		Map<String, List<User>> result = result0;
		if (result == null)
			result = new HashMap<>();
		result.put(domain, new ArrayList<User>(users));
		return result;
	}
	
	protected Pair<String,User> randomUser( Map<String,List<User>> users, String domain) {
		// A null or unknown domain falls back to one drawn at random from the keys; the map and
		// the chosen domain's list must be non-empty for the index draws to work.
		if( domain == null || ! users.containsKey(domain))
			domain = users.keySet().toArray(new String[0])[random().nextInt(users.keySet().size())];
		return new ImmutablePair<String, User>(domain, users.get(domain).get(random().nextInt(users.get(domain).size())));
	}

}
