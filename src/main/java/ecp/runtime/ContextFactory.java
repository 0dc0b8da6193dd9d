/*
 * Builds a RequestContext for a servlet request, taking the call name either from the request or
 * from explicit call-name and session-id arguments.
 */
package ecp.runtime;

import ecp.runtime.context.RequestContext;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public  interface ContextFactory {    
	public  RequestContext create(HttpServletRequest request) throws IOException, ServletException; 
	
	public  RequestContext create(String callName,String sessioId,HttpServletRequest request) throws IOException,ServletException;
           
}
