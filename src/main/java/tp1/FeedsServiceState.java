/*
 * Keeps one domain's message feeds and follow relations, and routes requests for other domains to
 * their own state objects through allservers. Public-style methods take full "name@domain" ids,
 * check their shape and authenticate through the linked UserServiceState. They then call a do*
 * method, either here or on the target domain's FeedsServiceState. Posting adds the message to the
 * author's feed and then to each follower's feed on that follower's domain, and subscribing
 * records both sides of the relation. setUserServiceState must be called before any user-checking
 * method. Each outer map is locked only for lookup or insert, and the per-user list or set is then
 * locked on its own.
 */
package tp1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import sd2223.trab1.api.Message;
import sd2223.trab1.api.User;

import tests.AllSitesState;

public class FeedsServiceState {

	/**
	 * Keyed by bare local name with no domain; each list holds, in arrival order, the user's own
	 * posts plus those copied from users they follow.
	 */
	Map<String,List<Message>> feeds;
	/**
	 * Bare local name to the full "name@domain" ids of the users this user follows.
	 */
	Map<String,Set<String>> subscribing;
	/**
	 * Bare local name to the full ids of this user's followers, who may be on other domains;
	 * entries are added by doSubUser, called from the follower's side.
	 */
	Map<String,Set<String>> subscribers;

	/**
	 * Null until setUserServiceState runs.
	 */
	UserServiceState users;
	String domain;
	AllSitesState allservers;
	public FeedsServiceState(AllSitesState allservers, String domain) {
		this.allservers = allservers;
		this.domain = domain;
		feeds = new HashMap<>();
		subscribing = new HashMap<>();
		subscribers = new HashMap<>();
	}

	void setUserServiceState( UserServiceState users) {
		this.users = users;
	}

	/**
	 * The user must belong to this domain and pass the password check. "alice@d1" splits into
	 * ["alice","d1"], while "alice" or "a@b@c" split into 1 or 3 parts and give 400. On success it
	 * returns 200 with the message's id.
	 */
	Result<Long> postMessage(String user, String pwd, Message msg) {

		if( msg == null || pwd == null || user == null || user.length() == 0 )
			return new Result<Long>( 400 );

		String[] userP = user.split("@");
		if(userP.length != 2 || !domain.equals( userP[1] ))
			return new Result<Long>( 400 );

		// An auth failure code is passed straight back: 404 for an unknown name, 403 for a wrong
		// password.
		var userR = users.getUser( userP[0] , pwd);
		if(userR.getCode() >= 400 )
			return new Result<Long>( userR.getCode() );

		doPostMessage( userP[0],  msg);
		Set<String> subs = null;
		// Only the lookup holds the map lock. The set itself stays locked during the fan-out, so
		// doSubUser and doUnsubUser, which also lock it, cannot change it mid-iteration.
		synchronized ( subscribers ) {
			subs = subscribers.get( userP[0]);
		}
		if( subs != null ) {
			synchronized (subs) {
				for( var remu : subs ) {
					// Followers are stored as full ids, so the second part selects the follower's
					// domain; the same Message reference goes into every feed.
					String[] remuP = remu.split("@");
					allservers.getState(remuP[1]).getFeedsState().doPostMessage(remuP[0], msg);
					System.out.println("adding msg to :" + remuP[0] + "@" + remuP[1]);
				}
			}
		}

		return new Result<Long>( 200, msg.getId() );
	}
	/**
	 * Does no authentication, so callers must check first. The list is created under the feeds
	 * lock so two concurrent first posts share one list.
	 */
	void doPostMessage(String userName, Message msg ) {
		List<Message> lst = null;
		synchronized (feeds) {
			lst = feeds.get( userName);
			if( lst == null ) {
				lst = new ArrayList<Message>();
				feeds.put( userName , lst);
			}
		}
		synchronized (lst) {
			lst.add(msg);
		}
	}

	/**
	 * Removes only the first message with that id from the user's own list; copies already in
	 * followers' feeds stay. Returns 404 if the user has no feed or the id is absent.
	 */
	Result<Void> removeFromPersonalFeed( String user, long mid, String pwd) {
		if( pwd == null || user == null || user.length() == 0 )
			return new Result<>( 400 );

		String[] userP = user.split("@");
		if(userP.length != 2 || !domain.equals( userP[1] ))
			return new Result<>( 400 );

		var userR = users.getUser( userP[0] , pwd);
		if(userR.getCode() >= 400 )
			return new Result<>( userR.getCode() );

		List<Message> lst = null;
		synchronized (feeds) {
			lst = feeds.get( userP[0] );
		}
		if(lst == null)
			return new Result<>( 404 );
		synchronized (lst) {
			for( Iterator<Message> it = lst.iterator() ; it.hasNext() ; ) {
				Message m = it.next();
				if( m.getId() == mid) {
					it.remove();
					return new Result<>( 204 );
				}
			}
		}

		return new Result<>( 404 );
	}

