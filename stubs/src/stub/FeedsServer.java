package stub;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Part of the stand-in image of stubs/: the feeds server of a domain, answering as the tester's
 * tp1.FeedsServiceState says. It checks users with the users servers, delivers posts to the
 * subscribers' feeds in every domain and forwards reads of another domain's users there.
 * Arguments: the domain.
 */
public class FeedsServer extends Server {

	final Map<String, List<Message>> feeds = new HashMap<>();
	/**
	 * Whom each local user follows, and who follows each local user, as name@domain.
	 */
	final Map<String, Set<String>> subscribing = new HashMap<>(), subscribers = new HashMap<>();
	/**
	 * Ids are unique across domains: each container has its own address.
	 */
	final AtomicLong nextId;

	FeedsServer(String domain) {
		super(domain, "feeds");
		nextId = new AtomicLong(Long.parseLong(address.substring(address.lastIndexOf('.') + 1)) * 1_000_000_000_000L);
	}

	public static void main(String[] args) throws Exception {
		new FeedsServer(args[0]).start();
	}

	@Override
	Reply handle(String method, List<String> path, Map<String, String> query, String body) throws Exception {
		String pwd = query.get("pwd");
		String key = method + " " + path.size() + " " + path.get(0);
		if (path.size() > 1 && path.get(1).equals("sub"))
			key += "/sub";
		switch (key) {
		case "POST 2 feeds":
			return post(path.get(1), pwd, json.fromJson(body, Message.class));
		case "GET 2 feeds":
			return getMessages(path.get(1), Long.parseLong(query.getOrDefault("time", "0")));
		case "GET 3 feeds":
			return getMessage(path.get(1), Long.parseLong(path.get(2)));
		case "DELETE 3 feeds":
			return remove(path.get(1), Long.parseLong(path.get(2)), pwd);
		case "POST 4 feeds/sub":
			return subscribe(path.get(2), path.get(3), pwd, true);
		case "DELETE 4 feeds/sub":
			return subscribe(path.get(2), path.get(3), pwd, false);
		case "GET 4 feeds/sub":
			return listSubs(path.get(3));
		case "POST 3 internal":
			addMessage(path.get(2), json.fromJson(body, Message.class));
			return Reply.of(204);
		case "POST 4 internal":
			addTo(subscribers, path.get(2), path.get(3));
			return Reply.of(204);
		case "DELETE 4 internal":
			removeFrom(path.get(1).equals("subscribers") ? subscribers : subscribing, path.get(2), path.get(3));
			return Reply.of(204);
		case "DELETE 3 internal":
			return deleteUser(path.get(2));
		default:
			return Reply.of(404);
		}
	}

	synchronized void addMessage(String name, Message msg) {
		feeds.computeIfAbsent(name, k -> new ArrayList<>()).add(msg);
	}

	synchronized void addTo(Map<String, Set<String>> map, String name, String value) {
		map.computeIfAbsent(name, k -> new HashSet<>()).add(value);
	}

	synchronized boolean removeFrom(Map<String, Set<String>> map, String name, String value) {
		Set<String> set = map.get(name);
		return set != null && set.remove(value);
	}

	/**
	 * name@domain split in two; null when it is not of that form, or, with local, not of this
	 * domain.
	 */
	String[] split(String user, boolean local) {
		String[] u = user.split("@");
		return u.length != 2 || (local && !domain.equals(u[1])) ? null : u;
	}

	/**
	 * The users server's code for the name and password: 200, 403 or 404.
	 */
	int auth(String name, String pwd) throws Exception {
		HttpResponse<String> r = call(peer(domain, "users"), "GET", "/users/" + enc(name) + "?pwd=" + enc(pwd), null);
		return r == null ? 503 : r.statusCode();
	}

	/**
	 * 200 when the user exists in its domain, 404 when not.
	 */
	int exists(String name, String userDomain) throws Exception {
		HttpResponse<String> r = call(peer(userDomain, "users"), "GET", "/users?query=" + enc(name), null);
		if (r == null || r.statusCode() != 200)
			return r == null ? 503 : r.statusCode();
		for (User u : json.fromJson(r.body(), User[].class))
			if (u.name.equals(name))
				return 200;
		return 404;
	}

