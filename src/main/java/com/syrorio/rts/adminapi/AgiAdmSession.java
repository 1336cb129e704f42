/*
 * Reports one session's host, ID, idle time, protocol version, server UUID, state, user name and
 * login status.
 */
package com.syrorio.rts.adminapi;

public interface AgiAdmSession {

    String getHost();

    String getID();

    int getIdleTime();

    String getProtocolVersionNumber();

    String getServerUUID();

    String getState();

    String getUserName();

    boolean isUserLoggedIn();

}
