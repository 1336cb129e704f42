package com.syrorio.des.impl.jp;

import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.PviPatternMatchObject;
import com.syrorio.rt.util.TreeNode;

/**
 * Wraps one parsed field declaration. Children are kept in order: an optional JavaModifiersInfo,
 * then the type as a JavaStrInfo, then one JavaStrInfo per declared name. getName and
 * getFieldNames depend on this order. A declaration made by the buffer constructor has no
 * children.
 */
public class JavaFieldDeclInfo extends JavaBaseInfo implements PviPatternMatchObject {
  
  private boolean m_insertedDecl;
  
  
  public JavaFieldDeclInfo(ParserItem item) {
    super(item);
    handleField(item);
  }
  
  
  /**
   * Builds a declaration that is not yet in the parse tree, from a range of the buffer. With no
   * type or name children, getName and getFieldNames return null and toString falls back to the
   * superclass.
   */
  public JavaFieldDeclInfo(AgoEditBuffer buf,
                           int startPos,
                           int endPos,
                           int startLine,
                           int endLine) {
    super(new ParserItem(buf));

    m_thisItem.m_startline = startLine;
    m_thisItem.m_endline = endLine;
    m_thisItem.m_start = startPos;
    m_thisItem.m_end = endPos;
    
    m_insertedDecl = true;
  }
  
  
  public JavaModifiersInfo getModifiers() {
    // The Class object is looked up once and cached in a static field.
    return (JavaModifiersInfo) findChild(modifiersInfoClass == null ? (modifiersInfoClass = loadClass("com.syrorio.des.impl.jp.JavaModifiersInfo")) : modifiersInfoClass, false);
  }
  
  
  public int getModifiersInsertPos() {
    return getStartPos();
  }
  
  
  public int getModifiersInsertLine() {
    return getStartLine();
  }
  
  
  /*
   * This method returns an array of ints representing a field declaration
   * location.  The array contents are as follows:
   * 
   * int[0] = modifiers insertion position
   * int[1] = position at the start of the line after the declaration
   * int[2] = modifiers insertion line
   * int[3] = line after the declaration
   */
  public int[] getDeclarationsLoc() {
    int[] locs = new int[4];
    
    int startCharPos = getModifiersInsertPos();
    
    // Put the declarations start pos at the beginning of the next line
    int charPos = getEndPos();
    while (m_thisItem.m_buf.charAt(charPos++) != '\n');
    
    locs[0] = startCharPos;
    locs[1] = charPos;
    locs[2] = getModifiersInsertLine();
    // This is a line after the declaration, not the line after the newline found above. The two
    // agree only when the declaration ends on its last line.
    locs[3] = getEndLine() + 1;
    
    return locs;
  }
  
  
  public JavaStrInfo getType() {
    return (JavaStrInfo) findChild(strInfoClass == null ? (strInfoClass = loadClass("com.syrorio.des.impl.jp.JavaStrInfo")) : strInfoClass, false);
  }
  
  
  // Returns the source text from the first declared name to the end of the last one
  public String getName() {
    // Inserted declarations have no name children.
    if (m_insertedDecl) return null;
    
    JavaStrInfo strInfo = getType();
    // The first node after the type is the first declared name, and the tail is the last. For
    // "JButton button, cancelButton;" this returns "button, cancelButton".
    JavaStrInfo varInfo = (JavaStrInfo) strInfo.getNext();
    JavaStrInfo endInfo = (JavaStrInfo) getTail();
    
    return getSubstring(varInfo.getStartPos(), endInfo.getEndPos());
  }
  
  
  /*
   * Return the JavaStrInfo objects for fields declared in this declaration.
   * Example, for the following source:
   * 
   *    private JButton button, cancelButton;
   *    
   * This method returns an array of JavaStrInfo objects containing information
   * on the names "button" and "cancelButton".
   */
  public JavaStrInfo[] getFieldNames() {
    if (m_insertedDecl) return null;
    
    // The first pass counts the nodes after the type to size the array, and the second pass fills
    // it. With no names after the type the array is empty, not null.
    TreeNode t = getType();
    int count = 0;
    while ((t = (JavaStrInfo) t.getNext()) != null) count++;
    
    JavaStrInfo[] strInfos = new JavaStrInfo[count];
    JavaStrInfo strInfo = getType();
    int pos = 0;
    while ((strInfo = (JavaStrInfo) strInfo.getNext()) != null)
      strInfos[pos++] = strInfo;
    
    return strInfos;
  }
  
  
  public String toString() {
    if (m_insertedDecl) return super.toString();
    return getSubstring(getStartPos(), getEndPos());
  }
  
  
  // private methods
  
  
  private void handleField(ParserItem item) {
    JavaStrInfo sinfo = null;
    
    // A leading modifiers node is optional. When present it is appended first and the type is the
    // next sibling.
    ParserItem child = item.findNthChild(0);
    // 22: modifiers node
    if (child.getType() == 22) {
      JavaModifiersInfo minfo = new JavaModifiersInfo(child);
      appendTail(minfo);
      child = (ParserItem) child.getNext();
    }
    
    // The type must be appended before any names, because the name getters walk forward from it.
    sinfo = new JavaStrInfo(child);
    appendTail(sinfo);
    
    // Now pick up the rest of our fields, if any (34: variable declarator nodes)
    ParserItemEnumeration varEnum = new ParserItemEnumeration(item, 34, true);
    while (varEnum.hasMoreElements()) {
      ParserItem varItem = (ParserItem) varEnum.nextElement();
      // get the child var name and make a new JavaStrInfo object
      ParserItem varNameItem = varItem.findNthChild(0);
      sinfo = new JavaStrInfo(varNameItem);
      // add the JavaStrInfo to the field declaration linked list
      appendTail(sinfo);
    }
  }
  
  
  void print(int indent_level) {
    System.out.println(Misc.getIndent(indent_level) + "JavaFieldDeclInfo:");
    
    if (getModifiers() != null) {
      System.out.println(Misc.getIndent(indent_level+1) + "Modifiers: ");
      System.out.println(Misc.getIndent(indent_level+2) + getModifiers().toString());
    }
    else
      System.out.println(Misc.getIndent(indent_level+1) + "Modifiers insert position: " + getModifiersInsertPos());
    
    // An inserted declaration has no type or names to print.
    if (!m_insertedDecl) {
      // Type
      System.out.println(Misc.getIndent(indent_level+1) + "Type: " + getType().toString());
      
      // Name(s)
      System.out.println(Misc.getIndent(indent_level+1) + "Names:");
      JavaStrInfo[] names = getFieldNames();
      for (int i=0; i<names.length; i++)
        names[i].print(indent_level+2);
    }
    else
      System.out.println(Misc.getIndent(indent_level+1) + "Inserted field!");

    super.print(indent_level+1);
  }
  
  static Class modifiersInfoClass;
  static Class strInfoClass;

  /**
   * Turns the checked ClassNotFoundException into an unchecked error, so the lazy getters need no
   * throws clause.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
