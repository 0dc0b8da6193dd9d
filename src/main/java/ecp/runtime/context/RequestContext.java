/*
 * Holds everything for one service call: the target bean id and method, the located bean object,
 * caller details, the serializer and executor, and the return value. A factory fills it in, and
 * invoke then hands it to the executor and the serializer, which read and write its fields. The
 * method-name setter also parses an optional parenthesised parameter list into an ordered array.
 */
package ecp.runtime.context;

import ecp.runtime.internal.HttpSerializer;
import ecp.runtime.internal.MethodExecutor;

import java.lang.reflect.Type;

import javax.servlet.http.HttpServletRequest;

public class RequestContext {
	private String transformat;
	private String token;
	private String beanID;
	private String methodName;
	private Object callObject;
	private FilterRults filterRults;
    private HttpServletRequest httpServletRequest;
    private TermParameter termParameter;
    private HttpSerializer httpSerializer;
    private Object returnValue;
    private Class returnType;
    private RequestProxy requestProxy;
    private MethodExecutor methodExecutor;
    public FilterRults getFilterRults() {
		return filterRults;
	}
	public void setFilterRults(FilterRults filterRults) {
		this.filterRults = filterRults;
	}
    public boolean isSampleObjectFlag() {
		return isSampleObjectFlag;
	}
	public void setSampleObjectFlag(boolean isSampleObjectFlag) {
		this.isSampleObjectFlag = isSampleObjectFlag;
	}



	public boolean isSampleObject() {
		return isSampleObject;
	}

	public void setSampleObject(boolean isSampleObject) {
		this.isSampleObject = isSampleObject;
	}
	public void setParamterSeqArray(String[] paramterSeqArray) {
		this.paramterSeqArray = paramterSeqArray;
	}

	public RequestProxy getRequestProxy() {
		return requestProxy;
	}
	public void setRequestProxy(RequestProxy requestProxy) {
		this.requestProxy = requestProxy;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public TermParameter getTermParameter() {
		return termParameter;
	}
	public void setTermParameter(TermParameter termParameter) {
		this.termParameter = termParameter;
	}
	public Object getReturnValue() {
		// A null result is replaced with an empty string and stored back, so this getter never
		// returns null.
		returnValue = returnValue==null?"":returnValue;
		return returnValue;
	}
	public void setReturnValue(Object returnValue) {
		this.returnValue = returnValue;
	}
	public Class getReturnType() {
		return returnType;
	}
	public void setReturnType(Class returnType) {
		this.returnType = returnType;
	}
	public HttpSerializer getHttpSerializer() {
		return httpSerializer;
	}
	public MethodExecutor getMethodExecutor() {
		return methodExecutor;
	}
	public void setHttpSerializer(HttpSerializer httpSerializer) {
		this.httpSerializer = httpSerializer;
	}
	public void setMethodExecutor(MethodExecutor methodExecutor) {
		this.methodExecutor = methodExecutor;
	}
	public HttpServletRequest getHttpServletRequest() {
		return httpServletRequest;
	}
	public void setHttpServletRequest(HttpServletRequest httpServletRequest) {
		this.httpServletRequest = httpServletRequest;
	}

	/**
	 * Runs the executor on this context, then returns what the serializer makes of it. Both
	 * collaborators must already be set.
	 */
	public Object invoke(){
		methodExecutor.execute(this);
		return httpSerializer.serizlize(this);
	}
	
    public Object getCallObject() {
		return callObject;
	}
	public void setCallObject(Object callObject) {
		this.callObject = callObject;
	}
	public String getBeanID() {
		return beanID;
	}
	public void setBeanID(String beanID) {
		this.beanID = beanID;
	}
	
	/**
	 * Lets the serializer turn the request into argument values for the given parameter types.
	 */
	public Object[] getParameters(Type[] args){
		return httpSerializer.deSerizlize(this,args);
	}
	
	public String getMethodName() {
		return methodName;
	}

	/**
	 * Stays empty unless setMethodName finds a non-blank parenthesised list.
	 */
	private String[] paramterSeqArray = new String[0]; 
	public String[]  getParamterSeqArray(){
		return paramterSeqArray;
	}
	
	
	// Accepts "name" or "name(a,b,...)"; the parenthesised list fills paramterSeqArray
	public void setMethodName(String methodName) {
		// For example, "find(a,b)" sets method name "find" and order ["a","b"], while "find()"
		// leaves the order unchanged. The last character is dropped as the closing parenthesis.
		int index1 = methodName.indexOf("(");
		if(index1 > -1){
			String paramterStr = methodName.substring(index1+1, methodName.length() -1);
			if(paramterStr != null && paramterStr.trim().length() >0)
			paramterSeqArray = paramterStr.split(",");
			this.methodName = methodName.substring(0, index1);
		}else{
			this.methodName = methodName;
		}
	}
	
	public String getResponseContentType(){
		// For example, a serializer type of "application/json" and a request encoding of "UTF-8"
		// give "application/json; charset=UTF-8".
		return httpSerializer.getResponseContentType(this)+"; charset="+getCharacterEncoding();
	}
	
	public String getCharacterEncoding(){
		return httpServletRequest.getCharacterEncoding();
	}
	
	private boolean isSampleObjectFlag = true;
	private boolean isSampleObject = false;
	/**
	 * Clears isSampleObjectFlag on the first call and leaves it false. The result is
	 * isSampleObject, which is false unless set.
	 */
	public boolean isReturnValueSampleObject(){
		if(isSampleObjectFlag){
			isSampleObjectFlag = false;
		}
		return isSampleObject;
	}
	public String getTransformat() {
		return transformat;
	}
	public void setTransformat(String transformat) {
		this.transformat = transformat;
	}
	
	
}
