package com.syrorio.rt.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;

/**
 *	Used to provide OS dependent functionality.
 */
public class AgOSWriter extends OutputStreamWriter {
	//////////////////////////////////////////////////////////////////////////////
	// static members
	//////////////////////////////////////////////////////////////////////////////

	// one Map that holds the java encoding string -> win codepage mapping
	static HashMap m_encoding = new HashMap();

	static boolean m_codepageChecked = false;

	//////////////////////////////////////////////////////////////////////////////
	// protected  static members
	//////////////////////////////////////////////////////////////////////////////
	// protected:

	// code page not supported 
	protected static final int CP_NOTSUPPORTED = -1;
	
	// buffer size for the native conversion
	protected static final int BUFFER_SIZE = 8192;

	//////////////////////////////////////////////////////////////////////////////
	// protected  non-static members
	//////////////////////////////////////////////////////////////////////////////
	// protected:
	protected OutputStream m_out;
	protected int		m_codepage = CP_NOTSUPPORTED;
	protected char[]	m_charBuffer;
	protected int		m_nUsed;
	protected byte[]	m_byteBuffer;

	//////////////////////////////////////////////////////////////////////////////
	// static native:
	//////////////////////////////////////////////////////////////////////////////

	// native check whether this code page is valid
	static native boolean natCodepageValid(int codepage);


	// native conversion of the chars into the code page; negative if bbuf is too small
	static native int natConvertUnicode(int cp, char[] cbuf, int clen, byte[] bbuf);



