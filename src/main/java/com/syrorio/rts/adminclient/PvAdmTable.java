package com.syrorio.rts.adminclient;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.acl.AgoPermission;
import com.syrorio.rts.adminapi.AgiAdmServer;
import com.syrorio.rts.exprbuild.GetNamedVar;
import com.syrorio.rts.rtsutil.Field;
import com.syrorio.rts.rtsutil.Table;
import com.syrorio.rts.rtsutil.TableVar;
import com.syrorio.rts.rtsutil.WebBase;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Implementation object to represent a database table
 */
class PvAdmTable extends PvAdmDesignElement
{
    URL     m_dbURL;

    /**
     * Both names are required, and they are checked before any URL is built.
     */
    PvAdmTable(String tableName, String adapterName, AgiAdmServer server) throws MalformedURLException {
        if(StringMisc.isEmpty(tableName) || StringMisc.isEmpty(adapterName)) {
            throw new AgoApplicationException(null, m_IC, 1);
        }

        // m_dbURL is where the live table definition is fetched for variables and getgnv.
        m_dbURL = AGC.buildRelativeUrl(server.getURL(), adapterName);

        String  tableSpec = "SilverStream/Meta/Entities/" + tableName;
        // respect the adapter modifier.  if ss, treat as normal
        if (!"SilverStream".equalsIgnoreCase(adapterName)) {
            // Adapter "Sales" with table "Orders" gives "Sales/SilverStream/Meta/Entities/Orders".
            // Adapter "silverstream" in any case gives "SilverStream/Meta/Entities/Orders".
            tableSpec = adapterName + "/" + tableSpec;
        }
        URL     url = AgoURLHelper.buildUrlWithRelative(server.getURL(), tableSpec);
        init(tableName, "Table", url, server);
        setDbName(adapterName);
    }


    /**
     * Overloaded from Object, this method will compare the passed in table with
     * the receiving table for similarity.
     *
     * @return true if the two PvAdmTables are equivalent.
     */
    public boolean equals(Object obj) {
        boolean eq = false;

        // Equal only when unique names match. Any other type, including another design element, is
        // unequal.
        if (obj != null && obj instanceof PvAdmTable) {
            PvAdmTable info = (PvAdmTable)obj;
            if (getUniqueName().equals(info.getUniqueName())) {
                eq = true;
            }
        }

        return(eq);
    }

    /**
     * Retrieve the variables defined in this table
     * @param permType the permission for which we need variable names; only
     *                 select is supported.
     * @return an iterator through the variable names
     * @throws AgoApplicationException if permType is not select
     * @throws AgoUnrecoverableSystemException if the table fields cannot be retrieved
     * @throws AgoSecurityException if the client is not authorized to access this table
     */
    public Enumeration getVariables(AgoPermission permType) throws AgoUnrecoverableSystemException, AgoSecurityException {
        Enumeration fields = null;
        Vector v = new Vector();

        // we don't yet do sql generation, so we're only allowed to read properties
        if (!AgoPermission.SELECT.equals(permType)) {
            throw new AgoApplicationException(null, m_IC, 0, permType.toString(), null);
        }

        try {
            // The table is fetched from the server on every call, not cached.
            Table       table = WebBase.fromURL(m_dbURL).getTable(m_name);
            fields = table.getFields();

            // Build a Vector with the field names since Table.getFields returns
            // Field objects and we need just the names.
            if(fields != null) {
                while(fields.hasMoreElements())
                {
                    Field f = (Field)fields.nextElement();

                    String  fieldName = f.getName();
                    v.addElement(fieldName);
                }
            }

        }
        catch(Exception e) {
            PvAdmHelper.handleException(e, m_IC, 63);
        }

        // Never null. If handleException returns, this holds the names collected before the
        // failure, possibly none.
        return v.elements();
    }


    GetNamedVar getgnv() throws AgoUnrecoverableSystemException, AgoSecurityException {
        GetNamedVar namedVar = null;

        try {
            Table       table = WebBase.fromURL(m_dbURL).getTable(m_name);
            // A missing table yields a null result rather than an exception.
            if(table != null)
            {
                namedVar = new TableVar(table);
            }

        }
        catch(Exception e) {
            PvAdmHelper.handleException(e, m_IC, 63);
        }

        return namedVar;
    }
}
