package com.syrorio.srv.resources;

import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.UUID;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.ambry.PropertiesHelper;
import com.syrorio.srv.security.AgGroup;
import com.syrorio.srv.security.AgLoginContext;
import com.syrorio.srv.security.AgUser;
import com.syrorio.srv.sql.AgConnection;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

/**
 * The server's users: checks a user's password or certificate and gives the login context of
 * that user. The server's start adds the administrator from its settings; the users and groups
 * made through the security requests are kept in the webmaster's AgProperties table, in a row of
 * their own (USERS_ROW), and loaded again at the next start. A password is kept only as a salted
 * PBKDF2 hash; a clear password that an older row holds is hashed when it is loaded.
 */
public class AgUserManager
{
    public static final String ANONYMOUS = "SYS\\\\Anonymous";

    private final Hashtable m_passwords = new Hashtable();
    private final Hashtable m_certificates = new Hashtable();
    /** The details (FullName, Description) of each user and group, by lower-case name. */
    private final Hashtable m_details = new Hashtable();
    private final Hashtable m_groups = new Hashtable();

    /** The AgProperties row (cluster -1) that holds the users and groups. */
    public static final String USERS_ROW = "_USERS_";
    private static final String[] DETAILS = { "FullName", "Description" };
    /** The start of a stored password hash: "PBKDF2:" base64 salt ":" base64 hash. */
    private static final String HASH = "PBKDF2:";
    private final AgUser    m_anonymous;

    public AgUserManager()
    {
        AgUser anonymous = AgUser.getUser(ANONYMOUS);
        m_anonymous = anonymous != null ? anonymous : new AgUser(ANONYMOUS);
    }

    /** Adds a user with a password, and makes it a member of the named groups. */
    public AgUser addUser(String name, String password, String[] groups)
    {
        AgUser user = AgUser.getUser(name);
        if (user == null)
            user = new AgUser(name);
        m_passwords.put(name.toLowerCase(), hash(password, null));
        for (int i = 0; groups != null && i < groups.length; i++) {
            addGroup(groups[i]).addMember(user);
        }
        return user;
    }

    public boolean isUser(String name)
    {
        return m_passwords.containsKey(name.toLowerCase());
    }

    public void setPassword(String name, String password)
    {
        m_passwords.put(name.toLowerCase(), hash(password, null));
    }

