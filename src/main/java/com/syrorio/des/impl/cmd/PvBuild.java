package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.des.cmd.AgoProcessor;
import com.syrorio.des.cmd.AgoUsageException;
import com.syrorio.des.impl.build.AgoBuildException;
import com.syrorio.des.impl.build.Builder;
import com.syrorio.des.impl.build.BuilderListener;
import com.syrorio.des.impl.misc.ElementName;
import com.syrorio.des.impl.misc.ElementNameException;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgRuntime;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.adminapi.AgiAdmDirectory;
import com.syrorio.rts.adminapi.AgiAdmElement;

import java.io.PrintStream;
import java.net.URL;
import java.util.Vector;

/**
 * Acts as its own build listener unless setListener is called before go.
 */
class PvBuild extends AgoProcessor implements BuilderListener
{
    private AgoRsrcMgr m_ic = Resources.getIC();
	private boolean m_bInitialized;
	private Builder m_builder;
	private BuilderListener m_listener;
	private URL m_serverURL;
	private URL m_webbaseURL;
	private String m_database;
	private URL[] m_dirUrls;
	private URL[] m_itemUrls;
    private boolean m_continueOnError;
	private boolean m_cleanFirst;

	/**
	 * The name of the meta field holding the items to build.
	 */
	private static final String META_ITEMS = "Items";

	public PvBuild()
	{
	}
	
	/** 
	 * Build process completed notification
	 */  
	public synchronized void buildDone()
	{
		// m_listener is set in go or by setListener. Calling this earlier has no listener to write
		// to.
		m_listener.displayMessage(m_ic.getString(Resources.STR_BUILD_DONE));
	}
	
	private void buildItem(String item) throws Exception
	{
		ElementName en = null;
		try
		{
			en = new ElementName(m_serverURL.toString(), m_database, item);
		}	
		catch (ElementNameException e)
		{
			String msg = m_ic.buildMessage(Resources.ERR_BUILD_INVALID_ITEM_NAME, item, null);
			throw new AgoException(msg);
		}
		AgiAdmElement element = en.getAdmElement();
		int desType = en.getDesType();
		if (!Builder.isBuildableType(desType))
		{
			String msg = m_ic.buildMessage(Resources.ERR_BUILD_ITEM_NOT_BUILDABLE, item, null);
			throw new AgoException(msg);
		}

		// Exactly one array holds the URL and the other is empty, never null. A directory gives
		// ([url], []) and anything else gives ([], [url]).
		URL[] urls = new URL[1];
		urls[0] = element.getURL();
		m_dirUrls = (element instanceof AgiAdmDirectory) ? urls : new URL[0];
		m_itemUrls = (element instanceof AgiAdmDirectory) ? new URL[0] : urls;
		m_builder.build(m_dirUrls, m_itemUrls, desType, m_cleanFirst);
	}

	/**
	 * Setup a build operation using the table specified
	 * in the metadata.
	 *
	 * @param meta The metadata to use.
	 * @exception java.lang.Exception Thrown if there is a processing
	 * error.
	 */
	private void buildItems(MetaData meta) throws java.lang.Exception
	{
		int desType = 0;
		String[] items = meta.getStringArrayValue(META_ITEMS);
		if ((items != null) && (items.length != 0))
		{
			Vector dirsVector = new Vector();
			Vector itemsVector = new Vector();
			for (int i = 0; i < items.length; i++)
			{
				try
				{
					ElementName en = null;
					try
					{
						en = new ElementName(m_serverURL.toString(), m_database, items[i]);
					}	
					catch (ElementNameException e)
					{
						String msg = m_ic.buildMessage(Resources.ERR_BUILD_INVALID_ITEM_NAME, items[i], null);
						throw new AgoException(msg);
					}
					AgiAdmElement element = en.getAdmElement();
					// Set before the buildable check. The single type passed to build is the one
					// from the last item whose name resolved, even in a mixed list.
					desType = en.getDesType();
					if (!Builder.isBuildableType(desType))
					{
						String msg = m_ic.buildMessage(Resources.ERR_BUILD_ITEM_NOT_BUILDABLE, items[i], null);
						throw new AgoException(msg);
					}
					if (element instanceof AgiAdmDirectory)
						dirsVector.addElement(element.getURL());
					else
						itemsVector.addElement(element.getURL());
				}
				catch(Exception ex)
				{
					// With -i the failing item is reported and skipped. Otherwise the exception
					// propagates and nothing is built. If every item fails under -i, build still
					// runs with two empty arrays.
					this.handleError(ex);
				}
			}
			// For items [dirA, file1, file2] this gives m_dirUrls of length 1 and m_itemUrls of
			// length 2.
			m_dirUrls = new URL[dirsVector.size()];
			dirsVector.copyInto(m_dirUrls);
			m_itemUrls = new URL[itemsVector.size()];
			itemsVector.copyInto(m_itemUrls);
			m_builder.build(m_dirUrls, m_itemUrls, desType, m_cleanFirst);
				
		}
		else
		{
			// A missing or empty Items list is a usage error.
			throw new AgoUsageException(m_ic.getString(Resources.STR_NOTHING_TO_BUILD));
		}
	}

