package com.syrorio.rt.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Instances of this class or ancestors can be used to stream the contents
 * of a MetaData source to some specified output stream in either binary
 * ("blob"), text or XML format (the XML streaming is handled by a class
 * loaded by name).
 *
 * Subsets of Meta data can be streamed based on the filter interface.
 *
 * The mime types that are specfic to the type of encoding are supplied
 * by the subclasses.
 */
public abstract class MetaDataStreamer implements AgiMetaDataStreamer
{

    //////////////////////////////////////////////////
    // Stream modes...
    // all values up to 0xFFFF are reserved for specfic streamers
    // such as MetaTextStreamer, and the MetaBinaryStreamer
    // 
    // Each bit in the upper mask field is reserved for the streamer
    // 
    //  0x00010000 MetaDataStreamer.TO_TEXT
    //  0x00020000 MetaDataStreamer.TO_COMPACT_TEXT
    //  0x00040000 MetaDataStreamer.TO_XML
    //
    // Any 16 bit values from 0x0000FFFF can be used by a streamer 
    //   as desired, they will be ignored by the MetaDataStreamer.
    //
    // we use the concept of fall through values, where no bit - no default
    // here.
    /**
     * Streams all objects in the MetaData tree.
     */
    public static final int ALL_OBJECTS = 0x00000000;
    /**
     * Streams only this node and its subtree
     */
    public static final int THIS_TREE = 0x00000001;
    /**
     *  Streams only this node, no children
     */
    public static final int SINGLE_OBJECT = 0x00000002;
    /**
     * Stream all nodes on this level without their children (useful to stream
     * the children of an app structure e.g.)
     */
    public static final int SINGLE_LEVEL = 0x00000003;
    
    /**
     *  Streams node(s) to text format 
     */
    public static final int TO_TEXT = 0x00010000;
    /**
     * Streams node(s) to Compact Text format
     */
    public static final int TO_COMPACT_TEXT = 0x00030000;
    /**
     * Streams mode(s) to XML format using the MetaXMLStreamer class
     */
    public static final int TO_XML = 0x00040000;
    
    //////////////////////////////////////////////////////

    
    ////////////////////////////////
    // internal helpers 
    ////////////////////////////////
    private static final String XML_MIME_TYPE = "text/xml";
    private static final String XML_STREAMER_CLASS = "com.syrorio.shr.xml.MetaXMLStreamer";
    
    
    ///////////////////////////////////////////////////////
    // static helper methods...
    ///////////////////////////////////////////////////////
    
    public static void toURL(MetaData obj, URL url)
        throws AgoHTTPStatusException, AgoException
    {
    	// ALL_OBJECTS carries no format bit, so these defaults stream the whole tree in binary.
    	toURL(obj, url, null, ALL_OBJECTS, null, null, null, false);
    }

    public static void toURL(MetaData obj, URL url, AgiMetaStreamFilter filter, int mode)
        throws AgoHTTPStatusException, AgoException
    {
    	toURL(obj, url, filter, mode, null, null, null, false);
    }
    
    public static void toURL(MetaData obj, URL url, AgiMetaStreamFilter filter,int mode, String iniKey, boolean overwrite)
        throws AgoHTTPStatusException, AgoException
    {
    	toURL(obj, url, filter, mode, iniKey, null, null, overwrite);
    }
    
