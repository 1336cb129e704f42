/*
 * Converts an EJB jar whose beans are described by serialized deployment descriptor objects into a
 * jar that carries an XML ejb-jar.xml descriptor. The go command reads the input jar into memory
 * and scans it twice through AgZipProcessor, which calls back filterZipEntry for each entry. Pass
 * 1 detects an existing XML descriptor and reads the manifest to collect bean entry names. Pass 2
 * copies the other entries, replaces the manifest and opens each bean entry as an object stream.
 * buildDescriptor then deserializes those descriptors into a DOM tree held in fields shared by the
 * do* helpers, and writeNode prints that tree as indented XML, which becomes a new jar entry.
 */
package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.des.cmd.AgoProcessor;
import com.syrorio.des.cmd.AgoUsageException;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.ByteBuffer;
import com.syrorio.rt.util.ByteBufferInputStream;
import com.syrorio.rt.util.ByteBufferOutputStream;
import com.syrorio.shr.resourceloader.AgManifest;
import com.syrorio.shr.resourceloader.MessageHeader;
import com.syrorio.shr.util.AgZipProcessor;
import com.syrorio.shr.util.AgiZipFilter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.ejb.deployment.AccessControlEntry;
import javax.ejb.deployment.ControlDescriptor;
import javax.ejb.deployment.DeploymentDescriptor;
import javax.ejb.deployment.EntityDescriptor;
import javax.ejb.deployment.SessionDescriptor;
import javax.naming.Name;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

class PvConvertDescriptor extends AgoProcessor implements AgiZipFilter
{

    /**
     * Positional 0 is the input jar path and positional 1 the output jar path; switch d turns on
     * dprint output and switch v turns on vprint output.
     */
    private static final AgoArgument g_args[] = {
        new AgoArgument(0, AgoArgument.TYPE_STRING), new AgoArgument(1, AgoArgument.TYPE_STRING), new AgoArgument("d"), new AgoArgument("v"), new AgoArgument("?")
    };
    private boolean m_verbose;
    private boolean m_debug;
    /**
     * Selects what filterZipEntry does: 1 for the scanning pass, 2 for the rewriting pass; any
     * other value makes it return false.
     */
    private int m_pass;
    private ByteBuffer m_manifest;
    /**
     * Set in pass 1 when the jar already holds ejb-jar.xml or a DEPLOYMENT-DESCRIPTOR entry; go
     * then stops with code 1.
     */
    private boolean m_xmldesc;
    /**
     * Manifest Name values of the sections flagged as beans; stays null when no manifest entry was
     * seen or no section is flagged.
     */
    private Vector m_sernames;
    /**
     * Object streams opened in pass 2, one per serialized descriptor entry, in the order the jar
     * lists them.
     */
    private Vector m_serin;
    /**
     * Manifest bytes rebuilt by processManifest without the bean sections; pass 2 writes them in
     * place of the original manifest.
     */
    private byte m_newmanifest[];
    private static final String DESCRIPTOR_NAME = "META-INF/ejb-jar.xml";
    private static final String MANIFEST_NAME = "META-INF/MANIFEST.MF";
    /**
     * Every element and text node is created through this document, so buildDescriptor must set it
     * before any append helper runs.
     */
    private Document m_document;
    private Node m_jarnode;
    private Node m_beansnode;
    /**
     * Element of the bean being converted; the bean helpers, doEnvProps and setBeanManaged append
     * to it or search it.
     */
    private Node m_curbeannode;
    /**
     * ejb-name of the current bean, copied into every method element built for its permissions and
     * transactions.
     */
    private String m_curejbname;
    private Node m_assemblynode;
    private Node m_rolesnode;
    private Node m_methodpermissionsnode;
    private Node m_containertransactionsnode;
    /**
     * Distinct role names in first-seen order, gathered from the access control entries of all
     * beans before any security-role is written.
     */
    private Vector m_rolenames;

