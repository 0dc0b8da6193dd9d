/*
 * Converts request parameters into method arguments and return values into response bodies, and
 * picks the response content type.
 */
package ecp.runtime.internal;

import ecp.runtime.context.RequestContext;

import java.lang.reflect.Type;

/**
 * HTTP协议序列化接口
 * 
 */
public interface HttpSerializer {
	public Object[] deSerizlize(RequestContext request, Type[] args);

	public Object serizlize(RequestContext request);
	
	public String getResponseContentType(RequestContext request);

}
