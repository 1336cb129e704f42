package com.syrorio.des.impl.dom;

import com.syrorio.rt.util.AgiMetaData;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.MetaData;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.dom.ElementImpl;

/**
 * AgElement is a sub-class of ElementImpl that keeps the element's source text
 * in an edit buffer and updates it through the mutator functions.
 */
public class AgElement extends ElementImpl {

  /**
   * Holds the element's raw source text. Every mutator edits this buffer first and then calls
   * parse, so the offsets in m_meta match the text again.
   */
  private AgoEditBuffer m_element;
  /**
   * Rebuilt from scratch by every parse call, so a BufPos read from it is valid only until the
   * next edit of m_element.
   */
  private MetaData      m_meta;

  /**
   * The meta property AgXMLElement
   */
  public static final String META_XML_ELEMENT = "AgXMLElement";
  /**
   * The meta property AgXMLName
   */
  public static final String META_XML_NAME    = "AgXMLName";
  /**
   * The meta property AgXMLValue
   */
  public static final String META_XML_VALUE   = "AgXMLValue";
  /**
   * The meta property AgNamePosEnd
   */
  public static final String META_XML_NAMEPOSEND  = "AgNamePosEnd";  // finds end name position
  public static final String META_XMLNAME      = "AgNodeName";

  /**
   * The order matters: findNextWord skips a run of spaces first, then a run of tabs.
   */
  private static char ws[] = { ' ', '\t' };

  /**
   * Where a new attribute is inserted: at " /" if it comes before the first ">", otherwise at the
   * first ">". This keeps the attribute inside the start tag.
   */
  private int attributeInsertPoint;
  /**
   * Length change made by the last mutator, e.g. +5 after inserting five characters.
   * removeAttribute stores a negative value here.
   */
  private int m_lastChange;
  private boolean isSelfEndingTag = false;

  private static boolean DEBUG = false;

  /**
   * Creates an instance of AgElement from the string specified.
   * @param element The string from which to instantiate AgElement.
   */
  public AgElement(String element) {
    super();
    dp("creating AgElement("+element+")");
    m_element = new AgoEditBuffer(element);

    // The owner document must exist before parse runs, because parse adds attributes through the
    // superclass.
    ownerDocument = new DocumentImpl();
    setupDefaultAttributes();
    parse();
  }

  /**
   * Displays debug information.
   */
  public void DEBUGDump(){
    if (DEBUG)
      m_meta.DEBUGDump();
  }

  private static void DEBUGDump(AgiMetaData meta){
    if (DEBUG)
      meta.DEBUGDump();
  }

  /**
   * Gets the position to insert a child element.
   * @return The position to insert a child element.
   */
  public int childInsertPoint(){
    // returns the index position to insert a new child element
    // we only want the element up to the ">" character
    return m_element.indexOf( ">", 0) + 1;
  }

  private static void dp(String s){
    if (DEBUG)
      System.err.println ("AgElement..."+s);
  }

  /**
   * One call skips spaces and then tabs only once, so a space that follows a tab is left. parse
   * keeps calling this until the position stops moving.
   */
  private int findNextWord(int start){
    // is a helper function for parse.
    // skips spaces, then tabs, from start and returns the position reached

    int pos = start;
    for (int i=0;i<ws.length;i++){
      dp("pos ling 223: "+pos);
      while ( ws[i]==m_element.charAt(pos) )
        {dp("m_element.charAt(pos): '"+m_element.charAt(pos)+"'");pos++;}
    }
    // end for (int i=0
    dp("Finding next word from "+start+" at "+pos);
    return pos;
  }

  /**
   * Inserts a string at the specified position.
   * @param s The string to insert.
   * @param location The location in the string to insert the string.
   */
  public void insertString(String s, int location){
    int prevSize = m_element.length();
    m_element.insert(location, s);
    parse();
    // Measured after parse, but parse does not change the buffer length.
    m_lastChange = m_element.length() - prevSize;
  }

