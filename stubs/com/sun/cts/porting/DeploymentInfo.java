// Stand-in for the compatibility-test harness's DeploymentInfo: what the harness knows of an
// archive (EAR, EJB jar or WAR) and its runtime settings. The runtime files are read in this
// stand-in's own plain XML form (see the README), one <runtime> element a file:
//   <runtime>
//     <property name="deployment_host" value="localhost"/>
//     <ejb-jar name="Beans" module="beans.jar">
//       <ejb name="Account" jndi="ejb/Account" mdb-connection-factory="..." durable-subscription="...">
//         <ejb-ref name="ejb/Other" jndi="ejb/Other"/>
//         <resource-ref name="jdbc/DB" jndi="jdbc/DB" principal-name="u" principal-password="p"
//                       mail-name="" mail-from="" mail-host=""/>
//         <resource-env-ref name="jms/Q" jndi="jms/Q"/>
//         <cmp version="2" table-create="CREATE TABLE ...">
//           <sql method="findByName" params="java.lang.String" statement="SELECT ..."/>
//         </cmp>
//         <ior integrity="" confidentiality="" establish-trust-in-client="" establish-trust-in-target=""
//              as-auth-method="" as-realm="" as-required="" caller-propagation=""/>
//       </ejb>
//     </ejb-jar>
//     <web name="web.war" context-root="/web"> ejb-ref, resource-ref, resource-env-ref </web>
//     <app-client name="client.jar"> ejb-ref, resource-ref, resource-env-ref </app-client>
//     <role-mapping><role name="admin"><principal>j2ee</principal><group>staff</group></role></role-mapping>
//   </runtime>
package com.sun.cts.porting;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DeploymentInfo
{
    public static class ParseException extends Exception
    {
        public ParseException(String message)
        {
            super(message);
        }
    }

    public static class EjbReference
    {
        public String name;
        public String jndi;
    }

    public static class ResourceReference
    {
        public String name;
        public String jndi;
        public String resourcePrincipalName;
        public String resourcePrincipalPassword;
        public String mailName;
        public String mailFrom;
        public String mailHost;
    }

    public static class ResourceEnvReference
    {
        public String name;
        public String jndiName;
    }

    /** The references a module holds: EJB, resource and resource environment references. */
    public static class References
    {
        public Vector ejbs = new Vector();
        public Vector resources = new Vector();
        public Vector envReferences = new Vector();
    }

    public static class MethodDescriptor
    {
        public String methodName;
        public String[] parameterClassNames;
    }

    public static class SQLStatement
    {
        public MethodDescriptor methodDescriptor;
        public String methodSql;
    }

    public static class CmpInfo
    {
        public String sqlTableCreate;
        public Vector sqlStatements = new Vector();
    }

    public static class TransportConfig
    {
        public String transportIntegrity;
        public String transportConfidentiality;
        public String establishTrustInClient;
        public String establishTrustInTarget;
    }

    public static class AsContext
    {
        public String asAuthMethod;
        public String asRealmName;
        public String asRequired;
    }

    public static class SasContext
    {
        public String sasCallerPropagation;
    }

    public static class IORInfo
    {
        public TransportConfig transportConfig = new TransportConfig();
        public AsContext asContext = new AsContext();
        public SasContext sasContext = new SasContext();
    }

    public static class Ejb extends References
    {
        public String name;
        public String jndi;
        public String mdbConnectionFactory;
        public String jmsDurableSubscriptionName;
        public CmpInfo cmp;
        public CmpInfo cmp2;
        public IORInfo ior;
    }

    public static class EJBJar
    {
        public String name;
        public String moduleName;
        private Vector m_ejbs = new Vector();

        public Vector getEjbResources()
        {
            return m_ejbs;
        }
    }

    public static class WebResource extends References
    {
        public String name;
        public String contextRoot;
    }

    public static class AppClient extends References
    {
        public String name;
    }

    public static class Role
    {
        public String name;
        public Vector principals = new Vector();
        public Vector groups = new Vector();
    }

    public static class RoleMapping
    {
        public Vector roles = new Vector();
    }

    private final String m_earFile;
    private final String[] m_runtimeFiles;
    private final Properties m_props = new Properties();
    private final Vector m_ejbJars = new Vector();
    private final Vector m_webResources = new Vector();
    private final Vector m_appClients = new Vector();
    private final Vector m_roleMappings = new Vector();

    public DeploymentInfo(String earFile, String[] runtimeFiles) throws IOException, ParseException
    {
        m_earFile = earFile;
        m_runtimeFiles = runtimeFiles;
        if (!new File(earFile).isFile())
            throw new IOException("No such archive: " + earFile);
        for (int i = 0; runtimeFiles != null && i < runtimeFiles.length; i++)
            read(runtimeFiles[i]);
    }

    private void read(String file) throws IOException, ParseException
    {
        Element root;
        try
        {
            root = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().parse(new File(file)).getDocumentElement();
        }
        catch (org.xml.sax.SAXException | javax.xml.parsers.ParserConfigurationException e)
        {
            throw new ParseException(file + ": " + e.getMessage());
        }
        if (!root.getTagName().equals("runtime"))
            throw new ParseException(file + ": the top element must be <runtime>, not <" + root.getTagName() + ">");
        for (Element e : children(root, "property"))
            m_props.setProperty(e.getAttribute("name"), e.getAttribute("value"));
        for (Element e : children(root, "ejb-jar"))
        {
            EJBJar jar = new EJBJar();
            jar.name = attr(e, "name");
            jar.moduleName = attr(e, "module");
            for (Element b : children(e, "ejb"))
                jar.m_ejbs.add(readEjb(b));
            m_ejbJars.add(jar);
        }
        for (Element e : children(root, "web"))
        {
            WebResource web = new WebResource();
            web.name = attr(e, "name");
            web.contextRoot = attr(e, "context-root");
            readReferences(e, web);
            m_webResources.add(web);
        }
        for (Element e : children(root, "app-client"))
        {
            AppClient client = new AppClient();
            client.name = attr(e, "name");
            readReferences(e, client);
            m_appClients.add(client);
        }
        for (Element e : children(root, "role-mapping"))
        {
            RoleMapping map = new RoleMapping();
            for (Element r : children(e, "role"))
            {
                Role role = new Role();
                role.name = attr(r, "name");
                for (Element p : children(r, "principal"))
                    role.principals.add(p.getTextContent().trim());
                for (Element g : children(r, "group"))
                    role.groups.add(g.getTextContent().trim());
                map.roles.add(role);
            }
            m_roleMappings.add(map);
        }
    }

    private Ejb readEjb(Element e)
    {
        Ejb ejb = new Ejb();
        ejb.name = attr(e, "name");
        ejb.jndi = attr(e, "jndi");
        ejb.mdbConnectionFactory = attr(e, "mdb-connection-factory");
        ejb.jmsDurableSubscriptionName = attr(e, "durable-subscription");
        readReferences(e, ejb);
        for (Element c : children(e, "cmp"))
        {
            CmpInfo cmp = new CmpInfo();
            cmp.sqlTableCreate = attr(c, "table-create");
            for (Element s : children(c, "sql"))
            {
                SQLStatement stmt = new SQLStatement();
                stmt.methodDescriptor = new MethodDescriptor();
                stmt.methodDescriptor.methodName = attr(s, "method");
                String params = s.getAttribute("params").trim();
                stmt.methodDescriptor.parameterClassNames = params.length() == 0 ? new String[0] : params.split("\\s*,\\s*");
                stmt.methodSql = attr(s, "statement");
                cmp.sqlStatements.add(stmt);
            }
            if ("2".equals(c.getAttribute("version")))
                ejb.cmp2 = cmp;
            else
                ejb.cmp = cmp;
        }
        for (Element i : children(e, "ior"))
        {
            IORInfo ior = new IORInfo();
            ior.transportConfig.transportIntegrity = attr(i, "integrity");
            ior.transportConfig.transportConfidentiality = attr(i, "confidentiality");
            ior.transportConfig.establishTrustInClient = attr(i, "establish-trust-in-client");
            ior.transportConfig.establishTrustInTarget = attr(i, "establish-trust-in-target");
            ior.asContext.asAuthMethod = attr(i, "as-auth-method");
            ior.asContext.asRealmName = attr(i, "as-realm");
            ior.asContext.asRequired = attr(i, "as-required");
            ior.sasContext.sasCallerPropagation = attr(i, "caller-propagation");
            ejb.ior = ior;
        }
        return ejb;
    }

    private static void readReferences(Element e, References refs)
    {
        for (Element r : children(e, "ejb-ref"))
        {
            EjbReference ref = new EjbReference();
            ref.name = attr(r, "name");
            ref.jndi = attr(r, "jndi");
            refs.ejbs.add(ref);
        }
        for (Element r : children(e, "resource-ref"))
        {
            ResourceReference ref = new ResourceReference();
            ref.name = attr(r, "name");
            ref.jndi = attr(r, "jndi");
            ref.resourcePrincipalName = attr(r, "principal-name");
            ref.resourcePrincipalPassword = attr(r, "principal-password");
            ref.mailName = attr(r, "mail-name");
            ref.mailFrom = attr(r, "mail-from");
            ref.mailHost = attr(r, "mail-host");
            refs.resources.add(ref);
        }
        for (Element r : children(e, "resource-env-ref"))
        {
            ResourceEnvReference ref = new ResourceEnvReference();
            ref.name = attr(r, "name");
            ref.jndiName = attr(r, "jndi");
            refs.envReferences.add(ref);
        }
    }

    /** An absent attribute is null, as an unset runtime value. */
    private static String attr(Element e, String name)
    {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    private static Vector<Element> children(Element parent, String tag)
    {
        Vector<Element> v = new Vector<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            Node n = nodes.item(i);
            if (n instanceof Element && ((Element)n).getTagName().equals(tag))
                v.add((Element)n);
        }
        return v;
    }

    /** A runtime file's property, else the harness's property of that name. */
    public String getProperty(String name)
    {
        return m_props.getProperty(name, System.getProperty(name));
    }

    public String getEarFile()
    {
        return m_earFile;
    }

    public String[] getRuntimeFiles()
    {
        return m_runtimeFiles;
    }

    public Vector getEjbJars()
    {
        return m_ejbJars;
    }

    public Vector getWebResources()
    {
        return m_webResources;
    }

    public Vector getAppClientResources()
    {
        return m_appClients;
    }

    public Vector getRoleMappings()
    {
        return m_roleMappings;
    }
}
