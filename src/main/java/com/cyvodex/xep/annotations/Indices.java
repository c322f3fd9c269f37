/*
 * Groups several Index annotations on one type, each with its own name, fields and index type.
 */
package com.cyvodex.xep.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Several indexes on the class. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Indices {
	Index[] value();
}