	static {
		
		// if UUID has already loaded the dll, use it; otherwise load the dll if it's around
		if (!UUID.g_dllLoaded) {
			String dllname = null;
			try {
				dllname = "aguuid_jni";
				System.loadLibrary(dllname);
				UUID.g_dllLoaded = true;
			}
			catch(UnsatisfiedLinkError ule) {
				// A failed load only prints this warning, and writers then keep to the superclass
				// encoder.
				System.out.println("\n*** Warning: " + dllname + " not found.\n");
			}
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////
	// public:
	//////////////////////////////////////////////////////////////////////////////
	public AgOSWriter(OutputStream out) {
		super(out);
		// The key is the name getEncoding reports, so it must match the map's keys such as "UTF8"
		// or "Cp1252".
		setup(out, this.getEncoding());
	}
	
	
	public AgOSWriter(OutputStream out, String enc) throws UnsupportedEncodingException {
		// The superclass throws for an encoding the JVM lacks, so setup only runs for accepted
		// names.
		super(out, enc);
		setup(out, enc);
	}
	
	
	/**
	 *	Add one codepage mapping to the map. The new entry will only be added
	 *	if the codepage is valid.
	 *
	 *	@param enc Java encoding string
	 *	@param codePage the code page associated with this encoding
	 */
	static private void addOneCodepageMapping(String enc, int codePage) {
		// Only code pages the native side accepts are put in the map.
		if (natCodepageValid(codePage))
			m_encoding.put(enc, new Integer(codePage));
	}

	public void flush() throws IOException
	{
		// On the native path this first converts and writes the cached chars to m_out; the
		// superclass flush then runs.
		if (m_codepage != CP_NOTSUPPORTED) {
			if (m_nUsed > 0) {
				flushContent(m_nUsed);
				m_nUsed = 0;
			}
		}

		super.flush();
	}

	public void close() throws IOException
	{
		if (m_codepage != CP_NOTSUPPORTED && m_nUsed > 0) {
			flushContent(m_nUsed);
			m_nUsed = 0;
		}
		super.close();
	}

	public void write(int c) throws IOException
	{
		if (m_codepage != CP_NOTSUPPORTED) {
			write(new char[] { (char)c }, 0, 1);
			return;
		}
		super.write(c);
	}

	public void write(String str, int off, int len) throws IOException
	{
		if (m_codepage != CP_NOTSUPPORTED) {
			write(str.toCharArray(), off, len);
			return;
		}
		super.write(str, off, len);
	}

	private void flushContent(int len) throws IOException
	{
		if (len == 0)
			return;
		
		// convert to the target code page
		int		nConverted = -1;

		// A negative result means m_byteBuffer was too small. It grows by BUFFER_SIZE on each
		// retry and keeps its grown size for later calls.
		while (nConverted < 0) {
			nConverted = natConvertUnicode(m_codepage, m_charBuffer, len, m_byteBuffer);
			if (nConverted < 0) {
				int size = m_byteBuffer.length + BUFFER_SIZE;
				m_byteBuffer = null;
				m_byteBuffer = new byte[size];
			}
		}

		// write out the encoded byte stream
		m_out.write(m_byteBuffer, 0, nConverted);
	}

	
	static public void main(String[] args) {
		if (args.length != 2) {
			System.out.println("usage: test string_length iter");
			return;
		}

		int size = (Integer.parseInt(args[0]));
		int iter = Integer.parseInt(args[1]);
		
		// test buffer
		char[] cArray = new char[size];
		for (int i = 0; i < size; i++)
			cArray[i] = 'a';

		cArray[0] = 'b';	// no caching!!
		int			i = 0;
		long		elapsed = 0;

		try {
			ByteArrayOutputStream fout = new ByteArrayOutputStream(size * iter);
			OutputStreamWriter wTest = new OutputStreamWriter(fout);
			System.out.println("Encoding: " + wTest.getEncoding());
			Date t1 = new Date();
			for (i = 0; i < iter; i++) {
				wTest.write(cArray, 0, size);
			}
			wTest.flush();
			Date t2 = new Date();
			// This is the average time per iteration in milliseconds, truncated by integer
			// division.
			elapsed = (t2.getTime() - t1.getTime())/ iter;
			System.out.println("Writer... test takes: " + elapsed + " ms.");
			
			// This empties the stream so the second run starts with the same preallocated buffer.
			fout.reset();
			
			AgOSWriter nTest = new AgOSWriter(fout);

			t1 = new Date();
			for (i = 0; i < iter; i++) {
				nTest.write(cArray, 0, size);
			}
			
			nTest.flush();
			t2 = new Date();
			elapsed = (t2.getTime() - t1.getTime())/ iter;
			System.out.println("native method test takes: " + elapsed + " ms.");
		}
		catch(Throwable t) {
			System.out.print(t);
		}
	}


	private void setup(OutputStream out, String enc) {
		m_out = out;
		
		// check if it's on Windows with the native library loaded
		if (AGC.isOS_AnyWindows && UUID.g_dllLoaded) {
			if (!m_codepageChecked)
				setupCodepage();

			// Check if we have a valid codepage for this encoding.
			Integer encoding = (Integer)m_encoding.get(enc);
			// Without a mapping m_codepage stays CP_NOTSUPPORTED, and every write and flush goes
			// to the superclass.
			if (encoding != null){
				m_codepage = encoding.intValue();
				m_charBuffer = new char[BUFFER_SIZE];
				m_nUsed = 0;
				m_byteBuffer = new byte[BUFFER_SIZE];
			}
		}
	}
	
	
	/**
	 * Synchronized with a second flag check so the map is filled once. The flag is set only after
	 * every mapping is added.
	 */
	private static synchronized void setupCodepage() {
		if (m_codepageChecked)
			return;

		addOneCodepageMapping("UTF8",  65001);
		addOneCodepageMapping("JIS", 932);
		addOneCodepageMapping("SJIS", 932);
		addOneCodepageMapping("EUC_JP", 20932);
		addOneCodepageMapping("Cp1252", 1252);
		addOneCodepageMapping("8859_1", 1252);
		addOneCodepageMapping("8859_2", 1250);
		addOneCodepageMapping("8859_3", 28593);
		addOneCodepageMapping("8859_5", 28595);
		addOneCodepageMapping("8859_6", 28596);
		addOneCodepageMapping("8859_7", 1253);
		addOneCodepageMapping("8859_8", 1255);
		addOneCodepageMapping("Cp1254", 1254);
		addOneCodepageMapping("8859_9", 1254);
		addOneCodepageMapping("EUC_CN", 936);
		addOneCodepageMapping("Big5", 950);
		addOneCodepageMapping("Cp950", 950);
		addOneCodepageMapping("Cp874", 874);
		addOneCodepageMapping("Cp949", 949);
		m_codepageChecked = true;
	}
	

	public void write(char[] cbuf, int off, int len) throws IOException
	{
		if (m_codepage != CP_NOTSUPPORTED) {
			byte[]		bArray = null;
			int			copied = 0;

			// while the buffered size would reach BUFFER_SIZE, fill the buffer and write it
			while (len + m_nUsed >= BUFFER_SIZE) {
				copied = (BUFFER_SIZE - m_nUsed);
				System.arraycopy(cbuf, off, m_charBuffer, m_nUsed, copied);
				
				flushContent(BUFFER_SIZE);
				len -= copied;
				off += copied;
				m_nUsed = 0;
			}

			// now cache the content
			System.arraycopy(cbuf, off, m_charBuffer, m_nUsed, len);
			m_nUsed += len;
			return;
		}

		super.write(cbuf, off, len);
	}
}
