package com.syrorio.rt.util;

import java.util.Enumeration;

/**
 * This class is used to enumerate over either a flat list of MetaData objects or
 * a traversal of MetaData objects and their children.  It is configurable with a recurse
 * flag.
 * Enumeration over MetaData objects.
 */
public class MetaDataTypeEnumeration implements Enumeration
{
    //- internal fields
    
    private MetaData    m_metaData;
    private MetaData  m_position;
    private String     m_type;
    private boolean    m_hasMore;
    private boolean    m_recurse;
    private boolean  m_negateSrch;


    public MetaDataTypeEnumeration()
    {
        this(null, null, false, false, false);
    }
    
    public MetaDataTypeEnumeration(MetaData metaData, String type )
    {
        this(metaData, type, false, false, false);
    }
    
    public MetaDataTypeEnumeration(MetaData metaData, String type, boolean recurse )
    {
      this(metaData, type, recurse, false, false);
    }

    public MetaDataTypeEnumeration(MetaData metaData, String type, boolean recurse, boolean negateSearch )
    {
      this(metaData, type, recurse, negateSearch, false);
    }
    
    /**
     * Constructor.
     * 
     * @param metaData  root object for the enumeration (if its children are scanned
     * 							and recurse is true, else met objects are scanned.
     * @param type      the type of meta data objects to return (if null everything
     * 							is returned)
     * @param recurse if true recurse through meta data children as well as the 
     * 							meta data objects; otherwise only return the meta data objects
     * @param negateSearch  if true return all but the type being searched for 
     * @param startAtFirstChild  if true, begin the iteration at the first child of
     * 							the root object
     */
    public MetaDataTypeEnumeration(MetaData metaData, String type, boolean recurse, boolean negateSearch, boolean startAtFirstChild)
    {
        m_metaData = metaData;
        m_position = m_metaData;
        m_type = type;
        m_recurse = recurse;
        m_negateSrch = negateSearch;
        if (startAtFirstChild && metaData != null)
        {
          m_position = m_metaData.getFirstChild();
        }
        // A non-matching start is skipped. The first call moves m_position to the next match, the
        // second returns that match, and its result becomes the start again.
        if (m_position != null && !typeMatch(m_position))  // find the first match
        {
          nextElement();
          m_position = (MetaData) nextElement();
        }
        m_hasMore = m_position != null;
    }

    //- implementation of the Enumeration interface
    
    /**
     * returns the next meta data object
     */
    public Object nextElement()
    {
      // Returns null once exhausted rather than throwing.
      if(m_position == null)
          return(null);

      MetaData rtn = m_position;

      // Without recurse, the walk follows getNextMetaData from the start and never enters
      // children.
      if (!m_recurse)
      {
        do
        {
          m_position = m_position.getNextMetaData();
        } while (m_position!=null && !typeMatch(m_position));
      }
      else
      {
        // With recurse, the walk is depth-first, parent before children, and stays under the root;
        // the root's own siblings are never visited.
        do
        {
          MetaData nextMetaData = m_position.getFirstChild();
          if (nextMetaData == null && m_position != m_metaData)
          {
            // no children
            nextMetaData = m_position.getNextMetaData();
          }

          if (nextMetaData == null && m_position != m_metaData)
          {
            // climb up until an ancestor has a next sibling or the root is reached
            TreeNode currentTreeNode = m_position;
            while (nextMetaData == null)
            {
              nextMetaData =  (MetaData)currentTreeNode.getParent();
              // Every node met while climbing must have a parent up to the root. A null parent
              // means the node is detached, and the assertion fails.
              Assert.isNonNull(nextMetaData, "Meta data node has been added without first being removed.");
              currentTreeNode = nextMetaData;

              if(nextMetaData == m_metaData)
              {
                nextMetaData = null;
                break;
              }
              if(nextMetaData != null)
                nextMetaData = nextMetaData.getNextMetaData();
            }
          }
          m_position = nextMetaData;
        } while (m_position != null && !typeMatch(m_position));
      }

      if(m_position == null)
        m_hasMore = false;
          
      return(rtn);
    }


    public boolean hasMoreElements()
    {
        return(m_hasMore);
    }

  private boolean typeMatch(MetaData metadata)
  {
    // A null type matches every node, even when negated. Otherwise types compare
    // case-insensitively, and negateSearch inverts the result.
    return(m_type == null ||
      ( (metadata.getType().equalsIgnoreCase(m_type)) != m_negateSrch));
  }
}
