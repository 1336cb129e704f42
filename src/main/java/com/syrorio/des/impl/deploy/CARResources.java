/*
 * Holds the integer ids of the CAR deployment messages and resolves them to text through one
 * lazily created AgoRsrcMgr. getString fetches the shared manager via getIC and asks it for the
 * given id. The manager is built on first use from a resource path and bundle name, then reused.
 */
package com.syrorio.des.impl.deploy;

import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * This class holds keys for i18n messages.
 */
public class CARResources
{
    /**
     * Ids run from 0 to 21 with no gaps or repeats and are handed unchanged to the resource
     * manager, so two constants sharing a number would fetch the same text.
     */
    public static final int STR_USAGE                              = 0 ;
    public static final int STR_UPLOADING_CAR                      = 1 ;
    public static final int ERR_WRONG_NUMBER_OF_ARGS               = 2 ;
    public static final int STR_CAR_UPLOAD_SUCCESS                 = 3 ;
    public static final int ERR_UNABLE_TO_OVERWRITE_JAR            = 4 ;
    public static final int ERR_JAR_NOT_FOUND                      = 5 ;
    public static final int ERR_NO_MAIN_CLASS                      = 6 ;
    public static final int WRN_UNABLE_TO_FIND_PLAN                = 7 ;
    public static final int WRN_UNMATCHED_JNDI_NAME                = 8 ;
    public static final int ERR_NO_JNDI_URL                        = 9 ;
    public static final int WRN_UNMATCHED_ENV_VALUE                = 10 ;
    public static final int WRN_UNABLE_TO_FIND_DD                  = 11 ;
    public static final int WRN_UNABLE_TO_FIND_ALTERNATE_DD        = 12 ;
    public static final int ERR_INVALID_ALTERNATE_LOCATION         = 13 ;
    public static final int STR_DEPLOYCAR_USAGE                    = 14 ;
    public static final int DEPLOY_CAR_DESCRIPTION                 = 15 ;
    public static final int DEPLOY_CAR_APPLICATION_CLIENT_NOT_FOUND= 16 ;
    public static final int DEPLOY_CAR_JAR_OPTIONS_NOT_FOUND       = 17 ;
    public static final int DEPLOY_CAR_JAR_NOT_FOUND               = 18 ;
    public static final int ERR_UNABLE_TO_CONTACT_SERVER           = 19 ;
    public static final int ERR_DB_NOT_FOUND                       = 20 ;
    public static final int WRN_NO_MDTYPE_CAR_JAR_OPTS             = 21 ;

    //************************************************************************
    // PRIVATE
    //************************************************************************
    private static AgoRsrcMgr m_IC ;

    //************************************************************************
    // PUBLIC
    //************************************************************************

    /**
     * Singleton access
     */
    public static synchronized AgoRsrcMgr getIC()
    {
        // Because the method is synchronized, concurrent first calls cannot each create a manager,
        // but every call takes the lock.
        if (m_IC == null)
        {
            m_IC = new AgoRsrcMgr("com/syrorio/des/impl/deploy/", "CARResources%1.123");
        }
        return m_IC;
    }
    //========================================================================


    public static String getString(int id)
    {
        // For example, getString(ERR_JAR_NOT_FOUND) passes 5 to the shared manager and returns its
        // result.
        return CARResources.getIC().getString(id);
    }
}
