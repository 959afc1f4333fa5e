/*
 * Exercises message posting, reading, subscriptions and user deletion across the configured
 * domains. Ten users per domain post a few messages each, which are read back singly and as feeds;
 * one random user is then deleted and its feed and messages read again. Next a user subscribes to
 * another in the same domain, the followed user posts, and the follower is deleted and checked.
 * With more than one domain, the same sequence repeats across two domains, with sleep(true) before
 * dependent reads while waitBeforeRead is set.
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

public class FeedsDelUserWorkload extends FeedsTestOperations {
    /**
     * Gates each sleep(true) between a write and the reads that depend on it; false removes every
     * such pause.
     */
    boolean waitBeforeRead = true;
    boolean writeToAnyServer = false;

    public FeedsDelUserWorkload(Configuration config) {
        super(config);
    }

    @Override
    protected void prepare() throws Exception {
        println("Testing PostMessage, GetMessage, DelUser, Subscribe, Unsunscribe : " + Utils.arrayToString(config.getRestServers()) + " REST servers ; " + Utils.arrayToString(config.getSoapServers()) + " SOAP servers; " + Utils.arrayToString(config.getExtServers()) + " PROXY servers");
        super.prepare();
    }

    @Override
    protected void execute() throws Exception {
        try {
            int N_USERS = 10;

            System.out.println("---------- Creating " + N_USERS + " users in each domain");
            Map<String, List<User>> users = new HashMap<>();
            for (String domain : getDomainLst()) {
                // The map is passed in and reassigned on each call, so users from every domain
                // accumulate and later steps read users.get(domain).
                users = generateUsers(users, N_USERS, domain);
            }

            // Re-indexes the users by domain and then by name; a repeated name within a domain
            // keeps the last user.
            Map<String, Map<String, User>> usersMap = new HashMap<>();
            for(List<User> lu : users.values()) {
                for(User u : lu) {
                    Map<String, User> mu = usersMap.get(u.getDomain());
                    if(mu == null) {
                        mu = new HashMap<>();
                        usersMap.putIfAbsent(u.getDomain(), mu);
                    }
                    mu.put(u.getName(), u);
                }
            }

            List<Message> messages = new LinkedList<>();
            System.out.println("---------- Creating correct messages for each user in each domain");
            for(String domain : getDomainLst()) {
                for(User u : users.get(domain)) {

                    // The sum of two random draws sets how many messages this user posts; when it
                    // is zero the loop does nothing.
                    int numToCreate = randomInt(3) + randomInt(2);
                    for(int i = 0; i < numToCreate; i++) {
                        Message msg = super.genNewMessage(u.getDomain(), u.getName());
                        // The message returned by the post replaces the generated one, and its
                        // getId() is what the later reads look up.
                        msg = super.execPostMessage(domain, u.fullName(), u.getPwd(), msg, false, false, false);
                        messages.add(msg);
                    }
                }
            }

            System.out.println("---------- Getting individual messages correctly");
            // Each message is read back on its own domain, addressed as user@domain.
            messages.forEach(m -> super.execGetMessage(m.getDomain(), m.getUser() + "@" + m.getDomain(), m.getId(), false, false, false));

            System.out.println("---------- Getting feeds");
            for(String domain : getDomainLst()) {
                for (User u : users.get(domain))
                    super.execGetMessages(u.getDomain(), u.fullName(), 0L, false, false, false);
            }

            System.out.println("---------- Deleting user");
            // This domain is reused for the subscription step below, so u and otherU are drawn
            // from the same list as u0.
            String domain = randomDomain();
            User u0 = randomFrom(users.get(domain), null);
            super.execDeleteUser(u0.getDomain(), u0, false, -1);

            if (waitBeforeRead)
                sleep(true);

            System.out.println("---------- Checking deleted user's feed and messages");
            // Reads the deleted user's feed and then each message it authored, matched by
            // comparing fullUser() with u0.fullName().
            super.execGetMessages(u0.getDomain(), u0.fullName(), 0L, false, false, false);
            messages.forEach(m -> {
                        if (u0.fullName().equals(m.fullUser()))
                            super.execGetMessage(m.getDomain(), m.getUser() + "@" + m.getDomain(), m.getId(), false, false, false);
                    }
            );

            System.out.println("---------- Creating user with subscriptions");
            User u = randomFrom(users.get(domain), u0);
            User otherU = randomFrom(users.get(domain), u);
            // Redraws until otherU is not u0, since u0 was deleted above.
            while (otherU.equals(u0) )
                otherU = randomFrom(users.get(domain), u);

            // u subscribes to otherU; the message otherU posts next is read from otherU and also
            // through u's feed and u's getMessage.
            super.execSubUser(u.getDomain(), u.fullName(), otherU.fullName(), u.getPwd(), false, false, false);

            super.execListSubs(u.getDomain(), u.fullName(), false, false, false);

            if (waitBeforeRead)
                sleep(true);

            Message msg = super.genNewMessage(otherU.getDomain(), otherU.getName());
            msg = super.execPostMessage(otherU.getDomain(), otherU.fullName(), otherU.getPwd(), msg, false, false, false);

            if (waitBeforeRead)
                sleep(true);

            super.execGetMessage(otherU.getDomain(), otherU.fullName(), msg.getId(), false, false, false);

            super.execGetMessages(otherU.getDomain(), otherU.fullName(), 0L, false, false, false);

            super.execGetMessages(u.getDomain(), u.fullName(), 0L, false, false, false);

            // Asks for otherU's message by id under u, the subscriber.
            super.execGetMessage(u.getDomain(), u.fullName(), msg.getId(), false, false, false);

            System.out.println("---------- Deleting user with subscriptions");
            // Deletes the subscriber; the steps that follow read its feed, its messages and its
            // subscription list afterwards.
            super.execDeleteUser(u.getDomain(), u, false, -1);
            if (waitBeforeRead)
                sleep(true);

            System.out.println("---------- Checking deleted user's feed and messages");
            super.execGetMessages(u.getDomain(), u.fullName(), 0L, false, false, false);
            messages.forEach(m -> {
                        if (u.fullName().equals(m.fullUser()))
                            super.execGetMessage(m.getDomain(), m.getUser() + "@" + m.getDomain(), m.getId(), false, false, false);
                    }
            );

            System.out.println("---------- Checking subscription list");
            super.execListSubs(u.getDomain(), u.fullName(), false, false, false);

            System.out.println("---------- Posting message to subscribed user");
            msg = super.genNewMessage(otherU.getDomain(), otherU.getName());
            // otherU posts again after its follower was deleted, and the message is then looked up
            // through u as well.
            msg = super.execPostMessage(otherU.getDomain(), otherU.fullName(), otherU.getPwd(), msg, false, false, false);

            System.out.println("---------- Checking message");
            if (waitBeforeRead)
                sleep(true);
            super.execGetMessage(otherU.getDomain(), otherU.fullName(), msg.getId(), false, false, false);

            super.execGetMessages(otherU.getDomain(), otherU.fullName(), 0L, false, false, false);

            super.execGetMessages(u.getDomain(), u.fullName(), 0L, false, false, false);

            super.execGetMessage(u.getDomain(), u.fullName(), msg.getId(), false, false, false);

            // The cross-domain part needs a second domain to pick otherDomain from.
            if(config.numDomains() > 1) {
                // The three users already used are dropped from their domain lists, so the draws
                // below pick among the remaining users.
                users.get(u0.getDomain()).remove(u0);
                users.get(u.getDomain()).remove(u);
                users.get(otherU.getDomain()).remove(otherU);

                System.out.println("---------- Creating user with subscriptions");
                domain = randomDomain();
                User u2 = randomFrom(users.get(domain), null);
                // otherU is taken from otherDomain's list, so u2 follows a user listed under
                // otherDomain.
                String otherDomain = randomDomain(domain);
                otherU = randomFrom(users.get(otherDomain), u2);

                super.execSubUser(u2.getDomain(), u2.fullName(), otherU.fullName(), u2.getPwd(), false, false, false);

                super.execListSubs(u2.getDomain(), u2.fullName(), false, false, false);

                if (waitBeforeRead)
                    sleep(true);

                msg = super.genNewMessage(otherU.getDomain(), otherU.getName());
                msg = super.execPostMessage(otherU.getDomain(), otherU.fullName(), otherU.getPwd(), msg, false, false, false);

                if (waitBeforeRead)
                    sleep(true);

                super.execGetMessage(otherU.getDomain(), otherU.fullName(), msg.getId(), false, false, false);

                super.execGetMessages(otherU.getDomain(), otherU.fullName(), 0L, false, false, false);

                super.execGetMessages(u2.getDomain(), u2.fullName(), 0L, false, false, false);

                super.execGetMessage(u2.getDomain(), u2.fullName(), msg.getId(), false, false, false);

                System.out.println("---------- Deleting user with subscriptions");
                // Same deletion check as above, now for a subscriber whose followed user comes
                // from otherDomain.
                super.execDeleteUser(u2.getDomain(), u2, false, -1);
                if (waitBeforeRead)
                    sleep(true);

                System.out.println("---------- Checking deleted user's feed and messages");
                super.execGetMessages(u2.getDomain(), u2.fullName(), 0L, false, false, false);
                messages.forEach(m -> {
                            if (u2.fullName().equals(m.fullUser()))
                                super.execGetMessage(m.getDomain(), m.getUser() + "@" + m.getDomain(), m.getId(), false, false, false);
                        }
                );

                System.out.println("---------- Checking subscription list");
                super.execListSubs(u2.getDomain(), u2.fullName(), false, false, false);

                System.out.println("---------- Posting message to subscribed user");
                msg = super.genNewMessage(otherU.getDomain(), otherU.getName());
                msg = super.execPostMessage(otherU.getDomain(), otherU.fullName(), otherU.getPwd(), msg, false, false, false);

                System.out.println("---------- Checking message");
                if (waitBeforeRead)
                    sleep(true);
                super.execGetMessage(otherU.getDomain(), otherU.fullName(), msg.getId(), false, false, false);

                super.execGetMessages(otherU.getDomain(), otherU.fullName(), 0L, false, false, false);

                super.execGetMessages(u2.getDomain(), u2.fullName(), 0L, false, false, false);

                super.execGetMessage(u2.getDomain(), u2.fullName(), msg.getId(), false, false, false);

            }

        } catch (Exception e) {
            // Prints the trace, then rethrows the failure wrapped as unchecked.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
}
