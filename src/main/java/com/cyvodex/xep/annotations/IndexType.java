/*
 * Kinds of index an Index annotation can declare; simple is the default.
 */
package com.cyvodex.xep.annotations;

public enum IndexType {
	none, simple, idkey
}
