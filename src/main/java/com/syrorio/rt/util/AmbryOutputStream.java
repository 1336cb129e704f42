/*
 * Writes typed values in a binary format on top of DataOutputStream. The tagged write methods emit
 * a one-byte type tag and then the payload, and a null value becomes the tag with its high bit set
 * and no payload. write(int, Object) maps JDBC type codes to tag characters and passes them to
 * write(char, Object). A stream is closed off with the 'E' end-of-rows byte, and errors start with
 * the 'e' byte. The untagged overloads write only payloads, and all strings go through
 * StringMisc.writeLongString.
 */
package com.syrorio.rt.util;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

public class AmbryOutputStream extends DataOutputStream
{
	/**
	 * Holds the stream actually written to, which may be the BufferedOutputStream wrapper built by
	 * the constructor.
	 */
	OutputStream m_outStream = null;

	public static AmbryOutputStream initAmbryStream()
	{
		// The ByteBufferOutputStream is passed to the constructor, which does not wrap it.
		ByteBufferOutputStream oStream = new ByteBufferOutputStream();
		return new AmbryOutputStream(oStream);
	}

	public AmbryOutputStream(OutputStream ostream)
	{
		// make sure out is a buffered stream. a byte buffer stream is
		// buffered anyhow; any other unbuffered stream would be wrapped
		// so that every single write does not go straight through.
		super(((ostream instanceof BufferedOutputStream) || (ostream instanceof ByteBufferOutputStream) ? ostream
				: new BufferedOutputStream(ostream)));
		m_outStream = out;
	}

	// --------------------------------------------------

	public final void writeDatatypes(String types) throws IOException
	{
		// datatypes
		writeShort(types.length());
		// A 16-bit length is followed by one byte per character, because writeBytes keeps only the
		// low 8 bits of each char.
		writeBytes(types);
	}

	// ------------------------------------------------------------

	public final void write(int dbmsType, Object object) throws IOException
	{
		char typeChar;
		// FLOAT and DOUBLE both map to 'd', so either one needs a Double object. All three binary
		// types map to 'y'. Any unlisted code becomes 'X', which write(char, Object) handles in
		// its default branch.
		switch (dbmsType)
		{
		case java.sql.Types.BIT:
			typeChar = 'b';
			break;
		case java.sql.Types.TINYINT:
			typeChar = 'B';
			break;
		case java.sql.Types.SMALLINT:
			typeChar = 's';
			break;
		case java.sql.Types.INTEGER:
			typeChar = 'i';
			break;
		case java.sql.Types.BIGINT:
			typeChar = 'l';
			break;
		case java.sql.Types.FLOAT:
			typeChar = 'd';
			break;
		case java.sql.Types.REAL:
			typeChar = 'f';
			break;
		case java.sql.Types.DOUBLE:
			typeChar = 'd';
			break;
		case java.sql.Types.NUMERIC:
		case java.sql.Types.DECIMAL:
			typeChar = 'N';
			break;
		case java.sql.Types.CHAR:
		case java.sql.Types.VARCHAR:
		case java.sql.Types.LONGVARCHAR:
			typeChar = 'S';
			break;
		case java.sql.Types.DATE:
			typeChar = 'D';
			break;
		case java.sql.Types.TIME:
			typeChar = 't';
			break;
		case java.sql.Types.TIMESTAMP:
			typeChar = 'T';
			break;
		case java.sql.Types.BINARY:
			typeChar = 'y';
			break;
		case java.sql.Types.VARBINARY:
			typeChar = 'y';
			break;
		case java.sql.Types.LONGVARBINARY:
			typeChar = 'y';
			break;
		case java.sql.Types.CLOB:
			typeChar = 'Z';
			break;
		case java.sql.Types.BLOB:
			typeChar = 'z';
			break;
		// uuid datatypes
		case 1234567:
			typeChar = 'U';
			break;
		default:
			typeChar = 'X';
			break;
		}
		write(typeChar, object);
	} // public void write(int dbmsType, Object object) throws IOException.

	// ------------------------------------------------------------

