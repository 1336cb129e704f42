package com.syrorio.des.impl.deploy;

import com.syrorio.des.impl.codegen.AgoClassGenerator;
import com.syrorio.des.impl.codegen.AgoCompilerError;
import com.syrorio.des.impl.dom.XMLToMetaDataParser;
import com.syrorio.des.impl.jarconverter.JarConverter;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoHTTPStatusException;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.ContentType;
import com.syrorio.rt.util.DeploymentVersion;
import com.syrorio.rt.util.MDHelper;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rt.util.MetaDataTypeEnumeration;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.rtsutil.PvIdentifierManager;
import com.syrorio.shr.jspcompiler.JSPCUtil;
import com.syrorio.shr.jspcompiler.JSPCompilerBase;
import com.syrorio.shr.jspcompiler.JspLineNumberUtil;
import com.syrorio.shr.resourceloader.AgiResourceRetriever;
import com.syrorio.shr.resourceloader.JarResourceRetriever;
import com.syrorio.shr.resourceloader.MultiSrcResourceRetriever;
import com.syrorio.shr.resourceloader.PvClassLoader;
import com.syrorio.shr.resourceloader.PvResourceRetrieverCache;
import com.syrorio.shr.resourceloader.ResourceNotFoundException;
import com.syrorio.shr.util.Archive;
import com.syrorio.shr.util.CompileCache;
import com.syrorio.shr.util.FileUtil;
import com.syrorio.shr.util.JarDuplicateEntryException;
import com.syrorio.shr.util.JarUtil;
import com.syrorio.shr.util.ListFilter;
import com.syrorio.shr.util.PathHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handle the actual process of deploying a WAR file on the server
 */
public class WARDeplHelper extends DeplHelper {

    /**
     * Both the source writer and cgen.setEncoding use this charset, so generated sources are
     * written and compiled in the same encoding.
     */
    static final String JAVA_SOURCE_CHARSET = "UTF8";
    private String m_libJarsPrefix;
    private String m_libJarsSuffix;
    private String m_contentsJarName;
    private String m_classesJarName;
    private String m_contentsQDJarName;
    private String m_classesQDJarName;
    private String[] m_roleMapList;
    private ArrayList m_excludedBeanRefClasses;
    private ArrayList m_excludedJars;
    private String m_parentName;
    private HashMap m_jspToClassNames = new HashMap();

    final String kCLASSPATH = "CLASSPATH";
    private static final String JSP_PACKAGE_NAME = "com.syrorio.gen.jsp";

    /**
     * Constructor
     * 
     * @param sourceWARName
     * @param deplPlanMeta
     * @param webbaseURL
     */
    public WARDeplHelper(String sourceWARName, MetaData deplPlanMeta, URL webbaseURL) {
        super(sourceWARName, deplPlanMeta, webbaseURL);
    }

    /**
     * Add shared Web application context initialization parameters defined for
     * the entire application
     * 
     * @throws AgoException
     */
    private void addContextParams() throws AgoException
    {
        String[] contextList = getContextList();
        m_runMeta.setValue("WarContextInitParams", contextList);
    }

    /**
     * Add references to EJB beans, which are used globally for this WAR
     */
    private void addEJBRefs() {
        MetaData ejbRefPlanMeta = m_deplPlanMeta.findChild("beanReferenceList", null, null);
        HashMap ejbRefPlanMap = getMap(ejbRefPlanMeta, "beanReference", "name", "beanLink");
        MetaDataTypeEnumeration enumeration = getEnum(m_descMeta, "ejb-ref");
        // The EJBRefs container is created only when the descriptor has at least one ejb-ref.
        if(!enumeration.hasMoreElements())
            return;
        MetaData refListMeta = m_runMeta.getTypedMetaData("EJBRefs", true);
        MetaData ejbRefMeta, ejbRefRunMeta;
        String name, link;
        while(enumeration.hasMoreElements()) {
            ejbRefMeta = (MetaData)enumeration.nextElement();
            ejbRefRunMeta = refListMeta.addChild();
            ejbRefRunMeta.setType("EJBRef");
            name = getValue(ejbRefMeta, "ejb-ref-name");
            ejbRefRunMeta.setValue("Name", name);
            // A non-empty link from the plan overrides ejb-link from the descriptor.
            link = (String)ejbRefPlanMap.get(name);
            if(Misc.emptyString(link))
                link = getValue(ejbRefMeta, "ejb-link");
            ejbRefRunMeta.setValue("EJBLink", link);
        }
    }

    /**
     * Add environment entries associated with this WAR that are used during
     * application lookup
     */
    private void addEnvEntries() {
        MetaData envEntryPlanMeta = m_deplPlanMeta.findChild("environmentList", null, null);
        HashMap envEntryPlanMap = getMap(envEntryPlanMeta, "environmentEntry", "name", "value");
        MetaDataTypeEnumeration enumeration = getEnum(m_descMeta, "env-entry");
        // The EJBEnvironment container is created only when the descriptor has at least one
        // env-entry.
        if(!enumeration.hasMoreElements())
            return;
        MetaData envListMeta = m_runMeta.getTypedMetaData("EJBEnvironment", true);
        MetaData envEntryMeta, envEntryRunMeta;
        String name, value;
        while(enumeration.hasMoreElements()) {
            envEntryMeta = (MetaData)enumeration.nextElement();
            envEntryRunMeta = envListMeta.addChild();
            envEntryRunMeta.setType("EJBEnvEntry");
            name = getValue(envEntryMeta, "env-entry-name");
            envEntryRunMeta.setValue("Name", name);
            envEntryRunMeta.setValue("Type", getValue(envEntryMeta, "env-entry-type"));
            // A non-empty value from the plan overrides env-entry-value from the descriptor.
            value = (String)envEntryPlanMap.get(name);
            if(Misc.emptyString(value))
                value = getValue(envEntryMeta, "env-entry-value");
            envEntryRunMeta.setValue("Value", value);
        }
    }

    /**
     * Update the MetaData object holding the information collected from the
     * deployment descriptor with information we know about the error pages
     * associated with the entire WAR
     */
    private void addErrorPages() {
        MetaDataTypeEnumeration enumeration = getEnum(m_descMeta, "error-page");
        MetaData errorPageMeta, errorPageRunMeta;
        while(enumeration.hasMoreElements()) {
            errorPageMeta = (MetaData)enumeration.nextElement();
            errorPageRunMeta = m_runMeta.addChild();
            errorPageRunMeta.setType("WarErrorPage");
            errorPageRunMeta.setValue("WarErrorCode", getValue(errorPageMeta, "error-code"));
            errorPageRunMeta.setValue("WarExceptionType", getValue(errorPageMeta, "exception-type"));
            errorPageRunMeta.setValue("WarLocation", getValue(errorPageMeta, "location"));
        }
    }

    private String addExtension(String name, String ext)
    {
        // An extension is appended only when the name has none, and null is returned unchanged.
        // Example: 'index' with '.jsp' gives 'index.jsp', while 'page.html' stays as it is.
        if(name != null && StringMisc.getExtension(name) == null) {
            name = name + ext;
        }
        return name;
    }

    /**
     * Add filter mapping to servlet or URL pattern association which exists for
     * the given filter
     *
     * @throws AgoException if the deployment descriptor mappings are invalid
     */
    private void addFilterMapping() throws AgoException {
        String[] filterUrlMappingList = getFilterUrlMappingList();
        m_runMeta.setValue("WarFilterURLMapping", filterUrlMappingList);
        String[] filterServletMappingList = getFilterServletMappingList();
        m_runMeta.setValue("WarFilterServletMapping", filterServletMappingList);
    }

    /**
     * Add filter information to a WAR installation
     * 
     * @throws AgoException if the deployment descriptor filter definition
     *         is invalid
     */
    private void addFilters() throws AgoException
    {
        MetaDataTypeEnumeration filtersDescEnum = getEnum(m_descMeta, "filter");
        MetaData filtersListMeta = m_deplPlanMeta.findChild("filtersList", null, null);
        HashMap filtersDeplMap = null;
        filtersDeplMap = getMap(filtersListMeta, "filter", "filterName", null);
        while(filtersDescEnum.hasMoreElements()) {
            MetaData filterDescMeta = (MetaData)filtersDescEnum.nextElement();
            String filterName = getValue(filterDescMeta, "filter-name");
            String className = getValue(filterDescMeta, "filter-class");
            // filter-class is required, and the first filter without one throws.
            if(Misc.emptyString(className))
                throw new AgoException("No filter-class specified for filter '" + filterName + "' in WAR '" + m_archiveName + "'");
            MetaData filterRunMeta = m_runMeta.addChild();
            filterRunMeta.setType("WarFilter");
            filterRunMeta.setValue("Name", filterName);
            filterRunMeta.setValue("WarFilterClass", className);
            String[] initParamsList = getInitParamList(filterName, filterDescMeta, filtersDeplMap);
            filterRunMeta.setValue("WarFilterInitParams", initParamsList);
        }
    }

    /**
     * Add the JSP to Java class location mapping information to the current
     * WAR MetaData object
     * 
     * @param runMeta MetaData tree representing the deployed object
     * @param jspToClassNames HashMap mapping JSP names to java class names
     */
    public static void addJSPToClassMap(MetaData runMeta, HashMap jspToClassNames) {
        // Remove the current list, so only mappings for the current compile
        // are stored
        runMeta.deleteProperty("WarJspStructureMapping");
        // update the existing mappings with the additions in the list
        updateJSPToClassMap(runMeta, jspToClassNames);
    }

