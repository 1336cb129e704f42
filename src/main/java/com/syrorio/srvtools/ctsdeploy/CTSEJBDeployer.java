/*
 * Builds an XML deployment plan for an EJB jar, either standalone or inside an EAR, from the jar's
 * ejb-jar.xml descriptor and the runtime DeploymentInfo, then writes the plan to a temporary
 * directory and runs a DeployEJB command with it. Callers call one of the two init methods, which
 * decides which kind of deployment this is, then setTempDir, then deploy. deploy calls
 * getDeploymentPlan, which fills the shared maps m_entityBeanCMPs and m_relations from the
 * descriptor before building the persistence, finder-method, bean and JMS elements from them.
 * While the plan is being built, each table it names is also cleared through an HTTP request to a
 * TableCleaner path resolved against the web base URL.
 */
package com.syrorio.srvtools.ctsdeploy;

import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.rt.util.AgiMessageDisplay;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rts.rtsutil.WebBase;
import com.syrorio.shr.util.PathHelper;
import com.syrorio.shr.xml.JDOMUtil;
import com.syrorio.srvtools.deploy.AgoDeploymentException;
import com.syrorio.srvtools.deploy.DeployUtil;
import com.syrorio.srvtools.deploy.ejb.EJBDDConstants;
import com.syrorio.srvtools.deploy.ejb.EJBDPConstants;
import com.sun.cts.porting.DeploymentInfo;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Calls such as log, getDeploymentDescriptor, makeRoleMap and the reference-list builders are not
 * defined in this class, so they come from CTSDeployer or its supertypes; m_webbase comes from
 * there too.
 */