    public static void toURL(MetaData obj, URL url, AgiMetaStreamFilter filter,int mode, String iniKey, String mimeType, String filename, boolean overwrite)
        throws AgoHTTPStatusException, AgoException
    {
        try
        {
            OutputStream out = null;
            AgoUpload upload = null;
            
            try
            {
                // file URLs are written directly with a FileOutputStream in the form that mode
                // selects. iniKey, mimeType, filename and overwrite apply only to uploads.
                if("file".equals(url.getProtocol()))
                {
                    File tgtFile = new File(URLDecoder.decode(url.getFile().replace("+", "%2B"), "UTF-8"));
                    // A missing file is created. An existing file that cannot be written raises
                    // AgoException, which passes through without being wrapped.
                    if(!tgtFile.exists() || tgtFile.canWrite())
                    {
                        out = new FileOutputStream(tgtFile);
                        toStream(obj, out, filter, mode);
                    } else {
                        throw new AgoException("File " + url.getFile() +
                            " is write protected.");
                    }
                }
                else
                {
                	// The mime type comes from the mode's format bits unless mimeType overrides
                	// it. A resource class found under the ini key is appended as a parameter,
                	// e.g. text/xml;resource-class=X.
                	String mimeT = getMimeType(mode);
                                        
                	// Allow override of passed mime type
                	if (mimeType != null)	mimeT		= mimeType;
                	
                	// Append the resource class configured under the ini key
                	if (iniKey != null)
                	{
                		String resClass = AGC.getStringFromIni(iniKey);
                	
                		if (resClass != null)
                			mimeT	= mimeT + ";" + "resource-class" + 
                					  "=" + resClass;               		
                	}
                    upload = new AgoUpload(url, null, overwrite, 
                    					   mimeT,
                    					   -1, filename);
                    
                    out = upload.getOutputStream();
                    
                    AgiMetaDataStreamer streamer = getStreamer(out, filter, mode);
                    
                    streamer.toStream(obj);            
                }
            }
            finally
            {
                // Both steps run even when streaming throws, and the upload is completed only
                // after its stream is closed.
                if(out != null)
                {
                    out.close();
                }
                
                if(upload != null)
                {
                    upload.complete();
                }
            }
        }
        catch(IOException ex2)
        {
            // IOExceptions from either branch, including those from close and complete, become an
            // AgoException that carries the URL.
            throw new AgoException(ex2,
                UtilStrings.getIC().buildMessage(47, url.toString(), null));
        }
    }
    
    private static String getMimeType(int mode)
    {
    	String mimeType = null;
    	
        // The XML bit is checked first, as in getStreamer. TO_COMPACT_TEXT carries the text bit, so
        // compact text gets the text mime type. No format bit means binary.
        if((mode & TO_XML) != 0)
        {
            mimeType = XML_MIME_TYPE;
        }
        else if((mode & TO_TEXT) != 0)
        {
            mimeType = MetaTextStreamer.getMimeType();
        }
        else
        {
            // default is binary
        	mimeType = MetaBinaryStreamer.getMimeType();
        }
    	
    	return mimeType;
    }
    
    /**
     * Generates a ByteBuffer of the passed MetaData tree in the form selected by mode.  This provides a way to create a
     * single ByteBuffer which can then be streamed to many sinks (e.g. as a Broadcast object) without rebuilding
     * it each time.
     * 
     * @param obj			A MetaData tree.
     * @return				A byte buffer containing the streamed MetaData.
     * @throws IOException	When an I/O error occurs.
     */
    public static ByteBuffer toByteBuffer( MetaData obj, AgiMetaStreamFilter filter, int mode ) throws IOException
    {
        ByteBuffer 				buf;
        ByteBufferOutputStream	out = null;
        
        try
        {
        	out = new ByteBufferOutputStream();
        	toStream(obj, out, filter, mode);
        	// The buffer is taken before close, and close still runs if streaming fails.
        	buf = out.getBuffer();
        }
        finally
        {
        	if ( null != out ) out.close();
        }
        return buf;
    }
    
    /**
     * Generates an InputStream of the passed MetaData tree in the form selected by mode.  This provides one level faster
     * processing of a single MetaData object which is sent to several destinations.
     * 
     * @param obj			A MetaData tree.
     * @return				A ByteBufferInputStream containing the streamed MetaData.
     * @throws IOException	When an I/O error occurs.
     */
    public static InputStream toInputStream( MetaData obj, AgiMetaStreamFilter filter, int mode ) throws IOException
    {
    	ByteBuffer 			buf = toByteBuffer( obj, filter, mode);
    	return new ByteBufferInputStream( buf );
    }
    
