/*
 * Runs a service call by reflection. The target Method is looked up by name in a static per-class
 * cache. Arguments come from the RequestContext using the method's generic parameter types, and
 * the method is invoked on the context's call object. The return value and declared return type
 * are written back into the context. Each invoked call, whether it succeeds or fails, produces a
 * LogDoc that a LogWriter on a new thread stores through the docQuery. Exceptions from the service
 * are unwrapped and rethrown unchecked.
 */
package ecp.runtime.internal;

import ecp.mongo.dto.LogDoc;
import ecp.mongo.handle.IDocQuery;
import ecp.mongo.thread.LogWriter;
import ecp.runtime.collection.PgConcurrentHashMap;
import ecp.runtime.context.RequestContext;
import ecp.runtime.context.RequestProxy;
import ecp.runtime.context.TermParameter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  平台执行器
 */
public class MethodExecutor {
	private static final Logger LOG = LoggerFactory
			.getLogger("服务执行中心");
	/**
	 * Query handle passed to every LogWriter; it stays null until setDocQuery is called.
	 */
	private IDocQuery<LogDoc> docQuery;

	
	public void setDocQuery(IDocQuery<LogDoc> docQuery) {
		this.docQuery = docQuery;
	}

	/**
	 * 平台统一的执行入口
	 * @param requestContext 请求上下文
	 */
	public void execute(RequestContext requestContext) {
		// Lookup and argument failures throw here, before any LogDoc exists, so such calls are not
		// logged.
		Method method = getCallMethod(requestContext);
		Type[] args = method.getGenericParameterTypes();
		// Generic types keep type arguments such as java.util.List<Foo>, so element types are
		// available when arguments are built.
		Object[] parameters = requestContext.getParameters(args);
		
		// Built before the try so that the failure path can still log the request details.
		LogDoc logDoc = converInfo(requestContext, parameters);
		try {
			LOG.debug("准备执行对象："+requestContext.getCallObject().getClass().getName());
			LOG.debug("准备执行方法："+method.getName());
			long oldtime = System.currentTimeMillis();
			Object result = method.invoke(requestContext.getCallObject(), parameters);
			LOG.debug("执行方法完成");
			LOG.debug("返回值类型："+method.getReturnType().toString());
			requestContext.setReturnValue(result);
			requestContext.setReturnType(method.getReturnType());
			logDoc.setMethodName(method.getName());
			logDoc.setResult(result);
			// Elapsed milliseconds become seconds rounded half-up to two places: 1234 ms gives
			// 1.234, then 1.23.
			BigDecimal b   =   new BigDecimal((System.currentTimeMillis() - oldtime)/(float)1000);  
			logDoc.setTimeConst(b.setScale(2,   BigDecimal.ROUND_HALF_UP).floatValue());	
			logDoc.setSuccess(true);
			// Read after the invocation, so the snapshot includes session attributes the service
			// method changed.
			logDoc.setSessions(getSessionMap(requestContext));
      		// A new thread per call keeps the log write off the request path; execute does not
      		// wait for it.
      		Thread thread = new Thread(new LogWriter(docQuery,logDoc));
      		thread.start();

			} catch (Exception ex) {
				// On failure only the request fields from converInfo are set; method name, result,
				// time and sessions stay unset.
				logDoc.setSuccess(false);
      		Thread thread = new Thread(new LogWriter(docQuery,logDoc));
      		thread.start();

      		// Reflection wraps the service's own exception in InvocationTargetException.
      		// Unwrapping rethrows the original, and a checked one is wrapped in a
      		// RuntimeException.
      		Throwable th = ex instanceof InvocationTargetException ? ((InvocationTargetException) ex).getTargetException() : ex;
			if (th instanceof RuntimeException) {
				throw (RuntimeException) th;
			}
			throw new RuntimeException(th);
		}
	}
	
	private Map<String, Object> getSessionMap(RequestContext requestContext) {
		Map<String, Object> map = new HashMap<String, Object>();
		HttpSession  session = requestContext.getHttpServletRequest().getSession();
		Enumeration<?> enumeration=session.getAttributeNames();
		while(enumeration.hasMoreElements()) 
		{
			String key = enumeration.nextElement().toString();
			map.put(key, session.getAttribute(key));
		}
		return map;
	}
	
	private LogDoc converInfo(RequestContext requestContext, Object[] parameters) {
		LogDoc logDoc = new LogDoc();
		RequestProxy requestProxy = requestContext.getRequestProxy();
		TermParameter termParameter = requestContext.getTermParameter();
		
		logDoc.setAppCode(termParameter.getAppCode());
		logDoc.setClient(termParameter.getClientType());
		logDoc.setParameters(parameters);
		logDoc.setBeanId(requestProxy.getBeanId());
		logDoc.setCurrentUrl(requestProxy.getCurrentUrl());
		logDoc.setServiceId(requestContext.getBeanID());
		logDoc.setRemoteAddr(requestProxy.getRemoteAddr());
		logDoc.setRemoteHost(requestProxy.getRemoteHost());
		logDoc.setToken(requestProxy.getToken());
		logDoc.setRequestUrl(requestProxy.getRequestUrl());

		return logDoc;
	}
	
	/**
	 * Shared by all executors and keyed by class name; each value maps a method name to one
	 * Method.
	 */
	private static PgConcurrentHashMap methodMaps = new PgConcurrentHashMap();

	private Method getCallMethod(RequestContext requestContext) {
		//找不到调用对象，直接报错
		if (requestContext.getCallObject() == null) { 
			String springBean = requestContext.getBeanID();
			String methodName = requestContext.getMethodName();
			throw new RuntimeException("指定的服务在平台中找不到,服务端获取的服务信息"
					+ "- service定义:【" + springBean + "】," + "执行方法名：【"
					+ methodName + "】");
		}

		//对相应调用方法名做缓存
		String className = requestContext.getCallObject().getClass().getName();
		Map<String, Method> curMap = (Map<String, Method>)methodMaps.get(className);
		if (curMap == null) {
			// Only public methods are cached, inherited ones included. A name maps to a single
			// Method, so among overloads the one getMethods returns last is kept.
			Method[] ms = requestContext.getCallObject().getClass()
					.getMethods();
			curMap = new HashMap<String, Method>();
			for (int i = 0; i < ms.length; i++) {
				curMap.put(ms[i].getName(), ms[i]);
			}

			methodMaps.put(className, curMap);
		}

		Method result = curMap.get(requestContext.getMethodName());
		if (result == null) {
			throw new RuntimeException("指定的方法："
					+ requestContext.getMethodName() + "在类" + className
					+ "中找不到");
		}
		return result;
	}
}
