/*
 * Static helpers that read whole files, URLs or streams into byte arrays or strings, copy a stream
 * or reader into another through a 4096-element buffer, and tell whether a stream already buffers
 * or holds its data in memory. Reading a whole stream is delegated to ByteBuffer. The helpers
 * close only the streams they open themselves; copyOut neither closes nor flushes its arguments.
 */
package com.syrorio.rt.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringBufferInputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;

public class StreamHelper
{
	public static byte[] readFully(File f) throws IOException
	{
		// The array is sized from the file length up front, and reading stops when it is full or
		// when read returns zero or less.
		int dataLength = (int) f.length();
		byte[] data = new byte[dataLength];
		
		InputStream is = null;
		try
		{
			is = new BufferedInputStream(new FileInputStream(f));
			for (int bytesRead = 0, totalRead = 0; totalRead < dataLength; totalRead += bytesRead)
			{
				bytesRead = is.read(data, totalRead, (dataLength - totalRead));
				if (bytesRead <= 0)
				{
					break;
				}
			}		
		}		
		finally
		{
			if (is != null) is.close();
		}				
		return data;
	}

	public static byte[] readFully(URL url) throws Exception
	{
		byte[] data = null;
		InputStream is = null;
		try
		{
			is = new BufferedInputStream(AgoURLHelper.openStream(url));
			data = readFully(is);
		}
		finally
		{
			if (is != null) is.close();
		}				
		return data;
	}	
	
	public static byte[] readFully(InputStream is) throws IOException
	{
		return (new ByteBuffer(is)).toByteArray();
	}
	
	public static InputStream getInputStream(String data)
	{
		return new ByteBufferInputStream(data);
	}
	
	public static void copyOut(InputStream input, OutputStream output) throws IOException
	{
	    
	    // Loop while EOF ...
	    byte[] readBuffer = new byte[4096];
	    int bytesRead = 0;
	    
	    // Loops until read returns zero or -1; the caller keeps ownership of both streams.
	    while ((bytesRead = input.read(readBuffer)) > 0)
	    {
            output.write(readBuffer, 0, bytesRead);	        
	    }
	}
	
    public static void copyOut(Reader input, Writer output) throws IOException
    {
        
        char[] readBuffer = new char[4096];
        int bytesRead = 0;
        
        while ((bytesRead = input.read(readBuffer)) > 0)
        {
            output.write(readBuffer, 0, bytesRead);            
        }
    }	
	
	public static String getString(InputStream input) throws IOException
	{
		// In-memory streams give their text through their own toString, so no bytes are read.
		if (input instanceof ByteBufferInputStream)
		{
			return ((ByteBufferInputStream) input).toString();
		}
				
		String out = null;
		byte[] readBuffer = new byte[4096];
		int bytesRead = 0;
		ByteBufferOutputStream output = new ByteBufferOutputStream();
		while ((bytesRead = input.read(readBuffer)) > 0)
		{
			output.write(readBuffer, 0, bytesRead);
		}		
		// Empty input yields null rather than an empty string, whereas getString(Reader) returns
		// an empty string.
		if (output.size() > 0)
		{
			// each byte becomes one char, high byte zero
			out = new String(output.toByteArray(), 0);
		}
		return out;		
	}

	public static String getString(Reader input) throws IOException
	{
        StringWriter out = new StringWriter();
        copyOut(input,out);
        return out.toString();
	}
	
    public static boolean shouldBuffer(InputStream input)
    {
        // True only for streams that neither buffer nor already hold their data in memory, so
        // callers wrap just those.
        return ((!(input instanceof BufferedInputStream)) &&
                (!(input instanceof ByteBufferInputStream)) &&
                (!(input instanceof StringBufferInputStream)));
    }

    public static boolean shouldBuffer(OutputStream output)
    {
        return ((!(output instanceof BufferedOutputStream)) && (!(output instanceof ByteBufferOutputStream)));
    }
}
