/*
 * Reads and writes values whose logical type name picks a specific ListReader or ListWriter call,
 * covering decimals, dates, times and timestamps. Millis and micros variants share the same calls.
 * Any other name, and duration when reading, falls back to the wrapped underlying schema.
 * Exceptions from the list calls are rethrown as XEPException.
 */
package com.cyvodex.xep.metadata;

import com.cyvodex.jdbc.ListReader;
import com.cyvodex.jdbc.ListWriter;
import com.cyvodex.xep.EventPersister;
import com.cyvodex.xep.XEPException;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;

public class LogicalSchema extends AbstractSchema {
	public static final String LOGICAL_TYPE_DECIMAL = "decimal";
	public static final String LOGICAL_TYPE_DATE = "date";
	public static final String LOGICAL_TYPE_TIME_MILLIS = "time-millis";
	public static final String LOGICAL_TYPE_TIME_MICROS = "time-micros";
	public static final String LOGICAL_TYPE_TIMESTAMP_MILLIS = "timestamp-millis";
	public static final String LOGICAL_TYPE_TIMESTAMP_MICROS = "timestamp-micros";
	public static final String LOGICAL_TYPE_DURATION = "duration";
	public static final String LOGICAL_TYPE_IRIS_REFERENCE = "iris-reference";
	public static final String LOGICAL_TYPE_IRIS_EMBEDDED = "iris-embedded";
	
	String logicalType;
	int scale = 0; // scale- used int decimal places
	int precision = 0; // precision max number of digits
	String epoch = null; // epoch When the underlying schema is integer, values should be treated
						 // as “time since 1970-01-01T00:00:00Z”
	AbstractSchema underlyingType;
	
	public LogicalSchema(String logicalType, AbstractSchema underlyingType) {
		super(SchemaType.LOGICAL);
		this.logicalType = logicalType;
		this.underlyingType = underlyingType;
	}


	@Override
	public boolean isPrimitive() {
		return false;
	}

	@Override
	public Object read(ListReader vList, EventPersister persister) {
		try {
			// The switch on logicalType uses String.equals, so names must match the constants
			// exactly, case included.
			switch (logicalType) {
				case LOGICAL_TYPE_DECIMAL:
					return vList.getBigDecimal();
				case LOGICAL_TYPE_DATE:
					return vList.getDate();
				case LOGICAL_TYPE_TIME_MILLIS:
				case LOGICAL_TYPE_TIME_MICROS:
					return vList.getTime();
				case LOGICAL_TYPE_TIMESTAMP_MILLIS:
				case LOGICAL_TYPE_TIMESTAMP_MICROS:
					return vList.getTimestamp();
				case LOGICAL_TYPE_DURATION:
				default:
					return underlyingType.read(vList, persister);
			}
		} catch (Exception e) {
			throw new XEPException(e);
		}
	}

	@Override
	public void readAndSet(ListReader vList, EventPersister persister, Object object, AbstractFieldInfo fieldInfo) {
		try {
			// The value is produced by read, so this follows the same type dispatch and the same
			// fallback to the underlying schema.
			fieldInfo.set(object, read(vList, persister));
		} catch (Exception e) {
			throw new XEPException(e);
		}

	}

	@Override
	public Object readArray(ListReader vList, EventPersister persister) {
		try {
			switch (logicalType) {
			case LOGICAL_TYPE_DECIMAL:
				return vList.getBigDecimalArray();
			case LOGICAL_TYPE_DATE:
				return vList.getDateArray();
			case LOGICAL_TYPE_TIME_MILLIS:
			case LOGICAL_TYPE_TIME_MICROS:
				return vList.getTimeArray();
			case LOGICAL_TYPE_TIMESTAMP_MILLIS:
			case LOGICAL_TYPE_TIMESTAMP_MICROS:
				return vList.getTimestampArray();
			case LOGICAL_TYPE_DURATION:
			default:
				return underlyingType.readArray(vList, persister);
			}
		} catch (Exception e) {
			throw new XEPException(e);
		}
	}

	@Override
	public void write(Object value, ListWriter vList, EventPersister persister) {
		try {
			switch (logicalType) {
			case LOGICAL_TYPE_DECIMAL:
				// Decimals are sent as BigDecimal.toString text, which keeps the scale ("12.50"
				// stays "12.50") and can use exponent form, e.g. "1E-7".
				vList.set(((BigDecimal) value).toString());
				break;
			case LOGICAL_TYPE_DATE:
				// Dates are cast to java.sql.Date, so a plain java.util.Date here fails the cast
				// and is wrapped in XEPException.
				vList.setH((java.sql.Date) value);
				break;
			case LOGICAL_TYPE_TIME_MILLIS:
			case LOGICAL_TYPE_TIME_MICROS:
				vList.setH((Time) value);
				break;
			case LOGICAL_TYPE_TIMESTAMP_MILLIS:
			case LOGICAL_TYPE_TIMESTAMP_MICROS:
				// The exact class check is needed because Timestamp extends java.util.Date, so
				// instanceof Date would also match a Timestamp.
				if (value.getClass() == Date.class) 
					vList.set((Date) value);
				else
					vList.set((Timestamp) value);
				break;
			case LOGICAL_TYPE_DURATION:
				// Duration is written as its toString text.
				vList.set(value.toString());
				break;
			default:
				underlyingType.write(value, vList, persister);
				break;
			}
		} catch (Exception e) {
			throw new XEPException(e);
		}
	}
}
