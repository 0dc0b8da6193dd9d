/*
 * Bean holding the record of one service call. MongoDocQuery serializes it with fastjson, so each
 * getter name becomes a field of the stored MongoDB document, and renaming a getter renames that
 * field. The tests query the stored serviceId, methodName, parameters, result, success, appCode,
 * remoteAddr and sessions.
 */
package ecp.mongo.dto;

import java.util.Map;

/**
 * 服务调用日志
 */
public class LogDoc {
	private String appCode;
	private int client;
	/**
	 * Arguments the service received; for add(2, 3) the tests find the array [2, 3] in the stored
	 * document.
	 */
	private Object[] parameters;
	private String beanId;
	private String currentUrl;
	/**
	 * In the tests this is the bean ID without the method, such as ecp.demo.echoService, while
	 * methodName holds add or hello.
	 */
	private String serviceId;
	private String remoteAddr;
	private String remoteHost;
	private String token;
	private String requestUrl;
	private String methodName;
	/**
	 * The service's return value; for add(2, 3) the tests read back 5.
	 */
	private Object result;
	private float timeConst;
	/**
	 * The tests find false here when the service threw, and true otherwise.
	 */
	private boolean success;
	/**
	 * Session attributes by name; an attribute user set to u1 is stored as sessions.user.
	 */
	private Map<String, Object> sessions;

	public String getAppCode() {
		return appCode;
	}
	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}
	public int getClient() {
		return client;
	}
	public void setClient(int client) {
		this.client = client;
	}
	public Object[] getParameters() {
		return parameters;
	}
	public void setParameters(Object[] parameters) {
		this.parameters = parameters;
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
	public String getServiceId() {
		return serviceId;
	}
	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}
	public String getRemoteAddr() {
		return remoteAddr;
	}
	public void setRemoteAddr(String remoteAddr) {
		this.remoteAddr = remoteAddr;
	}
	public String getRemoteHost() {
		return remoteHost;
	}
	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public String getRequestUrl() {
		return requestUrl;
	}
	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}
	public String getMethodName() {
		return methodName;
	}
	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}
	public Object getResult() {
		return result;
	}
	public void setResult(Object result) {
		this.result = result;
	}
	public float getTimeConst() {
		return timeConst;
	}
	public void setTimeConst(float timeConst) {
		this.timeConst = timeConst;
	}
	public boolean isSuccess() {
		return success;
	}
	public void setSuccess(boolean success) {
		this.success = success;
	}
	public Map<String, Object> getSessions() {
		return sessions;
	}
	public void setSessions(Map<String, Object> sessions) {
		this.sessions = sessions;
	}
}
