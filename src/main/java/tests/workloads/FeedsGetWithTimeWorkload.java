/*
 * Creates five users per domain, adds random subscriptions inside and across domains, and posts a
 * random number of messages per user. After an optional pause it reads every message back from its
 * own domain and records each returned creation time. The times are sorted and the middle one
 * becomes the time argument of a feed query for every user in their home domain, so the cutoff
 * falls among the posted messages. prepare logs the server lists and then runs the inherited
 * setup.
 */
package tests.workloads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import sd2223.trab1.api.Message;
import sd2223.trab1.api.User;

import tests.Configuration;
import tests.FeedsTestOperations;

import utils.Utils;

public class FeedsGetWithTimeWorkload extends FeedsTestOperations {
 
    /**
     * When true, sleep(true) is called once between posting and reading.
     */
    boolean waitBeforeRead = true;
    boolean writeToAnyServer = false;

    public FeedsGetWithTimeWorkload(Configuration config) {
		super(config);
	}
	
    @Override
    protected void prepare() throws Exception {
    	println("Testing PostMessage, GetMessages with time, Subscribe, Unsunscribe : " + Utils.arrayToString(config.getRestServers()) + " REST servers ; " + Utils.arrayToString(config.getSoapServers()) + " SOAP servers; " + Utils.arrayToString(config.getExtServers()) + " PROXY servers");
    	super.prepare();
    }

	@Override
	protected void execute() throws Exception {

		try {
			final int N_USERS = 5;
			
			System.out.println("---------- Creating " + N_USERS + " users"); 
			Map<String, List<User>> users = new HashMap<>();
			
			for (String domain : getDomainLst()) {
				users = generateUsers(users, N_USERS, domain);
			}
			
			System.out.println("---------- Make subscriptions for " + N_USERS + " users in each domain"); 
			for( String domain : getDomainLst() ) {
				for( var u : users.get(domain)) {
					// randomInt(3) is evaluated on every test of the condition, so the loop count
					// is not one fixed draw.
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
	
			List<Message> messages = new LinkedList<>();
			System.out.println("---------- Creating " + N_USERS + " correct messages in each domain"); 
			for( String domain : getDomainLst()) {
				for( var u : users.get(domain) ) {

					int numToCreate = randomInt(3) + randomInt(2);

					for(int i = 0; i < numToCreate; i++) {
						Message msg = super.genNewMessage(u.getDomain(), u.getName());
						// The message returned by the post is kept, so reads use the id the call
						// returned.
						msg = super.execPostMessage(domain, u.fullName(), u.getPwd(), msg, false, false, false);
						messages.add(msg);
					}
				}	
			}
				
			if( waitBeforeRead) sleep(true);
			
			System.out.println("---------- Getting individual messages correctly");
			// Filled from inside the lambda; the reference stays fixed and only the contents
			// change.
			List<Long> times = new ArrayList<>();
			messages.forEach( m -> { 
				Message msg = super.execGetMessage(m.getDomain(), (m.getUser() + "@" + m.getDomain()), m.getId(), false, false, false);
				// Creation times come from the copy returned by the read, not from the messages
				// kept after posting.
				times.add(msg.getCreationTime());
			 });
			
			// Sorting lets the middle index act as a median: times 40, 10, 30, 20 sort to 10, 20,
			// 30, 40, and index 4/2 = 2 gives 30; with five times index 2 is the third smallest.
			Collections.sort(times);
		
			// If nothing was posted, times is empty and t stays 0.
			long t = 0;
			if( times.size() > 0 ) 
				t = times.get(times.size()/2);
			
			System.out.println("---------- Getting feeds"); 
			for( String domain : getDomainLst() ) {
				for( var u : users.get(domain)) {
					// Each feed is read from the user's own domain with the median time t.
					super.execGetMessages(u.getDomain(), u.fullName(), t,  false, false, false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Failures are printed and rethrown unchecked, stopping the workload.
			throw new RuntimeException( e );
		}
	}	
}
