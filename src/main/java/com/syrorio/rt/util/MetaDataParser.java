/*
 * Works out the format of a metadata stream from its first bytes and hands the stream to a binary
 * parser, a text parser or an XML parser loaded by class name. Header detection reads one byte at
 * a time and checks it against four literal headers. Every byte it consumes is kept in a buffer.
 * XML sniffing can add more bytes to that buffer, and the buffer is handed back with the stream on
 * the XML and fallback-text paths. The from* methods open a file, resource, string or URL and call
 * parseStream. They either pass failures on to the caller or log them and return null.
 * processIncludes splices INCLUDE files into a loaded tree, and main prints the metadata of one
 * file or URL.
 */
package com.syrorio.rt.util;

import com.syrorio.shr.aghttp.AgoURLStreamHandlerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class MetaDataParser
{
    /**
     * Looked up by name only when the data sniffs as XML, so this class is not touched for binary
     * or text input.
     */
    private static final String XML_PARSER_CLASS =  "com.syrorio.shr.xml.MetaXMLParser";
    
    /**
     * Returns whatever the chosen parser builds and leaves o_in open, so every caller closes it.
     * o_parent goes to each parser and p_meta goes to getMetaData. encoding is used only on the
     * text path, and o_inputSrc only on the XML path.
     */
    public static MetaData parseStream(InputStream o_in, TreeNode o_parent, Object p_meta, String encoding, boolean nullOnHdrError, Object o_inputSrc)
         throws MalformedMetaDataException, IOException, AgoException
    {
       InputStream in = o_in;
       
       // The detection loop below and the sniffers read byte by byte, so a buffer keeps those
       // reads from hitting the raw stream each time.
       if (StreamHelper.shouldBuffer(in))
           in = new BufferedInputStream(in);

       // identify the format from the stream header; unknown data is checked for XML
       // and otherwise read as text
       
       String hdrs[] = {"/MetaBinary/\r\n",
                        "// MetaDataStreamer output\r\n",
                        "// AgMetaText 2.0\r\n",
                        "// AgMetaText Version C\r\n"};
       // idx counts headers already ruled out; when it reaches len, none can match.
       int    idx=0;
       int    len = hdrs.length;
       ByteBuffer buf = new ByteBuffer();
       int byt;
       int cnt = 0;
       int bytIdx = 0;
       int hdrIdx = -1;
       // done[i] marks header i as mismatched, so later bytes skip it.
       boolean done[] = new boolean[len];
       // Example with "// AgMetaText 2.0\r\n": the second byte '/' rules out header 0, the fourth
       // byte 'A' rules out header 1, and '2' rules out header 3. At bytIdx 18, the last index of
       // header 2, hdrIdx becomes 2.
       while (-1 != (byt = in.read()))
       {
           buf.write((byte)byt);
           cnt = 0;
           for (;cnt < hdrs.length; cnt++)
           {
               if (done[cnt]) continue;
               
               // The headers are ASCII, so comparing a char with the int byte value is exact.
               if (hdrs[cnt].charAt(bytIdx) != byt)
               {
                  // not this header, no need to check it any further
                  done[cnt] = true;
                  // On the last rejection the inner loop stops with hdrIdx still -1, and the
                  // rejected byte is already in buf.
                  if (++idx == len)
                  {
                      // we've run out of headers to check -- bail out of the loop...
                      break;
                  }
               }
               // A header that has not been rejected and has reached its last index matched
               // completely.
               if (bytIdx==hdrs[cnt].length()-1)
               {
                  // reached the end of this header, return this one
                  hdrIdx = cnt;
                  break;
               }
           }
           // cnt is below len only after a break, meaning a full match or all headers rejected.
           // Either way detection ends. If the stream runs out first, hdrIdx stays -1.
           if (cnt != len && cnt != hdrs.length)
           {
               break;
           }
           // bytIdx is the position within the headers of the next byte read.
           bytIdx++;
       }
       
       if (-1 == hdrIdx)
       {
           // isXML may read further bytes from in, and each one is appended to buf.
           if (isXML(buf, in))
               hdrIdx=4;
       }
       
       if (-1 == hdrIdx)
       {
           // Returning null here leaves the stream already partly read.
           if (nullOnHdrError)  
               return(null);
           in = new NibbledInputStream(in, buf.toByteArray(), buf.size());
           hdrIdx=3;
       }
       // On these paths the matched header bytes are consumed and not handed on, and hdrIdx tells
       // the text parser which variant it has.
       if (1 == hdrIdx || 2 == hdrIdx || 3 == hdrIdx)
       {
           // A null encoding uses InputStreamReader's platform default charset.
           InputStreamReader  reader = (encoding == null ? 
               new InputStreamReader(in) : 
               new InputStreamReader(in, encoding));
           return(new MetaTextParser(new BufferedReader(reader), o_parent, hdrIdx).getMetaData(p_meta));
       }
       else if (0 == hdrIdx)
       { 
           // One more byte after the binary header is read and discarded before the binary parser
           // starts.
           byt = in.read();
           
           MetaBinaryParser parser = new MetaBinaryParser(in, o_parent);
           return(parser.getMetaData(p_meta));
       }
       else
       {
           AgiMetaDataParser mparser = null;
           try
           {
               // Catching Throwable covers a missing class, a failed instantiation and a failed
               // cast alike, and reports each as message 62.
               Class cl = Class.forName(XML_PARSER_CLASS);
               mparser = (AgiMetaDataParser)cl.newInstance();
           }
           catch (Throwable t)
           {
               throw new AgoException(t, UtilStrings.getIC().buildMessage(62, XML_PARSER_CLASS, null));
           }
           // The XML parser receives the sniffed bytes together with the rest of the stream, plus
           // o_inputSrc.
           mparser.init(new NibbledInputStream(in, buf.toByteArray(), buf.size()), 
                        o_parent, 
                        o_inputSrc);
           
           return(mparser.getMetaData(p_meta));
       }
    }

    // XML signatures: byte count, then the expected bytes packed four to an int
    static private final int XML_STRINGS[][] = 
    {
        {0x05, 0x3c3f786d, 0x6c000000},
        {0x0c, 0xfeff003c, 0x003f0078, 0x006d006c},
        {0x0c, 0xfffe3c00, 0x3f007800, 0x6d006c00},
        {0x0a, 0x003c003f, 0x0078006d, 0x006c0000},
        {0x0a, 0x3c003f00, 0x78006d00, 0x6c000000},
        {0x14, 0x0000003c, 0x0000003f, 0x00000078, 0x0000006d, 0x0000006c},
        {0x14, 0x3c000000, 0x3f000000, 0x78000000, 0x6d000000, 0x6c000000},
        {0x14, 0x00003c00, 0x00003f00, 0x00007800, 0x00006d00, 0x00006c00},
        {0x14, 0x003c0000, 0x003f0000, 0x00780000, 0x006d0000, 0x006c0000},
        {0x05, 0x4c6fa794, 0x93000000},
    };
    /**
     * Built on the first http fetch from two ini values and reused by every later call.
     */
    private static String m_binaryAccessModeString;

    /**
     * @param buf bytes already read from the stream
     * @param in Stream
     * @return boolean. True if the stream appears to be XML.
     * @throws IOException
     */
    private static boolean isXML(ByteBuffer buf, InputStream in)
        throws IOException
    {
        // Fixed signatures are tried first, then the looser single-byte and two-byte scans. The
        // first check that succeeds ends the search.
        int idx=0;
        for (; idx<XML_STRINGS.length;idx++)
        {
            if (checkXML(buf, in, XML_STRINGS[idx]))
                return(true);
        }
        
        // single byte encoding: skip leading whitespace and look for '<'
        if (checkUtf8XML(buf, in)) return(true);
        
        // two byte encoding: skip any BOM and whitespace in either byte order and look for '<'
        if (checkUtf16XML(buf, in)) return(true);

        return(false);
    }
    private static boolean checkXML(ByteBuffer buf, InputStream in, int[] p_sig)
        throws IOException
    {
        // seek(0) makes each signature start from the first sniffed byte. readByte extends buf
        // from the stream once the stored bytes run out.
        buf.seek(0);
        int idx=0;
        int len = p_sig[idx];
        for (;idx<len; idx++)
        {
            // Signature byte idx sits in int p_sig[idx/4 + 1] at position idx % 4. For example,
            // idx 5 reads p_sig[2], byte 1. Running out of data gives -1, which equals no
            // signature byte once cast, so the check fails.
            if (getNthByte(p_sig[(idx/4+1)], idx % 4) != (byte)readByte(buf, in))
                return(false);
        }
        return(true);
    }
    /**
     * Only space, tab, LF and CR may come before '<'. Running out of data first returns false.
     */
    private static boolean checkUtf8XML(ByteBuffer buf, InputStream in)
        throws IOException
    {
        buf.seek(0);
        int byt = -1;
    
        // ...skip over any whitespace...
        while (true)
        {
            if (-1 == (byt=readByte(buf, in))) return(false);
            if (0x20 == byt/*' '*/ ||
                0x09 == byt/*'\t'*/ ||
                0x0a == byt/*'\n'*/ ||
                0x0d == byt/*'\r'*/)
                continue;
            break;
        }
        return (0x3c == byt/*'<'*/);
    }
    /**
     * Reads big-endian byte pairs and skips either BOM ordering and whitespace in either byte
     * order. For example, bytes 0xFF 0xFE give 0xfffe and are skipped, and then 0x3C 0x00 gives
     * 0x3c00 and returns true.
     */
    private static boolean checkUtf16XML(ByteBuffer buf, InputStream in)
        throws IOException
    {
        buf.seek(0);
        int byt = -1;
        while (true)
        {
            // read2Bytes returns -1 when the data ends on an odd byte, so a lone trailing byte
            // reads as end of data.
            if (-1 == (byt=read2Bytes(buf, in))) return(false);
            switch(byt)
            {
            case 0xfffe:  // BOM
            case 0xfeff:  // BOM
            case 0x0020:  //' ' 
            case 0x2000:  //' ' byte-swapped
            case 0x0009:  //'\t'
            case 0x0900:  //'\t' byte-swapped
            case 0x000a:  //'\n'
            case 0x0a00:  //'\n' byte-swapped
            case 0x000d:  //'\r'
            case 0x0d00:  //'\r' byte-swapped
                continue;
            }
            break;
        }
        return (0x003c == byt/*'<' */||
                0x3c00 == byt/*'<' */);
    }
    /**
     * Byte 0 is the most significant. For p_byteIdx 1, shiftBit is 16, so bits 16 to 23 are masked
     * and shifted down to a single byte.
     */
    private static byte getNthByte(int p_val, int p_byteIdx)
    {
        int shiftBit = (3-p_byteIdx)*8;
        return (byte)((p_val & (0xff<<shiftBit)) >> shiftBit);
    }
    /**
     * Serves bytes from buf first and pulls from the stream only past its end. Each pulled byte is
     * written into buf so a later seek(0) sees it again, and the following buf.read() moves past
     * it so reads stay in step.
     */
    private static int readByte(ByteBuffer buf, InputStream in)
        throws IOException
    {
        int byt = buf.read();
        if (-1 == byt)
        {
           byt = in.read();
           if (-1 != byt)
           {
              buf.write(byt);
              buf.read();
           }
        }
        return(byt);
    }
    /**
     * Combines two bytes high-first, for example 0x00 then 0x3C gives 0x003c. A pair never exceeds
     * 0xffff, so -1 always means end of data.
     */
    private static int read2Bytes(ByteBuffer buf, InputStream in)
        throws IOException
    {
        int byt = readByte(buf,in);
        if (-1 == byt) return(-1);
        int i = byt;
        i = i << 8;
        byt = readByte(buf,in);
        if (-1 == byt) return(-1);
        i = i | byt;
        return(i);
    }


	public static MetaData parseStream(InputStream stream, TreeNode root, String encoding, boolean nullOnHdrError)
	   throws MalformedMetaDataException, IOException, AgoException
	{
		return(parseStream(stream,root, null,encoding,nullOnHdrError, null));
	}
	
	/**
	 * With nullOnHdrError false, unrecognised data is always parsed as text rather than returning
	 * null.
	 */
	public static MetaData parseStream(InputStream stream, TreeNode root, String encoding)
	   throws MalformedMetaDataException, IOException, AgoException
	{
		return(parseStream(stream,root, null,encoding,false,null));
	}
	
	
   public static MetaData fromResource(AgoRsrcMgr rsrcMgr, String name)
   {
   		return(fromResource(rsrcMgr, name,null));
   }
   
   /**
    * Any failure, including a missing resource, is logged as message 45 with the class base
    * prefixed to the name, and then null is returned.
    */
   public static MetaData fromResource(AgoRsrcMgr rsrcMgr, String name, TreeNode root)
   {
       try
       {
           InputStream ioStream = rsrcMgr.getRsrcDataStream(name);
           if (ioStream == null)
           {
	           // Thrown so that a missing resource goes through the same logging catch as a parse
	           // failure.
	           throw new FileNotFoundException();
	       }
           try
           {
               return parseStream(ioStream, root, null);
           }
           finally
           {
               // A failure to close is ignored so that it cannot replace the parse result or the
               // original exception.
               try
               {
                   ioStream.close();
               }
               catch (IOException ignore) {}
           }
       }
       catch (Exception e)
       {
           System.err.println(UtilStrings.getIC().buildMessage(45,
                                            new StringBuffer().append(rsrcMgr.getClassBase()).append(name).toString(), e.toString()));
           AGC.printStackTrace(e);
       }
       return null;
   }

   public static MetaData fromStreamNE(InputStream ioStream)
   {
   		return(fromStreamNE(ioStream,null));
   }
	   
   /**
    * Logs any failure as message 44 and returns null. The stream is not closed here, so the caller
    * still owns it.
    */
   public static MetaData fromStreamNE(InputStream ioStream, TreeNode parent)
   {
       try
       {
		  return parseStream(ioStream, parent, null);
       }                                                                                               
       catch (Exception e)
       {
           System.err.println(UtilStrings.getIC().buildMessage(44, ioStream.toString(), e.toString()));
           AGC.printStackTrace(e);
           return (null);
       }
   }
   /**
    * Same as fromString except that exceptions reach the caller instead of being logged. Both
    * close the stream they create.
    */
   public static MetaData fromStringEx(String metaData, TreeNode parent)
   	  throws Exception
   {

      InputStream stream = StreamHelper.getInputStream(metaData);
      try
      {
		  return parseStream(stream, parent, null);
       }   
      finally
      {
         try
         {
            if (stream != null) stream.close();
         }
         catch (IOException ignore) {}
      }
         
   }
   public static MetaData fromString(String metaData, TreeNode parent)
   {
      InputStream stream = StreamHelper.getInputStream(metaData);
      try
      {
          return parseStream(stream, parent, null);
       }   
       catch (Exception e)
       {
          System.err.println(UtilStrings.getIC().buildMessage(44, stream.toString(), e.toString()));
          AGC.printStackTrace(e);
          return null;
       }
      finally
      {
         try
         {
            if (stream != null) stream.close();
         }
         catch (IOException ignore) {}
      }
   }
   
   /**
    * Exceptions pass to the caller, and the stream is left open for the caller to close.
    */
   public static MetaData fromStream(InputStream ioStream)
   throws MalformedMetaDataException, IOException, AgoException
   {
      return(parseStream(ioStream, null, null));
   }
   public static MetaData fromStream(InputStream ioStream, TreeNode node)
   	 throws MalformedMetaDataException, IOException, AgoException
   {                                                                                          
      return(parseStream(ioStream, node, null));
   }

   public static MetaData fromURL(URL url)
      throws MalformedMetaDataException, IOException, AgoUnrecoverableSystemException, AgoSecurityException, AgoException
   {
	  return(fromURL(url, null));	 
   }

	/**
	 * Can return null when nullOnHdrError is true and no header is recognised.
	 */
	public static MetaData fromURL(URL url, boolean nullOnHdrError)
	   throws MalformedMetaDataException, IOException, AgoUnrecoverableSystemException, AgoSecurityException, AgoException
	{
		return((MetaData)fromURLWithInfo(url, null, null, null, nullOnHdrError)[0]);     
	}
	
   public static MetaData fromURL(URL url, TreeNode parent)
       throws MalformedMetaDataException, IOException, AgoUnrecoverableSystemException, AgoSecurityException, AgoException
    {
      return((MetaData)fromURLWithInfo(url, parent, null)[0]);      
    }

   /**
    * Returns the whole info array from fromURLWithInfo: the parsed MetaData, the Last-Modified
    * header and the content type.
    */
   public static Object[] fromURLWithDate(URL url)
       throws MalformedMetaDataException, IOException, AgoUnrecoverableSystemException, AgoSecurityException, AgoException
   {
       return(fromURLWithDate(url, false));
   }
	
	public static Object[] fromURLWithDate(URL url, boolean nullOnHdrError)
	    throws MalformedMetaDataException, IOException, AgoUnrecoverableSystemException, AgoSecurityException, AgoException
	 {
		 return(fromURLWithInfo(url, null, null, null, nullOnHdrError));
	 }
	
   public static Object[] fromURLWithInfo(URL url, TreeNode parent, String ifModified)
       throws MalformedMetaDataException, IOException, AgoUnrecoverableSystemException, AgoSecurityException, AgoException
   {
	   	 return fromURLWithInfo(url, parent, ifModified, null, false);
   }
   	
   /**
    * Opens the URL, sends If-Modified-Since when ifModified is not null, and parses the body. It
    * returns {MetaData, Last-Modified, content type} and closes the stream in finally.
    */
   public static Object[] fromURLWithInfo(URL url, TreeNode parent, String ifModified, Object theInput, boolean nullOnHdrError)
       throws MalformedMetaDataException, IOException, AgoUnrecoverableSystemException, AgoSecurityException, AgoException
   {
      InputStream ioStream = null;
      URL         metaURL = url;
      // startsWith("http") matches https URLs as well.
      if (metaURL.getProtocol().startsWith("http"))
      {
         // append the binary access mode parameter: after '&' if the URL
         // already has a query, otherwise after '?'
         if (m_binaryAccessModeString == null)
         {
            m_binaryAccessModeString = new StringBuffer()
               .append(AGC.getStringFromIni("com.syrorio.srv.ambry.HTTP.AccessModeParam"))
               .append('=')
               .append(AGC.getStringFromIni("com.syrorio.srv.ambry.HTTP.AccessModeBinary"))
               .toString();
         }
               
         String urlString = metaURL.toString();
         String mProto = metaURL.getProtocol();
         String mHost = metaURL.getHost();
         int mPort = metaURL.getPort();
         String mFile = metaURL.getFile(); 
         if (urlString.indexOf('?') > 0)
             mFile = new StringBuffer(mFile).append('&').append(m_binaryAccessModeString).toString();
         else
             mFile = new StringBuffer(mFile).append('?').append(m_binaryAccessModeString).toString();
         // The rebuilt URL keeps protocol, host and port, including -1 for no port, and gets its
         // handler from AgoURLStreamHandlerFactory.
         URLStreamHandler strHandler = AgoURLStreamHandlerFactory.getURLStreamHandler(metaURL.getProtocol());
  	          
         metaURL = new URL(mProto, mHost, mPort, mFile, strHandler);
      }

      try                                                                                           
      {                                                                                             
         // Slots are 0 for the MetaData, 1 for the Last-Modified header and 2 for the content
         // type. Header slots may be null.
         Object[] info = new Object[3];
         URLConnection urlConnection;

         try
         {
            urlConnection = metaURL.openConnection();
            urlConnection.setDoInput(true);

            // if we're told to check for date...
            if (ifModified != null)
            {
               urlConnection.setRequestProperty("If-Modified-Since", ifModified);
            }

            urlConnection.connect();
            info[1] = urlConnection.getHeaderField("Last-Modified");
            info[2] = urlConnection.getContentType();
            ioStream = urlConnection.getInputStream();
         }
         catch (FileNotFoundException fnfe)
         {
            // report a missing resource with a 404 status
            AgoSystemException secondAgoEx = 
               new AgoUnrecoverableSystemException(fnfe, UtilStrings.getIC().buildMessage(46, metaURL.toString(), null));
            // Status 404 lets callers tell a missing resource apart from other failures.
            secondAgoEx.setStatus(404);
            throw secondAgoEx;
         }
           
         // The server-error check runs on the open stream before parsing, so an error response is
         // caught before it reaches the parser.
         AgoURLHelper.checkForServerError (metaURL, urlConnection, ioStream, null, 26);

         // The input source given to the parser is the caller's url, without the added access-mode
         // parameter.
         info[0] = parseStream(ioStream, parent, theInput, null, nullOnHdrError, url);

         return(info);
      }                                                                                         
      finally                                                                                       
      {                                                                                             
         if (ioStream != null) ioStream.close();
      }                                                                                             
   }
    
    public static MetaData fromFileNE(String filename)
   {
   	  return(fromFileNE(filename, null));
   }
    
   public static MetaData fromFileNE(String filename, TreeNode parent)
   {
   	return(fromFileNE(filename, parent, null, false));
   }

	/**
	 * Returns null after logging message 45 for any failure, including a missing file.
	 * AgoException text comes from getExceptionMessage, and other exceptions use toString.
	 */
	public static MetaData fromFileNE(String filename, TreeNode parent, String encoding, boolean nullOnHdrError)
	{
		InputStream ioStream = null;

		try
		{
			File file = new File(filename);
			ioStream = new FileInputStream(file);
			return parseStream(ioStream, parent, null, encoding, nullOnHdrError, file);
		}
		catch (AgoException e)
		{
			System.err.println(UtilStrings.getIC().buildMessage(45, filename, AgoException.getExceptionMessage(e)));
			AGC.printStackTrace(e);
		}
		catch (Exception e2)
		{
			System.err.println(UtilStrings.getIC().buildMessage(45, filename, e2.toString()));
			AGC.printStackTrace(e2);
		}
		finally
		{
			try
			{
				if (ioStream != null) ioStream.close();
			}
			catch (IOException ignore) {}
		}

   	return(null);
   }
   
   public static MetaData fromFile(String filename)
   	 throws MalformedMetaDataException, IOException, AgoException
   {
   	return(fromFile(filename, null));
   }
   
   public static MetaData fromFile(String filename, TreeNode parent)
   	 throws MalformedMetaDataException, IOException, AgoException
   {
   	return(fromFile(filename, parent, null, false));
   }
   
   /**
    * A FileNotFoundException from opening the file is thrown before the try, so only a stream that
    * opened successfully needs closing.
    */
   public static MetaData fromFile(String filename, TreeNode parent, String encoding, boolean nullOnHdrError)
   	 throws MalformedMetaDataException, IOException, AgoException
   {
	   File file = new File(filename);
	   InputStream in = new FileInputStream(file);
	   try
	   {
		   return parseStream(in, parent, null, encoding, nullOnHdrError, file);
	   }
	   finally
	   {
		   try
		   {
			   in.close();
		   }
		   catch (IOException ignore) {}
	   }
   }
   
   /**
    * Walks the children of meta. Each INCLUDE node is replaced by the top-level nodes of the file
    * it names, and nested INCLUDEs are resolved relative to their own file. Other nodes are
    * searched recursively.
    */
   public static void processIncludes(MetaData meta, File metaFile)
   {
   	MetaData child = meta.getFirstChild();
   	
   	while (null != child)
   	{
   		if (child.getType().equalsIgnoreCase("INCLUDE"))
   		{
   			// get the name
   			String fileName = child.getStringValue("Name");
   			
   			// create a new MetaData to hold the include
   			MetaData includeMeta = new MetaData();
   			// Name is resolved against the folder of the including file.
   			File includeFile = new File(metaFile.getParent(), fileName);
   			// An include whose canonical path lies outside that folder is skipped with a message,
   			// and its INCLUDE node stays in the tree.
   			if (!isInsideFolder(metaFile.getParentFile(), includeFile))
   			{
   				// the include lies outside the folder of the including file
   				System.out.println("Unable to INCLUDE: " + fileName);
   				child = child.getNextMetaData();
   				continue;
   			}
   				// load the include into the MetaData		
   			if (null == MetaDataParser.fromFileNE(includeFile.getAbsolutePath(), includeMeta))
   			{
	   			// unable to INCLUDE
   				System.out.println("Unable to INCLUDE: " + fileName);
   				child = child.getNextMetaData();
   				continue;
   			}
				// process any INCLUDE nodes contained inside this included file
				processIncludes(includeMeta, includeFile);
				// The included file's own INCLUDEs were expanded by the recursive call above, so
				// the nodes spliced in here need no second pass.
				MetaData includeChild = includeMeta.getFirstChild();
				// insert the INCLUDE metadata tree after this INCLUDE
				TreeNode lastInsert = child;
				// Each node goes after the previous one inserted, so the included nodes keep their
				// order right after the INCLUDE node.
				while (null != includeChild)
				{
					// remember the next child before the current one is moved
					MetaData next = includeChild.getNextMetaData();
					// insert the current child
					lastInsert.insertAfter(includeChild);
					lastInsert = includeChild;
					// set the current child to the next child
					includeChild = next;
				}
				// remove the INCLUDE node
				MetaData next = ((MetaData)lastInsert).getNextMetaData();
				// next was taken from the last inserted node before removal, so the walk resumes
				// after the spliced nodes. If the include was empty, lastInsert is still child, so
				// next is simply the node after the INCLUDE.
				child.remove();
				// adjust the child pointer to the next to process
				child = next;
   		}
   		else
   		{
				// Nested nodes keep metaFile, so their includes resolve against the same folder.
				processIncludes(child, metaFile);
				child = child.getNextMetaData();
			}
   	}
   }
   
   /**
    * Compares canonical paths, so "..", "." and symlinks are resolved before the prefix test. A
    * null folder means the current directory, and any IOException answers false.
    */
   private static boolean isInsideFolder(File folder, File file)
   {
       try
       {
           String base = (folder == null ? new File(".") : folder).getCanonicalPath();
           // The trailing separator stops /a/b from accepting /a/bc/x as inside /a/b.
           if (!base.endsWith(File.separator))
               base = base + File.separator;
           return file.getCanonicalPath().startsWith(base);
       }
       catch (IOException e)
       {
           return false;
       }
   }
   
   /**
    * Prints the help text and ends the process with status 1.
    */
   private static void usage()
   {
       System.out.println("Prints out the specified metadata. Input may be a file or an URL.\n" +
						  "Usage :\n" +
                          "java com.syrorio.rt.util.MetaDataParser [-x?] input-file\n" +
                          "\t-?   - print this message\n" +
                          "\t-x   - print out in XML format instead of text\n");
       System.exit(1);
   }
   
   /**
    * Parses the single input argument as a URL when it starts with "http" and as a file otherwise,
    * then prints the load time and streams the metadata to standard out.
    */
   public static void main(String[] args)
   {
	   MetaData meta = null;
	   try
	   {
		   AGC.initFromApplication(null, null, args);
           // Registers the handler factory before any URL is built, so agHttp URLs can be created
           // below.
           AGC.setURLStreamHandlerFactory((AgiURLStreamHandlerFactory)AGC.createObjectInstanceT("com.syrorio.shr.aghttp.AgoURLStreamHandlerFactory",
                                                                                                  AgiURLStreamHandlerFactory.class.getName()));
           
           AgoCmdLine cmdLine = AgoCmdLine.getCmdLine(args, "x?", null);
           // usage() exits the process, so the lines after it run only when there is an input
           // argument.
           if (cmdLine.hasSwitch('?') || cmdLine.getArgCount() == 0) usage();
		   String metaFile = cmdLine.getNextArgString();
       if (null == metaFile) usage();

		   long start = System.currentTimeMillis();
		   if (metaFile.startsWith("http"))
		   {
			   URL url = AgoURLHelper.createAgHttpURL(metaFile);
			   meta = fromURL(url);

		   }
		   else
		   {
			   meta = fromFile(metaFile);
			   
			   if (meta == null)
			   {
				 throw new Exception("Error reading meta data, MetaDataParser returned null");  
			   }
		   }
		   System.out.println(metaFile);
		   long finish = System.currentTimeMillis();
		   System.out.println("Total Time: "+(finish-start)+" ms.");

		   if (null != meta)
		   {
			   int mod = 65536;
			   // The -x switch replaces the default streamer mode value with the other one.
			   if (cmdLine.hasSwitch('x')) mod = 0x00040000;
			   MetaDataStreamer.toStream(meta, System.out, null, mod);
		   }
   	}
   	catch (Exception e)
   	{
   		e.printStackTrace();
   	}
  	
   	// Reached after success and after a printed exception alike, so the exit status is 0 in both
   	// cases.
   	System.exit(0);
   }

}
