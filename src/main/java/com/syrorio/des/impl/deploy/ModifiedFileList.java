/*
 * Lists the resource URLs of a class path, optionally only those modified after a given time, from
 * one of three sources: a directory URL, a jar source descriptor, or a tree of jar MetaData. For
 * MetaData, the entries are walked recursively and turned into directory retrievers that are
 * gathered in one multi-source retriever. Each constructor sets the single retriever that
 * getModifiedFileUrls and getRootUrl read later. The main method is an interactive console test
 * with three prompt loops run in order (jsd file, dir url, jar meta url), each handing its lister
 * to printModifiedFiles.
 */
package com.syrorio.des.impl.deploy;

import com.syrorio.des.impl.misc.JarHelper;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgiURLStreamHandlerFactory;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.ContentType;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.Misc;
import com.syrorio.shr.resourceloader.AgiResourceRetriever;
import com.syrorio.shr.resourceloader.DirResourceRetriever;
import com.syrorio.shr.resourceloader.JSDResourceRetriever;
import com.syrorio.shr.resourceloader.MultiSrcResourceRetriever;
import com.syrorio.shr.resourceloader.PvResourceRetriever;
import com.syrorio.shr.resourceloader.PvResourceRetrieverCache;
import com.syrorio.shr.util.JarSourceDesc;
import com.syrorio.shr.util.MalformedJSDLineException;
import com.syrorio.shr.util.ModifiedFileLister;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * A group of resource retrievers that know about certain files with a certain
 * ClassPath.  This class merges these resource retrievers to produce a list
 * of URLs of a given ClassPath that have changed.
 */
public class ModifiedFileList implements ModifiedFileLister
{
   /**
    * Set by every constructor; getModifiedFileUrls returns an empty list if it is null.
    */
   private PvResourceRetriever m_retriever;
   /**
    * Assigned only by the MetaData constructor, and read by getRootUrl only when the retriever is
    * not a directory or JSD retriever.
    */
   private URL m_rootUrl;

   public ModifiedFileList( MetaData jarMeta, URL webbaseURL )
   throws MalformedURLException, FileNotFoundException, IOException, AgoSecurityException, AgoUnrecoverableSystemException, Exception
   {
      m_retriever = PvResourceRetrieverCache.getMultiSrcResourceRetriever();
      // The top-level call passes a null parent URL, so top-level items without their own URL
      // cannot resolve a relative Name.
      getJarMetaRetrievers( jarMeta, webbaseURL, null, (MultiSrcResourceRetriever)m_retriever );
      // The trailing slash makes the class path resolve as a directory under the web base URL.
      m_rootUrl = AgoURLHelper.buildUrlWithRelative( webbaseURL, AGC.getClassPath() + "/" );
   }

   public ModifiedFileList( JarSourceDesc jsd )
   throws MalformedJSDLineException, AgoSecurityException, FileNotFoundException, IOException, AgoUnrecoverableSystemException, IOException
   {
      // The retriever is looked up in the cache by the descriptor's URL.
      m_retriever = PvResourceRetrieverCache.getJSDResourceRetriever( jsd.getJSDUrl() );
   }

   public ModifiedFileList( File dirRoot )
   throws MalformedURLException, FileNotFoundException, IOException, AgoSecurityException, AgoUnrecoverableSystemException
   {
      this( AGC.buildUrlFromFile( dirRoot ) );
   }

   public ModifiedFileList( URL dirRootURL )
   throws MalformedURLException, FileNotFoundException, IOException, AgoSecurityException, AgoUnrecoverableSystemException
   {
      // Passes true, the same flag the recursive-wildcard case below uses, whereas simple
      // wildcards and plain items pass false.
      m_retriever = PvResourceRetrieverCache.getDirResourceRetriever( dirRootURL, null, true );
   }

