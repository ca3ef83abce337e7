package com.socialize.android.ioc;

import android.content.Context;

import java.util.Hashtable;
import java.util.Map;

import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.xml.sax.InputSource;

/**
 * Stand-in for the Socialize Android IOC container (com.socialize.android.ioc.AndroidIOC), which
 * no Maven repository serves. It hands the bean definitions on to Spring: the external beans are
 * registered as singletons, the XML from the input source is read as Spring bean definitions, and
 * the beans are handed out by name. Only the members the engine loaders call are here.
 */
public class AndroidIOC {

	private GenericApplicationContext m_container;

	public void init(Context context, Hashtable<String, Object> externalBeans, InputSource source) {
		GenericApplicationContext container = new GenericApplicationContext();
		container.setClassLoader(AndroidIOC.class.getClassLoader());
		for (Map.Entry<String, Object> bean : externalBeans.entrySet()) {
			container.getBeanFactory().registerSingleton(bean.getKey(), bean.getValue());
		}
		XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(container);
		// a SAX source has no resource to sniff the validation mode from
		reader.setValidationMode(XmlBeanDefinitionReader.VALIDATION_NONE);
		reader.setNamespaceAware(true);
		reader.setBeanClassLoader(AndroidIOC.class.getClassLoader());
		reader.loadBeanDefinitions(source);
		container.refresh();
		m_container = container;
	}

	public Object getBean(String name) {
		return m_container.getBean(name);
	}

	/**
	 * Lets go of the container. The beans handed out stay in use by the callers, so they are not
	 * destroyed.
	 */
	public void destroy() {
		m_container = null;
	}
}
