package com.syrorio.rt.util;

import java.awt.Color;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Encapsulates the mechanics of parsing a "MetaBinary" file.
 * Provides a strategic point to control versioning issues as the file
 * format evolves.
 */
public class MetaBinaryParser
{
  /************************************************************************
   *
   *                     INSTANCE AND CLASS FIELDS
   *
   ************************************************************************/

  private DataInputStream m_in;
  private TreeNode        m_root;
  private boolean         m_rootsupplied;
  private MetaData        m_curobject;
  private int             m_state;
  private final static int GET_OBJ = 0;
  private final static int GET_ANY = 1;
  private boolean         m_convert1_0;
  private Vector          m_names;
  private int             m_version;
  private Object          m_arg;

  /************************************************************************
   *
   *  Method: MetaBinaryParser()
   *
   *  Function: Constructor
   *
   ************************************************************************/
   MetaBinaryParser(InputStream in, TreeNode root) {
     m_in = new DataInputStream(in);
     m_names = new Vector();

     // if the Root of our Metadata Tree has been supplied, we'll plug properties
     // into it rather than returning an actual Tree branch.
     m_rootsupplied = (root != null);
     if (!m_rootsupplied) {
       root = new MetaData();
     }
     m_root = root;
     // No current object until beginObject() creates one.
     m_curobject = null;
   }

  /************************************************************************
   *
   *  Method: getMetaData()
   *
   *  Function: parse the stream and return the resulting MetaData
   *
   ************************************************************************/
  MetaData getMetaData(Object arg)
  throws AgoException, IOException, MalformedMetaDataException {
    m_arg = arg;
    m_version = m_in.readInt();
    // Version 1.0 metabinary format only differs in the "int" vs.
    // compact-int encoding. The UTF strings are in the "same" format
    // in both Versions.
    //
    if (m_version == MetaBinaryStreamer.VERSION_1_0) {
      System.out.println("Reading Version 1.0 Binary File");
      m_convert1_0 = true;
    } else
    if (m_version > MetaBinaryStreamer.VERSION_1_4) {
      fatal("Can't parse newer Version ("
        + (m_version/100) + "."
        + (m_version%100) + ")");
    }
    m_state = GET_OBJ;
    while (true) {
      int ntmp = m_in.readByte();
      if (ntmp == -1) {
        fatal("Unexpected EOF in Binary Metadata");
      }
      if (ntmp == MetaBinaryStreamer.END_STREAM_BYTE) {
        break;
      }
      if (m_state == GET_OBJ) {
        if (ntmp != MetaBinaryStreamer.START_OBJECT_BYTE) {
          fatal("Expected Start-of-Object, got: " + new Character((char)ntmp));
        }
        beginObject();
        m_state = GET_ANY;
      } else if (ntmp == MetaBinaryStreamer.START_OBJECT_BYTE) {
        beginObject();
      } else if (ntmp == MetaBinaryStreamer.END_OBJECT_BYTE) {
        // whoops, we're out of object(s) to put data into
        if (m_curobject == m_root) {
          fatal("Too many end-object marks");
        }
        m_curobject.postparse(m_arg);
        m_curobject = m_curobject.getParentMetaData();
        // back at the top level, so the next thing must be a new object
        if (m_curobject == m_root) {
          m_state = GET_OBJ;
        }
      } else {
        // for 1.0 compatability...
        if (m_convert1_0)
          ntmp = MetaBinaryStreamer.convertCodeFrom1_0(ntmp);
        loadProperty(ntmp);
      }
    }
    if (m_rootsupplied) {
      return (MetaData)m_root.getHead();
    }
    // m_root is our root node so we only return the "first real element"
    // in our tree.  If the root has more than one child, null is returned.
    TreeNode child = m_root.getHead();
    if (child != null && child == m_root.getTail()) {
      return (MetaData)child.remove();
    }
    return null;
  }

  /************************************************************************
   *
   *  Method: beginObject()
   *
   *  Function: start an object (by name)
   *
   ************************************************************************/
  private void beginObject()
  throws MalformedMetaDataException, IOException {
    String className = null;
    String type = "";
    byte flags = m_in.readByte();
    if (0 != (flags & MetaBinaryStreamer.FLAG_HAS_CLASSNAME)) {
      className = (m_version >= MetaBinaryStreamer.VERSION_1_2) ? readNameHash() : m_in.readUTF();
    }
    if (0 != (flags & MetaBinaryStreamer.FLAG_HAS_TYPE)) {
      type = (m_version >= MetaBinaryStreamer.VERSION_1_2) ? readNameHash() : m_in.readUTF();
    }
    MetaData newobject = MetaData.createMetaData(className);
    newobject.preparse(m_arg);

    if (m_curobject == null) {
      m_root.appendTail(newobject);
    } else {
      m_curobject.appendTail(newobject);
    }
    if (null != type) {
      newobject.setType(type);
    }
    m_curobject = newobject;
  }

