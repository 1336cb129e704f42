package com.syrorio.srv.ambry;

import com.syrorio.rt.util.MetaData;

import java.util.Enumeration;

/**
 * This class allows the AmbryPresentation metadata structure to be enumerated.
 */
class SubPresentationEnumeration implements Enumeration
{
    /**
     * The presentation for this enumeration.
     */
    private AmbryPresentation thePresentation;
    /**
     * The next node in this enumeration.
     */
    private MetaData nextNode;

    /**
     * Create a SubPresentationEnumeration object.
     */
    SubPresentationEnumeration(AmbryPresentation tbl)
    {
        thePresentation = tbl;
        nextNode = findNextPresentation(tbl.getFirstChild());
    }

    /**
     * Walks forward from candNode through the following siblings and returns the first node whose
     * type is "URL_Reference". Returns null when candNode is null or no such node is left.
     */
    private MetaData findNextPresentation(MetaData candNode)
    {
        while (candNode != null)
        {
            String nt = candNode.getType();

            if (nt != null && nt.equals("URL_Reference"))
                break;

            candNode = candNode.getNextMetaData();
        }

        return candNode;
    }

    public boolean hasMoreElements()
    {
        return (nextNode != null);
    }

    public Object nextElement()
    {
        MetaData retNode = nextNode;

        if (retNode != null)
        {
            // Looks ahead now, so hasMoreElements only has to check nextNode for null.
            nextNode = findNextPresentation(nextNode.getNextMetaData());
        }

        // Once the enumeration is used up this returns null rather than throwing
        // NoSuchElementException.
        return retNode;
    }
}
