package com.cyvodex.xep;

import com.cyvodex.jdbc.IRIS;
import com.cyvodex.jdbc.IRISConnection;
import com.cyvodex.jdbc.ListWriter;
import com.cyvodex.xep.internal.TypeMap;
import com.cyvodex.xep.metadata.Mapper;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The connection to the database through which schemas are imported and loaded, and events stored and fetched.
 */
public class EventPersister extends IRISConnection {
	private final ConcurrentLinkedQueue<ListWriter> listWriters = new ConcurrentLinkedQueue<>();
	private InterfaceResolver interfaceResolver;

	/**
	 * Checks that clazz, and the classes its fields embed, can be projected as events.
	 * @param path the classes already on the path to clazz
	 * @throws XEPException for a field declared as java.lang.Object
	 */
	public static void isEvent(Class clazz, ArrayDeque<Class> path) {
		if (path.contains(clazz))
			return;
		path.push(clazz);
		for (Field field : Mapper.getAllFields(clazz)) {
			Class type = field.getType();
			while (type.isArray())
				type = type.getComponentType();
			if (type == Object.class)
				throw new XEPException("java.lang.Object is not a valid XEP type.");
			if (!type.isPrimitive() && !TypeMap.isSystemType(type))
				isEvent(type, path);
		}
		path.pop();
	}

	/** Calls a function of the server's %apiXEP routine. */
	public String callApiXEP(String function, Object... args) {
		try {
			return IRIS.createIRIS(this).functionString(function, "%apiXEP", args);
		} catch (SQLException e) {
			throw new XEPException(e);
		}
	}

	public void saveSchema(String schemaJSON) {
		callApiXEP("SaveSchema", schemaJSON);
	}

	public String getSchemaJSON(String schemaName) {
		return callApiXEP("GetSchema", schemaName);
	}

	public String getSchemaForClassJSON(String className) {
		return callApiXEP("GetSchemaForClass", className);
	}

	public String getSchemaRecordJSON(String schemaName) {
		return callApiXEP("GetSchemaRecord", schemaName);
	}

	public boolean isSchemaUpToDate(String schemaName, String importTimestamp) {
		return callApiXEP("IsSchemaUpToDate", schemaName, importTimestamp).equals("1");
	}

	public boolean isSchemaRuntimeUpToDate(String schemaName) {
		return callApiXEP("IsSchemaRuntimeUpToDate", schemaName).equals("1");
	}

	/** The class loader that loads the classes of the schemas. */
	public ClassLoader getClassLoader() {
		return Thread.currentThread().getContextClassLoader();
	}

	public InterfaceResolver getInterfaceResolver() {
		return interfaceResolver;
	}

	public void setInterfaceResolver(InterfaceResolver interfaceResolver) {
		this.interfaceResolver = interfaceResolver;
	}

	/** Whether map and array values are skipped when read: they are always read. */
	public boolean skipArrays() {
		return false;
	}

	/** An empty ListWriter from the pool; give it back with recycleListWriter. */
	public ListWriter getListWriter() {
		ListWriter listWriter = listWriters.poll();
		return listWriter != null ? listWriter : new ListWriter();
	}

	public void recycleListWriter(ListWriter listWriter) {
		listWriter.clearList();
		listWriters.add(listWriter);
	}
}
