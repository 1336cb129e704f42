/*
 * Runs the EJB SQL handlers against an in-memory Derby database through a minimal DataSource that
 * opens a new DriverManager connection on each call. createTable makes the ACCOUNT table once for
 * the whole class. rowInfo describes that table as MetaData, initializes a handler on the
 * DataSource and sets the row info up with it. staleUpdate then inserts a row and applies two
 * updates, both built from the values as first read. Because all tests share one table, each test
 * uses its own account id.
 */
package com.syrorio.shr.ejb2.sql;

import static org.junit.Assert.assertEquals;

import com.syrorio.rt.util.MetaData;
import com.syrorio.shr.ejb2.api.AgiEntityRow;
import com.syrorio.shr.ejb2.api.AgiEntityRowFactory;
import com.syrorio.shr.ejb2.sql.Informix.CloudscapeAllValuesHandler;
import com.syrorio.shr.ejb2.sql.Informix.CloudscapePKOnlyHandler;
import com.syrorio.shr.ejb2.sql.Sybase.AdaptiveServerEJBSqlHandler;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Container-managed persistence SQL on a Derby (Cloudscape) database: each handler writes its
 * rows, and the all-values handler refuses an update whose row changed since it was read while
 * the primary-key-only handler does not check.
 */
public class CmpSqlTest
{
    /**
     * create=true makes the first connection create the in-memory database, which then lasts for
     * the JVM, so tables persist across tests.
     */
    private static final String URL = "jdbc:derby:memory:cmp;create=true";

    /**
     * Only getConnection does real work; both variants ignore credentials, and the other methods
     * return fixed values.
     */
    private static final DataSource DS = new DataSource() {
        public Connection getConnection() throws SQLException { return DriverManager.getConnection(URL); }
        public Connection getConnection(String u, String p) throws SQLException { return getConnection(); }
        public PrintWriter getLogWriter() { return null; }
        public void setLogWriter(PrintWriter out) { }
        public void setLoginTimeout(int seconds) { }
        public int getLoginTimeout() { return 0; }
        public Logger getParentLogger() { return Logger.getGlobal(); }
        public Object unwrap(Class iface) throws SQLException { throw new SQLException("not a wrapper"); }
        public boolean isWrapperFor(Class iface) { return false; }
    };

    @BeforeClass
    public static void createTable() throws Exception
    {
        try (Connection c = DS.getConnection()) {
            c.createStatement().execute("CREATE TABLE ACCOUNT (ID INT PRIMARY KEY, OWNER VARCHAR(20), BALANCE INT)");
        }
    }

    /**
     * Size is the column count, EJBPKeyColumns lists the key column indexes (here only ID at 0),
     * and each Field child carries its index, its column name and whether it is part of the key.
     */
    private static AgoRowInfo rowInfo(AgoEJBSqlHandler handler) throws SQLException
    {
        MetaData table = new MetaData("Table");
        table.setValue("Name", "ACCOUNT");
        table.setValue("Size", 3);
        table.setValue("EJBPKeyColumns", new int[] { 0 });
        String[] columns = { "ID", "OWNER", "BALANCE" };
        for (int i = 0; i < columns.length; i++) {
            MetaData field = table.addChild();
            field.setType("Field");
            field.setValue("Index", i);
            field.setValue("columnName", columns[i]);
            field.setValue("EJBPartOfPrimaryKey", i == 0);
        }
        AgoRowInfo info = new AgoRowInfo(table);
        handler.initialize(DS, Connection.TRANSACTION_READ_COMMITTED);
        info.setup(handler);
        return info;
    }

    /** Inserts account id, updates it once, then tries a second update from the values first read. */
    private static int staleUpdate(AgoEJBSqlHandler handler, AgiEntityRowFactory rows, int id) throws SQLException
    {
        AgiEntityRow row = rows.newRow();
        row.setData(0, Integer.valueOf(id));
        row.setData(1, "ann");
        row.setData(2, Integer.valueOf(10));
        // The insert must affect exactly one row before either update is tried.
        assertEquals(1, handler.executeInsertStmt(handler.generateInsertStmt(rows.getEntityRowInfo()), row));

        // Holds the values as first loaded; each update row gets its own clone, so the two rows
        // never share one array.
        Object[] read = { Integer.valueOf(id), "ann", Integer.valueOf(10) };
        AgiEntityRow first = rows.newRow(read.clone());
        first.setData(2, Integer.valueOf(20));
        // The stored row still matches the values read, so this update succeeds for either
        // handler, and BALANCE goes from 10 to 20.
        assertEquals(1, handler.executeUpdateStmt(null, first));

        AgiEntityRow stale = rows.newRow(read.clone());
        stale.setData(2, Integer.valueOf(30));
        // This row still starts from BALANCE 10 while the table now holds 20; the count is 0 if
        // the handler matches on all the values first read, and 1 if it matches on the key alone.
        return handler.executeUpdateStmt(null, stale);
    }

    @Test
    public void allValuesHandlerRefusesAStaleUpdate() throws Exception
    {
        AgoEJBSqlHandler handler = new CloudscapeAllValuesHandler();
        assertEquals(0, staleUpdate(handler, new AgoAllValuesRowFactory(rowInfo(handler)), 1));
    }

    @Test
    public void pkOnlyHandlerUpdatesByKey() throws Exception
    {
        AgoEJBSqlHandler handler = new CloudscapePKOnlyHandler();
        // Id 2 keeps this insert from colliding with the row of id 1 in the shared table.
        assertEquals(1, staleUpdate(handler, new AgoPKOnlyRowFactory(rowInfo(handler)), 2));
    }

    @Test
    public void sybaseHandlerBindsLatinTextAsLatinBytes() throws Exception
    {
        try (Connection c = DS.getConnection()) {
            // LONG VARCHAR matches the LONGVARCHAR type that is passed to bindValue.
            c.createStatement().execute("CREATE TABLE NOTE (TEXT LONG VARCHAR)");
            PreparedStatement insert = c.prepareStatement("INSERT INTO NOTE VALUES (?)");
            // The anonymous subclass calls bindValue from its instance initializer; reading the
            // column back must give the same text, accented é included.
            new AdaptiveServerEJBSqlHandler() {{ bindValue(insert, 1, "caf\u00e9 au lait", Types.LONGVARCHAR); }};
            insert.executeUpdate();
            ResultSet rs = c.createStatement().executeQuery("SELECT TEXT FROM NOTE");
            rs.next();
            assertEquals("caf\u00e9 au lait", rs.getString(1));
        }
    }
}
