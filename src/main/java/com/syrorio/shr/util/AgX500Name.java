/*
 * Wraps a phaos X500Name so callers read its name parts without touching that class directly;
 * AgX509 builds one for a certificate's holder or issuer, and each getter returns the wrapped
 * object's value unchanged.
 */
package com.syrorio.shr.util;

import com.phaos.cert.X500Name;

/**
 * AgX500Name -
 *  provides a safe wrapper around for com.phaos.cert.X500Name
 *
 * @see com.syrorio.shr.util.AgX509
 */
public class AgX500Name
{
  /**
   * Set only by the constructor and never checked, so a null name fails at the first getter call.
   */
  private X500Name x500name;
  
  public AgX500Name(X500Name jx500name)
  {
    this.x500name = jx500name;
  }
  
  public String getCommonName()
  {
    return this.x500name.getCommonName();
  }
  public String getCountryName()
  {
    return this.x500name.getCountryName();
  }
  public String getEmail()
  {
    return this.x500name.getEmail();
  }
  public String getLocalityName()
  {
    return this.x500name.getLocalityName();
  }
  public String getName()
  {
    return this.x500name.getName();
  }
  public String getOrgUnitName()
  {
    return this.x500name.getOrgUnitName();
  }
  public String getOrganizationName()
  {
    return this.x500name.getOrganizationName();
  }
  public String getStateName()
  {
    return this.x500name.getStateName();
  }
  
}
