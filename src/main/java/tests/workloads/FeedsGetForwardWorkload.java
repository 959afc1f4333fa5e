/*
 * Creates five users in each domain, gives each a few random subscriptions inside its domain and,
 * when several domains exist, across domains, then posts a random number of messages per user into
 * one shared list. After an optional pause it reads every message from its own domain, then asks a
 * different domain for the same message and for each user's feed, so those reads reach a server
 * that does not hold the data. prepare logs the configured REST, SOAP and proxy server lists
 * before running the inherited setup.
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

public class FeedsGetForwardWorkload extends FeedsTestOperations {
 
    /**
     * When true, execute calls sleep(true) once between the posting phase and the reads.
     */
    boolean waitBeforeRead = true;
    boolean writeToAnyServer = false;

    public FeedsGetForwardWorkload(Configuration config) {
		super(config);
	}
	
    @Override
    protected void prepare() throws Exception {
    	println("Testing PostMessage, GetMessage* with forward, Subscribe, Unsunscribe : " + Utils.arrayToString(config.getRestServers()) + " REST servers ; " + Utils.arrayToString(config.getSoapServers()) + " SOAP servers; " + Utils.arrayToString(config.getExtServers()) + " PROXY servers");
    	super.prepare();
    }

	@Override
	protected void execute() throws Exception {

		try {
			final int N_USERS = 5;
			
			System.out.println("---------- Creating " + N_USERS + " users"); 
			Map<String, List<User>> users = new HashMap<>();
			
			for (String domain : getDomainLst()) {
				// The returned map replaces users on each pass, and later loops look users up with
				// users.get(domain) for each domain from getDomainLst.
				users = generateUsers(users, N_USERS, domain);
			}
			
			System.out.println("---------- Make subscriptions for " + N_USERS + " users in each domain"); 
			for( String domain : getDomainLst() ) {
				for( var u : users.get(domain)) {
					// randomInt(3) is called again at every test of the loop condition, so the
					// number of subscriptions is not a single draw per user.
					for( int i = 0; i < randomInt(3); i++) {
						User otherU = randomFrom(users.get(domain), u);
						super.execSubUser(u.getDomain(), u.fullName(), otherU.fullName(), u.getPwd(), false, false, false);
					}
					// Cross-domain subscriptions are only attempted when the configuration has
					// more than one domain.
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
						// The message returned by the post replaces the generated one, so later
						// reads use the id and fields that came back from the call.
						msg = super.execPostMessage(domain, u.fullName(), u.getPwd(), msg, false, false, false);
						messages.add(msg);
					}
				}	
			}
				
			if( waitBeforeRead) sleep(true);
			
			System.out.println("---------- Getting individual messages correctly");
			// Each read goes to the message's own domain, with the owner rebuilt as user@domain
			// from the message fields.
			messages.forEach( m -> super.execGetMessage(m.getDomain(), (m.getUser() + "@" + m.getDomain()), m.getId(), false, false, false));
			
			System.out.println("---------- Getting individual messages correctly in different domain - request should be forwarded"); 
			messages.forEach( m -> { 
				// The request goes to a domain picked by randomDomain(m.getDomain()) while the
				// owner still names the message's domain, so the serving domain must forward it.
				String otherDomain = randomDomain(m.getDomain());
				super.execGetMessage(otherDomain, (m.getUser() + "@" + m.getDomain()), m.getId(), false, false, false);	
			});
			
			System.out.println("---------- Getting feeds in different domain - request should be forwarded");
			for( String domain : getDomainLst()) {
				for( var u : users.get(domain)) {
					String otherDomain = randomDomain(domain);
					// Each user's feed is requested through another domain, with 0 as the time
					// argument.
					super.execGetMessages(otherDomain, u.fullName(), 0, false, false, false);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Any failure is printed and rethrown unchecked, which ends the whole workload.
			throw new RuntimeException( e );
		}
	}	
}
