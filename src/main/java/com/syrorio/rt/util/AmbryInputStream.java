package com.syrorio.rt.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Reads what AmbryOutputStream writes: typed values (a one-byte type letter, with its high bit
 * set for null, then the payload), long strings and data type lists.
 */
public class AmbryInputStream extends DataInputStream
{
	public AmbryInputStream(InputStream in)
	{
		super(in);
	}

	public final String readLongString() throws IOException
	{
		return StringMisc.readLongString(this);
	}

	public final String readString() throws IOException
	{
		return readLongString();
	}

	/** A data type list as written by AmbryOutputStream.writeDatatypes. */
	public final String readDatatypes() throws IOException
	{
		byte[] types = new byte[readShort()];
		readFully(types);
		return new String(types, "ISO-8859-1");
	}

	/**
	 * Reads a typed value of a column of the given type. The type letter on the stream decides
	 * the payload.
	 */
	public final Object readObject(char columnType) throws IOException
	{
		int encoded = readUnsignedByte();
		char typeChar = (char) (encoded & 0x7f);
		if ((encoded & 0x80) != 0)
			return null;
		switch (typeChar)
		{
		case 'b':
			return Boolean.valueOf(readBoolean());
		case 'B':
			return Byte.valueOf(readByte());
		case 's':
			return Short.valueOf(readShort());
		case 'i':
			return Integer.valueOf(readInt());
		case 'l':
			return Long.valueOf(readLong());
		case 'f':
			return Float.valueOf(readFloat());
		case 'd':
			return Double.valueOf(readDouble());
		case 'N':
			return new BigDecimal(readLongString());
		case 'D':
		{
			int year = readInt();
			int month = readInt();
			int day = readInt();
			return new java.sql.Date(year, month, day);
		}
		case 't':
			return new Time(readLong());
		case 'T':
		{
			Timestamp ts = new Timestamp(readLong());
			ts.setNanos(readInt());
			return ts;
		}
		case 'U':
		{
			long high = readLong();
			return new UUID(high, readLong());
		}
		case 'y':
		case 'z':
		{
			byte[] bytes = new byte[readInt()];
			readFully(bytes);
			return bytes;
		}
		default:
			return readLongString();
		}
	}
}
