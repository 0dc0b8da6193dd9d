/*
 * Holds the caller's terminal settings: client type and access type from tremType, file type and
 * checkEd from configuration, and the app code. The int fields default to 0 and the strings to
 * null when unset.
 */
package ecp.runtime.context;

public class TermParameter {
	int clientType;
	int fileType;
	int checkEd;
	String appCode;
	public int getClientType() {
		return clientType;
	}
	public void setClientType(int clientType) {
		this.clientType = clientType;
	}
	public int getFileType() {
		return fileType;
	}
	public void setFileType(int fileType) {
		this.fileType = fileType;
	}
	public int getCheckEd() {
		return checkEd;
	}
	public void setCheckEd(int checkEd) {
		this.checkEd = checkEd;
	}
	public String getAppCode() {
		return appCode;
	}
	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}
	String accessType;
	public String getAccessType() {
		return accessType;
	}
	public void setAccessType(String accessType) {
		this.accessType = accessType;
	}
}
