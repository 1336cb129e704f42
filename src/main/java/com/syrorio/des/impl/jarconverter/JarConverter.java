package com.syrorio.des.impl.jarconverter;

import com.syrorio.des.impl.mdconversion.PvMDConverter;
import com.syrorio.rt.util.MDHelper;
import com.syrorio.rt.util.MetaData;

/**
 * Class to convert old java meta-datas to current version
 */
public class JarConverter extends PvMDConverter
{

  // The converter version of a Jar meta-data
  static private final int JMD_VERSION_1_0 = MDHelper.makeVersion(1, 0);
  /**
   * Only version 1.0 is defined, so getVersion reports it as the current version.
   */
  public static final int CURRENT_VERSION = JMD_VERSION_1_0;

  public JarConverter()
  {
    super();
  }

  /**
   * Get the current version for this converter
   */
  public int getVersion()
  {
    return CURRENT_VERSION;
  }

  /**
   * Upgrade to current version
   */
  public void upgradeToCurrentVersion(MetaData meta, int oldversion, Object[] args)
  {

  }
}
