package com.syrorio.srv.daemon;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.UUID;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.dbutil.ResourceAccessRights;
import com.syrorio.srv.dbutil.ResourceHelper;
import com.syrorio.srv.sql.AgConnection;

import java.util.StringTokenizer;

/**
 * POST /ROOT/Permissions: gets, sets and checks the access rights of an element (PermissionsType
 * get, set or check; URL; Name; AccessRights, the mask of a check: 1 read, 2 write, 4 protect,
 * 8 select, 16 execute). The rights of an element are those of a resource:
 * <ul>
 * <li>ROOT/Administration, ROOT/Security, ROOT/DirectoryListSecurity (the server's sections): the
 * webmaster's resource of that name under its root, made when rights are first set;</li>
 * <li>ROOT/Meta/Webbases with Name db, or db/ROOT: the webmaster's resource db under its root;</li>
 * <li>db/ROOT/path: the resource at path, from the top level, in webbase db (Meta/Tables is kept as
 * Meta/Entities).</li>
 * </ul>
 * A resource without rights of its own for an access type takes them from its nearest ancestor
 * that has some; the root of a webbase takes them from the webbase's element. The rights are
 * checked by AmbryWebbase.checkResourceSecurity. The other handlers refuse a request that the
 * rights refuse through checkServer and checkAccess.
 */
public class AgPermissionsHandler
{
    public static final int READ = 1, WRITE = 2, PROTECT = 4;

    private final AgHttpd m_server;

    public AgPermissionsHandler(AgHttpd server)
    {
        m_server = server;
    }

    public void handle(AgRequest req) throws Exception
    {
        MetaData in = req.getMethod().equals("POST") ? req.getMetaBody() : null;
        if (in == null)
            throw req.status(400);
        String kind = in.getStringValue("PermissionsType", "");
        Element element = element(in.getStringValue("URL", ""), in.getStringValue("Name", null), false);
        if (element == null)
            throw req.status(404);
        if (kind.equals("check")) {
            if (!element.permits(in.getIntValue("AccessRights", READ)))
                throw req.status(403);
            req.replyOK();
            return;
        }
        req.requireLogin();
        if (kind.equals("set")) {
            if (!element.permits(PROTECT))
                throw new AgoSecurityException("protect: " + in.getStringValue("URL", ""));
            element = element(in.getStringValue("URL", ""), in.getStringValue("Name", null), true);
            if (!element.exists)
                throw req.status(404);
            if (!element.webbase.setSecurityMeta(element.sid, in, new ResourceAccessRights(), 31))
                throw req.status(500);
        } else if (!kind.equals("get")) {
            throw req.status(400);
        }
        MetaData out = element.webbase.getSecurityMeta(element.exists ? element.sid : -1, 31);
        for (MetaData m = out.getFirstChild(); m != null; m = m.getNextMetaData())
            m.setType("EXPRESSION");
        out.setValue("SupportApplyToDescendents", false);
        out.setValue("SupportForceLogOn", false);
        req.replyMeta(out, false);
    }

    /**
     * Refuses (401 to an anonymous user, else 403) a request that the rights of a server section
     * (Administration, Security) refuse for the access mask.
     */
    public static void checkServer(AgRequest req, String section, int mask) throws Exception
    {
        check(req, element(AgHttpd.ROOT + "/" + section, null, false), mask);
    }

    /** Likewise for the resource at path (after db/ROOT/) of a webbase; null path: the webbase itself. */
    public static void checkAccess(AgRequest req, AmbryWebbase webbase, String path, int mask) throws Exception
    {
        check(req, element(webbase.getDBName() + "/" + AgHttpd.ROOT + (path == null ? "" : "/" + path), null, false), mask);
    }

    private static void check(AgRequest req, Element element, int mask) throws Exception
    {
        if (element != null && !element.permits(mask))
            throw new AgoSecurityException(req.getMethod() + " " + req.getPath());
    }

    /** The element that the client's URL and Name give; null when its webbase is not known. */
    static Element element(String url, String name, boolean create) throws Exception
    {
        AgWebbaseMgr mgr = AgWebbaseMgr.getWebbaseMgr();
        AmbryWebbase webmaster = mgr.getWebmaster();
        StringTokenizer st = new StringTokenizer(url, "/");
        String first = st.hasMoreTokens() ? st.nextToken() : "";
        String path = st.hasMoreTokens() ? st.nextToken("") : "";
        if (!first.equalsIgnoreCase(AgHttpd.ROOT)) {
            AmbryWebbase webbase = mgr.getWebbase(first);
            if (webbase == null)
                return null;
            path = path.length() <= AgHttpd.ROOT.length() + 1 ? "" : path.substring(AgHttpd.ROOT.length() + 2);
            Element outer = new Element(webmaster, webbase.getDBName(), create, null);
            if (path.length() == 0)
                return outer;
            // Items are kept under the webbase's top-level ROOT resource; a table's element
            // (ROOT/Meta/Entities/<table>) is made when rights are first set on it.
            path = path.replaceFirst("^Meta/Tables/", "Meta/Entities/");
            boolean table = path.startsWith("Meta/Entities/") && webbase.getTableMeta(path.substring(14)) != null;
            return new Element(webbase, AgHttpd.ROOT + "/" + path, create && table, outer);
        } else if (path.startsWith("/Meta/Webbases")) {
            if (name == null || mgr.getWebbase(name) == null)
                return null;
        } else if (path.length() == 0) {
            return null;
        } else {
            name = path.substring(1);
        }
        return new Element(webmaster, name, create, null);
    }

    /** A resource of a webbase, or the nearest of its ancestors that exists. */
    static class Element
    {
        final AmbryWebbase webbase;
        final Element      outer;
        int                sid;
        boolean            exists = true;

        Element(AmbryWebbase webbase, String path, boolean create, Element outer) throws Exception
        {
            this.webbase = webbase;
            for (StringTokenizer st = new StringTokenizer(path, "/"); exists && st.hasMoreTokens(); ) {
                String part = st.nextToken();
                int child = webbase.lookupResourceSID(part, sid);
                if (child <= 0 && create)
                    child = webbase.insertResource(part, sid, UUID.generate(), null);
                if (child > 0)
                    sid = child;
                else
                    exists = false;
            }
            this.outer = outer;
        }

        /** True when the current user has every access of the mask. */
        boolean permits(int mask) throws Exception
        {
            for (int bit = 1; bit <= 16; bit <<= 1)
                if ((mask & bit) != 0 && !permits(bit, sid))
                    return false;
            return true;
        }

        /** The connection is given back before checkResourceSecurity takes one of the same pool. */
        private boolean permits(int bit, int from) throws Exception
        {
            ResourceAccessRights rar = null;
            AgConnection conn = webbase.getConnection();
            try {
                for (int s = from; s > 0; s = ResourceHelper.getResourceParent(conn, s))
                    if ((rar = ResourceHelper.getResourceAccessRights(conn, s)) != null && !rar.noAccessID(bit))
                        break;
            } finally {
                webbase.releaseConnection(conn);
            }
            if (rar != null && !rar.noAccessID(bit))
                return webbase.checkResourceSecurity(rar, bit);
            return outer == null || outer.permits(bit);
        }
    }
}