	public final void write(char typeChar, Object object) throws IOException
	{
		// The cast keeps the low byte of the character, which is its ASCII code for the tags used
		// here.
		byte encodedByte = (byte) typeChar;
		if (null == object)
		{
			// Setting the high bit marks a null, so for 'i' (0x69) the byte written is 0xE9 and
			// nothing follows.
			writeByte((byte) (encodedByte | 0x80));
			return;
		}
		switch (typeChar)
		{
		case 'b':
			// The boolean case converts through AgConvert, so it accepts more than Boolean. The
			// numeric cases below cast directly and throw ClassCastException for any other wrapper
			// type.
			boolean booleanValue = AgConvert.toPrimitiveBoolean(object);
			writeByte(encodedByte);
			writeBoolean(booleanValue);
			break;
		case 'B':
		{
			Byte tmpValue = (Byte) object;
			writeByte(encodedByte);
			writeByte(tmpValue.byteValue());
		}
			break;
		case 's':
			Short sInt = (Short) object;
			writeByte(encodedByte);
			writeShort(sInt.shortValue());
			break;
		case 'i':
			Integer intValue = (Integer) object;
			writeByte(encodedByte);
			writeInt(intValue.intValue());
			break;
		case 'l':
			Long lnum = (Long) object;
			writeByte(encodedByte);
			writeLong(lnum.longValue());
			break;
		case 'f':
			Float tmpFloat = (Float) object;
			writeByte(encodedByte);
			writeFloat(tmpFloat.floatValue());
			break;
		case 'd':
			Double tmpDouble = (Double) object;
			writeByte(encodedByte);
			writeDouble(tmpDouble.doubleValue());
			break;
		case 'N':
			// toString lets any object through here, for example a BigDecimal.
			String strValue = object.toString();
			writeByte(encodedByte);
			writeLongString(strValue);
			break;
		case 'S':
		case 'L':
			strValue = (String) object;
			writeByte(encodedByte);
			writeLongString(strValue);
			break;
		case 'D':
			java.sql.Date tmpJavaSQLDate = (java.sql.Date) object;
			writeByte(encodedByte);
			// The deprecated getters give the year minus 1900, a month counted from 0 and the day
			// of the month. The untagged write(java.sql.Date) writes milliseconds instead, so the
			// two layouts differ.
			writeInt(tmpJavaSQLDate.getYear());
			writeInt(tmpJavaSQLDate.getMonth());
			writeInt(tmpJavaSQLDate.getDate());
			break;
		case 't':
			Time tmpJavaSQLTime = (Time) object;
			writeByte(encodedByte);
			writeLong(tmpJavaSQLTime.getTime());
			break;
		case 'T':
			Timestamp tmpJavaSQLTimestamp = (Timestamp) object;
			writeByte(encodedByte);
			writeLong(tmpJavaSQLTimestamp.getTime());
			// Milliseconds come first, followed by the nanosecond field as a separate int.
			writeInt(tmpJavaSQLTimestamp.getNanos());
			break;
		case 'U':
		{
			UUID uuid = (UUID) object;
			writeByte(encodedByte);
			writeLong(uuid.highValue());
			writeLong(uuid.lowValue());
		}
			break;
		case 'y':
			byte[] bytes = (byte[]) object;
			int tmpLength = bytes.length;
			writeByte(encodedByte);
			// A 4-byte length comes before the raw bytes.
			writeInt(tmpLength);
			write(bytes, 0, tmpLength);
			break;
		case 'Z':
		{
			Clob tmpClob = (Clob) object;
			String str = null;
			try
			{
				// The whole value is read with the 1-based getSubString. Any SQLException becomes
				// an IOException that keeps only its message, and the tag is written only after
				// the read succeeds, so a failure leaves no partial entry.
				if (tmpClob.length() > Integer.MAX_VALUE)
					throw new IOException("Clob length (" + tmpClob.length() + ") exceeds max (" + Integer.MAX_VALUE + ")");
				else
					str = tmpClob.getSubString(1, (int) tmpClob.length());
			}
			catch (SQLException e)
			{
				throw new IOException(e.getMessage());
			}
			writeByte(encodedByte);
			writeLongString(str);
		}
			break;
		case 'z':
		{
			int iLen = 0;
			byte bytesArray[] = null;
			Blob tmpBlob = (Blob) object;
			try
			{
				if (tmpBlob.length() > Integer.MAX_VALUE)
					throw new IOException("Blob length (" + tmpBlob.length() + ") exceeds max (" + Integer.MAX_VALUE + ")");
				else
				{
					// Like the CLOB case, but written as a length-prefixed byte array.
					iLen = (int) tmpBlob.length();
					bytesArray = tmpBlob.getBytes(1, iLen);
				}
			}
			catch (SQLException e)
			{
				throw new IOException(e.getMessage());
			}
			writeByte(encodedByte);
			writeInt(iLen);
			write(bytesArray, 0, iLen);
		}
			break;
		default:
			// Any other tag, including 'X', stores the object's toString after the tag.
			writeByte(encodedByte);
			writeLongString(object.toString());
			break;
		} // switch(typeChar).
	} // public void write(char typeChar, Object object) throws IOException.

