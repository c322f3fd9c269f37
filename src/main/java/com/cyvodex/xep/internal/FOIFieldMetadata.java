package com.cyvodex.xep.internal;

import java.util.ArrayList;

/**
 * Describes the schema type of one field: its AVRO type name, an optional
 * logical type, enum symbols and, for arrays and maps, the nested types.
 */
public class FOIFieldMetadata
{
	public String name;
	public String type;
	public String logicalType;
	public boolean isIdentity;
	public boolean isEnum;
	/**
	 * Enum symbols in declaration order; writeType reads them only when isEnum is set.
	 */
	public ArrayList<String> additionalInfo = new ArrayList<String>();
	/**
	 * When non-null, the field's type is written as a nested object instead of a plain name.
	 */
	public CollectionType collectionType;

	public FOIFieldMetadata(String type)
	{
		this(type, null);
	}

	public FOIFieldMetadata(String type, String logicalType)
	{
		this.type = type;
		this.logicalType = logicalType;
	}

	/**
	 * The element types of an array, list, set (no key) or map.
	 */
	public class CollectionType
	{
		/**
		 * Written only for arrays; map types ignore it.
		 */
		public int dimension;
		/**
		 * Null for arrays, lists and sets; writeType reads it only when type is "map".
		 */
		public FOIFieldMetadata keyMetadata;
		public FOIFieldMetadata valueMetadata;

		public CollectionType(int dimension, FOIFieldMetadata keyMetadata, FOIFieldMetadata valueMetadata)
		{
			this.dimension = dimension;
			this.keyMetadata = keyMetadata;
			this.valueMetadata = valueMetadata;
		}
	}
}
