/*
 * Stores one domain's users by bare name, guarded by the instance lock, and answers create,
 * lookup, update, delete and search with HTTP-style codes. Deleting a user also asks the linked
 * FeedsServiceState to drop that user's feed and follow links, so setFeedsServiceState must be
 * called before any delete.
 */
package tp1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sd2223.trab1.api.User;

import tests.AllSitesState;

public class UserServiceState {

	String domain;
	Map<String, User> users;	
	FeedsServiceState feeds;
	AllSitesState allservers;
	
	UserServiceState( AllSitesState allservers , String domain  ) {
		this.allservers = allservers;
		this.domain = domain;
		users = new HashMap<>();
	}

	public void setFeedsServiceState(FeedsServiceState feeds) {
		this.feeds = feeds;
	}

	/**
	 * Returns 409 if the name is taken and otherwise stores new User(user) rather than the
	 * caller's object. The returned id joins the name with the user's own domain field, not this
	 * state's domain.
	 */
	public Result<String> createUser(User user) {
		if(user == null || user.getName() == null || user.getDisplayName() == null || 
				user.getPwd() == null || user.getDomain() == null)
			return new Result<>(400);
		if( user.getName().length() == 0)
			return new Result<>(400);

		synchronized (this) {
			if( users.containsKey( user.getName() )  ) 
				return new Result<>(409 ) ;
			users.put(user.getName(), new User(user));
		}
		return new Result<>(200,user.getName() + "@" + user.getDomain());
	}

	/**
	 * Existence check without a password, used by the feeds side; null gives 404.
	 */
	public Result<User> getUser(String userId) {
		if(userId == null)
			return new Result<>(404);
		synchronized (this) {
			if(! users.containsKey(userId)) 
				return new Result<>(404);
			var u = users.get(userId);
			return new Result<>(200,u);
		}
	}
	/**
	 * Null arguments give 400, an unknown name gives 404 and a password mismatch gives 403.
	 */
	public Result<User> getUser(String userId,String password) {
		if(userId == null ||  password == null)
			return new Result<>(400);
		synchronized (this) {
			if(! users.containsKey(userId)) 
				return new Result<>(404);
			var u = users.get(userId);
			if( ! u.getPwd().contentEquals(password) ) 
				return new Result<>(403);
			return new Result<>(200,u);
		}
	}

	/**
	 * Only the non-null fields of user overwrite the stored object in place, and that stored
	 * object is returned.
	 */
	public Result<User> updateUser(String userId, String password, User user) {
		if(userId == null || user == null)
			return new Result<>(400);
		
		synchronized (this) {
			if(! users.containsKey(userId)) 
				return new Result<>(404);
		
			var u = users.get(userId);
			if( password == null ||
					!u.getPwd().contentEquals(password) ) 
				return new Result<>(403);

			if (user.getPwd() != null) u.setPwd(user.getPwd());
			if (user.getDisplayName() != null) u.setDisplayName(user.getDisplayName());
			if (user.getDisplayName() != null) u.setDisplayName(user.getDisplayName());

			return new Result<>(200,u);
		}
		
	}

	/**
	 * userId is a bare name; the feed cleanup runs after the lock is released, with this domain
	 * appended.
	 */
	public Result<User> deleteUser(String userId, String password) {
		if(userId == null || password == null)
			return new Result<>(400);

		User u = null;
		synchronized (this) {
			if(! users.containsKey(userId)) 
				return new Result<>(404);
		
			u = users.get(userId);
			if( password == null ||
					!u.getPwd().contentEquals(password) ) 
				return new Result<>(403);
			
			users.remove(userId);
			
		}
		feeds.deleteUser(userId+ "@"+domain);
		return new Result<>(200,u);
	}

	/**
	 * Case-insensitive substring match, so "Al" matches "alice" and "Sal". Each hit is returned as
	 * a new User with its password blanked, leaving the stored users unchanged.
	 */
	public Result<List<User>> searchUsers(String pattern) {
		if(pattern == null || pattern.length() == 0 )
			return new Result<>(400);
			
		synchronized (this) {
			var lst = new ArrayList<User>();
			users.values().stream().forEach(u -> {
				if(u.getName().toLowerCase().indexOf(pattern.toLowerCase()) != -1) {
					var u0 = new User(u);
					u0.setPwd("");
					lst.add(u0);
				}});
			return new Result<>(200,lst);
		}
	}

	
}
