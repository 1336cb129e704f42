/*
 * Walks the direct children of a DOM element, yielding only element nodes, optionally only those
 * whose tag is in a given list (ignoring case). Every constructor funnels into the array one,
 * which looks ahead to the first match; nextElement returns that match and looks ahead again.
 */
package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.rt.util.StringMisc;

import java.util.Enumeration;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
* An Enumeration of elements, which uses the DOM.
*/
class ElementEnumeration implements Enumeration
{
	private Element m_next;
	private String[] m_tagNames;

public ElementEnumeration()
{
	this( null );
}
public ElementEnumeration( Element element )
{
	this( element, (String[])null );
}
/**
* Constructor.
*/
public ElementEnumeration( Element element, String tagName )
{
	this( element, StringMisc.toStringArray(tagName) );
}
/**
* Constructor.
*/
public ElementEnumeration( Element element, String[] tagNames )
{
	m_tagNames = tagNames;
	if( element == null )
		m_next = null;
	else
		m_next = getNext( element.getFirstChild() );
}
private Element getNext( Node next )
{
	// Skips non-element nodes, and elements whose tag fails the filter; a null filter accepts
	// every element.
	while( next != null && (
		next.getNodeType() != Node.ELEMENT_NODE ||
			m_tagNames != null && !StringMisc.containsIgnoreCase(m_tagNames, ((Element)next).getTagName()) ) )
		next = next.getNextSibling();
	return (Element)next;
}
public boolean hasMoreElements()
{
	return m_next != null;
}
public Object nextElement()
{
	// Once exhausted, this returns null instead of throwing.
	if( m_next == null )
		return null;
	Object result = m_next;
	m_next = getNext( m_next.getNextSibling() );
	return result;		
}
}
