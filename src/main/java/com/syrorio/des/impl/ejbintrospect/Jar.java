package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.des.impl.deploy.DeplHelper;
import com.syrorio.des.impl.ejbvalidator.Resources;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataTypeEnumeration;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.shr.resourceloader.JarResourceRetriever;
import com.syrorio.shr.resourceloader.MultiSrcResourceRetriever;
import com.syrorio.shr.resourceloader.PvClassLoader;
import com.syrorio.shr.resourceloader.PvJarMDCache;
import com.syrorio.shr.resourceloader.PvResourceRetrieverCache;
import com.syrorio.shr.util.ErrorDesc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

/* ****************************************************************************
 * This class represents a JAR file and its deployment descriptor and covers
 * all stages in the development cycle. All class information is retrieved from 
 * a EJBClassCache, and if appropriate all deployment information from an 
 * EJBDeploymentDesc.
 * <p>
 * This object can represent either a JAR in EJB mode <em>or</em> 
 * non-EJB mode.
 * A JAR in EJB mode contains a deployment descriptor, a JAR in non-EJB mode
 * does not.
 */
public class Jar implements Cloneable {

    private EJBClassCache m_cache;
    /**
     * Null means the JAR is in non-EJB mode. isEJBJar() checks only this field, so the "IsEJBJar"
     * flag and metadata type are derived from it.
     */
    private EJBDeploymentDesc m_desc;
    
    // Convience members
    private String m_name; // URL name of JAR, null for new JARs
    /**
     * Holds the keys "IsEJBJar", "EJBDescriptor", "EJBOriginalDescriptor" and "EJBBeanStage",
     * which the rest of this class reads and writes.
     */
    private MetaData m_meta;
    private URL m_webbaseURL;
    private JarResourceRetriever m_jarRet;
   
    /**
     * Stage values are stored as ints under "EJBBeanStage". They run from 0 to 2, and an unset
     * stage reads as DESIGN_STAGE.
     */
    public static final int DESIGN_STAGE = 0;
    public static final int ASSEMBLY_STAGE = 1;
    public static final int DEPLOY_STAGE = 2;
    
    //pure constants
    private static final String m_defaultXML = "<!DOCTYPE ejb-jar PUBLIC \"-//Sun Microsystems, Inc.//DTD Enterprise " +
                        "JavaBeans 1.1//EN\" \"http://java.sun.com/j2ee/dtds/ejb-jar_1_1.dtd\"><ejb-jar>\n" +
                        "\t<enterprise-beans>\n\t</enterprise-beans>\n</ejb-jar>\n";
    
    /* ************************************************************************
     * Constructor - creates the JAR from the given URL, class loader and
     * deployment descriptor.
     * If a descriptor is given, the JAR is an EJB JAR.
     *  
     * @param jarURL Absolute URL of JAR.
     * @param webbaseURL - the webbase URL.
     * @param jarRet - JAR resource retriever.
     * @param loader - class loader for the JAR.
     * @param xmlReader - the deployment descriptor (or null if not an EJB jar).
     * @param isNewDeployment - true if the descriptor contents should be 
     *    considered for deployment (ie the original descriptor field is reset).
     * @param jarMeta - The JAR's meta data.
     * @param msgs - receives error messages.
     * @see <code>com.syrorio.rt.util.MetaData</code>
     * ***********************************************************************/
    private Jar(URL jarURL, URL webbaseURL, JarResourceRetriever jarRet, 
                PvClassLoader loader, Reader xmlReader, boolean isNewDeployment,
                MetaData jarMeta, Vector msgs) {
        // The JAR's name is taken from its URL, so JARs built here always have a name. Only the
        // public stub constructor leaves it null.
        init(AgoURLHelper.getUrlName(jarURL), webbaseURL, jarRet, loader, 
             xmlReader, isNewDeployment, jarMeta, msgs);
    }

