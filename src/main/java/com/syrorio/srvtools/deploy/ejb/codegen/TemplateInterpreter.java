package com.syrorio.srvtools.deploy.ejb.codegen;

import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.ByteBufferOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TemplateInterpreter {
  /** The character that designates a variable name in a template. */
  static public final char VARIABLE_CHAR = '#';

  /** The character that designates a keyword call in a template. */
  static public final char KEYWORD_CHAR = '%';

  /** The character that designates a procedure call in a template. */
  static public final char PROCCALL_CHAR = '@';

  /** The character that designates a procedure definition in a template. */
  static public final char PROCDEF_CHAR = '$';

  /** The foreach keyword. */
  static public final String FOREACH= "foreach";

  /** The with keyword. */
  static public final String WITH= "with";

  /** The switch keyword. */
  static public final String SWITCH= "switch";

  /** The case keyword. */
  static public final String CASE= "case";

  /** The if keyword. */
  static public final String IF= "if";

  /** The notif keyword. */
  static public final String NOTIF= "notif";

  /** The else keyword. */
  static public final String ELSE= "else";

  /** The elseif keyword. */
  static public final String ELSEIF= "elseif";

  /** The end keyword. */
  static public final String END= "end";

  /** The endproc keyword. */
  static public final String ENDPROC= "endproc";

  /** The character that is the foreach keyword. */
  static private final int FOREACH_CHAR= (int) 'f';

  /** The character that is the with keyword. */
  static private final int WITH_CHAR= (int) 'w';

  /** The character that is the switch keyword. */
  static private final int SWITCH_CHAR= (int) 's';

  /** The character that is the case keyword. */
  static private final int CASE_CHAR= (int) 'c';

  /** The character that is the if keyword. */
  static private final int IF_CHAR= (int) 'i';

  /** The character that is the notif keyword. */
  static private final int NOTIF_CHAR= (int) 'n';

  /** The character that is the end keyword. */
  static private final int END_CHAR= (int) 'e';

  /** The character that is a single quote. */
  static private final int SINGLEQUOTE_CHAR= (int) '\'';

  /** The character that is a double quote. */
  static private final int DOUBLEQUOTE_CHAR= (int) '\"';

  /** The character that is a backslash. */
  static private final int BACKSLASH_CHAR= (int) '\\';

  /** Used to specify that the current node is the parent of the
   *  node we are setting */
  static private final int PARENT_TO_CHILD= 0;

  /** Used to specify that the current node and node we are setting
   *  are brothers. */
  static private final int SIBLING_TO_SIBLING= 1;

  /** Used to specify that the current node is the child of the node
   *  we are setting. */
  static private final int CHILD_TO_PARENT= 2;

  /** The output stream.  Changes while processing procedure calls. */
  private OutputStream m_output;

  /** The template as a byte array.  This is used for all interpretation. */
  private byte[] m_templateByteArray;

  /** The current node in the tree that we are processing. */
  private WalkupTree m_currentNode;

  /** Our current position in the buffer. */
  private int m_currentPosition;

  /** All currently defined identifiers.  Only valid for the current node. */
  private HashMap m_identifiers;

  /** All the procedures defined currently and their 'stack frames'.
   *  Maps proc name to Object[] {paramName, procStart, procEnd}. */
  private HashMap m_procDefs;

  /** Used to count the number of non-terminated blocks.
   *  Increment at the start of a block and decrement at the end. */
  private int m_blockLevel;

  /** Indicates whether we are in double quotes. */
  private boolean m_inDoubleQuotes;

  /** Indicates that the next character is to be handled as plain text. */
  private boolean m_quoteNext;

  /** Used to minimize array creation. */
  private String[] m_scratchPair;

  private int ifcount=1;

  /** Ctor.  Takes inputs and creates output.
   *  @param output Where to send the output.
   *  @param inputTree A tree-structured properties set that will
   * be used to fill in the template values. */
  public TemplateInterpreter(OutputStream output, WalkupTree inputTree) {
    m_output= output;
    m_identifiers= new HashMap(23);
    m_procDefs= new HashMap(23);
    m_scratchPair= new String[2];
    m_currentPosition= 0;
    // m_currentNode is still null here, so the direction is ignored and this only loads the root's
    // properties as identifiers.
    setCurrentNode(inputTree, PARENT_TO_CHILD);
  }

  /** Increments the block level. */
  private void beginBlock() {
    ++m_blockLevel;
  }

  /** Interpret the template from the current position until the end of
   *  the buffer or until a block-ending keyword is reached.
   */
  private void doIt() {
    final String meth= "doIt(): ";
    // An exception is printed and passed on, ending the whole interpretation.
    try {
      int c= getNextChar();
      for (; c != -1; c= getNextChar()) {
        // if quote escape sequence
        if (m_quoteNext) {
          // A backslash outside double quotes is dropped and the next character is written
          // verbatim, so \# yields a literal #.
          m_quoteNext= false;
          handleText(c);
        }
        // if in double quotes then don't parse anything like '#' or '\'
        else if (m_inDoubleQuotes) {
          // Only a double quote ends the quoted run; #, %, @, $ and backslashes inside it are
          // written as text.
          if (c == DOUBLEQUOTE_CHAR) { // we are going out of quotes
            m_inDoubleQuotes= false;
          }
          handleText(c);
        }
        else {
          switch (c) {
            case DOUBLEQUOTE_CHAR:
              m_inDoubleQuotes= true;
              handleText(c);
              break;
            case BACKSLASH_CHAR:
              m_quoteNext= true;
              break;
            case KEYWORD_CHAR:
              // True means an e-keyword such as %end% closed the block this call was interpreting.
              if (handleKeywordChar()) {
                return;
              }
              break;
            case PROCCALL_CHAR:
              if (handleProcCall()) {
                return;
              }
              break;
            case PROCDEF_CHAR:
              if (handleProcDef()) {
                return;
              }
              break;
            case VARIABLE_CHAR:
              handleVariableChar();
              break;
            case SINGLEQUOTE_CHAR:
              // Passes character literals through without parsing them. The position is already
              // past the opening quote, and getCharAt() tolerates lookahead past the end.
              int pos= getCurrentPosition();
              char c1= getCharAt(pos);
              char c2= getCharAt(pos+1);
              char c3= getCharAt(pos+2);
              // Escaped literal such as '\n': four characters are written and the position moves 3
              // further.
              if ((c1 == BACKSLASH_CHAR) && (c3 == SINGLEQUOTE_CHAR)) {// escape char also
                handleText(c);
                handleText(c1);
                handleText(c2);
                handleText(c3);
                setCurrentPosition(pos+3);
              } else if ((c1 != BACKSLASH_CHAR) && (c2 == SINGLEQUOTE_CHAR)) {
                handleText(c);
                handleText(c1);
                handleText(c2);
                setCurrentPosition(pos+2);
              } else {
                handleText(c);
              }
              break;
            default:
              handleText(c);
          }
        }
      }  // end for
    }
    catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }

  /** Main routine when using this as a stand-alone template engine.
   * @param templateStream The template.
   */
  public boolean doIt(InputStream templateStream) {
    try {
      // The whole template is held in memory because foreach and procedure calls jump back to
      // earlier positions.
      ByteBufferOutputStream bbos= new ByteBufferOutputStream();
      for (int c= templateStream.read(); c!=-1; c= templateStream.read()) {
        bbos.write(c);
      }
      m_templateByteArray= bbos.toByteArray();
      doIt();
      // Unbalanced blocks are only reported; the method still returns true.
      if (m_blockLevel != 0) {
        System.out.println("TemplateInterpreter - unbalanced blocks in file. Extra blocks: "+m_blockLevel);
      }
      return true;
    }
    catch (Exception e) {
      // Template errors passed on from doIt() and failures such as reading the stream both give
      // false.
      e.printStackTrace();
      return false;
    }
  }

  /** Interpret the passed-in string. */
  private void doIt(String doMe) {
    byte[] saved= m_templateByteArray;
    int savedPos= getCurrentPosition();
    m_templateByteArray= doMe.getBytes();
    setCurrentPosition(0);
    doIt();
    m_templateByteArray= saved;
    setCurrentPosition(savedPos);
  }

  /** Prints the current position and the last fifty characters before it. */
  private void dpBufferStuff() {
    System.out.println("curr = "+(m_currentPosition)+", max = "+m_templateByteArray.length);
    System.out.println("last fifty were...");
    // The start is clamped at 0 and printing stops at the buffer end.
    for (int i=Math.max(0, m_currentPosition-50); ((i < m_currentPosition) && (i < m_templateByteArray.length)); i++) {
      System.out.print((char) m_templateByteArray[i]);
    }
        System.out.println();
  }

  private void dpChar(int i) {
    int c= m_templateByteArray[i];
    if ((c == 13) || (c == 10)) {
      System.out.print(c);
    } else {
      System.out.print((char) c);
    }
  }

  /** Decrements the block level. */
  private void endBlock() {
    // The level never drops below zero.
    if (m_blockLevel > 0) {
      --m_blockLevel;
    }
  }

  /** Get the character at this position. */
  private char getCharAt(int p) {
    // Out-of-range lookahead returns 65535 instead of throwing; that value matches none of the
    // marker characters.
    if ((p<0) || (p>= m_templateByteArray.length)) {
      return (char) 65535;
    }
    return (char) m_templateByteArray[p];
  }

  private int getCurrentPosition() {
    return m_currentPosition;
  }

  /** Return the first character in the file.  */
  private int getFirstChar() {
    return (int) m_templateByteArray[0];
  }

  /** Get the identifier.  Return null if it is not defined. */
  private String getIdentifier(String name) {
    return (String) m_identifiers.get(name);
  }

  /** Convenience wrapper to always get that next character. */
  private int getNextChar() {
    // Returns -1 past the end of the buffer, which every loop treats as end of input.
    if (m_currentPosition >= m_templateByteArray.length) {
      return -1;
    }
    return (int) m_templateByteArray[m_currentPosition++];
  }

  /** Get the next character that is NOT whitespace. */
  private int getNextCharNWS() {
    int c= getNextChar();
    // This lets whitespace separate blocks, such as between %end% and %else% or between cases.
    while ((c != -1) && Character.isWhitespace((char) c)) {
      c= getNextChar();
    }
    return c;
  }

  /** Return the currently-used output stream. */
  private OutputStream getOutputStream() {
    return m_output;
  }

  /** Get the next keyword/name pair from the stream, organized
   *  as the args in the second arg. We make this a common function
   *  and allow delim to be overloaded in order to handle both keyword
   *  and procedure calls.
   *  Throws on a blank or unterminated keyword.
   */
  private void getPair(String[] pair, int delim) throws AgoException {
    final String meth= "getPair(): ";
    try {
      pair[0]= null;
      pair[1]= null;

      // Example: "foreach item%" gives {"foreach","item"}, and "end%" gives {"end", null}.
      int c= getNextChar();
      if ((c == delim)) {
        throw new AgoException("Template Interpreter, template error: blank keyword or procedure call.  ");
      }

      // get the keyword
      StringBuffer buff= new StringBuffer();
      // The keyword ends at the first space; everything after it up to the delimiter is the
      // argument.
      while ((c != ' ') && (c != delim) && (c != -1)) {
        buff.append((char) c);
        c= getNextChar();
      }
      pair[0]= buff.toString();
      if (c == delim) { // keyword is done
        return;
      }

      // if we had a space before our delimiter go gather the argument
      StringBuffer argBuff= new StringBuffer();
      c= getNextChar();
      while ((c != delim) && (c != -1)) {
        argBuff.append((char) c);
        c= getNextChar();
      }
      if (c == -1) {
        throw new AgoException("Template Interpreter, template error: unterminated keyword or procedure call: "+pair[0]);
      }
      // An empty argument, as in "%case %", is stored as null.
      pair[1]= ((argBuff==null) || (argBuff.length()==0)) ? null : argBuff.toString();
    }
    catch (Exception e) {
      // Every failure, including runtime ones, leaves as an AgoException carrying only the
      // message.
      throw new AgoException(e.getMessage());
    }
  }

  /** Handle the foreach case.
   *  We walk through all the children that have the passed-in name,
   *  interpreting the block once for each of them.
   *  If there are no nodes to foreach through then skip to the end
   *  of the block and continue.
   */
  private void handleForeach(String arg) throws AgoException {
    beginBlock();
    // find all the children
    List children= m_currentNode.findChildren(arg);
    int nChildren= children.size();

    // save the place in the buffer to return to
    int bufpos= getCurrentPosition();
    WalkupTree node= m_currentNode;
    if (nChildren == 0) {
      skipToBlockEnd();
    }
    for (int i=0; i<nChildren; ++i) {
      WalkupTree childTree= (WalkupTree) children.get(i);
      // go forward to child
      if (i == 0) {
        // The first child's identifiers are layered over the parent's, and each later one replaces
        // the previous sibling's.
        setCurrentNode(childTree, PARENT_TO_CHILD);
      } else {
        setCurrentNode(childTree, SIBLING_TO_SIBLING);
      }
      setCurrentPosition(bufpos);
      // Each pass stops at the block's %end%, leaving the position just past it.
      doIt();
    }
    // come back to the place where we started.
    if (nChildren > 0) {
      setCurrentNode(node, CHILD_TO_PARENT);
    }
    endBlock();
  }

  /** Handle the if case.
   *  If the given property name exists in the current tree then process the
   *  block, otherwise jump to the appropriate else or end.
   */
  private void handleIf(String propName) throws AgoException {
    final String meth= "handleIf(): ";

    // Expected form is %if a%...%end% %elseif b%...%end% %else%...%end%. The %else% block is
    // mandatory.
    beginBlock();
    boolean done= false;
    if (getIdentifier(propName) != null) {
      done= true;
      doIt();
      endBlock();
    } else {
      skipToBlockEnd();
    }

    int c= getNextCharNWS();
    if (c != KEYWORD_CHAR) {
      throw new AgoException("Template Interpreter: looking for keyword in IF statement");
    }
    getPair(m_scratchPair, KEYWORD_CHAR);
    while (ELSEIF.equals(m_scratchPair[0])) {
      // guarantees only one will be read.
      beginBlock();
      // Once a branch has run, every later branch is only skipped.
      if ((done== false) && (getIdentifier(m_scratchPair[1]) != null)) {
        done= true;
        doIt();
        endBlock();
      } else {
        skipToBlockEnd();
      }
      // we want to pick up the ELSE or ELSIF
      if (getNextCharNWS() != KEYWORD_CHAR) {
        throw new AgoException("Template Interpreter: Badly Formatted IF");
      }
      getPair(m_scratchPair, KEYWORD_CHAR);
    }
    if (ELSE.equals(m_scratchPair[0])== false) {
      throw new AgoException("Template Interpreter: no ELSE for IF. ("
                              +m_scratchPair[0]+") at "+m_currentPosition);
    } else {
      // have finished the elseifs so now look in the else block
      beginBlock();
      if (done==true) {
        skipToBlockEnd();
      } else {
        doIt();
        endBlock();
      }
    }
  }

  /** Handles the character that designates a keyword.
   * @return boolean True if we are ending execution.  False
   * if we should keep going.
   */
  private boolean handleKeywordChar() throws AgoException {
    final String meth= "handleKeywordChar(): ";
    String[] kwPair= new String[2];
    getPair(kwPair, KEYWORD_CHAR);
    char initial= kwPair[0].charAt(0); // keywords are told apart by their first letter
    String arg= kwPair[1];
    // Only the first letter is compared, so else, elseif and endproc end the block just as end
    // does. A %case% met here throws, because switch reads its own cases.
    switch (initial) {
      case FOREACH_CHAR:
         handleForeach(arg);
         break;
      case SWITCH_CHAR:
         handleSwitch(arg);
         break;
      case IF_CHAR:
        handleIf(arg);
         break;
      case NOTIF_CHAR:
        handleNotif(arg);
        break;
      case WITH_CHAR:
         handleWith(arg);
         break;
      case END_CHAR:
         return true;
      default:
         throw new AgoException("Template Interpreter, input error: unrecognized keyword at character position: "+m_currentPosition);
   }
   return false;
  }

  /** Handle the notif case.
   *  If the given property name does NOT exist in the current tree then
   *  process the block, otherwise skip to the end of the block.
   */
  private void handleNotif(String propName) throws AgoException {
    // There is no else chain; the block simply ends at its own %end%.
    beginBlock();
    boolean done= false;
    if (getIdentifier(propName) == null) {
      done= true;
      doIt();
      endBlock();
    } else {
      skipToBlockEnd();
    }
  }

  /** Handle the proc call case.
   *  First make the param definition and populate it.  Then get the procedure
   *  info from m_procDefs and interpret it.
   */
  private boolean handleProcCall() throws AgoException {
    OutputStream oldOS= getOutputStream();
    try {
      // Example: "@name arg@" calls procedure name, and "@endproc@" ends the body currently
      // running.
      getPair(m_scratchPair, PROCCALL_CHAR);
      String procname= m_scratchPair[0];
      String arg= m_scratchPair[1];
      String paramval= null;
      if (ENDPROC.equals(m_scratchPair[0])) {
        return true;
      }
      if ((arg != null) && (arg.length() > 0)) {
        // the parameter is itself interpreted, capturing its output
        // as a string. First: capture the original output stream
        ByteArrayOutputStream baos= new ByteArrayOutputStream(32);
        setOutputStream(baos);
        doIt(arg);
        baos.close();
        paramval= baos.toString();
        setOutputStream(oldOS); // put back the original stream
      }
      // populate the given identifier.
      Object[] procInfo= (Object[]) m_procDefs.get(procname);
      String paramname= (String) procInfo[0];
      int startpos= ((Integer) procInfo[1]).intValue();
      int endpos= ((Integer) procInfo[2]).intValue();
      // The parameter identifier holds the captured argument only during the body; its previous
      // value is put back after the body ends.
      String oldParam= replaceIdentifier(paramname, paramval);
      int currentpos= getCurrentPosition();
      setCurrentPosition(startpos);
      beginBlock();
      doIt();
      endBlock();
      setCurrentPosition(currentpos);
      replaceIdentifier(paramname, oldParam);
      return false;
    }
    catch (IOException ioe) {
      return false;
    }
    finally {
      // Restores the caller's stream even when interpreting the argument throws.
      setOutputStream(oldOS);
    }
  }

  /** This allows us to put procedures in-line within the template */
  private boolean handleProcDef() throws AgoException {
    // A definition runs from $name$ to $endproc$ or %end%. Only its start and end positions are
    // stored, and the body runs only when called.
    getPair(m_scratchPair, PROCDEF_CHAR);
    String procName= m_scratchPair[0];
    String paramName= m_scratchPair[1];
    // During a call, reaching $endproc$ ends the body.
    if (procName.equals(ENDPROC)) {
      return true;
    }
    // digest the procedure and store the info.  Do NOT capture
    // the procedure in a string at this point.
    beginBlock();
    int startPos= getCurrentPosition();
    skipToBlockEnd();
    int endPos= getCurrentPosition();
    Object[] procInfo= {paramName, new Integer(startPos), new Integer(endPos)};
    m_procDefs.put(procName, procInfo);
    return false;
  }

  /** Handle a switch statement.  Every case whose value matches the
   *  property value is processed; a default case (one without a value)
   *  is processed only if no case matched before it.  All other cases
   *  are skipped.
   */
  private void handleSwitch(String propName) throws AgoException {
    final String meth= "handleSwitch(): ";

    // Expected form is %switch p% %case a%...%end% ... %case %...%end% %end%. A switch without a
    // valueless default case throws when its closing %end% is read as a case.
    beginBlock();
    String actualVal= getIdentifier(propName);
    // scan until we find a case that matches
    boolean done= false;
    int c= 0;
    boolean defaultReached= false;
    while ((c != -1) && (defaultReached == false)) {
      // find an actual keyword
      c= getNextCharNWS();
      if (c != KEYWORD_CHAR) {
        dpBufferStuff();
        throw new AgoException("TemplateInterpreter: missing CASE in SWITCH: instead char is "+(char) c);
      }
      getPair(m_scratchPair, KEYWORD_CHAR);
      if (CASE.equals(m_scratchPair[0])== false) {
        throw new AgoException("TemplateInterpreter: missing CASE in SWITCH: instead have "+m_scratchPair[0]);
      }
      String caseVal= m_scratchPair[1];
      defaultReached= (caseVal == null);
      // Every case with a matching value runs, not just the first one.
      if (((caseVal != null) && (caseVal.equals(actualVal))) || // match
          ((caseVal == null) && (done== false))) { // default case
        beginBlock();
        doIt();
        done= true;
        endBlock();
      } else {
        // skipToBlockEnd() consumes this case's own %end% and ends the block opened here.
        beginBlock();
        skipToBlockEnd();
      }
    }
    // Skips any cases after the default, then the switch's own %end%.
    skipToBlockEnd();
  }

  /** Handles the text cases.
   * @param c The character to be written.
   */
  private void handleText(int c) throws IOException {
    m_output.write(c);
  }

  /** Handles the variable char and anything inside it. */
  private void handleVariableChar() throws IOException, AgoException {
    StringBuffer varName= new StringBuffer();
    final String meth= "handleVariableChar(): ";
    int c= getNextChar();
    while ((c != VARIABLE_CHAR) && (c != -1)) {
      varName.append((char) c);
      c= getNextChar();
    }
    if (c == -1) {
      throw new AgoException("Template Interpreter, template error: unterminated variable name");
    }
    // An undefined variable writes nothing.
    String value= getIdentifier(varName.toString());
    if (value != null) {
      m_output.write(value.getBytes());
    }
  }

  /** Handle the with statement.  Scopes to the first child tree
   * with the given name, if there is one.
   * @param arg The node to scope to.  */
  private void handleWith(String arg) throws AgoException {
    beginBlock();
    // match it up, set identifiers, process.  Leave buffer past end
    WalkupTree parentTree= m_currentNode;
    WalkupTree childTree= m_currentNode.findFirstChild(arg);
    // With no such child, the block runs against the current node, and the later setCurrentNode()
    // is a no-op.
    if (childTree != null) {
      setCurrentNode(childTree, PARENT_TO_CHILD);
    }
    doIt();
    setCurrentNode(parentTree, CHILD_TO_PARENT);
    endBlock();
  }

  /** This is a kludge to allow printing of debug strings when the
   *  output is being captured in a substring.
   */
  private void outputDebugString(String text) {
    try {
      m_output.write(text.getBytes());
    }
    catch (Exception e) {;}
  }

  /** Remove the identifier. */
  private void removeIdentifier(String name) {
    m_identifiers.remove(name);
  }

  /** We can overwrite a property.  Return the prior value.
   *  @return Prior property value, or null.  */
  private String replaceIdentifier(String name, String newval) {
    return (String) m_identifiers.put(name, newval);
  }

  /** Make the given node the current one, replacing the identifiers
   *  of the node we leave with those of the given node. */
  private void setCurrentNode(WalkupTree wt, int direction) {
    // This identity check is what makes leaving a childless with harmless.
    if (wt == m_currentNode) {
      return;
    }
    // we are moving up to the parent or to a sibling wt
    if ((m_currentNode != null) &&
        ((direction == CHILD_TO_PARENT) ||
         (direction == SIBLING_TO_SIBLING))) {
      Collection props= m_currentNode.getAllProperties();
      for (Iterator propIter= props.iterator(); propIter.hasNext(); ) {
        String name= (String) ((Map.Entry) propIter.next()).getKey();
        removeIdentifier(name);
        // An ancestor's value that the node we leave hid shows again.
        for (WalkupTree up= m_currentNode.getParent(); up != null; up= up.getParent()) {
          if (up.getProperty(name) != null) {
            replaceIdentifier(name, up.getProperty(name));
            break;
          }
        }
      }
    }

    // we are going to the node that is wt
    m_currentNode= wt;
    // Going down keeps ancestor identifiers visible except where the child defines the same name.
    Collection props= m_currentNode.getAllProperties();
    for (Iterator propIter= props.iterator(); propIter.hasNext(); ) {
      Map.Entry entry= (Map.Entry) propIter.next();
      replaceIdentifier((String) entry.getKey(), (String) entry.getValue());
    }
  }

  private void setCurrentPosition(int pos) {
    m_currentPosition= pos;
  }

  /** Set the given OutputStream to be the current OS. */
  private void setOutputStream(OutputStream os) {
    m_output= os;
  }

  /** Move to the next block end.  This would be the case for an else,
   *  a case or a end in the middle of a block. */
  private void skipToBlockEnd() throws AgoException {
    final String meth= "skipToBlockEnd(): ";
    // The caller must already have called beginBlock(), because the scan stops once the level
    // falls one below its value on entry. Example: entering at level 2, "%if a% x %end% y %end%"
    // rises to 3, drops to 2, and then stops at 1 after the second %end%.
    int startingLevel= m_blockLevel;
    int startingPos= getCurrentPosition();
    int c= 0;
    c= getNextCharNWS();
    while ((c != -1) && (m_blockLevel != (startingLevel - 1))) {
      // Quoted text is skipped so that markers inside string and character literals are not
      // counted.
      if (c == BACKSLASH_CHAR) {
        getNextChar();
      } else if (c == SINGLEQUOTE_CHAR) {
        skipToSingleQuoteEnd();
      } else if (c == DOUBLEQUOTE_CHAR) {
        skipToQuoteEnd(c);
      } else if ((c == KEYWORD_CHAR) || (c == PROCDEF_CHAR)) { // keyword char
        getPair(m_scratchPair, c);
        if (m_scratchPair[0].equals(END) || m_scratchPair[0].equals(ENDPROC)) {
          endBlock();
          if (m_blockLevel == (startingLevel - 1)) {
            break;
          }
        } else {
          // Any other keyword or definition opens a nested block, so inner blocks are skipped
          // whole.
          beginBlock();
        }
      }
      c= getNextCharNWS();
    }
    if (c == -1) {
      // The position is reset to the block start so the debug dump shows where the block began.
      setCurrentPosition(startingPos);
      dpBufferStuff();
      throw new AgoException("Template Interpreter: unterminated block! Starting position: "+startingPos);
    }
    if (m_blockLevel == (startingLevel - 1)) {
      return;
    }
  }

  /**
   * Stops just after the first closing quote that is not preceded by a backslash; an empty ""
   * returns at once.
   */
  private void skipToQuoteEnd(int quoteChar) {
    int c1= getNextChar();
    if ((c1 == quoteChar) || (c1 == -1)) {
      return;
    }
    int c2= getNextChar();
    while (((c2 != quoteChar) || (c1== BACKSLASH_CHAR)) && (c2 != -1)) {
      c1= c2;
      c2= getNextChar();
    }
  }

  /**
   * Mirrors the single-quote lookahead in doIt() so that skipped literals advance by the same
   * amounts.
   */
  private void skipToSingleQuoteEnd() {
    int pos= getCurrentPosition();
    if (getCharAt(pos) == BACKSLASH_CHAR &&
        getCharAt(pos+2) == SINGLEQUOTE_CHAR) {// we have escape char then skip the next 2 chars and the closing quote
      setCurrentPosition(pos+3);
    } else if (getCharAt(pos) != BACKSLASH_CHAR &&
               getCharAt(pos+1) == SINGLEQUOTE_CHAR) {
      setCurrentPosition(pos+2);
    }
  }
}
