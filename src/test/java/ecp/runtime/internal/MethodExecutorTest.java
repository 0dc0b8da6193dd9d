/*
 * Runs calls through MethodExecutor against an in-memory MongoDB server and checks the LogDoc each
 * call stores, for both a successful and a failed service call. JUnit makes a new instance for
 * each test, so each test gets its own server on a free port, which is shut down after it.
 * ExampleHostTest also uses logged.
 */
package ecp.runtime.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import ecp.mongo.dto.LogDoc;
import ecp.mongo.handle.MongoDocQuery;
import ecp.runtime.context.RequestContextFactoryTest;

import java.net.InetSocketAddress;
import java.util.Arrays;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class MethodExecutorTest {
	private final MongoServer server = new MongoServer(new MemoryBackend());
	private final String uri;
	{
		InetSocketAddress address = server.bind();
		uri = "mongodb://" + address.getHostString() + ":" + address.getPort();
	}

	@After
	public void stop() {
		server.shutdownNow();
	}

	private Object invoke(String query) throws Exception {
		// Database ecp and collection logDoc are where logged looks.
		MongoDocQuery<LogDoc> docQuery = new MongoDocQuery<LogDoc>();
		docQuery.setUri(uri);
		docQuery.setDatabase("ecp");
		docQuery.setCollection("logDoc");
		MethodExecutor executor = new MethodExecutor();
		executor.setDocQuery(docQuery);
		MockHttpServletRequest request = new MockHttpServletRequest();
		// Each pair must contain one = with text on both sides; each value is set as a single
		// request parameter.
		for (String pair : query.split("&")) {
			request.setParameter(pair.split("=")[0], pair.split("=")[1]);
		}
		// Gives the session an attribute so the stored sessions map can be checked.
		request.getSession().setAttribute("user", "u1");
		return RequestContextFactoryTest.factory(executor).create(request).invoke();
	}

	/** Waits for the LogDoc that the call log's own thread stores in ecp.logDoc. */
	public static Document logged(String uri, Bson filter) throws Exception {
		MongoClient client = MongoClients.create(uri);
		try {
			MongoCollection<Document> logs = client.getDatabase("ecp").getCollection("logDoc");
			// Polls up to 100 times at 50 ms intervals, about five seconds, before failing.
			for (int i = 0; i < 100; i++) {
				Document doc = logs.find(filter).first();
				if (doc != null) {
					return doc;
				}
				Thread.sleep(50);
			}
			throw new AssertionError("no LogDoc stored");
		} finally {
			client.close();
		}
	}

	@Test
	public void recordsEachCallInMongo() throws Exception {
		// add(2, 3) returns 5, rendered as the string "5"; appCode=shop ends up in the log's
		// appCode.
		assertEquals("5", invoke("callName=ecp.demo.echoService.add&p0=2&p1=3&appCode=shop"));
		Document doc = logged(uri, Filters.eq("serviceId", "ecp.demo.echoService"));
		assertEquals("add", doc.getString("methodName"));
		assertEquals(Arrays.asList(2, 3), doc.get("parameters"));
		assertEquals(5, doc.get("result"));
		assertTrue(doc.getBoolean("success"));
		assertEquals("shop", doc.getString("appCode"));
		assertEquals("u1", ((Document) doc.get("sessions")).getString("user"));
	}

	@Test
	public void recordsAFailedCall() throws Exception {
		// p0 is absent: the Integer is null and the service fails
		try {
			// The NullPointerException from unboxing reaches the caller, and the log still records
			// success as false.
			invoke("callName=ecp.demo.echoService.add&p1=3");
			fail();
		} catch (NullPointerException e) {
		}
		assertFalse(logged(uri, Filters.eq("serviceId", "ecp.demo.echoService")).getBoolean("success"));
		// an unknown transformat gives no arguments: the invocation itself fails
		try {
			// Only the exception type is checked here, not the log.
			invoke("callName=ecp.demo.echoService.hello&transformat=xml");
			fail();
		} catch (IllegalArgumentException e) {
		}
	}
}