   /**
    * Visits only children whose type is the empty string. Directory nodes that are not objects
    * nodes recurse and add nothing themselves. Package or objects nodes take a directory retriever
    * from wildcard children and recurse for any other child. Other items get a non-recursive
    * retriever at their package URL.
    */
   private static void getJarMetaRetrievers( MetaData parentMeta, URL webbaseURL, URL parentURL, MultiSrcResourceRetriever retrievers )
   throws FileNotFoundException, AgoUnrecoverableSystemException, AgoSecurityException, MalformedURLException, IOException, Exception
   {
      AgiResourceRetriever dirRetriever;
      boolean isObjects;
      URL itemURL = null;

      for ( MetaData meta = parentMeta.getFirstChild(); meta != null; meta = meta.getNextMetaData() )
      {
         // Reset for each child so a retriever from an earlier sibling is never added twice.
         dirRetriever = null;
         if ( meta.getType().equals( "" ) )
         {
            // is a JAR item MetaData
            isObjects = JarHelper.isObjectsNode( null, meta );
            itemURL = JarHelper.getItemURL( null, meta, webbaseURL );
            if ( JarHelper.isDirectory( null, meta ) && !isObjects )
            {
               // Falls back to the parent URL when this directory has none, so deeper items can
               // still resolve their Name against the nearest known URL.
               getJarMetaRetrievers( meta, webbaseURL, itemURL != null ? itemURL : parentURL, retrievers );
            }
            else
            {
               String name = (String)meta.getProperty( "Name" );
               // An item with no URL of its own is built from the parent URL and its Name
               // property, and stays null if either is missing.
               if ( itemURL == null && name != null && parentURL != null )
                  itemURL = AgoURLHelper.buildUrlWithRelative( parentURL, name );

               if ( ContentType.isPackage( null, meta ) || isObjects )
               {
                  boolean recurse = false;
                  // If several wildcard children exist, each overwrites dirRetriever, so only the
                  // last one's retriever is added.
                  for ( MetaData node = meta.getFirstChild(); node != null; node = node.getNextMetaData() )
                  {
                     if ( JarHelper.isSimpleWildcardNode( null, node ) )
                     {
                        dirRetriever = PvResourceRetrieverCache.getDirResourceRetriever( AgoURLHelper.getAppObjPackageURL( itemURL ), null, false );
                     }
                     else if ( JarHelper.isRecursiveWildcardNode( null, node ) )
                     {
                        dirRetriever = PvResourceRetrieverCache.getDirResourceRetriever( AgoURLHelper.getAppObjPackageURL( itemURL ), null, true );
                     }
                     else
                     {
                        // recurse
                        recurse = true;
                     }
                  }
                  // Recursing after the loop visits this node's children once, however many
                  // non-wildcard children set the flag.
                  if ( recurse )
                     getJarMetaRetrievers( meta, webbaseURL, itemURL, retrievers );
               }
               else if ( JarHelper.isSimpleWildcardNode( null, meta ) )
               {
                  // do nothing
               }
               else if ( JarHelper.isRecursiveWildcardNode( null, meta ) )
               {
                  // do nothing
               }
               else
               {
                  // A plain item contributes a non-recursive retriever rooted at its package URL.
                  dirRetriever = PvResourceRetrieverCache.getDirResourceRetriever( AgoURLHelper.getAppObjPackageURL( itemURL ), null, false );
               }
            }
            if ( dirRetriever != null )
            {
               retrievers.addRetriever( dirRetriever );
            }
         }
      }
   }

   /**
    * A modifiedSince of 0 returns every resource. Any other value keeps only URLs whose
    * last-modified time is strictly later. Names the retriever cannot resolve are reported with a
    * warning and skipped.
    */
   public ArrayList getModifiedFileUrls( long modifiedSince )
   throws Exception
   {
      if ( m_retriever == null )
         return new ArrayList();

      String[] names = m_retriever.getResourceNames();
      ArrayList list = new ArrayList();
      URL url;

      for ( int ndx=0; ndx < names.length; ndx++ )
      {
         url = m_retriever.getResource( names[ndx] );
         if ( url == null )
         {
            Misc.printArray( "Warning: ModifiedFileList.getModifiedFileUrls couldn't find resource '"+names[ndx]+"' in retriever for:", m_retriever.getSourceNames(), 0 );
         }
         else if ( modifiedSince == 0 || AgoURLHelper.getLastModified(url) > modifiedSince )
         {
            list.add( url );
         }
      }
      return list;
   }

