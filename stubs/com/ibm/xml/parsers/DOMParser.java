// Stand-in for the validating parser of IBM's XML for Java (not served), which EJBXMLValidator
// loads by name as a SAX 1 parser: it hands on to the Xerces 1 SAX parser with DTD validation on.
package com.ibm.xml.parsers;

import org.xml.sax.SAXException;

public class DOMParser extends org.apache.xerces.parsers.SAXParser
{
    public DOMParser() throws SAXException
    {
        setFeature("http://xml.org/sax/features/validation", true);
    }
}
