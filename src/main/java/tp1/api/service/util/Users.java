/*
 * Result-based contract for user operations: create returns a String, lookup and changes return
 * the User, and search returns a list matched by pattern.
 */
package tp1.api.service.util;

import java.util.List;

import sd2223.trab1.api.User;

import tp1.Result;

public interface Users {

	public Result<String> createUser(User user);

	public Result<User> deleteUser(String userId, String password);

	public Result<User> updateUser(String userId, String password, User user);

	public Result<User> getUser(String userId, String password);

	public Result<List<User>> searchUsers(String pattern);
}