   public AgiResourceRetriever getResourceRetriever()
   {
      return m_retriever;
   }

   public URL getRootUrl()
   throws MalformedURLException
   {
      // Directory and JSD retrievers know their own root; the multi-source retriever built from
      // MetaData does not, so the stored root URL is used.
      if ( m_retriever instanceof DirResourceRetriever || m_retriever instanceof JSDResourceRetriever )
      {
         return m_retriever.getRetrieverUrl();
      }
      else
      {
         return m_rootUrl;
      }
   }

   public static void main (String[] args)
   {
      try
      {
         // The URL stream handler factory is installed before initialization and before any URL is
         // built by the loops below.
         AgiURLStreamHandlerFactory urlFac = (AgiURLStreamHandlerFactory)AGC.createObjectInstanceT( "com.syrorio.shr.aghttp.AgoURLStreamHandlerFactory", "com.syrorio.rt.util.AgiURLStreamHandlerFactory" );
         AGC.setURLStreamHandlerFactory( urlFac );
         AGC.initFromApplication( null, null, args );
         DataInputStream dis = new DataInputStream( System.in );
         String str;
         ModifiedFileList lister;

         while ( true )
         {
               try
               {
                  System.out.print( "Enter jsd file name: " );
                  str = dis.readLine();
                  // Typing "done" or reaching end of input ends this loop and moves on to the next
                  // prompt; any exception is printed and the prompt repeats.
                  if ( str == null || str.equals("done") )
                     break;
                  lister = new ModifiedFileList( new JarSourceDesc( str ) );
                  printModifiedFiles( lister, dis );
               }
               catch (Exception e)
               {
                  e.printStackTrace();
               }
         }

         while ( true )
         {
               try
               {
                  System.out.print( "Enter dir url: " );
                  str = dis.readLine();
                  if ( str == null || str.equals("done") )
                     break;
                  lister = new ModifiedFileList( new URL( str ) );
                  printModifiedFiles( lister, dis );
               }
               catch (Exception e)
               {
                  e.printStackTrace();
               }
         }

         while ( true )
         {
            try
            {
               System.out.print( "Enter jar meta url: " );
               str = dis.readLine();
               if ( str == null || str.equals("done") )
                  break;

               URL metaURL = new URL( str );
               // The web base URL is derived from the meta URL so that item URLs in the parsed
               // tree resolve against it.
               URL webbaseURL = AgoURLHelper.getWebbaseURL( metaURL );
               MetaData meta = MetaDataParser.fromURL( metaURL );
               lister = new ModifiedFileList( meta, webbaseURL );
               printModifiedFiles( lister, dis );
            }
            catch (Exception e)
            {
               e.printStackTrace();
            }
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   /**
    * Repeats until "done" or end of input. A non-numeric entry makes Long.parseLong throw, which
    * ends this method and is printed by the caller's loop, which then asks for a new source.
    */
   private static void printModifiedFiles( ModifiedFileLister lister, DataInputStream dis ) throws Exception
   {
      while ( true )
      {
         System.out.print( "Enter number of minutes ago to test for modified files: " );
         String str = dis.readLine();
         if ( str == null || str.equals("done") )
         {
            return;
         }
         else
         {
            long minutesAgo = Long.parseLong(str);
            // Zero passes straight through to mean every file. For example, 5 minutes becomes the
            // current time minus 300000 ms.
            long modifiedSinceTime = minutesAgo;
            if ( modifiedSinceTime != 0 )
               modifiedSinceTime = System.currentTimeMillis() - (minutesAgo * 60L * 1000);
            ArrayList list = lister.getModifiedFileUrls( modifiedSinceTime );
            // An empty list prints "No files matched.", as does a null list.
            if ( list != null && list.size() > 0 )
            {
               System.out.println( "Modified files:" );
               for ( int ndx=0; ndx < list.size(); ndx++ )
               {
                  System.out.println( "\t" + list.get(ndx) );
               }
            }
            else
            {
               System.out.println( "No files matched." );
            }
         }
      }
   }
}
