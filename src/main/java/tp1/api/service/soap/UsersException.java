package tp1.api.service.soap;

import javax.xml.ws.WebFault;

/**
 * The error a SOAP users service reports.
 */
@WebFault
public class UsersException extends Exception {
	private static final long serialVersionUID = 1L;

	public UsersException() {
	}

	public UsersException(String errorMessage) {
		super(errorMessage);
	}
}