    /* ************************************************************************
     * Constructor - yields new empty JAR. This can be used to create a stub
     * to which both class cache and deployment descriptor have to be added.
     * 
     * @param webbaseURL - webbase URL.
     * @param isEJBJar - true if JAR represents deployed EJB or EJB model.
     * @param loader - class loader for the JAR.
     * @param statusList - receives error messages.
     * ***********************************************************************/
    public Jar(URL webbaseURL, boolean isEJBJar, PvClassLoader loader, 
               boolean isNewDeployment, Vector statusList) {
        StringReader xmlInput = null;
        MetaData jarMeta;
    
        // An EJB stub gets the default descriptor, an ejb-jar with an empty enterprise-beans list,
        // so it starts as an EJB JAR with no beans. A non-EJB stub gets no reader and therefore no
        // descriptor.
        if (isEJBJar) {
            xmlInput = new StringReader(m_defaultXML);
            jarMeta = new MetaData("EJBJar");
        } else {
            jarMeta = new MetaData("Jar");
        }
        // Passing a null name makes this a new, unnamed JAR with no JAR retriever.
        init(null, webbaseURL, null, loader, xmlInput, isNewDeployment, 
             jarMeta, statusList);        
    }

    // display the error description
    private static void displayErrorDescription(ErrorDesc error) {
    	String[] offender;
    	StringBuffer buf;
    	
        // Output is each offender followed by ':', then the message. For example, offenders
        // {"a.jar", "Bean"} and message "m" print "a.jar:Bean:m".
        offender = error.getOffender();
        buf = new StringBuffer();
    	if (offender != null) {
            for (int ndx = 0; ndx < offender.length; ndx++) {
       		    buf.append(offender[ndx]);
     			buf.append(':');
    		}
    	}
     	buf.append(error.getMessage());
      	System.out.println(buf.toString());
    }
    
    // display the error descriptions
    private static void displayErrorDescriptions(Vector errors) {
        ErrorDesc desc;
        
        for (Enumeration e = errors.elements(); e.hasMoreElements(); ) {
            desc = (ErrorDesc) e.nextElement();
            displayErrorDescription(desc);
        }
    }
    
    // extract descriptor XML from given JAR
    private static InputStreamReader extractDescriptor(PvClassLoader jarLoader) {
        InputStream entry;
        
        try {
            // Any failure, including a missing entry, yields null. Callers then treat the JAR as
            // non-EJB instead of failing.
            entry = jarLoader.getResourceAsInputStream("META-INF/ejb-jar.xml");
            if (entry == null) {
                return null;
            } else {
                // No charset is given, so the descriptor is decoded with the platform default
                // encoding.
                return new InputStreamReader(entry);
            }
        } catch (Exception e) {
            return null;
       }
    }

    /* ************************************************************************
     * Creates a JAR from a file.
     * The JAR can represent either an EJB jar or non EJB jar, depending on
     * whether it contains a deployment descriptor.
     * 
     * @param jarFile - the .jar file.
     * @param webbaseURL - webbase URL.
     * @param additionalJars - array of URLs for additional JARs to include in
     *    the class loader.
     * @param statusList - receives error messages.
     * 
     * @exception AgoException - if an unexpected exception occurs.
     * @exception IOException - if a i/o error while reading the .jar file.
     * @exception MalformedMetaDataException - If XML descriptor is invalid.
     * ***********************************************************************/
    public static Jar fromFile(File jarFile, URL webbaseURL, 
                               String[] additionalJars, Vector statusList) 
                   throws AgoException, IOException, MalformedMetaDataException {
        URL jarURL;
        
        jarURL = AGC.buildUrlFromFile(jarFile);
        return fromFile(jarURL, webbaseURL, additionalJars, statusList);
    }

    /* ************************************************************************
     * Creates a JAR from a file.
     * The JAR can represent either an EJB jar or non EJB jar, depending on
     * whether it contains a deployment descriptor.
     * 
     * @param jarFileName - the name of the .jar file.
     * @param webbaseURL - webbase URL.
     * @param additionalJars - array of URLs for additional JARs to include in
     *    the class loader.
     * @param statusList - receives error messages.
     * 
     * @exception AgoException - if an unexpected exception occurs.
     * @exception IOException - if a i/o error while reading the .jar file.
     * @exception MalformedMetaDataException - If XML descriptor is invalid.
     * ***********************************************************************/
    public static Jar fromFile(String jarFileName, URL webbaseURL, 
                               String[] additionalJars, Vector statusList) 
                   throws AgoException, IOException, MalformedMetaDataException {
        return fromFile(new File(jarFileName), webbaseURL, additionalJars, 
                        statusList);
    }
 
