/*
 * End-to-end tests over real HTTP against one ExampleHost, started for the whole class on a free
 * port and stopped after it. The runtime, its MongoDB and any bundle a test publishes are shared
 * by all later tests. call returns the status, content type, body and Set-Cookie; body requires
 * status 200, and assertRefused requires status 500 with a given message fragment.
 */
package ecp.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.model.Filters;

import ecp.runtime.internal.MethodExecutorTest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.bson.Document;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.StaticApplicationContext;

/** Real HTTP calls to the runtime served by the example host. */
public class ExampleHostTest {
	private static ExampleHost host;
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		host = new ExampleHost();
		base = host.start(0);
	}

	@AfterClass
	public static void stop() throws Exception {
		host.stop();
	}

	static class Reply {
		int status;
		String contentType;
		String body;
		String cookie;
	}

	/**
	 * headers must come as name/value pairs in alternating order.
	 */
	private static Reply call(String path, String... headers) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		connection.setRequestProperty("Accept-Charset", "utf-8");
		for (int i = 0; i < headers.length; i += 2) {
			connection.setRequestProperty(headers[i], headers[i + 1]);
		}
		Reply reply = new Reply();
		reply.status = connection.getResponseCode();
		// HttpURLConnection throws from getInputStream for status 400 and above, so error bodies
		// are read from the error stream.
		InputStream in = reply.status < 400 ? connection.getInputStream() : connection.getErrorStream();
		reply.body = IOUtils.toString(in, "UTF-8");
		reply.contentType = connection.getContentType();
		reply.cookie = connection.getHeaderField("Set-Cookie");
		return reply;
	}

	private static String body(String path, String... headers) throws Exception {
		Reply reply = call(path, headers);
		assertEquals(reply.body, 200, reply.status);
		return reply.body;
	}

	private static void assertRefused(String path, String message) throws Exception {
		Reply reply = call(path);
		assertEquals(500, reply.status);
		assertTrue(reply.body, reply.body.contains(message));
	}

	@Test
	public void callsByParameterHeaderAndNamedOrder() throws Exception {
		// p0 is JSON, so the string world arrives quoted as %22world%22.
		Reply reply = call("?callName=ecp.demo.echoService.hello&p0=%22world%22");
		assertEquals("hello world", reply.body);
		// Spaces are removed and case is lowered so the check does not depend on how the charset
		// is formatted.
		assertEquals("text/json;charset=utf-8", reply.contentType.replace(" ", "").toLowerCase());
		// The call name may travel as a header; p0=1 and p1=2 give 3.
		assertEquals("3", body("?p0=1&p1=2", "callName", "ecp.demo.echoService.add"));
		// With p1 absent, the primitive int b becomes 0, so 5 + 0 gives 5.
		assertEquals("5", body("?callName=ecp.demo.echoService.add&p0=5"));
		// hello(name) binds by the listed name, so name=Bob is used and p0=Ann is ignored.
		assertEquals("hello Bob", body("?callName=ecp.demo.echoService.hello(name)&name=Bob&p0=Ann"));
		// Two listed names for a one-parameter method are refused with both counts: 2 from the
		// client and 1 from the server.
		assertRefused("?callName=ecp.demo.echoService.hello(a,b)&a=1&b=2", "客户端参数个数:2,服务端参数个数:1");
	}

	/**
	 * Gzips the query, Base64-encodes it and URL-encodes the result, which is the form gzipString
	 * takes with transformat=gzip.
	 */
	private static String gzip(String query) throws Exception {
		ByteArrayOutputStream gzip = new ByteArrayOutputStream();
		GZIPOutputStream out = new GZIPOutputStream(gzip);
		out.write(query.getBytes("UTF-8"));
		out.close();
		return URLEncoder.encode(Base64.encodeBase64String(gzip.toByteArray()), "UTF-8");
	}

	@Test
	public void readsBeansListsAndGzip() throws Exception {
		JSONObject doc = JSON.parseObject(body("?callName=ecp.demo.echoService.echo&p0="
				+ URLEncoder.encode("{\"appCode\":\"a1\",\"client\":2}", "UTF-8")));
		assertEquals("a1", doc.getString("appCode"));
		assertEquals(2, doc.getIntValue("client"));
		assertEquals("ab", body("?callName=ecp.demo.echoService.appCodes&p0="
				+ URLEncoder.encode("[{\"appCode\":\"a\"},{\"appCode\":\"b\"}]", "UTF-8")));

		assertEquals("hello zipped", body("?callName=ecp.demo.echoService.hello&transformat=gzip&gzipString=" + gzip("p0=zipped")));
		assertEquals("5", body("?callName=ecp.demo.echoService.add&transformat=gzip&gzipString=" + gzip("p0=2&p1=3")));
		// A null result is written as {}.
		assertEquals("{}", body("?callName=ecp.demo.echoService.none"));
	}

	@Test
	public void serviceSeesCallerAndTerminal() throws Exception {
		// tremType=2 sets clientType 2, which here yields fileType 2 and checkEd 1.
		JSONArray caller = JSON.parseArray(body("?callName=ecp.demo.echoService.caller&tremType=2&appCode=shop&currentUrl=/page"));
		JSONObject proxy = caller.getJSONObject(0);
		assertEquals("ecp.demo.echoService.caller", proxy.getString("beanId"));
		assertEquals("/page", proxy.getString("currentUrl"));
		assertEquals("127.0.0.1", proxy.getString("remoteAddr"));
		assertTrue(proxy.getString("requestUrl").endsWith("/ecp"));
		JSONObject term = caller.getJSONObject(1);
		assertEquals("shop", term.getString("appCode"));
		assertEquals(2, term.getIntValue("clientType"));
		assertEquals(2, term.getIntValue("fileType"));
		assertEquals(1, term.getIntValue("checkEd"));
	}

	@Test
	public void pathFormUsesTheSession() throws Exception {
		// Path form with no query and so no tremType; the terminal comes back with clientType 4
		// and fileType 4.
		Reply reply = call("/ecp.demo.echoService.caller");
		JSONArray caller = JSON.parseArray(reply.body);
		String token = caller.getJSONObject(0).getString("token");
		// The token is the session ID the servlet created, which Jetty also sends as the
		// JSESSIONID cookie.
		assertTrue(token.length() > 0 && reply.cookie.startsWith("JSESSIONID=" + token));
		assertEquals(4, caller.getJSONObject(1).getIntValue("clientType"));
		assertEquals(4, caller.getJSONObject(1).getIntValue("fileType"));
	}

	@Test
	public void refusesUnknownServiceMethodAndMissingCallName() throws Exception {
		// Each refusal names its cause: the unknown bean in brackets, the missing method, or no
		// call name at all.
		assertRefused("?callName=ecp.demo.missingService.hello", "【ecp.demo.missingService】");
		assertRefused("?callName=ecp.demo.echoService.missing", "指定的方法：missing在类");
		assertRefused("", "http请求中无法获取调用服务名称");
	}

	@Test
	public void searchesEachBundleOfThePrefix() throws Exception {
		// This bundle stays published for the rest of the class, because the host is shared.
		StaticApplicationContext more = new StaticApplicationContext();
		more.registerSingleton("ecp.demo.moreService", EchoService.class);
		more.refresh();
		host.publish("ecp.demo.more", more);
		// The bean lives in the second bundle, ecp.demo.more, so the lookup must reach beyond
		// ecp.demo.
		assertEquals("hello more", body("?callName=ecp.demo.moreService.hello&p0=more"));
	}

	@Test
	public void logsEachCallInMongo() throws Exception {
		body("?callName=ecp.demo.echoService.hello&p0=logged");
		// The log is written on another thread, so logged polls MongoDB until the document with
		// this result appears.
		Document doc = MethodExecutorTest.logged(System.getProperty("ecp.mongo.uri"), Filters.eq("result", "hello logged"));
		assertEquals("ecp.demo.echoService", doc.getString("serviceId"));
		assertEquals("hello", doc.getString("methodName"));
		assertEquals("127.0.0.1", doc.getString("remoteAddr"));
		assertTrue(doc.getBoolean("success"));
	}
}
