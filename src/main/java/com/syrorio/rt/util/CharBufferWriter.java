package com.syrorio.rt.util;

/**
 * CharBufferWriter provides the ability to write character data to
 * a CharBuffer.
 *
 * @see CharBuffer
 *
 *
 */
public class CharBufferWriter extends java.io.Writer {
  /**
   * Set to null by close() and getBuffer(). While null, every write and writeTo throws
   * EOFException, size() returns 0, and toCharArray() and toString() return null. setBuffer() with
   * a non-null buffer makes the writer usable again.
   */
  private CharBuffer m_charBuffer = null;

  /**
   *  Constructor.
   */
   public CharBufferWriter() {
     m_charBuffer = new CharBuffer();
  }

  /**
   *  Constructor.
   *
   * @param buf CharBuffer to be written to
   */
  public CharBufferWriter (CharBuffer buf) {
    m_charBuffer = buf;
  }

  /**
   *  Constructor.
   *
   * @param reader a reader containing a CharBuffer
   */
  public CharBufferWriter (CharBufferReader reader) {
    // Falls back to a new empty buffer when the reader holds none, so the writer starts out open.
    m_charBuffer = reader.getBuffer();
    if (m_charBuffer == null)
      m_charBuffer = new CharBuffer();
  }

  /**
   *  Constructor.
   *
   * @param reader a reader whose contents are copied into a new CharBuffer
   */
  public CharBufferWriter (java.io.Reader reader) throws java.io.IOException {
    // Copies in chunks of 4096 chars. The loop ends when read() returns -1 at end of stream, and
    // it also ends on a return of 0.
    char[] buf = new char[4096];
    int n=0;

    m_charBuffer = new CharBuffer();

    // write whatever the reader contains to the buffer.
    while ((n = reader.read(buf)) > 0) {
      m_charBuffer.write(buf, 0, n);
    }
  }

  /**
   * Close the stream.  Once a stream has been closed, further write() or
   * writeTo() invocations will cause an IOException to be thrown.  Closing a
   * previously-closed stream has no effect.
   *
   * @exception  IOException  If an I/O error occurs
   */
   public void close()
     throws java.io.IOException   {

    // Only drops the reference; the buffer's contents are not reset. Closing again just sets null
    // again, so it has no further effect.
    m_charBuffer = null;
  }

  /**
   * Flush the stream
   *
   */
   public void flush()
     throws java.io.IOException {

      // Nothing to do
  }

  /**
   *  Get the underlying char buffer.   Ownership of the underlying char
   * buffer is passed to the caller.  The CharBufferWriter no longer holds
   * a buffer afterwards.
   *
   * @return  the underlying char buffer
   *
   */
   public CharBuffer   getBuffer() {
     // After this call the writer behaves as closed: writes throw EOFException, and a second
     // getBuffer() returns null.
     CharBuffer buf = m_charBuffer;

     m_charBuffer = null;
    return   buf;
  }

   /**
    *
    * Clears the buffer.
    */
    public void   reset() {
      // On a closed writer, or one whose buffer was handed off, this does nothing.
      if (m_charBuffer == null)
        return;

      m_charBuffer.reset();
  }

  /**
   * Set the buffer to be written to.  The buffer originally provided to
   * the CharBufferWriter is returned.  Position information for this original
   * buffer is not changed.
   *
   * @param newBuffer  The new CharBuffer to be written to.
   * @return The buffer originally provided to the CharBufferWriter.
   *
   */
  public CharBuffer   setBuffer(CharBuffer newBuffer) {
    // Returns null if the writer was closed or its buffer handed off. Passing null has the same
    // effect as close().
    CharBuffer oldBuffer = m_charBuffer;
    m_charBuffer = newBuffer;

    return   oldBuffer;
  }

  /**
   * Dynamically return the current size of the buffer.
   *
   * @return  The current size of the buffer.
   */
  public int   size() {
    if (m_charBuffer == null) {
      return   0;
    }
    return   m_charBuffer.size();
  }

  /**
   * Creates a newly allocated char array. Its size is the current size of
   * this output stream and the valid contents of the buffer
   * have been copied into it.
   *
   * @return  the current contents of this output stream, as a char array.
   */
  public char[]   toCharArray() {
    if (m_charBuffer == null) {
      return   null;
    }
    return   m_charBuffer.toCharArray();
  }

  /**
   * Converts the buffer's contents into a string,
   *
   * @return String translated from the buffer's contents.
   */
  public String   toString() {
    if (m_charBuffer == null) {
      return   null;
    }
    return   m_charBuffer.toString();
  }

  /**
   * Write a single character.
   *
   * @param c The char to be written
   */
  public void   write(int c)
    throws java.io.IOException {
    if (m_charBuffer == null) {
      // EOFException is an IOException, so callers catching IOException also see writes after
      // close() or getBuffer().
      throw   new java.io.EOFException();
    }

    m_charBuffer.write(c);
  }

  /**
   * Write a character array to the output stream.
   *
   * @param cbuf A char array
   */
  public void   write(char[] cbuf)
    throws java.io.IOException {
    if (m_charBuffer == null) {
      throw   new java.io.EOFException();
     }

    // A null array throws NullPointerException from cbuf.length before anything is written.
    m_charBuffer.write(cbuf, 0, cbuf.length);
  }

  /**
   * Writes a specified amount of char data to the output stream.
   *
   * @param   cbuf Char array
   * @param   off  Offset
   * @param   len  Length of data to be written
   *
   */
  public void   write(char[] cbuf, int off, int len)
    throws java.io.IOException {
    if (m_charBuffer == null) {
      throw   new java.io.EOFException();
    }

    m_charBuffer.write(cbuf, off, len);
  }

  /**
   * Write the buffered output to the specified writer.
   *
   * @param   writer The writer to be used to write chars.
   */
  public void   writeTo(java.io.Writer writer)
    throws java.io.IOException {
    if (m_charBuffer == null) {
      throw   new java.io.EOFException();
    }

    m_charBuffer.writeTo(writer);
  }
}
