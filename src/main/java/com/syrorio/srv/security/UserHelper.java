package com.syrorio.srv.security;

import com.syrorio.shr.util.AgX509;

/**
 * Helpers for naming users.
 */
public final class UserHelper
{
    private UserHelper()
    {
    }

    /**
     * The user name of a client certificate: its whole subject name, or only the subject's
     * common name when fullName is false.
     */
    public static String makeCertName(AgX509 cert, boolean fullName)
    {
        return fullName ? cert.getSubjectString() : cert.getHolder().getCommonName();
    }
}