    /* ************************************************************************
     * Creates a JAR from a file.
     * The JAR can represent either an EJB jar or non EJB jar, depending on
     * whether it contains a deployment descriptor.
     * 
     * @param jarFileURL - the URL of the .jar file.
     * @param webbaseURL - webbase URL.
     * @param additionalJars - array of URLs for additional JARs to include in
     *    the class loader.
     * @param statusList - receives error messages.
     * 
     * @exception AgoException - if an unexpected exception occurs.
     * @exception IOException - if a i/o error while reading the .jar file.
     * @exception MalformedMetaDataException - If XML descriptor is invalid.
     * ***********************************************************************/
    public static Jar fromFile(URL jarFileURL, URL webbaseURL, 
                               String[] additionalJars, Vector statusList) 
                   throws AgoException, IOException, MalformedMetaDataException {
        JarResourceRetriever jarRet; // the retriever
        MultiSrcResourceRetriever closureRetriever; // all involved retrievers
        PvClassLoader loader; // the resulting class loader
        Reader input = null; // the descriptor
        MetaData jarMeta;
        Jar result = null;
        
        try {
            jarRet = PvResourceRetrieverCache.getJarResourceRetriever(jarFileURL);
            closureRetriever = jarRet.getClosureRetriever(null, webbaseURL);
            // The child loader sees the JAR itself, its closure and any additional JARs, so
            // descriptor lookup and class loading cover all of them.
            closureRetriever.add(jarRet, null, webbaseURL, additionalJars, true);
            loader = PvClassLoader.getClassLoader();
            loader = PvClassLoader.createChildLoader(closureRetriever);
    
            // retrieve deployment descriptor
            input = extractDescriptor(loader);
    
            // read JAR and create object
            try {
                // The metadata always starts as type "EJBJar". init() changes it to "Jar" when no
                // descriptor was found.
                jarMeta = new MetaData("EJBJar");
                result = new Jar(jarFileURL, webbaseURL, jarRet, loader, 
                                 input, true, jarMeta, statusList);
            } catch (Exception e) {
                // A failure is reported through statusList with the JAR URL as offender, and null
                // is returned instead of throwing.
                statusList.addElement(
                      new ErrorDesc(ErrorDesc.ED_LEVEL_FATAL,
                                    AgoException.getExceptionMessage(e), e,
                                    Resources.getIC().getString(136), 
                                    EJBDeploymentDesc.m_errParagraph, 
                                    StringMisc.toStringArray(
                                          jarFileURL.toString())));
             
                return null;
            }
    
        } finally {
            // Runs on the early null return too, so the descriptor stream is always closed. Close
            // errors are ignored.
            try{if (input != null) input.close();}catch(IOException ie){}
        }
        return result;
    }
    
