package com.syrorio.srv.jndi.corbaname;

/**
 * The corbaname: URL context factory under the server's URL package prefix (com.syrorio.srv.jndi).
 */
public class corbanameURLContextFactory extends com.syrorio.rt.jndi.corbaname.corbanameURLContextFactory
{
}
