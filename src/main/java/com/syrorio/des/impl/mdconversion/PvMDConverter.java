package com.syrorio.des.impl.mdconversion;

import com.syrorio.des.impl.desutil.MessageHandler;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.DataSetMDHelper;
import com.syrorio.rt.util.MDHelper;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MethodMDHelper;

import java.io.File;

/**
 * Base class for classes that upgrade MetaData to the current version.
 * Subclasses provide the version specific upgrading through
 * upgradeToCurrentVersion, while this class offers helper methods for
 * renaming events, wrapping event code and reporting the changes made.
 */
public abstract class PvMDConverter {

/**
 * The current message handler.
 */
  protected MessageHandler m_messageHandler;

  /**
   * Reset at the start of each upgrade and set by flagAsChanged. It decides both whether the
   * one-time header message is shown and whether the new version is written back.
   */
  private boolean m_changed;
  /**
   * Read from the MetaData before the subclass runs, so the header message reports the version the
   * MetaData had on entry.
   */
  private int m_oldVersion;

  /**
   * Upper bound on numbered suffixes tried, so the search always ends even when every candidate
   * name is taken.
   */
  private static final int TEMP_FILE_CREATE_ATTEMPTS = 100;

  public PvMDConverter() {
  }

  public PvMDConverter(MessageHandler msghandler) {
    setMessageHandler(msghandler);
  }

/**
 * Adds a root method to a Java class MetaData.
 */
  public static void addRootMethod(MetaData codeMeta, MetaData methMeta) {
    MethodMDHelper.addMethod(codeMeta, methMeta);
  }

/**
 * Returns an unused temp file given the name of the base file
 * name and extension.
 * @param origFileName The original file name
 * @param ext File extension of original file name
 * @return Unused temp file name
 */
  protected File createTempFile(String origFileName, String ext) {

    File destFile;
    String fileName;

    // Suffixes run 0 to 99. For "Form" and "xml" the candidates are "Form.xml.0", "Form.xml.1",
    // and so on.
    for (int ndx = 0; ndx < TEMP_FILE_CREATE_ATTEMPTS; ndx++) {

      // String.valueOf turns a null base name into the text "null" instead of throwing.
      fileName = new StringBuffer(String.valueOf(origFileName)).
                                  append('.').append(ext).
                                  append('.').append(ndx).toString();

      destFile = new File(fileName);

      // Returns the first name that is not on disk. The file itself is not created here.
      if (!destFile.exists()) return destFile;
    }

    // Reached only when all 100 names already exist, so callers must handle null.
    return null;
  }

/**
 * Finds the event MetaData.
 * @param codemeta MetaData for the CODE tag
 * @param eventname Name of an event code block (i.e., "init")
 */
  protected MetaData findEventMeta(MetaData codemeta,String eventname) {
    // The search starts at the parent of the CODE tag, so codemeta must be attached to a parent.
    return MethodMDHelper.findEvent((MetaData)codemeta.getParent(),eventname,true);
  }

/**
 * Finds the method MetaData.
 * @param codeMeta MetaData for the CODE tag
 * @param methodName Name of a user-defined method
 */
  protected MetaData findMethodMeta(MetaData codeMeta,String methodName) {
    return MethodMDHelper.findMethod((MetaData)codeMeta.getParent(),methodName,true);
  }

/**
 * Sets the status of this instance as having changed the MetaData
 * since the initial MetaData. Displays message about upgrading/fixing
 * MetaData to the current version.
 */
  protected void flagAsChanged() {
    // The header is shown once per upgrade run. Later calls in the same run only keep the flag
    // set.
    if (!m_changed) {
      // Needs a message handler, so the no-argument constructor must be followed by
      // setMessageHandler before any upgrade.
      m_messageHandler.displayMessage(new StringBuffer("Upgrading MetaData from version ")
                              .append(MDHelper.versionToString(m_oldVersion))
                              .append(" to version: ")
                              .append(MDHelper.versionToString(getVersion()))
                              .toString());
    }
    m_changed = true;
  }

/**
 * Finds the CODE MetaData tag in an MetaData of a design file.
 * @param meta MetaData for a design file.
 * @return MetaData representing the CODE tag.
 */
  public static MetaData getCodeMetaData(MetaData meta) {
    return meta.findChild("CODE", null, null);
  }

/**
 * Get the MetaData for a dataset.
 * @param meta A dataset MetaData representing
 * the DATASET_DESCS MetaData tag.
 * @param dsname Name of a dataset (i.e., "ds1")
 */
  public static MetaData getDataSetDescMetaData(MetaData meta,String dsname) {
    return DataSetMDHelper.findDataSetDesc(meta,dsname,true);
  }

/**
 * Finds the DATASET MetaData tag in an MetaData of a gui design file.
 * @param meta MetaData for a design file.
 * @return MetaData representing the DATASET tag.
 */
  public static MetaData getDataSetMetaData(MetaData meta) {
    return meta.findChild("DATASET", null, null);
  }

/**
 * Returns the Java code given the MetaData tag representing the code.
 * @param codeMeta The MetaData representing the code
 * @return The java code
 */
  protected String getJavaCode(MetaData codeMeta) {
    String codeStr = null;
    // Gives null both for a null tag and for a tag with no "Code" value.
    if (codeMeta != null)
      codeStr = codeMeta.getStringValue("Code", null);
    return codeStr;
  }

