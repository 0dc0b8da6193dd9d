package ecp.example;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import ecp.runtime.context.SpringBeanLoactor;
import ecp.runtime.servlet.DispatchServlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.felix.framework.Felix;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.StaticApplicationContext;

/**
 * Example host, a stand-in for the production container: Apache Felix and this class play the OSGi
 * container and Spring DM, Jetty the web container, mongo-java-server MongoDB.
 */
public class ExampleHost {
	private Felix felix;
	private StaticApplicationContext demo;
	private MongoServer mongoServer;
	private ClassPathXmlApplicationContext runtime;
	private Server jetty;

	/** Starts everything; returns the servlet's base URL. */
	public String start(int port) throws Exception {
		Map<String, Object> config = new HashMap<String, Object>();
		// A new temporary directory for each run, cleaned on first init, so bundles installed by
		// an earlier run do not reappear.
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("ecp-felix").toString());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		felix = new Felix(config);
		felix.start();
		demo = new StaticApplicationContext();
		// The bean name is the service part of a call name: callName=ecp.demo.echoService.hello
		// reaches EchoService.hello.
		demo.registerSingleton("ecp.demo.echoService", EchoService.class);
		demo.refresh();
		publish("ecp.demo", demo);

		mongoServer = new MongoServer(new MemoryBackend());
		// Binds to a free local port; the URI goes into the system property ecp.mongo.uri, where
		// the tests and main read it.
		InetSocketAddress mongo = mongoServer.bind();
		System.setProperty("ecp.mongo.uri", "mongodb://" + mongo.getHostString() + ":" + mongo.getPort());

		runtime = new ClassPathXmlApplicationContext("META-INF/spring/ecp-runtime.xml");
		// The runtime's bean locator receives the bundle context in which publish registers
		// application contexts, and it does so before Jetty starts taking requests.
		runtime.getBean(SpringBeanLoactor.class).setBundleContext(felix.getBundleContext());

		jetty = new Server(port);
		// Sessions are enabled because the servlet's path form calls request.getSession().
		ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
		// The servlet is a bean of the runtime context, so its ContextFactory is already injected.
		handler.addServlet(new ServletHolder(runtime.getBean(DispatchServlet.class)), "/ecp/*");
		jetty.setHandler(handler);
		jetty.start();
		// Reads the bound port back from the connector, so start(0) returns the port that was
		// actually chosen.
		return "http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/ecp";
	}

	public void stop() throws Exception {
		jetty.stop();
		runtime.close();
		mongoServer.shutdownNow();
		demo.close();
		felix.stop();
		felix.waitForStop(10000);
	}

	/** Installs a bundle and does what Spring DM does for it: publishes its context as an ApplicationContext service. */
	void publish(String symbolicName, ApplicationContext context) throws Exception {
		// The jar holds only a manifest, and its symbolic name also serves as the install
		// location.
		Bundle bundle = felix.getBundleContext().installBundle(symbolicName, manifestOnlyJar(symbolicName));
		bundle.start();
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put(Constants.BUNDLE_SYMBOLICNAME, symbolicName);
		// Registered through the bundle's own context, so the service belongs to that bundle, with
		// Bundle-SymbolicName as its property.
		bundle.getBundleContext().registerService(ApplicationContext.class.getName(), context, properties);
	}

	private static InputStream manifestOnlyJar(String symbolicName) throws IOException {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
		manifest.getMainAttributes().putValue(Constants.BUNDLE_SYMBOLICNAME, symbolicName);
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		new JarOutputStream(jar, manifest).close();
		return new ByteArrayInputStream(jar.toByteArray());
	}

	public static void main(String[] args) throws Exception {
		ExampleHost host = new ExampleHost();
		// The port comes from the system property port, or 8080 when it is unset; Jetty's join
		// then keeps the process running.
		System.out.println("ecp runtime: " + host.start(Integer.getInteger("port", 8080)));
		System.out.println("MongoDB stand-in: " + System.getProperty("ecp.mongo.uri"));
		host.jetty.join();
	}
}
