package com.syrorio.shr.util;

import com.syrorio.rt.util.ByteBuffer;

import java.util.Date;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * processor class for zip and jar files.<br>
 * Allows you to process entries in an entry list filter, and create new
 * zip files with a subset of the entries from the original.<br>
 * <code>
 * AgZipProcessor zproc = new AgZipProcessor(zin, zout);<br>
 * zproc.processZipFile(fltobj, null);<br>
 * </code> 
 */
public class AgZipProcessor
{
  /* really trying to take the base Zip file handling classes
   * in java.util.zip and make them really easy to use, along with giving some
   * of the internals like output zip file handling.
   */
  private ZipInputStream m_zin;
  private ZipOutputStream m_zout;
  /**
   * Holds the entry last returned by getNextEntry in processZipFile. The copy methods and
   * getEntryDataBytes read it, so they belong inside the filter callback; outside it they throw
   * NullPointerException.
   */
  private ZipEntry m_currententry;

  /**
   * constructor
   * @param instream - input zip file
   */
  public AgZipProcessor(ZipInputStream instream)
  {
    this(instream, null);
  }
  
  /**
   * constructor
   * @param instream - input zip file
   * @param outstream - output zip file
   */
  public AgZipProcessor(ZipInputStream instream, ZipOutputStream outstream)
  {
    m_zin = instream;
    m_zout = outstream;
  }

  /**
   * constructor
   * <p>
   * this constructor is useful when you only want to create a new zip file
   * without reading an input zip file.
   * 
   * @param outstream output zip file 
   */
  public AgZipProcessor(ZipOutputStream outstream)
  {
    this(null, outstream);
  }

  /**
   * closes zip processor resources and all the zip files
   * associated with it.
   */
  public void close()
  {
    if (m_zin != null)
    {
      try {
        m_zin.close();
      } catch (Exception ex) { }
    }
    RuntimeException failure = null;
    if (m_zout != null)
    {
      try {
        m_zout.close();
      } catch (Exception ex) { failure = new RuntimeException(ex); }
    }
    m_zin = null;
    m_zout = null;
    m_currententry = null;
    if (failure != null)
      throw failure;
  }

  /**
   * copy current entry in input zip file to output zip file
   */
  public void copyEntryToOutputStream()
    throws Exception
  {
    // Without an output stream the call does nothing and the entry data is not read.
    if (m_zout== null) // ignore
      return; 

    ByteBuffer bbuf = getEntryDataBytes();
    copyEntryToOutputStream(bbuf.toByteArray(), m_currententry.getTime());
  }
  
  /**
   * copy specific data to output zip file, by using the current entries
   * state.
   * @param data raw data byte array
   * @param time zip time in milliseconds for entry of the data
   */
  public void copyEntryToOutputStream(byte[] data, long time)
    throws Exception
  {
    if (m_zout== null) // ignore
      return; 

    ZipEntry zoutentry = new ZipEntry(m_currententry.getName());

    // A time of 0 means the current time is used.
    if (time == 0)
      time = new Date().getTime();
    
    zoutentry.setTime(time);
    // ZipOutputStream needs size and CRC up front for STORED entries, so both are set before
    // putNextEntry whatever the method.
    zoutentry.setSize(data.length);
    // The input entry's method is kept, so stored entries stay stored.
    zoutentry.setMethod(m_currententry.getMethod());
    zoutentry.setCrc(getCRC(data));

    byte[] extra = m_currententry.getExtra();
    if (extra != null)
      zoutentry.setExtra(extra);

    String comment = m_currententry.getComment();
    if (comment != null)
      zoutentry.setComment(comment);

    m_zout.putNextEntry(zoutentry);
    m_zout.write(data, 0, data.length);
    m_zout.closeEntry();
  }

  /**
   * create entirely new entry in output zip file
   * @param name zip entry name
   * @param data raw data (uncompressed)
   * @param time zip time in milliseconds for file time
   * @param compress whether or not to compress data
   */
  public void createNewEntry(String name, byte[] data, long time, boolean compress)
    throws Exception
  {
    if (m_zout== null) // ignore
      return; 

    ZipEntry zoutentry = new ZipEntry(name);

    if (time == 0)
      time = System.currentTimeMillis();
    
    zoutentry.setTime(time);
    zoutentry.setSize(data.length);
    zoutentry.setMethod(compress?ZipEntry.DEFLATED:ZipEntry.STORED);
    zoutentry.setCrc(getCRC(data));

    m_zout.putNextEntry(zoutentry);
    m_zout.write(data, 0, data.length);
    m_zout.closeEntry();
  }
  
  private long getCRC(byte[] data)
    throws Exception
  {
    CRC32 crc = new CRC32();
    // Null data gives the CRC of zero bytes.
    if (data != null)
      crc.update(data, 0, data.length);
    return crc.getValue();
  }

  /**
   * get current zip entry raw data
   * @return ByteBuffer - raw uncompressed data
   */
  public ByteBuffer getEntryDataBytes()
    throws Exception
  {
    int usize = (int)m_currententry.getSize();
    // getSize is -1 when the size is unknown, as for entries with a data descriptor; in that case
    // the size-less ByteBuffer constructor is used.
    if (usize != -1)
      return new ByteBuffer(m_zin, Math.max(0, usize));
    else
      return new ByteBuffer(m_zin);
  }

  /**
   * process entries of a zip file
   * @param filter filtering object that pass judgment on each zip entry.
   *               See the comments in the AgiZipFilter API
   * @param userdata optional user data object, pass to filter
   *                 see the AgiZipFilter API
   */
  public void processZipFile(AgiZipFilter filter, Object userdata)
    throws Exception
  {
    if (m_zin == null) // ignore
      return; 

    while ((m_currententry = m_zin.getNextEntry()) != null)
    {
      try {
        // A false return from the filter ends the whole loop. The finally still closes that entry,
        // also when the filter throws.
        if (!filter.filterZipEntry(this, m_currententry, userdata))
          return;
      } finally {
        // we need to close the entry
        m_zin.closeEntry();
      }
    }
  }

}