public class CTSEJBDeployer
    extends CTSDeployer
    implements EJBDDConstants, EJBDPConstants
{
    /**
     * Written as the dataSourceName of every beanPersistenceInfoList this class produces.
     */
    private static final String DATA_SOURCE_NAME = "java:pm/JDBC/DB1";
    /**
     * Name of the system property read in makeBeanPersistenceInfoList, with the default below used
     * when the property is unset.
     */
    private static final String SQL_HANDLER_TYPE = "SQLHandlerType";
    private static final String DEFAULT_SQL_HANDLER = "CLOUDSCAPE";

    /**
     * These exact strings are compared with the res-type of MDB resource references and passed on
     * as the factory type to CTSJMSAdmin.
     */
    private static final String TOPIC_CONNECTION_FACTORY = "javax.jms.TopicConnectionFactory";
    private static final String QUEUE_CONNECTION_FACTORY = "javax.jms.QueueConnectionFactory";

    /**
     * Gives the table name for a CMP bean by module and bean name, and for a many-to-many link
     * table by its pair of DB field names.
     */
    private PvTableMap m_tableNameMap = new PvTableMap();

    private static final boolean m_dumpSchema = true;

    /**
     * Set by init; on the standalone path getDeploymentPlan replaces it with a DeploymentInfo
     * rebuilt from the jar path.
     */
    private DeploymentInfo m_info;
    /**
     * Non-null only after init(info, earDDElement); its text is the jar's path inside the EAR, and
     * null selects the standalone path.
     */
    private Element m_earDDElement;
    private String m_defaultTableName;
    /**
     * Bean name to PvEntityBeanInfo for each container-managed entity bean, filled by
     * parsePersistenceInfo; because it is a HashMap, the order of beans in the plan is not fixed.
     */
    private HashMap  m_entityBeanCMPs = new HashMap();
    /**
     * One PvRelationInfo per ejb-relation, in descriptor order.
     */
    private ArrayList m_relations = new ArrayList();
    /**
     * Base URL of the web base, used to resolve the TableCleaner request.
     */
    private URL m_url;
    /**
     * Set only by the standalone init; deploy and getDeployCommandLine read its name and path.
     */
    File m_ejbFile;
    File m_tempDir;
    /**
     * Splits a generated finder SELECT into its table name and a WHERE clause in which quoted CMP
     * field names are unquoted.
     */
    class SQLDescriptor
    {
        private DeploymentInfo.MethodDescriptor m_desc;
        private List m_fieldNames;
        public String m_sql;
        public String m_tableName;
        public String m_whereClause;

        /**
         * The SQL is parsed at once, so m_tableName and m_whereClause are ready when the
         * constructor returns.
         */
        public SQLDescriptor(String sql,
            DeploymentInfo.MethodDescriptor desc,
            List fieldNames) throws AgoDeploymentException
        {
            m_desc = desc;
            m_sql = sql;
            m_fieldNames = fieldNames;
            doParse(m_sql);
        }
        /**
         * Tokens are split on spaces only. For SELECT "ID" FROM "ACCT" WHERE "balance" > ?1 with
         * field names [balance], the table is ACCT and the clause is WHERE balance > ?1.
         */
        private void doParse(String sql) throws AgoDeploymentException
        {
            StringTokenizer tk =
                new StringTokenizer(sql, " ", false);
            // An empty string makes this nextToken throw NoSuchElementException, which is outside
            // the try below and so reaches the caller.
            String select = tk.nextToken();

            if (!select.equalsIgnoreCase("select"))
            {
                throw new IllegalArgumentException("not a select statement: " + sql);
            }
            String nextTok = null;

            // Skips the select list. If there is no FROM, the tokens run out, and the nextToken in
            // the try throws, leaving the table null and the clause empty.
            while (tk.hasMoreTokens())
            {
                nextTok = tk.nextToken();

                if (nextTok.equalsIgnoreCase("from")) break;
            }
            try
            {
                //
                // the token after FROM is the table name.
                //
                m_tableName = stripQuotes(tk.nextToken());
                // A missing token after the table name, or any token other than WHERE (such as
                // ORDER), gives an empty clause.
                String whereClause = tk.nextToken();

                if (!whereClause.equalsIgnoreCase("where"))
                {
                    m_whereClause = "";
                    return;
                }
                StringBuffer buf = new StringBuffer(whereClause);

                while (tk.hasMoreTokens())
                {
                    buf.append(" ");
                    String tok = tk.nextToken();

                    if (!tok.startsWith("?")) // leave positional args intact
                    {
                        String strippedTok = stripQuotes(tok);

                        // Only tokens whose unquoted form is a CMP field name lose their quotes;
                        // other quoted tokens are copied as they are.
                        if (m_fieldNames.contains(strippedTok))
                        {
                            tok = strippedTok;
                        }
                    }
                    buf.append(tok);
                }
                m_whereClause = buf.toString();
            }
            catch (NoSuchElementException e)
            {
                m_whereClause = "";
            }
        }
        /**
         * Turns a positional token into a mangled parameter type plus its zero-based index, so ?2
         * with a second parameter of type java.lang.String gives javaLangString1. The text after
         * the ? must be a number within parameterClassNames.
         */
        private String replacePositionalArgument(String token)
        {
            //
            // the substr is the parameter number -- leading "?"
            //
            String posStr = token.substring(1);
            int pos = Integer.parseInt(posStr) - 1;
            String paramClassName =
                m_desc.parameterClassNames[pos];
            return getMangledName(paramClassName) +
                Integer.toString(pos);
        }
    }

    public CTSEJBDeployer(WebBase webbase, AgiMessageDisplay display)
    {
        super(webbase,display);
        m_url = webbase.getURL();
    }
    /**
     * Adds a finderMethodsList only for beans the descriptor marks Container, using cmp2
     * statements when present and falling back to cmp statements only when cmp2 gives none.
     */
    private void addCMPInfo(Element dpElement, DeploymentInfo.Ejb ejb, Element ddElement) throws AgoDeploymentException
    {
        if (!isReallyCMP(ejb.name, ddElement)) return;
        // getFieldNames dereferences the bean node, which the isReallyCMP check above has already
        // shown to exist.
        List fieldNames = getFieldNames(ejb.name, ddElement);
        Vector sqlStatements = null;

        if (ejb.cmp2 != null)
        {
            sqlStatements =  ejb.cmp2.sqlStatements;
        }
        if (sqlStatements == null && ejb.cmp != null)
        {
            sqlStatements =  ejb.cmp.sqlStatements;
        }
        if (sqlStatements != null)
        {

            Element finderMethodsElement =
                new Element("finderMethodsList");

            for (int i = 0; i < sqlStatements.size(); i++)
            {
                DeploymentInfo.SQLStatement stmt =
                    (DeploymentInfo.SQLStatement) sqlStatements.get(i);
        	DeploymentInfo.MethodDescriptor desc = stmt.methodDescriptor;
    	    	String sql = stmt.methodSql;

                // Statements still holding this placeholder text get no finderMethod entry.
                if (sql.equals("sql not generated yet")) continue;

                // Each where clause keeps positional ?n markers unchanged, so the finder's
                // parameter order is preserved.
                SQLDescriptor sqlDes = new SQLDescriptor(sql, desc, fieldNames);
                String whereClause = sqlDes.m_whereClause;
    	    	Element finderMethodElement = makeFinderMethodElement(desc, whereClause);

    	    	finderMethodsElement.addContent(finderMethodElement);
    	    }
            dpElement.addContent(finderMethodsElement);
        }
    }
    /**
     * Sends a GET for TableCleaner with the table name as an unencoded query value, and prints the
     * first response line and status. Every exception is printed and swallowed, so a failed
     * cleanup never stops plan generation.
     */
    private void cleanupTable(String tableName)
    {
        String action =
            "TableCleaner/TableCleaner?TableName="+tableName;

        try
        {
            URL  url = AgoURLHelper.buildUrlWithRelative(m_url,action);
            URLConnection uc = url.openConnection();

            uc.setDoInput(true);

            DataInputStream in = new DataInputStream(uc.getInputStream());
            String response = null;

            try
            {
                response = in.readLine();
            }
            finally
            {
                in.close();
            }
            System.out.println("%%% Cleanup table (" + tableName +
                ") status: " + response + "(" +
                AgoURLHelper.getStatus(uc) + ")");
        }
        catch (Exception ex)
        {
            System.out.println("Exception in cleanup table: " + ex);
            ex.printStackTrace();
        }

    }
/**
 * Writes the deployment plan to the temporary directory and
 * deploys the EJB jar with it.
 */
    public void deploy()
        throws AgoDeploymentException
    {
                    // The plan file is rooted at ejbJarOptions, wrapping the ejbJar element.
                    // m_tempDir and m_ejbFile must already be set.
                    Element ejbJarOptions = new Element("ejbJarOptions");
                    ejbJarOptions.addContent(getDeploymentPlan());
                    Document dpDoc = new Document(ejbJarOptions);

                    // The file name comes from the jar file's base name with .plan.xml appended,
                    // and the file is written into the temporary directory.
                    String planFileName =
                        PathHelper.getBaseFileName(m_ejbFile.getName(), true) + ".plan.xml";
                    File deplPlanFile = new File(m_tempDir, planFileName);
                    FileOutputStream fos = null;

                    try
                    {
                        fos = new FileOutputStream(deplPlanFile);

                        XMLOutputter outputter = new XMLOutputter();

                        outputter.output(dpDoc, fos);
                    }
                    catch (Exception e)
                    {
                        // A failure to write the plan is printed and raised; the deploy command
                        // below does not run.
                        e.printStackTrace();
                        throw new AgoDeploymentException("XXX - problem writing deployment plan " + deplPlanFile, e);
                    }
                    finally
                    {
                        // A close failure is ignored, since the plan has either been written or an
                        // exception is already being thrown.
                        if (fos != null)
                        {
                            try
                            {
                                fos.close();
                            }
                            catch (IOException e) {}
                        }
                    }
                    // Runs only after the plan file has been written, because the command line
                    // points at it.
                    String[] commandLine =
                        getDeployCommandLine(deplPlanFile);
                    int status = -1;

                    try
                    {
                        // An exception from the command is wrapped. Status 0 counts as success,
                        // and any other status is logged and thrown.
                        status = AgoCommandLineProcessor.processCommandStandAloneWithStatus(commandLine);
                    }
                    catch (Exception e)
                    {
                        throw new AgoDeploymentException("XXX - problem deploying Standalone EJB", e);
                    }
                    if (status == 0)
                    {
                        log("EJB " + m_ejbFile.getName() + " was deployed");
                    }
                    else
                    {
                        String res = "Deploy of EJB " + m_ejbFile.getName() + " failed with status " + status;

                        log(res);
                        throw new AgoDeploymentException(res);
                    }
    }

    /**
     * Looks through the direct children of enterprise-beans (entity, session or message-driven)
     * for a matching ejb-name. It returns null when that section is missing or nothing matches,
     * and the first match wins on duplicates.
     */
    private Element findBeanNode(String beanName, Element ddElement)
    {
        Element enterpriseBeans = ddElement.getChild("enterprise-beans");

        if (enterpriseBeans == null) return enterpriseBeans;

        List beans = enterpriseBeans.getChildren();
        int count = beans.size();

        for (int i = 0; i < count; ++i)
        {
            Element bean = (Element)beans.get(i);

            if (beanName.equals(bean.getChildText("ejb-name")))
            {
                return bean;
            }
        }

        return null;
    }
    /**
     * Matches moduleName exactly; a null jarName never matches, and the method throws rather than
     * return null.
     */
    private DeploymentInfo.EJBJar findEJBJarInfo(String jarName, DeploymentInfo runtimeInfo)
        throws AgoDeploymentException
    {
        Vector ejbJars = runtimeInfo.getEjbJars();

        for (int i = 0; i < ejbJars.size(); i++)
        {
            DeploymentInfo.EJBJar ejbJar = (DeploymentInfo.EJBJar)ejbJars.get(i);

            if (jarName != null &&
                    jarName.equals(ejbJar.moduleName))
            {
                return ejbJar;
            }
        }
        throw new AgoDeploymentException(
            "Unable to find an EJBJar entry for EJB Jar '" +
            (m_earDDElement != null ? getJarName() : m_ejbFile.getName()) +
            "' with jar name '" + jarName + "' in the runtime information");
    }

    /**
     * Returns the unquoted second token only when the first is CREATE (case-insensitive); a null
     * statement, another first word or a single token gives null.
     */
    private String getCreateTableName(DeploymentInfo.CmpInfo cmp)
    {
        String createSql = cmp.sqlTableCreate;
        String tableName = null;

        if (createSql != null)
        {
            try
            {
                StringTokenizer tk = new StringTokenizer(createSql," ", false);
                String create = tk.nextToken();

                if (create.equalsIgnoreCase("create"))
                {
                    tableName = tk.nextToken();
                    tableName = stripQuotes(tableName);
                }
            }
            catch (NoSuchElementException e)
            {
            }
        }
        return tableName;
    }
    /**
     * Arguments are the host name, the web base name, the jar path, -d with the jar file name, -f
     * with the plan path, then fixed flags.
     */
    public String[] getDeployCommandLine(File planFile)
    {
    	String[] commandLine = {"DeployEJB",
	    m_webbase.getHost().getName(),
	    m_webbase.getName(),
	    m_ejbFile.toString(),
	    "-d",
	    m_ejbFile.getName(),
            "-f",
            planFile.toString(),
	    "-o",
	    "-i",
	    "-v",
	    "99",
	    "-x"};

        return commandLine;
    }
/**
 * Returns the deployment plan document
 */
    public Element getDeploymentPlan()
        throws AgoDeploymentException
    {
        Document ejbDD = null;
        String ejbJarPath = null;
        DeploymentInfo.EJBJar ejbInfo = null;

        // Standalone path: the descriptor is read from the jar itself, and DeploymentInfo is
        // rebuilt for this jar with the runtime files of the one given to init.
        if (m_earDDElement == null)
        {
           try
           {
                ejbJarPath = m_ejbFile.getPath();
                ejbDD = getDeploymentDescriptor(m_ejbFile, "META-INF/ejb-jar.xml");
                String[] runtimes = m_info.getRuntimeFiles();

                m_info = new DeploymentInfo(ejbJarPath,runtimes);
                // The EJBJar entry is then looked up by the jar's file name, not its full path.
                // Any failure in this block, including a missing entry, is rethrown wrapped.
                ejbJarPath = m_ejbFile.getName();
                ejbInfo = findEJBJarInfo(ejbJarPath, m_info);
           }
           catch (Exception e)
           {
                e.printStackTrace();
                throw new AgoDeploymentException(e);
           }
        }
        else
        {
            // EAR path: the trimmed element text is both the descriptor's location inside the EAR
            // and the module name that must match.
            ejbJarPath = m_earDDElement.getTextTrim();
            ejbDD = getDeploymentDescriptor(
	    	new File(m_info.getEarFile()), ejbJarPath, "META-INF/ejb-jar.xml");
            ejbInfo = findEJBJarInfo(ejbJarPath, m_info);
        }
        Element ddElement = ejbDD.getRootElement();
        Element dp = new Element("ejbJar");
        Element roleMap = makeRoleMap(m_info);

        if (roleMap != null)
        {
            dp.addContent(roleMap);
        }
        JDOMUtil.addChildText(dp, "ejbJarName", ejbJarPath);
        JDOMUtil.addChildText(dp, "isEnabled", "true");
        JDOMUtil.addChildText(dp, "lenientSecurity", "true");
        // Must run before makePersistenceInfo, which reads the maps this call fills.
        parsePersistenceInfo(ddElement);
        Element persistInfo = makePersistenceInfo(ejbInfo, ddElement);

        if (persistInfo != null)
        {
            dp.addContent(persistInfo);
        }
        // Children end up in this order: roleMap if any, ejbJarName, isEnabled, lenientSecurity,
        // persistenceInfo if any, then beansList.
        dp.addContent(makeBeansList(ejbInfo, ddElement));
        System.out.println(">>>> Completed EJB Deployment Plan is");
        JDOMUtil.dumpElement(dp);
        return dp;
    }
    /**
     * The bean must exist in the descriptor. The field-name texts come back in descriptor order
     * and untrimmed, unlike the trimmed names parsePersistenceInfo stores.
     */
    private List getFieldNames(String name, Element ddElement)
    {
        ArrayList fieldList = new ArrayList();

        Element beanElement = findBeanNode(name, ddElement);
        List cmpFieldList = beanElement.getChildren("cmp-field");
        Iterator itr = cmpFieldList.iterator();

        while(itr.hasNext())
        {
            Element fieldNameElement = (Element) itr.next();
            String fieldName = fieldNameElement.getChildText("field-name");

            fieldList.add(fieldName);
        }
        return fieldList;
    }
    /**
     * Valid only on the EAR path. It returns the untrimmed text, while getDeploymentPlan uses the
     * trimmed form.
     */
    private String getJarName()
    {
        if (m_earDDElement == null) throw new IllegalStateException();

        return m_earDDElement.getText();
    }
    /**
     * Turns [] into $A, then drops each dot and capitalises the next character, so
     * java.lang.String[] becomes javaLangString$A. The first character is left as it is.
     */
    private static String getMangledName(String typeName)
    {
        AgoEditBuffer buf = new AgoEditBuffer(typeName);
        buf.replace("[]", "$A");

        //
        // drop each '.' and upper-case the character that follows it
        //
        for (int ndx = 0; (ndx = buf.indexOf('.',ndx)) >= 0;)
        {
            // After the delete, ndx already points at the character that followed the dot, and the
            // search resumes from there. A trailing dot is simply removed.
            buf.delete(ndx, 1);

            if (ndx < buf.length())
            {
                buf.setCharAt(ndx, Character.toUpperCase(buf.charAt(ndx)));
            }
        }
        String ret = buf.toString();

        return ret;
    }
/**
 * Initializes the task with information relevant to
 * the current task.
 */
    public void init(DeploymentInfo info)
        throws AgoDeploymentException
    {
        // The jar path is taken from getEarFile. m_earDDElement stays null, which selects the
        // standalone path in getDeploymentPlan.
        m_info = info;
        m_ejbFile = new File(info.getEarFile());
        if (!m_ejbFile.exists())
        {
            throw new AgoDeploymentException(
                "XXX - EJB does not exist at specified location" + m_ejbFile);
        }
    }
/**
 * Initializes the task with information relevant to
 * the current task.
 * This method is used for deploying EJB's inside an
 * EAR application.
 */
    public void init(DeploymentInfo info, Element earDDElement)
        throws AgoDeploymentException
    {
        // Both arguments are required, and the element must be named ejb, ignoring case. m_ejbFile
        // is not set on this path.
        if (info == null ||
                earDDElement == null) throw new IllegalArgumentException();
        JDOMUtil.dumpElement(earDDElement);
        if (!earDDElement.getName().equalsIgnoreCase("ejb"))
            throw new AgoDeploymentException("XXX The Element passed in as the DD for this WAR file is not 'ejb'.");

        m_info = info;
        m_earDDElement = earDDElement;
    }
    /**
     * True only when prim-key-class is exactly java.lang.Object; a missing bean or element gives
     * false.
     */
    private boolean isObjectPrimKeyClass(String name, Element ddElement)
    {
        Element beanElement = findBeanNode(name, ddElement);

        if (beanElement == null) return false;
        String primkeyClass = beanElement.getChildText("prim-key-class");
        if (primkeyClass != null &&
            primkeyClass.equals("java.lang.Object")) return true;
        return false;
    }
    /**
     * True only for an exact, untrimmed persistence-type of Container.
     */
    private boolean isReallyCMP(String name, Element ddElement)
    {
        Element beanElement = findBeanNode(name, ddElement);
        if (beanElement == null) return false;
        String type = beanElement.getChildText("persistence-type");
        if (type != null && type.equals("Container"))
        {
            return true;
        }
        return false;
    }
    /**
     * Wraps a single value as one el child, which is how columnNames is written.
     */
    private Element makeArrayElement(String name, String value)
    {
    	Element ael = new Element(name);

        JDOMUtil.addChildText(ael, "el", value);
    	return ael;
    }
    /**
     * Adds beanName, then the EJB reference list, the resource references and the resource
     * environment references. Each list is added only when its builder returns non-null.
     */
    private Element makeBeanElement(DeploymentInfo.Ejb ejb, Element ddBean)
    throws AgoDeploymentException
    {
        Element beanElement = new Element("bean");

    	JDOMUtil.addChildText(beanElement, "beanName", ejb.name);
    	Element ejbRefs = getEJBReferenceListElement(ejb.ejbs);
    	if (ejbRefs != null)
    	{
    	    beanElement.addContent(ejbRefs);
    	}
        //
        // generate the resource reference list
        //
    	List beanResRefs = ddBean.getChildren("resource-ref");
    	Element resRefs = getResourceReferenceListElement(ejb.resources, beanResRefs);

    	if (resRefs != null)
    	{
    	    beanElement.addContent(resRefs);
    	}

    	Vector infoResEnvRefs = ejb.envReferences;
    	List ddResEnvRefs = ddBean.getChildren("resource-env-ref");

    	Element resEnvRefList = getResourceEnvReferenceListElement(infoResEnvRefs, ddResEnvRefs);

    	if (resEnvRefList != null)
    	{
    	    beanElement.addContent(resEnvRefList);
    	}
        return beanElement;
    }
    /**
     * Returns null when there are no CMP entity beans. Building the list also clears every table
     * it names, so producing a plan has HTTP side effects.
     */
    private Element makeBeanPersistenceInfoList(DeploymentInfo.EJBJar ejbInfo)
    throws AgoDeploymentException
    {
        if (m_entityBeanCMPs.size() == 0) return null;
        Element infoListElement = new Element("beanPersistenceInfoList");

        //
        // the SQL handler type comes from the SQLHandlerType system
        // property; CLOUDSCAPE is the default.
        //
        String sqlHandlerType = System.getProperty(SQL_HANDLER_TYPE, DEFAULT_SQL_HANDLER);
        Element sqlHandlerElement = new Element("sqlHandler");

        JDOMUtil.addChildText(sqlHandlerElement, "sqlType", sqlHandlerType);
        infoListElement.addContent(sqlHandlerElement);
        JDOMUtil.addChildText(infoListElement, "dataSourceName", DATA_SOURCE_NAME);
        //
        // for each of the beans in the m_entityBeanCMPs create a
        // BeanPersistenceInfo element
        //

        Iterator iter = m_entityBeanCMPs.keySet().iterator();

        while (iter.hasNext())
        {
            Element infoElement = new Element("beanPersistenceInfo");

            infoListElement.addContent(infoElement);

            String name = (String) iter.next();

            JDOMUtil.addChildText(infoElement, "beanName", name);

            PvEntityBeanInfo bean = (PvEntityBeanInfo) m_entityBeanCMPs.get(name);
            // A name the table map cannot resolve throws an unchecked RuntimeException, not
            // AgoDeploymentException.
            String tableName  = m_tableNameMap.getTableName(ejbInfo.moduleName, name, bean);

            if (tableName == null)
                throw new RuntimeException("unknown table: " + name);

            Element tableElement = new Element("table");

            infoElement.addContent(tableElement);
            System.out.println("Table name: " + tableName);
            JDOMUtil.addChildText(tableElement, "name", tableName);
            String[] cmps = bean.getCMPs();
            int size = cmps.length;

            for (int i = 0; i < size; i++)
            {
                String cmpName = cmps[i];
                // Each column name is the upper-cased CMP field name, so balance maps to BALANCE.
                String upper = cmpName.toUpperCase();

                Element fieldElement = new Element("field");

                tableElement.addContent(fieldElement);
                JDOMUtil.addChildText(fieldElement, "cmpFieldName", cmpName);
                JDOMUtil.addChildText(fieldElement, "columnName", upper);
            }
            cleanupTable(tableName);
        }
        return infoListElement;
    }
    /**
     * Walks the runtime bean list, not the descriptor. Each bean needs a descriptor node whose
     * element name picks the builder, and a missing node or an unknown type stops the whole plan.
     */
    private Element makeBeansList(DeploymentInfo.EJBJar runtimeInfo,
                Element ddElement)
        throws AgoDeploymentException
    {
        Element beansList = new Element("beansList");
        Vector ejbs = runtimeInfo.getEjbResources();

        for (int i = 0; i < ejbs.size(); i++)
        {
            DeploymentInfo.Ejb ejb = (DeploymentInfo.Ejb)ejbs.get(i);
            Element ejbElement = null;
            Element beanNode = findBeanNode(ejb.name, ddElement);

            if (beanNode == null)
            {
                throw new AgoDeploymentException("Could not find bean for "
                    + ejb.name + " in " + runtimeInfo.name);
            }

            String ejbType = beanNode.getName();

            if ("entity".equals(ejbType))
            {
                ejbElement = makeEntityElement(ejb, beanNode, ddElement);
            }
            else
            {
                if ("session".equals(ejbType))
                {
                    ejbElement = makeSessionElement(ejb, beanNode);
                }
                else
                {
                    if ("message-driven".equals(ejbType))
                    {
                        ejbElement = makeMessageDrivenElement(ejb, beanNode);
                    }
                    else
                    {
                        throw new AgoDeploymentException("Unknown bean type, "
                            + ejbType + ", found for " + runtimeInfo.name);
                    }
                }
            }
            beansList.addContent(ejbElement);
        }
        return beansList;
    }
    private Element makeEntityElement(DeploymentInfo.Ejb ejb, Element bean, Element ddElement)
        throws AgoDeploymentException
    {
    	Element entityElement = new Element("entity");

    	JDOMUtil.addChildText(entityElement, "beanJNDIName", ejb.jndi);
    	// The same JNDI name serves as both the remote and the local name.
    	JDOMUtil.addChildText(entityElement, "beanLocalJNDIName", ejb.jndi);

    	Element secConfig = makeSecurityConfig(ejb);
    	if (secConfig != null)
    	{
    	    entityElement.addContent(secConfig);
    	}

    	Element beanElement = makeBeanElement(ejb, bean);
    	entityElement.addContent(beanElement);

    	// CMP handling runs only when the runtime info has cmp or cmp2 data, and addCMPInfo then
    	// checks the descriptor as well.
    	if ((ejb.cmp2 != null) || (ejb.cmp != null))
    	{
    	    addCMPInfo(entityElement, ejb, ddElement);

    	    // A java.lang.Object key is replaced by the fixed auto-increment Integer ID column
    	    // from makePKElement.
    	    if (isObjectPrimKeyClass(ejb.name, ddElement))
    	    {
    	    	Element pkElement = makePKElement();

    	    	entityElement.addContent(pkElement);
    	    }
    	}
        return entityElement;
    }
    /**
     * methodParams is written only when the finder has at least one parameter, so a no-argument
     * finder has just a method name.
     */
    private Element makeFinderMethodElement(DeploymentInfo.MethodDescriptor desc,
                                            String whereClause)
    {
		Element finderMethodElement =
            new Element("finderMethod");

		Element methodElement =
            new Element("method");

		JDOMUtil.addChildText(methodElement, "name", desc.methodName);

		String[] parms = desc.parameterClassNames;

		if (parms != null && parms.length > 0)

		{
	            JDOMUtil.setValue(methodElement, "methodParams", parms);
        	}

		finderMethodElement.addContent(methodElement);
        JDOMUtil.addChildText(finderMethodElement,
            "sqlWhereClause", whereClause);
        return finderMethodElement;
    }

/**
 * Generates DP for a MessageDriven bean.  This incorporates two
 * aspects which may be unique to the MDB: the connection factory
 * and the destination.
 */
    private Element makeMessageDrivenElement(DeploymentInfo.Ejb ejb, Element bean)
        throws AgoDeploymentException
    {
        // The element is named message. Its bean block comes first, then the connection factory,
        // destination, subscription and client ID.
        Element messageDrivenElement = new Element("message");
        Element beanElement = makeBeanElement(ejb, bean);

        messageDrivenElement.addContent(beanElement);
        JDOMUtil.dumpElement(bean);

        Element destElement = bean.getChild("message-driven-destination");
        String destType = destElement == null ? null : destElement.getChildTextTrim("destination-type");
        String destDurability = destElement == null ? null : destElement.getChildTextTrim("subscription-durability");

        // destination-type is required, and a Topic also needs subscription-durability, because
        // the factory choice below reads it for Topics. A missing message-driven-destination child
        // is reported the same way.
        if (destType == null ||
            (destType.equals("javax.jms.Topic") && destDurability == null))
            throw new AgoDeploymentException("XXX - MDB DD is malformatted");

        boolean isQueue = true;

        if (destType.equals("javax.jms.Topic")) isQueue = false;
        //
        // first check the ejb reference to see if the connection factory
        // was mapped using names other than the MDB default.  We need to
        // get either a javax.jms.TopicConnectionFactory or a
        // QueueConnectionFactory.
        //
        String factoryType = null;
        String factoryName = null;

        // Factory choice, in this order. An explicit mdbConnectionFactory gets the factory type of
        // the destination, with a leading "jms/" dropped ("jms/MyTCF" gives MyTCF). Otherwise a Queue
        // or a durable Topic takes the JNDI name of a matching resource reference. A non-durable
        // Topic gets the default TopicConnectionFactory.
        if (ejb.mdbConnectionFactory == null)
        {
            //
            // Queues and durable Topic subscribers take the factory from the
            // matching resource reference; non-durable Topic subscribers use
            // the default TopicConnectionFactory.
            //
            if (isQueue || !destDurability.equals("NonDurable"))
            {
                // Takes the first descriptor resource-ref whose res-type matches the destination
                // kind and whose res-ref-name matches a runtime reference. That reference's JNDI
                // name becomes the factory name.
                List ddResRefs = DeployUtil.getElementChildrenAsList(bean, "resource-ref");
                Vector ejbResRefs = ejb.resources;
                Iterator ddRefIter = ddResRefs.iterator();

                DeploymentInfo.ResourceReference ref = null;

                while (ddRefIter.hasNext())
                {
                    Element resRef = (Element) ddRefIter.next();
                    String refType = resRef.getChildText("res-type");

                    if (isQueue && !refType.equals(QUEUE_CONNECTION_FACTORY) ||
                         !isQueue && !refType.equals(TOPIC_CONNECTION_FACTORY)) continue;

                    String refName = resRef.getChildText("res-ref-name");

                    Iterator ejbRefIter = ejbResRefs.iterator();

                    while (ejbRefIter.hasNext())
                    {
                        ref = (DeploymentInfo.ResourceReference)ejbRefIter.next();

                        if (ref.name.equals(refName))
                        {
                            factoryName = ref.jndi;
                            factoryType = refType;
                            break;
                        }
                    }
                    // Stops at the first resolved factory, so later matching references are
                    // ignored.
                    if (factoryName != null) break;
                }
            }
            else
            {
                factoryType = TOPIC_CONNECTION_FACTORY;
                factoryName = "TopicConnectionFactory";
            }
        }
        else
        {
            factoryType = isQueue ? QUEUE_CONNECTION_FACTORY : TOPIC_CONNECTION_FACTORY;
            factoryName = ejb.mdbConnectionFactory;
            if (ejb.mdbConnectionFactory.startsWith("jms/"))
                factoryName = factoryName.substring(4);
        }

        // Reached with null when no resource reference matched.
        if (factoryName == null)
            throw new AgoDeploymentException("XXX - JMS factory is unknown");

        // The same URL is used below to derive the clientID.
        String connectionFactoryURL =
            CTSJMSAdmin.getJMSConnectionFactoryURL(factoryType, factoryName);

        JDOMUtil.addChildText(messageDrivenElement,
                            "connectionFactoryName",
                            connectionFactoryURL);

        //
        // the destination is the jndi name of the bean
        //
        String destName = ejb.jndi;

        // The destination is the bean's own JNDI name, turned into a URL together with the
        // destination type.
        if (destName == null)
            throw new AgoDeploymentException("XXX - JMS destination is unknown");

        JDOMUtil.addChildText(messageDrivenElement,
                                "destinationName",
                                CTSJMSAdmin.getJMSDestinationURL(destName, destType));
        JDOMUtil.addChildText(messageDrivenElement,
                                "subscriptionName",
                                ejb.jmsDurableSubscriptionName);
        JDOMUtil.addChildText(messageDrivenElement,
                                "clientID",
                                CTSJMSAdmin.getClientID(connectionFactoryURL));

        return messageDrivenElement;
    }
    /**
     * Fixed values: Integer class, ID column, auto-increment on.
     */
    private Element makePKElement()
    throws AgoDeploymentException
    {
    	Element pkElement = new Element("primaryKey");

    	JDOMUtil.addChildText(pkElement, "primaryKeyClass", "java.lang.Integer");
    	JDOMUtil.addChildText(pkElement, "columnName", "ID");
    	JDOMUtil.addChildText(pkElement, "autoInc", "TRUE");
    	return pkElement;
    }
    private Element makePersistenceInfo(DeploymentInfo.EJBJar ejbInfo, Element ddElement)
    throws AgoDeploymentException
    {
        // Returns null only when there are neither CMP beans nor relations. With relations only,
        // the bean list below is null and is left out.
        if (m_entityBeanCMPs.size() == 0 &&
            m_relations.size() == 0) return null;
        Element persistenceInfoElement = new Element("persistenceInfo");
        Element beansInfo = makeBeanPersistenceInfoList(ejbInfo);

        if (beansInfo != null)
        {
            persistenceInfoElement.addContent(beansInfo);
        }
        if (m_relations.size() != 0)
        {
            //
            // there are some relationships -- create the
            // relationsList element
            //
            Element relationsInfo = makeRelationsList();

            if (relationsInfo != null)
            {
                persistenceInfoElement.addContent(relationsInfo);
            }
        }
        return persistenceInfoElement;
    }
    /**
     * Each relation gets two relationRole elements. A many-to-many relation also gets a linkTable
     * before them, because role1Element is attached only after that block.
     */
    private Element makeRelationsList()
    throws AgoDeploymentException
    {
        Element relListElement = new Element("relationsList");
        int size = m_relations.size();

        for (int i = 0; i < size; i++)
        {
            PvRelationInfo relation = (PvRelationInfo) m_relations.get(i);
            Element relElement = new Element("relation");

            relListElement.addContent(relElement);

            //
            // add the relation roles
            //
            Element role1Element = new Element("relationRole");
            String name1 = relation.getBeanName(PvRelationInfo.FIRST_BEAN);
            String name2 = relation.getBeanName(PvRelationInfo.SECOND_BEAN);
            String CMRName1 = relation.getCMRFieldName(PvRelationInfo.FIRST_BEAN);
            String CMRName2 = relation.getCMRFieldName(PvRelationInfo.SECOND_BEAN);
            String CMRFieldName1 = relation.getDBFieldName(PvRelationInfo.FIRST_BEAN);
            String CMRFieldName2 = relation.getDBFieldName(PvRelationInfo.SECOND_BEAN);

            if (relation.isManyToMany())
            {
                //
                // many-to-many relations go through a link table; the
                // column names of the two roles are swapped.
                //
                String[] names = {CMRFieldName1, CMRFieldName2};
                // The link table is looked up with the DB field names in their original order,
                // before the swap below.
                String tableName = m_tableNameMap.getTableName(names);

                if (tableName == null)
                    throw new RuntimeException("unknown table: " + name1
                        + "_" + name2);
                cleanupTable(tableName);
                Element linkTableElement = new Element("linkTable");

                relElement.addContent(linkTableElement);
                JDOMUtil.addChildText(linkTableElement, "name", tableName);

                String fkName =
                    name1 + "_" + name2;
                // For many-to-many the column names are swapped, so with fields A_ID and B_ID the
                // first role gets B_ID and the second gets A_ID.
                String temp = CMRFieldName1;

                CMRFieldName1 = CMRFieldName2;
                CMRFieldName2 = temp;
            }
            relElement.addContent(role1Element);
            JDOMUtil.addChildText(role1Element, "beanName", name1);
            // cmrFieldName and columnNames are each written only when non-null, so a one-way
            // relation can have a role without them.
            if (CMRName1 != null)
            {
                JDOMUtil.addChildText(role1Element, "cmrFieldName", CMRName1);
            }
            if (CMRFieldName1 != null)
            {
                role1Element.addContent(makeArrayElement("columnNames", CMRFieldName1));
            }
            Element role2Element = new Element("relationRole");

            relElement.addContent(role2Element);
            JDOMUtil.addChildText(role2Element, "beanName", name2);
            if (CMRName2 != null)
            {
                JDOMUtil.addChildText(role2Element, "cmrFieldName", CMRName2);
            }
            if (CMRFieldName2 != null)
            {
                role2Element.addContent(makeArrayElement("columnNames", CMRFieldName2));
            }
        }
        return relListElement;
    }
    /**
     * Returns null when there is no IOR info. Otherwise the transport, AS and SAS sub-objects are
     * all dereferenced, and establishTrustInServer is filled from establishTrustInTarget.
     */
    private Element makeSecurityConfig(DeploymentInfo.Ejb ejb)
    throws AgoDeploymentException
    {
    	DeploymentInfo.IORInfo ior = ejb.ior;

    	if (ior == null) return null;
    	Element secConfig = new Element("iorSecurityConfig");
    	Element transaportConfig = new Element("transportConfig");

    	JDOMUtil.addChildText(transaportConfig, "integrity", ior.transportConfig.transportIntegrity);
    	JDOMUtil.addChildText(transaportConfig, "confidentiality", ior.transportConfig.transportConfidentiality);
    	JDOMUtil.addChildText(transaportConfig, "establishTrustInClient", ior.transportConfig.establishTrustInClient);
    	JDOMUtil.addChildText(transaportConfig, "establishTrustInServer", ior.transportConfig.establishTrustInTarget);
    	secConfig.addContent(transaportConfig);

    	Element asContext = new Element("asContext");

    	JDOMUtil.addChildText(asContext, "authMethod", ior.asContext.asAuthMethod);
    	JDOMUtil.addChildText(asContext, "realm", ior.asContext.asRealmName);
    	JDOMUtil.addChildText(asContext, "asContextRequired", ior.asContext.asRequired);
    	secConfig.addContent(asContext);

        Element sasContext = new Element("sasContext");

	JDOMUtil.addChildText(sasContext, "callerPropagation", ior.sasContext.sasCallerPropagation);
	secConfig.addContent(sasContext);

    	return secConfig;
    }
    /**
     * Same layout as the entity element but without CMP, finder or primary-key data.
     */
    private Element makeSessionElement(DeploymentInfo.Ejb ejb, Element bean)
    throws AgoDeploymentException
    {
    	Element sessionElement = new Element("session");

    	JDOMUtil.addChildText(sessionElement, "beanJNDIName", ejb.jndi);
    	JDOMUtil.addChildText(sessionElement, "beanLocalJNDIName", ejb.jndi);

    	Element secConfig = makeSecurityConfig(ejb);

    	if (secConfig != null)
    	{
    	    sessionElement.addContent(secConfig);
    	}

    	Element beanElement = makeBeanElement(ejb, bean);

    	sessionElement.addContent(beanElement);

    	return sessionElement;
    }
    /**
     * Unlike findBeanNode, this requires an enterprise-beans element. It records each entity bean
     * with persistence-type Container under its ejb-name, a later duplicate replacing an earlier
     * one.
     */
    private void parsePersistenceInfo(Element ddElement)
    {
        Element enterpriseBeans = ddElement.getChild("enterprise-beans");
        List beans = enterpriseBeans.getChildren();
        int count = beans.size();

        for (int i = 0; i < count; ++i)
        {
            Element bean = (Element)beans.get(i);
            String name = bean.getChildText("ejb-name");
            String strBeanType = bean.getName();
            String persistType = bean.getChildText("persistence-type");

            if (strBeanType.equals("entity") &&
                "Container".equals(persistType))
            {
                // The primary key field is trimmed and null when absent; the CMP names below are
                // trimmed too.
                String pk = bean.getChildTextTrim("primkey-field");
                PvEntityBeanInfo info = new PvEntityBeanInfo(name, pk);

                List cmps = bean.getChildren("cmp-field");
                int size = cmps.size();

                for (int j = 0; j < size; j++)
                {
                    Element cmp = (Element)cmps.get(j);
                    String cmpName = cmp.getChildTextTrim("field-name");

                    info.addCMP(cmpName);
                }
                m_entityBeanCMPs.put(name, info);
            }
        }
        //
        // then the <relationships> section
        //
        parseRelationships(ddElement);
    }

    private void parseRelationships(Element ddElement)
    {
        Element relationships = ddElement.getChild("relationships");

        // Without a relationships element, m_relations stays as it is.
        if (relationships == null) return;
        List relations = relationships.getChildren("ejb-relation");
        for (int i = 0; i < relations.size(); i++)
        {
            Element ejbRelation = (Element)relations.get(i);
            PvRelationInfo relation =
                new PvRelationInfo(ejbRelation, m_entityBeanCMPs);

            m_relations.add(relation);
        }
    }
/**
 * Set the location of the temporary directory that is used
 * during processing.
 */
    public void setTempDir(File tempDir)
    {
        // Must be called before deploy, which writes the plan file into this directory.
        m_tempDir = tempDir;
    }
    /**
     * Removes one pair of double quotes only when the token both starts and ends with one, so "ID"
     * becomes ID.
     */
    private static String stripQuotes(String tok)
    {
        if (tok.startsWith("\"") && tok.endsWith("\""))
        {
            return tok.substring(1, tok.length() - 1);
        }
        return tok;
    }
}
