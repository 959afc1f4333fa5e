/*
 * Checked exception carrying an HTTP-style status code, optionally wrapping a cause.
 */
package tp1;

public class ServiceException extends Exception {
	int code;

	public int getCode() {
		return this.code;
	}
	ServiceException(int code){
		this.code  = code;
	}
	ServiceException(int code,Exception e){
		super(e);
		this.code  = code;
	}

}
