package com.syrorio.des.impl.misc;

import com.syrorio.des.impl.desutil.DesObjectMetaPacker;
import com.syrorio.ext.des.AgiDesObjectStorage;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rts.adminapi.AgiAdmContainer;
import com.syrorio.rts.adminapi.AgiAdmElement;
import com.syrorio.rts.rtsutil.DesMisc;
import com.syrorio.rts.rtsutil.DesObjectInfo;
import com.syrorio.rts.rtsutil.DesObjectInfoHelper;
import com.syrorio.rts.rtsutil.DesObjectInfoPart;

import java.net.URL;

/**
 *  Purpose: Utilities for storing designer objects.
 *  @see AgiDesObjectStorage
 *  @see DesObjectMetaPacker
 *
 */
public class AgoDesObjectStorage extends DesObjectMetaPacker implements AgiDesObjectStorage {

  /**
   * Add a part to an MetaData storage object given a part and its data.
   */
  private void addPart(MetaData storageMeta,Object obj,
                           DesObjectInfoPart part) throws Exception {
    // The raw part data is wrapped in a fresh child node, which is then attached under the storage
    // root as the given part.
    MetaData child = new MetaData();
    DesObjectMetaPacker.addData(child,obj);
    DesObjectMetaPacker.addMetaNode(storageMeta,child,part,0);
  }

  /*-----------------------------------------------------------
    Add a part to an MetaData storage object.
  ------------------------------------------------------------*/
  /**
    * Add a part to an MetaData storage object.
    * @param storageMeta A root MetaData storage object.
    * @param partKind A string representing a valid
    * DesObjectInfo part kind:
    * <pre>
    * DesignMeta    : Meta data for design time.
    * GeneratedCode : The java code that represents the business object.
    * ObjectFile    : The compiled class (*.class).
    * MediaObject   : Resource files (images, text files, etc.)
    * </pre>
    * @param partData The data of the object part as described in the
    * DesObjectInfo class. Except for a MediaObject part, the DesignMeta
    * part must be added first.
    * @exception Exception Thrown if storageMeta isn't valid. If
    * partData isn't valid, if the partKind isn't valid, or if the
    * partKind is not "DesignMeta" and the design meta data has not yet
    * been added.
    * @see DesObjectInfo
    */
  public void addPart(MetaData storageMeta,String partKind,Object partData) throws Exception  {
    // The part descriptor is built from the root's own identity values. Subtype is read with a
    // null default, the other three without one.
    String type = storageMeta.getStringValue("Type");
    String subtype = storageMeta.getStringValue("Subtype",null);
    String name = storageMeta.getStringValue("Name");
    String pkg = storageMeta.getStringValue("PackageName");

    DesObjectInfo info = new DesObjectInfo(type,subtype,name,pkg);

    MetaData designMeta;
    // A DesignMeta part supplies its own data as the design meta.
    if (partKind.equals("DesignMeta")) {
      designMeta = (MetaData)partData;
    }
    else {
      // Every other part takes its design meta from a DesignMeta part already stored. MediaObject
      // is the one kind allowed to go ahead with none, in which case a null design meta is used.
      designMeta = (MetaData)getPart(storageMeta,"DesignMeta");
      if (designMeta == null) {
        if (!partKind.equals("MediaObject")) {
          throw (new IllegalArgumentException(
            "The design meta data must be added first."));
        }
      }
    }

    // The design meta, which may be null for MediaObject, is set before the part descriptor is
    // requested from info.
    info.setDesignMeta(designMeta);

    DesObjectInfoPart part = info.getPart(partKind);
    addPart(storageMeta,partData,part);
  }

  /*------------------------------------------------------------
    Create MetaData for a "source" based object.
  -------------------------------------------------------------*/
  /**
     * Create MetaData for a "source" based object.
     * @param type An AgiAdmObject.CLASS_ type.
     * @param subtype An DesObjectInfo.SUBTYPE_ type.
     * @param name Name of the business object.
     * @param pkg Package for the business object.
   */
  public MetaData createStorageMeta(String type,String subtype,String name,String pkg)
                                    throws Exception  {
    return DesObjectMetaPacker.createMeta(type,subtype,name,pkg);
  }

  /*-----------------------------------------------------------
    Delete this object.
  ------------------------------------------------------------*/
  /**
    * Delete the object.
    * @return True if the object was deleted. Otherwise returns false.
    * @exception Exception
    */
  public boolean delete(AgiAdmElement desObj) throws Exception {
    // Delegates to the URL overload, so both deletes behave the same.
    URL url = desObj.getURL();
    return delete(url);
  }

  /*-----------------------------------------------------------
    Delete this object.
  ------------------------------------------------------------*/
  /**
    * Delete the object.
    * @param url URL of the top-level object to delete.
    * @return True if the object was deleted. Otherwise returns false.
    * @exception Exception
    */
  public boolean delete(URL url) throws Exception {
    return DesObjectInfoHelper.deleteItem(url);
  }

  /*----------------------------------------------------------------------
    Get the contents of the current object into an MetaData storage representation.
  -----------------------------------------------------------------------*/
  /**
    * Get the entire contents of the object into an MetaData storage
    * representation.
    * @return Returns the MetaData storage for the object.
    * @exception Exception Thrown if the URL is not valid or protocol
    * is not valid.
    */
  public MetaData getContents(AgiAdmElement desObj) throws Exception {
    URL url = desObj.getURL();
    // Flag value 0 packs everything, including class files. This is the same as getContents(url,
    // false).
    return DesObjectMetaPacker.pack(url,0);
  }

