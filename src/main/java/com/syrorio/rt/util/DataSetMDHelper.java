/*
 * Keeps named data sets in a MetaData tree. Each data set is a DATASET node holding its Name and
 * _Table values, and it sits under a single DATASET container child of the owner. Each data set's
 * description node is added directly under the owner. newDataSet builds a node, addDataSet files
 * both nodes, and the get and find methods search either the container or the owner.
 */
package com.syrorio.rt.util;

final public class DataSetMDHelper
{
    // The idea behind this helper class is to insulate people that want to interact with DATASET data
    //  from the mechanical details involved.

    private DataSetMDHelper() { } // Never allow creation

    public static MetaData newDataSet(String name, String table)
    {
      MetaData mdDataSet = new MetaData(tagDATASET);
      setName(mdDataSet, name);
      setTableName(mdDataSet, table);
      return mdDataSet;
    }

    public static void addDataSet(MetaData md, MetaData mdDataSet, MetaData mdDataSetDesc)
    {
      addDataSetDesc(md, mdDataSetDesc);
      // The description is added before the data set, and only the data set goes into the
      // container.
      addDataSet(md, mdDataSet);
    }

    public static java.util.Enumeration getDataSets(MetaData md)
    {
      MetaData mdSets = md.findChildIgnoreCase(tagDATASET, null, null);
      // With no container yet, an empty enumeration is returned rather than null.
      if (mdSets == null)
        return new MetaDataTypeEnumeration();
      else
        return new MetaDataTypeEnumeration(mdSets, tagDATASET, false, false, true);
    }

    public static MetaData findDataSet(MetaData md, String name, boolean bCaseInsensitive)
    {
      MetaData mdSets = getDataSetsMeta(md);
      if (mdSets == null)
        return null;
      // A null name returns the first DATASET node in the container instead of matching on Name.
      if (name == null)
        return mdSets.findChildIgnoreCase(tagDATASET, null, null);
      else
        return mdSets.findChild(tagDATASET, propName, name, false, bCaseInsensitive);
    }

    public static MetaData findDataSetDesc(MetaData md, String name, boolean bCaseInsensitive)
    {
      // Searches md's own children, not the container, because addDataSet places descriptions
      // directly under md.
      return md.findChild(null, propName, name, false, bCaseInsensitive);
    }

    public static void setTableName(MetaData mdDataSet, String table)
    {
      mdDataSet.setValue(propTABLE, table);
    }

    public static String getTableName(MetaData mdDataSet)
    {
      return mdDataSet.getStringValue(propTABLE, null);
    }

    public static void setName(MetaData mdDataSet, String name)
    {
      mdDataSet.setValue(propName, name);
    }

    public static String getName(MetaData mdDataSet)
    {
      return mdDataSet.getStringValue(propName, null);
    }

    // Private static

private static MetaData getDataSetsMeta(MetaData md)
{
  return md.findChildIgnoreCase(tagDATASET, null, null);
}

private static MetaData getDataSetDescMetaData(MetaData md, String dataSetName)
{
  return md.findChild(null, propName, dataSetName);
}

private static void addDataSetDesc(MetaData md, MetaData mdDataSetDesc)
{
  md.addChild(mdDataSetDesc);
}

private static void addDataSet(MetaData md, MetaData mdDataSet)
{

      MetaData mdSets = getDataSetsMeta(md);
      // The container is created and attached on the first add, so later adds reuse it.
      if (mdSets == null)
      {
        mdSets = new MetaData(tagDATASET);
        md.addChild(mdSets);
      }
      mdSets.addChild(mdDataSet);
}

// Private constants
private final static String tagDATASET = "DATASET";
private final static String propName = "Name";
private final static String propTABLE = "_Table";


}
