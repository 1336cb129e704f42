package com.syrorio.srv.daemon;

import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.srv.ambry.AmbryWebbase;

import java.io.ByteArrayOutputStream;

/**
 * The Meta/Tables folder of a webbase: GET answers the webbase's table schema (in text form for
 * access-mode=text, else binary).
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
        if (req.getMethod().equals("GET") || req.getMethod().equals("HEAD")) {
            MetaData schema = webbase.getDBSchemaClone();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            boolean text = "text".equals(req.getParameter("access-mode"));
            MetaDataStreamer.toStream(schema, out, null, MetaDataStreamer.THIS_TREE | (text ? MetaDataStreamer.TO_TEXT : 0));
            req.reply(200, text ? "text/plain" : com.syrorio.rt.util.MetaBinaryStreamer.getMimeType(), out.toByteArray());
        } else {
            throw req.status(405);
        }
    }
}