    /* ************************************************************************
     * Create Jar object from JAR MetaData:
     *  o Reads Jar itself from previously extracted JAR.
     * 
     * @param jarMetaURL - The MetaData's Webbase URL.
     * @param jarMeta - Jar MetaData previously extracted from disk (...).
     * @param loader - The class loader. 
     * @param isNewDeployment - true if the original descriptor field is reset.
     * @param statusList - receives error messages.
     * 
     * @See <code>com.syrorio.rt.util.MetaData</code>
     * 
     * @Exception Exception - if loading fails due to a fatal error. 
     * ***********************************************************************/
    public static Jar fromMetaData(URL jarMetaURL, 
                                   MetaData jarMeta, // the currently loaded JARMeta 
                                   PvClassLoader loader, // the resource loader for the JAR
                                   boolean isNewDeployment, // reset the original descriptor
                                   Vector statusList) throws Exception { // status/error messages
        Jar jar;
        boolean isEJBJar = jarMeta.getBooleanValue("IsEJBJar",false);
        URL webbaseURL = AgoURLHelper.getWebbaseURL(jarMetaURL);
        URL jarURL;
        JarResourceRetriever jarRet;
        String xmlStr;
        Reader reader;
        
        // An EJB JAR takes its descriptor from the first available source: edited XML in
        // "EJBDescriptor", then the saved original, then the JAR's own META-INF/ejb-jar.xml. If
        // none exists the reader is null and the JAR ends up non-EJB.
        if (isEJBJar) {
            // check whether we'll have to load deployment descriptor
            reader  = null;
            xmlStr = jarMeta.getStringValue("EJBDescriptor",null); // load from metadata
            if (xmlStr == null) {
                xmlStr = jarMeta.getStringValue("EJBOriginalDescriptor",null);
            }
            if (xmlStr != null) {
                reader = new StringReader(xmlStr);
            } else {
                reader = extractDescriptor(loader);
            }
    
            // create and initialize retriever
            jarURL = AgoURLHelper.getJarURL(webbaseURL,
                                            AgoURLHelper.getUrlName(jarMetaURL),
                                            false);
            // The JAR URL is built from the webbase URL and the name part of the metadata URL.
            jarRet = PvResourceRetrieverCache.getJarResourceRetriever(jarURL);
    
            // create Jar instance, including descriptor
            try {
                jar = new Jar(jarURL, webbaseURL, jarRet, loader, reader,
                              isNewDeployment, jarMeta, statusList);
            } finally {
                try{if (reader != null) reader.close();}catch(IOException ie){}
            }
        } else {
            // The stub constructor creates fresh "Jar" metadata. The caller's metadata then
            // replaces it, so its stored values are kept and are not rewritten by init().
            jar = new Jar(webbaseURL, false, loader, isNewDeployment, statusList);
            jar.m_meta = jarMeta;
        }
        return jar;
    }
    
    /* ************************************************************************
     * Create Jar object from JAR MetaData:
     *  o Reads Jar itself from previously extracted JAR.   
     * 
     * @param jarMetaURL - The MetaData's Webbase URL.
     * @param additionalJars - The set of additional JARs that is included 
     *   in the resource loader.
     * @param statusList - receives error messages.
     * 
     *  See <code>com.syrorio.rt.util.MetaData</code>
     * ***********************************************************************/
    public static Jar fromMetaData(URL jarMetaURL, String[] additionalJars, 
                                   boolean isNewDeployment, Vector statusList) 
                      throws Exception {
        PvClassLoader loader; // the resource loader for the JAR
        MultiSrcResourceRetriever closureRetriever; // all involved retrievers
        MetaData jarMeta;
        MetaData fldMeta;
        URL webbaseURL;
        URL jarURL;
        JarResourceRetriever jarRet;
    
        // load MetaData
        jarMeta = PvJarMDCache.getJarMeta(jarMetaURL);
        fldMeta = DeplHelper.getRuntimeMetaData(jarMeta);
        DeplHelper.convertUsesJars(jarMeta, fldMeta);
    
        // create loader for the JAR
        webbaseURL = AgoURLHelper.getWebbaseURL(jarMetaURL);
        jarURL = AgoURLHelper.getJarURL(webbaseURL,
                                        AgoURLHelper.getUrlName(jarMetaURL),
                                        false);
        jarRet = PvResourceRetrieverCache.getJarResourceRetriever(jarURL);
        closureRetriever = jarRet.getClosureRetriever(null, webbaseURL);
        closureRetriever.add(jarRet, null, webbaseURL, additionalJars, true);
        loader = PvClassLoader.getClassLoader();
        loader = PvClassLoader.createChildLoader(closureRetriever);
    
        return fromMetaData(jarMetaURL, jarMeta, loader, isNewDeployment,
                            statusList);
    }

    /* ************************************************************************
     * Returns this object's class cache.
     * ***********************************************************************/
    public EJBClassCache getClassCache() {
        return m_cache;
    }
    
    /* ************************************************************************
     * Returns an Enumeration of the EJBClass objects for all classes known to
     * this JAR's class loader.
     * 
     * See also <code>com.syrorio.shr.util.ArrayEnumeration</code>
     * ***********************************************************************/
    public Enumeration getClasses() {
        // The enumeration reads the class loader's class names at this moment and skips names the
        // cache cannot resolve.
        return new JarClassEnumeration(m_cache);
    }
    
    /* ************************************************************************
     * Returns the deployment descriptor, or null if the JAR is not an EJB JAR.
     * ***********************************************************************/
    public EJBDeploymentDesc getDeploymentDesc() {
        return m_desc;
    }