  /**
   * Returns the message handler.
   */
  public com.syrorio.des.impl.desutil.MessageHandler getMessageHandler() {
    return m_messageHandler;
  }

/**
 * Returns the MetaData version of the current server.
 */
  protected abstract int getVersion();

  /**
   * Notifies user of successful upgrade.
   * @param rmgr The AgoRsrcMgr to be used to get text
   * @param msgID The msgID of an error/warning/informational
   *              message to display (i.e., a string from a Rsrc file
   *              that has no arguments).
   * @param oldVersion The old MetaData version that was upgraded.
   * (Ex:1301)
   */
  public void notify(AgoRsrcMgr rmgr, int msgID, int oldVersion) {
    String msg = rmgr.getString(msgID);
    // Every notify variant prints "<old version>: <message>".
    m_messageHandler.displayMessage(new StringBuffer(String.valueOf(MDHelper.versionToString(oldVersion)))
                            .append(": ").append(msg).toString());
  }

  /**
   * Notifies user of successful upgrade.
   * @param rmgr The AgoRsrcMgr to be used to get text
   * @param msgID The msgID of an ERROR/WARNING/INFORMATIONAL
   *              message to display (i.e., a string from a Rsrc file
   *              that has two arguments).
   * @param arg1 First argument for the message (Corresponds to &l in Rsrc)
   * @param arg2 Second argument for the message.(Corresponds to &m in Rsrc)
   * @param oldVersion The old MetaData version that was upgraded.
   * (Ex:1301)
  */
  public void notify(AgoRsrcMgr rmgr,int msgID,String arg1,String arg2,int oldVersion) {
    String msg = rmgr.buildMessage(msgID,arg1,arg2);
    m_messageHandler.displayMessage(new StringBuffer(String.valueOf(MDHelper.versionToString(oldVersion)))
                            .append(": ").append(msg).toString());
  }

  /**
   * Notifies user of successful upgrade.
   * @param rmgr The AgoRsrcMgr to be used to get text
   * @param msgID The msgID of an error/warning/informational
   *              message to display (i.e., a string from a Rsrc file
   *              that has arguments).
   * @param argList Array of arguments for the message.
   * @param oldVersion The old MetaData version that was upgraded.
   * (Ex:1301)
   */
  public void notify(AgoRsrcMgr rmgr,int msgID,String[] argList,int oldVersion) {
    String msg = rmgr.buildMessage(msgID,argList);
    m_messageHandler.displayMessage(new StringBuffer(String.valueOf(MDHelper.versionToString(oldVersion)))
                            .append(": ").append(msg).toString());
  }

  /**
   * Notifies user of successful upgrade.
   * @param msg The message to display.
   * @param oldVersion The old MetaData version that was upgraded.
   * (Ex:1301)
   */
  public void notify(String msg,int oldVersion) {
    m_messageHandler.displayMessage(new StringBuffer(String.valueOf(MDHelper.versionToString(oldVersion)))
                            .append(": ").append(msg).toString());
  }

/**
 * Notifies user of changed Java code tag for an event. The user would use this
 * method after searching and fixing the old MetaData of Java code for an event, due
 * to a change in the MetaData format.
 * @param classname The agent that had an event changed.
 * @param controlname Control that had an event changed.
 * @param eventname The control's event that was changed.
 * @param oldVersion MetaData version number that that is being fixed
 */
  protected void notifyCodeFix(String classname,String controlname,String eventname,
                               int oldVersion) {
    // Flagging first makes the one-time version header come out before this fix's message.
    flagAsChanged();
    String[] argList = { classname, controlname, eventname };
    // Message 0 takes three arguments: class, control and event.
    notify(MDConversionStrs.getIC(),0,argList,oldVersion);
  }

/**
 * Renames an event name.
 * @param eventmeta MetaData for the event, i.e., "i ValueChanged"
 * @param classname The agent that had an event changed.
 * @param controlname Control that had an event changed.
 * @param neweventname New name to use, i.e., "c ValueChanged"
 * @param oldVersion MetaData version number that that is being fixed
 * @return Success of adding code.
 */
  protected boolean renameEvent(MetaData eventmeta,String classname,String controlname,
                                String neweventname,int oldVersion) {

    if (eventmeta != null) {

      // Flagged before the message so the version header is shown first.
      flagAsChanged();

      // The old name must be read before it is overwritten, because the message reports both
      // names.
      String oldeventname = eventmeta.getStringValue("Name");
      eventmeta.setValue("Name",neweventname);

      String[] args = { classname,controlname,oldeventname,neweventname };
      // Message 1 takes four arguments: class, control, old event name and new event name.
      notify(MDConversionStrs.getIC(),1,args,oldVersion);

      return true;
    }

    return false;
  }

