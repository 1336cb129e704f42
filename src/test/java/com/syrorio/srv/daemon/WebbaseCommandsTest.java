/*
 * Drives a running server process through its admin commands and checks the webbases it serves
 * with HEAD requests. One server is started once for the class with a webbase named sales, shared
 * by every test and stopped at the end, so the tests see each other's webbases and must use
 * distinct names. addDatabase writes a metadata file into the server directory and hands it to
 * AddDatabase. sql stops the server, works on a Derby database directly and restarts it, so the
 * embedded database is never opened by the server and the test at once.
 */
package com.syrorio.srv.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrorio.rt.util.MetaData;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Webbases through the server: AddDatabase, RemoveDatabase and ModifyTableList. */
public class WebbaseCommandsTest
{
    /**
     * Set once by start; every test and helper reaches the server through it.
     */
    static ServerProcess g_server;

    @BeforeClass
    public static void start() throws Exception
    {
        // The arguments give the webbase sales and its JDBC URL; modifyTableListAddsANewTable
        // works on that webbase.
        g_server = ServerProcess.start("-w", "sales", "jdbc:derby:sales");
    }

    @AfterClass
    public static void stop() throws Exception
    {
        g_server.stop();
    }

    /** Adds a webbase with the tool's AddDatabase; the status of a HEAD of the webbase afterwards. */
    static int addDatabase(String name, String jdbcURL) throws Exception
    {
        // The file is named after the webbase, so each new name writes a new file in the server
        // directory.
        File f = new File(g_server.dir, name + ".meta");
        // The name and URL go between double quotes as they stand, so neither may hold a double
        // quote; ";create=true" makes Derby create the database on first connect.
        Files.write(f.toPath(), ("// AgMetaText Version C\n\"AddDatabase\" { \"MainDatabase\" { \"ConnectionOptions\" {"
            + " DatabaseName = \"" + name + "\"; Username = \"APP\"; Password = \"x\"; LDSKey = \"CloudscapeEmbeddedDriver\";"
            + " \"OtherDriver\" { JDBC_URL = \"" + jdbcURL + "\"; JDBC_URL_Attributes = \";create=true\"; } } } }\n").getBytes());
        SecurityCommandsTest.admin(g_server, "AddDatabase", "-f", f.getPath());
        // The result comes from a HEAD on /name as admin, not from AddDatabase itself, so a failed
        // add shows only as a status other than 200, such as 404 for the nowhere webbase.
        return SecurityCommandsTest.send(g_server, "HEAD", "/" + name, ServerProcess.ADMIN, null);
    }

    /**
     * Runs SQL on a database of the server while the server is stopped, then starts it again; the
     * first column of the last query's first row (-1 when there is none).
     */
    static int sql(ServerProcess server, String database, String... statements) throws Exception
    {
        // Stopped first so that the test's own connection does not meet the server's on the
        // embedded database.
        server.stop();
        // The database path is resolved against the server directory.
        String db = "jdbc:derby:" + new File(server.dir, database);
        int first = -1;
        try (Connection c = DriverManager.getConnection(db)) {
            for (int i = 0; i < statements.length; i++) {
                Statement st = c.createStatement();
                // Only a statement that gives a result set with a row sets first, so the last such
                // query wins; a CREATE TABLE returns false from execute and leaves first at -1.
                if (st.execute(statements[i]) && st.getResultSet().next())
                    first = st.getResultSet().getInt(1);
            }
        }
        // Derby reports even a successful shutdown with an SQLException, so it is ignored; the
        // shutdown frees the database for the restarted server.
        try {
            DriverManager.getConnection(db + ";shutdown=true");
        } catch (SQLException e) {
        }
        // The server is back before the result returns, so the next test finds it running.
        server.restart();
        return first;
    }

    @Test
    public void addDatabase() throws Exception
    {
        assertEquals(200, addDatabase("shop", "jdbc:derby:webbases/shop"));
        assertEquals(200, addDatabase("stock", "jdbc:derby:webbases/stock"));
        // A JDBC URL with no matching driver leaves the webbase unreachable, so its HEAD gives
        // 404.
        assertEquals(404, addDatabase("nowhere", "jdbc:nosuchdriver:nowhere"));
    }

    @Test
    public void removeDatabase() throws Exception
    {
        assertEquals(200, addDatabase("old", "jdbc:derby:webbases/old"));
        ServerProcess.Result r = SecurityCommandsTest.admin(g_server, "RemoveDatabase", "old");
        assertEquals(r.toString(), 0, r.status);
        // Once RemoveDatabase exits with status 0, the webbase must no longer be served.
        assertEquals(404, SecurityCommandsTest.send(g_server, "HEAD", "/old", ServerProcess.ADMIN, null));
    }

    @Test
    public void modifyTableListAddsANewTable() throws Exception
    {
        // The table is made with the server stopped, so the webbase's own records do not know of
        // it yet.
        sql(g_server, "sales", "CREATE TABLE ITEMS (ID INT PRIMARY KEY)");
        File list = new File(g_server.dir, "tables.meta");
        // The include list names ITEMS alone.
        Files.write(list.toPath(), "// AgMetaText Version C\n\"TableIncludeList\" { TableNameList = strings [\"ITEMS\"]; }\n".getBytes());
        ServerProcess.Result r = SecurityCommandsTest.admin(g_server, "ModifyTableList", "sales", "-f", list.getPath());
        assertEquals(r.toString(), 0, r.status);
        // The first run must name ITEMS in its output right after the #124 line.
        assertTrue(r.output, r.output.contains("#124\n    ITEMS"));
        // A second run with the same list finds nothing new, so ITEMS must not appear again.
        r = SecurityCommandsTest.admin(g_server, "ModifyTableList", "sales", "-f", list.getPath());
        assertTrue(r.output, !r.output.contains("ITEMS"));
        int indexes = 0;
        // Walks the children of the first child of the Tables meta listing and counts those whose
        // name property is AgResourcesByParent.
        for (MetaData m = g_server.list("sales", AgHttpd.ROOT + "/Meta/Tables/").getFirstChild().getFirstChild(); m != null; m = m.getNextMetaData())
            if ("AgResourcesByParent".equals(m.getNameProperty()))
                indexes++;
        // Two commits of the same list must leave one such entry, not one per commit.
        assertEquals("the system index entries after two commits", 1, indexes);
    }
}
