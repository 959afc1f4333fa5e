/*
 * Pairs an HTTP-style status code with an optional value; isOk accepts 200 through 299.
 */
package tp1;

public class Result<T>{	
	T result;
	int code;
	public Result(int code,T result) {
		this.code = code;
		this.result = result;
	}
	public Result(int code) {
		this.code = code;
		this.result = null;
	}
	public T getResult() {
		return result;
	}
	public int getCode() {
		return code;
	}
	public boolean isOk() {
		return code >= 200 && code < 300;
	}
	public boolean is200() {
		return code == 200;
	}
	public boolean is204() {
		return code == 204;
	}

}
