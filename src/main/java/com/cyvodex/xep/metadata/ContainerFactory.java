package com.cyvodex.xep.metadata;

/**
 * Creates the Java objects that records are read into.
 */
public interface ContainerFactory {
	Object newInstance() throws InstantiationException, IllegalAccessException;

	Class getJavaClass();
}
