// Stand-in for the SAX parser of IBM's XML for Java (not served), which MetaXMLParser loads by
// name: it hands on to the Xerces 1 SAX parser.
package com.ibm.xml.parsers;

public class SAXParser extends org.apache.xerces.parsers.SAXParser
{
}