    /**
     * Add information about a list of listeners to this Web Application
     * <P>
     * An ApplicationListener is notified of important events that relate to the
     * overall web application, such as its creation, addition of a session or a
     * servlet context or the setting of an attribute on one of these contexts
     */
    private void addListenerList() {
        String[] listenerList = getListenerList();
        m_runMeta.setValue("WarListenerList", listenerList);
    }

    /**
     * Add mime type mappings information to a WAR installation
     *
     * @throws AgoException if the deployment descriptor mappings are invalid
     */
    private void addMimeMapping() throws AgoException {
        String[] mimeMappingList = getMimeMappingList();
        m_runMeta.setValue("WarMimeMapping", mimeMappingList);
    }

    /**
     * Add resource files modified within a WAR archive to the jar archive.
     *
     * @param jar archive to hold modified resource files
     * @param modifiedResNames list of modified files' names
     * @param modifiedRetriever resource retriever for modified files
     * @return number of files added
     */
    private int addModifiedFiles(Archive jar, List modifiedResNames, AgiResourceRetriever modifiedRetriever, String startFrom, String path,
            String pattern) throws JarDuplicateEntryException, ClassNotFoundException, Exception {
        // Returns only the number of entries this call added, even when the archive already held
        // some.
        int count = jar.size();
        jar.add(modifiedRetriever, modifiedResNames, startFrom, path, pattern, false);
        return jar.size() - count;
    }

    /**
     * Add information about a list of resources referenced by this WAR
     */
    private void addResourceRefs() throws AgoException {
        MetaData refRefPlanMeta = m_deplPlanMeta.findChild("resourceReferenceList", null, null);
        HashMap resRefPlanMap = getMap(refRefPlanMeta, "resourceReference", "name", null);
        MetaDataTypeEnumeration enumeration = getEnum(m_descMeta, "resource-ref");
        if(!enumeration.hasMoreElements())
            return;
        MetaData resRefEntryMeta, resRefEntryRunMeta, resRefPlanMeta, resRefMeta;
        String[] mailProps;
        String resRefName, resRefType, authType, jndiName, dataSource, url;
        resRefMeta = m_runMeta.getTypedMetaData("J2EEResRefs", true);
        while(enumeration.hasMoreElements()) {
            resRefName = null;
            resRefEntryMeta = (MetaData)enumeration.nextElement();
            resRefEntryRunMeta = resRefMeta.addChild();
            resRefEntryRunMeta.setType("J2EEResRef");
            resRefEntryRunMeta.setValue("Name", resRefName = getValue(resRefEntryMeta, "res-ref-name"));
            resRefType = getValue(resRefEntryMeta, "res-type");
            resRefEntryRunMeta.setValue("Type", resRefType);
            authType = getValue(resRefEntryMeta, "res-auth");
            Integer value = null;
            // res-auth is matched case-insensitively. SERVLET is stored as 1, CONTAINER as 0 and a
            // missing value as null; anything else throws.
            if(authType != null) {
                int intVal = -1;
                if(authType.equalsIgnoreCase("SERVLET"))
                    intVal = 1;
                else if(authType.equalsIgnoreCase("CONTAINER"))
                    intVal = 0;
                else {
                    throw new AgoException("Error: resource reference '" + resRefName + "' in WAR '" + m_archiveName + "'" + " has invalid auth-type '" + authType
                            + "'");
                }
                value = new Integer(intVal);
            }
            resRefEntryRunMeta.setValue("J2EEResAuth", value);
            // Every resource reference must have a plan entry, whatever its type.
            resRefPlanMeta = (MetaData)resRefPlanMap.get(resRefName);
            if(resRefPlanMeta == null)
                throw new AgoException("Error: unmapped resource reference '" + resRefName + "' in WAR '" + m_archiveName + "'");
            // Each supported type copies its own plan setting and moves on to the next reference.
            // A type not listed below is rejected.
            if("javax.mail.Session".equals(resRefType)) {
                mailProps = resRefPlanMeta.getStringArrayValue("mailRefProperties");
                resRefEntryRunMeta.setValue("J2EEResMailProps", mailProps);
                continue;
            }
            if("javax.sql.DataSource".equals(resRefType)) {
                dataSource = resRefPlanMeta.getStringValue("dataSource");
                resRefEntryRunMeta.setValue("DataSource", dataSource);
                continue;
            }
            if("javax.jms.QueueConnectionFactory".equals(resRefType) || "javax.jms.TopicConnectionFactory".equals(resRefType)) {
                jndiName = resRefPlanMeta.getStringValue("resourceJNDIName");
                resRefEntryRunMeta.setValue("jndi-name", jndiName);
                continue;
            }
            if("java.net.URL".equals(resRefType)) {
                url = resRefPlanMeta.getStringValue("resourceURL");
                // The plan key resourceURL is preferred, and URL is the fallback.
                if(url == null)
                    url = resRefPlanMeta.getStringValue("URL");
                resRefEntryRunMeta.setValue("URL", url);
            } else {
                throw new AgoException("Error: resource reference '" + resRefName + "' in WAR '" + m_archiveName + "'" + " has invalid type '" + resRefType + "'");
            }
        }
    }

    /**
     * Update the WAR MetaData object with role information for this WAR
     * <P>
     * This will be used both in determining permissions on programmatic access
     * to these roles and in determining roles that are allowed by the
     * container for this WAR
     * 
     * @throws AgoException
     */
    private void addRoles() throws AgoException
    {
        MetaData rolesPlanMeta = m_deplPlanMeta.findChild("roleMap", null, null);
        // Kept in a field because addServlets passes it to getRoleRefList, so addRoles must run
        // before addServlets.
        m_roleMapList = getRoleList(rolesPlanMeta);
        if(m_roleMapList == null || m_roleMapList.length == 0)
            return; 
        // m_roleMapList holds role and group pairs, and the even slots are the role names.
        // Example: {admin, grpA, user, grpB} gives roleList {admin, user}.
        String[] roleList = new String[m_roleMapList.length / 2];
        int count = roleList.length;
        for (int i = 0;  i < count;  i++)
        {
            roleList[i] = m_roleMapList[i*2];
        }

        MetaData metadata = new MetaData("RoleMappingList");
        m_runMeta.addChild(metadata);
        for (int i = 0;  i < m_roleMapList.length;  i += 2)
        {
            MetaData md = new MetaData("RoleMapping");
            md.setValue("Name", m_roleMapList[ i ]);
            // Each role gets exactly one principal, the group paired with it.
            String[] principals = { m_roleMapList[ i + 1 ] };
            md.setValue("Principals", principals);
            metadata.addChild(md);
        }
        m_runMeta.setValue("WarGlobalRoleNames", roleList);
    }

    /**
     * Update the WAR MetaData object with information collected about security
     * constraints which exist for this WAR
     * <P>
     * SecurityConstraint: information about what access methods are protected
     * by what roles
     * 
     * @throws AgoException
     */
    private void addSecurityConstraints() throws AgoException
    {
        MetaDataTypeEnumeration enumeration = getEnum(m_descMeta, "security-constraint");
        MetaData securityConstraint, securityConstraintRunMeta, userConstraintMeta, authConstraintMeta;
        String[] authConstraintRoleNames;
        while(enumeration.hasMoreElements()) {
            securityConstraint = (MetaData)enumeration.nextElement();
            securityConstraintRunMeta = m_runMeta.addChild();
            securityConstraintRunMeta.setType("WarSecurityConstraint");
            userConstraintMeta = securityConstraint.findChild("user-data-constraint", null, null);
            if(userConstraintMeta != null)
                securityConstraintRunMeta.setValue("WarTransportGurarantee", getValue(userConstraintMeta, "transport-guarantee"));
            authConstraintMeta = securityConstraint.findChild("auth-constraint", null, null);
            // Role names in an auth-constraint must all be declared as security-role; they are
            // checked before being stored.
            if(authConstraintMeta != null) {
                authConstraintRoleNames = getValueList(authConstraintMeta, "role-name");
                validateRoleNames(authConstraintRoleNames);
                securityConstraintRunMeta.setValue("WarSecurityRoleNames", authConstraintRoleNames);
            }
            addWebResourceCollections(securityConstraint, securityConstraintRunMeta);
        }
    }

    /**
     * Add mappings between the servlets and the associated URL patterns
     *
     * @throws AgoException if the servlet mappings are invalid
     */
    private void addServletMapping() throws AgoException {
        String[] servletMappingList = getServletMappingList();
        m_runMeta.setValue("WarServletMapping", servletMappingList);
    }