    private Node addDescription(Node parent, String desc)
    {
        return appendChildWithText("description", desc, parent);
    }

    /**
     * The equals check keeps the list free of duplicates, so a role granted on several methods or
     * beans yields one security-role.
     */
    private void addRole(String role)
    {
        if(!m_rolenames.contains(role))
            m_rolenames.addElement(role);
    }

    /**
     * Adds a new element as the last child of parent; the null argument means no insertion point
     * is given.
     */
    private Node appendChild(String tagname, Node parent)
    {
        return prependChild(tagname, parent, null);
    }

    private Node appendChildWithText(String tagname, String text, Node parent)
    {
        return prependChildWithText(tagname, text, parent, null);
    }

    /**
     * Builds a method element for the current bean. A null method gets method-name '*' and no
     * parameters; otherwise there is one method-param per parameter type name, in declaration
     * order. For example, transfer(String,int) gives method-param java.lang.String followed by
     * method-param int.
     */
    private Node appendMethodNode(Method method, Node parent)
    {
        Node mnode = appendChild("method", parent);
        appendChildWithText("ejb-name", m_curejbname, mnode);
        appendChildWithText("method-name", getMethodText(method), mnode);
        if(method == null)
        {
            return mnode;
        } else
        {
            Class params[] = method.getParameterTypes();
            for(int ndx = 0; ndx < params.length; ndx++)
                appendChildWithText("method-param", params[ndx].getName(), mnode);

            return mnode;
        }
    }

    /**
     * Deserializes each stream in turn, builds the complete EJB 1.1 descriptor tree and returns it
     * as XML bytes preceded by a DOCTYPE line.
     */
    public byte[] buildDescriptor(ObjectInputStream serin[])
        throws Exception
    {
        try {
            DOMParser parser = new DOMParser();
            // The parser's document serves as the root and node factory; m_document must be set
            // here because every append helper creates nodes through it.
            parser.startDocument();
            m_document = parser.getDocument();
            m_jarnode = appendChild("ejb-jar", m_document);
            addDescription(m_jarnode, "Converted from Serialized EJB 1.0 Descriptors");
            m_beansnode = appendChild("enterprise-beans", m_jarnode);
            m_assemblynode = appendChild("assembly-descriptor", m_jarnode);
            // The three placeholder containers keep roles, method permissions and container
            // transactions grouped in that order, even though each bean adds to the latter two in
            // turn.
            m_rolesnode = appendChild("TEMP_ROLES", m_assemblynode);
            m_methodpermissionsnode = appendChild("TEMP_METHOD_PERMISSIONS", m_assemblynode);
            m_containertransactionsnode = appendChild("TEMP_CONTAINER_TRANSACTIONS", m_assemblynode);
            // Each stream contributes one bean element plus its permission and transaction
            // entries; role names are only collected at this stage.
            for(int i = 0; i < serin.length; i++)
                processDescriptor(serin[i]);

            // Roles are written after all beans are processed, so the security-role list covers
            // the access control entries of every bean exactly once.
            int rolecount = m_rolenames.size();
            if(rolecount > 0)
            {
                for(int i = 0; i < rolecount; i++)
                {
                    String rolename = (String)m_rolenames.elementAt(i);
                    Node rnode = appendChild("security-role", m_rolesnode);
                    appendChildWithText("role-name", rolename, rnode);
                }

            }
            // Each placeholder's children are lifted into assembly-descriptor and the placeholder
            // is dropped, which leaves security-role, then method-permission, then
            // container-transaction elements.
            flattenNode(m_rolesnode);
            flattenNode(m_methodpermissionsnode);
            flattenNode(m_containertransactionsnode);
            NodeList list = m_assemblynode.getChildNodes();
            int len = list.getLength();
            // An assembly-descriptor left with no children is removed, so no empty element is
            // written.
            if(len == 0)
                m_jarnode.removeChild(m_assemblynode);
            parser.endDocument();
            PrintWriter out = null;
            try
            {
                ByteBufferOutputStream bbos = new ByteBufferOutputStream();
                out = new PrintWriter(bbos);
                out.println("<!DOCTYPE ejb-jar PUBLIC \"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 1.1//EN\" \"http://java.sun.com/j2ee/dtds/ejb-jar_1_1.dtd\">");
                out.println();
                // bbos is read before out is closed; the text is already there because writeNode
                // flushes the writer after each node.
                write(m_document, out);
                byte bs[] = bbos.toByteArray();
                return bs;
            }
            finally {
                if(out != null) {
                    out.close();
                }
            }
        } finally {
            cleanup();
        }
    }

