/*
 * Finds the Spring bean named by a context's bean id across OSGi bundles. A static cache remembers
 * which bundle symbolic name served each bean id. On a hit, that bundle's published
 * ApplicationContext is fetched directly. Otherwise, bundles whose symbolic name starts with the
 * bean id up to its last dot are tried in turn until one context holds the bean.
 */
package ecp.runtime.context;

import ecp.runtime.collection.PgConcurrentHashMap;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.osgi.context.BundleContextAware;

public class SpringBeanLoactor implements BundleContextAware {
	
	private static final Logger LOG = LoggerFactory.getLogger(SpringBeanLoactor.class);
	private BundleContext bundleContext;
	

	
	/**
	 * Failures are logged and printed rather than rethrown, leaving the call object unset.
	 */
	public void locateBean(RequestContext requestContext)  {
		try {
			requestContext.setCallObject(getSpringBean(requestContext.getBeanID()));
		} catch (Exception e) {
			LOG.error("//*.*\\   =.=  ~~");
			LOG.error("在获取服务："+requestContext.getBeanID()+"的时候出现错误，错误描述：");
			e.printStackTrace();
		}
	}
	
	
	// Caches which bundle's application context holds each bean
	private static PgConcurrentHashMap bundleSymbolicNameMaps = new PgConcurrentHashMap();
	protected Object getSpringBean(String beanID) {
		// If a cached bundle no longer offers a context or the bean, this path returns null
		// without falling back to the search.
		if(bundleSymbolicNameMaps .get(beanID)!=null){
			try {
				ServiceReference[] ref = bundleContext.getServiceReferences(
						ApplicationContext.class.getName(), "(Bundle-SymbolicName="+bundleSymbolicNameMaps.get(beanID)+")");
				ApplicationContext springContext = (ApplicationContext) bundleContext.getService(ref[0]);
				return springContext.getBean(beanID);
			} catch (Exception e) {
				e.printStackTrace();
   			 return null;
			}
		}
		// For example, bean id "svc.user" gives prefix "svc", so bundles such as "svc.core" are
		// searched. A bean id without a dot makes substring throw.
		String bundlePrexName = getBundlePrexName(beanID);
		Bundle[] bundles = bundleContext.getBundles();
		for (Bundle bundle : bundles) {
			if(bundle.getSymbolicName().startsWith(bundlePrexName)){
				try {
					ServiceReference[] ref = bundleContext.getServiceReferences(
							ApplicationContext.class.getName(), "(Bundle-SymbolicName="+bundle.getSymbolicName()+")");
					if(ref == null || ref.length == 0){
						continue;
					}
					ApplicationContext springContext = (ApplicationContext) bundleContext.getService(ref[0]);
					Object bean = springContext.getBean(beanID);
					// Only a successful lookup is cached; a failed bean id is searched again on
					// its next call.
					bundleSymbolicNameMaps.put(beanID,bundle.getSymbolicName());
					return bean;
				} catch (InvalidSyntaxException e) {
					e.printStackTrace();
				} catch (NoSuchBeanDefinitionException e) {
					// this bundle's context lacks the bean: search the next bundle
				}
			}
		}
		 return null;
	}
	
	 private String getBundlePrexName(String beanID){
		int index = beanID.lastIndexOf(".");
		return beanID.substring(0, index);
	 }
	

	public void setBundleContext(BundleContext bundleContext) { 
		this.bundleContext = bundleContext;
	}

}
