package com.syrorio.rts.rtsutil;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoTransientSystemException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.Assert;
import com.syrorio.rt.util.ContentType;
import com.syrorio.rt.util.DataCursor;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataStore;
import com.syrorio.shr.aghttp.AgoURLStreamHandlerFactory;
import com.syrorio.shr.mime.MimeType;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class is a MetaDataStore that will recursively scan a URL to
 * build the metadata tree.  Child stores are created lazily, one per
 * directory-like entry, as the cursor navigates into them.
 * As such, this should only be used to target folder types of data.
 *
 */
public final class RecursiveMDStore extends MetaDataStore
{
    public static final String CHECKOUT_STRING = "CheckoutString";

    
    private RecursiveMDStoreInterface		m_helper;
    private URL								m_entryURL;
    private int								m_recurse;
    private boolean                         m_flat;


    /**
     * This creates an empty backwards-linked RecursiveMDStore, that will
     * allow its children to have children.
     */
    public RecursiveMDStore(DataCursor parent, RecursiveMDStoreInterface helper) throws Exception
    {
        super(parent);
        initHelper(helper, null, 1);
    }


    /**
     * This will create a RecursiveMDStore from an existing metadata tree.
     */
    public RecursiveMDStore(MetaData root, DataCursor parent, RecursiveMDStoreInterface helper) throws Exception
    {
        super(parent);
        initHelper(helper, null, -1);
        initStore(root);
    }

    
    /**
     * This creates a RecursiveMDStore referencing a URL.  If a helper is given,
     * its getChildURL method may be used to obtain the actual URL from which
     * child directories are retrieved.
     *
     * @param mdlURL the URL where the metadata can be retrieved
     * @param helper the helper for this metadata store
     * @param recurseLevels the number of levels to recurse (0 is treated as 1)
     */
    public RecursiveMDStore(URL mdlURL, DataCursor parent, RecursiveMDStoreInterface helper, int recurseLevels) throws Exception
    {
        super(parent);
        initHelper(helper, mdlURL, recurseLevels);
        initStore(mdlURL);
    }


    /**
     * This will allow the RecursiveMDStore to have more children if super does
     * not already allow it.  Only directory, package and NT domain content types
     * are allowed to have children, and only while recursion levels remain and
     * the helper (if any) agrees.
     */
    public boolean allowsChildren(DataCursor cursor)
    {
        boolean canHaveChildren = false;

        if (m_flat)
        {
            return false;
        }

        if (super.allowsChildren(cursor))
        {
            return(true);
        }

        String contenttype = (String)cursor.getProperty("Content-Type");

        canHaveChildren = (m_recurse > 1) && (m_helper == null || m_helper.canRecurse(cursor));

        if (contenttype != null && canHaveChildren)
        {
            String subtype = ContentType.getSubtype(contenttype);

            contenttype = MimeType.getExactType(contenttype);

            if (("text/x-silver-dir".equals(contenttype) || "text/x-silver-package".equals(contenttype)) ||
                "NTPrimaryDomain".equals(subtype) ||
                "NTLocalDomain".equals(subtype) ||
                "NTTrustedDomain".equals(subtype))
            {
                canHaveChildren = true;
            }
            else
            {
                canHaveChildren = false;
            }
        }

        return canHaveChildren;
    }


    /**
     * This will return the base URL being scanned - this isn't the root,
     * however.
     */
    public URL getBaseURL()
    {
        return m_entryURL;
    }

    
    /**
     * Joins the checkout users into a comma separated string.
     *
     * @return the formatted checkout string.
     */
    private static String getCheckoutString(String checkoutStrings[])
    {
        String s = "";
        
        if (checkoutStrings == null)
        {
            return(s);
        }

        for (int i = 0; i < checkoutStrings.length; i++)
        {
            if (i == 0)
            {
                s = s + checkoutStrings[i];
            }
            else
            {
                s = s + ", " + checkoutStrings[i];
            }
        }

        return(s);
    }
    
    
    /**
     * This will return a property of this cursor.  If a helper is set and
     * its getPropertyProxy returns something non-null, that will be returned.
     * Otherwise, if the wanted property is the URL, and it was not given
     * as a property, a URL will be built from the entry URL and the
     * cursor's name.  The checkout string is built from the checkout users.
     *
     * @param cursor the cursor
     * @param name the name of the property to return
     * @return the specified property
     */
    public Object getProperty(DataCursor cursor, String name)
    {
        Object obj;

        if (m_helper != null && ((obj = m_helper.getPropertyProxy(cursor, name)) != null))
        {
            return obj;
        }
        
        if (name.equals("URL"))
        {
            try
            {
                obj = super.getProperty(cursor, "URL");

                if (obj == null)
                {
                    /*
                     * We're faking up a proposed URL here - not something
                     * that necessarily exists.
                     */
                    String n = (String) getProperty(cursor, "Name");

                    if (n != null && m_entryURL != null)
                    {
                        return(new URL(m_entryURL, n, AgoURLStreamHandlerFactory.getURLStreamHandler(m_entryURL.getProtocol())));
                    }
                    else
                    {
                       return(null);
                    }
                }
                else if (obj instanceof String)
                {
                    return (String) obj;
                }
                else if (obj instanceof URL)
                {
                    return (URL) obj;
                }
            }
            catch (MalformedURLException e)
            {
                Assert.exception(e, "Can't return the URL.");
            }
        }
        
        if (name.equals(CHECKOUT_STRING))
        {
            obj = super.getProperty(cursor, "CheckoutUser");
            
            if (obj instanceof String)
            {
                String[] array = { (String)obj };
                
                return(getCheckoutString(array));
            }
            else
           {
                return(getCheckoutString((String[])obj));
            }
        }

	    return super.getProperty(cursor, name);
    }


