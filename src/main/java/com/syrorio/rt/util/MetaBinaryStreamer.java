package com.syrorio.rt.util;

import java.awt.Color;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Hashtable;

/**
 * "Stores" a MetaData Tree to an OutputStream in the binary format read
 * by MetaBinaryParser.
 * <p>
 * Binary File Layout Notes:<br>
 * <pre>
 *   "/MetaBinary/\r\n" + {^Z} + [file-version-integer]
 *     ({Object}{Property}{Property}...{End-Object})*
 *   {0} end of stream
 *
 * {Object}
 *       '{'
 *       [flags]
 *       [optional: FLAG_HAS_CLASSNAME, class is not "com.syrorio.rt.util.MetaData"]
 *       [optional: FLAG_HAS_TYPE, object has a non-empty type string]
 *
 * {Property}
 *    PtypeCode      1-byte type code
 *    NameHash
 *    size           compact-int giving the number of data bytes to follow
 *    data           written only when size > 0
 *
 * NameHash
 *    The first use of a name writes a zero byte, the new index as a
 *    compact-int and the name as a UTF string.  Later uses write only
 *    the index as a compact-int.
 * </pre>
 */
public class MetaBinaryStreamer extends MetaDataStreamer
{
  private DataOutputStream m_out_user;
  private DataOutputStream m_out_prop;
  private ByteBufferOutputStream m_out_bytes;
  private Hashtable m_namehash;

  static final String STREAM_HDR_TXT = "/MetaBinary/\r\n";
  static final int VERSION_1_0 = 100;
  static final int VERSION_1_1 = 101;
  static final int VERSION_1_2 = 102;
  static final int VERSION_1_3 = 103;
  static final int VERSION_1_4 = 104;
  static final int START_OBJECT_BYTE = '{';
  static final int END_OBJECT_BYTE = '}';
  static final int END_STREAM_BYTE = '\0';

  static final int PTYPE_MASK = 0x3f;
  static final int PTYPE_NULL = 0;
  static final int PTYPE_UNKNOWN = 1;
  static final int PTYPE_STRING = 2;
  static final int PTYPE_STRINGARRAY = 3;
  static final int PTYPE_DOUBLE = 4;
  static final int PTYPE_INT = 5;
  static final int PTYPE_INTARRAY = 6;
  static final int PTYPE_LONG = 7;
  static final int PTYPE_TRUE = 9;
  static final int PTYPE_FALSE = 10;
  static final int PTYPE_COLOR = 11;
  static final int PTYPE_BYTEARRAY = 12;
  static final int PTYPE_LONGSTRING = 13;
  static final int PTYPE_SERIALIZED_OBJECT = 14;

  static final int PLENGTH_READSHORT = 0xff;
  static final int PLENGTH_READINT = 0xfe;
  static final int PLENGTH_MAXBYTE = 0xf0;

  static final int FLAG_HAS_CLASSNAME = 1;
  static final int FLAG_HAS_TYPE = 2;

  public static final String MIME_TYPE = "text/x-silver-metadata";

  /// Conversion code from VERSION_1_0 (1.0 compatability)
  private static final String CONVERT_1_0_PTYPE = "0?sSdiI";

  private static final int PREFIX_SHORT = 0xfe;
  private static final int PREFIX_INT = 0xfd;
  private static final int PREFIX_LONG = 0xfc;
  private static final int PREFIX_NEG = 0xfb;
  private static final int PREFIX_250 = 0xfa;
  private static final int PREFIX_FIRST = PREFIX_250;
  private static final int PREFIX_250_MAX = 255 + PREFIX_250;

  /************************************************************************
   *
   *  Method: MetaBinaryStreamer()
   *
   *  Function: Constructor
   *
   ************************************************************************/
  MetaBinaryStreamer() {
  }

  /************************************************************************
   *
   *  Method: init()
   *
   *  Function: init output streams (2) and our name hash.
   *
   ************************************************************************/
  public void init(OutputStream out, AgiMetaStreamFilter filter, int options) {
    super.init(out, filter, options);
    // buffer the user's stream -- if needed
    m_out_user = new DataOutputStream(StreamHelper.shouldBuffer(out)
      ? (OutputStream)(new BufferedOutputStream(out))
      : out);
    // property values are collected here first to learn their length
    m_out_bytes = new ByteBufferOutputStream();
    m_out_prop = new DataOutputStream(m_out_bytes);
    m_namehash = new Hashtable();
  }

  /************************************************************************
   *
   *  Method: convertCodeFrom1_0()
   *
   *  Function: get the VERSION_1_0 byte and convert to a recent format.
   *
   ************************************************************************/
  static int convertCodeFrom1_0(int c) {
    int i = CONVERT_1_0_PTYPE.indexOf(c);
    return (i > 0) ? i : c;
  }

  public static String getMimeType()  {
    return MIME_TYPE;
  }

  /************************************************************************
   *
   *  Method: putStreamHeader()
   *
   *  Function: write MetaBinary header and file version.
   *
   ************************************************************************/
  public void putStreamHeader()
  throws IOException {
    m_out_user.writeBytes(STREAM_HDR_TXT);
    m_out_user.writeByte(26);
    m_out_user.writeInt(VERSION_1_3);
  }

