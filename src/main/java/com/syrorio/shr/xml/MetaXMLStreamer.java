/*
 * Writes MetaData as indented XML. init stores the output stream, setEncoding optionally changes
 * the declared encoding, and putStreamHeader wraps the stream in a buffered writer; it must run
 * before any other put, since every writer method uses that writer. putObjectHeader and
 * putObjectTrailer open and close nested object elements, keeping the element names on a stack and
 * the depth in m_indent, so the calls must pair. putProperty writes each value as a child element
 * whose type attribute is chosen from the value's Java class. putStreamTrailer flushes the output.
 */
package com.syrorio.shr.xml;

import com.syrorio.rt.util.AgiMetaStreamFilter;
import com.syrorio.rt.util.Assert;
import com.syrorio.rt.util.ByteBufferInputStream;
import com.syrorio.rt.util.ByteBufferOutputStream;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.shr.codec.Base64Encoder;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.util.Stack;

public class MetaXMLStreamer extends MetaDataStreamer {

  public static final String OBJECT = "obj";

  public static final String TYPE = "type";
  public static final String CLASSNAME = "classname";
  public static final String EL = "el";
  public static final String TRANSFER_ENCODING = "transfer_encoding";
  public static final String BASE64 = "base64";

  public static final String STRING = "String";
  public static final String INTEGER = "Integer";
  public static final String LONG = "Long";
  public static final String DOUBLE = "Double";
  public static final String BOOLEAN = "Boolean";
  public static final String STRINGARRAY = "StringArray";
  public static final String INTARRAY = "IntegerArray";
  public static final String BYTEARRAY = "ByteArray";
  public static final String COLOR = "Color";
  public static final String SERIALIZED_OBJECT = "SerializedObject";

  public static final String IS_OBJECT = "isObject";

  private static final String ZEROS = "000000";  // pad Color hex value to 6 places
  /**
   * Entry n-1 holds 2n spaces, so each nesting level is two spaces; indent() writes depths beyond
   * nine levels as several chunks.
   */
  private static final String[] INDENTS = { "  ", "    ", "      ",
    "        ", "          ", "            ",
    "              ", "                ", "                  "
  };

  private OutputStream m_outStream;
  private Writer       m_out;
  private String       m_encoding;
  /**
   * Element names pushed by putObjectHeader and popped by putObjectTrailer, so each closing tag
   * matches its opening tag even when a custom type name replaced "obj".
   */
  private Stack        m_objtype;
  private int          m_indent;
  /**
   * Scratch buffer reused by escapeText; it is cleared at the start of each escaping pass.
   */
  private StringBuffer m_buf;

  /**
   * Depth is lowered before indenting so the closing tag lines up with the opening tag written by
   * startArray, one level above the elements.
   */
  private void endArray(String name) throws IOException {
    m_indent--;
    indent();
    endProperty(name);
    m_out.write('\n');
  }

  private void endProperty(String name) throws IOException {
    m_out.write("</");
    m_out.write(name);
    m_out.write('>');
  }

  /**
   * Text with none of '<', '&' or "]]>" is returned unchanged. Text of 30 characters or fewer, and
   * any text containing "]]>", is escaped character by character. Longer text is wrapped in a
   * CDATA section instead, which cannot hold "]]>", hence that case is forced onto the escaping
   * path. Example: "a<b" becomes "a&lt;b"; a 40-character string holding '&' becomes "<![CDATA[" +
   * text + "]]>".
   */
  private String escapeText(String text) {
    final boolean cdataEnd = (text.indexOf("]]>") >= 0);
    if ((text.indexOf('<') >= 0) || (text.indexOf('&') >= 0) || cdataEnd){
      m_buf.setLength(0);
      final int len = text.length();
      if ((len <= 30) || cdataEnd) {
        // Pre-sizes for modest growth, e.g. 16 characters reserve 18.
        m_buf.ensureCapacity(len * 9 / 8);
        char c;
        for (int i=0; i < len; i++) {
          c = text.charAt(i);
          // Only a '>' that ends a "]]" sequence is escaped, because XML character data allows a
          // bare '>' everywhere else.
          if (c == '<')
            m_buf.append("&lt;");
          else if (c == '&')
            m_buf.append("&amp;");
          else if ((c == '>') && (i >= 2) && (text.charAt(i-2) == ']') && (text.charAt(i-1) == ']'))
            m_buf.append("&gt;");
          else
            m_buf.append(c);
        } // endfor
      } else {
        m_buf.append("<![CDATA[");
        m_buf.append(text);
        m_buf.append("]]>");
      } // endif
      text = m_buf.toString();
    } // endif
    return text;
  }

