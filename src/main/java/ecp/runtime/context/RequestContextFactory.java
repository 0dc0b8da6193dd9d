/*
 * Builds a RequestContext for each service call. Either entry point runs a filter step. When it
 * passes, the factory records caller address and URL details in a RequestProxy and derives
 * terminal settings from the tremType and appCode parameters and the shared
 * DirectoryConst.TERM_PARASET table. It then attaches the json serializer and the method executor,
 * lets the "default" BeanConfig set the bean id and method, and finally looks up the bean object.
 * The filter result is stored on the context either way.
 */
package ecp.runtime.context;

import ecp.baseconfig.DirectoryConst;
import ecp.runtime.ContextFactory;
import ecp.runtime.internal.HttpSerializer;
import ecp.runtime.internal.MethodExecutor;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * Collaborators arrive through setters. httpSerializers must map "json" to an HttpSerializer, and
 * beanConfigs must map "default" to a BeanConfig.
 */
public class RequestContextFactory implements ContextFactory {
	private boolean ip_auth = false;
	private SpringBeanLoactor springBeanLoactor;
	private Map httpSerializers;
	private MethodExecutor methodExecutor;
	private Map beanConfigs;

	public static final String CALL_NAME = "callName";
	public static final String TRANS_FORMAT = "transformat";
	final static String SERIZLIZE_KEY_JSON = "json";

	final static String SERIZLIZE_KEY_DEFAULT = "default";

	public RequestContextFactory() {
	}

	public void setBeanConfigs(Map beanConfigs) {
		this.beanConfigs = beanConfigs;
	}

	public void setSpringBeanLoactor(SpringBeanLoactor springBeanLoactor) {
		this.springBeanLoactor = springBeanLoactor;
	}

	public void setHttpSerializers(Map httpSerializers) {
		this.httpSerializers = httpSerializers;
	}

	public void setMethodExecutor(MethodExecutor methodExecutor) {
		this.methodExecutor = methodExecutor;
	}

	public void setIp_auth(boolean ip_auth) {
		this.ip_auth = ip_auth;
	}

	/**
	 * Reads the call name from the request itself. Bean id and method come from the BeanConfig,
	 * while the proxy's bean id is the raw callName parameter.
	 */
	public RequestContext create(HttpServletRequest request) throws IOException,ServletException {

		RequestContext requestContext = new RequestContext();

		FilterRults frts = requestFilter(request);

		// When the filter fails, the context carries only the filter result: no request,
		// serializer, executor or bean.
		if (frts.isSuf()) {
			RequestProxy requestProxy = new RequestProxy();
			requestProxy.setRemoteAddr(request.getRemoteAddr());
			requestProxy.setBeanId(request.getParameter(CALL_NAME));
			requestProxy.setCurrentUrl(request.getParameter("currentUrl"));
			requestProxy.setRemoteHost(request.getRemoteHost());
			requestProxy.setRemotePort(request.getRemotePort());
			requestProxy.setRequestUrl(request.getRequestURL().toString());
			requestContext.setHttpServletRequest(request);
			requestContext.setMethodExecutor(methodExecutor);
			requestContext.setRequestProxy(requestProxy);
			TermParameter termParameter = new TermParameter();
			String tremType = request.getParameter("tremType");
			String appCode = request.getParameter("appCode");
			if(appCode != null ){
				termParameter.setAppCode(appCode);
			}
			if(tremType != null ){
				termParameter.setAccessType(tremType);
				// A non-numeric tremType makes Integer.valueOf throw NumberFormatException, so
				// create fails.
				termParameter.setClientType(Integer.valueOf(tremType));
				// With an empty TERM_PARASET the file type stays 0. Otherwise tremType picks the
				// key: 1 gives pc_booktype, 2 led_booktype, 3 wap_booktype, 4 app_booktype, and
				// any other value pc_booktype. The chosen key must be present, or toString fails
				// on null.
				if(DirectoryConst.TERM_PARASET.size()>0){
					switch(Integer.valueOf(tremType)){
					case 1:
						termParameter.setFileType(Integer.valueOf(DirectoryConst.TERM_PARASET.get("pc_booktype").toString().trim()));
						break;
					case 2:
						termParameter.setFileType(Integer.valueOf(DirectoryConst.TERM_PARASET.get("led_booktype").toString().trim()));
						break;
					case 3:
						termParameter.setFileType(Integer.valueOf(DirectoryConst.TERM_PARASET.get("wap_booktype").toString().trim()));
						break;
					case 4:
						termParameter.setFileType(Integer.valueOf(DirectoryConst.TERM_PARASET.get("app_booktype").toString().trim()));
						break;
					default:
						termParameter.setFileType(Integer.valueOf(DirectoryConst.TERM_PARASET.get("pc_booktype").toString().trim()));
						break;
					}
				}
			}
			// checkEd is filled whenever book_checked is configured, even without a tremType. The
			// value is trimmed before parsing, so " 1 " gives 1.
			if(DirectoryConst.TERM_PARASET.get("book_checked")!=null){
				termParameter.setCheckEd(Integer.valueOf(DirectoryConst.TERM_PARASET.get("book_checked").toString().trim()));
			}
			requestContext.setTermParameter(termParameter);
			// Order matters: initBeanData sets the bean id that locateSpringBean looks up.
			initHttpSerializer(request, requestContext);
			initBeanData(request, requestContext);
			locateSpringBean(requestContext);
		}

		requestContext.setFilterRults(frts);
		return requestContext;
	}

