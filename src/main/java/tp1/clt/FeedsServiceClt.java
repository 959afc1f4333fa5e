/*
 * Client-side contract for a feeds service: posting, removing and reading messages and managing
 * subscriptions, each wrapped in a Result, plus resetConnection to rebuild the underlying
 * connection.
 */
package tp1.clt;

import java.util.List;

import sd2223.trab1.api.Message;

import tp1.Result;

public interface FeedsServiceClt {
	
	public Result<Long> postMessage( String user, String pwd, Message msg );
	
	public Result<Void> removeFromPersonalFeed( String user, long mid, String pwd );

	public Result<Message> getMessage( String user, long mid);
	
	public Result<List<Message>> getMessages( String user, long time );
	
	public Result<Void> subUser( String user, String userSub, String pwd);
	
	public Result<Void> unsubscribeUser( String user, String userSub, String pwd);
	
	public Result<List<String>> listSubs( String user );

	void resetConnection();

}
