/*
 * Declares the SOAP endpoint contract for user accounts: create, fetch, update, delete and search,
 * each of which can fail with UsersException.
 */
package tp1.api.service.soap;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebService;

import sd2223.trab1.api.User;

@WebService(serviceName=SoapUsers.NAME, targetNamespace=SoapUsers.NAMESPACE, endpointInterface=SoapUsers.INTERFACE)
public interface SoapUsers {
		
	final static String NAME="users";
	final static String NAMESPACE = "http://sd2122";
	/**
	 * Must equal this interface's fully qualified name, since the annotation's endpointInterface
	 * points back at it.
	 */
	final static String INTERFACE="tp1.api.service.soap.SoapUsers";
	
	@WebMethod
	String createUser(User user) throws UsersException;
	
	@WebMethod
	User getUser(String userId, String password) throws UsersException;
	
	@WebMethod
	User updateUser(String userId, String password, User user) throws UsersException;
	
	@WebMethod
	User deleteUser(String userId, String password) throws UsersException;

	@WebMethod
	List<User> searchUsers(String pattern) throws UsersException;
  


}
