/*
 * Copy of the request's parameter map that also carries the caller's RequestProxy and
 * TermParameter, so a service method that declares a RequestParameterMap receives all three in one
 * argument. Entries are copied at construction. In the tests the values are the servlet's String
 * arrays, so appCode=shop reads back as ["shop"].
 */
package ecp.runtime.collection;

import ecp.runtime.context.RequestProxy;
import ecp.runtime.context.TermParameter;

import java.util.HashMap;
import java.util.Map;

/**
 * 请求参数Map：请求的参数，外加调用方信息（RequestProxy）和终端参数（TermParameter）
 */
public class RequestParameterMapWrapper extends HashMap<Object, Object> implements RequestParameterMap {
	private static final long serialVersionUID = 1L;
	private RequestProxy requestProxy;
	private TermParameter termParameter;

	public RequestParameterMapWrapper(Map<?, ?> parameters, RequestProxy requestProxy, TermParameter termParameter) {
		super(parameters);
		this.requestProxy = requestProxy;
		this.termParameter = termParameter;
	}

	public RequestProxy getRequestProxy() {
		return requestProxy;
	}

	public TermParameter getTermParameter() {
		return termParameter;
	}
}