    /**
     * Provides a direct shortcut to the ByteBufferInputStream from the method above.
     * If there is any chance you wnat to chage your mind and get a more general InputStream
     * result, call the method above.
     * 
     * @param obj			A MetaData tree.
     * @return				A ByteBufferInputStream containing the streamed MetaData.
     * @throws IOException	When an I/O error occurs.
     */
    public static ByteBufferInputStream toByteBufferInputStream( MetaData obj, AgiMetaStreamFilter filter, int mode ) throws IOException
    {
    	// The cast holds because toInputStream always returns a ByteBufferInputStream.
    	return (ByteBufferInputStream) toInputStream( obj, filter, mode);
    }
    
    /**
     * Streams a the passed MetaData tree to a file in the form selected by mode.
     * 
     * @param obj			A MetaData tree.
     * @throws IOException	When an I/O error occurs.
     */
    public static void  toFile(MetaData obj, String filename, AgiMetaStreamFilter filter, int mode) throws IOException
    {
        OutputStream fileOutputStream = null;

        try 
        {
            fileOutputStream = new FileOutputStream(filename);
            toStream(obj, fileOutputStream, filter, mode);
        } 
        catch (FileNotFoundException fnfEx) 
        {
            // File.canWrite is also false for a missing file, so a missing directory reports
            // "Cannot write" too. Other open failures keep the original exception.
            if (!new File(filename).canWrite()) 
            {
                throw new IOException("Cannot write to file: " + filename);
            } 
            else 
            {
                throw fnfEx;
            }
        } 
        finally 
        {
            if (fileOutputStream != null) 
            {
                fileOutputStream.close();
            }
        }
    }

    /**
     * Stream to a file as a text form.  This call throws an IOException if it is 
     * unable to write to the file.
     * 
     * @param obj			The MetaData to dump
     * @param filename		The filename to dump to
     */
    public static void  toFile(MetaData obj, String filename) throws IOException
    {
    	toFile(obj, filename, null, MetaDataStreamer.TO_TEXT );
    }
    
    /**
     * A shortcut to get the tree in text form.  Can be handle when error handling 
     * is neither here nor there (eg when builing tests).
     * 
     * @param obj			The MetaData to dump
     * @param filename		The filename to dump to
     */
    public static void dump(MetaData obj, String filename)
    {
        // Every exception is swallowed, so a failure is silent and may leave a partly written
        // file.
        try 
        {
            toFile(obj, filename);
        } 
        catch (Exception ignoreEx) 
        {
            // ignore
        }
    }
    
    /**
     * A shortcut to get the tree in text and send to an OutputStream.  
     * 
     * @param obj			The MetaData to dump
     * @param out			The stream to dump to
     */
    public static void dump(MetaData obj, OutputStream out)
    {
        try 
        {
            toStream(obj, out, null, MetaDataStreamer.TO_TEXT );
        } 
        catch (Exception ignoreEx) 
        {
            // ignore
        }
    }
    
    /**
     * A shorcut version of the toStream method below.
     * 
     * @param obj
     * @param stream
     * @throws IOException
     */
    public static void toStream( MetaData obj, OutputStream stream) throws IOException
    {
    	// ALL_OBJECTS carries no format bit, so this writes binary.
    	toStream(obj, stream, null, ALL_OBJECTS);
    }
    
    static public void toStream( MetaData obj, OutputStream stream, AgiMetaStreamFilter filter, int mode ) throws IOException
    {
        getStreamer(stream, filter, mode).toStream(obj);
    }
	
