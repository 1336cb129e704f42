package com.syrorio.des.impl.model;

import com.syrorio.rt.util.Assert;

import java.util.Enumeration;

/**
    An Enumeration for walking the model tree.
    */
public class XMLModelPosEnumeration implements Enumeration
    {
    private XMLModel       m_xmlModel;
    private ModelPosition  m_position;
    private ModelPosition  m_originalPosition;
    private String    m_type;
    private boolean   m_hasMore;
    private boolean   m_recurse;
    private boolean   m_negateSrch;
    private boolean   m_inCons;

    public XMLModelPosEnumeration()
        {
        this(null, null, false, false, false);
        }

    public XMLModelPosEnumeration(XMLModel model, String type)
        {
        this(model, type, false, false, false);
        }

    public XMLModelPosEnumeration(XMLModel model, String type, boolean recurse)
        {
        this(model, type, recurse, false, false);
        }

    public XMLModelPosEnumeration(XMLModel model, String type, boolean recurse, boolean negateSrch)
        {
        this(model, type, recurse, negateSrch, false);
        }

    /**
     * With a null model every field keeps its default. hasMoreElements is then false and
     * nextElement returns null.
     */
    public XMLModelPosEnumeration(XMLModel model, String type, boolean recurse, boolean negateSearch, boolean startWithChild)
        {
        if(model == null)
            return;
            
        m_xmlModel     = model;
        // The original position is the root of a recursive walk. Positions are compared with it by
        // identity, never by value.
        m_position     = m_originalPosition = model.getPosition();
        m_type         = type;
        m_recurse      = recurse;
        m_negateSrch   = negateSearch;
        m_inCons       = true;

        // If we are starting with the first child viable for searching
        // then reset the start position.
        if(startWithChild && model != null)
            {
            model = (XMLModel)m_xmlModel.getFirstAgiMetaChild();
            if(model == null)
                m_position = null;
            else
                m_position = model.getPosition();
            }
        // Skips a non-matching start so that the first element handed out already matches. The
        // position nextElement returns from this call is discarded.
        if(m_position != null && !typeMatch(m_position))
            nextElement();
        
        m_hasMore           = m_position != null;
        m_inCons            = false;
        }

    /**
    Tests if this enumeration contains more elements.
    Returns:
    *   true if and only if this enumeration object contains at least one more element to provide; false otherwise.
    */
    @Override
    public boolean
    hasMoreElements()
        {
        return m_hasMore;
        }

    /**
        Returns the next element of this enumeration if this enumeration object has at least one more element to provide.
        Returns:
        *    the next element of this enumeration, or null if there is no current position.
        */
    @Override
    public Object
    nextElement()
        {
        // First check if we were built with a null start position
        if(m_position == null)
            return null;
            
        // Returns the current position but works out the following one first, so hasMoreElements
        // is a lookahead. Each step moves the shared model's current position, so callers find it
        // moved after every call.
        ModelPosition r= m_position;
        m_xmlModel.position(r);

        // Without recursion only later siblings are visited, never children.
        if(!m_recurse)
            {
            do
                {
                XMLModel p = (XMLModel)m_xmlModel.getNextAgiMetaData();
                if (p == null)
                    {
                    m_position = null;
                    }
                else
                    {
                    m_position = p.getPosition();
                    }
                }while(m_position != null && !typeMatch(m_position));
            }
        else
            {
            do
                {
                // Check down the tree.
                ModelPosition y = null;
                // The recursive walk is depth first: first child, then next sibling, then the next
                // sibling of the nearest ancestor that has one. Siblings of the starting node are
                // never visited, so the walk stays inside its subtree.
                XMLModel p = (XMLModel)m_xmlModel.getFirstAgiMetaChild();
                if(p != null)
                    y = p.getPosition();

                // Check right at our level.
                if(y == null && m_position != m_originalPosition)
                    {
                    m_xmlModel.position(m_position);
                    p = (XMLModel)m_xmlModel.getNextAgiMetaData();
                    if (p != null)
                        y = p.getPosition();
                       }

                // Go back up the tree and then right till we find a meta data item to return.
                if(y == null && m_position != m_originalPosition)
                    {
                    ModelPosition x = m_position;
                    while(y == null)
                        {
                        // Move up to the parent level.
                        m_xmlModel.position(x);
                        p = (XMLModel)m_xmlModel.getParentAgiMeta();
                        if(p != null)
                            y = p.getPosition();

                        // Climbing must eventually reach the starting position. A null parent
                        // before that point fails this assertion.
                        Assert.isNonNull(y, "Meta data node has been added without first being removed.");
                        x = y;

                        // We've walked back to the starting position.
                        if(y == m_originalPosition)
                            {
                            y = null;
                            break;
                            }

                        // Check parents right.
                        if(y != null)
                            {
                            p = (XMLModel)m_xmlModel.getNextAgiMetaData();
                            y = (p != null) ? p.getPosition() : null;
                            }
                        }
                    }

                // Assign y to m_position so we know where to grab the next element.
                m_position = y;

                // Make sure we match the type requested.
                // Make sure we have a valid position.
                }while(m_position != null && !typeMatch(m_position));
            }

        // Check if we've walked back to our beginning.
        if(m_position == null)
            m_hasMore = false;

        return r;
        }

    private boolean
    typeMatch(ModelPosition pos)
        {
        m_xmlModel.position(pos);
        // Type names are compared ignoring case, and negation selects every type that does not
        // match. A null type matches everything, negated or not. This call also moves the model to
        // pos.
        return (m_type == null || (m_xmlModel.getType().equalsIgnoreCase(m_type) != m_negateSrch));
        }

    }
