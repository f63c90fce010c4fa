/*
 * Reference to a registered service: its class name, object, properties and owning bundle,
 * comparable to other references.
 */
package com.zensalio.bundle;

/**
 * 一个对被注册Service的引用
 * 
 * 
 */
public interface ServiceReference<S> extends Comparable<Object> {

	public String getClazz();

	public Object getObject();

	public Object getProperty(String serviceName);

	public Bundle getBundle();

	@Override
	int compareTo(Object arg0);

}