	/**
	 * Output the name of the error
	 * @param message the message to display
	 */
	public void displayError(String message)
	{
		String text = m_ic.buildMessage(Resources.STR_ERROR_SHORT, message, null);
		System.err.println(text);
	}
    
    /**
     * Display the error
     * @param e Error exception that occured
     */
    public void displayError(Throwable e)
    {
        com.syrorio.rt.util.AGC.printStackTrace(e);
        displayError(com.syrorio.rt.util.AgoException.getExceptionMessage(e));
    }
    
    /**
     * Display the error and message
     * @param e Error exception that occured
     * @param message message to display
     */
    public void displayError(Throwable e, String message)
    {
        com.syrorio.rt.util.AGC.printStackTrace(e);
        displayError(message);
    }
    
    /**
     * Display a message
     * @param message the message to display
     */
    public void displayMessage(String message)
    {
        System.out.println(message);
    }
    
    /**
     * Display the status message
     * @param message message to display
     */
    public void displayStatus(String message)
    {
        displayMessage(message);
    }
    	
	/**
	 * Output the warning.
	 * @param message the message to display
	 */
	public void displayWarning(String message)
	{
		// The newline is added before formatting, so the line printed to stdout ends with a blank
		// line.
		String text = m_ic.buildMessage(Resources.STR_WARNING_SHORT, message + "\n", null);
		System.out.println(text);

	}
	
    /**
     * Display the warning result
     * @param e Exception
     */	
	public void displayWarning(Throwable e) 
	{
        com.syrorio.rt.util.AGC.printStackTrace(e);
		String msg = com.syrorio.rt.util.AgoException.getExceptionMessage(e);
		String text = m_ic.buildMessage(Resources.STR_WARNING , msg, null);
		// Uses print, not println. Any line break must come from the formatted message.
		System.err.print(text);
	}	
    
    /**
     * Display the warning and message
     * @param message message to display
     * @param e Exception 
     */	
	public void displayWarning(Throwable e, String message) 
	{
        com.syrorio.rt.util.AGC.printStackTrace(e);
		String msg = com.syrorio.rt.util.AgoException.getExceptionMessage(e);
		String text = m_ic.buildMessage(Resources.STR_WARNING_EX , msg, message);
		System.err.print(text);
	}

 
   /**
	* Return an array of the arguments required by this class.
	*
	* @return Array of command objects.
	*/
	public AgoArgument[] getArguments() 
	{
		AgoArgument[] args =
		{
		 new AgoArgument( 0, AgoArgument.TYPE_SERVER ),
		 new AgoArgument( 1, AgoArgument.TYPE_STRING ),
		 new AgoArgument( 2, AgoArgument.TYPE_STRING ),
		 new AgoArgument( "f", AgoArgument.TYPE_METADATA ),
		 new AgoArgument( "i" ),	
		 new AgoArgument( "c" ),					
		 new AgoArgument( "?" )
		};

		return args;
	}
       
    /**
 	* Return a short description of this command for use in help output
 	* @return String containing a description of the command.
 	*/
    public String getCommandDescription()
    {
    	return m_ic.getString( Resources.BUILD_DESCRIPTION );
    }
    
