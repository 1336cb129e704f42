/*
 * Renders an HTML table in which one row of blocks is repeated once for each data row, with an
 * optional header row of blocks before it. The table is driven by a row cursor, either the
 * built-in AgpData created in the constructor or an external provider passed to setDataProvider.
 * m_dataRowOffset counts how far the cursor has moved past the first row shown on the page;
 * setDataRowOffset steps the cursor back and forth against that count. Once per page,
 * notifyPageLoaded sets up the data source, the scroll helper and the registry of controls. On
 * each request, generateContainerBeginHTML resets the counters, nextBlock hands out blocks and
 * moves the cursor, the two block methods track row and column, and generateContainerEndHTML
 * closes the table. Posted values with a row prefix move the cursor to that row and are forwarded
 * to the page, and their submit processors are replayed later through notifySubmit.
 */
package com.syrorio.shr.page;

import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoTooManyRowsException;
import com.syrorio.rt.util.AgoTransientSystemException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.TableDataStore;
import com.syrorio.rt.util.TableDataStoreUser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** A container that repeats its blocks for each row of a data set. The view remembers the pointer to the data set and is responsible for moving the cursor on the data set when the next page is fetched.
*/


public class AgpViewPanel extends com.syrorio.shr.page.AgpContainer implements com.syrorio.rt.util.TableDataStoreUser, com.syrorio.rt.util.AgiRowCursor, com.syrorio.rt.util.AgiRowSetManager, com.syrorio.rt.event.AgiRowSetListener, com.syrorio.shr.page.AgiPageSubmitProcessor, javax.servlet.Servlet {

  static final long serialVersionUID = 7193741960942537978L;
  final static int FIRSTCOLUMN = 0;

  final static int DEFAULT_PAGEROWCOUNT = 1000;
  final static int DEFAULT_ROWHEIGHT = 22;
  private transient javax.servlet.ServletConfig m_servletconfig;

  //
  // images for the built-in scroll bar
  //

  private static transient long m_imagedate = new java.util.GregorianCalendar(1998,9,23).getTime().getTime();
  /**
   * Scroll bar image bytes, loaded on first use by getImage and shared by every instance because
   * the fields are static.
   */
  private static transient byte g_scrollUp[];
  private static transient byte g_scrollDn[];
  private static transient byte g_scrollThumb[];

  /**
   * Created lazily by the first addAgiRowCursorListener call; fireCursorChanged skips it while it
   * is null.
   */
  private transient com.syrorio.rt.event.AgoRowCursorSupport m_rcsupport;
  private transient java.util.Vector m_viewListeners;

  /**
   * Block row being generated: 0 is the header row and 1 is the row repeated per data row;
   * nextBlock and generateBlockEndHTML move it through 2 and 3 on the way back to 1.
   */
  transient int m_CurrentRow;
  transient int m_CurrentColumn;

  transient com.syrorio.rt.util.AgiRowCursor m_dataRow;
  /**
   * Set by rowPreDelete and read and cleared by rowDeleted, telling it whether a neighbouring row
   * is still there to refresh around.
   */
  transient boolean m_newRowAvailable;

  transient int m_dataRowOffset;  // 0 based index of the data row that is referenced by this view

  transient String m_name;

  //
  // scrolling field definitions
  //

  transient int m_CurrentIndex;

  /**
   * Recomputed from properties on page load and on every request; scrolling needs both $SCROLLING
   * and $LIMITROWCOUNT to be set.
   */
  transient boolean m_ScrollingEnabled = false;
  transient boolean m_RowSelectionEnabled = false;

  transient boolean m_SmoothScrolling = false;
  /**
   * Rows kept from the previous page when scrollUpPage or scrollDownPage moves by a page; the step
   * is the page row limit minus this count.
   */
  transient int m_OverlapRowCount;

  transient com.syrorio.shr.page.AgpScrollHelper m_ScrollHelper;

  transient int m_GenerateColumnCount;

  transient String m_WidthString, m_HeightString;
  /**
   * m_SelectedDataRow is compared by isSelectedRow with m_FirstVisibleDataRow plus the index of
   * the repeated row being generated.
   */
  transient int m_FirstVisibleDataRow, m_SelectedDataRow;
  transient int m_Width, m_Height, m_TotalWidth, m_ScrollWidth;

  /**
   * True while the cursor is the AgpData built in the constructor; setDataProvider clears it, and
   * many methods act only when it is true.
   */
  transient boolean m_internalDataSource;
  /**
   * Whether the cursor is on a real row; property reads and writes return null or false while it
   * is false, and nextBlock stops producing repeated rows.
   */
  transient boolean m_validDataRow;

  transient java.util.Vector m_submitProcessors;
  transient int      m_submitRow;  // row context when notifySubmit() called
  transient AgpViewPanel m_ParentView;

  /**
   * Maps each markable control to a Vector of the row offsets for which markControl was called;
   * cleared at the end of every table.
   */
  transient java.util.Hashtable m_MarkedControls;
  /**
   * Controls registered by initControls (nested views and check buttons) that get a null post for
   * each row in which they were not marked.
   */
  transient java.util.Vector    m_MarkableControls;

  /**
   * Maps a radio group name to the first radio button found with that name; generateBlockBeginHTML
   * calls beginRequest on each group at the start of every table row.
   */
  private transient java.util.HashMap m_HashRBGroups;

  private transient AgpTag m_trTag;  // cached <TR> tag for HTML generation

  public static final String NAME_PREFIX = "Column";

  //
  // HTML generation members
  //

  transient boolean m_generatedHTML;
  /**
   * Copied from m_generatedHTML at request end, so the next request's posts are handled only if
   * this view rendered HTML on the request before.
   */
  transient boolean m_generatedHTMLPreviously;

  /**
   * Starts on an internal AgpData cursor that uses this view as its query navigator, and registers
   * this view for its row set events.
   */
  public AgpViewPanel() {
    m_dataRow = new com.syrorio.shr.page.AgpData();
    ((com.syrorio.rt.util.AgoData)m_dataRow).setQueryNavigator(this);
    m_internalDataSource = true;
    m_dataRowOffset = 0;
    listenTo(m_dataRow);
  }

  /**
   * Adds a listener at most once; the Vector is created on first use.
   */
  public void addAgiHTMLViewListener(AgiHTMLViewListener listener) {
    if (m_viewListeners == null) {
      m_viewListeners = new java.util.Vector();
    }
    if (!m_viewListeners.contains(listener)) {
      m_viewListeners.addElement(listener);
    }
  }

  @Override
  public void addAgiRowCursorListener(com.syrorio.rt.event.AgiRowCursorListener rcl) {
    if (m_rcsupport == null) {
      m_rcsupport = new com.syrorio.rt.event.AgoRowCursorSupport(this);
    }
    m_rcsupport.addRowCursorListener(rcl);
  }

  @Override
  public void addBlock( final AgpBlock block) {
      super.addBlock( block);
  }

  /**
   * m_MarkableControls is created by initControls, so this must not be called before
   * notifyPageLoaded.
   */
  void addMarkableControl(AgiPageControl control) {
    m_MarkableControls.addElement(control);
  }

