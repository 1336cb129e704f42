package com.syrorio.srv.daemon;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.ContentType;
import com.syrorio.rt.util.MetaBinaryStreamer;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.rtsutil.DesObjectInfoHelper;
import com.syrorio.shr.util.CompileCache;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.dbutil.ContentHelper;
import com.syrorio.srv.dbutil.ResourceHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The resource tree of a webbase (/db/ROOT/...): folders and objects kept in the webbase's
 * AgResources and AgContents tables, under a top-level resource named ROOT. A resource's
 * attributes hold its Content-Type (basic type and subtype; the resource-class that the client
 * names is not kept); a folder's is the dir or package type.
 * <ul>
 * <li>GET, HEAD: a folder answers the list of its entries (Name, Content-Type) with its own type (none for action=gaci, which asks for the class folders of a design object); an object answers
 * its stored bytes with its type. A page (text/html) asked for with an access mode (or action=gaci)
 * answers its design metadata: what the client stored (its URL list, ...), its Name, HTML and PackageName.</li>
 * <li>PUT, POST: a path ending in '/' or a folder type makes a folder; otherwise the body is stored
 * under the path's name, replacing what was there; a page's design metadata (with its HTML) is stored
 * as the page, its HTML as the contents and the rest in its attributes. The parent folder must exist (404 else). A POST
 * with access-mode=reset asks an agent to be reloaded and stores nothing.</li>
 * <li>DELETE: removes the resource with all that lies under it.</li>
 * <li>Meta/Tables/: the webbase's table schema (AgTablesHandler).</li>
 * </ul>
 * Reads need the Read right, changes the Write right: the resource's own rights, else those of its
 * nearest ancestor that has some, else the webbase's (AgPermissionsHandler.checkAccess).
 */
public class AgResourceHandler
{
    /** The folders that every webbase has: the locations that AGC names, under ROOT. */
    private static final String[] BASE = { AGC.getFormsPath(), AGC.getViewsPath(), AGC.getInvokedAgentsPath(),
        AGC.getPagesPath(), AGC.getJarsPath(), AGC.getGeneralPath(), AGC.getImagesPath(), AGC.getSoundsPath(),
        AGC.getJarObjectsPath(), AGC.getBeansDescPath() };

    private final AgHttpd          m_server;
    private final AgTablesHandler  m_tables;
    private final Hashtable        m_ready = new Hashtable();

    public AgResourceHandler(AgHttpd server)
    {
        m_server = server;
        m_tables = new AgTablesHandler(server);
    }

    /** A request for the resource at path (after /db/ROOT) of the webbase. */
    public void handle(AgRequest req, AmbryWebbase webbase, String path) throws Exception
    {
        prepare(webbase);
        String method = req.getMethod();
        boolean tables = DesObjectInfoHelper.pathsEqual(AgHttpd.ROOT + path, AGC.getTablesPath());
        // The rights of the resource, else of its nearest ancestor, else of the webbase; Meta/Tables in the
        // one form that the permissions keep as Meta/Entities/.
        String relative = tables ? AGC.getTablesPath().substring(AgHttpd.ROOT.length() + 1) : path.startsWith("/") ? path.substring(1) : path;
        AgPermissionsHandler.checkAccess(req, webbase, relative.length() == 0 ? null : relative,
            method.equals("GET") || method.equals("HEAD") ? AgPermissionsHandler.READ : AgPermissionsHandler.WRITE);
        if (tables) {
            m_tables.handle(req, webbase);
            return;
        }
        Vector names = split(path);
        ResourceHelper rh = find(webbase, names, names.size());
        if (method.equals("GET") || method.equals("HEAD"))
            get(req, webbase, names, rh);
        else if (method.equals("PUT") || method.equals("POST"))
            put(req, webbase, names, rh, path.endsWith("/"));
        else if (method.equals("DELETE")) {
            if (names.isEmpty())
                throw req.status(403);
            delete(req, webbase, rh);
        } else
            throw req.status(405);
    }

    static Vector split(String path)
    {
        Vector names = new Vector();
        for (StringTokenizer st = new StringTokenizer(path, "/"); st.hasMoreTokens(); )
            names.addElement(st.nextToken());
        return names;
    }

    /** The resource of the first count names under ROOT, or null when one is missing. */
    static ResourceHelper find(AmbryWebbase webbase, Vector names, int count) throws Exception
    {
        ResourceHelper rh = webbase.getResource(AgHttpd.ROOT, 0, null);
        for (int i = 0; i < count && rh != null; i++)
            rh = webbase.getResource((String) names.elementAt(i), rh.getSID(), null);
        return rh;
    }

    static boolean isFolder(String type)
    {
        String basic = ContentType.getBasicType(type);
        return ContentType.STR_AG_DIR.equals(basic) || ContentType.STR_AG_PACKAGE.equals(basic);
    }

    /** Makes ROOT and the base folders of the webbase that are missing, once a start. */
    private void prepare(AmbryWebbase webbase) throws Exception
    {
        synchronized (m_ready) {
            if (m_ready.containsKey(webbase))
                return;
            for (int i = 0; i < BASE.length; i++) {
                int sid = 0;
                for (StringTokenizer st = new StringTokenizer(BASE[i], "/"); st.hasMoreTokens(); ) {
                    String name = st.nextToken();
                    int child = webbase.lookupResourceSID(name, sid);
                    sid = child != -1 ? child : webbase.insertResource(name, sid, null, ResourceHelper.attributes(ContentType.STR_AG_DIR));
                }
            }
            m_ready.put(webbase, webbase);
        }
    }

