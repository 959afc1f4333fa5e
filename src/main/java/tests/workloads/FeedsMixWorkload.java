/*
 * Creates ten users per domain, posts a random number of messages per user and reads each back,
 * then adds random subscriptions inside and across domains and lists every user's subscriptions. A
 * second round of posts is added to the same list, all messages are read again and every feed is
 * fetched. It then checks propagation between one subscriber and one same-domain author:
 * subscribe, post, read, unsubscribe, post again, read and list subscriptions. With several
 * domains configured the check repeats with an author from another domain, and pauses separate
 * each write from the reads after it.
 */
package tests.workloads;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import sd2223.trab1.api.Message;
import sd2223.trab1.api.User;

import tests.Configuration;
import tests.FeedsTestOperations;

import utils.Utils;

public class FeedsMixWorkload extends FeedsTestOperations {
 
    /**
     * When true, sleep(true) separates writes from the reads that follow them.
     */
    boolean waitBeforeRead = true;
    boolean writeToAnyServer = false;
    
	public FeedsMixWorkload(Configuration config) {
		super(config);
	}
	
    @Override
    protected void prepare() throws Exception {
    	println("Testing PostMessage, GetMessage, Subscribe, Unsunscribe : " + Utils.arrayToString(config.getRestServers()) + " REST servers ; " + Utils.arrayToString(config.getSoapServers()) + " SOAP servers; " + Utils.arrayToString(config.getExtServers()) + " PROXY servers");
    	super.prepare();
    }

