/*
 * Maps a request on a Users or Groups path to one account of the user manager, named by the name
 * parameter with its quotes dropped. A GET without an action reads the account's details. A POST
 * with an action first passes the Security write check, then changes the account from the body's
 * MetaData and ends with one mgr.save(). Every branch that fails throws an HTTP status or security
 * error before that save, so a refused or malformed request is never persisted.
 */
package com.syrorio.srv.daemon;

import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.MetaData;
import com.syrorio.srv.resources.AgUserManager;
import com.syrorio.srv.security.AgGroup;
import com.syrorio.srv.security.AgUser;

import java.security.Principal;
import java.util.Enumeration;

/**
 * The server's own users and groups: /ROOT/Security/<realm>Security/<realm>Users?name="u" and
 * .../<realm>Groups?name="g", through the user manager. POST with action new, delete and update
 * (both), add_user and remove_user (groups; the body's FullyQualifiedName names the user); GET
 * without action gives the user's or group's details. A change needs a logged-in user with write
 * access to the Security section, and is kept in the webmaster.
 */
public class AgSecurityHandler
{
    private final AgHttpd m_server;

    public AgSecurityHandler(AgHttpd server)
    {
        m_server = server;
    }

    public void handle(AgRequest req) throws Exception
    {
        // Trailing slashes are cut so that .../AdminUsers/ still ends with Users; a path ending in
        // neither word gives 404.
        String path = req.getPath().replaceAll("/+$", "");
        boolean users = path.endsWith("Users"), groups = path.endsWith("Groups");
        // Quotes are stripped, so name="bob" and name=bob name the same account.
        String name = req.getParameter("name", "").replace("\"", "");
        String action = req.getParameter("action");
        if (!(users || groups) || name.length() == 0)
            throw req.status(404);
        AgUserManager mgr = m_server.getUserManager();
        AgUser user = users ? AgUser.getUser(name) : null;
        AgGroup group = groups ? mgr.getGroup(name) : null;
        // A user counts as known only when AgUser finds it and the manager also lists it as a
        // user.
        boolean known = users ? user != null && mgr.isUser(name) : group != null;
        // The login check comes after the 404 for a bad path or name, and it applies to plain
        // reads as well as to changes.
        req.requireLogin();
        if (action == null) {
            if (!known)
                throw req.status(404);
            MetaData out = (MetaData) mgr.getDetails(name).clone();
            out.setValue("Name", name);
            if (users)
                out.setValue("Permissions", user.getPermissions());
            else
                for (Enumeration e = group.members(); e.hasMoreElements(); )
                    out.addChild().setValue("Name", ((Principal) e.nextElement()).getName());
            req.replyMeta(out, false);
            return;
        }
        // Only actions need the Security write right; reading details needs nothing beyond a
        // login.
        AgPermissionsHandler.checkServer(req, "Security", AgPermissionsHandler.WRITE);
        MetaData in = req.getMetaBody();
        // With no body, an empty MetaData lets new, delete and update run with every optional
        // field absent.
        if (in == null)
            in = new MetaData();
        if (action.equals("new")) {
            if (known)
                throw req.status(409);
            if (users)
                mgr.addUser(name, in.getStringValue("Password", ""), null);
            else
                mgr.addGroup(name);
            update(mgr, name, in);
        } else if (!known) {
            throw req.status(404);
        } else if (action.equals("delete")) {
            if (users)
                mgr.removeUser(name);
            else
                mgr.removeGroup(name);
        } else if (action.equals("update")) {
            if (users && in.getStringValue("Password", null) != null)
                mgr.setPassword(name, in.getStringValue("Password", null));
            if (users && in.getProperty("Permissions") != null) {
                int permissions = in.getIntValue("Permissions", 0);
                // Revoking the complement and then granting the mask leaves exactly the given bits
                // set; for example, Permissions 5 clears every bit except 1 and 4, then grants 1
                // and 4.
                user.revokePermissions(~permissions);
                user.grantPermissions(permissions);
            }
            update(mgr, name, in);
        } else if (groups && (action.equals("add_user") || action.equals("remove_user"))) {
            // The member is looked up by the name part of FullyQualifiedName; an unknown user
            // gives 404 and nothing is saved.
            AgUser member = AgUser.getUser(new AgoPrincipalName(in.getStringValue("FullyQualifiedName", "")).getName());
            if (member == null)
                throw req.status(404);
            if (action.equals("add_user"))
                group.addMember(member);
            else
                group.removeMember(member);
        } else {
            throw req.status(400);
        }
        // Reached only after a change has succeeded, so each successful action saves once.
        mgr.save();
        req.replyOK();
    }

    /**
     * Copies only FullName and Description, and only those present in the body, so fields that are
     * absent keep their stored values.
     */
    private static void update(AgUserManager mgr, String name, MetaData in)
    {
        String[] keys = { "FullName", "Description" };
        for (int i = 0; i < keys.length; i++)
            if (in.getStringValue(keys[i], null) != null)
                mgr.getDetails(name).setValue(keys[i], in.getStringValue(keys[i], null));
    }
}
