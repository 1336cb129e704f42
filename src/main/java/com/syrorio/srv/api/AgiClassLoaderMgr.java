package com.syrorio.srv.api;

/**
 * A server's manager of one kind of class loader (file system, jar, package, page or tree).
 */
public interface AgiClassLoaderMgr
{
}