  /**
   * Sets the message handler.
   * @param msgHandler to set
   */
  public void setMessageHandler(MessageHandler msgHandler) {
    m_messageHandler = msgHandler;
  }

/**
 * Upgrades MetaData. Calls abstract method upgradeToCurrentVersion, which needs
 * to be overriden by users of this class.
 * @param md MetaData of a currently opened file.
 * @param args Argument list. md should be the first entry, you can add as many
 * additional entries as you need, of any type you choose, You will have to
 * cast it yourself.
 * @return true is the MetaData was upgrade. Otherwise returns false.
 * @exception AgoException If upgrade failed. Due to a user error or a coding
 *            error.
 */
  protected boolean upgrade(MetaData md,Object[] args) throws AgoException {

    // Captured before the subclass edits anything, so it is the version on entry.
    m_oldVersion = MDHelper.getMetaDataVersion(md);
    // Reset per call so one converter instance can upgrade several files.
    m_changed = false;

    upgradeToCurrentVersion(md,m_oldVersion,args);

    // The version is stamped only if some step flagged a change, so untouched MetaData keeps its
    // old version.
    if (m_changed) {
      int version = getVersion();
      MDHelper.setMetaDataVersion(md,version);
    }

    // Flushed whether or not anything changed. If upgradeToCurrentVersion throws, neither the
    // stamping nor this flush happens.
    m_messageHandler.flush();

    return m_changed;
  }

/**
 * Upgrade to the current version. Subclasses define these method to provide the
 * specific functionality to do the upgrading.
 * @param md MetaData to upgrade.
 * @param oldVersion version of the MetaData.
 * @param args Argument list. md should be the first entry, you can add as many
 * additional entries as you need, of any type you choose, You will have to
 * cast it yourself.
 * @exception AgoException If upgrade failed. Due to a user error or a coding
 *            error.
 */
  protected abstract void upgradeToCurrentVersion(MetaData md,int oldVersion,Object[] args)
                           throws AgoException;

  /**
   * Checks if this instance has upgraded the MetaData.
   * @return true if either of the upgrades in this module were performed,
   * otherwise returns false.
   */
  protected boolean wasChanged() {
    return m_changed;
  }

/**
 * Wraps Java code of an event in different code. Usually used to add
 * some extra code around an existing event's Java code.
 * @param eventmeta MetaData for the event, i.e., "i ValueChanged"
 * @param classname The agent that had an event changed.
 * @param controlname Control that had an event changed.
 * @param oldargname Name of an argument that must be in the Java code originally
 * for the code change to be considered.
 * @param prefix Code to add before the code. The prefix/suffix
 *               code isn't used if this is null.
 * @param suffix Code to add after the code. The prefix/suffix
 *               code isn't used if this is null.
 * @param oldVersion Version of the MetaData being fixed and upgraded.
 *                  If there were multiple changes between versions,
 *                  put the change with the lowest version number.
 * @return Success of wrapping the code. Doesn't mean the code was actually
 * changed. For example if eventmeta is null, false is returned.
 */
  protected boolean wrapEventJavaCode(MetaData eventmeta,String classname,
                             String controlname,String oldargname,
                             String prefix,String suffix,
                             int oldVersion) {
    if (eventmeta == null) {
      return false;
    }

    // The event's Java code is held in the "Code" value of its first child.
    MetaData codetext = eventmeta.getFirstChild();
    String codeStr = getJavaCode(codetext);

    if (codeStr != null) {
      StringBuffer changedCode = new StringBuffer(codeStr);

      // A null oldargname wraps unconditionally. Otherwise this is a plain substring test, so the
      // name also matches inside longer identifiers or comments.
      if ((oldargname == null) || (codeStr.indexOf(oldargname) != -1)) {

        if (prefix != null) {
          changedCode.insert(0,prefix);
        }

        if (suffix != null) {
          // The newline test uses the original code, so the suffix always starts on its own line.
          // For example, "a();" with suffix "b();" becomes "a();\nb();".
          if (!codeStr.endsWith("\n")) {
            changedCode.append("\n");
          }
          changedCode.append(suffix);
        }

        // Also reached when prefix and suffix are both null. The code is then written back
        // unchanged but is still reported and flagged as changed.
        codetext.setValue("Code",changedCode.toString());
        notifyCodeFix(classname,controlname,eventmeta.getStringValue("Name"),
                      oldVersion);
      }

      // True whenever the event has code, whether or not the argument test let the code change.
      return true;
    }
    return false;
  }
}
