/*
 * A Map of request parameters that also exposes the caller's RequestProxy and TermParameter.
 */
package ecp.runtime.collection;

import ecp.runtime.context.RequestProxy;
import ecp.runtime.context.TermParameter;

import java.util.Map;

public interface RequestParameterMap extends Map<Object, Object>{
	RequestProxy getRequestProxy();

	TermParameter getTermParameter();
}