    private void cleanup(){
        ;
    }

    /**
     * Writes the four elements that both bean kinds share and derives m_curejbname from the simple
     * name of the remote interface. For 'pkg.Account' the last dot is at index 3, so the name is
     * 'Account'. A name without a dot gives index -1 and keeps the whole string.
     */
    private void doAnyBean(DeploymentDescriptor dd)
    {
        SessionDescriptor sdesc = null;
        EntityDescriptor edesc = null;
        Name homename = dd.getBeanHomeName();
        String hifname = dd.getHomeInterfaceClassName();
        String rifname = dd.getRemoteInterfaceClassName();
        String classname = dd.getEnterpriseBeanClassName();
        dprint((new StringBuffer()).append("Home   Name:  ").append(homename).toString());
        dprint((new StringBuffer()).append("Bean   Name:  ").append(classname).toString());
        dprint((new StringBuffer()).append("RIFace Name:  ").append(rifname).toString());
        dprint((new StringBuffer()).append("HIFace Name:  ").append(hifname).toString());
        int i = rifname.lastIndexOf('.');
        m_curejbname = rifname.substring(i + 1);
        appendChildWithText("ejb-name", m_curejbname, m_curbeannode);
        appendChildWithText("home", hifname, m_curbeannode);
        appendChildWithText("remote", rifname, m_curbeannode);
        appendChildWithText("ejb-class", classname, m_curbeannode);
    }

    /**
     * Runs after the kind-specific elements, so env-entry elements come after them inside the bean
     * element.
     */
    private void doAnyBean2(DeploymentDescriptor dd)
    {
        doEnvProps(dd);
    }

    /**
     * Must run after the bean element and m_curejbname are set, because the method elements and
     * setBeanManaged rely on both.
     */
    private void doAssemblyInfo(DeploymentDescriptor dd)
    {
        ControlDescriptor cdescs[] = dd.getControlDescriptors();
        AccessControlEntry aces[] = dd.getAccessControlEntries();
        Node assynode = null;
        if(aces != null)
        {
            for(int i = 0; i < aces.length; i++)
            {
                // Each access control entry becomes one method-permission holding its role names
                // followed by its method element.
                Node mpnode = appendChild("method-permission", m_methodpermissionsnode);
                AccessControlEntry ace = aces[i];
                Principal ids[] = ace.getAllowedIdentities();
                Method method = ace.getMethod();
                dprint((new StringBuffer()).append("Identities(").append(ids.length).append(") in ACE for Method: ").append(method).toString());
                for(int j = 0; j < ids.length; j++)
                {
                    String rolename = ids[j].getName();
                    addRole(rolename);
                    appendChildWithText("role-name", rolename, mpnode);
                    dprint((new StringBuffer()).append("  ").append(rolename).toString());
                }

                appendMethodNode(method, mpnode);
            }

        } else
        {
            dprint("No Access Control Information");
        }
        if(cdescs != null)
        {
            for(int i = 0; i < cdescs.length; i++)
            {
                ControlDescriptor cdesc = cdescs[i];
                // Run-as mode and isolation level are only reported through dprint; they add
                // nothing to the tree.
                int txattr = cdesc.getTransactionAttribute();
                Principal runaswho = cdesc.getRunAsIdentity();
                int runasmode = cdesc.getRunAsMode();
                int isolevel = cdesc.getIsolationLevel();
                Method method = cdesc.getMethod();
                String txattrtext = getTxAttrText(txattr);
                // Attribute 1 maps to 'Bean'. In that case no container-transaction is written and
                // the bean's transaction-type text is switched to Bean instead. Any other value,
                // such as 2, yields a container-transaction whose trans-attribute is 'Required'.
                if(txattr == 1)
                {
                    setBeanManaged();
                } else
                {
                    Node ctnode = appendChild("container-transaction", m_containertransactionsnode);
                    appendMethodNode(method, ctnode);
                    appendChildWithText("trans-attribute", txattrtext, ctnode);
                }
                dprint((new StringBuffer()).append("Control Descriptor for Method: ").append(getMethodText(method)).toString());
                dprint((new StringBuffer()).append("  RunAs:       ").append(getRunAsText(runasmode, runaswho)).toString());
                dprint((new StringBuffer()).append("  Isolation:   ").append(getIsoLevelText(isolevel)).toString());
                dprint((new StringBuffer()).append("  TransAction: ").append(txattrtext).toString());
            }

        }
    }

