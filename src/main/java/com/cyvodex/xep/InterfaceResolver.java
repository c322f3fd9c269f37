package com.cyvodex.xep;

/**
 * Handed in by the caller to name the class that implements an interface-typed field.
 */
public interface InterfaceResolver {
	/**
	 * @param declaringClass the class that declares the field (null when unknown)
	 * @param fieldName the field's name (null when unknown)
	 * @param interfaceClass the interface to resolve
	 * @return the implementation class, or null if there is none
	 */
	Class getImplementationClass(Class declaringClass, String fieldName, Class interfaceClass);
}