	@Override
	protected void execute() throws Exception {

		try {
			final int N_USERS = 10;
			
			System.out.println("---------- Creating " + N_USERS + " users"); 
			Map<String, List<User>> users = new HashMap<>();
			
			for (String domain : getDomainLst()) {
				users = generateUsers(users, N_USERS, domain);
			}
			
			List<Message> messages = new LinkedList<>();
			System.out.println("---------- Creating " + N_USERS + " correct messages in each domain"); 
			for( String domain : getDomainLst()) {
				for( var u : users.get(domain) ) {

					// The count is drawn once before the loop, as the sum of two random draws.
					int numToCreate = randomInt(3) + randomInt(2);

					for(int i = 0; i < numToCreate; i++) {
						Message msg = super.genNewMessage(u.getDomain(), u.getName());
						msg = super.execPostMessage(domain, u.fullName(), u.getPwd(), msg, false, false, false);
						messages.add(msg);
					}
				}	
			}
			
			System.out.println("---------- Getting individual messages correctly");
			// This first read pass runs before any subscription exists.
			messages.forEach( m -> super.execGetMessage(m.getDomain(), (m.getUser() + "@" + m.getDomain()), m.getId(), false, false, false));

			System.out.println("---------- Make subscriptions for " + N_USERS + " users in each domain"); 
			for( String domain : getDomainLst() ) {
				for( var u : users.get(domain)) {
					// randomInt(3) is called again at every test of the loop condition, so the
					// subscription count is not one fixed draw.
					for( int i = 0; i < randomInt(3); i++) {
						User otherU = randomFrom(users.get(domain), u);
						super.execSubUser(u.getDomain(), u.fullName(), otherU.fullName(), u.getPwd(), false, false, false);
					}
					// Cross-domain subscriptions happen only when more than one domain is
					// configured.
					if( config.numDomains() > 1 ) 
						for( int i = 0; i < randomInt(2); i++) {
							String otherDomain = randomDomain(domain);
							User otherU = randomFrom(users.get(otherDomain), u);
							super.execSubUser(u.getDomain(), u.fullName(), otherU.fullName(), u.getPwd(), false, false, false);
						}
				}
			}

			if( waitBeforeRead) sleep(true);
			
			System.out.println("---------- Getting subscription lists"); 
			for( String domain : getDomainLst() )
				for( var u : users.get(domain))
					super.execListSubs(domain, u.fullName(), false, false, false);

			
			// Second-round posts are appended to messages, so the next read pass covers both
			// rounds.
			for( String domain : getDomainLst()) {
				for( var u : users.get(domain) ) {
					// The bound is evaluated again on each iteration, as in the subscription
					// loops.
					for(int i = 0; i < randomInt(3); i++) {
						Message msg = super.genNewMessage(u.getDomain(), u.getName());
						msg = super.execPostMessage(domain, u.fullName(), u.getPwd(), msg, false, false, false);
						messages.add(msg);
					}
				}	
			}
			
			if( waitBeforeRead) sleep(true);
			
			System.out.println("---------- Getting individual messages correctly");
			messages.forEach( m -> super.execGetMessage(m.getDomain(), (m.getUser() + "@" + m.getDomain()), m.getId(), false, false, false));
			
			System.out.println("---------- Getting feeds"); 
			for( String domain : getDomainLst() )
				for( var u : users.get(domain))
					super.execGetMessages(u.getDomain(), u.fullName(), 0, false, false, false, -1);
			

			System.out.println("---------- Checking message propagation and subscriptions in the same domain"); 
			String domain = randomDomain();
			var u = randomFrom(users.get(domain), null);
			var otherU = randomFrom(users.get(domain), u);
			// u subscribes to otherU in the same domain before otherU posts.
			super.execSubUser(u.getDomain(), u.fullName(), otherU.fullName(), u.getPwd(), false, false, false);
			
			if( waitBeforeRead) sleep(true);

			Message msg = super.genNewMessage( otherU.getDomain(), otherU.getName());
			msg = super.execPostMessage( otherU.getDomain(), otherU.fullName(), otherU.getPwd(), msg, false, false, false);
			
			if( waitBeforeRead) sleep(true);
			
			// While subscribed, the new post is read through u and u's feed is fetched; the
			// unsubscribe comes after these reads.
			super.execGetMessage( u.getDomain(), u.fullName(), msg.getId(), false, false, false);
			super.execGetMessages( u.getDomain(), u.fullName(), 0, false, false, false);
			super.execUnsubscribeUser(u.getDomain(), u.fullName(), otherU.fullName(), u.getPwd(), false, false, false);
			
			if( waitBeforeRead) sleep(true);

			// A post made after unsubscribing is read through u again, followed by a listing of
			// u's subscriptions.
			msg = super.genNewMessage( otherU.getDomain(), otherU.getName());
			msg = super.execPostMessage( otherU.getDomain(), otherU.fullName(), otherU.getPwd(), msg, false, false, false);
		
			if( waitBeforeRead) sleep(true);
			
			super.execGetMessage( u.getDomain(), u.fullName(), msg.getId(), false, false, false);
			super.execGetMessages( u.getDomain(), u.fullName(), 0, false, false, false);
			execListSubs( u.getDomain(), u.fullName(), false, false, false);

			if( config.numDomains() > 1 ) {

				System.out.println("---------- Checking message propagation and subscriptions in other domain"); 
				// u is redrawn from the same domain with the previous u passed to randomFrom, and
				// otherU comes from a domain picked by randomDomain(domain).
				u = randomFrom(users.get(domain), u);
				String otherDomain = randomDomain(domain);
				otherU = randomFrom(users.get(otherDomain), u);
				super.execSubUser(u.getDomain(), u.fullName(), otherU.fullName(), u.getPwd(), false, false, false);
				
				if( waitBeforeRead) sleep(true);
				
				msg = super.genNewMessage( otherU.getDomain(), otherU.getName());
				msg = super.execPostMessage( otherU.getDomain(), otherU.fullName(), otherU.getPwd(), msg, false, false, false);
				
				if( waitBeforeRead) sleep(true);

				super.execGetMessage( u.getDomain(), u.fullName(), msg.getId(), false, false, false);
				super.execGetMessages( u.getDomain(), u.fullName(), 0, false, false, false);
				super.execUnsubscribeUser(u.getDomain(), u.fullName(), otherU.fullName(), u.getPwd(), false, false, false);
				
				if( waitBeforeRead) sleep(true);

				msg = super.genNewMessage( otherU.getDomain(), otherU.getName());
				// After this post a pause runs before the reads, as in the same-domain check.
				msg = super.execPostMessage( otherU.getDomain(), otherU.fullName(), otherU.getPwd(), msg, false, false, false);						if( waitBeforeRead) sleep(true);
				
				super.execGetMessage( u.getDomain(), u.fullName(), msg.getId(), false, false, false);
				super.execGetMessages( u.getDomain(), u.fullName(), 0, false, false, false);
				execListSubs( u.getDomain(), u.fullName(), false, false, false);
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