    /**
     * Rewrites the text of the first transaction-type element under the current bean. Only
     * doSessionBean adds that element here, so for an entity bean the search finds nothing and the
     * call has no effect.
     */
    private void setBeanManaged()
    {
        NodeList list = ((Element)m_curbeannode).getElementsByTagName("transaction-type");
        if(list.getLength() > 0 && list.item(0).getFirstChild() != null)
            list.item(0).getFirstChild().setNodeValue("Bean");
    }

    /**
     * Element order follows the calls: the shared elements, then persistence-type, prim-key-class,
     * reentrant, the cmp-field elements and finally the env-entry elements.
     */
    private void doEntityBean(EntityDescriptor dd)
    {
        m_curbeannode = appendChild("entity", m_beansnode);
        doAnyBean(dd);
        dprint((new StringBuffer()).append("--- Entity Bean ").append(((DeploymentDescriptor) (dd)).getEnterpriseBeanClassName()).append(" ---").toString());
        Field fields[] = dd.getContainerManagedFields();
        String keyclass = dd.getPrimaryKeyClassName();
        boolean reentrant = ((DeploymentDescriptor) (dd)).isReentrant();
        // Persistence is Container when at least one container-managed field exists; a null or
        // empty array gives Bean.
        boolean hasfields = fields != null && fields.length > 0;
        String ptype = hasfields ? "Container" : "Bean";
        String reentertext = reentrant ? "True" : "False";
        appendChildWithText("persistence-type", ptype, m_curbeannode);
        appendChildWithText("prim-key-class", keyclass, m_curbeannode);
        appendChildWithText("reentrant", reentertext, m_curbeannode);
        dprint((new StringBuffer()).append("Persistence:  ").append(ptype).toString());
        dprint((new StringBuffer()).append("PrimKeyClass: ").append(keyclass).toString());
        dprint((new StringBuffer()).append("isReentrant:  ").append(reentrant).toString());
        if(hasfields)
        {
            Node pfields = m_curbeannode;
            dprint("Container Managed Fields:");
            for(int i = 0; i < fields.length; i++)
            {
                Node pfield = appendChild("cmp-field", pfields);
                appendChildWithText("field-name", fields[i].getName(), pfield);
                dprint((new StringBuffer()).append("  ").append(fields[i]).toString());
            }

        }
        doAnyBean2(dd);
    }