    /* ************************************************************************
     * Returns the deployment descriptor's XML code, or null if the JAR is not 
     * an EJB JAR.
     * ***********************************************************************/
    public String getEJBDescXML() {
        // Returns null for non-EJB JARs, because m_desc is null only then.
        if (!isEJBJar()) return null;
        return m_desc.getXML();
    }

    /* ************************************************************************
     * Returns the underlying metadata.
     * ***********************************************************************/
    public MetaData getMetaData() {
        return m_meta;
    }
    
    /* ************************************************************************
     * Returns the name of this JAR
     * ***********************************************************************/
    public String getName() {
        return m_name;
    }
    
    /* ************************************************************************
     * Returns the bean stage (or the stage at which the JAR was extracted).
     * @See setStage(int)
     * ***********************************************************************/
    public int getStage() {
        // Metadata without a stage reads as DESIGN_STAGE.
        return m_meta.getIntValue("EJBBeanStage",DESIGN_STAGE);
    }

    /* ************************************************************************
     * Returns a descriptive string for a stage.
     * ***********************************************************************/
    static String getStageString(int stage) {
        switch(stage) {
            case DESIGN_STAGE:
                return "DESIGN_STAGE";
            case ASSEMBLY_STAGE:
                return "ASSEMBLY_STAGE";
            case DEPLOY_STAGE:
                return "DEPLOY_STAGE";
            default:
                // Values outside 0..2 are not rejected by setStage(), so they print as "???".
                return "???";
        }
    }
   
    /* ************************************************************************
     * Returns the webbase URL.
     * ***********************************************************************/
    public URL getWebbaseURL() {
        return m_webbaseURL;
    }
    
    /* ************************************************************************
     * Initialise this instance.
     * Compared to the constructor, this method loads the JAR with any supplied
     * data.
     * ***********************************************************************/
    private void init(String jarName, URL webbaseURL, JarResourceRetriever jarRet,
                      EJBClassCache cache, Reader xmlReader, 
                      boolean isNewDeployment, MetaData jarMeta,
                      Vector msgs) {
        try {
            m_name = jarName;
            m_jarRet = jarRet;
            m_webbaseURL = webbaseURL;
            m_meta = jarMeta;
            // The cache and metadata must be assigned before the descriptor is built, because the
            // descriptor is constructed against both.
            m_cache = cache;
        
            // create object from descriptor
            if (xmlReader != null) {
                // If this throws, m_desc keeps its previous value, and the error goes to msgs
                // instead of propagating.
                m_desc = new EJBDeploymentDesc(m_cache, xmlReader, m_meta,
                                                     msgs);
                // The current "EJBDescriptor" value becomes the original on a new deployment, or
                // when no original was recorded yet. Otherwise the first recorded original is kept
                // across reloads.
                if (isNewDeployment || m_meta.getStringValue("EJBOriginalDescriptor",null) == null) {
                    m_meta.setValue("EJBOriginalDescriptor", m_meta.getStringValue("EJBDescriptor",null));
                }
            }
            // The flag and type are set on every init, including for non-EJB JARs, so the metadata
            // always matches whether a descriptor exists.
            boolean isEJBJar = isEJBJar();
            m_meta.setValue("IsEJBJar",isEJBJar);
            m_meta.setType(isEJBJar ? "EJBJar" : "Jar");

        } catch (Exception e) {
            e.printStackTrace();
            msgs.addElement(
                  new ErrorDesc(ErrorDesc.ED_LEVEL_NON_FATAL,AgoException.getExceptionMessage(e), 
                                e, Resources.getIC().getString(136), 
                                EJBDeploymentDesc.m_errParagraph, 
                                StringMisc.toStringArray(jarName)));
        } finally {
            // Runs even after a failure above, using whatever descriptor the JAR holds at that
            // point.
            EJBDeploymentDesc desc = getDeploymentDesc();
            if (desc != null) {
                // A freshly loaded or replaced descriptor starts out not dirty.
                desc.setDirty(false);
                String ejbClientJar = desc.getJarDesc().getStringValue("ejb-client-jar", null);
                if(ejbClientJar != null) {
                    try {
                        // Assumes the cache's loader uses a MultiSrcResourceRetriever, as the
                        // loaders created in this class do. A failed cast or add is reported with
                        // the client JAR name as offender.
                        MultiSrcResourceRetriever retriever = (MultiSrcResourceRetriever)cache.getClassLoader().getRetriever();
                        retriever.add(m_jarRet, null, m_webbaseURL, ejbClientJar, true);
                    } catch(Exception e) {
                        e.printStackTrace();
                        msgs.addElement(
                           new ErrorDesc(ErrorDesc.ED_LEVEL_NON_FATAL, AgoException.getExceptionMessage(e), 
                                         e, Resources.getIC().getString(136), 
                                         EJBDeploymentDesc.m_errParagraph, 
                                         StringMisc.toStringArray(ejbClientJar)));
                    }
                }
            }
        }            
    }
    