  /************************************************************************
   *
   *  Method: putStreamTrailer()
   *
   *  Function: write a zero byte to the end of the compressed stream
   *            and flush any buffered data
   *
   ************************************************************************/
  public void putStreamTrailer()
  throws IOException {
    m_out_user.writeByte(MetaBinaryStreamer.END_STREAM_BYTE);
    m_out_user.flush();
  }

  /************************************************************************
   *
   *  Method: putObjectTrailer()
   *
   *  Function: write "End Object" char
   *
   ************************************************************************/
  public void putObjectTrailer()
  throws IOException {
    m_out_user.writeByte(MetaBinaryStreamer.END_OBJECT_BYTE);
  }

  /************************************************************************
   *
   *  Method: putObjectHeader()
   *
   *  Function: write a "Start Object" byte followed by flags and the
   *            optional class name and type.
   *
   ************************************************************************/
  public void putObjectHeader(String name, String tname)
  throws IOException {
    int flags = 0;
    m_out_user.writeByte(MetaBinaryStreamer.START_OBJECT_BYTE);
    if (null != tname && tname.length() > 0) {
      flags += FLAG_HAS_TYPE;
    }
    // the default MetaData class name is not written to the stream
    if (null != name && !name.equals("com.syrorio.rt.util.MetaData")) {
      flags += FLAG_HAS_CLASSNAME;
    }
    m_out_user.writeByte(flags);
    if (0 != (flags & MetaBinaryStreamer.FLAG_HAS_CLASSNAME)) {
      writeNameHash(name);
    }
    if (0 != (flags & MetaBinaryStreamer.FLAG_HAS_TYPE)) {
      if (tname.charAt(0) != '/') {
        writeNameHash(tname);
      } else {
        // a leading '/' is an obsolete form; strip it
        System.out.println("Fixed Obsolete Type Name: " + tname);
        writeNameHash(tname.substring(1));
      }
    }
  }

  /************************************************************************
   *
   *  Method: putProperty()
   *
   *  Function: "store()" a property to the file in raw form. This function
   *            doesn't know anything about using TypeMaps
   *
   ************************************************************************/
  public void putProperty(String key, Object objval)
  throws IOException {
    int datalen;
    int ptag;
    // use another temp Buffer to store variable length properties/values to
    // find the length of the values.
    m_out_bytes.reset();
    ptag = MetaBinaryStreamer.PTYPE_UNKNOWN;
    if (null == objval) {
      ptag = MetaBinaryStreamer.PTYPE_NULL;
    // the order of IS:A tests is important when we're not using Class
    // directly
    } else if (objval instanceof String) {
      ptag = MetaBinaryStreamer.PTYPE_LONGSTRING;
    } else
    if (objval instanceof int[]) {
      ptag = MetaBinaryStreamer.PTYPE_INTARRAY;
    } else
    if (objval instanceof String[]) {
      ptag = MetaBinaryStreamer.PTYPE_STRINGARRAY;
    } else
    if (objval instanceof Double || objval instanceof Float) {
      ptag = MetaBinaryStreamer.PTYPE_DOUBLE;
    } else
    if (objval instanceof Long) {
      ptag = MetaBinaryStreamer.PTYPE_LONG;
    } else
    if (objval instanceof Integer || objval instanceof Short || objval instanceof Byte) {
      ptag = MetaBinaryStreamer.PTYPE_INT;
    } else
    if (objval instanceof Boolean) {
      ptag = ((Boolean)objval).booleanValue() ?
        MetaBinaryStreamer.PTYPE_TRUE : MetaBinaryStreamer.PTYPE_FALSE;
    } else
    if (objval instanceof Color) {
      ptag = MetaBinaryStreamer.PTYPE_COLOR;
    } else
    if (objval instanceof byte[]) {
      ptag = MetaBinaryStreamer.PTYPE_BYTEARRAY;
    } else
    if (objval instanceof Serializable) {
      ptag = MetaBinaryStreamer.PTYPE_SERIALIZED_OBJECT;
    }
    switch(ptag) {
    // these tags need nothing extra
    case MetaBinaryStreamer.PTYPE_NULL:
    case MetaBinaryStreamer.PTYPE_TRUE:
    case MetaBinaryStreamer.PTYPE_FALSE:
      break;
    // any other object is written as its string form
    case MetaBinaryStreamer.PTYPE_UNKNOWN:
      m_out_prop.writeUTF(objval.toString());
      break;
    case MetaBinaryStreamer.PTYPE_LONGSTRING:
      StringMisc.writeLongString((String)objval, m_out_prop);
      break;
    case MetaBinaryStreamer.PTYPE_SERIALIZED_OBJECT:
      byte[] rgs = MetaData.serializeObject((Serializable)objval);
      writeCompactInt(m_out_prop, rgs.length);
      m_out_prop.write(rgs, 0, rgs.length);
      break;
    case MetaBinaryStreamer.PTYPE_BYTEARRAY:
      byte[] rgb = (byte[])objval;
      writeCompactInt(m_out_prop, rgb.length);
      m_out_prop.write(rgb, 0, rgb.length);
      break;
    case MetaBinaryStreamer.PTYPE_INT:
        writeCompactInt(m_out_prop, ((Number)objval).intValue());
        break;
    case MetaBinaryStreamer.PTYPE_LONG:
      m_out_prop.writeLong(((Long)objval).longValue());
      break;
    case MetaBinaryStreamer.PTYPE_DOUBLE:
      m_out_prop.writeDouble(((Number)objval).doubleValue());
      break;
    case MetaBinaryStreamer.PTYPE_STRINGARRAY:
      String[] rgst = (String[])objval;
      writeCompactInt(m_out_prop, rgst.length);
      for (int i = 0; i < rgst.length; i++) {
        m_out_prop.writeUTF(rgst[i]);
      }
      break;
    case MetaBinaryStreamer.PTYPE_INTARRAY:
      int[] rgi = (int[])objval;
      writeCompactInt(m_out_prop, rgi.length);
      for (int i = 0; i < rgi.length; i++) {
        writeCompactInt(m_out_prop, rgi[i]);
      }
      break;
    case MetaBinaryStreamer.PTYPE_COLOR:
      writeCompactInt(m_out_prop, ((Color)objval).getRGB());
      break;
    default:
      break;
    }

    m_out_user.writeByte(ptag);
    datalen = m_out_bytes.size();
    writeNameHash(key);
    writeCompactInt(m_out_user, datalen);
    if (datalen > 0)
      m_out_bytes.writeTo(m_out_user);
  }

