package com.syrorio.rts.rtsutil;

import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoHTTPStatusException;
import com.syrorio.rt.util.AgoObjectInputStream;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.AgoUpload;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataStreamer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

public class RtsUtilHelper 
{
   /**
    * Read the object identified by the URL.
    * @param sourceURL The URL where the object should be read
    * @param cl The ClassLoader will be used to resolve any new classes that are required 
    * to deserialize the object.
    */
   public static Object fromURLWithObject(URL sourceURL, ClassLoader cl) 
           throws IOException, ClassNotFoundException, 
                  AgoUnrecoverableSystemException,
                  AgoSecurityException
   {
       Object retObj = null;
       URLConnection uc = null;
       InputStream in = null;
       
       try {
	       try {
	  	       uc = sourceURL.openConnection();
	  	       uc.setDoInput(true);
	  	       uc.connect();
	  	       in = uc.getInputStream();
	       } 
	       catch (FileNotFoundException fnfe) {
	          // Mark the exception as 404 so the caller can tell what happened
	          AgoUnrecoverableSystemException aurse = 
	               new AgoUnrecoverableSystemException(fnfe,
	                     "Failed to get to URL: " + sourceURL.toString());
	          aurse.setStatus(404);
	          throw aurse;
	       }
		   AgoURLHelper.checkForServerError(sourceURL, uc, in, null, 26);
		   AgoObjectInputStream ois = new AgoObjectInputStream(in, cl);
		   retObj = ois.readObject();
       } 
       finally
       {
           if (in != null)
           {
               in.close();
           }
       }
       
       return(retObj);
   }

   /**
    * Determine if two Strings are both null, or contain identical text.
    * @param first
    * @param second
    * @return true if the two string parameters are equal, otherwise false
    */
    static public boolean safeEquals(String first, String second)
    {
       boolean eq = false;
       
       if (first == null && second == null)
       {
           eq = true;
       }
       else if (first != null && second != null)
       {
           eq = first.equals(second);
       }
       
       return(eq);
    }


   /**
    * Send a meta data object to a given url using either POST or PUT. Return object retrieved from url.
    */
   public static Object toURLWithMeta(URL toUrl, MetaData md, boolean overwrite, ClassLoader loader) throws IOException, MalformedMetaDataException, AgoException, AgoHTTPStatusException
   {
	   boolean usePost = overwrite;
	   String contentType = "text/x-silver-metadata";
	   AgoUpload upload = new AgoUpload(toUrl, null, usePost, contentType, -1, null);
	   OutputStream out = upload.getOutputStream();
	   try {
		   MetaDataStreamer.toStream(md, out, null, 0);
	   } finally {
		   out.close();
	   }
	   upload.completeWithObject(loader);
	   return upload.getResultObject();
   }

	/**
	 * This will return a comma delimited list of all of the strings in the vector
	 *
	 * @param v vector of strings
	 * @return Comma delimited list of strings in vector
	 */
	public static String		vectorToStringList(Vector v)
	{
		String					s;

		s = "";

		for (int i = 0; i < v.size(); i++)
		{
			String value;

			value = (String)v.elementAt(i);

			if (i != 0)
			{
				s = s + ", ";
			}

			s = s + value;
		}

		return(s);
	}	
   
}