  /*----------------------------------------------------------------------
    Get the contents of the current object into an MetaData storage representation.
  -----------------------------------------------------------------------*/
  /**
    * Get the contents of the object into an MetaData storage
    * representation.
    * @param desObj Object to get MetaData for.
    * @param skipClassFile If true, class files are not packed.
    * @return Returns the MetaData storage for the object.
    * @exception Exception Thrown if the URL is not valid or protocol
    * is not valid.
    */
  public MetaData getContents(AgiAdmElement desObj,boolean skipClassFile) throws Exception {
    URL url = desObj.getURL();
    return getContents(url,skipClassFile);
  }

  /*----------------------------------------------------------------------
    Get the contents of the current object into an MetaData storage representation.
  -----------------------------------------------------------------------*/
  /**
    * Get the entire contents of the object into an MetaData storage
    * representation.
    * @param url URL to get MetaData for.
    * @return Returns the MetaData storage for the object.
    * @exception Exception Thrown if the URL is not valid or protocol
    * is not valid.
    */
  public MetaData getContents(URL url) throws Exception {
    return DesObjectMetaPacker.pack(url,0);
  }

  /*----------------------------------------------------------------------
    Get the contents of the current object into an MetaData storage representation.
  -----------------------------------------------------------------------*/
  /**
    * Get the contents of the object into an MetaData storage
    * representation.
    * @param url URL to get MetaData for.
    * @param skipClassFile If true, class files are not packed.
    * @return Returns the MetaData storage for the object.
    * @exception Exception Thrown if the URL is not valid or protocol
    * is not valid.
    */
  public MetaData getContents(URL url,boolean skipClassFile) throws Exception {
    // 16 is the packer flag for skipping class files
    int flags = (skipClassFile?16:0);
    return DesObjectMetaPacker.pack(url,flags);
  }

  /*-----------------------------------------------------------
    Get a part of the object.
  ------------------------------------------------------------*/
  /**
    * Returns the data of a part.
    * @param storageMeta A root object MetaData storage object.
    * @param partKind A string representing a valid DesObjectInfo part kind.
    * @return Returns the part's data. Returns null if the MetaData part isn't found.
    * @exception Exception Thrown if the data for the part can't be
    * read.
    * @see com.syrorio.ext.des.AgiDesObjectStorage
    */
  public Object getPart(MetaData storageMeta,String partKind) throws Exception  {
    // The part is matched on its PartKind value, whatever its tag type. Null comes back when no
    // such part is stored.
    MetaData child = storageMeta.findChild(null,"PartKind",partKind);
    if (child == null) {
      return null;
    }

    return DesObjectMetaPacker.getData(child);
  }

  /*-----------------------------------------------------------
    Store the contents of an MetaData storage into a destination 'AgiAdmContainer'.
  ------------------------------------------------------------*/
  /**
    * Store the contents of an MetaData storage to new object in destination 'AgiAdmContainer'.
    * @param parent Parent of the object to create.
    * @param name Name of the object. It is the caller's responsibility
    * to verify the name is valid.
    * @param storageMeta A root object MetaData storage object (must be <source> based).
    * @exception Exception Thrown if destination does not exist or
    * couldn't be unpacked.
    */
  public void putContents(AgiAdmContainer parent,String name,
                             MetaData storageMeta) throws Exception {
    // The name is resolved relative to the parent URL. "file:/dir/sub/" with "obj" gives
    // "file:/dir/sub/obj", but without the trailing slash "file:/dir/sub" gives "file:/dir/obj".
    URL url = new URL(parent.getURL(),name);

    DesObjectMetaPacker.unpack(url,storageMeta);
  }

  /*-----------------------------------------------------------
    Store the contents of an MetaData storage into a destination URL.
  ------------------------------------------------------------*/
  /**
    * Store the contents of an MetaData storage to new object in the destination URL.
    * @param parent Parent URL of the object to create.
    * @param name Name of the object. It is the caller's responsibility
    * to verify the name is valid.
    * @param storageMeta A root object MetaData storage object.
    * @exception Exception Thrown if destination does not exist or
    * couldn't be unpacked.
    */
  public void putContents(URL parent,String name,
                             MetaData storageMeta) throws Exception {
    // Same relative resolution as above, so the parent URL needs a trailing slash to create the
    // object inside it.
    URL url = new URL(parent,name);

    DesObjectMetaPacker.unpack(url,storageMeta);
  }

  /**
    * Strips the design information from a source-based storage meta object.
    * @param storageMeta A root object MetaData storage object.
    * @exception Exception Thrown if designmeta part could not be found.
    * @see com.syrorio.rts.rtsutil.DesMisc
    */
  public void stripDesignInfo(MetaData storageMeta) throws Exception {
    MetaData designMeta = (MetaData)getPart(storageMeta,"DesignMeta");
    // A missing design part is an error here rather than a no-op.
    if (designMeta == null) {
      throw (new IllegalArgumentException(
        "The design meta data was not found."));
    }

    DesMisc.stripDesignInfo(designMeta,false);
  }
}