    /**
     * Add information about a number of servlets within a WAR file to the MetaData object
     * supplied
     * 
     * @throws AgoException if the deployment descriptor servlet definition is
     *         invalid
     */
    private void addServlets() throws AgoException
    {
        MetaDataTypeEnumeration servletsDescEnum = getEnum(m_descMeta, "servlet");
        MetaData servletsListMeta = m_deplPlanMeta.findChild("servletsList", null, null);
        HashMap servletsDeplMap = null;
        servletsDeplMap = getMap(servletsListMeta, "servlet", "servletName", null);
        MetaData servletDescMeta, servletRunMeta;
        String[] initParamsList, roleRefList;
        String servletName, className, jspFileName;
        while(servletsDescEnum.hasMoreElements()) {
            servletDescMeta = (MetaData)servletsDescEnum.nextElement();
            servletName = getValue(servletDescMeta, "servlet-name");
            className = getValue(servletDescMeta, "servlet-class");
            // A servlet needs either servlet-class or jsp-file; servlet-class wins when both are
            // present.
            if(Misc.emptyString(className)) {
                jspFileName = getValue(servletDescMeta, "jsp-file");
                if(Misc.emptyString(jspFileName))
                    throw new AgoException("No servlet-class or jsp-file specified for servlet '" + servletName + "' in WAR '" + m_archiveName + "'");
                // The class comes from the mapping built by compileJsps. If that JSP was not
                // compiled in this run, the lookup gives null and WarServletClass is stored as
                // null.
                className = (String)m_jspToClassNames.get(jspFileName);
            }
            servletRunMeta = m_runMeta.addChild();
            servletRunMeta.setType("WarServlet");
            servletRunMeta.setValue("Name", servletName);
            servletRunMeta.setValue("WarServletClass", className);
            servletRunMeta.setValue("WarLoadOnStartup", getValue(servletDescMeta, "load-on-startup"));
            initParamsList = getInitParamList(servletName, servletDescMeta, servletsDeplMap);
            servletRunMeta.setValue("WarServletInitParams", initParamsList);
            roleRefList = getRoleRefList(servletDescMeta, m_roleMapList);
            servletRunMeta.setValue("WarSecurityRoleRefs", roleRefList);
        }
    }

    /**
     * Add the tag libraries used in the WEB application to the Web Archive
     * information
     *<P>
     * This consists of the taglib-uri to taglib-location[the tld file] mapping
     */
    private void addTaglibMapping() {
        Map taglibMapping = getTldMapping(m_descMeta);      
        Set entrySet = taglibMapping.entrySet();
        Map.Entry entry;
        Iterator entries = entrySet.iterator();
        // Holds uri and location pairs, so the length is twice the number of mappings, in HashMap
        // order.
        String[] taglibMappingList = new String[entrySet.size() * 2];
        int i = 0;
        while(entries.hasNext()) {
            entry = (Map.Entry)entries.next();
            taglibMappingList[i++] = (String)entry.getKey();
            taglibMappingList[i++] = (String)entry.getValue();
        }
        m_runMeta.setValue("WarTaglibMapping", taglibMappingList);
    }

    /**
     * Add specified "global" Jars that this WAR requires to the list of URLs
     * for this WAR
     * 
     * @throws AgoException
     * @throws IOException
     * @throws MalformedURLException
     * @throws FileNotFoundException
     * @throws MalformedMetaDataException
     */
    private void addUsedJars(ArrayList jarsDirs, URL webbaseURL) throws FileNotFoundException, AgoException, MalformedURLException, MalformedMetaDataException,
            IOException {
        String[] usedJars = m_deplPlanMeta.getStringArrayValue("UsesJars");
        if(usedJars != null) {
            int count = usedJars.length;
            for(int i = 0; i < count; ++i) {
                JarResourceRetriever retriever = PvResourceRetrieverCache.getJarResourceRetriever(usedJars[i], null, webbaseURL);
                // A used jar with no retriever is skipped rather than failing.
                if(retriever != null) {
                    jarsDirs.add(retriever.getLocalFile());
                }
            }
        }
    }

    /**
     * Add web resource collections which are associated with the given security
     * constraint and are also associated with this WAR
     * <P>
     * WebResourceCollection - the information defining security constraints as
     * represented in the web.xml file
     * <P>
     * Will add the data gathered to a supplied metadata tree
     */
    private void addWebResourceCollections(MetaData securityConstraintDescMeta, MetaData securityConstraintRunMeta) {
        MetaDataTypeEnumeration enumeration = getEnum(securityConstraintDescMeta, "web-resource-collection");
        MetaData webResourceEntryDescMeta, webResourceEntryRunMeta;
        while(enumeration.hasMoreElements()) {
            webResourceEntryDescMeta = (MetaData)enumeration.nextElement();
            webResourceEntryRunMeta = securityConstraintRunMeta.addChild();
            webResourceEntryRunMeta.setType("WarWebRsrcCollection");
            webResourceEntryRunMeta.setValue("Name", getValue(webResourceEntryDescMeta, "web-resource-name"));
            webResourceEntryRunMeta.setValue("WarURLPatterns", getValueList(webResourceEntryDescMeta, "url-pattern"));
            webResourceEntryRunMeta.setValue("WarHTTPMethods", getValueList(webResourceEntryDescMeta, "http-method"));
        }
    }

    /**
     * Add the Welcome files information associated with this WAR
     */
    private void addWelcomeFileList() {
        String[] welcomeFileList = getWelcomeFileList();
        m_runMeta.setValue("WarWelcomeFileList", welcomeFileList);
    }

