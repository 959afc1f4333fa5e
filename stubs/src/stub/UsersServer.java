package stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in image of stubs/: the users server of a domain, answering as the tester's
 * tp1.UserServiceState says. Arguments: the domain.
 */
public class UsersServer extends Server {

	final Map<String, User> users = new HashMap<>();

	UsersServer(String domain) {
		super(domain, "users");
	}

	public static void main(String[] args) throws Exception {
		new UsersServer(args[0]).start();
	}

	static User copy(User u) {
		return json.fromJson(json.toJson(u), User.class);
	}

	@Override
	Reply handle(String method, List<String> path, Map<String, String> query, String body) throws Exception {
		if (path.isEmpty() || !path.get(0).equals("users"))
			return Reply.of(404);
		String pwd = query.get("pwd");
		if (path.size() == 1 && method.equals("POST"))
			return create(json.fromJson(body, User.class));
		if (path.size() == 1 && method.equals("GET"))
			return search(query.get("query"));
		if (path.size() != 2)
			return Reply.of(404);
		String name = path.get(1);
		switch (method) {
		case "GET":
			return get(name, pwd);
		case "PUT":
			return update(name, pwd, json.fromJson(body, User.class));
		case "DELETE":
			return delete(name, pwd);
		default:
			return Reply.of(405);
		}
	}

	Reply create(User u) {
		if (u == null || u.name == null || u.displayName == null || u.pwd == null || u.domain == null || u.name.isEmpty())
			return Reply.of(400);
		synchronized (users) {
			if (users.containsKey(u.name))
				return Reply.of(409);
			users.put(u.name, copy(u));
		}
		return new Reply(200, u.name + "@" + u.domain, true);
	}

	/**
	 * The user, or the error code: 400 with no password, 404 unknown, 403 wrong password.
	 */
	Object check(String name, String pwd) {
		if (pwd == null)
			return 400;
		User u = users.get(name);
		if (u == null)
			return 404;
		return u.pwd.equals(pwd) ? u : 403;
	}

	Reply get(String name, String pwd) {
		synchronized (users) {
			Object u = check(name, pwd);
			return u instanceof User ? Reply.json(u) : Reply.of((Integer) u);
		}
	}

	Reply update(String name, String pwd, User changes) {
		synchronized (users) {
			User user = users.get(name);
			if (user == null)
				return Reply.of(404);
			if (pwd == null || !user.pwd.equals(pwd))
				return Reply.of(403);
			if (changes.pwd != null)
				user.pwd = changes.pwd;
			if (changes.displayName != null)
				user.displayName = changes.displayName;
			return Reply.json(user);
		}
	}

	/**
	 * Removes the user, then has its domain's feeds server drop its feed and subscriptions.
	 */
	Reply delete(String name, String pwd) throws Exception {
		Object u;
		synchronized (users) {
			u = check(name, pwd);
			if (!(u instanceof User))
				return Reply.of((Integer) u);
			users.remove(name);
		}
		call(peer(domain, "feeds"), "DELETE", "/internal/user/" + enc(name + "@" + domain), null);
		return Reply.json(u);
	}

	Reply search(String pattern) {
		if (pattern == null || pattern.isEmpty())
			return Reply.of(400);
		List<User> res = new ArrayList<>();
		synchronized (users) {
			for (User u : users.values())
				if (u.name.toLowerCase().contains(pattern.toLowerCase())) {
					User u0 = copy(u);
					u0.pwd = "";
					res.add(u0);
				}
		}
		return Reply.json(res);
	}
}
