/*
 * Holds keyed properties that can be read or written as a whole Hashtable or one key at a time,
 * each access able to fail with a security or unrecoverable system exception.
 */
package com.syrorio.rts.adminapi;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;

import java.util.Hashtable;

public interface AgiAdmPropertyBag {

    Hashtable getProperties() throws AgoUnrecoverableSystemException, AgoSecurityException;

    Object getProperty(String key) throws AgoUnrecoverableSystemException, AgoSecurityException;

    void setProperties(Hashtable props) throws AgoUnrecoverableSystemException, AgoSecurityException;

    void setProperty(String key, Object val) throws AgoUnrecoverableSystemException, AgoSecurityException;

}
