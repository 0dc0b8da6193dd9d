/*
 * Carries a request filter's outcome: a pass flag that starts true, and a message.
 */
package ecp.runtime.context;

public class FilterRults {
	private boolean suf = true;
	private String message;

	public boolean isSuf() {
		return suf;
	}

	public void setSuf(boolean suf) {
		this.suf = suf;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