  /**
   * Writes m_indent levels in chunks of at most nine. Example: depth 11 writes INDENTS[8] (18
   * spaces) and then INDENTS[1] (4 spaces), 22 spaces in all. A depth of zero or less writes
   * nothing.
   */
  private void indent() throws IOException {
    int n;
    for (int i=m_indent; i > 0; i -= n){
      n = Math.min(i, INDENTS.length);
      m_out.write(INDENTS[n - 1]);
    } // endfor
  }

  /**
   * The writer is not created here; putStreamHeader builds it from the stream that init supplies.
   */
  public MetaXMLStreamer(){
    m_encoding = "UTF-8";
    m_objtype = new Stack();
    m_buf = new StringBuffer();
  }

  public void init(OutputStream outStream, AgiMetaStreamFilter filter, int nullValDefault){
    super.init(outStream, filter, nullValDefault);
    m_outStream = outStream;
  }

  /**
   * Round trip: reads args[0], writes it to args[1], reads args[1] back, dumps it and prints
   * whether both copies are equal. The process exits with status 0 even after an exception.
   */
  public static void main(String args[]) {
    try{
      MetaData m = MetaDataParser.fromFileNE(args[0]);
      MetaDataStreamer.toFile(m, args[1], null, 262144);

      MetaData m2 = MetaDataParser.fromFileNE(args[1]);
      m2.DEBUGDump();
      System.out.println(" >> " + m.equals(m2));
    } catch(Exception ex) {
      ex.printStackTrace();
    }
    System.exit(0);
  }

  /**
   * The element name is type, or "obj" when type is empty. The classname attribute is left out for
   * null and for the plain MetaData class. Every object header carries isObject="true".
   */
  public void putObjectHeader(String classname, String type) throws java.io.IOException {
    indent();
    m_out.write('<');
    String objtype = OBJECT;
    if (!StringMisc.isEmpty(type))
      objtype = type;
    m_out.write(objtype);
    m_objtype.push(objtype);
    if ((classname != null) && (!classname.equals("com.syrorio.rt.util.MetaData")))
      writeAttribute(CLASSNAME, classname);
    writeAttribute(IS_OBJECT, "true");
    m_out.write(" >\n");
    m_indent++;
  }

  public void putObjectTrailer() throws java.io.IOException {
    // Pops the name pushed by the matching header; a trailer with no open header makes Stack.pop
    // throw EmptyStackException.
    String objtype = (String)m_objtype.pop();
    m_indent--;
    indent();
    m_out.write("</");
    m_out.write(objtype);
    m_out.write(">\n");
  }

  /**
   * The branch order matters. Short and Byte are written with type Integer and Float with type
   * Double. Strings get no type attribute. The Serializable branch comes last, so it only catches
   * serializable values that no earlier branch matched.
   */
  public void putProperty(String name, Object value) throws java.io.IOException {
    if (value instanceof String){
      String text = escapeText((String)value);
      writeText(name, text, null);
    } else if ((value instanceof Integer) || (value instanceof Short) || (value instanceof Byte)){
      writeText(name, value.toString(), INTEGER);
    } else if (value instanceof Long){
      writeText(name, value.toString(), LONG);
    } else if ((value instanceof Double) || (value instanceof Float)){
      writeText(name, value.toString(), DOUBLE);
    } else if (value instanceof Boolean){
      boolean b = (Boolean)value;
      writeText(name, (b? "true" : "false"), BOOLEAN);
    } else if (value instanceof String[]){
      // Each element is escaped and written as an untyped "el" child, one level deeper.
      startArray(name, STRINGARRAY);
      String[] sa = (String[])value;
      String text;
      for (int j=0; j < sa.length; j++){
        text = escapeText(sa[j]);
        writeText(EL, text, null);
      } // endfor
      endArray(name);
    } else if (value instanceof int[]){
      startArray(name, INTARRAY);
      int[] sa = (int[])value;
      for (int j=0; j < sa.length; j++)
        writeText(EL, Integer.toString(sa[j]), null);
      endArray(name);
    } else if (value instanceof byte[]){
      byte[] sa = (byte[])value;
      // Arrays of up to 10 bytes become unsigned decimal "el" elements; longer arrays go out as
      // base64.
      if (sa.length <= 10){
        int b;
        startArray(name, BYTEARRAY);
        for (int j=0; j < sa.length; j++){
          // Masking makes bytes unsigned, e.g. -1 is written as 255.
          b = sa[j] & 0xff;
          writeText(EL, Integer.toString(b), null);
        } // endfor
        endArray(name);
      } else {
        writeBase64(name, sa, false);
      } // endif
    } else if (value instanceof Color){
      // Alpha is dropped. Example: Color(0,0,255) gives 0xFF, which becomes "FF" and is padded to
      // "0000FF".
      int rgb = ((Color)value).getRGB() & 0x00ffffff;
      String text = Integer.toHexString(rgb).toUpperCase();
      text = ZEROS.substring(0, 6 - text.length()) + text;
      writeText(name, text, COLOR);
    } else if (value instanceof java.io.Serializable){
      // Other values are turned into bytes by Java serialization and tagged SerializedObject so a
      // reader can tell them from raw byte arrays.
      byte[] byteArray = MetaData.serializeObject((Serializable)value);
      writeBase64(name, byteArray, true);
    } else {
      throw new RuntimeException("Unsupported MetaData property type: " + value.getClass());
    } // endif
  }

