/*
 * Creates ten users per domain, posts a random number of messages per user and reads each back,
 * then removes a selection of posts from their authors' personal feeds and requests the removed
 * ones again. It then tests removal on a subscribed feed: a user subscribes to a same-domain
 * author, the author posts, the message and both feeds are read, the message is removed from both
 * personal feeds, and all reads are repeated. With several domains configured the sequence runs
 * again with an author from another domain, and the run ends with a feed read for every user.
 * Optional pauses separate writes from the reads that follow.
 */
package tests.workloads;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import sd2223.trab1.api.Message;
import sd2223.trab1.api.User;

import tests.Configuration;
import tests.FeedsTestOperations;

import utils.Utils;

public class FeedsMixRemWorkload extends FeedsTestOperations {
 
    /**
     * When true, sleep(true) is called between each write phase and the reads after it.
     */
    boolean waitBeforeRead = true;
    boolean writeToAnyServer = false;
    
    public FeedsMixRemWorkload(Configuration config) {
		super(config);
	}
	
    @Override
    protected void prepare() throws Exception {
    	println("Testing PostMessage, GetMessage, RemPost, Subscribe, Unsunscribe : " + Utils.arrayToString(config.getRestServers()) + " REST servers ; " + Utils.arrayToString(config.getSoapServers()) + " SOAP servers; " + Utils.arrayToString(config.getExtServers()) + " PROXY servers");
    	super.prepare();
    }

