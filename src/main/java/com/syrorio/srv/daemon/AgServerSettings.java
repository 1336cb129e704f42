package com.syrorio.srv.daemon;

import com.syrorio.rt.util.MetaData;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.ambry.PropertiesHelper;
import com.syrorio.srv.sql.AgConnection;

/**
 * The server's stored settings: its row of the webmaster's AgProperties table (cluster -1, the
 * server name that AgServer starts the webbases with), read and written through PropertiesHelper.
 * The row holds "Property" {Name, Value} entries, names without the "http-server." prefix; a
 * Property may hold "DBPROPERTY" {_DbName, Value} children, one per database. The row also keeps
 * the connection pools that the administration made ("CONNECTIONPOOL" entries, AgConnectionPools),
 * which PropertiesHelper passes over because they are not of type Property.
 */
class AgServerSettings
{
    static final String SERVER = "AgServer";
    static final int CLUSTER = -1;

    /** A change of the stored row. */
    interface Change
    {
        void apply(MetaData row) throws Exception;
    }

    private static AmbryWebbase webmaster()
    {
        return AgWebbaseMgr.getWebbaseMgr().getWebmaster();
    }

    /** A copy of the stored row of the cluster (CLUSTER: this server), or null when there is none. */
    static MetaData read(int clusterId, String serverName) throws Exception
    {
        AmbryWebbase wm = webmaster();
        AgConnection conn = wm.getConnection();
        try {
            PropertiesHelper h = PropertiesHelper.lookup(conn, clusterId, serverName);
            return h == null ? null : meta(h);
        } finally {
            wm.releaseConnection(conn);
        }
    }

    /** A copy of this server's stored row (empty when there is none yet). */
    static MetaData read() throws Exception
    {
        MetaData row = read(CLUSTER, SERVER);
        return row == null ? new MetaData() : row;
    }

    /** Applies change to this server's row and stores the row; the row is made when missing. */
    static void update(Change change) throws Exception
    {
        update(CLUSTER, SERVER, true, change);
    }

    /** Applies change to a stored row; false when there is no such row and make is false. */
    static synchronized boolean update(int clusterId, String serverName, boolean make, Change change) throws Exception
    {
        AmbryWebbase wm = webmaster();
        AgConnection conn = wm.getConnection();
        try {
            PropertiesHelper h = make ? PropertiesHelper.getPropertiesHelper(conn, clusterId, serverName)
                : PropertiesHelper.lookup(conn, clusterId, serverName);
            if (h == null)
                return false;
            MetaData row = meta(h);
            change.apply(row);
            PropertiesHelper.updateProperties(conn, clusterId, serverName, row);
            return true;
        } finally {
            wm.releaseConnection(conn);
        }
    }

    /** A copy of a helper's properties; an empty tree for a row with an empty blob. */
    private static MetaData meta(PropertiesHelper h)
    {
        try {
            return h.getPropertiesMeta();
        } catch (NullPointerException e) {
            return new MetaData(); // getPropertiesMeta clones a tree that an empty blob leaves null
        }
    }

    /** The Property entry of a name (compared ignoring case), or null. */
    static MetaData property(MetaData row, String name)
    {
        return row.findChildIgnoreCase("Property", "Name", name);
    }

    /** The Property entry of a name, added when missing. */
    static MetaData addProperty(MetaData row, String name)
    {
        MetaData p = property(row, name);
        if (p == null) {
            p = row.addChild();
            p.setType("Property");
            p.setValue("Name", name);
        }
        return p;
    }

    /** Sets a property's value, or removes the property when value is null. */
    static void put(MetaData row, String name, Object value)
    {
        if (value == null) {
            MetaData p = property(row, name);
            if (p != null)
                p.remove();
        } else {
            addProperty(row, name).setValue("Value", value);
        }
    }
}
