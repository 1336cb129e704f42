/*
 * Publishes an Enumeration of items into a target database under a mode, copies tables from a
 * source database to a target one and returns a String, and commits pending changes.
 */
package com.syrorio.rts.adminapi;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;

import java.util.Enumeration;

public interface AgiAdmPublishMgr {

    int DEFAULT_MODE = 0;

    int PACKAGE_CONTENTS_RECURSIVE = 2;
    int RUNTIME_ONLY = 1;

    void commitChanges() throws AgoUnrecoverableSystemException, AgoSecurityException;

    /**
     * mode takes DEFAULT_MODE 0, RUNTIME_ONLY 1 or PACKAGE_CONTENTS_RECURSIVE 2.
     */
    void publish(Enumeration items, int mode, AgiAdmDatabase targetServerDatabase) throws AgoUnrecoverableSystemException, AgoSecurityException;

    String publishTables(AgiAdmDatabase sourceServerDatabase, AgiAdmDatabase targetServerDatabase) throws AgoUnrecoverableSystemException, AgoSecurityException;

}