	/**
	 * Needs no password. For another domain, the full id is handed to that domain's state, which
	 * finds it local and answers it there.
	 */
	Result<Message> getMessage(String user, long mid) {
		if( user == null || user.length() == 0 )
			return new Result<>( 400 );

		String[] userP = user.split("@");
		if(userP.length != 2 )
			return new Result<>( 400 );

		if(!domain.equals(userP[1]))
			return allservers.getState(userP[1]).getFeedsState().getMessage(user, mid);

		var userR = users.getUser( userP[0] );
		if(userR.getCode() >= 400 )
			return new Result<>( userR.getCode() );

		return doGetMessage(userP[0], mid);
	}

	/**
	 * Linear scan that returns the first message whose id matches.
	 */
	Result<Message> doGetMessage(String userName, long mid) {
		List<Message> lst = null;
		synchronized (feeds) {
			lst =feeds.get(userName);
		}
		if(lst == null)
			return new Result<>( 404 );
		synchronized (lst) {
			for( Iterator<Message> it = lst.iterator() ; it.hasNext() ; ) {
				Message m = it.next();
				if( m.getId() == mid) {
					return new Result<>( 200, m );
				}
			}
		}
		return new Result<>( 404 );
	}
	/**
	 * Routed the same way as getMessage, with the user's existence checked before the feed is
	 * read.
	 */
	Result<List<Message>> getMessages(String user, long time) {
		
	if( user == null || user.length() == 0 )
		return new Result<>( 400 );

	String[] userP = user.split("@");
	if(userP.length != 2 )
		return new Result<>( 400 );

	if(!domain.equals(userP[1]))
		return allservers.getState(userP[1]).getFeedsState().getMessages(user, time);

	var userR = users.getUser( userP[0] );
	if(userR.getCode() >= 400 )
		return new Result<>( userR.getCode() );

	return doGetMessages( userP[0], time);
	}
	/**
	 * The time bound is exclusive: with time=100 and creation times 100 and 150, only the 150
	 * message is returned. A user with no feed gets 200 and an empty list, not 404.
	 */
	Result<List<Message>> doGetMessages(String userName, long time) {
		List<Message> res = new ArrayList<>();
		List<Message> lst = null;
		synchronized (feeds) {
			lst= feeds.get(userName);
		}
		if( lst == null ) {
			lst = new ArrayList<>();
		}
		synchronized (lst) {
			for( var it = lst.iterator() ; it.hasNext() ; ) {
				var m = it.next();
				if( m.getCreationTime() > time) {
					res.add( m );
				}
			}
		}
		return new Result<>(200,res);
	}