  /**
   * Returns the difference, in length, of the current AgElement from its previous state.
   * @return The difference in length.
   */
  public int lastChangeInSize(){
    return m_lastChange;

  }

  /**
   * The length of this element.
   * @return The length of this element.
   */
  public int length(){
  return m_element.length();
  }

  /**
   * Reads the file named by args[0] one char at a time, keeping each as a byte, and dumps the
   * parsed element.
   */
  public static void main(String[] args) {
    try {
      java.io.FileReader fr = new java.io.FileReader(new java.io.File(args[0]));
      byte[] b= new byte[1024];
      int current=fr.read();

      int pos=0;
      b[pos]= (byte)current;
      pos++;
      while( (current=fr.read()) != -1 ){
      	// Grows the array by 1024 once only one free slot remains.
      	if ((pos+1) >= b.length){
      		byte[] temp = new byte[b.length + 1024];
            System.arraycopy(b, 0, temp, 0, b.length);
            b = temp;
      	}
      	b[pos] = (byte)current;
      	pos++;
      }

      String s = new String(b);
      dp("Element to be parsed: "+s);



      AgElement el = new AgElement(s);
      el.DEBUGDump();
    }
    catch (java.io.IOException e) {
      System.err.println("Error reading "+args[0]);
      System.err.println(e.getMessage());
      e.printStackTrace();
    } // end try/catch

  }


  private void parse(){
    // initialize METADATA Buffer positions
    m_meta = new MetaData();
    m_meta.setType(META_XML_ELEMENT);

    // Takes the earlier of the first space and the first tab. A tab at index 0 is not considered.
    int firstWhiteSpace = m_element.indexOf(ws[0], 0);
    int firstTab = m_element.indexOf(ws[1], 0);
    if (firstTab>0){
      firstWhiteSpace = (firstWhiteSpace<firstTab)? firstWhiteSpace: firstTab;
    }
    int firstEnd = m_element.indexOf(">", 0);
    dp("firstEnd: "+firstEnd);

    // Whitespace after the first ">" belongs to content, not to the start tag. For "<a>x y</a>"
    // the space is at 4 and ">" at 2, so the name is "a" and there are no attributes.
    if (firstWhiteSpace == -1 || firstWhiteSpace > firstEnd ){
      // we don't have attributes
      name = m_element.substring(1, firstEnd);
      firstWhiteSpace = -1;
    }else{
      // we have attributes
      name = m_element.substring(1, firstWhiteSpace);
    }
    // Starts at 1 to skip "<". The end is -1 when the start tag has no attributes.
    m_meta.setProperty("Name", new BufPos(1, firstWhiteSpace, name));

    // For "<br />" this gives 3, so new attributes go before the slash.
    if ( (m_element.indexOf(" /", 0)!=-1) && m_element.indexOf(" /", 0)<m_element.indexOf(">", 0) )
        attributeInsertPoint = m_element.indexOf(" /", 0);
    else
        attributeInsertPoint = m_element.indexOf(">", 0);
    dp("attributeInsertPoint: "+attributeInsertPoint);

    // set up a check for the "=\"" delimiter, which signifies an attribute

    int pos=0;
    if ( firstWhiteSpace != -1 ){
      pos = firstWhiteSpace;
      boolean atFirst = true;
      int prevPos = pos;
      // The loop runs on the first pass, then only while findNextWord moves pos.
      while ( ( (pos=findNextWord(pos) )!=prevPos ) || atFirst){
        prevPos = pos;
  	dp("pos: "+pos);
      	atFirst = false;
      	// Reaching "/" or ">" ends the attribute scan.
      	if (m_element.charAt(pos)=='/' || m_element.charAt(pos)=='>')
      	  break;
      	int sep = m_element.indexOf("=\"", pos);
      	if (sep != -1){
      	  super.setAttribute(m_element.substring(pos, sep), m_element.substring(sep+2, m_element.indexOf("\"", sep+2)+1));
      	  // The span runs from the start of the name to just past the closing quote, covering the
      	  // whole name="value". For <e a="xy"> that is 3..9, so it can be replaced or deleted as
      	  // one piece.
      	  m_meta.setProperty(m_element.substring(pos, sep), new BufPos(pos, m_element.indexOf("\"", sep+2)+1, m_element.substring(sep+2, m_element.indexOf("\"", sep+2)+1)));
      	  // Leaves pos just past the closing quote of the value.
      	  pos = m_element.indexOf("\"", sep+2)+1;
      	}
      } // end while ( ( (pos=findNextWord(pos) )!=prevPos)

      // A self-ending tag records no value span, so setNodeValue and splitIfNeeded take their
      // append path.
      if ( m_element.charAt(pos)=='/'){
        // we've got a self-ending node. This is a "value-less" node.
        isSelfEndingTag = true;
        return;
      } else {
        // Span from just after the next "/" to just before the next ">", after pos.
        m_meta.setProperty(META_XML_NAMEPOSEND, new BufPos( m_element.indexOf('/', pos)+1, m_element.indexOf('>', pos)-1, null  ) );
      }
    } // end if ( firstWhiteSpace != -1 )

    // The value is the text between the first ">" and the next "<". It is set only when another
    // "<" follows.
    if (m_element.indexOf("<",pos+1) != -1) {
    	pos = m_element.indexOf(">", 0)+1;
    	dp("m_element.substring("+pos+", "+m_element.indexOf("<",pos)+" )");
    	int endPos = m_element.indexOf("<",pos);
    	String val = m_element.substring(pos, endPos);
    	super.setNodeValue(val);

    	dp("value: "+super.getNodeValue());
    	dp("m_element.charAt(pos): "+m_element.charAt(pos));
    	dp("m_element.charAt(endPos-1):  "+m_element.charAt(endPos-1));
    	// A value of at most one character gets a zero-width span at pos.
    	if (endPos-1 <= pos)
    	  m_meta.setProperty(META_XML_VALUE, new BufPos(pos, pos, val));
    	else
    	  m_meta.setProperty(META_XML_VALUE, new BufPos(pos, endPos, val));

    }
  }

