package com.syrorio.rt.util;

/**
 * SubMetaDataEnumeration
 *
 * Use to create an enumeration of the metadata objects of the child nodes of a folder.
 */
public class SubMetaDataEnumeration extends MetaDataTypeEnumeration
{
    /**
     * SubMetaDataEnumeration Constructor
     *
     * @param source  source meta data
     */
    public SubMetaDataEnumeration(MetaData source)
    {
        this(source, null);
    }
    
    /**
     * SubMetaDataEnumeration Constructor
     *
     * @param source      source meta data
     * @param metaDataID  id of the folder, or null
     */
    public SubMetaDataEnumeration(MetaData source, String metaDataID)
    {
        // The three flags are fixed here. Only the source and the folder id vary, and the id may
        // be null.
        super(source, metaDataID, false, false, true);
    }
}
