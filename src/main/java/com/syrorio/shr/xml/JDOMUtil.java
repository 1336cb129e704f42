package com.syrorio.shr.xml;

import com.syrorio.rt.util.AgoEditBuffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Text;
import org.jdom.output.XMLOutputter;

//
//  Utility functions for dealing with JDOM objects (Elements,Attributes)
//
public class JDOMUtil {

/**
 * Add child has two behaviors - either adds a new Element as a child of
 * existing Element, or create an Element as a child of existing Element
 * with the specified elementype and returns it to the caller.
*/

public static Element addChild(Element parent, String elementType) 
{
	Element child=new Element(elementType);
	return addChild(parent, child);
}
//
//  Add a new element as a child of the specified parent node relative to
//  another child. RelativeChild must have a parent of parent element
//  specified
//
public static Element addChild(Element parent, 
                        List elementChildren, 
                        Element newChild, 
                        int idx) {
  if (idx == elementChildren.size()) return addChild( parent, newChild );
  List allChildren = new ArrayList(parent.getContent());
  int totLen = allChildren.size();
  int eleLen = elementChildren.size();
  Element child = (Element)elementChildren.get(idx);
  // this implementation may give the wrong child for duplicates:
  int insertIdx = allChildren.indexOf(child);
  if (insertIdx==-1) {
    elementChildren.add(idx, newChild)  ;
    return newChild;
  }
  // now loop back to find the line sep (hopefully be at the ele)
  while (insertIdx >= 0) {
    if (--insertIdx == -1) break;
    Object o = allChildren.get(insertIdx);
    if (o instanceof Element) {
      break;
    } 
  }
  insertIdx++;
  allChildren.add(insertIdx, new Text(getIndentation(parent)));
  insertIdx++;
  allChildren.add(insertIdx, newChild);
  removeAllChildren(parent);
  parent.setContent(allChildren);
  return newChild;
}

//
//  Add a new node as a child of the specified parent node making
//  sure to "reuse" any existing line breaks and indentation prior to the 
//  last node.
//
public static Element addChild(Element parent, Element child) 
{
	List allChildren=parent.getContent();
	int totLen=allChildren.size();
	int insertIdx=totLen;
	if (totLen==0) {
		parent.addContent(child);
	} else {
		List elementChildren=parent.getChildren();
		int eleLen=elementChildren.size();
		if (eleLen==0) {
			insertIdx=0;
		} else {
			Element lastElementChild=(Element) elementChildren.get(eleLen-1);
			// this implementation may give the wrong lastElementChild for duplicates:
			insertIdx=allChildren.indexOf(lastElementChild ) ;
		}
		insertIdx++;
		allChildren.add(insertIdx, child);
	}
	
	return child;
}
//
// add a child element with a pcdata child of the specified name
//
public static Element addChildText(Element parent, 
                                   String childName, 
                                   String childValue) {

  Element childElement = new Element(childName);
  childElement.setText(childValue);
  parent.addContent(childElement);
  return childElement;

}

public static void dumpDocument(Document document) {
	System.out.println("======= Starting Document dump =========");
	try {
		ByteArrayOutputStream bout=new ByteArrayOutputStream(512);
		XMLOutputter xout=new XMLOutputter("  ");
		xout.setNewlines(true);
		xout.output(document, bout);
	
		System.out.println(new String(bout.toByteArray()));
	} catch (IOException e) {}
 	System.out.println("======= Finished Document dump =========");
	return;
}
public static void dumpElement(Element element) {
	System.out.println("======= Starting Element dump =========");
	try {
		ByteArrayOutputStream bout=new ByteArrayOutputStream(512);
		XMLOutputter xout=new XMLOutputter("  ");
		xout.setNewlines(true);
		xout.output(element, bout);
	
		System.out.println(new String(bout.toByteArray()));
	} catch (IOException e) {}
 	System.out.println("======= Finished Element dump =========");
	return;
}

public static Element findChild(Element parent, String targetType, 
                                String targetProperty, Object targetValue) {
  return findChild(parent, targetType, targetProperty, targetValue, false, false);
}
public static Element findChild(Element parent, String targetType, 
                                String targetProperty, Object targetValue,
                                boolean recurse) {
  return findChild(parent, targetType, targetProperty, targetValue, recurse, false);
}
/**
 * Summary of findChild method.
 * Find a child element for a parent element given the child element type,
 * property, and property value. Return child Element else null if not found
 * 
 * If targetProperty is null, return the first child of targetType
 * Else if targetValue is null, return the first child of targetType where property is 
 * null. Otherwise return the first child of targetType where property is equal to targetValue.
 * 
 * @param	parentNode	the element whose children are searched
 * @return						org.jdom.Element
 */
public static Element findChild(
	Element parentNode, String targetType, String targetProperty, 
	Object targetValue, boolean recurse, boolean ignorecase) {

	if (parentNode==null) return null;
	
	List children=parentNode.getChildren(targetType);
	if (children==null) return null;
	
	int numberOfChildren=children.size();
	for (int k=0;k<numberOfChildren;k++) {
		Element childNode=(Element) children.get(k);
		if (targetProperty==null) {
			return childNode;
		} else {
			String value=childNode.getChildText(targetProperty);
			if (targetValue==null) {
				if (value==null) return childNode;
			} else {
				if (value!=null && value.equals(targetValue.toString())) {
					return childNode;
				}
			}
		}
	}
	return null;
}

//
// Find and return all the children with the primary element name equal to
// childName. This method is not meant to take into account the namespace
// and uses primary element name instead of QualifiedName.
//
public static List findChildren(Element el, String childName, 
                  boolean recurse) {
  if (el==null||childName==null) throw new IllegalArgumentException();
  ArrayList childList=new ArrayList();
  findChildrenHelper(el, childName, recurse, childList);
  return childList;	
}

//
// Helper method for findChildren.
//
private static void findChildrenHelper(Element el, String childName, 
          boolean recurse, List childList) {
			
  List children=el.getChildren();
  int count=children.size();
  for (int i=0;i<count;i++) {
    Element child=(Element) children.get(i);
    if (child.getName().equals(childName)) {
      childList.add(child);
    } else {
      if (recurse==true) {
        findChildrenHelper(child, childName, recurse, childList);
      }
    }
  }
  return;
}
private static int g_id = 0;
private static String getIndentation (Element node) {
  String lineSep = System.getProperty("line.separator");
	if (node==null) {
	  return lineSep;
	}

  Element childNode=node;
  
  // cycling element id, currently unused
  String eleId = new Integer(g_id).toString();++g_id;if (g_id>9) g_id = 0;
  
  AgoEditBuffer indent = new AgoEditBuffer( lineSep+ "\t" );
  // else construct indentation
  while ((node=node.getParent())!=null) { indent.append("\t"); }
  
 	return indent.toString() ;
}

public static void remove(Element node)
{
	if (node==null) return;
	
	Element parent=node.getParent();
	if (parent==null) return;
	
	List allChildren=new ArrayList(parent.getContent());
	List elementChildren=new ArrayList(parent.getChildren());
	
	// get the number of element children
	int eleLen=elementChildren.size();
	
	// basically just remove all the added content
	removeAllChildren(parent);
	
	if (eleLen<=1) {
		// if there are no children, then there's 
		// no linesep to worry about
		return;
	}
	
	// now lets resolve the where the breaks went
	int eleListIdx=elementChildren.indexOf(node);
	int allListIdx=allChildren.indexOf(node);
	// 1st element case
	if (eleListIdx==0) {
	
		Element nextNode=(Element) elementChildren.get(eleListIdx+1);
		int nextNodeIdx=allChildren.indexOf(nextNode);	
		
		// remove the element then 
		// remove the indentation
		allChildren.remove(allListIdx); // remove node
		
		int interveningItems = nextNodeIdx - allListIdx;
		if (interveningItems > 1) {
			allChildren.remove(allListIdx); // remove indentation and linesep (if nec)
		}
		
	} else {
		Element prevNode=(Element) elementChildren.get(eleListIdx-1);
		int prevNodeIdx=allChildren.indexOf(prevNode);
		int interveningItems = allListIdx-prevNodeIdx;
		if (interveningItems>1) {
			// remove indentation and linesep (if nec)
			allChildren.remove(allListIdx-1); 
		}
		// remove node
		allChildren.remove(node); 
	}
	
	parent.setContent(allChildren);	
}
public static void removeAllChildren(Element parent) {
	List allChildren=parent.getContent();
	allChildren.clear();
}
public static void removeChild(Element parent, String name) {
	Element child=JDOMUtil.findChild(parent, name, null, null);
	if (child==null) {
		return;
	}
	JDOMUtil.remove(child);
}
//
// Set the value of the child of the specified node with the given
// property name.
//
public static void setValue(Element node, String propName, int value) {
	setValue(node, propName, new Integer(value).toString() ) ;
}
//
// Set the value of the child of the specified node with the given
// property name. When the value Object passed in is null, the child element
// is removed.
//
public static void setValue(Element node, String propName, Object value) {
	if (value == null) {
		JDOMUtil.removeChild(node, propName);
	} else {
		Element childElement = node.getChild(propName);
		if ( childElement==null ) {
			childElement = JDOMUtil.addChild(node, propName);
		}
		childElement.setText( value.toString() );
	}
}
//
// Set the value of the child of the specified node with the given
// property name.
//
public static void setValue(Element node, String propName, boolean value) {
	setValue(node, propName, new Boolean(value).toString() ) ;
}
//
// Set the values of the child of the specified node with the given
// property name as "el" elements. When the values passed in are null,
// the child element is removed.
//
public static void setValue(Element node, String propName, String[] values) {
	if (values != null) {
		Element childElement = node.getChild(propName);
		if ( childElement==null ) {
			childElement = JDOMUtil.addChild(node, propName);
		}
		removeAllChildren(childElement);
		int count = values.length;
		for (int i = 0; i < count; i++ ) {
			Element el = addChild(childElement, "el");
			el.setText( values[i] );
		}
	} else {
		removeChild(node, propName);
	}
}
}