  /**
   * Removes a specified attribute.
   * @param name the name of the attribute to remove.
   */
  public void removeAttribute(String name) {
    // see Element
    super.removeAttribute(name);
    // Only attributes recorded in m_meta change the text. For any other name m_lastChange is 0.
    if (m_meta.getProperty(name) != null){
      BufPos pos = (BufPos)m_meta.getProperty(name);
      m_element.delete(pos.start(), pos.end() - pos.start());
      m_meta.deleteProperty(name);

      parse();

      // Uses the span from before the delete. A span of 3..9 gives -6.
      m_lastChange = -(pos.end()-pos.start());

    } else m_lastChange = 0;
  } // end removeAttribute

  /**
   * Sets the specified attribute to the specified value.
   * @param name the name of the attribute.
   * @param value The value to set as the attribute value.
   */
  public void setAttribute(String name, String value) {
    dp("setAttribute("+name+", "+value+")");
    super.setAttribute(name, value);
    int prevSize = m_element.length();
    // An existing attribute has its whole name="value" span replaced. A new one is inserted with a
    // leading space at attributeInsertPoint.
    if (m_meta.getProperty(name) != null){
      BufPos pos = (BufPos)m_meta.getProperty(name);
      dp("m_element.replace("+pos.start()+","+pos.end()+","+name+"=\""+value+"\""+")");
      m_element.replace(pos.start(), pos.end() - pos.start(), name+"=\""+value+"\"" );
      m_meta.setProperty(META_XML_VALUE, new BufPos(pos.start(), pos.start()+value.length(), value));
    } else {
      m_element.insert(attributeInsertPoint, " "+name+"=\""+value+"\"" );

      BufPos pos = new BufPos(attributeInsertPoint, (" "+name+"=\""+value+"\"").length(), value);
      m_meta.setProperty(name, pos);
    } // end if else
    m_lastChange = m_element.length() - prevSize;

    dp("m_element: "+m_element);

    // parse rebuilds m_meta, so the BufPos stored above does not survive.
    parse();
  } // end method: setAttribute

