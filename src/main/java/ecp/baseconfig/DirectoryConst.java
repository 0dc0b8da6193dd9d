/*
 * Reads term_paraset.properties from the classpath once, while the class initializes, and
 * publishes its entries as the shared TERM_PARASET map.
 */
package ecp.baseconfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/**
 * 平台基础配置：终端参数设置（TERM_PARASET）来自 term_paraset.properties
 */
public class DirectoryConst {
	public static final Map<Object, Object> TERM_PARASET = load("/term_paraset.properties");

	private static Map<Object, Object> load(String resource) {
		Properties properties = new Properties();
		InputStream in = DirectoryConst.class.getResourceAsStream(resource);
		try {
			try {
				properties.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// Rethrown unchecked so the failure can leave the static initializer, with the
			// resource path as its message.
			throw new IllegalStateException(resource, e);
		}
		return properties;
	}
}
