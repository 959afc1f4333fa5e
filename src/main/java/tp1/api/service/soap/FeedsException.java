package tp1.api.service.soap;

import javax.xml.ws.WebFault;

/**
 * The error a SOAP feeds service reports.
 */
@WebFault
public class FeedsException extends Exception {
	private static final long serialVersionUID = 1L;

	public FeedsException() {
	}

	public FeedsException(String errorMessage) {
		super(errorMessage);
	}
}