	private static AgiMetaDataStreamer  getStreamer(OutputStream out, AgiMetaStreamFilter filter, int mode) throws IOException
	{	
    	boolean		xml			= ((mode & TO_XML) == TO_XML);
    	boolean		text		= ((mode & TO_TEXT) == TO_TEXT);
		// TO_COMPACT_TEXT (0x00030000) contains the TO_TEXT bit, so compact text also sets text.
		// TO_TEXT alone (0x00010000) fails this test and gives plain text.
		boolean		compact		= ((mode & TO_COMPACT_TEXT) == TO_COMPACT_TEXT);
		
		AgiMetaDataStreamer  streamer = null;
	
		// Only the low 16 bits reach init, so subclasses and metaDataToFDL see the traversal mode
		// without the format bits. For example, TO_TEXT | SINGLE_OBJECT, 0x00010002, becomes 2.
		mode = mode & 0x0000FFFF;
		
        // XML is tested first, so a mode carrying both the XML and text bits streams XML.
        if (xml)
        {
         	try
        	{
            	// The XML streamer is loaded by name. Any failure to find or create it, errors
            	// included, is reported as an IOException.
            	Class 		streamClass = Class.forName( XML_STREAMER_CLASS );
            	streamer = (AgiMetaDataStreamer) streamClass.newInstance();           
        	} 
        	catch ( Throwable t ) 
            {
        		t.printStackTrace();
        		throw new IOException( UtilStrings.getIC().buildMessage(62, XML_STREAMER_CLASS, null) );
        	}
        }
        else if (text)
        {
            streamer = new MetaTextStreamer(compact);   
        }
        else
        {
            streamer = new MetaBinaryStreamer();
        }
        streamer.init(out, filter, mode);
		
		return streamer;
	}
	
    //- abstract methods for this class... required by subclass

    /**
     *  Streams a MetaData begin object element. (squiggley) 
     */
    public abstract void putStreamHeader() throws IOException;
    
    /**
     *  Streams a MetaData begin object element. Each object begins
     *  with its class name and its type.
     *  
     * @param name
     * @param type
     * @throws IOException
     */
    public abstract void putObjectHeader( String name, String type ) throws IOException;
    
    /**
     *  Output a single property.  name data pair.
     *  
     * @param name
     * @param value
     * @throws IOException
     */
    public abstract void putProperty( String name, Object value ) throws IOException;
    
    /**
     *  Streams a MetaData close object element. 
     */
    public abstract void putObjectTrailer() throws IOException;
    
    /**
     *  Streams any final strings or character sequences associated with the 
     *  tree (e.g. a closing brace)
     */
    public abstract void putStreamTrailer() throws IOException;
        
    
    //////////////////////////////////////////////////////
    // fields used by derived classes
    //////////////////////////////////////////////////////
    
    int					m_flags;
    AgiMetaStreamFilter	m_filter;
    boolean				m_filternodes;
    boolean				m_filterprops;
    boolean				m_emitsprops;
    
    //////////////////////////////////////////////////////////
    //  Interface implementation 
    /////////////////////////////////////////////////////////
    public void init(OutputStream out, AgiMetaStreamFilter filter, int mode)
    {
        m_flags 	= mode;
        m_filter 	= filter;
        
        // Hint bits: 1 filters nodes, 4 filters properties, 2 hands property output to the filter.
        // Without a filter, the three flags keep their false defaults on a new instance, so
        // nothing is filtered.
        if (null!=filter)
        {							
			int	hints = m_filter.getHints();
			
			m_filternodes = (0!=(hints & 1));
			m_filterprops = (0!=(hints & 4));
			m_emitsprops  = (0!=(hints & 2));		
        }
    }

    /**********************************************
     * DATA CONVERSION METHODS
     **********************************************/
    
    /**
     *  Top level routine for streaming
     * 
     * @param obj
     * @throws IOException
     */
    public void toStream( MetaData obj ) throws IOException
    {
        // The stream header and trailer bracket the whole tree exactly once, whatever the
        // traversal mode.
        putStreamHeader();
        metaDataToFDL(obj);
        putStreamTrailer();
    }