    /**
     * Each environment property becomes an env-entry typed java.lang.String. A null or empty
     * property set adds nothing, and env-entry-value is left out when the lookup returns null.
     */
    private void doEnvProps(DeploymentDescriptor dd)
    {
        Properties envprop = dd.getEnvironmentProperties();
        if(envprop == null || envprop.size() == 0)
            return;
        Enumeration e = envprop.propertyNames();
        Node parent = m_curbeannode;
        while(e.hasMoreElements())
        {
            String name = (String)e.nextElement();
            String value = envprop.getProperty(name);
            Node prop = appendChild("env-entry", parent);
            appendChildWithText("env-entry-name", name, prop);
            appendChildWithText("env-entry-type", "java.lang.String", prop);
            if(value != null)
                appendChildWithText("env-entry-value", value, prop);
        }

    }

    /**
     * The timeout is read only for debug output. transaction-type starts as Container and may be
     * changed to Bean later by setBeanManaged.
     */
    private void doSessionBean(SessionDescriptor dd)
    {
        m_curbeannode = appendChild("session", m_beansnode);
        dprint((new StringBuffer()).append("--- Session Bean ").append(((DeploymentDescriptor) (dd)).getEnterpriseBeanClassName()).append(" ---").toString());
        int timeout = dd.getSessionTimeout();
        doAnyBean(dd);
        String stateful = getStatefulText(dd.getStateManagementType());
        appendChildWithText("session-type", stateful, m_curbeannode);
        appendChildWithText("transaction-type", "Container", m_curbeannode);
        dprint((new StringBuffer()).append("State Mgmt:   ").append(stateful).toString());
        dprint((new StringBuffer()).append("Timeout:      ").append(timeout).toString());
        doAnyBean2(dd);
    }

    private void dprint(String s)
    {
        if(m_debug)
            System.out.println(s);
    }

    /**
     * Called by AgZipProcessor once per entry; the pass number set by go decides whether the entry
     * is scanned or rewritten.
     */
    public boolean filterZipEntry(AgZipProcessor processor, ZipEntry zentry, Object userdata)
        throws Exception
    {
        String name = zentry.getName();
        if(m_pass == 1)
        {
            // Both descriptor names are matched case-insensitively; finding either one sets the
            // flag and returns false, and go then reports the jar as already converted.
            if(name.equalsIgnoreCase("META-INF/ejb-jar.xml") || name.equalsIgnoreCase("META-INF/DEPLOYMENT-DESCRIPTOR"))
            {
                m_xmldesc = true;
                return false;
            }
            if(name.equalsIgnoreCase("META-INF/MANIFEST.MF"))
                m_sernames = processManifest(processor.getEntryDataBytes().toByteArray());
            return true;
        }
        if(m_pass == 2)
        {
            // In pass 2 the manifest is replaced, bean entries are held back as object streams for
            // buildDescriptor, and all other entries are copied unchanged.
            if(name.equalsIgnoreCase("META-INF/MANIFEST.MF"))
            {
                processor.createNewEntry("META-INF/MANIFEST.MF", m_newmanifest, 0L, true);
            } else
            if(!m_sernames.contains(name))
            {
                processor.copyEntryToOutputStream();
                vprint((new StringBuffer()).append("Include: ").append(name).toString());
            } else
            {
                ByteBuffer bb = processor.getEntryDataBytes();
                vprint((new StringBuffer()).append("Loading Deployment Descriptor(").append(bb.size()).append(" bytes): ").append(name).toString());
                // The stream is only opened here; processDescriptor reads the object later and
                // closes the stream.
                ObjectInputStream oos = new ObjectInputStream(new ByteBufferInputStream(bb));
                m_serin.addElement(oos);
            }
            return true;
        }
        return false;
    }

    /**
     * Moves node's children, in order, to the end of its parent and then removes node; a node with
     * no parent is left untouched.
     */
    private void flattenNode(Node node)
    {
        Node parent = node.getParentNode();
        if(parent == null)
            return;
        Node child;
        while((child = node.getFirstChild()) != null) 
        {
            node.removeChild(child);
            parent.appendChild(child);
        }
        parent.removeChild(node);
    }

