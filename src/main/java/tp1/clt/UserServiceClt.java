/*
 * Client-side contract for user operations, each returning a Result, where name and accessToken
 * identify the account, plus resetConnection to rebuild the connection.
 */
package tp1.clt;

import java.util.List;

import sd2223.trab1.api.User;

import tp1.Result;

public interface UserServiceClt {
	
	public Result<String> createUser( User user );

	public Result<User> getUser(String name, String accessToken );

	public Result<User> updateUser(String name, String accessToken, User user );

	public Result<User> deleteUser(String name, String accessToken );
		
	public Result<List<User>> searchUsers(String pattern );

	void resetConnection();

}