  /************************************************************************
   *
   *  Method: loadProperty()
   *
   *  Function: read a property value depending on the indicated type
   *
   ************************************************************************/
  private void loadProperty(int ptype)
  throws MalformedMetaDataException, IOException {
    int plength = 0;
    Object objarg = null;
    int len, N;

    int pt = ptype & MetaBinaryStreamer.PTYPE_MASK;
    String name = readNameHash();
    // plength is the byte size of the value; we use it to skip unknown types.
    //
    if (!m_convert1_0)
      plength = readCompactInt();
   
    switch(pt) {
    case MetaBinaryStreamer.PTYPE_NULL:
      objarg = null;
      break;
    case MetaBinaryStreamer.PTYPE_UNKNOWN:
    case MetaBinaryStreamer.PTYPE_STRING:
      objarg = m_in.readUTF();
      break;
    case MetaBinaryStreamer.PTYPE_LONGSTRING:
      objarg = StringMisc.readLongString(m_in);
      break;
    case MetaBinaryStreamer.PTYPE_SERIALIZED_OBJECT:
      len = readCompactInt();
      byte[] rgs = new byte[len];
      m_in.readFully(rgs,0,len);
      objarg = MetaData.deserializeObject(rgs);
      break;
    case MetaBinaryStreamer.PTYPE_BYTEARRAY:
      len = readCompactInt();
      byte[] rgb = new byte[len];
      m_in.readFully(rgb, 0, len);
      objarg = rgb;
      break;
    case MetaBinaryStreamer.PTYPE_STRINGARRAY:
      N = readCompactInt();
      String[] rgst = new String[N];
      for (int i = 0; i < N; i++) {
        rgst[i] = m_in.readUTF();
      }
      objarg = rgst;
      break;
    case MetaBinaryStreamer.PTYPE_INTARRAY:
      N = readCompactInt();
      int[] rgi = new int[N];
      for (int i = 0; i < N; i++) {
        rgi[i] = readCompactInt();
      }
      objarg = rgi;
      break;
    case MetaBinaryStreamer.PTYPE_DOUBLE:
      objarg = new Double(m_in.readDouble());
      break;
    case MetaBinaryStreamer.PTYPE_LONG:
      objarg = new Long(m_in.readLong());
      break;
    case MetaBinaryStreamer.PTYPE_INT:
      objarg = Misc.getInteger(readCompactInt());
      break;
    case MetaBinaryStreamer.PTYPE_TRUE:
      objarg = Boolean.TRUE;
      break;
    case MetaBinaryStreamer.PTYPE_FALSE:
      objarg = Boolean.FALSE;
      break;
    case MetaBinaryStreamer.PTYPE_COLOR:
      objarg = new Color(readCompactInt());
      break;
    default:
      String unknownMsg = "Unknown Property Type Identifier: " + pt;
      if (m_convert1_0) {
        fatal(unknownMsg);
      }
      System.out.println("Skipping " + unknownMsg);
      byte[] rgbSkip = null;
      if (plength > 0) {
        rgbSkip = new byte[plength];
        m_in.readFully(rgbSkip);
        objarg = rgbSkip;
      }
      break;
    }
    m_curobject.setValue(name, objarg);
  }

  /************************************************************************
   *
   *  Method: readCompactInt()
   *
   *  Function: version-dependent encoding of a binary int.
   *
   ************************************************************************/
  private int readCompactInt()
  throws IOException {
    if (m_convert1_0) {
      return m_in.readInt();
    }
    return MetaBinaryStreamer.readCompactInt(m_in);
  }

  /************************************************************************
   *
   *  Method: readNameHash()
   *
   *  Function: read a key MetaData string. Version-dependent.
   *
   ************************************************************************/
  private String readNameHash()
  throws IOException {
    if (m_convert1_0) {
      return m_in.readUTF();
    }
    int i = MetaBinaryStreamer.readCompactInt(m_in);
    if (i > 0) {
      return (String)m_names.elementAt(i-1);
    }
    int ix = MetaBinaryStreamer.readCompactInt(m_in);
    String s = m_in.readUTF();
    int length = m_names.size();
    if (ix == length) {
      m_names.addElement(s);
    } else {
      // grow the name table as needed rather than fail
      if (ix > length) {
        m_names.setSize(ix);
      }
      m_names.setElementAt(s, ix-1);
    }
    return s;
  }

  /************************************************************************
   *
   *  Method: fatal()
   *
   *  Function: throw an Illegal format exception.
   *
   ************************************************************************/
  private void fatal(String errmsg)
  throws MalformedMetaDataException {
    throw new MalformedMetaDataException(errmsg);
  }
}