    public AgoArgument[] getArguments()
    {
        return g_args;
    }

    public String getCommandDescription()
    {
        return EJBIntrospectRSrc.getIC().getString(EJBIntrospectRSrc.CONVERT_EJB_DESCRIPTION);
    }

    /**
     * Maps an isolation level to a constant name; an unmapped value such as 3 yields 'Unknown
     * Isolation Level Value 3'.
     */
    private String getIsoLevelText(int isolevel)
    {
        switch(isolevel)
        {
        case 4:
            return "TRANSACTION_REPEATABLE_READ";

        case 1:
            return "TRANSACTION_READ_UNCOMMITTED";

        case 2:
            return "TRANSACTION_READ_COMMITTED";

        case 8:
            return "TRANSACTION_SERIALIZABLE";
        }
        return (new StringBuffer()).append("Unknown Isolation Level Value ").append(isolevel).toString();
    }

    /**
     * A null method stands for all methods of the bean and is written as '*'.
     */
    private String getMethodText(Method method)
    {
        if(method == null)
            return "*";
        else
            return method.getName();
    }

    /**
     * Mode 1 names the given principal, or gives the text 'null' when there is none; unlisted
     * modes give an 'Unknown RunAs Mode' message.
     */
    private String getRunAsText(int runasmode, Principal runaswho)
    {
        if(runasmode == 0)
            return "CLIENT_IDENTITY";
        if(runasmode == 2)
            return "SYSTEM_IDENTITY";
        if(runasmode == 1)
            return runaswho != null ? runaswho.getName() : "null";
        else
            return (new StringBuffer()).append("Unknown RunAs Mode ").append(runasmode).toString();
    }

    /**
     * Values other than 1 and 0 give a descriptive message, and that message becomes the
     * session-type text.
     */
    private String getStatefulText(int stateful)
    {
        if(stateful == 1)
            return "Stateful";
        if(stateful == 0)
            return "Stateless";
        else
            return (new StringBuffer()).append("Unknown State Management Type ").append(stateful).toString();
    }

    /**
     * An unlisted value such as 7 produces 'Unknown TxAttr 7', and that text is written as the
     * trans-attribute.
     */
    private String getTxAttrText(int txattr)
    {
        switch(txattr)
        {
        case 4:
            return "RequiresNew";

        case 0:
            return "NotSupported";

        case 1:
            return "Bean";

        case 2:
            return "Required";

        case 3:
            return "Supports";

        case 5:
            return "Mandatory";
        }
        return (new StringBuffer()).append("Unknown TxAttr ").append(txattr).toString();
    }