  /**
   * Sets the name of the element.
   * @param name The name of the element.
   */
  public void setNodeName(String name) {
    // Sets the DOM name field directly. The buffer is updated separately below.
    super.name = name;
    int prevSize = m_element.length();
    BufPos pos = (BufPos)m_meta.getProperty(META_XML_NAME);
    // refers to the name of the node, i.e. <node>avalue</node>
    m_element.replace(pos.start(), pos.end() - pos.start(), name );
    m_meta.setProperty(META_XML_NAME, new BufPos(pos.start(), pos.start()+name.length(), name));

    // self ending tags also need the end name position replaced
    if (isSelfEndingTag){
      pos = (BufPos) m_meta.getProperty(META_XML_NAMEPOSEND);
      m_element.replace(pos.start(), pos.end() - pos.start(), name );
      m_meta.setProperty(META_XML_NAMEPOSEND, new BufPos(pos.start(), pos.start()+name.length(), name));
    }

    m_lastChange = m_element.length() - prevSize;
    parse();
  } // end method: setNodeName

  /**
   * Sets the value of the element.
   * @param value The value of the element.
   */
  public void setNodeValue(String value) {
    super.setNodeValue(value);
    int prevSize = m_element.length();
    dp("m_meta.getProperty(META_XML_VALUE): "+m_meta.getProperty(META_XML_VALUE));
    // With a known value span the text is replaced in place. Otherwise the value and a closing tag
    // built from super.name are appended.
    if ((m_meta.getProperty(META_XML_VALUE) != null)){
      BufPos pos = (BufPos)m_meta.getProperty(META_XML_VALUE);
      dp("pos: "+pos);
      m_element.replace(pos.start(), pos.end() - pos.start(), value);
      m_meta.setProperty(META_XML_VALUE, new BufPos(pos.start(), pos.start()+value.length(), value));
    }
    else {

      // complicated! We adding a value to a self-ending tag. self ending tags have indicators which
      // we need to account for
      // i.e. "<node />"
      m_element.replace("/", "");
      BufPos pos = new BufPos(m_element.length(), value.length(), value);
      m_element.append(value+"</"+super.name+">");
      m_meta.setProperty(META_XML_VALUE, pos);
    } // end if/else
    m_lastChange = m_element.length() - prevSize;
    parse();
  } // setNodeValue

  /**
   * Turns an element without a value (i.e. <element />) into an element with an end tag,
   * ready to have a value added.
   * @return true if the element was split, false if it already has a value.
   */
  public boolean splitIfNeeded() {
    int prevSize = m_element.length();
    // Returns without touching the buffer or m_lastChange when a value span exists.
    if (m_meta.getProperty(META_XML_VALUE) != null)
      return false;
    m_element.replace("/", "");
    m_element.append("</"+super.name+">");

    m_lastChange = m_element.length() - prevSize;
    parse();
    return true;
  }

  /**
   * Returns the text of the element.
   * @return The text of the element.
   */
  public String toString(){return m_element.toString();}

  /**
   * Inside AgElement this inner class hides the top-level BufPos of the same name. Start and end
   * are offsets into m_element.
   */
  class BufPos {
    private int m_start, m_end;
    private Object m_value;
    
    BufPos(int start, int end, Object value){
      m_start = start;
      m_end = end;
      m_value = value;
    }
    public int end(){return m_end;}

    public Object getValue(){return m_value;}
  
    public int start(){return m_start;}
    
    public String toString(){return "Buffer position start: "+m_start+" end:"+m_end+" value: "+m_value+".";}
  }
    
} // end class: AgElement