	Reply post(String user, String pwd, Message msg) throws Exception {
		String[] u = split(user, true);
		if (msg == null || pwd == null || u == null)
			return Reply.of(400);
		int code = auth(u[0], pwd);
		if (code >= 400)
			return Reply.of(code);
		msg.id = nextId.incrementAndGet();
		msg.creationTime = System.currentTimeMillis();
		addMessage(u[0], msg);
		List<String> followers;
		synchronized (this) {
			followers = new ArrayList<>(subscribers.getOrDefault(u[0], Set.of()));
		}
		for (String follower : followers) {
			String[] f = follower.split("@");
			call(peer(f[1], "feeds"), "POST", "/internal/feed/" + enc(f[0]), msg);
		}
		return new Reply(200, Long.toString(msg.id), false);
	}

	Reply remove(String user, long mid, String pwd) throws Exception {
		String[] u = split(user, true);
		if (pwd == null || u == null)
			return Reply.of(400);
		int code = auth(u[0], pwd);
		if (code >= 400)
			return Reply.of(code);
		synchronized (this) {
			List<Message> lst = feeds.get(u[0]);
			return lst != null && lst.removeIf(m -> m.id == mid) ? Reply.of(204) : Reply.of(404);
		}
	}

	Reply getMessage(String user, long mid) throws Exception {
		String[] u = split(user, false);
		if (u == null)
			return Reply.of(400);
		if (!domain.equals(u[1]))
			return relay(call(peer(u[1], "feeds"), "GET", "/feeds/" + enc(user) + "/" + mid, null));
		int code = exists(u[0], domain);
		if (code >= 400)
			return Reply.of(code);
		synchronized (this) {
			for (Message m : feeds.getOrDefault(u[0], List.of()))
				if (m.id == mid)
					return Reply.json(m);
		}
		return Reply.of(404);
	}

	Reply getMessages(String user, long time) throws Exception {
		String[] u = split(user, false);
		if (u == null)
			return Reply.of(400);
		if (!domain.equals(u[1]))
			return relay(call(peer(u[1], "feeds"), "GET", "/feeds/" + enc(user) + "?time=" + time, null));
		int code = exists(u[0], domain);
		if (code >= 400)
			return Reply.of(code);
		synchronized (this) {
			return Reply.json(feeds.getOrDefault(u[0], List.of()).stream().filter(m -> m.creationTime > time).toList());
		}
	}

	/**
	 * Subscribes, or unsubscribes, user to userSub; userSub's domain records the follower.
	 */
	Reply subscribe(String user, String userSub, String pwd, boolean sub) throws Exception {
		String[] u = split(user, true), s = split(userSub, false);
		if (pwd == null || u == null || s == null)
			return Reply.of(400);
		int code = auth(u[0], pwd);
		if (code < 400)
			code = exists(s[0], s[1]);
		if (code >= 400)
			return Reply.of(code);
		if (sub)
			addTo(subscribing, u[0], userSub);
		else if (!removeFrom(subscribing, u[0], userSub))
			return Reply.of(404);
		call(peer(s[1], "feeds"), sub ? "POST" : "DELETE", "/internal/subscribers/" + enc(s[0]) + "/" + enc(user), null);
		return Reply.of(204);
	}

	Reply listSubs(String user) throws Exception {
		String[] u = split(user, true);
		if (u == null)
			return Reply.of(400);
		int code = exists(u[0], domain);
		if (code >= 400)
			return Reply.of(code);
		synchronized (this) {
			return Reply.json(new ArrayList<>(subscribing.getOrDefault(u[0], Set.of())));
		}
	}

	/**
	 * Drops a deleted user's feed and subscriptions, here and in the other user's domain.
	 */
	Reply deleteUser(String user) throws Exception {
		String name = user.split("@")[0];
		Set<String> followed, followers;
		synchronized (this) {
			feeds.remove(name);
			followed = subscribing.getOrDefault(name, Set.of());
			followers = subscribers.getOrDefault(name, Set.of());
			subscribing.remove(name);
			subscribers.remove(name);
		}
		for (String other : followed) {
			String[] o = other.split("@");
			call(peer(o[1], "feeds"), "DELETE", "/internal/subscribers/" + enc(o[0]) + "/" + enc(user), null);
		}
		for (String other : followers) {
			String[] o = other.split("@");
			call(peer(o[1], "feeds"), "DELETE", "/internal/subscribing/" + enc(o[0]) + "/" + enc(user), null);
		}
		return Reply.of(204);
	}
}
