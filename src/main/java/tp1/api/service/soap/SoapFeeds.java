/*
 * Declares the SOAP operations of the feeds service, each reporting its errors as FeedsException.
 * A client builds its QName from NAME and NAMESPACE and fetches the WSDL under /feeds/.
 */
package tp1.api.service.soap;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebService;

import sd2223.trab1.api.Message;

/**
 * Publishes this interface as the "feeds" SOAP service, beside SoapUsers and under its namespace.
 */
@WebService(serviceName=SoapFeeds.NAME, targetNamespace=SoapFeeds.NAMESPACE, endpointInterface=SoapFeeds.INTERFACE)
public interface SoapFeeds {

	final static String NAME="feeds";
	/**
	 * Taken from SoapUsers so that both services share one target namespace.
	 */
	final static String NAMESPACE = SoapUsers.NAMESPACE;
	/**
	 * Must match this interface's fully qualified name for endpointInterface to resolve.
	 */
	final static String INTERFACE="tp1.api.service.soap.SoapFeeds";

	@WebMethod
	long postMessage(String user, String pwd, Message msg) throws FeedsException;

	@WebMethod
	void removeFromPersonalFeed(String user, long mid, String pwd) throws FeedsException;

	@WebMethod
	Message getMessage(String user, long mid) throws FeedsException;

	@WebMethod
	List<Message> getMessages(String user, long time) throws FeedsException;

	@WebMethod
	void subUser(String user, String userSub, String pwd) throws FeedsException;

	@WebMethod
	void unsubscribeUser(String user, String userSub, String pwd) throws FeedsException;

	@WebMethod
	List<String> listSubs(String user) throws FeedsException;
}
