/*
 * Splits a dotted call name into a bean id and a method name on a RequestContext. The HTTP variant
 * reads callName and transformat from headers first and falls back to request parameters when a
 * header is missing or empty. The other variant takes the call name and session id as arguments
 * and stores the id as the context token.
 */
package ecp.runtime.context;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class DefaultBeanConfig implements BeanConfig {

	
	public DefaultBeanConfig() {
		
	}
	
	public void init(HttpServletRequest request, RequestContext requestContext)throws IOException, ServletException {
		String callName = request.getHeader(RequestContextFactory.CALL_NAME);
		String transformat = request.getHeader(RequestContextFactory.TRANS_FORMAT);
 		if (callName == null || callName.equals("")) {
			callName = request.getParameter(RequestContextFactory.CALL_NAME);
		}
 		if(transformat == null || transformat.equals("")){
 			transformat = request.getParameter(RequestContextFactory.TRANS_FORMAT);
 		}
		if (callName != null && !callName.equals("")) {
			// The split is at the last dot, so "svc.user.find" gives bean id "svc.user" and method
			// "find". A call name with no dot makes substring throw.
			int index = callName.lastIndexOf('.');
			requestContext.setTransformat(transformat);
			requestContext.setBeanID(callName.substring(0, index));
			requestContext.setMethodName(callName.substring(index + 1));
		} else {
			throw new RuntimeException("http请求中无法获取调用服务名称");
		}
	}

	public void init(String callName,String sessioId, RequestContext requestContext)throws IOException, ServletException {
		if (callName == null || callName.equals("")) {
				throw new RuntimeException("服务名获取失败。callName=null");
		}
		if (callName != null && !callName.equals("")) {
			int index = callName.lastIndexOf('.');
			requestContext.setBeanID(callName.substring(0, index));
			requestContext.setToken(sessioId);
			requestContext.setMethodName(callName.substring(index + 1));
			
			
		} else {
			throw new RuntimeException("http请求中无法获取调用服务名称");
		}
	}

}