  public void putStreamHeader() throws java.io.IOException {
    // The declaration names m_encoding while the writer uses the mapped Java charset name, so
    // setEncoding only takes effect if called before this method.
    String jencode = StringMisc.getEncodingName(m_encoding);
    m_out = new BufferedWriter(new java.io.OutputStreamWriter(m_outStream, jencode));
    m_out.write("<?xml version=\"1.0\" encoding=\"" + m_encoding + "\" standalone=\"yes\"?>\n");
    m_out.write("<?AgMetaXML 1.0?>\n");
  }

  public void putStreamTrailer() throws java.io.IOException {
    // Flushes without closing; the stream stays open for the caller.
    m_out.flush();
  }

  public void setEncoding(String encoding){
    m_encoding = encoding;
  }

  private void startArray(String name, String type) throws IOException {
    startProperty(name, type);
    m_out.write('\n');
    m_indent++;
  }

  /**
   * The type attribute is written only when type is non-null.
   */
  private void startProperty(String name, String type) throws IOException {
    indent();
    m_out.write('<');
    m_out.write(name);
    if (type != null)
      writeAttribute(TYPE, type);
    m_out.write('>');
  }

  /**
   * The value is written verbatim, with no escaping.
   */
  private void writeAttribute(String name, String value) throws IOException {
    m_out.write(' ');
    m_out.write(name);
    m_out.write("=\"");
    m_out.write(value);
    m_out.write('"');
  }

  /**
   * Encodes into a memory buffer and puts a newline before and after the data, so the base64 text
   * sits on its own lines inside the element. An IOException from the encoder is reported through
   * Assert.exception rather than thrown.
   */
  private void writeBase64(String name, byte[] data, boolean isSerializedObject) throws IOException {
    ByteBufferInputStream in = new ByteBufferInputStream(data);
    ByteBufferOutputStream out = new ByteBufferOutputStream();

    out.write('\n');
    Base64Encoder enc = new Base64Encoder(in, out, true);
    try {
      enc.process();
    } catch(IOException ex){
      Assert.exception(ex, "writeBase64 got IOException");
    } // endtry
    out.write('\n');

    // The default charset is enough here, because base64 output is ASCII.
    String text = new String(out.toByteArray());
    writeBase64Text(name, text, isSerializedObject);
  }

  /**
   * Writes no escaping pass, since base64 text holds neither '<' nor '&'.
   */
  private void writeBase64Text(String name, String text, boolean isSerializedObject) throws IOException {
    indent();
    m_out.write('<');
    m_out.write(name);
    writeAttribute(TYPE, isSerializedObject? SERIALIZED_OBJECT : BYTEARRAY);
    writeAttribute(TRANSFER_ENCODING, BASE64);
    m_out.write('>');
    m_out.write(text);
    endProperty(name);
    m_out.write('\n');
  }

  /**
   * The caller must pass text that is already escaped; strings go through escapeText first, while
   * numbers need none.
   */
  private void writeText(String name, String text, String type) throws IOException {
    startProperty(name, type);
    m_out.write(text);
    endProperty(name);
    m_out.write('\n');
  }

}
