/*
 * Builds a presentation from a metadata stream and keeps all of its properties in one MetaData
 * object, which every accessor reads from or writes to. The static init parses the stream and
 * stores the root node. It then walks the root's children: a DATASET child becomes an AmbryDataSet
 * stored under "DataSet", and an HtmlTemplate child's Value text is stored under "HtmlTemplate".
 * Getters such as getDataSet, getName and the array getters only work after init has set the
 * metadata.
 */
package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgiPropertyBag;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;

import java.io.InputStream;
import java.util.Enumeration;

public class AmbryPresentation implements AgiPropertyBag
{
   /**
    * Assigned only in init; every accessor dereferences it directly.
    */
   private MetaData m_metaData;
   
   public synchronized AmbryDataSet getDataSet()
   {
      return (AmbryDataSet)getProperty("DataSet");
   }


   protected MetaData getFirstChild()
   {
      return m_metaData.getFirstChild();
   }


   public int[] getIntArrayValue( String prop )
   {
      return m_metaData.getIntArrayValue(prop);
   }


   public MetaData getMetaData()
   {
      return m_metaData;
   }


   public String getName()
   {
      return m_metaData.getStringValue("Name");
   }


   public Object getProperty( String prop )
   {
      return m_metaData.getProperty(prop);
   }


   public String[] getStringArrayValue( String prop )
   {
      return m_metaData.getStringArrayValue(prop);
   }


   public static AmbryPresentation init( 
      AmbryWebbase      webbase,
      InputStream      iStr
   ) throws AmbryException
   {
      AmbryPresentation   pre = new AmbryPresentation();
      MetaData         candNode;
      MetaData         thisMeta = null; 
      String            nodeType;

      // A null parse result becomes an AmbryException, so init never returns a presentation
      // without metadata.
      thisMeta = MetaDataParser.fromStreamNE(iStr,null);
      if(thisMeta == null)
         throw new AmbryException(null, AmbryRsrc.getIC(), AmbryRsrc.AmbryPresentationBadMetadata, null, null);
         
      pre.m_metaData = thisMeta;

      // Only direct children of the root are visited, by following getNextMetaData links. If there
      // are several DATASET children, each later one overwrites the "DataSet" property.
      for(candNode = thisMeta.getFirstChild(); candNode != null; candNode = candNode.getNextMetaData())
      {
         nodeType = candNode.getType();

         if(nodeType != null && nodeType.equals("DATASET"))
         {

            AmbryDataSet dataSet = new AmbryDataSet(webbase,candNode);


            pre.setProperty("DataSet",dataSet);
         }
         else if(nodeType != null && nodeType.equals("HtmlTemplate"))
         {
            String   text = candNode.getStringValue("Value");

            // A template node without a Value leaves any earlier "HtmlTemplate" property
            // unchanged.
            if(text != null)
            {
               pre.setProperty("HtmlTemplate",text);
            }
         }
      }
      
      return pre;
   }


   public boolean setProperty( String prop, Object val )
   {
      return m_metaData.setProperty(prop,val);
   }


   public Enumeration subPresentations()
   {
      return new SubPresentationEnumeration(this);
   }
}