	@Override
	protected void execute() throws Exception {

		try {
			final int N_USERS = 10;
			
			System.out.println("---------- Creating " + N_USERS + " users in each domain"); 
			Map<String, List<User>> users = new HashMap<>();
			
			for (String domain : getDomainLst()) {
				users = generateUsers(users, N_USERS, domain);
			}
			
			// Lookup of users by domain and name, used to find the author of each message
			Map<String, Map<String,User>> usersMap = new HashMap<>();
			// Every user is indexed by name under its domain; a name that appears twice in one
			// domain keeps the last user.
			for( var lu : users.values())
				for( var u: lu) {
					var mu = usersMap.get(u.getDomain());
					if( mu == null) {
						mu = new HashMap<>();
						// mu was just found missing, so putIfAbsent stores the new inner map and
						// the put below fills it.
						usersMap.putIfAbsent(u.getDomain(), mu);
					} 
					mu.put(u.getName(), u);
				}
	
			List<Message> messages = new LinkedList<>();
			
			System.out.println("---------- Creating correct messages for each user in each domain");
			for( String domain : getDomainLst()) {
				for( var u : users.get(domain) ) {

					// The count is drawn once before the loop, giving the sum of two separate
					// random draws.
					int numToCreate = randomInt(3) + randomInt(2);

					for(int i = 0; i < numToCreate; i++) {
						Message msg = super.genNewMessage(u.getDomain(), u.getName());
						msg = super.execPostMessage(domain, u.fullName(), u.getPwd(), msg, false, false, false);
						messages.add(msg);
					}
				}	
			}
		
			System.out.println("---------- Getting individual messages correctly");
			messages.forEach( m -> super.execGetMessage(m.getDomain(), (m.getUser() + "@" + m.getDomain()), m.getId(), false, false, false));

			System.out.println("---------- Removing messages for users in each domain"); 
			Set<String> domains = new HashSet<>();
			List<Message> delMsgs = new ArrayList<>();
			 
			for( var it = messages.iterator(); it.hasNext(); ) {
				var m = it.next();
				// The first message met from each domain is always removed, because its domain is
				// not yet in domains; later ones are removed only when randomInt(4) returns 0.
				// With messages from A, A, B, the first A and the B are removed, and the second A
				// only on that draw.
				boolean remove = ! domains.contains(m.getDomain());
				
				if( ! remove  )
					remove = randomInt(4) == 0;
				
				if( remove ) {
					// Removing through the iterator keeps the traversal valid while the list
					// shrinks, so messages keeps only the posts left in place.
					it.remove();
					// Splitting on '@' and taking the first part gives the bare name whether
					// getUser holds name or name@domain, matching the keys of usersMap.
					var u = usersMap.get(m.getDomain()).get(m.getUser().split("@")[0]);
					super.execRemoveFromPersonalFeed(m.getDomain(), u.fullName(), m.getId(), u.getPwd(), false, false, false);
					delMsgs.add(m);
					domains.add(m.getDomain());
				}
			}

			if( waitBeforeRead) sleep(true);

			System.out.println("---------- Trying to get deleted messages");
			// Each removed message is requested again, after the optional pause, from its own
			// domain and owner.
			delMsgs.forEach( m -> super.execGetMessage(m.getDomain(), (m.getUser() + "@" + m.getDomain()), m.getId(), false, false, false));
	
			System.out.println("---------- Checking remove message in subscribed feed");
			String domain = randomDomain();
			// The subscriber is drawn with null as the second argument and the author with u, both
			// from the same domain.
			var u = randomFrom(users.get(domain), null);
			var otherU = randomFrom(users.get(domain), u);
			
			// u subscribes to otherU before otherU posts, with a pause between the subscription
			// and the post.
			super.execSubUser(u.getDomain(), u.fullName(), otherU.fullName(), u.getPwd(), false, false, false);
		
			if( waitBeforeRead) sleep(true);

			var msg = super.genNewMessage( otherU.getDomain(), otherU.getName());
			msg = super.execPostMessage( otherU.getDomain(), otherU.fullName(), otherU.getPwd(), msg, false, false, false);
			
			if( waitBeforeRead) sleep(true);
			// Before any removal, the message is read through the author and the subscriber, and
			// both feeds are fetched.
			super.execGetMessage( otherU.getDomain(), otherU.fullName(), msg.getId(), false, false, false);
			super.execGetMessages( otherU.getDomain(), otherU.fullName(), 0, false, false, false);
			super.execGetMessages( u.getDomain(), u.fullName(), 0, false, false, false);
			super.execGetMessage( u.getDomain(), u.fullName(), msg.getId(), false, false, false);
			// The message is removed from otherU's feed first, then from u's; u's call differs
			// only in passing true as its second flag.
			super.execRemoveFromPersonalFeed(otherU.getDomain(), otherU.fullName(), msg.getId(), otherU.getPwd(), false, false, false);
			super.execRemoveFromPersonalFeed(u.getDomain(), u.fullName(), msg.getId(), u.getPwd(), false, true, false);
			
			if( waitBeforeRead) sleep(true);

			// After the pause, both feeds and both single-message reads are repeated to observe
			// the removals.
			super.execGetMessages( u.getDomain(), u.fullName(), 0, false, false, false);
			super.execGetMessages( otherU.getDomain(), otherU.fullName(), 0, false, false, false);
			super.execGetMessage( u.getDomain(), u.fullName(), msg.getId(), false, false, false);
			super.execGetMessage( otherU.getDomain(), otherU.fullName(), msg.getId(), false, false, false);
			
			// The same removal sequence is repeated with otherU taken from another domain.
			if( config.numDomains() > 1 ) {
				System.out.println("---------- Checking remove message in subscribed feed across domains");
				// Only otherU is redrawn, from a domain other than domain; u keeps its earlier
				// value and its earlier subscription.
				otherU = randomFrom(users.get(randomDomain(domain)), null);
				super.execSubUser(u.getDomain(), u.fullName(), otherU.fullName(), u.getPwd(), false, false, false);
			
				if( waitBeforeRead) sleep(true);
	
				msg = super.genNewMessage( otherU.getDomain(), otherU.getName());
				msg = super.execPostMessage( otherU.getDomain(), otherU.fullName(), otherU.getPwd(), msg, false, false, false);
				
				if( waitBeforeRead) sleep(true);
				
				super.execGetMessage( otherU.getDomain(), otherU.fullName(), msg.getId(), false, false, false);
				super.execGetMessages( otherU.getDomain(), otherU.fullName(), 0, false, false, false);
				super.execGetMessages( u.getDomain(), u.fullName(), 0, false, false, false);
				super.execGetMessage( u.getDomain(), u.fullName(), msg.getId(), false, false, false);
				super.execRemoveFromPersonalFeed(otherU.getDomain(), otherU.fullName(), msg.getId(), otherU.getPwd(), false, false, false);
				// As in the same-domain check, u's removal passes true as its second flag.
				super.execRemoveFromPersonalFeed(u.getDomain(), u.fullName(), msg.getId(), u.getPwd(), false, true, false);
				
				if( waitBeforeRead) sleep(true);

				super.execGetMessages( u.getDomain(), u.fullName(), 0, false, false, false);
				super.execGetMessages( otherU.getDomain(), otherU.fullName(), 0, false, false, false);
				super.execGetMessage( u.getDomain(), u.fullName(), msg.getId(), false, false, false);
				super.execGetMessage( otherU.getDomain(), otherU.fullName(), msg.getId(), false, false, false);
			}

			
			System.out.println("---------- Getting feeds"); 
			// The workload ends by reading every user's feed with time 0.
			for( String domain0 : getDomainLst() )
				for( var u2 : users.get(domain0))
					super.execGetMessages(u2.getDomain(), u2.fullName(), 0, false, false, false);

		} catch (Exception e) {
			e.printStackTrace();
			// Failures are printed and rethrown unchecked, stopping the workload.
			throw new RuntimeException( e );
		}
	}	
}