   /**
	* Do the "work" by calling the appropriate RTS methods.
 	* @param args The command arguments.
 	* @return <code>0</code> if the command succeeded or <code>1</code> if the
 	* command failed. This does <b>not</b> include command line argument errors.
 	* @exception java.lang.Exception An error has occurred.
 	*/   
	public int go( AgoArgument[] args) throws java.lang.Exception
    {
        int result = 0;

		// Initiate the parent first
		super.setArguments( args );

		String server = (String)getArgumentData( 0 );
		m_database = (String)getArgumentData(1);
		
		// Both the server and the database are required. The optional item is argument 2.
		if (server == null || m_database == null)
		{
			throw new AgoUsageException(m_ic.getString(Resources.ERR_BUILD_ARGS));				
		}

		m_serverURL = new URL(server);
		AgRuntime.connect(m_serverURL);
		// Base URL for the build: the database name as a directory under the server URL.
		m_webbaseURL = AgoURLHelper.buildUrlWithRelative(m_serverURL , m_database + "/");
        m_continueOnError = hasSwitch("i");
		m_cleanFirst = hasSwitch("c");
		 
        try 
        {
            // Defaults the listener to this object only if no listener was set earlier.
            if ( !m_bInitialized ) 
            {
                // the Listener wasn't set up yet,
                // so set it up here
                setListener( this );
            }
                                    
			// a single item argument has precedence over the file			
			String item = (String)getArgumentData(2);
			// Precedence is item argument, then the -f meta data file, then a full build. All
			// three paths create the Builder the same way.
			if (item != null)
			{
				m_builder = new Builder(m_webbaseURL, server, m_listener,
					null, m_continueOnError);
				this.buildItem(item);
			}
		
			else 
			{
				MetaData meta = (MetaData)getArgumentData( "f" ); 
				if ( meta != null )
				{
					// initialize the Builder
					m_builder = new Builder(m_webbaseURL, server, m_listener,
						null, m_continueOnError);
					this.buildItems(meta);
				}
				else 
				{
		            m_builder = new Builder(m_webbaseURL, server, m_listener,
                		null, m_continueOnError);
					m_builder.build(m_cleanFirst);
				}
			}

        } 
        catch( AgoBuildException ae ) 
        {
            // Only build failures map to result 1. Other exceptions propagate to the caller.
            System.out.println( "\nBuild failed." );
            result = 1;
        } 
			
        return result;
    }
	
	/**
	 * Handle the specified exception by displaying it (without a stack trace)
	 * and continuing if continue on error is set to true. Otherwise, throw
	 * the exception back to the caller.
	 */
	private void handleError(Exception ex)
		throws Exception
	{
		if (m_continueOnError == true)
		{
			String message = ex.getMessage();
			if (ex instanceof AgoException)
			{
				Throwable t = ((AgoException) ex).getExceptionParent();
				if (t != null)
				{
					String msg = t.getMessage();
					if (!StringMisc.isEmpty(msg))
					{
						// The parent message is appended with no separator, so "A" and "B" give
						// "AB".
						message += msg;
					}
				}
			}
			// Under continue on error, the false flag has no effect, because the message is only
			// displayed.
			this.handleError(message, false);
		}
		else
		{
			throw ex;
		}
	} 
	
	/**
	 * Handle the specified exception by displaying the warning message (without a
	 * stack trace) and continuing if continue on error is set to true. Otherwise, 
	 * throw an AgoUsageException or AgoException back to the caller.
	 */
	private void handleError(String warning, String error, boolean bUserError)
		throws AgoException
	{
		if (m_continueOnError == true)
		{
			// Warnings go to m_display, not to the build listener.
			m_display.displayWarning(warning);
		}
		else
		{
			if (bUserError)
			{
				throw new AgoUsageException(error);
			}
			else
			{
				throw new AgoException(error);
			}
		}
	} 
	
	/**
	 * Handle the specified exception by displaying the warning message (without a
	 * stack trace) and continuing if continue on error is set to true. Otherwise, 
	 * throw an AgoException back to the caller.
	 */
	private void handleError(String errMsg, boolean bUserError)
		throws AgoException
	{
		this.handleError(errMsg, errMsg, bUserError);
	}    
   
   /**
	* Print usage for this command to the PrintStream passed in.
	* @param out The PrintStream to be used for output.
	*/
    public void printUsage( PrintStream out )
	{
       out.println( m_ic.buildMessage(Resources.BUILD_USAGE, "Build", null) );
	}

	/**
	 * Set the listener to be used during processing
	 */        
	public void setListener( BuilderListener listener )
	{
		m_listener = listener;
		// Marks the listener as chosen, so go does not replace it with this object.
		m_bInitialized = true;
	} 
}
