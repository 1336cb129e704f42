// Stand-in for the validating SAX parser of IBM's XML for Java (not served), which MetaXMLParser
// loads by name with -v: it hands on to the Xerces 1 SAX parser with DTD validation on.
package com.ibm.xml.parsers;

import org.xml.sax.SAXException;

public class ValidatingSAXParser extends org.apache.xerces.parsers.SAXParser
{
    public ValidatingSAXParser() throws SAXException
    {
        setFeature("http://xml.org/sax/features/validation", true);
    }
}
