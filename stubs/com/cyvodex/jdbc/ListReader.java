// Stand-in for the database driver's $LIST reader: reads a record written by ListWriter, with a cursor.
package com.cyvodex.jdbc;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class ListReader {
	static final int NULL = 0, STRING = 1, INTEGER = 2, DOUBLE = 3, BYTES = 4;

	// elements: null, String, Long, Double or byte[]
	private final List<Object> items = new ArrayList<>();
	private int cursor;

	public ListReader(byte[] data, int length, IRISConnection connection) {
		ByteBuffer b = ByteBuffer.wrap(data, 0, length);
		while (b.hasRemaining()) {
			int tag = b.get();
			byte[] p = new byte[b.getInt()];
			b.get(p);
			items.add(tag == STRING ? new String(p, StandardCharsets.UTF_8)
				: tag == INTEGER ? (Object) ByteBuffer.wrap(p).getLong()
				: tag == DOUBLE ? (Object) ByteBuffer.wrap(p).getDouble()
				: tag == BYTES ? p : null);
		}
	}

	private Object take() {
		return items.get(cursor++);
	}

	private Number num() {
		Object o = take();
		if (o == null) return 0L;
		if (o instanceof Number) return (Number) o;
		String s = o instanceof byte[] ? new String((byte[]) o, StandardCharsets.UTF_8) : (String) o;
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return Double.parseDouble(s);
		}
	}

	// date element as a Timestamp (from millis or from Timestamp text); null for a null element
	private Timestamp ts() {
		Object o = take();
		if (o == null) return null;
		if (o instanceof Number) return new Timestamp(((Number) o).longValue());
		return Timestamp.valueOf(o instanceof byte[] ? new String((byte[]) o, StandardCharsets.UTF_8) : (String) o);
	}

	public String getString() {
		Object o = take();
		return o == null ? null : o instanceof byte[] ? new String((byte[]) o, StandardCharsets.UTF_8) : o.toString();
	}

	public int getInt() { return num().intValue(); }
	public long getLong() { return num().longValue(); }
	public short getShort() { return num().shortValue(); }
	public byte getByte() { return num().byteValue(); }
	public float getFloat() { return num().floatValue(); }
	public double getDouble() { return num().doubleValue(); }
	public boolean getBoolean() { return num().doubleValue() != 0; }

	public byte[] getBytesXEP() {
		Object o = take();
		return o == null ? null : o instanceof byte[] ? ((byte[]) o).clone() : o.toString().getBytes(StandardCharsets.UTF_8);
	}

	public BigDecimal getBigDecimal() {
		String s = getString();
		return s == null ? null : new BigDecimal(s);
	}

	public java.sql.Date getDate() {
		Timestamp t = ts();
		return t == null ? null : new java.sql.Date(t.getTime());
	}

	public java.sql.Time getTime() {
		Timestamp t = ts();
		return t == null ? null : new java.sql.Time(t.getTime());
	}

	public Timestamp getTimestamp() {
		return ts();
	}

	public java.util.Date getUtilDate() {
		Timestamp t = ts();
		return t == null ? null : new java.util.Date(t.getTime());
	}

	public ListReader getInnerList() throws SQLException {
		byte[] b = getBytesXEP();
		return b == null ? null : new ListReader(b, b.length, null);
	}

	public void next() throws SQLException {
		if (cursor >= items.size()) throw new SQLException("$LIST: no element at position " + cursor);
		cursor++;
	}

	// true also past the end
	public boolean isNull() {
		return cursor >= items.size() || items.get(cursor) == null;
	}

	public int count() {
		return items.size();
	}

	// array getters: all elements from the start; null items give 0/false (primitive) or null (boxed)
	private <T> T[] all(T[] a, Supplier<T> get) {
		cursor = 0;
		for (int i = 0; i < a.length; i++) {
			if (isNull()) cursor++;
			else a[i] = get.get();
		}
		return a;
	}

	public short[] getShortArray() { cursor = 0; short[] a = new short[count()]; for (int i = 0; i < a.length; i++) a[i] = getShort(); return a; }
	public int[] getIntArray() { cursor = 0; int[] a = new int[count()]; for (int i = 0; i < a.length; i++) a[i] = getInt(); return a; }
	public long[] getLongArray() { cursor = 0; long[] a = new long[count()]; for (int i = 0; i < a.length; i++) a[i] = getLong(); return a; }
	public float[] getFloatArray() { cursor = 0; float[] a = new float[count()]; for (int i = 0; i < a.length; i++) a[i] = getFloat(); return a; }
	public double[] getDoubleArray() { cursor = 0; double[] a = new double[count()]; for (int i = 0; i < a.length; i++) a[i] = getDouble(); return a; }
	public boolean[] getBooleanArray() { cursor = 0; boolean[] a = new boolean[count()]; for (int i = 0; i < a.length; i++) a[i] = getBoolean(); return a; }
	public byte[] getByteWArray() { cursor = 0; byte[] a = new byte[count()]; for (int i = 0; i < a.length; i++) a[i] = getByte(); return a; }

	public String[] getStringArray() { return all(new String[count()], this::getString); }
	public Short[] getShortWArray() { return all(new Short[count()], this::getShort); }
	public Integer[] getIntWArray() { return all(new Integer[count()], this::getInt); }
	public Long[] getLongWArray() { return all(new Long[count()], this::getLong); }
	public Float[] getFloatWArray() { return all(new Float[count()], this::getFloat); }
	public Double[] getDoubleWArray() { return all(new Double[count()], this::getDouble); }
	public Boolean[] getBooleanWArray() { return all(new Boolean[count()], this::getBoolean); }
	public Character[] getCharWArray() { return all(new Character[count()], () -> getString().charAt(0)); }
	public java.sql.Date[] getDateArray() { return all(new java.sql.Date[count()], this::getDate); }
	public java.sql.Time[] getTimeArray() { return all(new java.sql.Time[count()], this::getTime); }
	public Timestamp[] getTimestampArray() { return all(new Timestamp[count()], this::getTimestamp); }
	public java.util.Date[] getUtilDateArray() { return all(new java.util.Date[count()], this::getUtilDate); }
	public BigDecimal[] getBigDecimalArray() { return all(new BigDecimal[count()], this::getBigDecimal); }
}