    /* ************************************************************************
     * Initialise this instance. Compared to the constructor, this method
     * loads the JAR with any supplied data.
     * The class cache is obtained for the given class loader.
     * ***********************************************************************/
    private void init(String jarName, URL webbaseURL, JarResourceRetriever jarRet,
                      PvClassLoader loader, 
                      Reader xmlReader, boolean isNewDeployment, 
                      MetaData jarMeta, Vector msgs) {
        try {
            // A failure to obtain the class cache is reported to msgs and leaves every field
            // unset.
            init(jarName, webbaseURL, jarRet, 
                 EJBClassCache.getClassCache(loader, this), xmlReader,
                 isNewDeployment, jarMeta, msgs);
        } catch (Exception e) {
            e.printStackTrace();
            msgs.addElement(
                  new ErrorDesc(ErrorDesc.ED_LEVEL_NON_FATAL,AgoException.getExceptionMessage(e), 
                                e, Resources.getIC().getString(136), 
                                EJBDeploymentDesc.m_errParagraph, 
                                StringMisc.toStringArray(jarName)));
        }        
    }

    /* ************************************************************************
     * Returns true if this Jar is being handled as an EJB jar.
     * ***********************************************************************/
    public boolean isEJBJar() {
        return getDeploymentDesc() != null;
    }

    /* ************************************************************************
     * The main() method, used when running as an application.
     * ***********************************************************************/
    public static void main(String args[]) {
        AgoCmdLine cmdLine;

        AGC.initFromApplication(null, null, args);

        cmdLine = AgoCmdLine.getCmdLine(args,"hm","");

        // usage() exits the process, so test() runs only when a file argument is given and -h is
        // absent.
        if (cmdLine.hasSwitch('h') || cmdLine.getArgCount() == 0) usage();
        
        test(cmdLine.getArgString(0), cmdLine.hasSwitch('m'));
    }
    
    /* ************************************************************************
     * Merges this JAR's deployment descriptor with one created from the given
     * XML string.
     * The descriptor's XML string is not updated.
     *       
     * @param jarMeta - the metadata cache for this JAR.
     * @param xmlStr - the deployment descriptor's data.
     * @param errors - the list of errors; errors are not cleared.
     * ***********************************************************************/
    private void mergeDescriptor(MetaData jarMeta, String xmlStr, Vector errors) {
        EJBDeploymentDesc newDeployDesc;
        boolean validateSave;
        
        // load other descriptor as second, new descriptor
        validateSave = EJBDeploymentDesc.setValidatingMode(true);
        try {
            // The parsed descriptor is only a merge source. It is never stored, and this JAR's
            // metadata XML is not updated here.
            newDeployDesc = new EJBDeploymentDesc(m_cache, 
                                                  new StringReader(xmlStr),
                                                  jarMeta, errors);
            
            // merge other descriptor into this one
            getDeploymentDesc().merge(newDeployDesc, jarMeta, errors);
            
        } catch (Exception e) {
            e.printStackTrace();
            errors.addElement(
                 new ErrorDesc(ErrorDesc.ED_LEVEL_NON_FATAL,AgoException.getExceptionMessage(e), 
                               e, Resources.getIC().getString(136), 
                               EJBDeploymentDesc.m_errParagraph, 
                               StringMisc.toStringArray(EJBIntrospectRSrc.getIC().getString(EJBIntrospectRSrc.STR_NEW_EJB_JAR))));
        } finally {
            EJBDeploymentDesc.setValidatingMode(validateSave);
        }
    }
    
