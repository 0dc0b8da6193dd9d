/*
 * Fills in a RequestContext's bean and method details, either from an HTTP request or from a given
 * call name and session id.
 */
package ecp.runtime.context;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public interface BeanConfig {
	public void init(HttpServletRequest request, RequestContext requestContext) throws IOException,ServletException;
	
	public void init(String callName,String sessioId, RequestContext requestContext) throws IOException,ServletException;
}