  /**
   * Always false; the rows of the view come from the cursor, not from child nodes.
   */
  @Override
  public boolean allowsChildren() {
    return false;
  }

  @Override
  public void appendChild() {
  }

  /**
   * Closes the built-in data object if the cursor is one; any exception from close is ignored.
   */
  public void cleanup() {
    if (m_dataRow instanceof com.syrorio.rt.util.AgoData) {
      try {
        ((com.syrorio.rt.util.AgoData) m_dataRow).close();
      }
      catch (Exception e) {
        // noop
      }
    }
  }

  /**
   * Forwards to the cursor when it manages a row set; with any other cursor nothing happens.
   */
  @Override
  public void clearRows() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException {
    if (m_dataRow instanceof com.syrorio.rt.util.AgiRowSetManager) {
      try {
        ((com.syrorio.rt.util.AgiRowSetManager) m_dataRow).clearRows();
      }
      catch (Exception e) {
        throw e;
      }
    }
  }

  /**
   * Copies the cursor, so the result reflects the row at the current offset rather than the first
   * row of the page.
   */
  @Override
  public com.syrorio.rt.util.AgiRowCursor copy() {
    return m_dataRow.copy();
  }

  @Override
  public void dataReceivedAsync(com.syrorio.rt.event.AgoEvent evt) {
  }

  @Override
  public void dataReloaded(com.syrorio.rt.event.AgoEvent evt) {
  }

  @Override
  public void delete() {
  }

  @Override
  public void destroy() {
  }

