package com.cyvodex.xep.metadata;

/**
 * A schema name: a dotted name splits into namespace (up to the last dot) and name.
 */
public class SchemaName {
	private final String name;
	private final String namespace;

	public SchemaName(String name) {
		this(name, null);
	}

	public SchemaName(String name, String namespace) {
		int dot = name.lastIndexOf('.');
		this.name = dot < 0 ? name : name.substring(dot + 1);
		this.namespace = dot < 0 ? namespace : name.substring(0, dot);
	}

	public String getNamespace() {
		return namespace;
	}

	public String getFull() {
		return namespace == null ? name : namespace + "." + name;
	}
}
