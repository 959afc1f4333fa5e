/*
 * Drives concurrent user operations against one random domain. Four groups of 250 users are
 * created and read back; group 0 is then updated, group 1 deleted and group 0 searched, with each
 * concurrent phase followed by a sequential check. A final phase shuffles updates to group 2,
 * deletes of group 3, posts of 250 new users and 30 searches into one concurrent batch, then reads
 * every user back sequentially. Loop.items gets true for steps printed as concurrent and false for
 * those printed as sequential.
 */
package tests.workloads;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import sd2223.trab1.api.User;

import tests.Configuration;
import tests.FeedsTestOperations;

import utils.Loop;
import utils.Utils;

public class ConcurrentUsersWorkload extends FeedsTestOperations {
    boolean waitBeforeRead = true;
    boolean writeToAnyServer = false;

    public ConcurrentUsersWorkload(Configuration config) {
        super(config);
    }

    @Override
    protected void prepare() throws Exception {
        println("Concurrent operation on Users : " + Utils.arrayToString(config.getRestServers()) + " REST servers ; " + Utils.arrayToString(config.getSoapServers()) + " SOAP servers; " + Utils.arrayToString(config.getExtServers()) + " PROXY servers");
        super.prepare();
    }

    @Override
    protected void execute() {
        try {
            // 250 users per group times 4 groups gives 1000 users created in the first phase.
            int N_USERS_PER_GROUPS = 250;
            int N_SEARCHES = 30;
            int N_GROUPS = 4;

            List<List<User>> userGroups = new ArrayList<>(N_GROUPS);

            var domain = super.randomDomain();
            System.out.println("---------- Creating " + N_USERS_PER_GROUPS + "*" + N_GROUPS + " users concurrently");
            // The result of generateUsers is keyed by domain, so get(domain) takes the list for
            // the one shared domain.
            for (int i = 0; i < N_GROUPS; i++)
                userGroups.add(super.generateUsers(N_USERS_PER_GROUPS, domain).get(domain));

            System.out.println("---------- Getting " + N_USERS_PER_GROUPS + "*" + N_GROUPS + " users concurrently");
            for (int i = 0; i < N_GROUPS; i++)
                Loop.items(userGroups.get(i), true)
                        .forEach(u -> super.execGetUser(domain, u, false));

            System.out.println("---------- Updating " + N_USERS_PER_GROUPS + " users concurrently");
            var group = userGroups.get(0);
            Loop.items(group, true)
                    .forEach(oldU -> {
                        var u = new User(oldU);
                        // String.hashCode can be negative, and then % 2 gives -1. Such users take
                        // the else branch of both ifs, so both the display name and the password
                        // become null.
                        var op = u.getDisplayName().hashCode() % 2;
                        // The put is sent with the password from before the change, since u may
                        // now hold a new or null one.
                        var oldPwd = u.getPwd();
                        // For a non-negative hash, an even hash (op 0) changes the display name
                        // and nulls the password, while an odd hash (op 1) nulls the display name
                        // and changes the password.
                        if (op == 0)
                            u.setDisplayName(u.getDisplayName() + "_changed");
                        else
                            u.setDisplayName(null);

                        if (op == 1)
                            u.setPwd(u.getPwd() + "_changed");
                        else
                            u.setPwd(null);

                        execPutUser(u.getDomain(), u.getName(), oldPwd, u, false);
                    });

            System.out.println("---------- Checking if updates were successful (sequentially)");
            // Reads group 0, the same list passed to the update step above.
            Loop.items(userGroups.get(0), false)
                    .forEach(u -> execGetUser(domain, u, false));

            System.out.println("---------- Deleting " + N_USERS_PER_GROUPS + " users concurrently");
            Loop.items(userGroups.get(1), true)
                    .forEach(u -> execDeleteUser(domain, u, false));

            System.out.println("---------- Checking if deletes all were successful (sequentially)");
            // Reads back the users that were just deleted.
            Loop.items(userGroups.get(1), false)
                    .forEach(u -> execGetUser(domain, u, false));

            System.out.println("---------- Searching concurrently");
            Loop.items(userGroups.get(0), true)
                    .forEach(u -> super.execSearchUsers(domain, u.getName(), false));

            System.out.println("---------- Creating " + N_USERS_PER_GROUPS + ", updating " + N_USERS_PER_GROUPS + " , deleting " + N_USERS_PER_GROUPS + " (different) users , searching concurrently");
            // Each entry pairs an operation code with its user: 0 update, 1 delete, 2 create, 3
            // search.
            List<Map.Entry<Integer, User>> mix = new ArrayList<>();
            userGroups.get(2).forEach(u -> mix.add(new AbstractMap.SimpleEntry<>(0, u)));
            userGroups.get(3).forEach(u -> mix.add(new AbstractMap.SimpleEntry<>(1, u)));
            List<User> newGroup = new LinkedList<>();
            for (int i = 0; i < N_USERS_PER_GROUPS; i++) {
                // Each new user gets its own random domain, so the checks below use u.getDomain()
                // rather than the shared domain.
                var u = genNewUser(randomDomain());
                newGroup.add(u);
                mix.add(new AbstractMap.SimpleEntry<>(2, u));
            }
            // search entries carry no user
            for (int i = 0; i < N_SEARCHES; i++)
                mix.add(new AbstractMap.SimpleEntry<>(3, null));

            // Shuffling interleaves the four kinds of operation instead of running them in blocks;
            // 250 + 250 + 250 + 30 gives 730 entries.
            Collections.shuffle(mix);

            Loop.items(mix, true)
                    .forEach(e -> {
                        Integer op = e.getKey();
                        var u = e.getValue();
                        // Only code 3 entries carry a null user, and they fall to the final else,
                        // which never reads u.
                        if (op == 0) {
                            // The display name changes on the object held in group 2, so the
                            // sequential check below reads that same changed object.
                            u.setDisplayName(u.getDisplayName() + "_changed");
                            super.execPutUser(u.getDomain(), u.getName(), u.getPwd(), u, false);
                        } else if (op == 1)
                            execDeleteUser(u.getDomain(), u, false);
                        else if (op == 2)
                            execPostUser(u.getDomain(), u, false);
                        else
                            super.execSearchUsers(domain, "timmy", false, true);
                    });

            System.out.println("---------- Checking if everything went well (sequentially)");
            Loop.items(userGroups.get(2), false)
                    .forEach(u -> execGetUser(u.getDomain(), u, false));

            Loop.items(userGroups.get(3), false)
                    .forEach(u -> execGetUser(u.getDomain(), u, false));

            Loop.items(newGroup, false)
                    .forEach(u -> execGetUser(u.getDomain(), u, false));

        } catch (Exception e) {
            // Any checked failure is rethrown unchecked, since execute here declares no
            // exceptions.
            throw new RuntimeException(e);
        }
    }
}