    /**
     *  This is the major routine.  Streams the meta data one object out at a time.
     *  
     * @param obj
     * @throws IOException
     */
    private void metaDataToFDL( MetaData obj ) throws IOException
    {             
        // m_flags is compared with ==, so only the exact traversal codes change the walk.
        // SINGLE_LEVEL (3) matches neither SINGLE_OBJECT nor ALL_OBJECTS, so it streams each node
        // of the level without children. mode0 keeps the caller's mode for restoring on exit.
        int mode0= m_flags;
        
    	// Walks obj and then its following siblings. A node the filter rejects is skipped together
    	// with its whole subtree.
    	while ( null != obj ) 
        {   
    		// skip?
			if (!m_filternodes || m_filter.okToEmitNode(obj))
			{              					
            	putObjectHeader(obj.getClass().getName(), obj.getType());
            
                // A filter that emits properties takes over property output for the node.
                // Otherwise the node writes its own properties through toFDL.
                if (m_emitsprops)
					m_filter.emitProperties(this, obj);
				else            
                	obj.toFDL(this);
                    
                // SINGLE_OBJECT stops after the first accepted node. Nodes the filter rejects
                // before it are skipped, and the walk moves on to their siblings.
                if ( m_flags == SINGLE_OBJECT ) 
                {
                    putObjectTrailer();
                    break;
                }
                // the subtree below a THIS_TREE node is streamed completely
                if ( mode0 == THIS_TREE ) 
                    m_flags = ALL_OBJECTS;
                    
            	// Switching to ALL_OBJECTS before recursing makes the nested calls take
            	// ALL_OBJECTS as their mode0, so they walk every sibling and subtree. This call
            	// still stops after its one node and restores THIS_TREE.
            	if ( m_flags == ALL_OBJECTS ) 
				{
	            	MetaData firstchild = (MetaData) obj.getHead();
                    if ( null != firstchild )
                        metaDataToFDL(firstchild);
            	}
            
            	putObjectTrailer();
			}
        	
        	// THIS_TREE streams only the starting node, never its siblings, even when the filter
        	// rejected it.
        	if ( mode0 == THIS_TREE ) break;
        	
        	obj = (MetaData) obj.getNext();
        }
    	
    	m_flags = mode0;           
    }
        
    /**
     *  Iterates over the property list of a metadata object.  Used by the 
     *  MetaData.toFDL() method
     * 
     * @param obj
     * @throws IOException
     */
    public void putPropertyList( MetaData obj ) throws IOException 
    {  
        int     cnt   = obj.getValueCount();
        
        for( int i1=0; i1<cnt; i1++)
		{
			String	 pname = obj.getName(i1);
			
			// Properties are visited by index from 0 to count-1. With property filtering on, each
			// name is checked before its value is written.
			if (m_filterprops)
			{
				if (m_filter.okToEmitProperty(obj, pname))
					putProperty(pname, obj.getValue(i1));
			}
			else        
				putProperty(pname, obj.getValue(i1));
		}
    }
    
    /**
     *  Iterates over a list of propery names, sending those which 
     *  are present to the stream object.  Used by classes implementing
     *  AgiMetaStreamFilter#emitProperties(AgiMetaDataStreamer, MetaData)
     * 
     * @param obj
     * @param proplist
     * @throws IOException
     */
    public void emitPropertySubset( MetaData obj, String[] proplist )
    throws IOException
    {
    	int		cnt = proplist.length;
    	for (int i1 = 0; i1<cnt; i1++)
    	{
    		// Names are written in proplist order. A name whose value is null, or that is absent,
    		// is left out.
    		Object val = obj.getProperty(proplist[i1]);
    		if (null!=val)
    			putProperty(proplist[i1], val);
    	}
    }
    	