    /* ************************************************************************
     * Merges this JAR's deployment descriptor with the one stored in the 
     * given metadata. Nothing is done if the metadata holds no descriptor.
     * The descriptor's XML string is not updated.
     *       
     * @param jarMeta - the metadata cache for the other JAR.
     * @param errors - the list of errors; errors are not cleared.
     * ***********************************************************************/
    private void mergeDescriptor(MetaData jarMeta, Vector errors) {
        String newDescXML;
        
        // check descriptor XML as second, new descriptor
        newDescXML = jarMeta.getStringValue("EJBDescriptor",null);
        // Metadata without a descriptor contributes nothing to the merge.
        if (newDescXML == null) return;
        
        mergeDescriptor(jarMeta, newDescXML, errors);     
    }
    
    /* ************************************************************************
     * Merges the deployment descriptor from this JAR with the descriptors 
     * from all JARs it uses. That is, this JAR's descriptor is reset to the
     * default one, and the deployment descriptors from all JARs listed in 
     * this JAR's metadata are added to it. 
     * The descriptor's XML is stored in the metadata.
     * If this object is not an EJB jar, no action is performed.
     *       
     * @param errors - the list of errors before merging; errors are not cleared.
     * @return - the resulting descriptor.
     * ***********************************************************************/
    public EJBDeploymentDesc mergeDescriptors(Vector errors) {
        EJBDeploymentDesc deployDesc = getDeploymentDesc();
        MetaData newJarMeta; // new jar, working on it
        URL newJarURL;
        String newJarName;
        MetaDataTypeEnumeration enumeration;
        MetaData jarsMeta, meta;
        MetaData mediaMeta;
    
        // Non-EJB JARs are left unchanged, and the method returns null.
        if (deployDesc == null) {
            System.out.println("Jar.mergeDescriptors(): Jar is not an EJB jar.");
            return deployDesc;
        }
    
        // destroy this jar's deployment descriptor, as it is merged to
        // empty now.
        setEJBDescXML(m_defaultXML, errors);
    
        mediaMeta = getMetaData().findChild(null, "Name", "Media");
        if (mediaMeta != null) {
            jarsMeta = mediaMeta.findChild(null,"Name","Jars");
            if (jarsMeta != null) {
                // Entries that fail to load or merge are reported one by one, and the remaining
                // entries are still processed.
                enumeration = new MetaDataTypeEnumeration(jarsMeta, null, false, false, true);
                while (enumeration.hasMoreElements()) {
                    try {
                        meta = (MetaData) enumeration.nextElement();
                        newJarName = new StringBuffer().append(
                              m_webbaseURL.toString()).append(
                              meta.getStringValue("URL","")).toString();
                        newJarURL = new URL(newJarName);
                        // The URL is read as saved JAR metadata, not as a .jar file.
                        newJarMeta = MetaDataParser.fromURL(newJarURL);
                        mergeDescriptor(newJarMeta, errors);
                       
                    } catch (Exception e) {
                        e.printStackTrace();
                        errors.addElement(
                             new ErrorDesc(ErrorDesc.ED_LEVEL_NON_FATAL,AgoException.getExceptionMessage(e), 
                                           e, Resources.getIC().getString(136), 
                                           EJBDeploymentDesc.m_errParagraph, 
                                           StringMisc.toStringArray(EJBIntrospectRSrc.getIC().getString(EJBIntrospectRSrc.STR_NEW_EJB_JAR))));
                    }
                }
            }
        }
    
        // update metadata descriptor
        m_meta.setValue("EJBDescriptor",getDeploymentDesc().getXML());
    
        return getDeploymentDesc();
    }
    

    /* ************************************************************************
     * Dumps this object to System.out.        
     * @param indent - indentation level.
     * ***********************************************************************/
    public void print(int indent) {
        System.out.println(Misc.getIndent(indent) +"Jar:");
        System.out.println(Misc.getIndent(indent+1) +"Stage: "+getStageString(getStage()));
        if (m_desc != null) {
            m_desc.print(indent+1);
        } else {
            System.out.println("No descriptor.");
        }
        m_cache.print(indent+1);
    }