	/**
	 * Takes the call name and session id as arguments instead of reading them from the request.
	 * The session id becomes the proxy token and, through the BeanConfig, the context token.
	 */
	public RequestContext create(String callName,String sessioId, HttpServletRequest request)throws IOException, ServletException {

		RequestContext requestContext = new RequestContext();

		FilterRults frts = requestFilter(request);

		if (frts.isSuf()) {
			RequestProxy requestProxy = new RequestProxy();
			requestProxy.setBeanId(callName);
			requestProxy.setCurrentUrl(request.getParameter("currentUrl"));
			requestProxy.setRemoteAddr(request.getRemoteAddr());
			requestProxy.setRemoteHost(request.getRemoteHost());
			requestProxy.setRemotePort(request.getRemotePort());
			requestProxy.setRequestUrl(request.getRequestURL().toString());
			requestProxy.setToken(sessioId);


			requestContext.setRequestProxy(requestProxy);
			requestContext.setHttpServletRequest(request);
			requestContext.setMethodExecutor(methodExecutor);
			TermParameter termParameter = new TermParameter();
			String tremType = request.getParameter("tremType");
			String appCode = request.getParameter("appCode");
			if(appCode != null ){
				termParameter.setAppCode(appCode);
			}
			// This entry point always treats the caller as terminal type 4
			tremType ="4";
			// Because tremType is fixed, this branch always runs and the client type is 4. When
			// TERM_PARASET has entries, the file type comes from app_booktype.
			if(tremType != null ){
				termParameter.setAccessType(tremType);
				termParameter.setClientType(Integer.valueOf(tremType));
				if(DirectoryConst.TERM_PARASET.size()>0){
					switch(Integer.valueOf(tremType)){
					case 1:
						termParameter.setFileType(Integer.valueOf(DirectoryConst.TERM_PARASET.get("pc_booktype").toString().trim()));
						break;
					case 2:
						termParameter.setFileType(Integer.valueOf(DirectoryConst.TERM_PARASET.get("led_booktype").toString().trim()));
						break;
					case 3:
						termParameter.setFileType(Integer.valueOf(DirectoryConst.TERM_PARASET.get("wap_booktype").toString().trim()));
						termParameter.setFileType(Integer.valueOf(DirectoryConst.TERM_PARASET.get("app_booktype").toString().trim()));
						break;
					case 4:
						termParameter.setFileType(Integer.valueOf(DirectoryConst.TERM_PARASET.get("app_booktype").toString().trim()));
						break;
					default:
						termParameter.setFileType(Integer.valueOf(DirectoryConst.TERM_PARASET.get("pc_booktype").toString().trim()));
						break;
					}
				}
			}


			if(DirectoryConst.TERM_PARASET.get("book_checked")!=null){
				termParameter.setCheckEd(Integer.valueOf(DirectoryConst.TERM_PARASET.get("book_checked").toString().trim()));
			}
			requestContext.setTermParameter(termParameter);
			initHttpSerializer(request, requestContext);
			initBeanData(callName, sessioId, requestContext);
			locateSpringBean(requestContext);
		}

		requestContext.setFilterRults(frts);
		return requestContext;
	}

	/**
	 * Builds a fresh FilterRults whose flag starts true, so every request passes and no message is
	 * set.
	 */
	FilterRults requestFilter(HttpServletRequest request) {
		FilterRults frts = new FilterRults();
		return frts;
	}

	private void locateSpringBean(RequestContext requestContext) {
		springBeanLoactor.locateBean(requestContext);
		
	}

	private void initBeanData(HttpServletRequest request, RequestContext requestContext) throws IOException,ServletException {
		// Always uses the "default" entry. A missing entry leaves beanConfig null, and init then
		// throws NullPointerException.
		BeanConfig beanConfig  =(BeanConfig) beanConfigs.get("default");
		beanConfig.init(request, requestContext);
	}
	
	private void initBeanData(String callName, String sessioId, RequestContext requestContext) throws IOException,ServletException {
		BeanConfig beanConfig  =(BeanConfig) beanConfigs.get("default");
		beanConfig.init(callName, sessioId, requestContext);
	}

	private void initHttpSerializer(HttpServletRequest req, RequestContext requestContext) {
		// The json serializer is chosen for every request; the request's format is not consulted
		// here.
		HttpSerializer httpSerializer = (HttpSerializer) httpSerializers.get(SERIZLIZE_KEY_JSON);
		requestContext.setHttpSerializer(httpSerializer);
	}

	private String getContentType(HttpServletRequest req) {
		String contentType = req.getContentType();
		// The request's content type is read and then replaced by "json", so the result is always
		// "json".
		contentType = SERIZLIZE_KEY_JSON;
		contentType = contentType.toLowerCase();
		return contentType;
	}
}
