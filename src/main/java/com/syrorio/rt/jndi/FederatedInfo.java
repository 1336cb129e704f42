package com.syrorio.rt.jndi;

import javax.naming.Context;
import javax.naming.Name;

/**
 * Where a name is resolved: the context that takes it and the part of the name that remains for
 * that context.
 */
public class FederatedInfo
{
  private final Context m_ctx;
  private final Name    m_name;

  public FederatedInfo(Context ctx, Name name)
  {
    m_ctx = ctx;
    m_name = name;
  }

  public Context getResolvedContext()
  {
    return m_ctx;
  }

  public Name getResolvedName()
  {
    return m_name;
  }
}
