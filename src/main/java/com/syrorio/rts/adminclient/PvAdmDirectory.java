/*
 * Represents one folder-like node in a server administration tree and works out its server URL.
 * Packages and directories resolve their name against a parent URL; other types look up a relative
 * path in g_mapTypeToUrl and fill in a name, NT domain, LDAP server or NIS+ server.
 * createChildObject builds the right element for each entry under the node, passing down the
 * database name, parent URL or domain/server name each child needs to build its own URL. addChild
 * creates users, groups or certificate users through SecurityHelper. setPermissions registers
 * changes with the change manager instead of sending them, and saveChanges fires the registered
 * changes, while getPermissions reads at once; equals, hashCode and toString all rest on
 * getUniqueName.
 */
package com.syrorio.rts.adminclient;

import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoHTTPHelper;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.ContentType;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.acl.AgoPermission;
import com.syrorio.rts.adminapi.AgiAdmDirectory;
import com.syrorio.rts.adminapi.AgiAdmServer;
import com.syrorio.rts.adminapi.AgiAdmSession;
import com.syrorio.rts.rtsutil.SecurityHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

class PvAdmDirectory
    extends PvAdmContainer
    implements AgiAdmDirectory, PiAdmAllowsPermissionsChanges
{
   // replaceable tag values used to figure out where to point the m_url var
   private static final String TAG_NAME = "%name%"; // generic name
   private static final String TAG_DOMAIN_NAME = "%dom%";	// NT domain name
   private static final String TAG_LDAP_SERVER_NAME = "%ldapsrv%"; // LDAP server name
   private static final String TAG_NISPLUS_SERVER_NAME = "%nissrv%"; // NIS+ server name
   // object type to relative URL mapping
   // The replaceable tags are used to figure out where to point the m_url var,
   // since some connection properties are needed to define the URL for some elements.
   // They must be one of TAG_NAME, TAG_DOMAIN_NAME, TAG_LDAP_SERVER_NAME or TAG_NISPLUS_SERVER_NAME
   private static final Object[] g_mapTypeToUrl = new Object[] { "Objects",
	       	"SilverStream/Meta/Agents/Types",
	       "Domain",						"SilverStream/Security/NTSecurity/" + TAG_NAME,
	       "Forms",							"SilverStream/Meta/Forms",
	       "General",						"SilverStream/Objectstore/General",
	       "Images",						"SilverStream/Objectstore/Images",
	       "Jars",							"SilverStream/Objectstore/Jars",
	       "LDAPGroups",					"SilverStream/Security/LDAPSecurity/" + TAG_LDAP_SERVER_NAME + "/LDAPGroups",
	       "LDAPSecurity",				"SilverStream/Security/LDAPSecurity",
	       "LDAPServer",					"SilverStream/Security/LDAPSecurity/" + TAG_NAME,
	       "LDAPUsers",					"SilverStream/Security/LDAPSecurity/" + TAG_LDAP_SERVER_NAME + "/LDAPUsers",
	       "EJB JARs & Media",		    		"SilverStream/Objectstore",
	       "NISPLUSGroups",					"SilverStream/Security/NISPLUSSecurity/" + TAG_NISPLUS_SERVER_NAME + "/NISPLUSGroups",
	       "NISPLUSSecurity",				"SilverStream/Security/NISPLUSSecurity",
	       "NISPLUSServer",					"SilverStream/Security/NISPLUSSecurity/" + TAG_NAME,
	       "NISPLUSUsers",					"SilverStream/Security/NISPLUSSecurity/" + TAG_NISPLUS_SERVER_NAME + "/NISPLUSUsers",
	       "NTGroups",						"SilverStream/Security/NTSecurity/" + TAG_DOMAIN_NAME + "/NTGroups",
	       "NTUsers",						    "SilverStream/Security/NTSecurity/" + TAG_DOMAIN_NAME + "/NTUsers",
	       "NTSecurity",						"SilverStream/Security/NTSecurity",
	       "Pages",							"SilverStream/Pages",
	       "Security",						"SilverStream/Security",
	       "SilverGroups",					"SilverStream/Security/SilverSecurity/SilverGroups",
	       "SilverUsers",						"SilverStream/Security/SilverSecurity/SilverUsers",
	       "SilverSecurity",					"SilverStream/Security/SilverSecurity",
	       "Sounds",							"SilverStream/Objectstore/Sounds",
	       "Tables",							"SilverStream/Meta/Entities",
	       "Views",							"SilverStream/Meta/Views",
	       "CertificateSecurity",				"SilverStream/Security/CertificateSecurity",
	       "World",							"SilverStream/Security/World" };

   // data members
   private URL m_parentURL = null; // parent url of a package or directory
   /**
    * Database name from the constructor. Within this file it is stored only after init runs, it is
    * handed to most children, and getPermissionsURL uses it for Tables.
    */
   private String m_dbname = null; // db name this element lives in
   /**
    * Set only when the type's mapped path holds the domain tag, from info's DomainName entry. It
    * is passed to NT user and group children and appears in getUniqueName and toString.
    */
   private String m_domainname = null; // primary NT domain name of this element
   /**
    * Set only for paths with the LDAP server tag, from info's LDAPServer entry, and passed on to
    * LDAP user and group children.
    */
   private String m_ldapserver = null; // LDAP server name of this element
   /**
    * Set only for paths with the NIS+ server tag, from info's NISPLUSServer entry, and passed on
    * to NIS+ user and group children.
    */
   private String m_nisserver = null; // NIS+ server name of this element


   /**
    * Works out the URL before calling init, so an empty type, an unknown type or a missing info
    * entry throws before init runs. Package and Directory use info's ParentURL; every other type
    * goes through g_mapTypeToUrl.
    */
   PvAdmDirectory(String name, String type, String dbname, Hashtable info, AgiAdmServer server)
         throws MalformedURLException
   {
      // An empty type has no mapping and is rejected before any lookup.
      if (StringMisc.isEmpty(type))
      {
         throw new AgoApplicationException(null, m_IC, 1);
      }
      // url of this directory
      URL url = null;
	
      String strDir = "";
		
      // Packages and directories have no fixed path. Their URL is the name resolved against the
      // parent URL, so this branch adds no database prefix.
      if (type.equals("Package") || type.equals("Directory"))
      {
         if (info == null)
         {
            throw new AgoApplicationException(null, m_IC, 20, m_IC.getString(29), null);
         }
			
         // The cast expects the URL that createChildObject puts under ParentURL. A missing entry
         // gives the same error as a missing table.
         m_parentURL = (URL)info.get("ParentURL");
			
         if (m_parentURL == null)
         {
            throw new AgoApplicationException(null, m_IC, 20, m_IC.getString(29), null);
         }
		
         url = AgoURLHelper.buildUrlWithRelative(m_parentURL, name);
      }
      else
      {
         // build url based on the type
         String relativeUrl = getRelativeUrl(type);
         // Types absent from the table give null and are reported with the type name.
         if (relativeUrl == null)
         {
            throw new AgoApplicationException(null, m_IC, 0, type, null);
         }

		// Find out if we have an element that needs to have some properties inserted into it's url
		int iNamePos = relativeUrl.indexOf(TAG_NAME);
		// At most one tag is replaced, since the branches exclude each other. TAG_NAME is replaced
		// by cutting the path at the tag, which works because every mapped path holding that tag
		// ends with it.
		if (iNamePos != -1)
		{
			// For these types the name is itself the domain or server name, so it is escaped like
			// the names read from info below.
			if ("Domain".equals(type) || "LDAPServer".equals(type) || "NISPLUSServer".equals(type))
			{
				// domain name or server name should be escaped if they have a space in them
				relativeUrl = relativeUrl.substring(0, iNamePos) + AgoHTTPHelper.escape(name);
			}
			else
			{
				relativeUrl = relativeUrl.substring(0, iNamePos) + name;
			}
		}
		else if ((iNamePos = relativeUrl.indexOf(TAG_DOMAIN_NAME)) != -1)
		{
			// info parameter will contain DomainName entry if used for NT Security
			if (info == null)
			{
				throw new AgoApplicationException(null, m_IC, 20, m_IC.getString(22), null);
			}

			// The cast expects a String. The tag in the middle of the path is replaced and the
			// suffix is kept; for example, DomainName "CORP" with type NTGroups gives a path
			// ending in NTSecurity/CORP/NTGroups.
			m_domainname = (String)info.get("DomainName");
			if (StringMisc.isEmpty(m_domainname))
			{
				throw new AgoApplicationException(null, m_IC, 20, m_IC.getString(22), null);
			}
			
			relativeUrl = relativeUrl.substring(0, iNamePos) + AgoHTTPHelper.escape(m_domainname) + relativeUrl.substring(iNamePos + TAG_DOMAIN_NAME.length());
		}
		else if ((iNamePos = relativeUrl.indexOf(TAG_LDAP_SERVER_NAME)) != -1)
		{
			// info parameter will contain LDAPServer entry if used for LDAP User or Group
			if (info == null)
			{
				throw new AgoApplicationException(null, m_IC, 20, m_IC.getString(155), null);
			}

			// Same pattern as the domain branch, for LDAP user and group lists; the name is kept
			// in m_ldapserver for their children.
			m_ldapserver = (String)info.get("LDAPServer");
			if (StringMisc.isEmpty(m_ldapserver))
			{
				throw new AgoApplicationException(null, m_IC, 20, m_IC.getString(155), null);
			}

			relativeUrl = relativeUrl.substring(0, iNamePos) + AgoHTTPHelper.escape(m_ldapserver) + relativeUrl.substring(iNamePos + TAG_LDAP_SERVER_NAME.length());
		}
		else if ((iNamePos = relativeUrl.indexOf(TAG_NISPLUS_SERVER_NAME)) != -1)
		{
			// info parameter will contain NISPLUSServer entry if used for NIS+ User or Group
			if (info == null)
			{
				throw new AgoApplicationException(null, m_IC, 20, m_IC.getString(156), null);
			}

			// Same pattern again for NIS+ user and group lists, keeping the name in m_nisserver.
			m_nisserver = (String)info.get("NISPLUSServer");
			if (StringMisc.isEmpty(m_nisserver))
			{
				throw new AgoApplicationException(null, m_IC, 20, m_IC.getString(156), null);
			}

			relativeUrl = relativeUrl.substring(0, iNamePos) + AgoHTTPHelper.escape(m_nisserver) + relativeUrl.substring(iNamePos + TAG_NISPLUS_SERVER_NAME.length());
		}
		
		// prefix with the database name unless it is the default one
		if (!StringMisc.isEmpty(dbname) && ! "SilverStream".equalsIgnoreCase(dbname))
		{
			// For example, dbname "Sales" with type Forms gives "Sales/" followed by the mapped
			// Forms path. A null, empty or default name, compared without case, leaves the path as
			// it is.
			relativeUrl = dbname + "/" + relativeUrl;
		}
		
		// The relative path is resolved against the server's URL, so server is dereferenced on
		// this branch.
		url = AgoURLHelper.buildUrlWithRelative(server.getURL(), relativeUrl);
      }

      init(name, type, url, server);

      // m_dbname is still null while init runs.
      m_dbname = dbname;
   }

   /**
    * Only certificate, Silver user and Silver group lists accept new children. Each reads its own
    * entries from info, and any other type throws.
    */
   public void addChild(String name, String type, Hashtable info)
         throws AgoUnrecoverableSystemException, AgoSecurityException
   {
      // A certificate user is created from the raw bytes in info's Value entry, and the name
      // argument is not used on this branch.
      if (m_type.equals("CertificateSecurity"))
      {
         // the byte[] that contains the certificate file data
         byte[] value = null;

         if (info != null)
         {
            value = (byte[])info.get("Value");
         }
			
         if (value == null)
         {
            throw new AgoApplicationException(null, m_IC, 20, m_IC.getString(31), null);
         }
			
         try
         {
            SecurityHelper.addCertificateUser(value, m_server.getURL());
         }
         catch (Exception ex)
         {
            // Failures from the server call go to handleException with an operation code; the user
            // and group branches below do the same with their own codes.
            PvAdmHelper.handleException(ex, m_IC, 56, true);
         }
      }
      else
      {
         // Users and groups need a name. A null info is allowed and leaves every optional field
         // null.
         if (StringMisc.isEmpty(name))
         {
            throw new AgoApplicationException(null, m_IC, 20, m_IC.getString(21), null);
         }
			
         if (m_type.equals("SilverUsers"))
         {
            // password, description, fullname
            String password = null;
            String description = null;
            String fullname = null;
            if (info != null)
            {
               password = (String)info.get("Password");
               description = (String)info.get("Description");
               fullname = (String)info.get("FullName");
            }
				
            try
            {
               SecurityHelper.addNewUser(name, password, description, fullname, m_server.getURL());
            }
            catch (Exception ex)
            {
               PvAdmHelper.handleException(ex, m_IC, 56, true);
            }
         }
         else if (m_type.equals("SilverGroups"))
         {
            // description
            String description = null;
            if (info != null)
            {
               description = (String)info.get("Description");
            }
				
            try
            {
               SecurityHelper.addNewGroup(name, description, m_server.getURL());
            }
            catch (Exception ex)
            {
               PvAdmHelper.handleException(ex, m_IC, 57, true);
            }
         }
         else
         {
            throw new AgoApplicationException(null, m_IC, 3, m_IC.getString(4), null);
         }
      }
   }

   /**
    * Picks the child class and child type from this node's type; for mixed folders it also uses
    * the basic type and subtype parsed from parentType. It returns null when no branch matches,
    * for example an Objects entry with an unknown basic type or the JavaBeans folder under EJB
    * JARs & Media. Exceptions thrown while building go to handleException.
    */
   protected PvAdmElement createChildObject(String name, String parentType)
         throws AgoUnrecoverableSystemException, AgoSecurityException
   {
      PvAdmElement pvElem = null;
      Hashtable props = null;
      String type = getType();
      String strBasicType = ContentType.getBasicType(parentType);
      String strSubType = ContentType.getSubtype(parentType);
		
      try
      {
         if (type.equals("Tables"))
         {
            pvElem = new PvAdmTable(name, m_dbname, m_server);
         }
         else if (type.equals("Forms"))
         {
            pvElem = new PvAdmDesignElement(name, "Form", m_dbname, m_server);
         }
         else if (type.equals("Views"))
         {
            pvElem = new PvAdmDesignElement(name, "View", m_dbname, m_server);
         }
         else if (type.equals("Pages"))
         {
            pvElem = new PvAdmDesignElement(name, "Page", m_dbname, m_server);
         }
         else if (type.equals("Objects") || type.equals("Directory") || type.equals("Package"))
         {
            // Mixed folders need the content type to tell packages, application objects, servlets
            // and subdirectories apart.
            if (StringMisc.isEmpty(parentType))
            {
               throw new AgoApplicationException(null, m_IC, 20, m_IC.getString(30), null);
            }

            if ("text/x-silver-package".equals(strBasicType) || "Package".equals(strBasicType))
            {
               // Nested packages and directories receive this node's URL as ParentURL, which their
               // constructor requires.
               props = new Hashtable();
               props.put("ParentURL", m_url);
               pvElem = new PvAdmDirectory(name, "Package", m_dbname, props, m_server);
            }
            else if ("text/x-silver-appobj".equals(strBasicType) || "Application Object".equals(strBasicType))
            {
               pvElem = new PvAdmDesignElement(name, "Application Object", m_dbname, m_server, m_url);
            }
            else if ("application/octet-stream".equals(strBasicType)) // servlet
            {
               pvElem = new PvAdmDesignElement(name, "Servlet", m_dbname, m_server, m_url);
            }
            else if ("text/x-silver-dir".equals(strBasicType)) // directory
            {
               props = new Hashtable();
               props.put("ParentURL", m_url);
               pvElem = new PvAdmDirectory(name, "Directory", m_dbname, props, m_server);
            }
         }
         else if (type.equals("General"))
         {
            pvElem = new PvAdmDesignElement(name, "General element", m_dbname, m_server);
         }
         else if (type.equals("Images"))
         {
            pvElem = new PvAdmDesignElement(name, "Image", m_dbname, m_server);
         }
         else if (type.equals("Sounds"))
         {
            pvElem = new PvAdmDesignElement(name, "Sound", m_dbname, m_server);
         }
         else if (type.equals("Jars"))
         {
            // Deployed objects take their subtype from the content subtype, with EJBDeployedObject
            // shortened to EJB. An unlisted subtype leaves the subtype unset.
            if ("text/x-silver-deployed-obj".equals(strBasicType))
            {
               pvElem = new PvAdmDeployedObject(name, "Deployed Object", m_dbname, m_server);
					
               if ("WAR".equals(strSubType))
               {
                  pvElem.setSubtype("WAR");
               }
               else if ("EAR".equals(strSubType))
               {
                  pvElem.setSubtype("EAR");
               }
               else if ("CAR".equals(strSubType))
               {
                  pvElem.setSubtype("CAR");
               }
               else if ("EJBDeployedObject".equals(strSubType))
               {
                  pvElem.setSubtype("EJB");
               }
               else if ("RAR".equals(strSubType))
               {
                  pvElem.setSubtype("RAR");
               }
            }
            else if ("EJBDeployedObject".equals(strSubType) || "EJBDeploymentJar".equals(strSubType))
            {
               pvElem = new PvAdmDeployedObject(name, "Deployed Object", m_dbname, m_server);
               pvElem.setSubtype("EJB");
            }
            else if ("EJBDeploymentPlan".equals(strSubType))
            {
               pvElem = new PvAdmDesignElement(name, "Deployment plan", m_dbname, m_server);
            }
            else if ("EARDirectory".equals(strSubType))
            {
               props = new Hashtable();
               props.put("ParentURL", m_url);
               pvElem = new PvAdmDirectory(name, "Directory", m_dbname, props, m_server);
            }
            else
            {
               pvElem = new PvAdmDesignElement(name, "JAR", m_dbname, m_server);
            }
         }
         else if (type.equals("SilverGroups"))
         {
            // Silver users and groups get no extra properties. NT, LDAP and NIS+ ones below get
            // the domain or server name this list was built with.
            pvElem = new PvAdmGroup(name, "SilverGroup", null, m_server);
         }
         else if (type.equals("NTGroups"))
         {
            // insert the domain name into a hash table
            props = new Hashtable();
            props.put("DomainName", m_domainname);
            pvElem = new PvAdmGroup(name, "NTGroup", props, m_server);
         }
         else if (type.equals("SilverUsers"))
         {
            pvElem = new PvAdmUser(name, "SilverUser", null, m_server);
         }
         else if (type.equals("NTUsers"))
         {
            // insert the domain name into a hash table
            props = new Hashtable();
            props.put("DomainName", m_domainname);
            pvElem = new PvAdmUser(name, "NTUser", props, m_server);
         }
         else if (type.equals("LDAPUsers"))
         {
            // insert the LDAP server name into a hash table
            props = new Hashtable();
            props.put("LDAPServer", m_ldapserver);
            pvElem = new PvAdmUser(name, "LDAPUser", props, m_server);
         }
         else if (type.equals("NISPLUSUsers"))
         {
            // insert the NISPLUS server name into a hash table
            props = new Hashtable();
            props.put("NISPLUSServer", m_nisserver);
            pvElem = new PvAdmUser(name, "NISPLUSUser", props, m_server);
         }
         else if (type.equals("LDAPGroups"))
         {
            // insert the LDAP server name into a hash table
            props = new Hashtable();
            props.put("LDAPServer", m_ldapserver);
            pvElem = new PvAdmGroup(name, "LDAPGroup", props, m_server);
         }
         else if (type.equals("NISPLUSGroups"))
         {
            // insert the NISPLUS server name into a hash table
            props = new Hashtable();
            props.put("NISPLUSServer", m_nisserver);
            pvElem = new PvAdmGroup(name, "NISPLUSGroup", props, m_server);
         }
         else if (type.equals("EJB JARs & Media"))
         {
            // the JavaBeans folder gets no child object
            if (! "JavaBeans".equals(name))
            {
               // Each folder here uses its own name as its type, so the name must be a key of
               // g_mapTypeToUrl or the constructor throws.
               pvElem = new PvAdmDirectory(name, name, m_dbname, null, m_server);
            }
         }
         else if (type.equals("Security"))
         {
            // The World entry under Security is built as a group, not a folder.
            if (name.equals("World"))
            {
               pvElem = new PvAdmGroup(name, "World", null, m_server);
            }
            else
            {
               pvElem = new PvAdmDirectory(name, name, m_dbname, null, m_server);
            }
         }
         else if (type.equals("SilverSecurity"))
         {
            pvElem = new PvAdmDirectory(name, name, m_dbname, null, m_server);
         }
         else if (type.equals("NTSecurity"))
         {
            // Domains and servers get a null database name, so no prefix is added, and their
            // escaped name fills the TAG_NAME part of the mapped path.
            pvElem = new PvAdmDirectory(name, "Domain", null, null, m_server);
				
            if (strSubType != null)
            {
               pvElem.setSubtype(strSubType);
            }
         }
         else if (type.equals("LDAPSecurity"))
         {
            pvElem = new PvAdmDirectory(name, "LDAPServer", null, null, m_server);
         }
         else if (type.equals("NISPLUSSecurity"))
         {
            pvElem = new PvAdmDirectory(name, "NISPLUSServer", null, null, m_server);
         }
         else if (type.equals("CertificateSecurity"))
         {
            pvElem = new PvAdmUser(name, "CertificateUser", null, m_server);
         }
         else if (type.equals("Domain"))
         {
            // insert the NT domain name into a hash table
            props = new Hashtable();
            // A child list such as NTUsers takes its type from its name and receives this domain's
            // name, which fills the domain tag of its path.
            props.put("DomainName", m_name);
            pvElem = new PvAdmDirectory(name, name, null, props, m_server);
         }
         else if (type.equals("LDAPServer"))
         {
            // insert the LDAP server name into a hash table
            props = new Hashtable();
            props.put("LDAPServer", m_name);
            pvElem = new PvAdmDirectory(name, name, null, props, m_server);
         }
         else if (type.equals("NISPLUSServer"))
         {
            // insert the NIS+ server name into a hash table
            props = new Hashtable();
            props.put("NISPLUSServer", m_name);
            pvElem = new PvAdmDirectory(name, name, null, props, m_server);
         }
      }
      catch (Exception ex)
      {
         PvAdmHelper.handleException(ex, m_IC, 67, true);
      }

      return pvElem;
   }

   /**
    * Hands the permissions straight to internalSetPermissions with a caller-supplied URL and path,
    * skipping the type check done in internalDoPermissions.
    */
   public void doSetPermissions(Hashtable newPerms, URL url, String pathAndElement)
         throws AgoUnrecoverableSystemException, AgoSecurityException
   {
      internalSetPermissions(newPerms, url, pathAndElement);
   }

   /**
    * Two directories are equal when their unique names match, which keeps equals consistent with
    * hashCode.
    */
   public boolean equals(Object obj)
   {
      boolean equals = false;
		
      if (obj != null && obj instanceof PvAdmDirectory)
      {
         PvAdmDirectory dir = (PvAdmDirectory)obj;
			
         if (getUniqueName().equals(dir.getUniqueName()))
         {
            equals = true;
         }
      }
		
      return equals;
   }

   /**
    * Returns m_url unless a bit of authLevel selects a query. The NT security bits are tested in a
    * fixed order, so authLevel 0x22 lists Primary, not Local.
    */
   protected URL getChildrenLocation(int authLevel)
         throws MalformedURLException
   {
      URL url = m_url;
      String relativeURL = null;
		
      if (m_type.equals("NTSecurity"))
      {
         if ((authLevel & 2) != 0)
         {
            relativeURL = "/?list=Primary";
         }
         else if ((authLevel & 0x20) != 0)
         {
            relativeURL = "/?list=Local";
         }
         else if ((authLevel & 4) != 0)
         {
            relativeURL = "/?list=Trusted";
         }
      }
      else if (m_type.equals("SilverUsers") || m_type.equals("SilverGroups")
			|| m_type.equals("NTUsers") || m_type.equals("NTGroups"))
      {
         // User and group lists add the info action when bit 8 is set; for example, authLevel 8 on
         // NTUsers resolves "?action=info" against m_url.
         if ((authLevel & 8) != 0)
         {
            relativeURL = "?action=info";
         }
      }
		
      if (relativeURL != null)
      {
         url = AgoURLHelper.buildUrlWithRelative(m_url, relativeURL);
      }
		
      return url;
   }

   public Hashtable getPermissions(int authLevel)
         throws AgoUnrecoverableSystemException, AgoSecurityException
   {
      return internalDoPermissions(null, false, authLevel);
   }

   protected URL getPermissionsURL()
         throws Exception
   {
      URL url = null;
		
      // Tables permissions use the database's Meta/Tables path instead of the Meta/Entities path
      // the Tables URL is built from. Other types use the inherited lookup.
      if (m_type.equals("Tables"))
      {
         String relativeURL = m_dbname + "/" + "SilverStream/Meta/Tables";
			
         url = AgoURLHelper.buildUrlWithRelative(m_server.getURL(), relativeURL);
      }
      else
      {
         url = super.getPermissionsURL();
      }
		
      return url;
   }

   /**
    * Packages and directories return a new table holding only ParentURL; every other type uses the
    * inherited properties.
    */
   public Hashtable getProperties()
      throws AgoUnrecoverableSystemException, AgoSecurityException
   {
      Hashtable props = null;

      if (m_parentURL != null)
      {
         props = new Hashtable();

         props.put("ParentURL", m_parentURL);
      }
      else
      {
         props = super.getProperties();
      }

      return props;
   }

   public Object getProperty(String name)
      throws AgoUnrecoverableSystemException, AgoSecurityException
   {
      Object value = null;

      // ParentURL is answered from the field, which is null for types other than Package and
      // Directory.
      if ("ParentURL".equals(name))
      {
         value = m_parentURL;
      }
      else
      {
         value = super.getProperty(name);
      }

      return value;
   }

   /**
    * Scans the flat array two entries at a time, compares the even-index key case-sensitively, and
    * takes the value that follows it; returns null when no key matches.
    */
   private String getRelativeUrl(String type)
   {
      String relativeUrl = null;
		
      for (int ii = 0; ii < g_mapTypeToUrl.length; ii += 2)
      {
         if (g_mapTypeToUrl[ii].equals(type))
         {
            relativeUrl = (String)g_mapTypeToUrl[ii+1];
         }
      }
		
      return relativeUrl;
   }

   /**
    * Maps the type to its description message for toString. Types without a branch, such as World,
    * get the default message.
    */
   private String getTypeDesc(String type)
   {
      String strDesc = m_IC.getString(211);

      if ("Objects".equals(type))
      {
         strDesc = m_IC.getString(290);
      }
      else if ("CertificateSecurity".equals(type))
      {
         strDesc = m_IC.getString(283);
      }
      else if ("Directory".equals(type))
      {
         strDesc = m_IC.getString(292);
      }
      else if ("Domain".equals(type))
      {
         strDesc = m_IC.getString(284);
      }
      else if ("Forms".equals(type))
      {
         strDesc = m_IC.getString(266);
      }
      else if ("General".equals(type))
      {
         strDesc = m_IC.getString(270);
      }
      else if ("Images".equals(type))
      {
         strDesc = m_IC.getString(271);
      }
      else if ("Jars".equals(type))
      {
         strDesc = m_IC.getString(289);
      }
      else if ("LDAPSecurity".equals(type))
      {
         strDesc = m_IC.getString(275);
      }
      else if ("LDAPServer".equals(type))
      {
         strDesc = m_IC.getString(276);
      }
      else if ("LDAPGroups".equals(type))
      {
         strDesc = m_IC.getString(278);
      }
      else if ("LDAPUsers".equals(type))
      {
         strDesc = m_IC.getString(277);
      }
      else if ("EJB JARs & Media".equals(type))
      {
         strDesc = m_IC.getString(268);
      }
      else if ("NISPLUSSecurity".equals(type))
      {
         strDesc = m_IC.getString(279);
      }
      else if ("NISPLUSServer".equals(type))
      {
         strDesc = m_IC.getString(280);
      }
      else if ("NISPLUSGroups".equals(type))
      {
         strDesc = m_IC.getString(282);
      }
      else if ("NISPLUSUsers".equals(type))
      {
         strDesc = m_IC.getString(281);
      }
      else if ("NTSecurity".equals(type))
      {
         strDesc = m_IC.getString(273);
      }
      else if ("NTGroups".equals(type))
      {
         strDesc = m_IC.getString(286);
      }
      else if ("NTUsers".equals(type))
      {
         strDesc = m_IC.getString(288);
      }
      else if ("Package".equals(type))
      {
         strDesc = m_IC.getString(291);
      }
      else if ("Pages".equals(type))
      {
         strDesc = m_IC.getString(269);
      }
      else if ("Security".equals(type))
      {
         strDesc = m_IC.getString(264);
      }
      else if ("SilverSecurity".equals(type))
      {
         strDesc = m_IC.getString(274);
      }
      else if ("SilverGroups".equals(type))
      {
         strDesc = m_IC.getString(285);
      }
      else if ("SilverUsers".equals(type))
      {
         strDesc = m_IC.getString(287);
      }
      else if ("Sounds".equals(type))
      {
         strDesc = m_IC.getString(272);
      }
      else if ("Tables".equals(type))
      {
         strDesc = m_IC.getString(265);
      }
      else if ("Views".equals(type))
      {
         strDesc = m_IC.getString(267);
      }

      return strDesc;
   }

   /**
    * Builds the identity used by equals, hashCode and toString. It joins with colons the class
    * name, name, type, server unique name, database name, and, when set, the domain or server name
    * and the parent URL.
    */
   public String getUniqueName()
   {
      String strUnique = getClass().getName() + ":";
		
      strUnique += m_name + ":" + m_type + ":" + m_server.getUniqueName() + ":";
      // A null database still adds its separator, so later fields keep their positions.
      strUnique += m_dbname != null ? m_dbname + ":" : ":";
			
      // NT, LDAP, or NIS+ Domain or Server name or get the empty string
      String strDomSrv = null;
      // Only the first non-null of the domain, LDAP server and NIS+ server names is used, and the
      // constructor sets at most one of them. For example, an NTUsers list named "NTUsers" with no
      // database, domain "CORP" and server unique name S gives
      // "com.syrorio.rts.adminclient.PvAdmDirectory:NTUsers:NTUsers:S::CORP".
      if (m_domainname != null) { strDomSrv = m_domainname; }
      else if (m_ldapserver != null) { strDomSrv = m_ldapserver; }
      else if (m_nisserver != null) { strDomSrv = m_nisserver; }

      strUnique += strDomSrv != null ? strDomSrv : "";
      // The parent URL keeps packages or directories of the same name under different parents
      // distinct.
      strUnique += m_parentURL != null ? ":" + m_parentURL.toString() : "";
		
      return strUnique;
   }

   public int hashCode()
   {
      return getUniqueName().hashCode();
   }

   /**
    * Shared by getPermissions and setPermissions. It checks that the type supports permissions,
    * picks the name the permissions are stored under, then either registers a change or reads the
    * permissions.
    */
   private Hashtable internalDoPermissions(Hashtable perms, boolean bSet, int authLevel)
         throws AgoUnrecoverableSystemException, AgoSecurityException
   {
      // set up a default name for urls that are not stored using their directory name.
      String nameToUse = null;

      try
      {
         if (m_type.equals("Objects"))
         {
            // Objects permissions use Types, the last segment of its mapped path; the types listed
            // below use their own element name.
            nameToUse = "Types";
         }
         else if (m_type.equals("Forms")
			|| m_type.equals("Views")
			|| m_type.equals("EJB JARs & Media")
			|| m_type.equals("Pages")
			|| m_type.equals("General")
			|| m_type.equals("Images")
			|| m_type.equals("Sounds")
			|| m_type.equals("Jars")
			|| m_type.equals("Package")
			|| m_type.equals("Tables")
			|| m_type.equals("Directory")
			|| m_type.equals("Security"))
         {
            nameToUse = null;
         }
         else
         {
            // Unsupported types throw inside the try, so the error still reaches handleException
            // below with the set or get code.
            String strOp = bSet ? m_IC.getString(9) : m_IC.getString(8);
				
            throw new AgoApplicationException(null, m_IC, 3, strOp, null);
         }
			
         // a name was not set so just use the element name
         if (nameToUse == null)
         {
            nameToUse = m_name;
         }

         if (bSet)
         {
            Object[] ai = new Object[2];

            ai[0] = getPermissionsURL();
            ai[1] = nameToUse;

            // The change is only registered here; saveChanges fires it. The argument array holds
            // the permissions URL, then the name.
            m_chgMgr.registerChange(this, 2, perms, ai);

            // The set path returns null; only the get path returns a table.
            perms = null;
         }
         else
         {
            perms = internalGetPermissions(getPermissionsURL(), nameToUse, authLevel);
         }
      }
      catch (Exception ex)
      {
         // Set errors pass the extra true flag to handleException, while get errors use the
         // overload without it.
         if (bSet)
         {
            PvAdmHelper.handleException(ex, m_IC, 51, true);
         }
         else
         {
            PvAdmHelper.handleException(ex, m_IC, 50);
         }
      }

      return perms;
   }

   public boolean isAuthorized(AgoPermission[] perm, AgiAdmSession adminSession)
         throws AgoUnrecoverableSystemException, AgoSecurityException
   {
      String strName = m_name;
		
      // Uses the same Types name for Objects as internalDoPermissions, so checks and stored
      // permissions refer to the same entry.
      if (m_type.equals("Objects"))
      {
         strName = "Types";
      }
		
      return internalIsAuthorized(perm,strName);
   }

   public void saveChanges()
         throws AgoUnrecoverableSystemException, AgoSecurityException
   {
      // Fires the changes registered with m_chgMgr, which is how a change registered by
      // setPermissions gets sent.
      m_chgMgr.fireChanges();
   }

   public void setPermissions(Hashtable newPerms)
         throws AgoUnrecoverableSystemException, AgoSecurityException
   {
      // authLevel plays no part when setting, so zero is passed.
      internalDoPermissions(newPerms, true, 0);
   }

   public String toString()
   {
      // class name and hash code of object
      String str = getClass().getName() + "@" + Integer.toHexString(hashCode()) + ": ";
		
      String strDomSrv = null;
      String strDomSrvDesc = null;

      // NT domain, LDAP server, or NIS+ server name
      if (m_domainname != null)
      {
         strDomSrv = m_domainname;
         strDomSrvDesc = m_IC.getString(260);
      }
      else if (m_ldapserver != null)
      {
         strDomSrv = m_ldapserver;
         strDomSrvDesc = m_IC.getString(261);
      }
      else if (m_nisserver != null)
      {
         strDomSrv = m_nisserver;
         strDomSrvDesc = m_IC.getString(262);
      }
		
      // name, type, server unique name and db name
      String[] args = new String[] { getName(), getTypeDesc(m_type), m_server.getUniqueName(), m_dbname != null ? m_dbname : "" };
      str += m_IC.buildMessage(263, args);
		
      // NT, LDAP, or NIS+ Domain or Server name
      if (strDomSrvDesc != null)
      {
         str += ", " + strDomSrvDesc + "=" + strDomSrv;
      }
		
      // parent URL
      if (m_parentURL != null)
      {
         // The parent URL, when present, is added with the same message label that the
         // constructor's missing-ParentURL errors use.
         str += ", " + m_IC.getString(29) + "=" + m_parentURL.toString();
      }

      return str;
   }
}
