/*
 * Builds RequestContextFactory the way the runtime wires it and checks how it reads a request. It
 * tests where the call name comes from, how it splits into bean ID, method and named parameter
 * order, and which file type each terminal type yields.
 */
package ecp.runtime.context;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ecp.example.EchoService;
import ecp.runtime.internal.MethodExecutor;
import ecp.runtime.serializer.JSONHttpSerializer;

import java.util.Collections;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class RequestContextFactoryTest {

	/** The factory joined as the runtime's Spring XML joins it, its bean lookup answering with the demo service. */
	public static RequestContextFactory factory(MethodExecutor methodExecutor) {
		RequestContextFactory factory = new RequestContextFactory();
		factory.setBeanConfigs(Collections.singletonMap("default", new DefaultBeanConfig()));
		factory.setHttpSerializers(Collections.singletonMap("json", new JSONHttpSerializer()));
		factory.setMethodExecutor(methodExecutor);
		// Every bean ID resolves to a new EchoService, so no OSGi framework is needed and any call
		// name reaches its methods.
		factory.setSpringBeanLoactor(new SpringBeanLoactor() {
			protected Object getSpringBean(String beanID) {
				return new EchoService();
			}
		});
		return factory;
	}

	@Test
	public void callNameHeaderComesBeforeParameter() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addHeader("callName", "ecp.demo.echoService.hello(name)");
		// The call name is set as both a header and a parameter, and the context uses the header's
		// value.
		request.setParameter("callName", "ecp.other.service.add");
		request.setParameter("transformat", "gzip");
		// No executor is given, because these tests never invoke the call.
		RequestContext context = factory(null).create(request);
		assertEquals("ecp.demo.echoService", context.getBeanID());
		assertEquals("hello", context.getMethodName());
		// The names listed after the method, here only name, become the parameter order.
		assertArrayEquals(new String[] { "name" }, context.getParamterSeqArray());
		assertEquals("gzip", context.getTransformat());
	}

	@Test
	public void fileTypeComesFromTermParasetByTerminalType() throws Exception {
		// Pairs of tremType and expected fileType: 1, 3 and 4 keep their number, while 9 gives 1.
		int[][] terminalToFileType = { { 1, 1 }, { 3, 3 }, { 4, 4 }, { 9, 1 } };
		for (int[] pair : terminalToFileType) {
			MockHttpServletRequest request = new MockHttpServletRequest();
			request.setParameter("callName", "ecp.demo.echoService.hello");
			request.setParameter("tremType", String.valueOf(pair[0]));
			TermParameter term = factory(null).create(request).getTermParameter();
			assertEquals(pair[0], term.getClientType());
			// The raw tremType string is also kept as accessType.
			assertEquals(String.valueOf(pair[0]), term.getAccessType());
			assertEquals(pair[1], term.getFileType());
		}
	}
}