    /* ************************************************************************
     * Sets the deployment descriptor XML text from an edit buffer.
     * 
     * @param buf - buffer holding the descriptor XML, or null.
     * @param errMsgs - receives error descriptions.
     * @return the created EJBDeploymentDesc.
     * @see #setEJBDescXML(String, Vector)
     * ***********************************************************************/
    public EJBDeploymentDesc setEJBDescXML(AgoEditBuffer buf, Vector errMsgs) {
        // A null buffer becomes a null string, which removes the descriptor.
        return setEJBDescXML(buf == null ? null : buf.toString(), errMsgs);
    }  
    
    /* ************************************************************************
     * Sets the deployment descriptor XML text.
     * 
     * If this JAR did not contain an EJB deployment descriptor before, it is
     * now handled as an EJB archive (@see isEJBJar()).
     * 
     * If the given string is null the descriptor is removed and the JAR is
     * no longer an EJB jar.
     * 
     * If the given string is empty, the default descriptor is applied.
     * Otherwise, the complete string is parsed.
     *       
     * @param str - descriptor XML string, or null or empty.
     * @param errMsgs - receives error descriptions.
     * @return the created EJBDeploymentDesc.
     * ***********************************************************************/
    public EJBDeploymentDesc setEJBDescXML(String str, Vector errMsgs) {
        if (str == null) {
            // Clearing the descriptor switches the JAR back to non-EJB mode in both the object and
            // its metadata.
            m_desc = null;
            m_meta.setValue("IsEJBJar",false);
            m_meta.setType("Jar");            
            return null;
        }
        // An empty string yields an EJB JAR with no beans.
        if (str.equals("")) str = m_defaultXML;
        
        // A JAR that was not EJB before is treated as a new deployment, so its original descriptor
        // is reset. An existing EJB JAR keeps its recorded original.
        init(m_name, m_webbaseURL, m_jarRet, m_cache, 
             new StringReader(str), // new deployment descriptor
             !isEJBJar(), // new JAR?
             m_meta,
             errMsgs); 
        
        return getDeploymentDesc();
    }  
    
    /* ************************************************************************
     * Sets the bean stage.
     * 
     * @param stage - the new bean stage.
     * 
     * @See <code>DESIGN_STAGE</code>
     * @See <code>ASSEMBLY_STAGE</code>
     * @See <code>DEPLOY_STAGE</code>
     * ***********************************************************************/
    public void setStage(int stage) {
        // The value is stored without range checks.
        m_meta.setValue("EJBBeanStage", stage);
    }  

    /* ************************************************************************
     * Loads the given JAR (or saved JAR metadata) file and dumps it.
     * ***********************************************************************/
    private static void test(String jarFile, boolean metadataFile) {
        Jar jar;
        Vector statusList = new Vector();
        PvClassLoader loader;
        JarResourceRetriever retriever;
        URL url;
        
        try {
            if (metadataFile) {
                retriever = PvResourceRetrieverCache.getJarResourceRetriever(new File(jarFile));
                loader = PvClassLoader.getClassLoader();
                loader = PvClassLoader.createChildLoader(retriever);
    
                url = AGC.buildUrlFromFile(new File(jarFile));
                // The metadata path builds its own loader from the given additional JARs, here
                // none.
                jar = Jar.fromMetaData(url, null, true, statusList);
            } else {
                jar = fromFile(jarFile, null, null, statusList);
                // fromFile() returns null on failure, with the reasons in statusList.
                if (jar == null) {
                    displayErrorDescriptions(statusList);
                    return;
                }
            }
            jar.print(0);       
            jar.getMetaData().DEBUGDump();
          
       } catch (Exception e) {
           e.printStackTrace();
       }
    }

    /* ************************************************************************
     * Prints the command line usage and exits.
     * ***********************************************************************/
    private static void usage() {
        System.out.println("Usage: jview com.syrorio.ext.des.Jar [-h] [-m] file\n"
                    +"\n"
                    +"Switches:\n"
                    +"    -h    prints this help message.\n"
                    +"    -m    the argument file is a file containing saved Jar metadata\n"
                    +"              instead of a .jar file.\n"
                    );
        // Exits with status 1, also when help was explicitly requested.
        System.exit(1);
    }
}