  /************************************************************************
   *
   *  Method: writeNameHash()
   *
   *  Function: write the MetaData Property Key
   *            If the key hasn't been written to the file, write a 0
   *              followed by the index for the key-mapping it's about to
   *              create in our parsing-time key-lookup vector, followed
   *              by the full key.
   *              {0}{compact int index}{UTF key}
   *            else write the index as a compact int.
   *
   ************************************************************************/
  private void writeNameHash(String key)
  throws IOException {
    Integer iNewIndex;
    Integer iIndex = (Integer)m_namehash.get(key);
    if (null == iIndex) {
      m_namehash.put(key, iNewIndex = Misc.getInteger(m_namehash.size() + 1));
      m_out_user.writeByte(0);
      writeCompactInt(m_out_user, iNewIndex);
      m_out_user.writeUTF(key);
    } else {
      writeCompactInt(m_out_user, iIndex);
    }
  }

  /************************************************************************
   *
   *  Method: writeCompactInt()
   *
   *  Function: encode a compact integer. Values below PREFIX_FIRST (and 255)
   *    take one byte; other values get a prefix byte followed by a byte
   *    (negative or 250..505), a short or an int.
   *
   ************************************************************************/
  private void writeCompactInt(DataOutputStream dos, int val)
  throws IOException {
    if (val >= (-1 * (1+0xff))) {
      if (val < 0) {
        dos.writeByte(PREFIX_NEG);
        dos.writeByte(val + (1+0xff));
        return;
      }
      if (val < PREFIX_FIRST || val == PLENGTH_READSHORT) {
        dos.writeByte(val);
        return;
      }
      if (val <= PREFIX_250_MAX) {
        dos.writeByte(PREFIX_FIRST);
        dos.writeByte(val - PREFIX_FIRST);
        return;
      }
    }
    if (val < Short.MIN_VALUE || val > Short.MAX_VALUE) {
      dos.writeByte(PREFIX_INT);
      dos.writeInt(val);
      return;
    }
    dos.writeByte(PREFIX_SHORT);
    dos.writeShort(val);
  }

  /************************************************************************
   *
   *  Method: readCompactInt()
   *
   *  Function: decode an integer written by writeCompactInt().
   *
   ************************************************************************/
  static int readCompactInt(DataInputStream din)
  throws IOException {
    int i = din.readByte() & 0xFF;
    if (i == PREFIX_SHORT) {
      return din.readShort();
    }
    if (i == PREFIX_INT) {
      return din.readInt();
    }
    if (i == PREFIX_NEG) {
      return -(1+0xff) + (din.readByte() & 0xff);
    }
    if (i == PREFIX_250) {
      return PREFIX_FIRST + (din.readByte() & 0xff);
    }
    return i;
  }

  /************************************************************************
   *
   *  Static Field: sa_typename
   *
   *  Function: debugging & information purposes
   *
   ************************************************************************/
  private static final String sa_typename[] = {
    "NULL", "UNKNOWN", "STRING", "STRINGARRAY", "DOUBLE",
    "INT", "INTARRAY", "LONG", "LONGARRAY", "TRUE", "FALSE",
    "COLOR", "BYTEARRAY", "LONGSTRING", "OBJECT"
  };

  /************************************************************************
   *
   *  Static Method: getTypeName()
   *
   *  Function: pass a type code, to find out what it is.
   *
   ************************************************************************/
  static String getTypeName(int code)  {
    return (code<0||code>=sa_typename.length)
      ? "** Invalid Code: " + code
      : sa_typename[code];
  }
}