    /**
     * Returns 1 when an XML descriptor already exists, 2 when the manifest names no beans, and 0
     * otherwise. Without an output path only pass 1 runs.
     */
    public int go(AgoArgument args[])
        throws Exception
    {
        super.setArguments(args);
        m_debug = hasSwitch("d");
        m_verbose = hasSwitch("v");
        int argindex = 0;
        String inpath = (String)getArgumentData(0);
        // A missing input path is reported as a usage error.
        if(inpath == null)
            throw new AgoUsageException("");
        String outpath = (String)getArgumentData(1);
        FileInputStream fin = null;
        ZipInputStream zin = null;
        ByteBuffer bin = null;

        try {
            fin = new FileInputStream(inpath);
            // The whole input is loaded into memory, so it can be opened as a fresh zip stream for
            // each pass.
            bin = new ByteBuffer(fin);
        } finally {
            if (fin != null)
                fin.close();
        }
        vprint((new StringBuffer()).append("File '").append(inpath).append("' loaded successfully.").toString());
        zin = new ZipInputStream(new ByteBufferInputStream(bin));
        AgZipProcessor zp = new AgZipProcessor(zin, null);
        m_xmldesc = false;
        m_manifest = null;
        m_pass = 1;
        zp.processZipFile(this, null);
        if(m_xmldesc)
        {
            System.out.println((new StringBuffer()).append("Jar File is already EJB 1.1 Compliant: ").append(inpath).toString());
            return 1;
        }
        // Reached with null when no manifest entry was seen or no manifest section is flagged as a
        // bean.
        if(m_sernames == null)
        {
            System.out.println((new StringBuffer()).append("No EJB's found in Jar File: ").append(inpath).toString());
            return 2;
        }
        zp.close();
        vprint((new StringBuffer()).append("Located ").append(m_sernames.size()).append(" Deployment Descriptor files").toString());
        zin = new ZipInputStream(new ByteBufferInputStream(bin));
        m_serin = new Vector();
        ZipOutputStream zout = null;
        if(outpath != null)
        {
            try
            {
                // Copied entries go to zout through zp; the generated descriptor is added after
                // all of them.
                zout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outpath), 8192));
                zp = new AgZipProcessor(zin, zout);
                m_pass = 2;
                zp.processZipFile(this, null);
                // Streams are passed in the order pass 2 met them, which fixes the order of beans
                // in the XML.
                ObjectInputStream ois[] = new ObjectInputStream[m_serin.size()];
                m_serin.copyInto(ois);
                byte descriptor[] = buildDescriptor(ois);
                zp.createNewEntry("META-INF/ejb-jar.xml", descriptor, 0L, true);
            }
            finally
            {
                if(zp != null)
                    zp.close();
            }
        }
        return 0;
    }

    /**
     * Creates an element through m_document and appends it as the last child of parent.
     */
    private Node prependChild(String tagname, Node parent, Node before)
    {
        Node node = m_document.createElement(tagname);
        parent.insertBefore(node, null);
        return node;
    }

    /**
     * Adds an element holding a single text node, which writeNode prints inline as the tag, its
     * text and the closing tag on one line.
     */
    private Node prependChildWithText(String tagname, String text, Node parent, Node before)
    {
        Node node = prependChild(tagname, parent, before);
        Node textnode = m_document.createTextNode(text);
        node.insertBefore(textnode, null);
        return node;
    }

    public void printUsage(PrintStream out)
    {
        out.println(EJBIntrospectRSrc.getIC().buildMessage(EJBIntrospectRSrc.CONVERT_EJB_USAGE, "ConvertEJB", null));
    }

    /**
     * Reads exactly one object. Session and entity descriptors each build a bean element, and any
     * other class raises AgoException. The stream is closed whether or not reading succeeds.
     */
    private void processDescriptor(ObjectInputStream in)
        throws Exception
    {
        try
        {
            Object desc = in.readObject();
            if(desc instanceof SessionDescriptor)
                doSessionBean((SessionDescriptor)desc);
            else
            if(desc instanceof EntityDescriptor)
                doEntityBean((EntityDescriptor)desc);
            else
                throw new AgoException((new StringBuffer()).append("Unexpected Class: ").append(desc.getClass().getName()).toString());
            // Assembly information is added after the bean element, so m_curejbname and
            // m_curbeannode refer to this bean.
            doAssemblyInfo((DeploymentDescriptor)desc);
        }
        finally
        {
            in.close();
        }
    }

    private void processDescriptor(String serfile)
        throws Exception
    {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(serfile));
        processDescriptor(in);
    }

    /**
     * Splits the manifest. Sections flagged as enterprise beans add their Name value to the
     * returned vector and are left out of m_newmanifest; all other sections are printed into it.
     * Returns null when no section is flagged.
     */
    private Vector processManifest(byte data[])
        throws Exception
    {
        Vector v = null;
        AgManifest manifest = new AgManifest(data);
        Iterator iter = manifest.entries();
        ByteBufferOutputStream bbos = new ByteBufferOutputStream();
        PrintWriter fw = new PrintWriter(bbos);
        while(iter.hasNext())
        {
            MessageHeader mh = (MessageHeader)iter.next();
            if(mh.isEnterpriseJavaBean())
            {
                if(v == null)
                    v = new Vector();
                v.addElement(mh.findValue("Name"));
                continue;
            }
            mh.print(fw);
        }

        // Closing the writer flushes the printed sections into bbos before the bytes are taken.
        fw.close();
        m_newmanifest = bbos.toByteArray();
        return v;
    }

    private void vprint(String s)
    {
        if(m_verbose)
            System.out.println(s);
    }

    /**
     * The role list must exist before any descriptor is processed, because addRole appends to it.
     */
    PvConvertDescriptor()
    {
        m_rolenames = new Vector();
    }

    /**
     * Opens the file, writes the tree through the stream overload and closes the stream.
     */
    public void write(Document desc, File file)
        throws FileNotFoundException, IOException
    {
        FileOutputStream stream = new FileOutputStream(file);
        write(desc, stream);
        stream.close();
    }

    public void write(Document desc, OutputStream output)
    {
        write(desc, new PrintWriter(output));
    }

    /**
     * Any other Writer is wrapped in a PrintWriter. Writing starts at the document element, so
     * nodes outside it are not printed.
     */
    public void write(Document desc, Writer writer)
    {
        PrintWriter pwriter;
        if(!(writer instanceof PrintWriter))
            pwriter = new PrintWriter(writer);
        else
            pwriter = (PrintWriter)writer;
        writeNode(pwriter, desc.getDocumentElement(), "");
    }

    public void write(Document desc, String fileName)
        throws FileNotFoundException, IOException
    {
        write(desc, new File(fileName));
    }

    /**
     * Prints one node and its subtree, using prefix as indentation, then flushes so the text
     * reaches the underlying stream.
     */
    private void writeNode(PrintWriter output, Node node, String prefix)
    {
        if(node == null)
            return;
        int nodeType = node.getNodeType();
        String nodeName = node.getNodeName();
        switch(nodeType)
        {
        // For an element with no children, a self-closing tag is printed. A single text child is
        // escaped and printed inline. Otherwise each child goes on its own lines, indented two
        // more spaces. For example, ejb-name with text 'Account' at prefix '    ' prints '
        // <ejb-name>Account</ejb-name>'.
        case 1:
            NodeList list = node.getChildNodes();
            int len = list.getLength();
            if(len == 0)
            {
                output.println((new StringBuffer()).append(prefix).append("<").append(nodeName).append(" />").toString());
                break;
            }
            boolean textchild = len != 1 ? false : list.item(0) instanceof Text;
            if(textchild)
            {
                output.print((new StringBuffer()).append(prefix).append("<").append(nodeName).append(">").toString());
                output.print(EJBDeploymentDesc.escapeText(list.item(0).getNodeValue()));
                output.println((new StringBuffer()).append("</").append(nodeName).append(">").toString());
                break;
            }
            output.println((new StringBuffer()).append(prefix).append("<").append(nodeName).append(">").toString());
            for(int ndx = 0; ndx < list.getLength(); ndx++)
                writeNode(output, list.item(ndx), (new StringBuffer()).append(prefix).append("  ").toString());

            output.println((new StringBuffer()).append(prefix).append("</").append(nodeName).append(">").toString());
            break;

        // Text nodes that sit beside other children are printed raw, with neither escaping nor a
        // trailing newline.
        case 3:
            output.print((new StringBuffer()).append(prefix).append(node.getNodeValue()).toString());
            break;

        // Comment nodes are printed on one line inside comment delimiters, at the current
        // indentation.
        case 8:
            output.println((new StringBuffer()).append(prefix).append("<!--").append(node.getNodeValue()).append("-->").toString());
            break;

        // Other node types are skipped, with a warning printed to standard output rather than into
        // the XML.
        default:
            System.out.println((new StringBuffer()).append("XMLStreamer:Warning: skipping XML node of type: ").append(nodeType).toString());
            break;
        }
        output.flush();
    }

}
