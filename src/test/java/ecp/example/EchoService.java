/*
 * Demo service whose methods cover the argument and result shapes the runtime must handle:
 * strings, boxed and primitive ints, a bean, a list of beans, a RequestParameterMap and a null
 * result.
 */
package ecp.example;

import ecp.mongo.dto.LogDoc;
import ecp.runtime.collection.RequestParameterMap;
import ecp.runtime.context.TermParameter;

import java.util.List;

/**
 * The example host's demo service, bean "ecp.demo.echoService" of bundle "ecp.demo".
 */
public class EchoService {
	public String hello(String name) {
		return "hello " + name;
	}

	public Integer add(Integer a, int b) {
		// When a is null, unboxing it throws NullPointerException, which the failed-call test
		// expects.
		return a + b;
	}

	public LogDoc echo(LogDoc doc) {
		return doc;
	}

	public String appCodes(List<TermParameter> terms) {
		StringBuilder codes = new StringBuilder();
		for (TermParameter term : terms) {
			codes.append(term.getAppCode());
		}
		return codes.toString();
	}

	public Object[] caller(RequestParameterMap parameters) {
		return new Object[] { parameters.getRequestProxy(), parameters.getTermParameter() };
	}

	public Object none() {
		return null;
	}
}