    ///////////////////////////////////////////////////////
    // static support methods
    ///////////////////////////////////////////////////////
    private static void  usage(  ) {
        System.out.println(
          "Usage :\n" +
          "java com.syrorio.rt.util.MetaDataStreamer [options] input-file-or-URL [output-file]\n" +
          "\t-s  - stream single level below root\n" +
          "\t-t  - stream to text form (otherwise binary)\n" +
          "\t-x  - stream to XML form (otherwise binary)\n" +
          "\t-c  - clone the incoming stream before output (test of clone)\n" +
          "\t-?   - print this message\n");
        java.lang.System.exit(1);
      }
      public static void main( String [] args )
      {
        AgoCmdLine  cmd;
        MetaData    meta;
        MetaData    root  = null;
        OutputStream ostream;
        int         streamflags = 0;
        String      outFile;
        String      inFile;
        
        AgoStopwatch watch = new AgoStopwatch("MetaDataStreamer.main()");
    
        // Exit codes: 1 for usage, 2 when parsing yields no tree, 3 for any exception.
        try
        {
            cmd = AgoCmdLine.getCmdLine(args,"?stcx",null);
            if ( cmd.hasSwitch( '?' ) || (0 == cmd.getArgCount()) )
                MetaDataStreamer.usage( );
            
            inFile = cmd.getNextArgString();
            // usage() exits the JVM, so the lines below always have an input name.
            if ( null == inFile ) MetaDataStreamer.usage( );
            root=new MetaData();
            // http and https inputs are parsed from a URL; anything else is read as a local file.
            if((inFile.startsWith("http:") || inFile.startsWith("https:")))
            {
            	URL fileURL = AgoURLHelper.createAgHttpURL(inFile);
            	meta = MetaDataParser.fromURL(fileURL, root);
            }
            else
            {
            	meta = MetaDataParser.fromFileNE( inFile, root );
            }
            watch.inter("Parsed");
            if(cmd.hasSwitch('c') && null != meta)
            {
                meta = (MetaData) meta.clone();
                watch.inter("Cloned");
            }
            System.currentTimeMillis();
    
            if ( null == meta ) System.exit(2);
                
            outFile = cmd.getNextArgString();
            // Without an output file, output goes to System.out and is forced to text below.
            if ( null == outFile ) {
              ostream = System.out;
            }
            else {
              ostream = new FileOutputStream(outFile);
            }
            
            // -s streams the root's children as one level, without their subtrees.
            if ( cmd.hasSwitch('s') ) {
              streamflags = SINGLE_LEVEL;
              meta=meta.getFirstChild();
            }
            
            if ( cmd.hasSwitch( 't' ) || (ostream==System.out))
                streamflags |= TO_TEXT;
            // With -x, XML wins over text in getStreamer, even when text was forced for
            // System.out.
            if ( cmd.hasSwitch( 'x' ) )
                streamflags |= TO_XML;

            MetaDataStreamer.toStream(meta, ostream, null, streamflags  );            
            ostream.close();
    
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
            System.exit(3);
        }
        watch.inter("Streamed");
        watch.finish();
      }
    
    /**
     * Twenty spaces, used two per depth level: depth 3 indents 6, and depth 10 or more is capped
     * at 20.
     */
    private static final String indent = "                    ";

    public static void dumpMetaTree( MetaData obj, OutputStream out )
    {
        PrintStream pos = getPrintStream(out);
        dumpMetaTree(obj, pos, 0);
    }
    public static void dumpMetaTree( MetaData obj )
    {
        dumpMetaTree(obj, System.out, 0);
    }
    
    /**
     * An existing PrintStream is used as is; any other stream is wrapped.
     */
    private static PrintStream getPrintStream( OutputStream out )
    {
        return (!(out instanceof PrintStream))?
                new PrintStream( out ) : (PrintStream) out;
    }
    
    private static void dumpMetaTree( MetaData obj, PrintStream out, int depth )
    {
        while (obj != null)
        {
           if (depth > 0) out.print(indent.substring(0, Math.min(depth * 2, indent.length())));
           out.println( "Object type: " + obj.getType() );
           
           for (int i=0,cnt=obj.getValueCount();i<cnt;i++)
           {
               String  name = obj.getName(i);
               Object  val  = obj.getValue(i);
               if (depth > 0) out.print(indent.substring(0, Math.min(depth * 2, indent.length())));
               out.println( "Name: " + name + ", Value: " + val);
           }
           
           MetaData child = (MetaData) obj.getHead( );
           if ( null != child )
               dumpMetaTree( child, out, depth+1 );
           if ( depth > 0 ) out.print(indent.substring(0, Math.min(depth * 2, indent.length())));
           out.println( "----------------" );
           
           // At depth 0 only the given node is printed, not its siblings. Children below it are
           // walked sibling by sibling.
           if ( depth == 0 )
               obj = null;
           else 
               obj = (MetaData) obj.getNext( );
        }
    }
    
}
