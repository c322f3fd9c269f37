// Stand-in for the database driver's $LIST writer: builds a record in memory.
// Encoding, per element: one tag byte (see ListReader), a 4-byte length, the payload.
package com.cyvodex.jdbc;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.Timestamp;

public class ListWriter {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	public ListWriter() {
	}

	private void add(int tag, byte[] payload) {
		out.write(tag);
		out.writeBytes(ByteBuffer.allocate(4).putInt(payload.length).array());
		out.writeBytes(payload);
	}

	public void set(String v) throws SQLException {
		if (v == null) setNull();
		else add(ListReader.STRING, v.getBytes(StandardCharsets.UTF_8));
	}

	public void set(byte[] v) throws SQLException {
		if (v == null) setNull();
		else add(ListReader.BYTES, v);
	}

	public void set(int v) {
		set((long) v);
	}

	public void set(long v) {
		add(ListReader.INTEGER, ByteBuffer.allocate(8).putLong(v).array());
	}

	public void set(double v) {
		add(ListReader.DOUBLE, ByteBuffer.allocate(8).putDouble(v).array());
	}

	public void set(boolean v) {
		set(v ? 1L : 0L);
	}

	public void set(ListWriter inner) {
		add(ListReader.BYTES, inner.getData());
	}

	// java.sql.Date and java.sql.Time: stored as integer millis
	public void setH(java.util.Date d) {
		if (d == null) setNull();
		else set(d.getTime());
	}

	// java.sql.Timestamp: stored as its toString() text (keeps the nanos); other dates as integer millis
	public void set(java.util.Date d) {
		if (d == null) setNull();
		else if (d instanceof Timestamp) add(ListReader.STRING, d.toString().getBytes(StandardCharsets.UTF_8));
		else set(d.getTime());
	}

	public void setNull() {
		add(ListReader.NULL, new byte[0]);
	}

	public void clearList() {
		out.reset();
	}

	public byte[] getData() {
		return out.toByteArray();
	}
}