    private void get(AgRequest req, AmbryWebbase webbase, Vector names, ResourceHelper rh) throws Exception
    {
        if (rh == null)
            throw req.status(404);
        String type = rh.getContentType();
        if (isFolder(type)) {
            MetaData first = "gaci".equals(req.getParameter("action")) ? null
                : webbase.enumerateResourceIdentifiersMeta(rh.getSID(), req.getSession()).getFirstChild();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (first != null)
                MetaDataStreamer.toStream(first, out, null, MetaDataStreamer.ALL_OBJECTS);
            req.reply(200, type, out.toByteArray());
        } else if ((accessMode(req) != null || "gaci".equals(req.getParameter("action"))) && "text/html".equals(ContentType.getBasicType(type))) {
            // The design metadata that the page's attributes keep; a page of the pages folder names the
            // package of the pages' classes.
            MetaData page = rh.getAttributes();
            page.deleteProperty("Content-Type");
            if (page.getStringValue(MetaData.META_PACKAGE, null) == null && StringMisc.startsWithIgnoreCase(AgHttpd.ROOT
                + "/" + StringMisc.join(names, "/"), AGC.getDynamicPagesPath()))
                page.setValue(MetaData.META_PACKAGE, CompileCache.getPackageNameFromURL(new URL("http", "localhost", req.getPath())));
            page.setValue("Name", rh.getName());
            page.setValue("HTML", new String(contents(req, webbase, rh.getSID()), "UTF-8"));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            MetaDataStreamer.toStream(page, out, null, MetaDataStreamer.THIS_TREE);
            req.reply(200, ContentType.setSubtype(ContentType.STR_DYNAMIC_HTML, ContentType.SUBTYPE_HTML_FOR_DYNAMIC), out.toByteArray());
        } else {
            req.reply(200, type, contents(req, webbase, rh.getSID()));
        }
    }

    /** The access mode that a metadata request names (access-mode, or access), or null. */
    static String accessMode(AgRequest req)
    {
        return req.getParameter("access-mode", req.getParameter("access"));
    }

    /** The stored bytes of a resource (empty when it has none). */
    static byte[] contents(AgRequest req, AmbryWebbase webbase, int sid) throws Exception
    {
        ContentHelper ch = webbase.getContents(sid, req.getSession());
        if (ch == null)
            return new byte[0];
        InputStream in = ch.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private void put(AgRequest req, AmbryWebbase webbase, Vector names, ResourceHelper rh, boolean dir) throws Exception
    {
        String type = req.getContentType();
        if (type == null)
            type = "application/octet-stream";
        boolean folder = dir || isFolder(type);
        if (folder && !isFolder(type))
            type = ContentType.STR_AG_DIR;
        type = ContentType.setSubtype(ContentType.getBasicType(type), ContentType.getSubtype(type));
        if (names.isEmpty())
            throw req.status(403);
        byte[] body = req.getBody();
        String basic = ContentType.getBasicType(type);
        InputStream attrs = null;
        if (ContentType.STR_DYNAMIC_HTML.equals(basic) || MetaBinaryStreamer.getMimeType().equals(basic)) {
            MetaData page = req.getMetaBody();
            String html = page == null ? null : page.getStringValue("HTML", null);
            if (html != null) {
                body = html.getBytes("UTF-8");
                type = "text/html";
                // The rest of the page's design metadata (its URL list, ...) is kept as its attributes.
                page.deleteProperty("HTML");
                page.setValue("Content-Type", type);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                MetaDataStreamer.toStream(page, out, null, MetaDataStreamer.THIS_TREE);
                attrs = new ByteArrayInputStream(out.toByteArray());
            }
        }
        if (attrs == null)
            attrs = ResourceHelper.attributes(type);
        if (rh != null) {
            if (!folder && !isFolder(rh.getContentType()) && !"reset".equals(accessMode(req))) {
                webbase.updateAttribute(rh.getSID(), attrs);
                webbase.updateContents(rh.getSID(), new ByteArrayInputStream(body));
            }
            req.replyOK();
            return;
        }
        ResourceHelper parent = find(webbase, names, names.size() - 1);
        if (parent == null || !isFolder(parent.getContentType()))
            throw req.status(404);
        int sid = webbase.insertResource((String) names.lastElement(), parent.getSID(), null, attrs);
        if (!folder)
            webbase.insertContents(sid, new ByteArrayInputStream(body));
        req.reply(201, null, null);
    }

    private void delete(AgRequest req, AmbryWebbase webbase, ResourceHelper rh) throws Exception
    {
        if (rh == null)
            throw req.status(404);
        deleteTree(webbase, rh.getSID());
        req.replyOK();
    }

    private static void deleteTree(AmbryWebbase webbase, int sid) throws Exception
    {
        for (Enumeration e = webbase.enumerateResourceIdentifiers(sid); e.hasMoreElements(); )
            deleteTree(webbase, webbase.lookupResourceSID((String) e.nextElement(), sid));
        webbase.deleteResource(sid);
    }
}