    /**
     * This makes sure metadata has been retrieved, and then calls super to
     * go to the desired position.
     */
    public boolean gotoChild(DataCursor cursor) throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
    {
        if (m_flat && !cursor.isRoot(this))
        {
            return false;
        }
    
        if (super.gotoChild(cursor))
        {
            return true;
        }

        if (validate(cursor) == null)
        {
            return false;
        }

		if (!allowsChildren(cursor))
        {
			return false;
        }

        DataCursor child = cursor.copyCursor();
        
        retrieveMetaData(child, m_recurse);
        
        return super.gotoChild(cursor);
    }


    /**
     * This forces retrieval of metadata, and then calls super to go to the
     * desired entry.
     */
    public boolean gotoFirst(DataCursor cursor) throws  AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
    {
        if (validate(cursor) == null)
        {
            return gotoChild(cursor);
        }
        
        return super.gotoFirst(cursor);
    }


    /**
     * Retrieves metadata for the specified child (if it hasn't already been
     * retrieved), and then calls super to go to the next entry.
     */
    public boolean gotoNext(DataCursor cursor) throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
    {
        if (validate(cursor) == null)
        {
            return gotoChild(cursor);
        }

        return super.gotoNext(cursor);
    }


    /**
     * This will initialize the helper.  This is done from all constructors.
     * If URL is not null, it is the full URL that the metadata is retrieved
     * from - if it doesn't end in a slash, a slash is appended and an AGHTTP
     * URL is created from it.
     */
    private void initHelper(RecursiveMDStoreInterface helper, URL URL, int recurseLevels) throws Exception
    {
        m_helper = helper;
        m_recurse = (recurseLevels == 0) ? 1 : recurseLevels;
        
        if (URL == null || URL.toString().endsWith("/"))
        {
            m_entryURL = URL;
        }
        else
        {
            m_entryURL = AgoURLHelper.createAgHttpURL(URL + "/");
        }
    }


    /**
     * This will call the helper object's mungeMetaData method if helper is
     * non-null.
     */
    protected void mungeMetaData()
    {
        if (m_helper != null)
        {
            m_helper.mungeMetaData(getRoot());
        }
    }

    
    /**
     * This will actually retrieve metadata for a child.  If a helper was
     * given, its getChildURL is called to get the child URL.  If that doesn't
     * return a non-null URL, the URL is built relative to the entry URL from
     * the cursor's name with a trailing slash.  A child store is then created
     * for the cursor with one less level of recursion.
     */
    public void retrieveMetaData(DataCursor cursor, int recurseCount)
        throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
    {
        Assert.isNonNull(m_entryURL, "can't call retrieveMetaData without a URL");

		URL url = null;

		if (m_helper != null)
		{
			url = m_helper.getChildURL(m_entryURL, cursor);
		}

        if (url == null)
        {
            /*
             * Didn't get a provided URL, so make one from the
             * information at hand.
             */
            url = AGC.buildRelativeUrl(m_entryURL, (String)cursor.getProperty("Name") + "/");
        }

        try
        {
            disableBroadcast();
            
            RecursiveMDStore childStore = new RecursiveMDStore(url, cursor, m_helper, recurseCount - 1);
	        setChildDataStore(cursor, childStore);
        }
        catch (AgoSecurityException ex)
        { // transfer the flavor
            throw ex;
        }
        catch (AgoTransientSystemException ex)
        { // transfer the flavor
            throw ex;
        }
        catch (AgoUnrecoverableSystemException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            // Wrap the exception
            throw new AgoUnrecoverableSystemException(ex, null);
        }
        finally
        {
            enableBroadcast();
        }
    }

    
    /**
     * This will set whether we should be a flat metadata tree or not.
     *
     * @param flat true for no next level axis, false otherwise
     */
    public void setFlat(boolean flat)
    {
        m_flat = flat;
    }
}
