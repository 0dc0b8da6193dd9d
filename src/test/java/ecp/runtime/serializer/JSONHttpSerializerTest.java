/*
 * Checks how a request's parameters become Java arguments for a target method's generic parameter
 * types, and how JSONHttpSerializer turns a return value into output. Sample serves both roles:
 * its methods are the targets, and an instance is the value to serialize. Arguments take their
 * values by position from p0, p1 and so on, or by the names listed in the call name.
 * RequestParameterMap, RequestProxy and TermParameter parameters are filled from the request
 * without using a name or an index.
 */
package ecp.runtime.serializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ecp.runtime.collection.RequestParameterMap;
import ecp.runtime.context.RequestContext;
import ecp.runtime.context.RequestContextFactoryTest;
import ecp.runtime.context.RequestProxy;
import ecp.runtime.context.TermParameter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class JSONHttpSerializerTest {

	public static class Sample {
		public Integer count;
		public Boolean flag;
		public String name;
		public List<String> tags;
		public Date at;

		public void take(RequestParameterMap parameters, Integer count, String name) {
		}

		public void plain(String a, String b) {
		}

		public void injected(RequestProxy proxy, String name, TermParameter term) {
		}

		public void typed(Long id, Double rate, Boolean on, List<Map<String, Object>> rows) {
		}
	}

	/**
	 * Finds the Sample method by the name the context parsed, so a parameter list in the call name
	 * does not disturb the match; every Sample method name is unique.
	 */
	private static Object[] read(String method, String... parameters) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setParameter("callName", "ecp.demo.sample." + method);
		for (int i = 0; i < parameters.length; i += 2) {
			request.setParameter(parameters[i], parameters[i + 1]);
		}
		RequestContext context = RequestContextFactoryTest.factory(null).create(request);
		for (Method m : Sample.class.getMethods()) {
			if (m.getName().equals(context.getMethodName())) {
				return context.getParameters(m.getGenericParameterTypes());
			}
		}
		throw new AssertionError(method);
	}

	@Test
	public void requestParameterMapTakesNoIndexAndQuotesAreDropped() throws Exception {
		// p0 fills count, not the map, and the quotes around 7 and Ann are removed.
		Object[] args = read("take", "p0", "\"7\"", "p1", "\"Ann\"", "appCode", "shop");
		assertEquals(7, args[1]);
		assertEquals("Ann", args[2]);
		RequestParameterMap map = (RequestParameterMap) args[0];
		// The map keeps servlet-style String arrays, while appCode also reaches the terminal
		// parameters.
		assertEquals("shop", ((String[]) map.get("appCode"))[0]);
		assertEquals("shop", map.getTermParameter().getAppCode());
		assertEquals("ecp.demo.sample.take", map.getRequestProxy().getBeanId());
	}

	@Test
	public void namedOrderMayLackOnlyTheRequestParameterMap() throws Exception {
		Object[] args = read("take(n,who)", "n", "3", "who", "Bob");
		assertEquals(3, args[1]);
		assertEquals("Bob", args[2]);
		try {
			// plain(a) has two parameters but only one listed name, and neither parameter is a
			// RequestParameterMap, so reading is refused.
			read("plain(a)", "a", "x");
			fail();
		} catch (RuntimeException e) {
			assertEquals("服务端RO参数比客户端参数多1个，但找不到RequestParameterMap参数", e.getMessage());
		}
		// RequestProxy and TermParameter are filled without a listed name, so who fills the String
		// between them.
		args = read("injected(who)", "who", "Cy", "appCode", "shop");
		assertEquals("ecp.demo.sample.injected(who)", ((RequestProxy) args[0]).getBeanId());
		assertEquals("Cy", args[1]);
		assertEquals("shop", ((TermParameter) args[2]).getAppCode());
	}

	@Test
	public void convertsWrappersAndGenericLists() throws Exception {
		// Each string is converted to its declared type, and p3 to a list of maps.
		Object[] args = read("typed", "p0", "5", "p1", "1.5", "p2", "true", "p3", "[{\"a\":1}]");
		assertEquals(5L, args[0]);
		assertEquals(1.5, args[1]);
		assertEquals(true, args[2]);
		assertEquals(1, ((List<?>) args[3]).size());
		assertEquals(1, ((Map<?, ?>) ((List<?>) args[3]).get(0)).get("a"));
	}

	@Test
	public void serizlizePassesStreamsAndStringsAndWritesNullFields() throws Exception {
		JSONHttpSerializer serializer = new JSONHttpSerializer();
		RequestContext context = new RequestContext();
		InputStream in = new ByteArrayInputStream(new byte[0]);
		context.setReturnValue(in);
		// Streams and strings are returned unchanged, and null becomes {}.
		assertSame(in, serializer.serizlize(context));
		context.setReturnValue("plain");
		assertEquals("plain", serializer.serizlize(context));
		context.setReturnValue(null);
		assertEquals("{}", serializer.serizlize(context));
		Sample sample = new Sample();
		sample.at = new Date(0);
		context.setReturnValue(sample);
		String json = (String) serializer.serizlize(context);
		// Fields come out in alphabetical order, null fields as their type's empty value (0,
		// false, "", []) and dates as text with milliseconds; the time of day is not checked.
		assertTrue(json, json.startsWith("{\"at\":\"1970-01-01 "));
		assertTrue(json, json.endsWith(".000\",\"count\":0,\"flag\":false,\"name\":\"\",\"tags\":[]}"));
	}
}