    /**
     * Compile a JSP on the server.
     * 
     * @param sourcesDir directory for the generated java sources
     * @param jspFileName JSP file name
     * @return 0 if there were no errors, and a non-zero error code in case of
     *         errors
     * @exception Exception upon errors
     */
    private int compileJSP(File sourcesDir, ClassLoader codegenLoader, AgoClassGenerator cgen, String compileClasspath, String classesDir, String jspFileName,
            boolean ignoreErrors) throws Exception {
        debugMessage(Misc.getIndent(1) + jspFileName, VERBOSE_MEDIUM);

        // Find the class for this JSP and put it into the list.
        String jspBaseFileName = jspToBaseJavaName(jspFileName);
        String javaClassName = JSP_PACKAGE_NAME + '.' + jspBaseFileName;
        // The mapping is recorded before any compile step, so a JSP that fails still maps to its
        // class name. With ignoreErrors the error servlet is compiled under that same name, so the
        // mapping stays usable.
        m_jspToClassNames.put(jspFileName, javaClassName);

        // The map key above keeps the name as passed in, which is how addServlets looks up
        // jsp-file servlets. Only the file path below drops the leading '/', so it resolves under
        // the exploded root.
        if(jspFileName.charAt(0) == '/')
            jspFileName = jspFileName.substring(1);
        InputStream jspStream = codegenLoader.getResourceAsStream(jspFileName);
        if(jspStream != null)
            jspStream.close();

        // This is the same directory createTempDir builds, so the JSP is read from the WAR that
        // readWARJar exploded; that must have run first.
        String baseName = getBaseName(true);
        String rootDir = m_compileCache.getTempDirectory() + baseName;
        File fTmp = new File(rootDir, jspFileName);

        System.out.println("Compiling " + jspFileName + "...");

        // now compile the jsp into a java file
        int resultCode = 0;
        String errorStr = null;

        JSPCompilerBase jspCompiler = null;
        try {
            // A failure here sets resultCode to 1 and skips the whole generation block below. No
            // error servlet is produced in that case, even when ignoreErrors is set.
            jspCompiler = JSPCUtil.createJSPCompiler(new File(rootDir), codegenLoader, null);
        } catch(Exception ex) {
            resultCode = 1;
            ex.printStackTrace(); 
            m_display.displayError(ex.getMessage());
            errorStr = ex.getMessage();
        }

        if(resultCode == 0) {
            // Get a writer on the java class in the target sources directory
            File javaSrcFile = new File(sourcesDir, jspBaseFileName + ".java");
            String javaSrc = javaSrcFile.getCanonicalPath();
            File sourceDir = javaSrcFile.getParentFile();
            sourceDir.mkdirs();
            PrintWriter javaSrcWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(javaSrcFile),
                    JAVA_SOURCE_CHARSET)));

            // The context class loader is switched to the codegen loader only for the compile
            // call. It is restored in finally, so the calling thread keeps its own loader even
            // when compile throws.
            ClassLoader savedClassLoader = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(codegenLoader);
                jspCompiler.compile(javaSrcWriter, jspBaseFileName, fTmp);
            } catch(Exception ex) {
                resultCode = 1;
                ex.printStackTrace();
                m_display.displayError(ex.getMessage());
            } finally {
                Thread.currentThread().setContextClassLoader(savedClassLoader);
            }

            StringBuffer report = new StringBuffer();
            // if the java source was generated successfully, compile it
            if(resultCode == 0) {
                resultCode = compileServlet(javaSrc, compileClasspath, classesDir, cgen, report);
                // errorStr holds only this compile's report, which the error servlet below embeds.
                errorStr = report.toString();
            }
            if(resultCode != 0) {
                m_display.displayError(errorStr);
                // With ignoreErrors, the same .java file is overwritten with an error servlet
                // carrying errorStr. It is compiled under the same class name, so the mapping made
                // above still names a class.
                if (ignoreErrors) {
                    // resultcode is non zero and error should be ignored
                    // so create the .java for a servlet that returns error message as html
                    PrintWriter javaErrorSrcWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(javaSrcFile),
                            JAVA_SOURCE_CHARSET)));
                    GenErrorServlet errorServlet = new GenErrorServlet(jspFileName, m_archiveName, javaClassName, errorStr);
                    try {
                        errorServlet.toPrintWriter(javaErrorSrcWriter);
                    } finally {
                        javaErrorSrcWriter.close();
                    }
                    // If the error servlet itself fails to compile, its report replaces errorStr
                    // and the non-zero code is returned.
                    resultCode = compileServlet(javaSrc, compileClasspath, classesDir, cgen, report);
                    if(resultCode != 0) {
                        errorStr = report.toString();
                        m_display.displayError(errorStr);
                    }
                }
            }
            // Any failure that remains, including a failed error servlet, deletes the source file,
            // so no broken .java is left in the sources directory.
            if(resultCode != 0) {
                javaSrcFile.delete();
            }
        }

        return resultCode;
    }

    /**
     * Compile a java file.
     * <P>
     * Compiler errors are written to the report, together with the matching
     * JSP source line numbers.
     * 
     * @param javaSourceFile the name of the java file to compile
     * @return 0 if there were no errors, -1 otherwise
     * @exception Exception
     */
    private int compileJavaFile(String classpath, String classesDir, String javaSourceFile, AgoClassGenerator cgen, StringBuffer report) throws Exception {

        File javaFile = new File(javaSourceFile);

        File[] sources = { javaFile };
        AgoCompilerError[] errs = cgen.compileJavaFiles(sources, classpath, classesDir, AgoClassGenerator.COMPILE_TESTDEBUG);
        report.delete(0, report.length());
        if(errs != null) {
            String[] jspLines = null;
            // errs and javaLines share indexes, so jspLines[i] is the JSP line for errs[i].
            int[] javaLines = new int[errs.length];
            for(int i = 0; i < errs.length; ++i) {
                javaLines[i] = new Integer(errs[i].m_line).intValue();
            }
            jspLines = JspLineNumberUtil.getJspSourceLineNumbers(javaFile, javaLines);
            int count = errs.length;
            for(int i = 0; i < count; ++i) {
                report.append("Error: " + errs[i].m_faultyJavaFileName + ".java(" + errs[i].m_line + ") " + errs[i].m_errorMessage + " -> " + jspLines[i] + "\n");
            }
        }
        // Any compiler error gives -1, whatever their number; the details are only in report.
        return errs == null ? 0 : -1;
    }

    /**
     * Compile the JSP files
     * 
     * @param localRootDir directory into which files will be unzipped
     * @param jspFiles list of jsp files
     * @param retriever resource retriever
     * @param webbaseURL server base URL
     * @param ignoreErrors True if jsp compile errors should be ignored
     * @return 0 if no errors found
     * @throws Exception
     */
    int compileJspResources(File localRootDir, List jspFiles, AgiResourceRetriever retriever, URL webbaseURL, boolean ignoreErrors) throws Exception {
        outputMessage(m_ic.getString(63), VERBOSE_LOW);
        // The exploded root doubles as the classes directory. Compiled JSP classes therefore land
        // beside the web content and are packed by the "root directory" step in uploadServerJars.
        int result = compileJsps(localRootDir, localRootDir.toString(), jspFiles, retriever, webbaseURL, ignoreErrors);
        outputMessage(m_ic.getString(75), VERBOSE_LOW);
        return(result);
    }

    /**
     * Compile the given set of JSP files, optionally continuing when a compile
     * error occurs.
     * 
     * @param localRootDir
     *            exploded WAR directory
     * @param classesDir
     *            directory in which compiled class files will be added
     * @param jspFiles
     *            list of jsp files
     * @param retriever
     *            for resources in the exploded WAR directory
     * @param ignoreErrors
     *            true if jsp compile errors should be ignored
     * @return 0 if there were no errors, and a non-zero error code otherwise
     * @throws Exception
     *             if errors compiling the JSPs
     */
    private int compileJsps(File localRootDir, String classesDir, List jspFiles, AgiResourceRetriever retriever, URL webbaseURL, boolean ignoreErrors)
            throws Exception {
        int size = jspFiles.size();
        int result = 0;
        // Cleared on every run so the map holds only the JSPs of this compile; addJSPToClassMap
        // and addServlets rely on that.
        m_jspToClassNames.clear();

        // An empty list skips all loader and classpath setup and returns 0.
        if(size > 0) {
            // Create the classpath and class loader for JSP code generation
            AgoClassGenerator cgen = new AgoClassGenerator(m_compileCache);
            cgen.setEncoding(JAVA_SOURCE_CHARSET);

            // Two classpaths are built. The code generation one leaves out system libraries and
            // backs the class loader; the compile one includes them for compiling the generated
            // sources.
            String codegenClasspath = getCompileClasspath(localRootDir, webbaseURL, false);
            PvClassLoader loader = getCompileClassloader(codegenClasspath, retriever, webbaseURL);

            // Create the rest of the classpath for compiling JSPs
            String compileClasspath = getCompileClasspath(localRootDir, webbaseURL, true);
            // Used jars are added to the loader and appended to both classpaths, so code
            // generation and compilation see the same jars.
            String[] usedJars = m_deplPlanMeta.getStringArrayValue("UsesJars");
            if(usedJars != null) {
                MultiSrcResourceRetriever usesJarsRet = PvResourceRetrieverCache.getMultiSrcResourceRetriever(null,null,webbaseURL,usedJars,true);
                loader.addRetriever(usesJarsRet);
                // Add the used jars to both classpaths
                String[] names = usesJarsRet.getRetrieverRelativeNames(null);
                if(! Misc.isEmpty(names)) {
                    compileClasspath = compileClasspath + File.pathSeparator + StringMisc.join(names, File.pathSeparator);
                    codegenClasspath = codegenClasspath + File.pathSeparator + StringMisc.join(names, File.pathSeparator);
                }
            }

            debugMessage("ignoreErrors for JSP compile: " + ignoreErrors, VERBOSE_HIGH);
            debugMessage("classpath for JSP codegen:\n[" + codegenClasspath + "]", VERBOSE_HIGH);
            debugMessage("classpath for JSP compile:\n[" + compileClasspath + "]", VERBOSE_HIGH);

            outputMessage(m_ic.getString(75), VERBOSE_LOW);
            File sourcesDir = getJspSourcesDir(localRootDir, m_compileCache);

            for(int ndx = 0; ndx < size; ++ndx) {
                String jspName = (String)jspFiles.get(ndx);
                int compileResult = compileJSP(sourcesDir, loader, cgen, compileClasspath, classesDir, jspName, ignoreErrors);
                // Without ignoreErrors the first failure ends the loop and is returned. With it,
                // every JSP is tried and the first non-zero code is kept; for example, results 0,
                // 1, -1 give 1.
                if(compileResult != 0) {
                    if(!ignoreErrors) {
                        return compileResult;
                    }
                    if(result == 0) {
                        // save the first error code and continue compiling
                        result = compileResult;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Compile a servlet source on the server.
     * 
     * @param javaSource the name of the Java source file to compile.
     * @return an error code, 0 if compilation was successful, non-zero
     * otherwise
     * @exception Exception an exception is thrown when there was an error
     * running Java compiler
     */
    private int compileServlet(String javaSource, String classpath, String classesDir, AgoClassGenerator cgen, StringBuffer report) throws Exception {

        // The report is cleared here and again in compileJavaFile, so it never carries text from
        // an earlier JSP or from the failed first attempt.
        report.delete(0, report.length());
        return compileJavaFile(classpath, classesDir, javaSource, cgen, report);
    }

    /**
     * Builds m_runMeta from the plan and the descriptor. compileJsps must have run before this,
     * since both the JSP mapping and the classes of jsp-file servlets come from m_jspToClassNames.
     */
    protected void createDeployedObject() throws AgoException {
        setDeployedObject(new MetaData());
        m_deplObjMeta.setType("WarFile");

        m_deplPlanMeta.copyValue("isEnabled", m_runMeta, "EJBActiveRequested");
        MDHelper.setMetaDataVersion(m_runMeta, JarConverter.CURRENT_VERSION);
        DeploymentVersion.setDeploymentVersion(m_runMeta, "40EAR12");
        m_runMeta.setValue("Name", m_deployedObjectName);
        m_runMeta.setValue("DeploymentPath", m_deployedObjectName);
        if(m_parentName != null)
            m_runMeta.setValue("J2EEParentName", m_parentName);
        m_deplPlanMeta.copyValue("deployToFilesystem", m_runMeta, "WarDeployToFilesystem");

        ArrayList additionalJars = new ArrayList();
        Misc.addArrayElementsToList(additionalJars, m_deplPlanMeta.getStringArrayValue("usesJars"), true);
        try {
            updateUsesJars(m_deplPlanMeta, m_runMeta, null, m_webbaseURL, additionalJars, m_excludedJars, getManifestClassPathList(m_archive));
        } catch(Exception e) {
            throw new AgoException(e, null);
        }

        String[] urls = m_deplPlanMeta.getStringArrayValue("urls");
        // The plan key 'urls' wins; 'URL' is read only when it is absent.
        if(urls == null)
            urls = m_deplPlanMeta.getStringArrayValue("URL");
        m_runMeta.setValue("URL", urls);

        m_runMeta.setValue("WarDistributable", getValue(m_descMeta, "distributable"));
        // A session timeout in the plan overrides the descriptor's session-config, and nothing is
        // stored when both are empty.
        String sessionTimeout = m_deplPlanMeta.getStringValue("sessionTimeout", null);
        if(Misc.emptyString(sessionTimeout)) {
            MetaData sessionConfigMeta = m_descMeta.findChild("session-config", null, null);
            if(sessionConfigMeta != null)
                sessionTimeout = getValue(sessionConfigMeta, "session-timeout");
        }
        if(! Misc.emptyString(sessionTimeout))
            m_runMeta.setValue("WarSessionTimeout", sessionTimeout);
        MetaData loginConfigMeta = m_descMeta.findChild("login-config", null, null);
        if(loginConfigMeta != null) {
            m_runMeta.setValue("WarAuthMethod", getValue(loginConfigMeta, "auth-method"));
            m_runMeta.setValue("WarRealmName", getValue(loginConfigMeta, "realm-name"));
            MetaData formLoginConfigMeta = loginConfigMeta.findChild("form-login-config", null, null);
            if(formLoginConfigMeta != null) {
                m_runMeta.setValue("WarFormLoginPage", getValue(formLoginConfigMeta, "form-login-page"));
                m_runMeta.setValue("WarFormErrorPage", getValue(formLoginConfigMeta, "form-error-page"));
            }
        }
        // Update the JSP structure mapping
        addJSPToClassMap(m_runMeta, m_jspToClassNames);

        addContextParams();
        // addRoles fills m_roleMapList, which addServlets reads for role references, so this order
        // must be kept.
        addRoles();
        addServlets();
        addFilters();
        addServletMapping();
        addFilterMapping();
        addMimeMapping();
        addTaglibMapping();
        addWelcomeFileList();
        addErrorPages();
        addListenerList();
        addResourceRefs();
        addEnvEntries();
        addEJBRefs();
        addSecurityConstraints();
    }

    /**
     * Create a new temporary directory for uncompressing files.
     * 
     * @return temporary directory
     */
    private File createTempDir() throws FileNotFoundException, IOException {
        String baseName = getBaseName(true);
        String rootDir = m_compileCache.getTempDirectory() + baseName;
        File localWarRootDir = new File(rootDir);
        // A directory left from an earlier deployment is deleted first, so its stale files are not
        // packed into the contents jar.
        if(localWarRootDir.exists())
            FileUtil.rm(localWarRootDir);
        localWarRootDir.mkdirs();
        return localWarRootDir;
    }

    /**
     * Fill in the bean references
     * 
     * @throws AgoException
     */
    void fillInBeanRefs(HashMap beanRefToLinkMap) throws AgoException {
        fillInBeanRefs(beanRefToLinkMap, m_descMeta, m_deplPlanMeta, m_archiveName);
    }

    /**
     * Get the base name used for creating names for the compile cache directory
     * etc. Use the existing deployedObject property from a previous deployment,
     * and if no such property exists base the name on the archive name
     * 
     * @param shorten should the name be shortened if the length is greater than
     *            40
     * @return the base name string
     */
    private String getBaseName(boolean shorten) {
        String baseName = m_deplPlanMeta.getStringValue("deployedObject", null);
        if(Misc.emptyString(baseName))
            baseName = m_archiveName;
        baseName = PathHelper.getBaseFileName(baseName, true);
        // Only names over 40 characters are shortened, to 'p' plus the hex hash code. A
        // 45-character name, for example, becomes 'p' followed by at most eight hex digits. Temp
        // paths use the short form; setInitialResultNames uses the full name.
        if(shorten && baseName.length() > 40)
            baseName = "p" + Integer.toHexString(baseName.hashCode());
        return baseName;
    }

    private PvClassLoader getCompileClassloader(String classpath, AgiResourceRetriever resRetriever, URL webbaseURL) throws AgoSecurityException, IOException,
            AgoUnrecoverableSystemException, MalformedURLException, AgoException, MalformedMetaDataException {
        MultiSrcResourceRetriever multRet = resRetriever.getClosureRetriever(null, webbaseURL);
        multRet.addRetriever(PvResourceRetrieverCache.getClasspathRetriever(classpath, false));
        return PvClassLoader.createChildLoader(multRet);
    }

    /**
     * Get the compile classpath needed to compile JSP java proxies : localRootDir,
     * localRootDir/WEB-INF/classes, localRootDir/WEB-INF/lib/*.jar, all parents
     * located in the manifest.mf file in the war jar file
     * 
     * @param localRootDir the root directory of the war, where the JSPs are
     *            located
     * @param includeSystem include system libraries (such as JRE jars) in the
     *            classpath
     * @return classpath for compiling JSPs
     * @throws IOException if any file IO errors
     */
    private String getCompileClasspath(File localRootDir, URL webbaseURL, boolean includeSystem) throws FileNotFoundException, AgoException, MalformedURLException,
            MalformedMetaDataException, IOException {

        // Classpath order: WEB-INF/lib archives, WEB-INF/classes, the document root, manifest
        // Class-Path entries, then used jars.
        ArrayList jarsDirs = getWebInfJars(localRootDir);
        if(jarsDirs == null)
            jarsDirs = new ArrayList();
        // classes
        jarsDirs.add(new File(localRootDir, "WEB-INF" + File.separator + "classes"));
        // docroot
        jarsDirs.add(localRootDir);

        // add parents to compile jsps
        // They are located in manifest.mf
        ArrayList manifestJars = getManifestClassPathList(m_archive);
        if(manifestJars != null) {
            // The exploded WAR sits in the temp directory under its base name, so manifest entries
            // are resolved against the temp directory, next to the WAR.
            File warParentFile = new File(m_compileCache.getTempDirectory());
            int count = manifestJars.size();
            for(int i = 0; i < count; ++i) {
                File jar = new File(warParentFile, (String)manifestJars.get(i));
                jarsDirs.add(jar);
            }
        }
        addUsedJars(jarsDirs, webbaseURL);

        String cp = null;
        if(includeSystem) {
            cp = AgoClassGenerator.getClassPath(m_compileCache, jarsDirs);
        } else {
            cp = AgoClassGenerator.getClassPathNoSystem(m_compileCache, jarsDirs);
        }
        return cp;
    }

    /**
     * Get a list of context initialization parameters for the entire WAR which are
     * inserted into a String[] in the form:
     * <P>
     * param-name1, param-value1, param-name2, param-value2...
     * 
     * @throws AgoException if the context parameter values are invalid
     */
    private String[] getContextList() throws AgoException
    {
         MetaData contextParamsList = m_deplPlanMeta.findChild("contextParamsList", null, null, false);
         return constructArray(
                 getEnum(m_descMeta, "context-param"),
                 getMap(contextParamsList, "contextParamEntry", "Name", "Value"),
                 "param-name",
                 "param-value",
                 false);
    }

    /**
     * Get a list of the servlet names and filter names associated with filter
     * mappings in the deployment descriptor, in the form:
     * <P>
     * servlet-name1, filter-name1, servlet-name2, filter-name2...
     *
     * @throws AgoException if the deployment descriptor mappings are invalid
     */
    private String[] getFilterServletMappingList() throws AgoException
    {
        return constructArray(getEnum(m_descMeta, "filter-mapping"), null, "servlet-name", "filter-name", true);
    }

    /**
     * Get a list of the URL patterns and filter names associated with filter
     * mappings in the deployment descriptor, in the form:
     * <P>
     * url-pattern1, filter-name1, url-pattern2, filter-name2...
     *
     * @throws AgoException if the deployment descriptor mappings are invalid
     */
    private String[] getFilterUrlMappingList() throws AgoException
    {
        return constructArray(getEnum(m_descMeta, "filter-mapping"), null, "url-pattern", "filter-name", true);
    }

    /**
     * Get the initial parameters for a given servlet as specified in the servlet
     * element of the descriptor and return them in a String[] in the form:
     * <P>
     * param-name1, param-value1, param-name2, param-value2...
     * 
     * @throws AgoException if the servlet initial parameters are invalid
     */
    private String[] getInitParamList(String name, MetaData descMeta, HashMap deplMap) throws AgoException
    {
        MetaDataTypeEnumeration initParamsDescEnum = getEnum(descMeta, "init-param");
        if(initParamsDescEnum == null)
            return null;
        HashMap initParamMap = null;
        // A servlet or filter with no plan entry gets a null map, so only the descriptor's
        // init-params are passed to constructArray.
        MetaData planMeta = (MetaData)deplMap.get(name);
        if(planMeta != null) {
            MetaData initParamsList = planMeta.findChild("initParamsList", null, null, false);
            initParamMap = getMap(initParamsList, "initParamEntry", "Name", "Value");
        }
        return constructArray(initParamsDescEnum, initParamMap, "param-name", "param-value", false);
    }

    /**
     * Get a list of all the jsp files in the war
     * 
     * @param localRootDir WAR root directory
     * @return ArrayList of jsp file names
     */
    public ArrayList getJSPFiles(File localRootDir) {
        ArrayList list = new ArrayList();
     
        if (m_jarRetriever != null)
        {
            try
            {
                // JSP names from the archive come first, and descriptor jsp-file entries are added
                // only when not already listed. A failure listing the archive is printed, which
                // leaves only the descriptor entries.
                String[] names = m_jarRetriever.getResourceNames("*.jsp");
                if ((names != null) && (names.length > 0))
                    Misc.addArrayElementsToList(list, names, false);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        
        if(m_descMeta != null) {
            Enumeration e = new MetaDataTypeEnumeration(m_descMeta, "servlet", false, false, true);
            while(e.hasMoreElements()) {
                MetaData servletMeta = (MetaData)e.nextElement();
                String jspName = getValue(servletMeta, "jsp-file");
                if(jspName != null && !list.contains(jspName)) {
                    list.add(jspName);
                }
            }
            return list;
        } else {
            return list;
        }
    }

    /**
     * Get the directory to put generated java sources in.
     * 
     * @param localRootDir WAR directory root
     * @param compileCache
     * @return source directory for JSP java proxy classes
     */
    private static File getJspSourcesDir(File localRootDir, CompileCache compileCache) {
        String baseName = PathHelper.getBaseFileName(localRootDir.toString(), true);
        // Example: an exploded root named shop gives the temp directory plus
        // sources/shop/com/syrorio/gen/jsp, which keeps generated sources outside the exploded tree.
        return new File(compileCache.getTempDirectory() + "sources" + File.separator + baseName + File.separator
                + StringMisc.packageNameToFilePath(JSP_PACKAGE_NAME, File.separatorChar));
    }

    /**
     * Get a list of listeners which are defined for this Web Application
     * <P>
     * An ApplicationListener is notified of important events that relate to the
     * overall web application, such as its creation, addition of a session or a
     * servlet context or the setting of an attribute on one of these contexts
     * <P>
     * All listener MetaData objects have a class name
     */
    private String[] getListenerList()
    {
        MetaDataTypeEnumeration enumeration = getEnum(m_descMeta, "listener");
        MetaData listenerMeta;

        ArrayList list = new ArrayList();
        while(enumeration.hasMoreElements()) {
            listenerMeta = (MetaData)enumeration.nextElement();
            MetaData classMeta = listenerMeta.findChild("listener-class", null, null);
            String className = classMeta.getStringValue("AgXMLValue");
            list.add(className);
        }
        return (String[])list.toArray(new String[list.size()]);
    }

    /**
     * Get the mime mappings as specified in the deployment descriptor
     * <P>
     * The name and value are returned in a String[] of the form:
     * <P>
     * mime-mapping-name1, mime-mapping-value1, mime-mapping-name2, mime-mapping-value2...
     *
     * @throws AgoException if the deployment descriptor mappings are invalid
     */
    private String[] getMimeMappingList() throws AgoException
    {
        String[] mimeMappings =  constructArray(getEnum(m_descMeta, "mime-mapping"), null, "extension", "mime-type", true);
        if (mimeMappings == null)
           return null;
        // Remove leading '.', if any; just make keys consistent for lookup
        int count = mimeMappings.length;
        // Extensions sit at even indexes and MIME types at odd ones.
        for (int i = 0;  i < count;  i += 2)
        {
           // One leading '.' is stripped, so '.html' and 'html' give the same key.
           if ((mimeMappings[i] != null) && (mimeMappings[i].charAt(0) == '.'))
               mimeMappings[i] = mimeMappings[i].substring(1);
        }

        return mimeMappings;
    }

    /**
     * Get the MIME type for the deployed object
     * 
     * @param resourceClass resource class
     * @return the MIME type with resource class
     */
    private String getMimeType(String resourceClass) {
        // The resource class is appended as a content-type parameter after the WAR subtype.
        String contentType = "text/x-silver-deployed-obj";
        contentType = ContentType.setSubtype(contentType, "WAR");
        contentType += ";" + "resource-class" + "=" + resourceClass;
        return contentType;
    }

    /**
     * Get a list (String[]) of the roles listed in the web application
     * deployment descriptor. The rolelink (i.e., rolename used in the servlet)
     * is mapped to the real role name, the user group name, that is used on
     * this server and which is saved in the plan MetaData
     * <P>
     * The entry stored is of the form:
     * <P>
     * role-name1, user-group-name1, role-name2, user-group-name2...
     * 
     * @throws AgoException if the role list is invalid
     */
    private String[] getRoleList(MetaData rolesPlanMeta) throws AgoException
    {
        return constructArray(
                getEnum(m_descMeta, "security-role"),
                getMap(rolesPlanMeta, "roleMapping", "name", "userOrGroupName"),
                "role-name",
                "userOrGroupName",
                true);
    }

    /**
     * Get a list of the URL patterns paired with the servlet names according
     * to the servlet mappings in the deployment descriptor
     *
     * @throws AgoException if the deployment descriptor mappings are invalid
     */
    private String[] getServletMappingList() throws AgoException
    {
        return constructArray(getEnum(m_descMeta, "servlet-mapping"), null, "url-pattern", "servlet-name", true);
    }

    /**
     * Build a mapping from tld URI to the relative location within the WEB-INF
     * directory where the associated tld file can be found
     *
     * @return a map from taglib-uri to taglib-location
     */
    private static Map getTldMapping(MetaData webXml) {
        Map taglibLocations = new HashMap();
        // Only direct children of the web-app element are scanned.
        for(MetaData child = webXml.getFirstChild(); child != null; child = child.getNextMetaData()) {
            String type = child.getType();
            if("taglib".equals(type)) {
              String uri = null;
              MetaData uriNode = child.findChild("taglib-uri", null, null);
              if(uriNode != null) {
                uri = (String)uriNode.getProperty("AgXMLValue");
              }
              String location = null;
              MetaData locationNode = child.findChild("taglib-location", null, null);
              if(locationNode != null) {
                location = (String)locationNode.getProperty("AgXMLValue");
              }

              // Only taglibs with both a uri and a location are kept, trimmed; a repeated uri
              // keeps the last location.
              if(uri != null && location != null) {
                taglibLocations.put(uri.trim(), location.trim());
              }
            }
          }
          return taglibLocations;
    }

    /**
     * Get a list of unqualified names of all jar files under WEB-INF/lib
     * 
     * @param localRootDir
     * @return list of names
     * @throws IOException if file problems
     */
    private ArrayList getWebInfJarNames(File localRootDir) throws IOException
    {
       // get absolute File objects
       ArrayList files = getWebInfJars(localRootDir);
       if (files == null)
          return null;
       
       int count = files.size();
       ArrayList result = new ArrayList(count);
       for (int ndx = 0; ndx < count; ndx++)
       {
          File file = (File)files.get(ndx);
          result.add(file.getName());
       }
       
       return(result);
    }

    /**
     * Get a list of all jar files under WEB-INF/lib
     * 
     * @param localRootDir
     * @return list of absolute File objects for the JARs, or null
     * @throws IOException if file problems
     */
    private ArrayList getWebInfJars(File localRootDir) throws IOException {
        File webInfLibDir = new File(localRootDir, "WEB-INF" + File.separator + "lib");
        // Both .jar and .zip files are returned; callers handle a null result.
        return FileUtil.getFiles(webInfLibDir, "*.jar|*.zip");
    }

    /**
     * Read information about a list of possible Welcome File names
     * 
     * @return the listed welcome files
     */
    private String[] getWelcomeFileList()
    {
        MetaData welcomeMeta = m_descMeta.findChild("welcome-file-list", null, null);
        return getValueList(welcomeMeta, "welcome-file");
    }

    /**
     * Convert the given jsp name to a base java class name
     * 
     * @param jspName
     * @return java class name
     */
    private static String jspToBaseJavaName(String jspName) {
        // Every character that is not a Java identifier part, or for the first one not an
        // identifier start, becomes '_', then '_' and the absolute hash code are appended. Example:
        // '/a/b.jsp' becomes '_a_b_jsp_' followed by digits, so 'a-b.jsp' and 'a_b.jsp' get
        // different suffixes when their hashes differ.
        int len = jspName.length();
        StringBuffer sb = new StringBuffer(len);
        for(int i = 0; i < len; i++) {
            char c = jspName.charAt(i);
            if(i == 0 ? Character.isJavaIdentifierStart(c) : Character.isJavaIdentifierPart(c))
                sb.append(c);
            else
                sb.append('_');
        }
        // append the name's hash code to keep the class names unique
        sb.append('_');
        sb.append(Math.abs(jspName.hashCode()));
        return sb.toString();
    }
    
    /**
     * Changes array content to correct Java class names
     * 
     * @param array array of elements for replacement 
     */
    private void makeLegalJavaNames(String[] array)
    {
        if (array[0] != null)
        {
            // array[0] is a path-like package name: a leading separator is dropped, and an empty
            // result becomes null. array[1] must be non-null, while array[2] may be null.
            String packageName = ((array[0].charAt(0) == File.separatorChar)?array[0].substring(1):array[0]);
            array[0] = PvIdentifierManager.fixJavaIdentifier(packageName, true, true);
            if (StringMisc.isEmpty(array[0]))
                array[0] = null;
        }
        array[1] = PvIdentifierManager.fixJavaIdentifier(array[1], true, true);
        if (array[2] != null)
            array[2] = PvIdentifierManager.fixJavaIdentifier(array[2], true, true);
    }
    
    /**
     * Prepare a WAR file for deployment or redeployment by reading and unjaring 
     * it to a temporary directory.
     * 
     * @param altDD If this is a redeploy of a WAR whose DD has been altered, this is
     *                 the new DD,
     * @return temporary directory used during deployment
     */
    File readWARJar(File altDD) throws Exception {
        // The returned directory is where compileJSP later reads JSP files. m_jarRetriever and
        // m_descMeta, set here, are used by getJSPFiles, createDeployedObject and the upload
        // steps.
        InputStream input = null;
        outputMessage(m_ic.getString(61), VERBOSE_LOW);
        boolean foundDeplDesc = false;

        File tempDir = null;
        try {
            tempDir = createTempDir();
            JarUtil.unzip(m_archiveURL, "WEB-INF/lib/*|WEB-INF/classes/*", tempDir); // jars and classes first
            JarUtil.unzip(m_archiveURL, "WEB-INF/*", tempDir); // then the rest of WEB-INF
            JarUtil.unzip(m_archiveURL, "*", tempDir); // then everything else

            outputMessage(m_ic.getString(75), VERBOSE_LOW);
            outputMessage(m_ic.getString(71), VERBOSE_LOW);
            if(m_archiveIsOnDisk)
                m_jarRetriever = PvResourceRetrieverCache.getJarResourceRetriever(new File(m_archiveFileName));
            else
                m_jarRetriever = PvResourceRetrieverCache.getJarResourceRetriever(m_archiveURL);
 
            // An altDD file replaces the web.xml inside the archive. Only its web-app element is
            // kept as m_descMeta.
            input = (altDD == null) ? m_jarRetriever.getResourceAsInputStream("web-inf/web.xml") : new FileInputStream(altDD);
            MetaData webXml = XMLToMetaDataParser.parse(input);
            m_descMeta = webXml.findChild("web-app", "AgDomType", "1", false);
            outputMessage(m_ic.getString(75), VERBOSE_LOW);
            return tempDir;
        } finally {
            if(input != null)
                input.close();
        }
    }

    /**
     * Remove from the server a particular JAR from all JARs derived from the
     * associated WAR file.
     * 
     * @param jarName the jar name to remove
     * @throws Exception
     */
    private void removeDeployedJar(String jarName) throws Exception
    {
        String jarURLStr = m_webbaseURL.toString() + AGC.getJarsPath() + jarName;
        outputMessage(m_ic.buildMessage(74, Misc.getIndent(1) + jarURLStr, null), VERBOSE_MEDIUM);
        
        AgoURLHelper.deleteURL(jarURLStr, true);
    }
    
    void removeExcludedJsps(List jsps) {
        String[] excludedJSPs = m_deplPlanMeta.getStringArrayValue("excludedJSPs");
        if(excludedJSPs == null || excludedJSPs.length == 0) {
            return;
        }
        for(int ndx = 0; ndx < excludedJSPs.length; ++ndx) {
            // A leading '/' is removed so excluded names are compared without it. List.remove then
            // drops only the first equal entry.
            excludedJSPs[ndx] = StringMisc.removeLeadingSeparator(excludedJSPs[ndx], '/');
        }
        for(int ndx = 0; ndx < excludedJSPs.length; ++ndx) {
            jsps.remove(excludedJSPs[ndx]);
        }
        return;
    }

    /**
     * Remove any JAR objects associated with this WAR deployment on the server.
     * <P>
     * Obtain the metadata on the server, which will exist from a previous installation of the
     * WAR file, obtain the list of JAR names derived from the current WAR, and
     * then remove them from the server.
     * 
     * @throws Exception
     */
    void removeServerJars() throws Exception
    {
        outputMessage(m_ic.getString(66), VERBOSE_LOW);

        try {
            // The deployed object is read first. A 404 here means no earlier deployment, and then
            // none of the jars below are removed either.
            MetaData meta = MetaDataParser.fromURL(m_deployedObjectURL);
            removeDeployedJar(m_contentsJarName);
            removeDeployedJar(m_classesJarName);
            removeDeployedJar(m_contentsQDJarName);
            removeDeployedJar(m_classesQDJarName);
            String[] jarNames = meta.getStringArrayValue("WarLibJars");
            if(!Misc.isEmpty(jarNames)) {
                for(int ndx = 0; ndx < jarNames.length; ndx++) {
                    removeDeployedJar(jarNames[ndx]);
                }
            }
        } catch(AgoUnrecoverableSystemException e) {
            // file does not exist: no error
            if(e.getStatus() != 404)
                throw e;
        }
    }

    /**
     * Update the deployment plan information in this object
     * 
     * @param topLevelDeplPlanMeta the new plan MetaData object
     */
    public void setDeplPlanMeta(MetaData topLevelDeplPlanMeta) {
        m_topLevelDeplPlanMeta = topLevelDeplPlanMeta;
        m_deplPlanMeta = getMetaData(m_topLevelDeplPlanMeta, "warJar");

        // update the archive and deployed object names
        try {
            // A failure here is ignored and leaves the names as setupArchiveNames left them.
            setupArchiveNames("warJarName");
        } catch(Exception e) {
            // ignore
        }
    }

    /**
     * Set up the bean classes to exclude from the classes JAR
     * 
     * @param excludedBeanRefClasses list of bean classes to exclude
     * @param excludedJars excluded JARs for "uses JARs" substitution
     */
    public void setExcludedItems(ArrayList excludedBeanRefClasses, ArrayList excludedJars)
    {
       m_excludedBeanRefClasses = excludedBeanRefClasses;
       m_excludedJars = excludedJars;
    }

    /**
     * Set up the initial resulting deployed object and URL string for the WAR
     * file location and name
     */
    private void setInitialResultNames() throws Exception {
        String baseName = getBaseName(false);
        // These names use the unshortened base. For base 'shop' they are shop.war,
        // shop-contents.jar, shop-classes.jar, shop-contents-qd.jar and shop-classes-qd.jar, and
        // lib jars get the 'shop-lib-' prefix.
        m_deplPlanName = baseName + DeployerRSrc.getIC().getString(DeployerRSrc.STR_DEPLOYED);
        m_deployedObjectName = baseName + ".war";
        m_deployedObjectURL = new URL(m_webbaseURL, AGC.getJarObjectsPath() + m_deployedObjectName);
        m_contentsJarName = baseName + "-contents.jar";
        m_classesJarName = baseName + "-classes.jar";
        m_libJarsPrefix = baseName + "-lib-";
        m_libJarsSuffix = ".jar";
        m_contentsQDJarName = baseName + "-contents-qd.jar";
        m_classesQDJarName = baseName + "-classes-qd.jar";
    }

    void setParentName(String parentName) {
        m_parentName = parentName;
    }

    /**
     * Set up the jar name of the WAR file to be turned into a deployed WAR
     * object
     * 
     * @return true if successful, false if not
     */
    boolean setupWARJarNames(ArrayList names) throws Exception {
        try {
            // Any failure is ignored. A null m_archiveName afterwards is the only sign of it, and
            // then false is returned.
            super.setupArchiveNames("warJarName");
        } catch(Throwable t) {
            // ignore
        }
        if(m_archiveName == null)
            return false;
        setInitialResultNames();
        // Callers read these by position: file name, archive name, archive URL, deployed object
        // URL, on-disk flag.
        names.add(m_archiveFileName);
        names.add(m_archiveName);
        names.add(m_archiveURL);
        names.add(m_deployedObjectURL);
        names.add(new Boolean(m_archiveIsOnDisk));
        return true;
    }

    /**
     * Update the JSP to Java class location mapping information to the current
     * WAR MetaData object
     * <P>
     * For each class associated with chunks in the JSP a mapping between JSP
     * and java structure element is maintained
     * 
     * @param additionalJspToClassNames
     *            HashMap mapping JSP names to java class names to be added to
     *            the list of mappings already existing
     */
    private static void updateJSPToClassMap(MetaData runMeta, HashMap additionalJspToClassNames) {
        HashMap currentMap = new HashMap();
        int count;
        String[] currentList = runMeta.getStringArrayValue("WarJspStructureMapping");
        if(currentList != null) {
            count = currentList.length;
            // The stored list alternates JSP name and class name, so it is read two entries at a
            // time.
            for(int ndx = 0; ndx < count; ndx += 2) {
                currentMap.put(currentList[ndx], currentList[ndx + 1]);
            }
        }
        // add new mappings
        currentMap.putAll(additionalJspToClassNames);
        // store mapping
        count = currentMap.size();
        currentList = new String[count * 2];
        int ndx = 0;
        Iterator jspNameIter = currentMap.keySet().iterator();
        String jspName;
        while(jspNameIter.hasNext()) {
            jspName = (String)jspNameIter.next();
            currentList[ndx++] = jspName;
            currentList[ndx++] = (String)currentMap.get(jspName);
        }
        runMeta.setValue("WarJspStructureMapping", currentList);
    }

    /**
     * Add the current JSP to Java class mappings to the mappings of the
     * deployed object
     */
    public void updateJspToServletMap() {
        // Unlike addJSPToClassMap, this keeps mappings from earlier compiles and only adds or
        // replaces the current ones.
        updateJSPToClassMap(m_runMeta, m_jspToClassNames);
    }

    /**
     * Actually load the generated MetaData object for the WAR jar onto the
     * server, returning whether we succeeded or not
     * 
     * @param localRootDir exploded WAR root directory
     * @param resourceType resource class of the deployed object
     * @param fullDeployment full deployment
     * @param doingSaveAs doing save as
     * @param msgId message ID
     * @param exceptions an array of exceptions generated during deployment
     * @return true if successful, false if not
     */
    public boolean uploadDeployedObject(File localRootDir, String resourceType, boolean fullDeployment, boolean doingSaveAs, int msgId, Exception[] exceptions) {
        outputMessage(m_ic.buildMessage(msgId, m_deployedObjectName, null), VERBOSE_LOW);
        boolean saveok = false;
        boolean saveanyway = false;
        String mimeType = getMimeType(resourceType);
        try {
            if(fullDeployment)
                setLastDeployTime(m_runMeta);
            MetaDataStreamer.toURL(m_runMeta, m_deployedObjectURL, null, 0, null, mimeType, null, false);
            saveok = true;
        } catch(Exception ex) {
            exceptions[0] = ex;
            if(m_standAlone)
                return false;
            // exceptions needs at least three slots. Slot 0 always gets the failure; slot 2 gets
            // it too, except in standalone mode, where false is returned at once.
            exceptions[2] = ex;
        }

        // retry saving with the resource type
        if(!saveok && saveanyway) {
            try {
                MetaDataStreamer.toURL(m_runMeta, m_deployedObjectURL, null, 0, resourceType, mimeType, null, false);
                saveok = true;
            } catch(Exception exx) {
                exceptions[2] = exx;
            }
        }
        return (saveok);
    }

    /**
     * Upload modified WEB-INF/lib JAR files and update corresponding entries in
     * the deployed object MetaData.
     * 
     * @param modifiedFiles list of modified files
     * @throws MalformedURLException
     * @throws AgoSecurityException
     * @throws IOException
     * @throws ResourceNotFoundException if a bad URL is found
     * @throws AgoUnrecoverableSystemException
     * @throws AgoHTTPStatusException
     */
    public void uploadModifiedWebInfJars(List modifiedFiles) throws MalformedURLException, AgoSecurityException, IOException, AgoUnrecoverableSystemException,
            AgoHTTPStatusException, ResourceNotFoundException {
        ArrayList jars = ListFilter.filter(modifiedFiles, "*/WEB-INF/lib/*.jar", true);
        if(jars == null || jars.size() == 0)
            return;
        int count = jars.size();
        String[] jarNames = m_runMeta.getStringArrayValue("WarLibJars");
        // Used as a set: the existing WarLibJars names plus the newly prefixed ones, each kept
        // once. The stored order is that of the HashMap.
        HashMap newJarNames = new HashMap();
        String jarsPath = m_webbaseURL.toString() + AGC.getJarsPath();
        int ndx;
        if(jarNames != null) {
            for(ndx = 0; ndx < jarNames.length; ndx++) {
                newJarNames.put(jarNames[ndx], jarNames[ndx]);
            }
        }
        for(ndx = 0; ndx < count; ndx++) {
            URL jarSrcURL = (URL)jars.get(ndx);
            String jarName = AgoURLHelper.getUrlName(jarSrcURL);
            InputStream input = AgoURLHelper.openStream(jarSrcURL);
            try {
                // Example: with base name 'shop', util.jar is uploaded as shop-lib-util.jar.
                String newJarName = m_libJarsPrefix + jarName;
                newJarNames.put(newJarName, newJarName);
                URL jarURL = new URL(jarsPath + newJarName);
                debugMessage(m_ic.buildMessage(74, Misc.getIndent(1) + jarURL, null), VERBOSE_MEDIUM);
                // upload the jar onto the server
                AgoURLHelper.copyToURL(input, jarURL, "application/x-jar-file");
            } finally {
                input.close();
            }
        }
        Collection values = newJarNames.values();
        jarNames = new String[values.size()];
        values.toArray(jarNames);
        m_runMeta.setValue("WarLibJars", jarNames);
    }

    /**
     * Upload the quick server update class/jar files converted from a WAR file.
     *  
     * @param localRootDir exploded WAR root directory
     * @param modifiedRes list of modified server side resources
     * @param modRetriever modified resource retriever 
     */
    void uploadQuickServerJars(File localRootDir, List modifiedRes, AgiResourceRetriever modRetriever) throws MalformedURLException, FileNotFoundException,
            IOException, AgoHTTPStatusException, JarDuplicateEntryException, AgoUnrecoverableSystemException, AgoSecurityException, ClassNotFoundException,
            ResourceNotFoundException, Exception {
        outputMessage(m_ic.getString(65), VERBOSE_LOW);

        // first upload the contents jar.
        String jarsPath = m_webbaseURL.toString() + AGC.getJarsPath();
        String jarURLStr = jarsPath + m_contentsQDJarName;

        Archive jar = new Archive();
        // The run entry is set only when at least one modified file went into the jar, so an empty
        // QD jar is never written.
        if(addModifiedFiles(jar, modifiedRes, modRetriever, null, null, null) > 0) {
            debugMessage(m_ic.buildMessage(74, Misc.getIndent(1) + jarURLStr, null), VERBOSE_MEDIUM);
            jar.write(new URL(jarURLStr));
            m_runMeta.setValue("WarContentsQDJar", m_contentsQDJarName);
        }

        jarURLStr = jarsPath + m_classesQDJarName;

        jar = new Archive();
        // Only modified files under WEB-INF/classes/ go into the classes QD jar.
        if(addModifiedFiles(jar, modifiedRes, modRetriever, "WEB-INF/classes/", null, "WEB-INF/classes/*") > 0) {
            debugMessage(m_ic.buildMessage(74, Misc.getIndent(1) + jarURLStr, null), VERBOSE_MEDIUM);
            jar.write(new URL(jarURLStr));
            m_runMeta.setValue("WarClassesQDJar", m_classesQDJarName);
        }

        uploadModifiedWebInfJars(modifiedRes);
    }

    /**
     * Upload the class/jar files converted from this WAR file
     * 
     * @param localRootDir exploded WAR root directory
     */
    void uploadServerJars(File localRootDir) throws MalformedURLException, FileNotFoundException, IOException, AgoHTTPStatusException, JarDuplicateEntryException, AgoUnrecoverableSystemException, AgoSecurityException, ClassNotFoundException, ResourceNotFoundException, Exception {
        // Remove the jars of a previous deployment
        removeServerJars();

        outputMessage(m_ic.getString(65), VERBOSE_LOW);

        // first upload the contents jar.
        String jarsPath = m_webbaseURL.toString() + AGC.getJarsPath();
        String jarURLStr = jarsPath + m_contentsJarName;

        Archive jar = new Archive();
        // Archive entries go in first, then files from the exploded root, which also holds the JSP
        // classes compiled there.
        jar.add((AgiResourceRetriever)m_jarRetriever, (String)null, (String)null, (String)null, false);
        // add anything in our root directory except for all WEB-INF stuff and the original java sources
        jar.add(localRootDir, null, "!(WEB-INF/*|*.java)", true);

        // The jar is written, and its name recorded, only when it has entries.
        if(jar.size() > 0) {
            outputMessage(m_ic.buildMessage(74, Misc.getIndent(1) + jarURLStr, null), VERBOSE_MEDIUM);
            jar.write(new URL(jarURLStr));
            m_runMeta.setValue("WarContentsJar", m_contentsJarName);
        }

        jarURLStr = jarsPath + m_classesJarName;

        jar = new Archive();
        jar.add(m_jarRetriever, "WEB-INF/classes/", null, "WEB-INF/classes/*", false);
        // Excluded classes
        if(m_excludedBeanRefClasses != null)
           jar.remove(classToResourceList("", m_excludedBeanRefClasses));
        if(jar.size() > 0) {
            outputMessage(m_ic.buildMessage(74, Misc.getIndent(1) + jarURLStr, null), VERBOSE_MEDIUM);
            jar.write(new URL(jarURLStr));
            m_runMeta.setValue("WarClassesJar", m_classesJarName);
        }

        outputMessage(m_ic.getString(67), VERBOSE_LOW);
        uploadWebInfJars(localRootDir, 0);
    }

    /**
     * Upload WEB-INF JAR files and update corresponding entries in the deployed
     * object MetaData.
     * 
     * @param localRootDir exploded WAR root directory
     * @param since unused
     */
    private void uploadWebInfJars(File localRootDir, long since) throws MalformedURLException, AgoException, IOException, ResourceNotFoundException,
            MalformedMetaDataException {
        ArrayList jars = getWebInfJarNames(localRootDir);
        if(jars == null)
            return;
        int count = jars.size();
        String[] jarNames = new String[count];
        String[] origJarNames = new String[count];
        String jarsPath = m_webbaseURL.toString() + AGC.getJarsPath();
        for(int ndx = 0; ndx < jarNames.length; ndx++) {
            String jarName = (String)jars.get(ndx);
            // Names come from the exploded directory but content is read from the archive, so both
            // must list the same WEB-INF/lib files.
            InputStream input = m_jarRetriever.getResourceAsInputStream("WEB-INF/lib/" + jarName);
            try {
                jarNames[ndx] = m_libJarsPrefix + jarName;
                origJarNames[ndx] = jarName;
                URL jarURL = new URL(jarsPath + jarNames[ndx]);
                debugMessage(m_ic.buildMessage(74, Misc.getIndent(1) + jarURL, null), VERBOSE_MEDIUM);
                // upload the jar onto the server
                AgoURLHelper.copyToURL(input, jarURL, "application/x-jar-file");
            } finally {
                input.close();
            }
        }
        m_runMeta.setValue("WarLibJars", jarNames);
        // WarLibOrigJars holds the unprefixed name at the same index as the prefixed one in
        // WarLibJars.
        m_runMeta.setValue("WarLibOrigJars", origJarNames);
    }

    /**
     * Check that all of the roles specified in the auth constraint section
     * are defined in the security-roles tags
     * 
     * @param usedRoleNames used role names
     * @exception AgoException if role names are invalid
     */
    private void validateRoleNames(String[] usedRoleNames) throws AgoException
    {
        ArrayList definedRoles = new ArrayList();
        ArrayList undefinedRoles = new ArrayList();

        MetaDataTypeEnumeration enumeration = getEnum(m_descMeta, "security-role");
        MetaData securityRole;
        while(enumeration.hasMoreElements()) {
            securityRole = (MetaData)enumeration.nextElement();
            // Every security-role must have a role-name child.
            definedRoles.add(securityRole.findChild("role-name", null, null).getStringValue("AgXMLValue"));
        }

        // Matching is exact and case-sensitive. All undefined names are collected first, so one
        // error lists them all.
        int count = usedRoleNames.length;
        for(int i = 0; i < count; ++i)
        {
            if(!definedRoles.contains(usedRoleNames[i]))
                undefinedRoles.add(usedRoleNames[i]);
        }

        if(undefinedRoles.size() > 0)
            throw new AgoException("Error: role names '" + undefinedRoles.toString() + "' in auth-constraint of WAR '" + m_archiveName + "' are not defined in the security-roles");
    }
}
