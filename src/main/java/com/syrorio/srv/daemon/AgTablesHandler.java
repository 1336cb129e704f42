package com.syrorio.srv.daemon;

import com.syrorio.rt.util.MetaBinaryStreamer;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.ambry.MDUtil;
import com.syrorio.srv.sql.AgConnection;

import java.io.ByteArrayOutputStream;
import java.sql.DatabaseMetaData;
import java.util.Vector;

/**
 * The Meta/Tables folder of a webbase. GET answers the webbase's table schema with the database's
 * naming restrictions (in text form for
 * access-mode=text, else binary). PUT or POST of a publication analysis (DBMDUtil.analyzePublication:
 * TABLE entries with a State) applies it: a new table is created (AmbryWebbase.createTable), a deleted one dropped, a modified
 * one altered (AmbryWebbase.alterTable); then the webbase's schema is read again (syncDBSchema).
 */
public class AgTablesHandler
{
    private final AgHttpd m_server;

    public AgTablesHandler(AgHttpd server)
    {
        m_server = server;
    }

    public void handle(AgRequest req, AmbryWebbase webbase) throws Exception
    {
        String method = req.getMethod();
        if (method.equals("GET") || method.equals("HEAD")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            boolean text = "text".equals(AgResourceHandler.accessMode(req));
            MetaData schema = webbase.getDBSchemaClone();
            // The database's naming restrictions, which the client's tables (rts.rtsutil.Table) need.
            MetaData restrictions = schema.addChild();
            restrictions.setType(MetaData.METATYPE_RESTRICTIONS);
            AgConnection conn = webbase.getConnection();
            try {
                DatabaseMetaData md = conn.getConnection().getMetaData();
                restrictions.setValue(MetaData.META_MAXCOLUMNLENGTH, Integer.valueOf(md.getMaxColumnNameLength()));
                restrictions.setValue("ExtraNameChars", md.getExtraNameCharacters());
            } finally {
                webbase.releaseConnection(conn);
            }
            MetaDataStreamer.toStream(schema, out, null, MetaDataStreamer.THIS_TREE | (text ? MetaDataStreamer.TO_TEXT : 0));
            req.reply(200, text ? "text/plain" : MetaBinaryStreamer.getMimeType(), out.toByteArray());
        } else if (method.equals("PUT") || method.equals("POST")) {
            MetaData analysis = req.getMetaBody();
            Vector msgs = new Vector();
            // The next entry is taken first: createTable moves t into the webbase's schema.
            for (MetaData t = analysis == null ? null : analysis.getFirstChild(), next; t != null; t = next) {
                next = t.getNextMetaData();
                if (!"TABLE".equalsIgnoreCase(t.getType()))
                    continue;
                int state = MDUtil.getState(t);
                if (state == MetaData.New)
                    webbase.createTable(t, true);
                else if (state == MetaData.Delete)
                    webbase.dropTable(t.getNameProperty(), false, false);
                else if (webbase.getTableMeta(t.getNameProperty()) != null)
                    webbase.alterTable(t, msgs);
            }
            webbase.syncDBSchema();
            req.replyOK();
        } else {
            throw req.status(405);
        }
    }
}
