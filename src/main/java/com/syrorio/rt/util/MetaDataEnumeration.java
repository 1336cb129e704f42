package com.syrorio.rt.util;

/**
 * This class is-a MetaDataTypeEnumeration which
 * selects and returns MetaData objects only.
 */
class MetaDataEnumeration extends MetaDataTypeEnumeration
{
  /************************************************************************
   *
   *  Method: MetaDataEnumeration()
   *
   *  Function: Constructor. pass args through.
   *
   ************************************************************************/
  MetaDataEnumeration(MetaData root)  {
    super(root, null, true);
  }
}
