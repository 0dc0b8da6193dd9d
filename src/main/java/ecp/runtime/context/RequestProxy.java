/*
 * Mutable bean describing who made a request and through which URLs; a service method can declare
 * it as a parameter to receive it. In the tests, beanId holds the whole call name including its
 * parameter list, for example ecp.demo.sample.injected(who). remoteAddr holds the client address
 * and requestUrl ends in /ecp. For the path form, token holds the HTTP session ID.
 */
package ecp.runtime.context;

public class RequestProxy {
	private String remoteAddr;
	private String beanId;
	private String currentUrl;
	private String remoteHost;
	private int remotePort;
	private String requestUrl;
	private String token;

	public String getRemoteAddr() {
		return remoteAddr;
	}
	public void setRemoteAddr(String remoteAddr) {
		this.remoteAddr = remoteAddr;
	}
	public String getBeanId() {
		return beanId;
	}
	public void setBeanId(String beanId) {
		this.beanId = beanId;
	}
	public String getCurrentUrl() {
		return currentUrl;
	}
	public void setCurrentUrl(String currentUrl) {
		this.currentUrl = currentUrl;
	}
	public String getRemoteHost() {
		return remoteHost;
	}
	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
	}
	public int getRemotePort() {
		return remotePort;
	}
	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
	}
	public String getRequestUrl() {
		return requestUrl;
	}
	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
}