  /**
   * Serves a scroll bar image. The last character of the path info selects it: 'U' for up, 'T' for
   * the thumb, and any other character for down.
   */
  public synchronized void doService(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException {

    response.setHeader("pragma", "");
    response.setHeader("cache-control", "");

    // getDateHeader returns -1 when the header is absent, which is below m_imagedate, so a first
    // request always gets the image bytes.
    long user_agent_time = request.getDateHeader("if-modified-since");

    if (user_agent_time >= m_imagedate) {
      response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
      return;
    }

    String pinfo = request.getPathInfo();

    response.setContentType("image/jpeg");
    OutputStream out = response.getOutputStream();
    // The path info must be non-null and non-empty, since its last character is read without a
    // check.
    int len = pinfo.length();
    int ch = pinfo.charAt(len-1);
    out.write(getImage( (char) ch));

    response.setDateHeader("last-modified", m_imagedate);
    response.setStatus(HttpServletResponse.SC_OK);
  }

  /**
   * Probes whether a full page of rows follows the current row. With a limit of 10 it tries 9
   * gotoNext calls and returns false if the cursor runs out or throws first. It then issues 9
   * gotoPrevious calls and ignores any that fail.
   */
  private boolean fillPage() {

    boolean result = true;
    int rows_to_scroll = getPageRowLimit();
    rows_to_scroll--;
    for (int i = 0; i < rows_to_scroll; i++) {
      try {
        if (m_dataRow.gotoNext()) {
          m_validDataRow = true;
        }
        else {
          result = false;
          break;
        }
      }
      catch (Exception e) {
        result = false;
        break;
      }
    }
    // The step-back count is the same limit minus one as the forward loop, whatever number of
    // forward moves succeeded.
    rows_to_scroll = getPageRowLimit();
    rows_to_scroll--;
    for (int k = 0; k < rows_to_scroll; k++) {
      try {
        m_dataRow.gotoPrevious();
      }
      catch (Exception e) {
        // noop
      }
    }
    return result;
  }

  /**
   * Internal cursors notify their own listeners; an external cursor is announced through the page
   * data manager, but only when ifNonInternal is true.
   */
  private void fireCursorChanged(boolean ifNonInternal) {
    if (m_internalDataSource) {
      if (m_rcsupport != null) {
        m_rcsupport.fireCursorChanged();
      }
    }
    else if (ifNonInternal) {
      m_Page.agDataMgr.simulateCursorChanged(m_dataRow);
    }
  }

  /**
   * Sends the cached <TR> tag to every view listener; any listener exception is wrapped in
   * AgoPageWrapperException, which stops the loop.
   */
  private void fireRowGenerateBegin() throws ServletException {
    if (m_viewListeners != null) {
      int count = m_viewListeners.size();
      if (count > 0) {
        com.syrorio.rt.event.AgoEvent event = new com.syrorio.rt.event.AgoEvent(this, m_trTag);

        for (int i = 0; i < count;i++) {
          AgiHTMLViewListener listener = (AgiHTMLViewListener)m_viewListeners.elementAt(i);
          try {
            listener.rowGenerateBegin(event);
          }
          catch(Exception ex) {
            throw new AgoPageWrapperException(ex);
          }
        }
      }
    }
  }

  /**
   * Forwards to the cursor only when it is a table data store user; with any other cursor the
   * exception is dropped.
   */
  @Override
  public void fixupTableDataStoreException(Exception e) {
    if (m_dataRow instanceof com.syrorio.rt.util.TableDataStoreUser) {
      ((com.syrorio.rt.util.TableDataStoreUser)m_dataRow).fixupTableDataStoreException(e);
    }
  }

  /***
    Generate HTML for a block.

    @return namespace for content of the block
  */
  @Override
  public String generateBlockBeginHTML(AgpBlock block, String master_namespace, String container_namespace, PrintWriter writer) throws IOException, ServletException {

    // Work done once per table row, when the first cell of a block row starts.
    if (m_CurrentColumn == FIRSTCOLUMN) {

      // we don't use m_Page.generateHTML because we need to write out
      // a different namespace prefix for every row.

      if (m_CurrentRow == 1) {
        // m_CurrentRow returns to 1 for each data row, so listeners hear rowGenerateBegin once per
        // repeated row, not once for the header.
        fireRowGenerateBegin();
      }
      // The shared <TR> tag is written here, not through the page, so that each row can get its
      // own namespace prefix.
      m_trTag.generateHTML(master_namespace, writer);
      // Radio groups are restarted on each table row, so that every repeated row forms a separate
      // group.
      if (m_HashRBGroups != null) {
        java.util.Iterator rbIter = m_HashRBGroups.values().iterator();
        while (rbIter.hasNext()) {
          AgpButtonRadio rb = (AgpButtonRadio)rbIter.next();
          rb.getGroup().beginRequest();
        }
      }
    }

    // Highlighting needs isSelectedRow and m_RowSelectionEnabled; both setup methods set the flag
    // to false, and nothing else shown sets it.
    if (isSelectedRow() && m_RowSelectionEnabled) {

      // highlight the selected row

      String bgcolor = (String) block.getProperty("BGCOLOR"); // save any bgcolor
      // BGCOLOR is set on the block itself, which is shared by every row, so the old value is put
      // back (or the property removed) after generation to keep later rows from being highlighted.
      block.setProperty("BGCOLOR", "LIGHTSKYBLUE");
      block.generateHTML(master_namespace, writer);
      if (bgcolor != null) {
        block.setProperty("BGCOLOR", bgcolor);
      }
      else {
        block.removeProperty("BGCOLOR");
      }
    }
    else {

      // otherwise generate without any changes

      block.generateHTML(master_namespace, writer);
    }

    // Gives each data row its own namespace: a container namespace "V_" at offset 3 gives "V_R3_".
    // handlePostValue later matches posted names that start with "R".
    return container_namespace + "R" + m_dataRowOffset + "_";
  }

  /**
   * Closes one cell and moves to the next column; when the current block row has no more columns
   * it closes the <TR>, resets the column to 0 and moves to the next block row.
   */
  @Override
  public void generateBlockEndHTML(AgpBlock block, String block_namespace, PrintWriter writer) throws IOException {

    writer.write("</TD>");  // close cell of current column
    m_CurrentColumn++;

    AgpBlock nextblock = getBlock(m_CurrentRow, m_CurrentColumn);
    if (nextblock == null ) {  // no more cell, end tr
      writer.write("</TR>");
      m_CurrentColumn = 0;        // prepare for next row
      m_CurrentRow++;
    }
  }

  /***
  Initializations that occur on every page request.

  @param container_namespace the container namespace
  @param writer an object to write to
  @exception ServletException
  @exception java.io.IOException
  */
  @Override
  public void generateContainerBeginHTML(String container_namespace, PrintWriter writer) throws java.io.IOException, ServletException {

    // Properties may change between requests, so the scrolling settings are read again here rather
    // than relying on notifyPageLoaded.
    m_ScrollingEnabled = getEnableScrolling();
    if (!getLimitRowCount()) {
      m_ScrollingEnabled = false;
    }
    m_RowSelectionEnabled = false;
    m_SmoothScrolling = getEnableSmoothScrolling();
    m_OverlapRowCount = getOverlapRowCount();

    // A fresh <TR> tag is created for each request and reused for every row that request writes.
    m_trTag = new AgpTag();
    m_trTag.setTagName("tr");

    m_CurrentIndex = 0;
    m_CurrentRow = 0;
    m_CurrentColumn = 0;
    // Rewinds the cursor to the first row of the page, because the previous generation or post
    // handling may have left it further on.
    setDataRowOffset(0);
    fireCursorChanged(true);

    // The helper is created here only if scrolling was switched on after page load, when
    // notifyPageLoaded did not build it.
    if (m_ScrollingEnabled && m_ScrollHelper == null) {
      m_ScrollHelper = new AgpScrollHelper();
      m_ScrollHelper.setViewWidth(m_Width);
      m_ScrollHelper.setViewHeight(m_Height);
      if (m_SmoothScrolling && AgpScrollHelper.supportsSmoothScrolling(getPage())) {
        m_ScrollHelper.setSmoothScrolling(true);
      }
      m_ScrollHelper.notifyPageLoaded(getPage(), null, null);
    }
    if (m_ScrollingEnabled) {
      // A scroll command recorded by the helper from the previous post moves the cursor before any
      // row is written, so the page shows the new window.
      processScrollCommand();
      m_ScrollHelper.generateBeginHTML( container_namespace, writer);
    }
    generateHTML( container_namespace, writer);
    // Fired again because the generation loop leaves the cursor on a later row, and listeners must
    // see that position.
    fireCursorChanged(true);
    return;
  }

  @Override
  public void generateContainerEndHTML(String namespace, PrintWriter writer) throws java.io.IOException {

    writer.write("</TABLE>");

    //
    // for built-in scrolling the scroll helper writes the scroll bar
    // after the table.
    //

    if (m_ScrollingEnabled) {
      // Only set up when scrolling is on; m_ScrollHelper is not null then, because it was created
      // at page load or in generateContainerBeginHTML.
      m_ScrollHelper.generateEndHTML(namespace, writer);
    }

    // Marks only apply to a single rendering and its post handling, so they are cleared once the
    // table is written.
    unmarkAllControls();
  }

  /***
   Generates a scroller helper function
   */

  @Override
  public void generateFunction(String func, java.io.Writer writer) throws java.io.IOException {
      // Assumes a scroll helper exists; getFunctionNames returns null without one, so no function
      // names are advertised when scrolling is off.
      m_ScrollHelper.generateFunction(func, writer);
  }

  /***
   Container HTML generation.  Controls HTML generation of table, but actual
   controls are written by clients of nextBlock().

   @param namespace the container namespace
   @param writer an object to write to
   @exception ServletException
   @exception java.io.IOException
  */
  @Override
  public void generateHTML(String namespace, PrintWriter writer) throws java.io.IOException, ServletException {

    // Records whether HTML generation is enabled for this request; notifyPageRequestEnd keeps it
    // for the next request's post handling.
    m_generatedHTML = getEnableHTMLGeneration();

      super.generateHTML( namespace, writer);
  }

  /**
   * Builds the control list once, from the blocks of rows 0 and 1, and then returns the cached
   * m_Controls on later calls.
   */
  @Override
  public Vector getControls() {

    java.util.Vector v = new java.util.Vector();

    if (m_Controls.size() > 0) {
      return m_Controls;
    }

    for (int row = 0; row < 2; row++) {

      int colcount = getBlockCount(row);
      for (int i = 0; i < colcount; i++) {
        AgpBlock block = getBlock( row, i);
        java.util.Vector controls = block.getControls();
        int n = controls.size();
        for (int j = 0; j < n; j++) {
          m_Controls.addElement(controls.elementAt(j));
        }
      }
    }
    return m_Controls;
  }

  public com.syrorio.rt.util.AgiRowCursor getCurrentRowCursor() {
    return copy();
  }

  /**
   * Like the other property getters here, reads a stored "$" property, so changes made through the
   * setters take effect on the next request.
   */
  public boolean getEnableScrolling() {
    return getBoolProperty("$SCROLLING");
  }

  public boolean getEnableSmoothScrolling() {
    return getBoolProperty("$SMOOTHSCROLLING");
  }

  @Override
  public String[] getFunctionNames() {
    if (m_ScrollHelper != null) {
      return m_ScrollHelper.getFunctionNames();
    }
    return null;
  }

  /**
   * Each image is loaded on the first request for it and then served from the static cache.
   */
  private byte[] getImage(char imagename) throws java.io.IOException {

    com.syrorio.rt.util.AgoRsrcMgr mgr = com.syrorio.shr.page.PageRsrc.getIC();

    if (imagename == 'U') {
      if (g_scrollUp == null) {
        g_scrollUp = loadRsrc(mgr, "scrollup.jpg");
      }
      return g_scrollUp;
    }
    else if (imagename == 'T') {
      if (g_scrollThumb == null) {
        g_scrollThumb = loadRsrc(mgr, "scrollthumb.jpg");
      }
      return g_scrollThumb;
    }
    else
    {
      if (g_scrollDn == null)
      {
        g_scrollDn = loadRsrc( mgr, "scrolldown.jpg");
      }
      return g_scrollDn;
    }
  }

  public boolean getLimitRowCount() {
    return getBoolProperty("$LIMITROWCOUNT");
  }

  public int getOverlapRowCount() {
    return getIntProperty("$OVERLAPROWCOUNT");
  }

  public int getPageRowCount() {
    return getIntProperty("$PAGEROWCOUNT");
  }

  /**
   * Without a row limit it returns 0xffffff (16,777,215), so the loops that count rows against the
   * limit in effect run until the cursor ends.
   */
  private final int getPageRowLimit() {
    return (!getLimitRowCount()) ? 0xffffff : getPageRowCount();
  }

  /**
   * Set by the enclosing view's initControls when this view is placed in one of its blocks.
   */
  AgpViewPanel getParentView() {
    return m_ParentView;
  }

  @Override
  public String getPrefix() {
    return "View";
  }

  /**
   * Column values come from the cursor's current row; there are none when the cursor is not on a
   * row.
   */
  @Override
  public Object getProperty(int colnum) {
    if (!m_validDataRow) {
      return null;
    }
    return m_dataRow.getProperty( colnum);
  }

  /**
   * Names of the form Column<n> are read as cursor columns: "Column3" reads column 3. A bad suffix
   * such as "ColumnX" gives null and is not passed to the superclass.
   */
  @Override
  public Object getProperty(String name) {
    if (name != null && name.startsWith(NAME_PREFIX)) {
      if (m_validDataRow) {
        try {
          int index = Integer.parseInt(name.substring(NAME_PREFIX.length()));
          return getProperty(index);
        }
        catch (NumberFormatException e) {
          // noop
        }
      }
      return null;
    }
    return super.getProperty(name);
  }

  /**
   * Reports 0 properties even though column names are resolved by getPropertyIndex.
   */
  @Override
  public int getPropertyCount() {
    return 0;
  }

  /**
   * "Column12" gives 12; a name without the prefix, or with a suffix that is not a number, gives
   * -1.
   */
  @Override
  public int getPropertyIndex(String name) {
    if (name != null && name.startsWith(NAME_PREFIX)) {
      try {
        return Integer.parseInt(name.substring(NAME_PREFIX.length()));
      }
      catch (NumberFormatException e) {
        // noop
      }
    }
    return -1;
  }

  /**
   * The inverse of getPropertyIndex: 5 gives "Column5".
   */
  @Override
  public String getPropertyName(int colnum) {
    return new StringBuffer(NAME_PREFIX).append(Integer.toString(colnum)).toString();
  }

  public com.syrorio.rt.util.AgiRowCursor getRootRowCursor() {
    return copy();
  }

  /**
   * Null when there is no cursor; otherwise the cursor's own event producer.
   */
  @Override
  public com.syrorio.rt.util.AgiRowSetEventProducer getRowSetEventProducer() {
    return (m_dataRow == null) ? null : m_dataRow.getRowSetEventProducer();
  }

  @Override
  public javax.servlet.ServletConfig getServletConfig() {
    return m_servletconfig;
  }

  @Override
  public java.lang.String getServletInfo() {
    return m_name;
  }

  /**
   * Null unless the cursor is a table data store user.
   */
  @Override
  public com.syrorio.rt.util.TableDataStore getTableDataStore() {
    if (m_dataRow instanceof com.syrorio.rt.util.TableDataStoreUser) {
      return ((com.syrorio.rt.util.TableDataStoreUser) m_dataRow).getTableDataStore();
    }
    return null;
  }

  @Override
  public java.util.Vector getTableDataStoreChildren() {
    return null;
  }

  @Override
  public java.lang.String getTableDataStoreDatabase() {
    return getPage().getDatabase();
  }

  @Override
  public java.lang.String getTableDataStoreName() {
    return m_name;
  }

  @Override
  public boolean gotoChild() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException {
    return false;
  }

  /**
   * Only rewinds the built-in cursor; the result is always false, as for the other navigation
   * methods below.
   */
  @Override
  public boolean gotoFirst() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException {
    if (m_internalDataSource) {
      m_validDataRow = m_dataRow.gotoFirst();
      m_dataRowOffset = 0;
    }
    return false;
  }

  @Override
  public boolean gotoLast() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException {
    return false;
  }

  @Override
  public boolean gotoNext() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException {
    return false;
  }

  @Override
  public boolean gotoParent() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException {
    return false;
  }

  @Override
  public boolean gotoPrevious() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException {
    return false;
  }

  @Override
  public boolean gotoRoot() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException {
    return false;
  }


  /**
   * Handles a posted name for this view and returns the submit processor the page should call
   * later, if there is one.
   */
  private AgiPageSubmitProcessor handlePostValue(String name, Object value, boolean isarray) throws ServletException, java.io.IOException {

    // Top-level views ignore posts when they did not render HTML on the previous request, since
    // the row namespaces the post refers to were not written.
    if (m_ParentView == null && !m_generatedHTMLPreviously) {
      return null;
    }

    // A null name makes the markable controls handle every row for which they received no post.
    if (name == null) {
      notifyUnmarkedControls();
      return null;
    }

    // handle all the internal controls first

    // selection change?

    if (name.startsWith("I")) {
      // An "I" prefix is a selection change; the row index is encoded in the name.
      processSelectionChange(name, (String)value);
      return null;
    }

    // change to row other than this?

    if (name.startsWith("R")) {

      int row = -1;

      // The text after "R" is turned into a row offset by the page, and the cursor is moved there
      // so the control reads and writes that row.
      row = getPage().getControlIndexByNameSpace( name.substring(1));
      setDataRowOffset(row);
      fireCursorChanged(true);

      // now pass the post to the page.

      int i = name.indexOf('_');
      // The control's own namespace is the text after the first underscore; for "R3_Field" the
      // page is given "Field".
      String control_namespace = name.substring(i + 1);

      com.syrorio.shr.page.AgiPageSubmitProcessor submitProcessor = (isarray) ?
          getPage().notifyPostValues( control_namespace, (String[]) value) :
          getPage().notifyPostValue( control_namespace, (String)value);

      if (submitProcessor != null) {
        // m_submitRow is recorded only when the list is created, so every processor collected
        // during this post is replayed at that first row's offset.
        if (m_submitProcessors == null) {
          m_submitProcessors = new java.util.Vector();
          m_submitRow = row;
        }
        m_submitProcessors.addElement( submitProcessor);
        // Only the first processor makes this view return itself, so the page calls notifySubmit
        // on the view once and the view replays every collected processor.
        if (m_submitProcessors.size() == 1) {
          return this;  // first processor will get notifySubmit
        }
        else {
          return null;
        }
      }
      return null;
    }

    // lastly, pass it to the scroll helper, which ignores it if it's not for it.

    if (m_ScrollHelper != null && m_ScrollHelper.notifyPostValue( name, (String)value)) {
      // Both outcomes return null; the scroll helper uses the value itself and only records a
      // command.
      return null;
    }

    return null;
  }

  public boolean hasChildren() {
    return false;
  }

  /**
   * Throws AgoApplicationException when the cursor does not manage a row set.
   */
  public boolean haveRowsChanged() {
    if (m_dataRow instanceof com.syrorio.rt.util.AgiRowSetManager) {
      return ((com.syrorio.rt.util.AgiRowSetManager) m_dataRow).haveRowsChanged();
    }
    else {
      throw new AgoApplicationException( (String)null );
    }
  }

  @Override
  public void init(javax.servlet.ServletConfig servletconfig) {
    m_servletconfig = servletconfig;
  }

  /**
   * Registers nested views and check buttons with the view that owns their row and collects radio
   * groups. Controls in row 0 belong to the parent view, and row 0 is skipped when there is none;
   * controls in row 1 belong to this view.
   */
  private void initControls() {

    // initialize controls in each column
    boolean keepRBGroups = false;

    // Both collections are replaced, so controls registered on an earlier load are dropped.
    m_MarkableControls = new java.util.Vector();
    m_MarkedControls = new java.util.Hashtable();

    boolean keepRadioGroups = false;

    for (int row = 0; row < 2; row++) {

      // handle setting/clearing of parent view pointers for view panels.

      AgpViewPanel context = null;
      if (row == 0) {
        context = m_ParentView;
        if (m_ParentView == null) {
          continue;
        }
      }
      else {
        context = this;
      }

      // Only rows 0 and 1 are scanned; row 1 holds the controls repeated for each data row.
      int colcount = getBlockCount(row);

      for (int i = 0; i < colcount; i++) {
        com.syrorio.shr.page.AgpBlock block = getBlock(row, i);
        java.util.Vector controls = block.getControls();
        int n = controls.size();
        for (int j = 0; j < n; j++) {
          com.syrorio.shr.page.AgiPageControl control = (com.syrorio.shr.page.AgiPageControl) controls.elementAt(j);

          // A nested control points to its owning view and is added to that view's markable list,
          // so the owner can tell which rows it was posted for.
          if (control instanceof AgpViewPanel) {
            ((AgpViewPanel) control).setParentView(context);
            context.addMarkableControl(control);
          }
          else if (control instanceof AgpButtonCheck) {
            ((AgpButtonCheck) control).setParentView(context);
            context.addMarkableControl(control);
          }

          // handle radio button groups. Distinct groups encountered as processed...keepRBGroups flags whether hash map stays.

          else if (control instanceof com.syrorio.shr.page.AgpButtonRadio) {
            com.syrorio.shr.page.AgpButtonRadio rb = (com.syrorio.shr.page.AgpButtonRadio) control;
            String groupName = rb.getGroupName();
            // A group name already in the map means the group has more than one button, and the
            // map is then kept; the first button stays as the group's entry.
            if (m_HashRBGroups != null && m_HashRBGroups.get(groupName) != null) {
              keepRBGroups = true;
            }
            else {
              if (m_HashRBGroups == null) {
                m_HashRBGroups = new java.util.HashMap();
              }
              m_HashRBGroups.put(groupName, rb);
            }
          }
        }
      }
      // Checked after each row pass: unless a repeated group name was seen by then, the map is
      // reset to null, so groups collected from row 0 alone do not survive into row 1.
      if (!keepRBGroups) {
        m_HashRBGroups = null;
      }
    }
  }

  /**
   * Only the built-in cursor is set up here; an external provider is expected to have been
   * initialised by its owner.
   */
  @Override
  public void initTableDataStore(TableDataStoreUser topLevel, com.syrorio.rt.util.AgiDataSource dataSource, String rowKeyPrefix) throws AgoException {
    if (m_internalDataSource) {
      ((com.syrorio.rt.util.AgoData)m_dataRow).initTableDataStore(topLevel, dataSource, rowKeyPrefix);

      // Initialize the TDS with the AgpPage locale and time zone.
      TableDataStore tds = ((com.syrorio.rt.util.AgoData)m_dataRow).getTableDataStore();
      // Makes value conversion in the data store follow the page's locale and time zone.
      if (tds != null) {
        tds.setConversionLocale(m_Page.getLocale());
        tds.setConversionTimeZoneID(m_Page.getTimeZoneID());
      }
    }
  }

  @Override
  public void insertAfter() {
  }

  @Override
  public void insertBefore() {
  }

  /**
   * Runs the query on the built-in cursor and rewinds to its first row, resetting the offset to
   * match.
   */
  public Serializable invokeQuery(Serializable param) throws Exception {
    if (m_internalDataSource) {
      Serializable r = ((com.syrorio.shr.page.AgpData)m_dataRow).invokeQuery(param);
      m_validDataRow = m_dataRow.gotoFirst();
      m_dataRowOffset = 0;
      return r;
    }
    // An external provider cannot be queried through this view.
    throw new Exception("Arrgggggggh!!!");
  }

  /**
   * True when markControl was called for this control while the cursor was at the current row
   * offset.
   */
  boolean isControlMarked(AgiPageControl control) {
    java.util.Vector v = (java.util.Vector) m_MarkedControls.get(control);
    if (v == null) {
      return false;
    }
    return (v.indexOf( Misc.getInteger( m_dataRowOffset)) != -1);
  }

  /**
   * Selection applies only to the repeated row, and only when its visible index matches the
   * selected data row.
   */
  private boolean isSelectedRow() {
    return m_SelectedDataRow == (m_CurrentIndex + m_FirstVisibleDataRow) && m_CurrentRow == 1;
  }

  /**
   * Built-in data objects take the listener directly; other cursors are reached through their row
   * set event producer.
   */
  private void listenTo(com.syrorio.rt.util.AgiRowCursor rc) {
    if (rc instanceof com.syrorio.rt.util.AgoData) {
      ((com.syrorio.rt.util.AgoData) rc).addAgiRowSetListener(this);
    }
    else {
      rc.getRowSetEventProducer().addAgiRowSetListener(this);
    }
  }

  /**
   * Reads a resource that lives under the resource manager's class base and returns all its bytes;
   * the stream is closed even when reading fails.
   */
  private byte[] loadRsrc(com.syrorio.rt.util.AgoRsrcMgr mgr, String rsrcname) throws java.io.IOException {
    String fullname = new StringBuffer().append(mgr.getClassBase()).append(rsrcname).toString();
    InputStream in = com.syrorio.rt.util.AgoRsrcMgr.getResourceAsStream( getClass().getClassLoader(), fullname);
    try {
      com.syrorio.rt.util.ByteBufferOutputStream bout = new com.syrorio.rt.util.ByteBufferOutputStream( in);
      return bout.toByteArray();
    }
    finally {
      if (in != null) {
        in.close();
      }
    }
  }

  @Override
  public void makePrimaryVersion() {
  }

  /**
   * Records the current row offset for the control; marking the same row twice stores it twice.
   */
  void markControl(com.syrorio.shr.page.AgiPageControl control) {
    java.util.Vector v = (java.util.Vector) m_MarkedControls.get(control);
    if (v == null) {
      v = new java.util.Vector();
      m_MarkedControls.put(control, v);
    }
    v.addElement(Misc.getInteger( m_dataRowOffset));
  }

  /**
   * Returns the next block to render, or null when the table is finished. Row 1 is the repeated
   * row, so it stops at once when the cursor has no valid row.
   */
  @Override
  public com.syrorio.shr.page.AgpBlock nextBlock() {

    if (m_CurrentRow == 1 && !m_validDataRow) {
      return null;
    }
    // Once a repeated row is done, generateBlockEndHTML has set the row to 2 and the column to 0.
    // Both checks below then run in the same call: the row becomes 3 and then 1 again, with the
    // cursor moved to the next data row.
    if (m_CurrentRow == 2 && (m_CurrentColumn == 0)) {
      // don't do anything, take the next column
      m_CurrentRow = 3;
    }
    if (m_CurrentRow == 3 && (m_CurrentColumn == 0)) {
      m_CurrentRow = 1;

      // Stops when the page began without a valid row, before trying to move the cursor.
      if (!m_validDataRow) {
        return null;
      }

      try {
        if (!m_dataRow.gotoNext()) {
          return null;
        }
        // The offset grows only on a successful move, so setDataRowOffset can later step back by
        // exactly this amount.
        m_dataRowOffset++;
      }
      catch (AgoTooManyRowsException e) {
        // Running past the cursor's row limit ends the table quietly; any other error is printed
        // and also ends it.
        return null;
      }
      catch (Exception e) {
        e.printStackTrace();
        return null;
      }

      // Passes false, so an external cursor's move is not announced through the data manager for
      // each row.
      fireCursorChanged(false);

      m_CurrentIndex++;
      // With a page limit of 10 the counter reaches 10 after nine moves, so at most ten repeated
      // rows appear on a page.
      if (m_CurrentIndex == getPageRowLimit()) {
        return null;
      }
    }
    return getBlock(m_CurrentRow, m_CurrentColumn);
  }

  /**
   * Sends a null name and value to each markable control that received no post for the row at the
   * current offset.
   */
  private void notifyCurrentRowUnmarkedControls() throws ServletException, java.io.IOException {
    int n = m_MarkableControls.size();
    for (int i = 0; i < n; i++) {
      AgiPageControl control = (AgiPageControl) m_MarkableControls.elementAt(i);
      if (!isControlMarked(control)) {
        control.notifyPostValue(null, null);
      }
    }
  }

  @Override
  public int notifyPageLoaded(com.syrorio.shr.page.AgpPage page, com.syrorio.shr.http.AgiHttpServletRequest req, com.syrorio.shr.http.AgiHttpServletResponse resp) throws java.io.IOException, ServletException {

    // The built-in data object is wired to the page and named after the view before any query can
    // run.
    int flags = super.notifyPageLoaded( page, req, resp);

    if (m_internalDataSource) {
      ((com.syrorio.shr.page.AgpData)m_dataRow).notifyPageLoaded(page, req, resp);
      ((com.syrorio.rt.util.AgoData)m_dataRow).init( m_name, null, getPage().getDatabase());
    }

    // HEIGHT and WIDTH are kept for the scroll helper; only HEIGHT is removed from the properties.
    m_Height = getIntProperty( "HEIGHT");
    m_Width = getIntProperty( "WIDTH");
    removeProperty("HEIGHT");

    m_ScrollingEnabled = getEnableScrolling();
    if (!getLimitRowCount()) {
      m_ScrollingEnabled = false;
    }
    m_RowSelectionEnabled = false;

    m_SmoothScrolling = getEnableSmoothScrolling();
    // The scroll helper is built only when scrolling is on; the page row limit is required for
    // that.
    if (m_ScrollingEnabled) {
      m_ScrollHelper = new AgpScrollHelper();
      m_ScrollHelper.setViewWidth(m_Width);
      m_ScrollHelper.setViewHeight(m_Height);
      if (m_SmoothScrolling && AgpScrollHelper.supportsSmoothScrolling(page)) {
        m_ScrollHelper.setSmoothScrolling(true);
      }
      m_ScrollHelper.notifyPageLoaded(page, req, resp);
    }

    // Registers nested controls after the blocks are in place, so each control knows the view that
    // owns its row.
    initControls();

    // Adds bits 2 and 4 to the flags returned by the superclass.
    return flags | 4 | 2;
  }

  @Override
  public void notifyPageRequestBegin(com.syrorio.shr.http.AgiHttpServletRequest req, com.syrorio.shr.http.AgiHttpServletResponse resp) throws java.io.IOException, ServletException {

    super.notifyPageRequestBegin( req, resp);
    // Cleared at the start of each request so that m_generatedHTML is true only if generateHTML
    // runs during this request.
    m_generatedHTML = false;
  }

  @Override
  public void notifyPageRequestEnd(com.syrorio.shr.http.AgiHttpServletRequest req, com.syrorio.shr.http.AgiHttpServletResponse resp) throws java.io.IOException, ServletException {

    super.notifyPageRequestEnd( req, resp);
    // Kept for the next request, whose posts handlePostValue accepts only if this request rendered
    // HTML.
    m_generatedHTMLPreviously = m_generatedHTML;
  }

  /**
   * Single and multi-valued posts share handlePostValue; the flag tells it which cast to apply
   * when it forwards the value.
   */
  @Override
  public com.syrorio.shr.page.AgiPageSubmitProcessor notifyPostValue(java.lang.String name, String value) throws ServletException, java.io.IOException {
    return handlePostValue( name, value, false);
  }

  @Override
  public com.syrorio.shr.page.AgiPageSubmitProcessor notifyPostValues(
      java.lang.String name, java.lang.String[] values) throws java.io.IOException, ServletException {
    return handlePostValue( name, values, true);
  }

  /**
   * Moves the cursor back to the row recorded with the first processor, so that processors act on
   * that row, then calls each processor in the order received.
   */
  @Override
  public void notifySubmit() throws com.syrorio.shr.http.AgoServletException {

    if (m_submitProcessors != null) {
      setDataRowOffset(m_submitRow);
      fireCursorChanged(true);
      Enumeration e = m_submitProcessors.elements();
      while (e.hasMoreElements()) {
        AgiPageSubmitProcessor psp = (AgiPageSubmitProcessor) e.nextElement();
        psp.notifySubmit();
      }
      // Cleared so that the next post starts a new list and records a new row.
      m_submitProcessors = null;
    }
  }

  /**
   * Walks every row of the page from offset 0, sending null posts to markable controls not marked
   * for that row, and then rewinds to offset 0.
   */
  private void notifyUnmarkedControls() throws ServletException, java.io.IOException {
    if (m_MarkableControls.size() == 0) {
      return; // nothing below us to worry about
    }

    setDataRowOffset(0);
    fireCursorChanged(true);

    // Bounded by the page row limit and stopped early when the cursor runs out or throws.
    while (m_dataRowOffset < getPageRowLimit()) {
      notifyCurrentRowUnmarkedControls();
      try {
        if (m_dataRow.gotoNext()) {
          m_dataRowOffset++;
          fireCursorChanged(false);
        }
        else {
          break;
        }
      }
      catch (Exception e) {
        break;
      }
    }
    setDataRowOffset(0);
    fireCursorChanged(true);
  }

  /***
   See if there are any scroller or push button events and correctly process them.
   */
  private void processScrollCommand() {
    // The helper records 1 for up and 2 for down. The command is reset before scrolling, so a
    // failed scroll is not repeated on the next request, and its exceptions are ignored.
    if (m_ScrollHelper.m_LastCommand == 1) {
      m_ScrollHelper.m_LastCommand = 0;
      try {
        scrollUpPage();
      }
      catch (Exception e) {
        // noop
      }
    }
    else if (m_ScrollHelper.m_LastCommand == 2) {
      m_ScrollHelper.m_LastCommand = 0;
      try {
        scrollDownPage();
      }
      catch (Exception e) {
        // noop
      }
    }
  }

  /**
   * Takes the row index between the leading "I" and the last two characters: "I7ab" selects the
   * row 7 below the first visible one.
   */
  private void processSelectionChange(String name, String value) {

    try {
      String indexstr = name.substring(1, name.length() - 2);
      int newindex = Integer.valueOf(indexstr).intValue();
      m_SelectedDataRow = m_FirstVisibleDataRow + newindex;
    }
    catch (Exception e) {
      // A name that does not parse prints the exception and leaves the selection unchanged.
      e.printStackTrace();
    }
  }

  /**
   * External cursors are rewound after the query so the page starts at their first row; the
   * built-in cursor is not rewound here.
   */
  @Override
  public void query(String query) throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException {
    if (m_dataRow instanceof com.syrorio.rt.util.AgiRowSetManager) {
      ((com.syrorio.rt.util.AgiRowSetManager) m_dataRow).query(query);
      if (!m_internalDataSource) {
        m_validDataRow = m_dataRow.gotoFirst();
        m_dataRowOffset = 0;
      }
    }
    else {
      throw new AgoApplicationException( (String)null);
    }
  }

  /**
   * Same as query(String) but with an order-by clause; fails in the same way when the cursor
   * manages no row set.
   */
  @Override
  public void query(String query, String orderBy) throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException {
    if (m_dataRow instanceof com.syrorio.rt.util.AgiRowSetManager) {
      ((com.syrorio.rt.util.AgiRowSetManager) m_dataRow).query(query, orderBy);
      if (!m_internalDataSource) {
        m_validDataRow = m_dataRow.gotoFirst();
        m_dataRowOffset = 0;
      }
    }
    else {
      throw new AgoApplicationException( (String)null );
    }
  }

  /**
   * Reloads the rows through the cursor and, for an external cursor, rewinds it to the first row
   * as the queries do.
   */
  @Override
  public void refreshRows() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException {
    if (m_dataRow instanceof com.syrorio.rt.util.AgiRowSetManager) {
      ((com.syrorio.rt.util.AgiRowSetManager) m_dataRow).refreshRows();
      if (!m_internalDataSource) {
        m_validDataRow = m_dataRow.gotoFirst();
        m_dataRowOffset = 0;
      }
    }
    else {
      throw new AgoApplicationException( (String)null );
    }
  }

  public void removeAgiHTMLViewListener(AgiHTMLViewListener listener) {
    if (m_viewListeners != null) {
      m_viewListeners.removeElement(listener);
    }
  }

  @Override
  public void removeAgiRowCursorListener(com.syrorio.rt.event.AgiRowCursorListener rcl) {
    if (m_rcsupport != null) {
      m_rcsupport.removeRowCursorListener(rcl);
    }
  }

  @Override
  public void rowDataChanged(com.syrorio.rt.event.AgoPropertyChangeEvent evt) {
  }

  /**
   * Runs after rowPreDelete has moved the cursor. If a neighbouring row was found and scrolling is
   * on, the page is filled again from the current row; otherwise the view jumps to the first row.
   */
  @Override
  public void rowDeleted(com.syrorio.rt.event.AgoEvent evt) {
    try {
      if (m_newRowAvailable) {
        // a new row has moved into the window so just refresh the page
        if (m_ScrollingEnabled) {
          fillPage();
        }
        else {
          scrollToFirstRow();
        }
      }
      else {
        scrollToFirstRow();
      }
    }
    catch (Exception e) {
    }
    finally {
      // Always cleared, so a later delete cannot act on a stale flag.
      m_newRowAvailable = false;
    }
  }

  @Override
  public void rowInserted(com.syrorio.rt.event.AgoEvent evt) {
  }

  /**
   * Rewinds to the first row of the page, then checks whether the row being deleted is that row.
   * If it is, the cursor moves to the next row, or else to the previous one, so it is not left on
   * the deleted row.
   */
  @Override
  public void rowPreDelete(com.syrorio.rt.event.AgoEvent evt) {

    m_newRowAvailable = false;
    com.syrorio.rt.util.AgiRowCursor rc = null;

    Object o = evt.getArgument();
    if (!(o instanceof com.syrorio.rt.util.AgiRowCursor)) {
      return;
    }
    rc = (com.syrorio.rt.util.AgiRowCursor) o;
    setDataRowOffset(0);
    // The cursor is on a different row, so nothing has to move and a row is still in view.
    if (!m_dataRow.equals(rc)) {
      m_newRowAvailable = true;
      return;
    }
    try {
      if (m_dataRow.gotoNext()) {
        m_newRowAvailable = true;
        return;
      }
      if (m_dataRow.gotoPrevious()) {
        m_newRowAvailable = true;
        return;
      }
    }
    catch (Exception e) {
    }
  }

  @Override
  public void rowPreInsert(com.syrorio.rt.event.AgoEvent evt) {
  }

  /**
   * Moves forward by a page less the overlap: with a limit of 10 and an overlap of 2 it moves up
   * to 8 rows. It then probes up to 8 further rows and steps back the same number, so the result
   * says whether a full page still follows.
   */
  public boolean scrollDownPage() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException {

    // advance by a page less the overlap rows

    setDataRowOffset(0);
    int rows_to_scroll = getPageRowLimit() - m_OverlapRowCount;
    int i = 0;
    try {
      for (; i < rows_to_scroll; i++) {
        if (m_dataRow.gotoNext()) {
          m_validDataRow = true;
        }
        else {
          break;
        }
      }
    }
    catch (Exception e) {
    }

    // Counting continues from the new position; the cursor is left where the first loop stopped.
    int down = 0;
    try {
      for (; down < rows_to_scroll; down++) {
        if (!m_dataRow.gotoNext()) {
          break;
        }
      }
    }
    catch (Exception e) {
    }
    for (int j = 0; j < down; j++) {
      try {
        m_dataRow.gotoPrevious();
      }
      catch (Exception e) {
      }
    }
    return (down == rows_to_scroll);
  }

  /**
   * Moves one row forward and returns whether a full page follows, as fillPage works it out.
   */
  public boolean scrollDownRow() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException {
    setDataRowOffset(0);
    try {
      m_validDataRow = m_dataRow.gotoNext();
    }
    catch (AgoTooManyRowsException e) {
    }
    return fillPage();
  }

  /**
   * Resets the offset along with the cursor, so later offset moves start from the first row.
   */
  public boolean scrollToFirstRow() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException {
    m_validDataRow = m_dataRow.gotoFirst();
    m_dataRowOffset = 0;
    return m_validDataRow;
  }

  /**
   * From the last row, fillPage fails on its first forward move and then makes limit-1 moves back.
   * With a limit of 10 and enough rows, the last row is then the tenth row shown.
   */
  public boolean scrollToLastRow() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException {
    m_validDataRow = m_dataRow.gotoLast();
    if (m_validDataRow) {
      fillPage();
    }
    m_dataRowOffset = 0;
    return m_validDataRow;
  }

  /**
   * The reverse of scrollDownPage: moves back by a page less the overlap, then probes that many
   * rows further back and returns forward. The result is true only when a full page remains above.
   */
  public boolean scrollUpPage() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException {

    setDataRowOffset(0);
    int rows_to_scroll = getPageRowLimit() - m_OverlapRowCount;
    int i = 0;
    try {
      for (; i < rows_to_scroll; i++) {
        if (!m_dataRow.gotoPrevious()) {
          break;
        }
      }
    }
    catch (Exception e) {
    }

    int up = 0;
    try {
      for (; up < rows_to_scroll; up++) {
        if (!m_dataRow.gotoPrevious()) {
          break;
        }
      }
    }
    catch (Exception e) {
    }
    for (int j = 0; j < up; j++) {
      try {
        m_dataRow.gotoNext();
      }
      catch (Exception e) {
      }
    }
    return (up == rows_to_scroll);
  }

  /**
   * Moves back one row from the first row of the page and returns whether that succeeded.
   */
  public boolean scrollUpRow() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException {
    setDataRowOffset(0);
    return m_dataRow.gotoPrevious();
  }

  /**
   * Scroll bar requests go to the helper's doService; the helper must already exist.
   */
  @Override
  public synchronized void service(javax.servlet.ServletRequest request, javax.servlet.ServletResponse response) throws javax.servlet.ServletException, java.io.IOException {
    m_ScrollHelper.doService((HttpServletRequest) request, (HttpServletResponse) response);
  }

  @Override
  public void setAutomaticQuery(boolean auto) {
    if (m_internalDataSource) {
      ((com.syrorio.rt.util.AgoData)m_dataRow).setAutomaticQuery(auto);
    }
  }

  /**
   * Swaps in an external cursor. Row set events move from the old cursor to the new one, and the
   * view starts on the provider's first row.
   */
  public void setDataProvider(com.syrorio.rt.util.AgiRowCursor provider) throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException {

    unListenTo(m_dataRow);

    m_dataRow = provider;
    m_internalDataSource = false;
    m_validDataRow = m_dataRow.gotoFirst();
    m_dataRowOffset = 0;
    // The page is told to sort posted parameters, which matters because posted names carry row
    // prefixes that move the cursor.
    m_Page.setSortPostedParameters( true);
    listenTo(m_dataRow);
  }

  /**
   * Moves the cursor to the given offset one row at a time: from offset 3 to 0 it makes three
   * gotoPrevious calls. The boolean results of the moves are not checked, and a thrown exception
   * returns false with the offset counting only the steps completed.
   */
  private boolean setDataRowOffset(int offset) {

    try {
      // For an external cursor, data manager events are muted during the steps and turned back on
      // in finally, even when a step throws.
      if (!m_internalDataSource) {
        m_Page.agDataMgr.setIgnoreEvents(true);
      }

      while (m_dataRowOffset > offset) {
        m_dataRow.gotoPrevious();
        m_dataRowOffset--;
      }

      while (m_dataRowOffset < offset) {
        m_dataRow.gotoNext();
        m_dataRowOffset++;
      }
    }
    catch (Exception e) {
      return false;
    }
    finally {
      if (!m_internalDataSource) {
        m_Page.agDataMgr.setIgnoreEvents(false);
      }
    }
    return true;
  }

  public void setDataSource(String dsoName) {
    if (m_internalDataSource) {
      ((com.syrorio.shr.page.AgpData)m_dataRow).setDataSource(dsoName);
    }
  }

  /**
   * Unlike the other setters, it also updates the field directly, though
   * generateContainerBeginHTML reads the property again on each request.
   */
  public void setEnableScrolling(boolean scrolling) {
    setBoolProperty( "$SCROLLING", scrolling);
    m_ScrollingEnabled = scrolling;
  }

  public void setEnableSmoothScrolling(boolean smooth) {
    setBoolProperty( "$SMOOTHSCROLLING", smooth);
  }

  public void setLimitRowCount(boolean limitrowcount) {
    setBoolProperty( "$LIMITROWCOUNT", limitrowcount);
  }

  public void setName(String name) {
    m_name = name;
  }

  public void setOverlapRowCount(int rowcount) {
    setIntProperty( "$OVERLAPROWCOUNT", rowcount);
  }

  /**
   * Stores the limit and then runs fillPage from the current row; its result is dropped.
   */
  public void setPageRowCount(int rowcount) {
    setIntProperty( "$PAGEROWCOUNT", rowcount);
    fillPage();
  }

  void setParentView(AgpViewPanel view) {
    m_ParentView = view;
  }

  /**
   * Writes go to the cursor's current row and return false when there is no valid row.
   */
  @Override
  public boolean setProperty(int colnum, Object value) {
    if (!m_validDataRow) {
      return false;
    }
    return m_dataRow.setProperty( colnum, value);
  }

  /**
   * Mirrors getProperty(String): Column<n> names write to cursor column n, and a bad suffix
   * returns false without asking the superclass.
   */
  @Override
  public boolean setProperty(String name, Object value) {
    if (name != null && name.startsWith(NAME_PREFIX)) {
      if (m_validDataRow) {
        try {
          int index = Integer.parseInt(name.substring(NAME_PREFIX.length()));
          return setProperty(index, value);
        }
        catch (NumberFormatException e) {
          // noop
        }
      }
      return false;
    }
    return super.setProperty(name, value);
  }

  /**
   * Forwards the query when the cursor is a table data store user and rewinds external cursors;
   * with any other cursor nothing happens.
   */
  @Override
  public void tableDataStoreQuery(String queryString, String orderby) throws com.syrorio.rt.util.AgoSecurityException, com.syrorio.rt.util.AgoTransientSystemException, com.syrorio.rt.util.AgoUnrecoverableSystemException {
    if (m_dataRow instanceof TableDataStoreUser) {
      ((TableDataStoreUser)m_dataRow).tableDataStoreQuery(queryString, orderby);
      if (!m_internalDataSource) {
        m_validDataRow = m_dataRow.gotoFirst();
        m_dataRowOffset = 0;
      }
    }
  }

  /**
   * Must match listenTo, so the listener is removed from the same place it was added.
   */
  private void unListenTo(com.syrorio.rt.util.AgiRowCursor rc) {
    if (rc instanceof com.syrorio.rt.util.AgoData) {
      ((com.syrorio.rt.util.AgoData) rc).removeAgiRowSetListener(this);
    }
    else {
      rc.getRowSetEventProducer().removeAgiRowSetListener(this);
    }
  }

  private void unmarkAllControls() {
    m_MarkedControls.clear();
  }

  /**
   * Saves pending row changes through the cursor; fails with AgoApplicationException when the
   * cursor manages no row set.
   */
  @Override
  public void updateRows() throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException, com.syrorio.rt.util.AgoInvalidDataException, com.syrorio.rt.util.AgoMissingDataException, com.syrorio.rt.util.AgoDataConcurrencyException {
    if (m_dataRow instanceof com.syrorio.rt.util.AgiRowSetManager) {
      ((com.syrorio.rt.util.AgiRowSetManager) m_dataRow).updateRows();
    }
    else {
      throw new com.syrorio.rt.util.AgoApplicationException( (String)null);
    }
  }

  /**
   * Always true, whatever the cursor; getTableDataStore may still return null.
   */
  @Override
  public boolean usingTableDataStore() {
    return true;
  }
}