	/**
	 * The follower must be local and authenticated, while the followed user may be on any domain
	 * but must exist there. Subscribing again leaves the sets unchanged and still returns 204.
	 */
	Result<Void> subUser( String user, String userSub, String pwd) {
	if( user == null || user.length() == 0 || userSub == null || userSub.length() == 0 || pwd == null)
		return new Result<>( 400 );

	String[] userP = user.split("@");
	if(userP.length != 2 || !domain.equals( userP[1] ))
		return new Result<>( 400 );

	String[] userSubP = userSub.split("@");
	if(userSubP.length != 2 )
		return new Result<>( 400 );

	var userR = users.getUser( userP[0] , pwd);
	if(userR.getCode() >= 400 )
		return new Result<>( userR.getCode() );

	// Existence is checked on the followed user's own domain, without a password.
	var userSubR = allservers.getState(userSubP[1]).getUserState().getUser( userSubP[0] );
	if(userSubR.getCode() >= 400 )
		return new Result<>( userSubR.getCode() );

	synchronized (subscribing) {
		Set<String> subs = subscribing.get(userP[0]);
		if( subs == null ) {
			subs = new HashSet<>();
			subscribing.put( userP[0] ,subs);
		}
		synchronized (subs) {
			subs.add( userSub );
		}
	}
	// The follower's full id is registered on the followed side after the local set changes. Only
	// posts made from then on are copied; earlier ones are not.
	allservers.getState(userSubP[1]).getFeedsState().doSubUser(userSubP[0], user);
	return new Result<>( 204 );
	}
	/**
	 * userName is a bare local name and who is a full id.
	 */
	void doSubUser(String userName, String who) {
		System.out.println("adding sub to " +userName + ":"+who);
		synchronized (subscribers) {
			Set<String> subs = subscribers.get( userName );
			if( subs == null ) {
				subs = new HashSet<>();
				subscribers.put( userName ,subs);
			}
			synchronized (subs) {
				subs.add( who );
			}
		}
	}
	/**
	 * Returns 404 if the user has no subscriptions or is not following userSub; otherwise it
	 * removes both sides and returns 204.
	 */
	Result<Void> unsubscribeUser( String user, String userSub, String pwd) {
		if( user == null || user.length() == 0 || userSub == null || userSub.length() == 0 || pwd == null )
			return new Result<>( 400 );

		String[] userP = user.split("@");
		if(userP.length != 2 || !domain.equals( userP[1] ))
			return new Result<>( 400 );

		String[] userSubP = userSub.split("@");
		if(userSubP.length != 2 )
			return new Result<>( 400 );

		var userR = users.getUser( userP[0] , pwd);
		if(userR.getCode() >= 400 )
			return new Result<>( userR.getCode() );

		var userSubR = allservers.getState(userSubP[1]).getUserState().getUser( userSubP[0] );
		if(userSubR.getCode() >= 400 )
			return new Result<>( userSubR.getCode() );	

		synchronized (subscribing) {
			Set<String> subs = subscribing.get(userP[0]);
			if( subs == null ) {
				return new Result<>(404);
			}
			synchronized (subs) {
				if( !subs.remove( userSub ) ) {
					return new Result<>(404);
				}	
			}
		}
		allservers.getState( userSubP[1] ).getFeedsState().doUnsubUser(userSubP[0], user);
		return new Result<>( 204 );	
	}
	/**
	 * A user with no followers set is ignored silently.
	 */
	void doUnsubUser(String userName, String who) {
		synchronized (subscribers) {
			Set<String> subs = subscribers.get( userName );
			if( subs == null ) {
				return;
			}
			synchronized (subs) {
				subs.remove( who );
			}
		}
	}

	// Removes a user from the set of users that userName is subscribed to.
	void doUnsubcribingUser(String userName, String who) {
		synchronized (subscribing) {
			Set<String> subs = subscribing.get( userName );
			if( subs == null ) {
				return;
			}
			synchronized (subs) {
				subs.remove( who );
			}
		}
	}

	/**
	 * Returns a snapshot copy of the followed full ids in HashSet order, or an empty list when
	 * there are none.
	 */
	Result<List<String>> listSubs( String user) {
		if(user == null || user.length() == 0 )
			return new Result<>( 400 );

		String[] userP = user.split("@");
		if(userP.length != 2 || !domain.equals( userP[1] ))
			return new Result<>( 400 );

		var userR = users.getUser( userP[0] );
		if(userR.getCode() >= 400 )
			return new Result<>( userR.getCode() );	
		
		Set<String> subs = null;
		synchronized (subscribing) {
			subs = subscribing.get( userP[0] );
		}
		List<String> subRes = new ArrayList<>();
		if( subs != null) {
			synchronized (subs) {
				subRes.addAll( subs );
			}
		}
		return new Result<List<String>>(200, subRes);
	}
	/**
	 * Takes a full id and uses only the name part. It is called from UserServiceState.deleteUser
	 * after the user is removed. For each user this one followed, it removes this user from that
	 * user's followers; for each follower, it removes this user from that follower's followed set.
	 * Messages already copied into other feeds remain, and stored ids that are not of the form
	 * name@domain are skipped.
	 */
	void deleteUser(String user) {
		String[] userP = user.split("@");
		synchronized (feeds) {
			feeds.remove( userP[0] );
		}
		
		Set<String> subs = null;
		synchronized (subscribing) {
			subs = subscribing.remove( userP[0] );
		}
		if( subs != null) {
			synchronized (subs) {
				for( String userSub : subs) {
					String[] userSubP = userSub.split("@");
					if(userSubP.length == 2) {
						allservers.getState( userSubP[1] ).getFeedsState().doUnsubUser(userSubP[0], user);
					}
				}
			}
		}

		synchronized (subscribers) {
			subs = subscribers.remove( userP[0] );
		}
		if( subs != null) {
			synchronized (subs) {
				for( String userSub : subs) {
					String[] userSubP = userSub.split("@");
					if(userSubP.length == 2) {
						allservers.getState( userSubP[1] ).getFeedsState().doUnsubcribingUser(userSubP[0], user);
					}
				}
			}
		}
	}
}
