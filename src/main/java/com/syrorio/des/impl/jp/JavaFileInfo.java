/*
 * Builds a tree of package, import and top-level type nodes from a parsed Java compilation unit,
 * and answers location and name queries over it. The static parse and parseFile methods load text
 * into an AgoEditBuffer, normalize its line terminators, run the shared parser, and wrap the root
 * ParserItem only when the parse completes. Calling reparse on an existing object swaps in a new
 * root, clears the old children with init, and rebuilds them through handleFile. Lookups find
 * children by their class through findChild or traverse, using Class objects that are loaded by
 * name on first use and kept in static fields.
 */
package com.syrorio.des.impl.jp;

import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.Misc;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class JavaFileInfo extends JavaBaseInfo {

  
  public JavaFileInfo(ParserItem item) {
    super(item);
    init();
    handleFile();
  }
  
  
  public JavaPackageInfo getPackage() {
    return (JavaPackageInfo) findChild(packageInfoClass == null ? (packageInfoClass = loadClass("com.syrorio.des.impl.jp.JavaPackageInfo")) : packageInfoClass, false);
  }
  
  
  /**
   * Falls back in order: the package start, then the first import, then the first class, and
   * finally 0. For example, a file with no package whose first import starts at offset 40 returns
   * 40.
   */
  public int getPackageInsertPos() {
    JavaPackageInfo pkg = getPackage();
    
    if (pkg != null)
      return pkg.getStartPos();
    
    JavaImportInfo[] imps = getImports();
    if (imps.length > 0)
      return imps[0].getStartPos();
    
    JavaClassInfo[] cls = getClasses();
    if (cls.length > 0)
      return cls[0].getStartPos();
    
    return 0;
  }
  
  
  /**
   * The cached-class expression appears twice; once the first evaluation has set importInfoClass,
   * the second reuses it.
   */
  public JavaImportInfo[] getImports() {
    return (JavaImportInfo[])
      Misc.enumToArray(traverse(importInfoClass == null ? (importInfoClass = loadClass("com.syrorio.des.impl.jp.JavaImportInfo")) : importInfoClass, false, false), importInfoClass == null ? (importInfoClass = loadClass("com.syrorio.des.impl.jp.JavaImportInfo")) : importInfoClass);
  }
  
  
  /**
   * Unlike getPackageInsertPos, a file with no imports and no classes yields getEndPos() rather
   * than 0, so imports are appended at the end.
   */
  public int getImportsInsertPos() {
    JavaImportInfo[] imps = getImports();
    
    if (imps.length > 0)
      return imps[0].getStartPos();
    
    JavaClassInfo[] cls = getClasses();
    if (cls.length > 0)
      return cls[0].getStartPos();
    
    return getEndPos();
  }
  
  
  public int getImportsInsertLine() {
    JavaImportInfo[] imps = getImports();
    
    if (imps.length > 0)
      return imps[0].getStartLine();
    
    JavaClassInfo[] cls = getClasses();
    if (cls.length > 0)
      return cls[0].getStartLine();
    
    return getEndLine();
  }
  
  
  /*
   * This method returns an array of ints representing the import
   * declaration(s) location.  The array contents are as follows:
   * 
   * int[0] = import insertion position
   * int[1] = commented end position of the last import (or int[0])
   * int[2] = import insertion line
   * int[3] = commented end line of the last import (or int[2])
   */
  public int[] getImportsLoc() {
    int[] values = new int[4];
    
    // get the import insert position
    int charPos = getImportsInsertPos();
    values[0] = charPos;
    
    // get the end position of the import declarations
    JavaImportInfo[] imps = getImports();
    charPos = values[0];
    // Imports are expanded to their comments when built, so using the commented end makes the span
    // include comments attached to the last import.
    if (imps.length > 0)
      charPos = imps[imps.length-1].getCommentedEndPos();
    values[1] = charPos;
    
    // get the import insert line number
    int lineNum = getImportsInsertLine();
    values[2] = lineNum;
    
    lineNum = values[2];
    if (imps.length > 0)
      lineNum = imps[imps.length-1].getCommentedEndLine();
    values[3] = lineNum;
    
    return values;
  }
  
  
  public JavaClassInfo[] getClasses() {
    return (JavaClassInfo[])
      Misc.enumToArray(traverse(classInfoClass == null ? (classInfoClass = loadClass("com.syrorio.des.impl.jp.JavaClassInfo")) : classInfoClass, false, false), classInfoClass == null ? (classInfoClass = loadClass("com.syrorio.des.impl.jp.JavaClassInfo")) : classInfoClass);
  }
  
  
  // Just gets the top-level (outer) class
  public JavaClassInfo getClass(String name) {
    JavaClassInfo[] cls = getClasses();

    // Matching uses name.equals on the simple name, so a null name throws NullPointerException and
    // a package-qualified name never matches.
    for (int i=0, len=cls.length; i<len; i++) {
      if (name.equals(cls[i].getName()))
        return cls[i];
    }
    
    return null;
  }
  
  
  public JavaClassInfo[] getAllClasses() {
    return (JavaClassInfo[])
      Misc.enumToArray(traverse(classInfoClass == null ? (classInfoClass = loadClass("com.syrorio.des.impl.jp.JavaClassInfo")) : classInfoClass), classInfoClass == null ? (classInfoClass = loadClass("com.syrorio.des.impl.jp.JavaClassInfo")) : classInfoClass);
  }
  
  
  public String[] getAllClassNames() {
    JavaClassInfo[] cls = getAllClasses();
    String[] clsNames = new String[cls.length];
    
    for (int i=0; i<cls.length; i++)
      clsNames[i] = getQualifiedClassName(cls[i]);
    
    return clsNames;
  }
  
  
  /**
   * Prefixes the package name when there is one; package com.a with class Foo gives "com.a.Foo",
   * and without a package the simple name is returned unchanged.
   */
  public String getQualifiedClassName(JavaClassInfo info) {
    String clsName = info.getName();
    
    JavaPackageInfo pkgInfo = getPackage();
    if (pkgInfo != null) {
      String pkgName = pkgInfo.getName().toString();
      clsName = pkgName + "." + clsName;
    }
    
    return clsName;
  }
  
  
  public JavaClassInfo getClassForLine(int lineNum) {
    JavaClassInfo ci = null;
    JavaClassInfo[] cls = getAllClasses();
    
    // Scanning from the end returns the last class, in getAllClasses order, whose line range
    // contains lineNum. Where ranges nest, whichever class comes later in that order wins.
    for (int i=cls.length-1; i>=0; i--) {
      ci = cls[i];
      if (lineNum >= ci.getStartLine() && lineNum <= ci.getEndLine())
        return ci;
    }
    
    return null;
  }
  
  
  public static JavaFileInfo parseFile(String file) throws FileNotFoundException, IOException, JavaParserException {
    return parseFile(new File(file));
  }
  
  
  public static JavaFileInfo parseFile(File file) throws FileNotFoundException, IOException, JavaParserException {
    // The reader is closed in the finally block even if copying into the buffer throws.
    InputStreamReader reader = new FileReader(file);
    AgoEditBuffer buf = new AgoEditBuffer();
    try {
      buf.insertFromReader(reader, 0);
    }
    finally {
      reader.close();
    }
    
    return parse(buf);
  }
  
  
  public static JavaFileInfo parse(AgoEditBuffer buf) throws JavaParserException {
    // Terminators are normalized before parsing, so every position and line number the parser
    // records refers to the normalized buffer, not the raw file.
    buf.fixLineTerminators(0, buf.length());
    
    // The parser instance is shared, so getErrors and getStatus report on whichever parse ran most
    // recently.
    Parser jparser = JavaParser.getParser();
    ParserItem jitem = jparser.parse(buf);
    
    // An incomplete parse returns null rather than throwing. In getJavaSourceClassNames, calling
    // getAllClassNames on that null raises an exception, and the catch turns it into an empty
    // array.
    if (!jparser.isCompletedParse())
      return null;
    
    JavaFileInfo jfi = new JavaFileInfo(jitem);
    
    return jfi;
  }
  
  
  public static String[] getJavaSourceClassNames(File file) {
    try {
      return parseFile(file).getAllClassNames();
    }
    catch (Exception e) {
      return new String[0];
    }
  }
  
  
  public static String[] getJavaSourceClassNames(AgoEditBuffer buf) {
    try {
      return parse(buf).getAllClassNames();
    }
    catch (Exception e) {
      return new String[0];
    }
  }
  
  
  /**
   * If the parse is incomplete, false is returned and the existing tree and m_thisItem stay as
   * they were, because replacement happens only after this check.
   */
  public boolean reparse(AgoEditBuffer buf) throws JavaParserException {
    buf.fixLineTerminators(0, buf.length());
    
    Parser jparser = JavaParser.getParser();
    ParserItem jitem = jparser.parse(buf);
    
    if (!jparser.isCompletedParse())
      return false;
    
    // m_thisItem must be assigned before handleFile, which walks it, and init must run first so
    // the new nodes do not mix with the old ones.
    m_thisItem = jitem;
    init();
    handleFile();
    
    return true;
  }
  
  
  public static JavaParserException[] getErrors() {
    Parser jparser = JavaParser.getParser();
    return jparser.getErrors();
  }
  
  
  public static int getStatus() {
    return JavaParser.getParser().getStatus();
  }
  
  
  // private methods
  
  
  // Drops the children of an earlier parse, so a reparse starts from an empty node.
  private void init() {
    while (getHead() != null)
      getHead().remove();
  }
  

  private void handleFile() {
    // If the root is itself a package, import or type declarations node, it is handled directly.
    // Otherwise only its direct children are dispatched, and anything nested deeper is reached
    // only through those handlers.
    if (!handleItem(m_thisItem)) {
      for (ParserItem child=(ParserItem)m_thisItem.getHead(); child!=null; child=(ParserItem)child.getNext())
        handleItem(child);
    }
  }
  
  
  // 16: import declarations, 17: type declarations, 18: package declaration
  private boolean handleItem(ParserItem item) {
    JavaBaseInfo jbi = null;
    
    switch(item.getType()) {
      case 16:
        handleImportDeclarations(item);
        break;
      case 17:
        handleTypeDeclarations(item);
        break;
      case 18:
        // The package node is widened to cover its comments and appended as a child, which is
        // where getPackage finds it.
        jbi = new JavaPackageInfo(item);
        jbi.expandToComments();
        appendTail(jbi);
        break;
      default:
        return false;
    }
    
    return true;
  }
  
  
  private void handleImportDeclarations(ParserItem item) {
    for (ParserItem child=(ParserItem)item.getHead(); child!=null; child=(ParserItem)child.getNext()) {
      // make sure we grab just the import declarations 
      if (child.getType() == 19) {
        JavaImportInfo impinfo = new JavaImportInfo(child);
        impinfo.expandToComments();
        appendTail(impinfo);
      }
    }
  }
  
  
  private void handleTypeDeclarations(ParserItem item) {
    for (ParserItem child=(ParserItem)item.getHead(); child!=null; child=(ParserItem)child.getNext()) {
      // 24: class declaration, 50: interface declaration
      switch (child.getType()) {
        // Class (24) and interface (50) declarations both become JavaClassInfo, and
        // setInnerClassNames runs before the node is appended. Any other child type is skipped.
        case 24:
        case 50:
          JavaClassInfo jci = new JavaClassInfo(child);
          jci.setInnerClassNames();
          appendTail(jci);
          break;
      }
    }
  }
  
  
  void print(int indent_level) {
    System.out.println(Misc.getIndent(indent_level) + "JavaFileInfo: ");
    
    if (getPackage() != null) {
      JavaBaseInfo jbi = getPackage();
      System.out.println(Misc.getIndent(indent_level+1) + "Package: ");
      jbi.print(indent_level+2);
    }
    else
      System.out.println(Misc.getIndent(indent_level+1) + "Package insert position: " + getPackageInsertPos());
    
    if (getImports().length > 0) {
      System.out.println(Misc.getIndent(indent_level+1) + "Imports: ");
      JavaImportInfo[] imps = getImports();
      for (int i=0; i<imps.length; i++)
        imps[i].print(indent_level+2);
    }
    else
      System.out.println(Misc.getIndent(indent_level+1) + "Imports insert position: " + getImportsInsertPos());
    
    if (getClasses() != null) {
      System.out.println(Misc.getIndent(indent_level+1) + "Classes: ");
      JavaClassInfo[] cinf = getClasses();
      for (int i=0; i<cinf.length; i++)
        cinf[i].print(indent_level+2);
    }
    
    super.print(indent_level+1);
  }

  
  /**
   * Reads the file named by argv[0] with one read call sized from file.length(). When the status
   * is below -2 it prints the parser status and each collected error, then prints the tree if
   * parsing completed. It always ends with System.exit(0), even after a caught exception.
   */
  public static final void main(String[] argv) {
    try {
      File file = new File(argv[0]);
      InputStreamReader reader = new FileReader(file);
      int length = (int)file.length();
      char[] cbuf = new char[length];
      reader.read(cbuf, 0, length);
      reader.close();
    
      String fileStr = new String(cbuf);

      AgoEditBuffer buf = new AgoEditBuffer(fileStr);
      Parser jparser = JavaParser.getParser();
      JavaFileInfo jfi = parse(buf);

      if (jparser.getStatus() < -2) {
        System.out.println("Parser status: " + jparser.getStatusString());

        JavaParserException[] exceptions = jparser.getErrors();

        if (exceptions.length > 0) {
          for (int i=0; i<exceptions.length; i++) {
            JavaParserException jpe = exceptions[i];
            System.out.println("JavaParserException(" + jpe.getLineNum() + "): " + jpe.getMessage());
          }
        }
      }
  
      if (jfi != null) {
        jfi.print(0);
      }
      else
        System.out.println("Unable to parse input!  Parser status: " + jparser.getStatusString());
    }
    catch(JavaParserException e) {
      System.out.println("JavaParserException(" + e.getLineNum() + "): " + e.getMessage());
      System.out.println("Parser status: " + JavaParser.getParser().getStatusString());
    }
    catch(Exception e) {
      e.printStackTrace();
    }
 
    System.exit(0);
  }
  
  /**
   * Each field stays null until the first lookup that needs it, then holds the loaded Class for
   * every later call.
   */
  static Class packageInfoClass;
  static Class importInfoClass;
  static Class classInfoClass;

  /**
   * Converts the checked ClassNotFoundException into the unchecked NoClassDefFoundError, so the
   * lookup expressions can be used inline without declaring it.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