	// ------------------------------------------------------------

	public final void writeEndOfRows() throws IOException
	{
		// this is the byte for the ambry 'E'
		writeByte((byte) 0x45);
	}

	// ------------------------------------------------------------

	public final void writeServerException(char exceptionLetter, String id, int msgCount, int severityCode, String msgText) throws IOException
	{
		// this is the byte for the ambry 'e'
		writeByte((byte) 0x65);
		writeError(exceptionLetter, id, msgCount, severityCode, msgText);
	}

	// ------------------------------------------------------------

	public final void writeError(char exceptionLetter, String id, int msgCount, int severityCode, String msgText) throws IOException
	{
		// writeChar uses two bytes, and the two counts are 4-byte ints.
		writeChar(exceptionLetter);
		writeLongString(id);
		writeInt(msgCount);
		writeInt(severityCode);
		writeLongString(msgText);
	}

	// ------------------------------------------------------------

	public final void write(BigDecimal bDec) throws IOException
	{
		// The untagged overloads from here on write no tag and no null marker.
		writeLongString(bDec.toString());
	}

	// ------------------------------------------------------------

	public final void write(java.sql.Date tmpJavaSQLDate) throws IOException
	{
		writeLong(tmpJavaSQLDate.getTime());
	}

	// ------------------------------------------------------------

	public final void write(Time tmpJavaSQLTime) throws IOException
	{
		writeLong(tmpJavaSQLTime.getTime());
	}

	// ------------------------------------------------------------

	public final void write(Timestamp tmpJavaSQLTimestamp) throws IOException
	{
		writeLong(tmpJavaSQLTimestamp.getTime());
		writeInt(tmpJavaSQLTimestamp.getNanos());
	}

	// ------------------------------------------------------------

	public final void write(boolean num) throws IOException
	{
		writeBoolean(num);
	}

	// ------------------------------------------------------------

	public final void write(char num) throws IOException
	{
		writeChar(num);
	}

	// ------------------------------------------------------------

	public final void write(byte num) throws IOException
	{
		writeByte(num);
	}

	// ------------------------------------------------------------

	public final void write(byte[] b) throws IOException
	{
		write(b, 0, b.length);
	}

	// ------------------------------------------------------------

	public final void write(String num) throws IOException
	{
		writeLongString(num);
	}

	// ------------------------------------------------------------

	public final void write(double num) throws IOException
	{
		writeDouble(num);
	}

	// ------------------------------------------------------------

	public final void write(float num) throws IOException
	{
		writeFloat(num);
	}

	// ------------------------------------------------------------

	public final void write(int num) throws IOException
	{
		// This replaces the single-byte write(int) of the base class, so an int written here
		// becomes four bytes even when the stream is used through an OutputStream reference.
		writeInt(num);
	}

	// ------------------------------------------------------------

	public final void write(long num) throws IOException
	{
		writeLong(num);
	}

	// ------------------------------------------------------------

	public final void write(short num) throws IOException
	{
		writeShort(num);
	}

	// ------------------------------------------------------------

	public final void writeLine(String num) throws IOException
	{
		writeLongString(num + "\n");
	}

	// ------------------------------------------------------------

	public final void writeLongString(String msg) throws IOException
	{
		// Every string written by this class goes through this helper, so its encoding sets the
		// string format on the wire.
		StringMisc.writeLongString(msg, this);
	}

} // public class AmbryOutputStream extends DataOutputStream.

// END OF FILE //