    /** The stored form of a password: its PBKDF2 hash with the salt given, or with a new one when null. */
    private static String hash(String password, byte[] salt)
    {
        if (salt == null)
            new SecureRandom().nextBytes(salt = new byte[16]);
        try {
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
            return HASH + Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(key);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Deletes a user: it leaves its groups and can no longer log in. */
    public void removeUser(String name)
    {
        AgUser user = AgUser.getUser(name);
        m_passwords.remove(name.toLowerCase());
        m_certificates.remove(name.toLowerCase());
        m_details.remove(name.toLowerCase());
        if (user == null)
            return;
        for (Enumeration e = user.enumerateGroups(); e.hasMoreElements(); )
            ((AgGroup) e.nextElement()).removeMember(user);
        user.unregister();
    }

    /** The group of that name, made when there is none. */
    public AgGroup addGroup(String name)
    {
        AgGroup group = AgGroup.getGroup(name);
        if (group == null)
            group = new AgGroup(name);
        m_groups.put(name.toLowerCase(), group);
        return group;
    }

    public AgGroup getGroup(String name)
    {
        return (AgGroup) m_groups.get(name.toLowerCase());
    }

    public void removeGroup(String name)
    {
        AgGroup group = (AgGroup) m_groups.remove(name.toLowerCase());
        m_details.remove(name.toLowerCase());
        if (group != null)
            group.unregister();
    }

    /** The FullName and Description of a user or group (changes are kept). */
    public MetaData getDetails(String name)
    {
        MetaData details = (MetaData) m_details.get(name.toLowerCase());
        if (details == null)
            m_details.put(name.toLowerCase(), details = new MetaData());
        return details;
    }

    /** Adds the users and groups that the webmaster keeps; a user that is already known stays as it is. */
    public synchronized void load() throws SQLException, IOException
    {
        AmbryWebbase webmaster = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
        AgConnection conn = webmaster.getConnection();
        PropertiesHelper row;
        try {
            row = PropertiesHelper.lookup(conn, -1, USERS_ROW);
        } finally {
            webmaster.releaseConnection(conn);
        }
        if (row == null)
            return;
        MetaData all = row.getPropertiesMeta();
        for (MetaData m = all.getFirstChild(); m != null; m = m.getNextMetaData()) {
            String name = m.getStringValue("Name");
            if (m.getType().equals("USER") && !isUser(name)) {
                AgUser user = new AgUser(name, UUID.generateUUIDFromString(m.getStringValue("UUID")));
                user.grantPermissions(m.getIntValue("Permissions", 0));
                String password = m.getStringValue("Password", "");
                m_passwords.put(name.toLowerCase(), password.startsWith(HASH) ? password : hash(password, null));
            } else if (m.getType().equals("GROUP")) {
                if (AgGroup.getGroup(name) == null)
                    new AgGroup(name, UUID.generateUUIDFromString(m.getStringValue("UUID")));
                AgGroup group = addGroup(name);
                String[] members = m.getStringArrayValue("Members");
                for (int i = 0; members != null && i < members.length; i++)
                    if (AgUser.getUser(members[i]) != null)
                        group.addMember(AgUser.getUser(members[i]));
            } else {
                continue;
            }
            for (int i = 0; i < DETAILS.length; i++)
                if (m.getStringValue(DETAILS[i], null) != null)
                    getDetails(name).setValue(DETAILS[i], m.getStringValue(DETAILS[i], null));
        }
    }

    /** Writes every user with its password hash and every group into the webmaster's AgProperties row. */
    public synchronized void save() throws SQLException, IOException
    {
        MetaData all = new MetaData();
        for (Enumeration e = m_passwords.keys(); e.hasMoreElements(); ) {
            String name = (String) e.nextElement();
            AgUser user = AgUser.getUser(name);
            if (user == null)
                continue;
            MetaData m = keep(all, "USER", user.getName(), user.getUUID());
            m.setValue("Password", (String) m_passwords.get(name));
            m.setValue("Permissions", user.getPermissions());
        }
        for (Enumeration e = m_groups.elements(); e.hasMoreElements(); ) {
            AgGroup group = (AgGroup) e.nextElement();
            Vector members = new Vector();
            for (Enumeration u = group.members(); u.hasMoreElements(); )
                members.addElement(((java.security.Principal) u.nextElement()).getName());
            keep(all, "GROUP", group.getName(), group.getUUID()).setValue("Members", (String[]) members.toArray(new String[0]));
        }
        AmbryWebbase webmaster = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
        AgConnection conn = webmaster.getConnection();
        try {
            if (PropertiesHelper.lookup(conn, -1, USERS_ROW) == null)
                PropertiesHelper.insertProperties(conn, -1, USERS_ROW, new Timestamp(System.currentTimeMillis()), all);
            else
                PropertiesHelper.updateProperties(conn, -1, USERS_ROW, all);
        } finally {
            webmaster.releaseConnection(conn);
        }
    }

    private MetaData keep(MetaData all, String type, String name, UUID uuid)
    {
        MetaData m = all.addChild();
        m.setType(type);
        m.setValue("Name", name);
        m.setValue("UUID", uuid.toString());
        MetaData details = getDetails(name);
        for (int i = 0; i < DETAILS.length; i++)
            if (details.getStringValue(DETAILS[i], null) != null)
                m.setValue(DETAILS[i], details.getStringValue(DETAILS[i], null));
        return m;
    }

    /** Lets the user log in with the encoded client certificate. */
    public void addCertificate(String name, byte[] encodedCert)
    {
        m_certificates.put(name.toLowerCase(), encodedCert);
    }

    public AgLoginContext getLoginContext(String name, String password) throws LoginException
    {
        String known = (String) m_passwords.get(name.toLowerCase());
        if (known == null || password == null || !MessageDigest.isEqual(known.getBytes(),
                hash(password, Base64.getDecoder().decode(known.substring(HASH.length(), known.lastIndexOf(':')))).getBytes()))
            throw new FailedLoginException(name);
        return new AgLoginContext(AgUser.getUser(name));
    }

    public AgLoginContext getLoginContext(String name, byte[] encodedCert) throws LoginException
    {
        byte[] known = (byte[]) m_certificates.get(name.toLowerCase());
        if (known == null || !java.util.Arrays.equals(known, encodedCert))
            throw new FailedLoginException(name);
        return new AgLoginContext(AgUser.getUser(name));
    }

    /** Only the first certificate of the chain names the user. */
    public AgLoginContext getLoginContext(String name, byte[][] certChain) throws LoginException
    {
        return getLoginContext(name, certChain[0]);
    }

    /** The login of a user that a trusted party asserts, without a credential. */
    public AgLoginContext getAssertedLoginContext(String name) throws LoginException
    {
        AgUser user = AgUser.getUser(name);
        if (user == null)
            throw new FailedLoginException(name);
        return new AgLoginContext(user);
    }

    public AgLoginContext getAnonymousLoginContext() throws LoginException
    {
        return new AgLoginContext(m_anonymous);
    }
}
