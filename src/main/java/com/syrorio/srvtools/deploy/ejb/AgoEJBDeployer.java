package com.syrorio.srvtools.deploy.ejb;

import com.syrorio.des.impl.codegen.AgoCompilerError;
import com.syrorio.des.impl.jarconverter.JarConverter;
import com.syrorio.rt.util.AgiMessageDisplay;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.ContentType;
import com.syrorio.rt.util.DeploymentVersion;
import com.syrorio.rt.util.MDHelper;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataTypeEnumeration;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.shr.resourceloader.AgManifest;
import com.syrorio.shr.util.FileUtil;
import com.syrorio.shr.util.PathHelper;
import com.syrorio.shr.xml.JDOMUtil;
import com.syrorio.srvtools.deploy.AgiDeployInfo;
import com.syrorio.srvtools.deploy.AgiDeployer;
import com.syrorio.srvtools.deploy.AgiDeploymentTarget;
import com.syrorio.srvtools.deploy.AgiUndeployInfo;
import com.syrorio.srvtools.deploy.AgoDeployer;
import com.syrorio.srvtools.deploy.AgoDeploymentException;
import com.syrorio.srvtools.deploy.DeployResources;
import com.syrorio.srvtools.deploy.DeployUtil;
import com.syrorio.srvtools.deploy.JarCreator;
import com.syrorio.srvtools.deploy.ejb.validator.AgoEJBValidator;
import com.syrorio.srvtools.deploy.ejb.validator.AgoValidatorResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Handles deployment of EJB jar files
 */

public class AgoEJBDeployer extends AgoDeployer
{
    /**
     * Resource class name sent as the resource-class parameter of the content type built by
     * getMimeType when the runtime metadata is uploaded.
     */
    private static final String EJB_RESOURCE_TYPE = "com.syrorio.srv.resources.AgEjbJarResource";

    // True if we are an EJB 1.1 jar.
    protected boolean m_ifEJB11 = false;

    /**
     * Set by getArchiveName once a non-null name has been derived; display name, deployed object
     * location, runtime metadata and folder naming all read it through that method.
     */
    private String m_archiveName; // cached archive name, used by most other
    // methods
    private URL m_archiveURL;

    // classpath specified by the installer (during nested deployment)
    private String m_earClasspath;

    // ClassLoader specified by the installer (during nested deployment)
    private ClassLoader m_earClassLoader;

    private Document m_ddDocument; // Deployment descriptor XML document

    /**
     * Its name must be ejb-jar, compared ignoring case, or init fails with NO_EJB_JAR_ERR.
     */
    private Element m_ddRootElement; // Root element in descriptor document

    private Document m_dpDocument; // Deployment plan document

    /**
     * This is the ejbJar child of the plan root, not the root itself; parseDeploymentPlan also
     * uses a non-null value to skip parsing again.
     */
    private Element m_dpRootElement; // Root element in plan document

    /**
     * Taken from the resolver in resolve; buildRuntimeMetaData nests it under an EJBInfo node of
     * the runtime tree.
     */
    private MetaData m_beanMeta; // the Meta Data Tree for EJB Bean from
    // CG

    private MetaData m_runtimeMeta; // Meta Data Tree for runtime

    /**
     * Generated Java files from codegen; stub generation receives it and compile passes it to
     * compileJavaFiles, so compile depends on codegen having run.
     */
    private List m_javaList;

    /**
     * Created in validate; resolve, getEJBReferences and codegen all read it, so validate must
     * precede them.
     */
    private EJBDeploymentResolver m_resolver;

    /**
     * Null when EJB validation is skipped; otherwise it runs on its own thread from validate until
     * deploy joins it in displayValidationInfo.
     */
    private AgoEJBValidator m_validator;

    /**
     * Cache filled on the first call to getDisplayName.
     */
    private String m_displayName;

    public AgoEJBDeployer( AgiMessageDisplay display, AgiDeployer parentDeployer )
    {
        // The resources from EJBResources supply the message texts that buildMessage and
        // throwDeploymentEx use.
        super( EJBResources.getIC(), display, parentDeployer );
    }

    /**
     * Walks EJBRef entries and then EJBLocalRef entries of the bean metadata; for each one lacking
     * an EJBLink, resolves its Value against the EAR-level references and writes the resolved JNDI
     * name back as EJBLink. An unresolved value is reported through throwDeploymentEx with
     * EJB_LINK_ERR, the value and the display name.
     */
    private void addEJBRefs( List earEJBRefs, MetaData beanMeta ) throws AgoDeploymentException
    {
        // Both arguments are checked before any metadata is touched, so a null leaves the bean
        // tree unchanged.
        if (earEJBRefs == null || beanMeta == null)
            throw new IllegalArgumentException();

        // First, add EJB references to the remote interface
        MetaDataTypeEnumeration enumeration = new MetaDataTypeEnumeration( beanMeta, "EJBRef", true );

        while( enumeration.hasMoreElements() )
        {
            MetaData ejbRefMeta = (MetaData)enumeration.nextElement();

            String ejbLink = ejbRefMeta.getStringValue( "EJBLink", null );

            // For remote references a link that Misc.emptyString reports as empty is resolved, not
            // only a missing one.
            if (Misc.emptyString( ejbLink ))
            {
                String ejbValue = ejbRefMeta.getStringValue( "Value" );

                if (deployDebug( AgiDeployInfo.VERBOSE_HIGH ))
                {
                    displayMessage( new StringBuffer( "Found an <ejb-link> to '" ).append( ejbValue ).append(
                            "' that needs EAR-level resolving" ).toString() );
                }
                // false selects remote resolution here; the local loop below passes true.
                String remoteJNDIName = resolveEJBReference( earEJBRefs, ejbValue, false );

                if (remoteJNDIName == null)
                    DeployEJBUtil.throwDeploymentEx( EJBResources.EJB_LINK_ERR, ejbValue, null,
                            getDisplayName() );

                // Writing the JNDI name into EJBLink means a second call skips this reference,
                // since its link is then present.
                ejbRefMeta.setValue( "EJBLink", remoteJNDIName );
            }
        }

        // Now, add EJB references to the local interface
        enumeration = new MetaDataTypeEnumeration( beanMeta, "EJBLocalRef", true );

        while( enumeration.hasMoreElements() )
        {
            MetaData ejbRefMeta = (MetaData)enumeration.nextElement();

            String ejbLink = ejbRefMeta.getStringValue( "EJBLink", null );

            // Unlike the remote loop, only a missing link triggers resolution here; an empty
            // string is kept as it is.
            if (ejbLink == null)
            {
                String ejbValue = ejbRefMeta.getStringValue( "Value" );

                String localJNDIName = resolveEJBReference( earEJBRefs, ejbValue, true );

                if (localJNDIName == null)
                    DeployEJBUtil.throwDeploymentEx( EJBResources.EJB_LINK_ERR, ejbValue, null,
                            getDisplayName() );

                ejbRefMeta.setValue( "EJBLink", localJNDIName );
            }
        }
    }

    /**
     * Builds the top-level EJBJar tree uploaded by deploy: version stamps, deployed name, plan
     * options for excluded XML jars and user lib jars, parent name, server jar names, standalone
     * uses jars, an Active flag, and the bean tree under EJBInfo. Jar names use "/" because they
     * are server paths; with parent "app" and a nested archive orders.jar, EJBJarName is
     * "app/orders.jar".
     */
    private MetaData buildRuntimeMetaData( MetaData beanMeta ) throws AgoDeploymentException
    {
        if (beanMeta == null)
            throw new IllegalArgumentException();

        MetaData meta = new MetaData( "EJBJar" );

        MDHelper.setMetaDataVersion( meta, JarConverter.CURRENT_VERSION );
        DeploymentVersion.setDeploymentVersion( meta, "40EJB" );
        meta.setValue( "Name", getArchiveName() );
        // Reads m_dpRootElement, so init must have parsed the plan before this runs.
        Element classpathJars = m_dpRootElement.getChild( "classpathJars" );
        if (classpathJars != null)
        {
            String excludeJ2EEXMLJars = classpathJars.getChildTextTrim( "excludeJ2EEXMLJars" );
            // Only the text true, ignoring case, sets J2EEExcludeJ2EEXMLJars; any other text
            // leaves the key unset.
            if (excludeJ2EEXMLJars != null && "true".equalsIgnoreCase( excludeJ2EEXMLJars ))
            {
                meta.setValue( "J2EEExcludeJ2EEXMLJars", true );
            }
            Element userlibJarsElement = classpathJars.getChild( "userlibJars" );
            if (userlibJarsElement != null)
            {
                String[] userlibJars = DeployUtil.getElementChildrenTextAsStringArray( userlibJarsElement, "el" );
                // An empty userlibJars element leaves J2EEUserlibJars unset rather than storing an
                // empty array.
                if (userlibJars != null && userlibJars.length > 0)
                {
                    meta.setValue( "J2EEUserlibJars", userlibJars );
                }
            }
        }

        // If an EAR was involved, we need to know about our parent
        AgiDeployer parent = getParentDeployer();

        // Only nested deployments record J2EEParentName.
        if (parent != null)
            meta.setValue( "J2EEParentName", parent.getDeployedName() );

        meta.setValue( "EJBJarName", getEJBJarName( "/" ) );

        // add also uses jars entries like those defined in manifest.
        if (standalone()) // We don't support uses jars in EAR
        {
            String[] usesJars = getUsesJars();
            if (usesJars != null)
                meta.setValue( "UsesJars", usesJars );
        }

        // Null when the descriptor has no ejb-client-jar, in which case EJBClientJarName is
        // omitted and removeServerJars later skips the client jar.
        String clientJar = getClientJarName( "/" );

        if (clientJar != null)
            meta.setValue( "EJBClientJarName", clientJar );

        meta.setValue( "Active", Boolean.TRUE );

        MetaData metaInfo = new MetaData( "EJBInfo" );

        // Nesting gives EJBJar, then EJBInfo, then the bean tree from the resolver.
        metaInfo.addChild( beanMeta );
        meta.addChild( metaInfo );

        return meta;
    }

    /**
     * Rebuilds the local jars under <base>/jars/<parent>/<folder>: an optional client jar holding
     * the original client jar contents plus the generated classes, and the EJB jar holding the
     * exploded archive. Generated classes go into exactly one of the two jars, the client jar when
     * one is declared and the EJB jar otherwise. Local file names use File.separator, while
     * uploadServerJars uses "/" for the matching server paths.
     */
    private void buildServerJars() throws Exception
    {
        String jarsDirName = getJarsDirName();
        File jarsDir = new File( getJarsDir(), new StringBuffer( String.valueOf( getParentString( File.separator ) ) )
                .append( getEJBClassesJarsFolderName() ).toString() );

        // The old directory is removed first so files from an earlier build of the same archive
        // cannot end up beside the new jars.
        if (jarsDir.exists())
            FileUtil.rm( jarsDir );

        jarsDir.mkdirs();

        // create client jar only if specified in deployment descriptor.
        AgoDeployer parent = (AgoDeployer)getParentDeployer();

        String clientJar = getClientJarPath();
        if (clientJar != null && clientJar.length() > 0)
        {

            JarCreator jarc = new JarCreator( new StringBuffer( String.valueOf( jarsDirName ) ).append( File.separator )
                    .append( getClientJarName( File.separator ) ).toString() );
            try
            {
                // Standalone reads the private copy that init made under the client directory;
                // nested reads the client jar from the parent's exploded directory.
                if (parent == null)
                {
                    jarc.addJarContents( new File( getClientDir(), clientJar ) );
                }
                else
                {
                    jarc.addJarContents( new File( parent.getExplodedDir(), clientJar ) );
                }
                // The generated classes go into the client jar and are
                // omitted from the ejb jar itself.
                jarc.addFile( getClassesDir(), null, null, false );
            }
            finally
            {
                // Closing in finally runs even when adding contents fails; the exception still
                // reaches createDeploymentObjects, which wraps it.
                jarc.close();
            }
        }

        JarCreator jarc = new JarCreator( new StringBuffer( String.valueOf( jarsDirName ) ).append( File.separator )
                .append( getEJBJarName( File.separator ) ).toString() );
        try
        {
            jarc.addFile( getExplodedDir(), null, null, false );

            // without a client jar the generated classes go into the ejb jar
            if (clientJar == null || clientJar.length() == 0)
            {
                jarc.addFile( getClassesDir(), null, null, false );
            }
        }
        finally
        {
            jarc.close();
        }
    }

    /**
     * Returns a list of jars that this ejb jar 'uses'. It collects the files that appear in the deployment plan's
     * <usesJars> element, the additional jars and the manifest class path.
     */
    private List buildUsesJars( List additionalJars, File manifestFile ) throws IOException
    {
        // Order is plan usesJars entries, then the additional jars, then the manifest Class-Path
        // entries; duplicates are not removed.
        List usesJars = new ArrayList();

        List usesJarsElements = DeployUtil.getElementChildrenAsList( m_dpRootElement, "usesJars" );
        if (usesJarsElements != null)
        {
            int count = usesJarsElements.size();
            for( int i = 0; i < count; i++ )
            {
                // getChildTextTrim returns the text of the first el child only, so each usesJars
                // element adds one entry.
                usesJars.add( ((Element)usesJarsElements.get( i )).getChildTextTrim( "el" ) );
            }
        }
        // add list of additional uses jars if any.
        if (additionalJars != null && additionalJars.size() > 0)
        {
            usesJars.addAll( additionalJars );
        }
        String[] manifestNames = null;
        if (manifestFile != null && manifestFile.exists())
        {
            AgManifest manifest = new AgManifest( manifestFile );
            if (manifest != null)
            {
                String classpath = manifest.getClasspath();
                if (classpath != null)
                {
                    // Class-Path entries are separated by spaces; for example "lib/a.jar
                    // orders-client.jar" with ejb-client-jar orders-client.jar adds only
                    // lib/a.jar, because the comparison below drops the client jar.
                    manifestNames = StringMisc.split( classpath, " " );
                }
            }
            if (manifestNames != null)
            {
                int count = manifestNames.length;
                for( int i = 0; i < count; i++ )
                {
                    if (deployDebug( AgiDeployInfo.VERBOSE_DEBUG ))
                        debugMessage( new StringBuffer( "Adding " ).append( manifestNames[i] ).append(
                                " from manifest" ).toString() );
                    // The comparison is exact, so the client jar is dropped only when the manifest
                    // entry equals the ejb-client-jar text character for character.
                    if (!manifestNames[i].equals( getClientJarPath() )) // exclude
                        // client
                        // jar
                        usesJars.add( manifestNames[i] );
                }
                return usesJars;
            }
        }
        return usesJars;
    }

    /**
     * This method is called after a failed deploy. It attempts to clean up by removing anything we uploaded. Errors
     * here are ignored, as we were called after some other error was detected.
     */
    public void cleanup()
    {
        if (deployDebug( AgiDeployInfo.VERBOSE_HIGH ))
            displayMessage( new StringBuffer( "Entering cleanup in EJB deployer for " ).append( getDisplayName() )
                    .toString() );

        try
        {
            // m_runtimeMeta is null if the failure came before createDeploymentObjects built it,
            // and then no jars are removed. A failure removing the deployed object does not
            // skip the jar removal.
            MetaData meta = m_runtimeMeta;
            try
            {
                removeServerDeployedObject();
            }
            catch( Exception ex )
            {
                if (deployDebug( AgiDeployInfo.VERBOSE_HIGH ))
                    ex.printStackTrace();
            }
            removeServerJars( meta );
        }
        catch( Exception ex )
        {
            if (deployDebug( AgiDeployInfo.VERBOSE_HIGH ))
                ex.printStackTrace();
        }

        if (deployDebug( AgiDeployInfo.VERBOSE_HIGH ))
            displayMessage( new StringBuffer( "Leaving cleanup in EJB deployer for " ).append( getDisplayName() )
                    .toString() );
        // Only standalone deployments print the restore message.
        if (standalone() && deployDebug( AgiDeployInfo.VERBOSE_LOW ))
            displayMessage( "Deployment failed. Server has been restored to previous state." );
    }

    /**
     * Generates the EJB sources with EJBCGDriver from the resolver, then generates stubs for the
     * interfaces declared in the descriptor plus those found on the classpath. The driver uses
     * this jar's own classpath and loader; the EAR classpath and loader, when set, apply only to
     * the interface search and stub generation.
     */
    public void codegen() throws AgoDeploymentException
    {
        if (deployDebug( AgiDeployInfo.VERBOSE_HIGH ))
            displayMessage( new StringBuffer( "Entering codegen in EJB deployer for " ).append( getDisplayName() )
                    .toString() );

        // hasError is read without waiting for the validator thread, so only errors found so far
        // cause the skip; deploy makes the final check after joining.
        if (m_validator != null && m_validator.hasError())
        {
            return;
        }

        // Neither the classes directory nor the system classpath is included: sources, exploded
        // archive and client jar only.
        String classpath = getCompileClasspath( false, false );

        ClassLoader loader = getCompileClassLoader( classpath );

        File sourcesDir = getSourcesDir();

        if (!sourcesDir.exists())
            sourcesDir.mkdirs();

        EJBCGDriver codegenDriver = new EJBCGDriver( m_resolver, sourcesDir, loader, getDeployInfo().getVerboseLevel(),
                getDisplayName() );
        codegenDriver.generate();
        m_javaList = codegenDriver.getJavaList();

        // The overrides come after the driver has run, so generation and interface search can use
        // different loaders.
        if (m_earClasspath != null)
            classpath = m_earClasspath;

        if (m_earClassLoader != null)
            loader = m_earClassLoader;

        // The declared list is extended in place with the interfaces found on the classpath before
        // both go to generateStubs together.
        List declaredInterfaceList = AgoDeployer.getDeclaredEJBInterfaces( m_ddRootElement, loader, true );
        List foundInterfaceList = AgoDeployer.searchClasspathForEJBInterfaces( classpath, loader, deployDebug( AgiDeployInfo.VERBOSE_HIGH ) );
        declaredInterfaceList.addAll( foundInterfaceList );

        generateStubs( declaredInterfaceList, sourcesDir, m_javaList, loader );

        if (deployDebug( AgiDeployInfo.VERBOSE_HIGH ))
            displayMessage( new StringBuffer( "Leaving codegen in EJB deployer for " ).append( getDisplayName() )
                    .toString() );
    }

    /**
     * Compiles the generated files into <base>/classes. Standalone starts from the full compile
     * classpath; nested starts from the classpath the parent handed over. The system classpath is
     * then appended to whichever base was chosen.
     */
    public void compile() throws AgoDeploymentException
    {
        if (deployDebug( AgiDeployInfo.VERBOSE_HIGH ))
            displayMessage( new StringBuffer( "Entering compile in EJB deployer for " ).append( getDisplayName() )
                    .toString() );

        if (m_validator != null && m_validator.hasError())
        {
            return;
        }
        String classpath = null;
        if (standalone())
        {
            classpath = getCompileClasspath( true, true );
        }
        else
        {
            classpath = m_earClasspath;
        }
        classpath = new StringBuffer( String.valueOf( classpath ) ).append( File.pathSeparator ).append(
                getSystemClasspath() ).toString();
        File classesDir = getClassesDir();

        classesDir.mkdirs();

        AgoCompilerError[] errors = compileJavaFiles( classpath, classesDir, m_javaList, false );

        // Any non-null error array aborts with COMPILE_ERR, whatever its length.
        if (errors != null)
        {
            DeployEJBUtil.throwDeploymentEx( EJBResources.COMPILE_ERR, getDisplayName() );
        }

        if (deployDebug( AgiDeployInfo.VERBOSE_HIGH ))
            displayMessage( new StringBuffer( "Leaving compile in EJB deployer for " ).append( getDisplayName() )
                    .toString() );
    }

    /**
     * Builds the runtime metadata and then the local jars. Because m_runtimeMeta is assigned
     * before buildServerJars, a cleanup after a jar-building failure still has the jar names to
     * remove.
     */
    public void createDeploymentObjects() throws AgoDeploymentException
    {
        if (deployDebug( AgiDeployInfo.VERBOSE_HIGH ))
            displayMessage( new StringBuffer( "Entering createDeploymentObjects in EJB deployer for " ).append(
                    getDisplayName() ).toString() );

        if (m_validator != null && m_validator.hasError())
        {
            return;
        }

        m_runtimeMeta = buildRuntimeMetaData( m_beanMeta );
        try
        {
            // Every exception from jar building is wrapped in an AgoDeploymentException carrying
            // the same message and the display name.
            buildServerJars();
        }
        catch( Exception ex )
        {
            if (deployDebug( AgiDeployInfo.VERBOSE_HIGH ))
                ex.printStackTrace();
            throw new AgoDeploymentException( ex.getMessage(), ex, getDisplayName() );
        }

        if (deployDebug( AgiDeployInfo.VERBOSE_HIGH ))
            displayMessage( new StringBuffer( "Leaving createDeploymentObjects in EJB deployer for " ).append(
                    getDisplayName() ).toString() );
    }

    /**
     * Waits for the validator and prints its reports, fails with VALIDATION_FAIL_ERR if it found
     * errors, then uploads the jars and then the runtime metadata. Standalone deployments check
     * the target's stored exception after each upload, so the metadata is not uploaded after a
     * failed jar upload.
     */
    public void deploy() throws AgoDeploymentException
    {
        if (deployDebug( AgiDeployInfo.VERBOSE_LOW ))
        {
            displayMessage( new StringBuffer( "Beginning deployment to the server for the EJB " )
                    .append( getDisplayName() ).toString() );
        }

        displayValidationInfo();

        if (m_validator != null && m_validator.hasError())
        {
            DeployEJBUtil.throwDeploymentEx( EJBResources.VALIDATION_FAIL_ERR, getArchiveName(), null,
                    getDisplayName() );
        }
        try
        {
            uploadServerJars();
            if (standalone())
            {
                Exception ex = m_deploymentTarget.getDeploymentException();
                if (ex != null)
                    throw new AgoDeploymentException( "Upload of JAR files to the server failed.", ex,
                            getDisplayName() );
            }
            uploadServerDeployedObject();
            if (standalone())
            {
                Exception ex = m_deploymentTarget.getDeploymentException();
                if (ex != null)
                    throw new AgoDeploymentException( "Upload of deployment data to the server failed.", ex,
                            getDisplayName() );
            }
        }
        catch( AgoDeploymentException ex )
        {
            throw ex;
        }

        catch( Exception ex )
        {
            if (deployDebug( AgiDeployInfo.VERBOSE_HIGH ))
                ex.printStackTrace();
            throw new AgoDeploymentException( ex.getMessage(), ex, getDisplayName() );
        }

        if (deployDebug( AgiDeployInfo.VERBOSE_LOW ))
        {
            displayMessage( new StringBuffer( "Completed deployment to the server for the EJB " )
                    .append( getDisplayName() ).toString() );
        }
    }

    /**
     * Joins the validator thread so its results are complete, then prints every non-null report
     * and any exception text. The early failure message reflects only errors found before the
     * join, and the reports are printed in finally, so they appear even if the wait is
     * interrupted.
     */
    private void displayValidationInfo()
    {
        if (m_validator == null)
            return;
        if (m_validator.hasError())
            debugMessage( new StringBuffer( "Validation failed. Stop deploying..." ).append( getDisplayName() )
                    .toString() );
        try
        {
            if (m_validator.isAlive())
                m_validator.join();
        }
        catch( InterruptedException ex )
        {
            // An interruption is only printed; the reports still print and deploy then checks
            // hasError.
            ex.printStackTrace();
        }
        finally
        {
            AgoValidatorResult[] results = m_validator.getValidationResult();

            if (results != null)
            {
                for( int i = 0, size = results.length; i < size; i++ )
                {
                    String report = results[i].getValidationReport();

                    if (report != null)
                        displayMessage( report );
                }
            }

            String ex = m_validator.getExceptionString();

            if (ex != null)
                displayMessage( ex );
        }

    }

    /**
     * Deploy mode takes the plan's deployedObject text, rejecting a space or an empty value;
     * without it, the archive file name is used with dots replaced, so orders.jar becomes
     * orders_jar. Undeploy mode takes the part after the last "/" of the deployment name, so
     * app/orders_jar gives orders_jar. Any other mode throws IllegalStateException. Only non-null
     * names are cached, so a null result is derived again on the next call.
     */
    private String getArchiveName()
    {
        if (m_archiveName != null)
            return m_archiveName;

        String name = null;
        if (getDeploymentMode() == MODE_DEPLOY) // deploying
        {
            name = m_dpRootElement.getChildText( "deployedObject" );
            if (name != null)
            {
                // Only the space character is checked, not other white space.
                if (name.indexOf( " " ) != -1) // white space is not allowed
                    throw new IllegalStateException(
                            new StringBuffer(
                                    "deployedObject in Deployment Plan shouldn't contain white space for " ).append(
                                    getDeployInfo().getDeploymentArchive().getName() ).append( "." ).toString() );

                if (name.equals( "" )) // empty name is not allowed
                    throw new IllegalStateException( new StringBuffer(
                            "deployedOjbect in Deployment Plan shouldn't be an empty string for " ).append(
                            getDeployInfo().getDeploymentArchive().getName() ).append( "." ).toString() );
            }
            else
            {
                name = getDeployInfo().getDeploymentArchive().getName();
                if (name.indexOf( " " ) != -1)
                    throw new IllegalStateException(
                            new StringBuffer(
                                    "Deployed object shouldn't contain white space, please either specify deployedObject in Deployment Plan or modify your archive file name to meet this requirement for " ).append(
                                    getDeployInfo().getDeploymentArchive().getName() ).append( "." ).toString() );

                // A file name with a space was rejected just above, so the replaced name contains
                // no space either.
                name = name.replace( '.', '_' );
            }
            if (name == null)
                return null;
        }
        else
        {
            // If we're not deploying, we cannot validate that the deployment
            // plan contains <deployedObject>
            if (getDeploymentMode() == MODE_UNDEPLOY) // undeploying
            {
                // When undeploying an EJB, the name is the last part of the deployment name
                name = getUndeployInfo().getDeploymentName();
                if (name == null)
                    return null;
                int index = name.lastIndexOf( "/" );
                if (index != -1)
                    name = name.substring( index + 1 );
            }
            else
                throw new IllegalStateException();
        }
        // we cache only valid archive names
        m_archiveName = name;
        return name;
    }

    /**
     * Built once by prefixing "file:" to the archive's absolute path; only toString uses it.
     */
    private URL getArchiveURL() throws MalformedURLException
    {
        if (m_archiveURL != null)
            return m_archiveURL;

        m_archiveURL = new URL( new StringBuffer( "file:" ).append(
                getDeployInfo().getDeploymentArchive().getAbsolutePath() ).toString() );

        return m_archiveURL;
    }

    private File getClassesDir()
    {
        return new File( getBaseDir(), "classes" );
    }

    public String getClasspath()
    {
        // Includes the classes directory but not the system classpath.
        return getCompileClasspath( false, true );
    }

    private File getClientDir()
    {
        return new File( getBaseDir(), "client" );
    }

    /**
     * Requires init; flattens both separator kinds in the ejb-client-jar path, so
     * lib/orders-client.jar becomes lib_orders-client.jar. Returns null when no client jar is
     * declared.
     */
    public String getClientJarName()
    {
        checkInit( true );

        String clientJar = getClientJarPath();

        if (clientJar == null || clientJar.length() == 0)
            return null;

        clientJar = clientJar.replace( '/', '_' );
        clientJar = clientJar.replace( '\\', '_' );

        return clientJar;
    }

    /**
     * Adds the parent prefix with the given separator and the standalone folder to the flattened
     * name; nested with parent "app" and "/" gives app/lib_orders-client.jar. The folder part
     * always ends in "/", whatever separator is passed.
     */
    private String getClientJarName( String separator )
    {
        String clientJar = getClientJarPath();

        if (clientJar == null || clientJar.length() == 0)
        {
            return null;
        }
        clientJar = clientJar.replace( '/', '_' );
        clientJar = clientJar.replace( '\\', '_' );
        return new StringBuffer( String.valueOf( getParentString( separator ) ) ).append(
                getEJBClassesJarsFolderName() ).append( clientJar ).toString();
    }

    /**
     * Raw ejb-client-jar text, a path relative to the ejb jar's location; null when the element is
     * absent.
     */
    private String getClientJarPath()
    {
        return m_ddRootElement.getChildText( "ejb-client-jar" );
    }

    /**
     * Order is classes directory (optional), sources, exploded archive, client jar, system
     * classpath (optional). With addClassesDir false the result starts with a path separator;
     * standalone with client jar c.jar on Unix, getCompileClasspath(false, false) yields
     * ":<base>/sources:<exploded>:<base>/client/c.jar".
     */
    private String getCompileClasspath( boolean addSystemClasspath, boolean addClassesDir )
    {
        StringBuffer buf = new StringBuffer();

        if (addClassesDir)
        {
            buf.append( getClassesDir().getAbsolutePath() );
        }

        buf.append( File.pathSeparator );
        buf.append( getSourcesDir().getAbsolutePath() );
        buf.append( File.pathSeparator );
        buf.append( getExplodedDir().getAbsolutePath() );

        // Add the client jar, taken from the parent's exploded directory
        // when nested or from the private client directory when standalone.
        AgoDeployer parent = (AgoDeployer)getParentDeployer();
        String clientJar = getClientJarPath();

        if (clientJar != null && clientJar.length() > 0)
        {
            if (parent != null)
            {
                buf.append( File.pathSeparator );
                buf.append( parent.getExplodedDir().getAbsolutePath() );
                buf.append( File.separator );
                buf.append( clientJar );
            }
            else
            {
                buf.append( File.pathSeparator );
                File clientJarFile = new File( getClientDir(), clientJar );
                buf.append( clientJarFile.getAbsolutePath() );
            }
        }

        if (addSystemClasspath)
        {
            buf.append( File.pathSeparator );
            buf.append( getSystemClasspath() );
        }

        return buf.toString();
    }

    public String getDeployedName()
    {
        // Same value as getArchiveName, including its exceptions in deploy mode.
        return getArchiveName();
    }

    /**
     * Gives <jarObjectsPath>/<parent/><name>; with parent "app" and name orders_jar this ends in
     * /app/orders_jar. uploadServerDeployedObject builds the same string, so the permit check in
     * init, the upload and the removal all address one object.
     */
    private String getDeployedObjectLocation() throws java.net.MalformedURLException
    {
        return new StringBuffer( String.valueOf( getJarObjectsPath() ) ).append( "/" ).append(
                getParentString( "/" ) ).append( getArchiveName() ).toString();
    }

    public int getDeployerType()
    {
        return 2;
    }

    /**
     * Shows the deployed name with the file name in parentheses when they differ, for example
     * orders_jar(orders.jar); when equal it shows the file name alone. Through getArchiveName it
     * reads the plan in deploy mode, so it is safe to call only after parseDeploymentPlan.
     */
    private String getDisplayName()
    {
        // The following logic is to display archive name for failure
        // information
        if (m_displayName != null)
            return m_displayName;

        String archiveName = getDeployInfo().getDeploymentArchive().getName();
        String deployName = getArchiveName();

        if (archiveName.equals( deployName ))
        {
            m_displayName = archiveName;
        }
        else
        {
            m_displayName = new StringBuffer( String.valueOf( deployName ) ).append( "(" ).append( archiveName )
                    .append( ")" ).toString();
        }
        return m_displayName;
    }

    /**
     * Standalone jars share one per-archive folder, the base file name of the archive name
     * followed by _EJB/; nested jars get no folder and rely on the parent prefix instead.
     */
    private String getEJBClassesJarsFolderName()
    {
        // put all jars in a per-archive directory when standalone.
        if (standalone())
        {
            return new StringBuffer( String.valueOf( PathHelper.getBaseFileName( getArchiveName(), true ) ) ).append(
                    "_EJB/" ).toString();
        }
        else
        {
            return "";
        }
    }

    /**
     * Uses the archive's file name rather than the deployed name, so the jar keeps its original
     * name inside the folder or under the parent prefix.
     */
    private String getEJBJarName( String separator )
    {
        String str;
        str = getDeployInfo().getDeploymentArchive().getName();
        return new StringBuffer( String.valueOf( getParentString( separator ) ) ).append(
                getEJBClassesJarsFolderName() ).append( str ).toString();
    }

    public List getEJBReferences() throws AgoDeploymentException
    {
        // Requires init, and m_resolver exists only after validate.
        checkInit( true );
        return m_resolver.getEJBReferences();
    }

    private File getJarsDir()
    {
        return new File( getJarsDirName() );
    }

    private String getJarsDirName()
    {
        // Always the absolute <base>/jars, where buildServerJars writes and uploadServerJars
        // reads.
        return new StringBuffer( String.valueOf( getBaseDir().getAbsolutePath() ) ).append( File.separator ).append(
                "jars" ).toString();
    }

    /**
     * Starts from a fixed content type, sets the EJBDeployedObject subtype through
     * ContentType.setSubtype, and appends ";resource-class=" with the given class name.
     */
    private String getMimeType( String resourceClass )
    {
        String contentType = "text/x-silver-deployed-obj";

        contentType = ContentType.setSubtype( contentType, "EJBDeployedObject" );
        contentType = new StringBuffer( String.valueOf( contentType ) ).append( ";" ).append( "resource-class" )
                .append( "=" ).append( resourceClass ).toString();

        return contentType;
    }

    public String getName()
    {
        return getArchiveName();
    }

    private String getParentString( String separator )
    {
        // Returns the parent name plus separator, or an empty string without a parent, so callers
        // can always prepend it.
        String parentName = getParentName();
        if (parentName != null)
            return new StringBuffer( String.valueOf( parentName ) ).append( separator ).toString();
        else
            return "";
    }

    private File getSourcesDir()
    {
        return new File( getBaseDir(), "sources" );
    }

    /**
     * Reads META-INF/MANIFEST.MF from the exploded archive through buildUsesJars; any failure
     * becomes an AgoDeploymentException. An empty list gives null so buildRuntimeMetaData leaves
     * UsesJars unset.
     */
    private String[] getUsesJars() throws AgoDeploymentException
    {
        List usesJarsList = null;
        try
        {
            File manifest = new File( getExplodedDir(), "META-INF/MANIFEST.MF" );
            usesJarsList = buildUsesJars( null, manifest );
        }
        catch( Exception ex )
        {
            if (deployDebug( AgiDeployInfo.VERBOSE_HIGH ))
                ex.printStackTrace();
            throw new AgoDeploymentException( "Unable to build uses jar list.", ex, getDisplayName() );
        }
        if (usesJarsList == null || usesJarsList.size() == 0)
        {
            return null;
        }
        return DeployUtil.stringArrayFromList( usesJarsList );
    }

    /**
     * Steps in order: base init, plan parsing, descriptor parsing and root check, client jar copy
     * when standalone, and a check that the deployed object location may be used. Debug output at
     * the end dumps both XML trees.
     */
    public void init( AgiDeployInfo deployInfo ) throws AgoDeploymentException
    {
        super.init( deployInfo );

        // The plan is parsed before the first getDisplayName call because getArchiveName reads
        // m_dpRootElement in deploy mode.
        parseDeploymentPlan();
        if (deployDebug( AgiDeployInfo.VERBOSE_HIGH ))
            displayMessage( new StringBuffer( "Initializing EJB deployer " ).append( getDisplayName() ).toString() );

        File ddFile = null;

        ddFile = deployInfo.getAltDeploymentDescriptor();
        if (ddFile == null)
            ddFile = new File( getExplodedDir(), "META-INF/ejb-jar.xml" );
        // XML validation is on unless the deploy info asks to skip it; a null document is reported
        // as NO_DD_ERR below.
        m_ddDocument = DeployUtil.parseXMLFile( ddFile, !getDeployInfo().skipXMLValidation() );

        if (m_ddDocument == null)
            DeployEJBUtil.throwDeploymentEx( EJBResources.NO_DD_ERR, getDisplayName() );

        m_ddRootElement = m_ddDocument.getRootElement();

        if (!m_ddRootElement.getName().equalsIgnoreCase( "ejb-jar" ))
            DeployEJBUtil.throwDeploymentEx( EJBResources.NO_EJB_JAR_ERR, getDisplayName() );

        // We must move the client jar file containing the remote and home
        // interfaces from the archive file for the EJB JAR file to
        // a location private to the EJB along with the EJB JAR file. This allows
        // other EJB Jars to use this ejb client jar without deploying the
        // ejb client jar file themselves.
        if (standalone())
        {
            String clientJarPath = getClientJarPath();

            if (clientJarPath != null && clientJarPath.length() > 0)
            {
                // The client jar is looked up beside the archive file, not inside it: archive
                // /d/orders.jar with ejb-client-jar orders-client.jar copies /d/orders-client.jar
                // to <base>/client/orders-client.jar.
                File ejbJarDir = m_deployInfo.getDeploymentArchive().getParentFile();
                File sourceClientJar = new File( ejbJarDir, clientJarPath );

                if (!sourceClientJar.exists())
                    DeployEJBUtil.throwDeploymentEx( EJBResources.NO_CLIENT_JAR_ERR, clientJarPath, null,
                            getDisplayName() );

                File clientDir = getClientDir();
                clientDir.mkdirs();

                File destClientJar = new File( clientDir, clientJarPath );

                if (deployDebug( AgiDeployInfo.VERBOSE_DEBUG ))
                    displayMessage( new StringBuffer( "Client JAR file destination for " )
                            .append( getDisplayName() ).append( " is " ).append( destClientJar ).toString() );
                try
                {
                    DeployUtil.copyFile( sourceClientJar, destClientJar );
                }
                catch( IOException ex )
                {
                    if (deployDebug( AgiDeployInfo.VERBOSE_HIGH ))
                        ex.printStackTrace();
                    throw new AgoDeploymentException( buildMessage( EJBResources.CANT_COPY_CLIENT_JAR_ERR ),
                            ex, getDisplayName() );
                }
            }
        }

        try
        {
            // When ifPermitDeploy refuses the location, init fails with
            // ERROR_OBJECT_ALREADY_EXIST; a MalformedURLException while building the location is
            // only printed at debug level and init continues.
            if (!ifPermitDeploy( getDeployedObjectLocation() ))
            {
                throw new AgoDeploymentException( DeployResources.getIC().buildMessage(
                        DeployResources.ERROR_OBJECT_ALREADY_EXIST, getArchiveName(), null ), getDisplayName() );
            }
        }
        catch( MalformedURLException e )
        {
            if (deployDebug( AgiDeployInfo.VERBOSE_DEBUG ))
                e.printStackTrace();
        }

        if (deployDebug( AgiDeployInfo.VERBOSE_HIGH ))
        {
            displayMessage( new StringBuffer( "The deployment descriptor for the EJB " ).append( getDisplayName() )
                    .append( " is ").toString() );
            JDOMUtil.dumpElement( m_ddRootElement );
            displayMessage( new StringBuffer( "The deployment plan for the EJB " ).append( getDisplayName() ).append(
                    " is ").toString() );
            JDOMUtil.dumpElement( m_dpRootElement );
        }

        if (deployDebug( AgiDeployInfo.VERBOSE_HIGH ))
            displayMessage( new StringBuffer( "Finished initializing EJB deployer " ).append( getDisplayName() )
                    .toString() );
    }

    public void init( AgiUndeployInfo undeployInfo ) throws AgoDeploymentException
    {
        // Undeploy parses neither plan nor descriptor, so getArchiveName takes its name from the
        // undeploy info.
        super.init( undeployInfo );
    }

    /**
     * Runs once; the plan comes from the deploy info's document, else its plan file, else a
     * default file under META-INF in the exploded archive. A missing document or a missing ejbJar
     * child both fail with BAD_DP_ERR.
     */
    private void parseDeploymentPlan() throws AgoDeploymentException
    {
        if (m_dpRootElement != null)
            return;

        m_dpDocument = getDeployInfo().getDeploymentPlanDocument();

        if (m_dpDocument == null)
        {
            File fileDP = getDeployInfo().getDeploymentPlanFile();

            if (fileDP == null)
                fileDP = new File( getExplodedDir(), "META-INF/silverstream.xml" );

            m_dpDocument = DeployUtil.parseXMLFile( fileDP, !getDeployInfo().skipXMLValidation() );
        }

        if (m_dpDocument == null)
            DeployEJBUtil.throwDeploymentEx( EJBResources.BAD_DP_ERR, getDeployInfo()
                    .getDeploymentArchive().getName() );

        m_dpRootElement = m_dpDocument.getRootElement().getChild( "ejbJar" );

        if (m_dpRootElement == null)
            DeployEJBUtil.throwDeploymentEx( EJBResources.BAD_DP_ERR, getDeployInfo()
                    .getDeploymentArchive().getName() );
    }

    /**
     * The directory name is appended to getJarsPath directly, with no separator inserted.
     */
    private void removeDeployedDir( String dirName ) throws Exception
    {
        if (deployDebug( AgiDeployInfo.VERBOSE_LOW ))
            displayMessage( new StringBuffer( String.valueOf( getJarsPath() ) ).append( dirName ).toString() );
        AgiDeploymentTarget target = getDeploymentTarget();
        target.undeploy( new StringBuffer( String.valueOf( getJarsPath() ) ).append( dirName ).toString() );
    }

    /**
     * Same path rule as removeDeployedDir: getJarsPath followed directly by the jar name.
     */
    private void removeDeployedJar( String jarName ) throws Exception
    {
        if (deployDebug( AgiDeployInfo.VERBOSE_LOW ))
            displayMessage( new StringBuffer( String.valueOf( getJarsPath() ) ).append( jarName ).toString() );
        AgiDeploymentTarget target = getDeploymentTarget();
        target.undeploy( new StringBuffer( String.valueOf( getJarsPath() ) ).append( jarName ).toString() );
    }

    /**
     * Removes the runtime metadata object at the location that uploadServerDeployedObject used.
     */
    protected void removeServerDeployedObject() throws Exception
    {
        AgiDeploymentTarget target = getDeploymentTarget();
        target.undeploy( getDeployedObjectLocation() );
    }

    /**
     * Removes the jars named in the stored metadata instead of recomputing names, then in
     * standalone mode removes the per-archive folder taken from EJBJarName. A null meta removes
     * nothing here. A 404 status from any removal ends the method quietly; any other status
     * propagates.
     */
    protected void removeServerJars( MetaData meta ) throws Exception
    {
        if (deployDebug( AgiDeployInfo.VERBOSE_LOW ))
            displayMessage( buildMessage( EJBResources.STR_REMOVING_SERVER_FILES ) );

        // We don't have a Document, so we have to be lax about the
        // format of the MetaData regarding what was removed previously
        if (m_ifEJB11)
        {
            removeServerJars11( meta );
            return;
        }

        try
        {
            String strEJBJar = null;

            if (meta != null)
                strEJBJar = meta.getStringValue( "EJBJarName", null );
            if (strEJBJar != null)
                removeDeployedJar( strEJBJar );
            if (meta != null)
            {
                String clientJar = meta.getStringValue( "EJBClientJarName", null );
                if (clientJar != null)
                    removeDeployedJar( clientJar );
            }

            // when standalone all jars are in a per-archive directory; remove it too.
            if ((meta != null) && (standalone() && (strEJBJar != null)))
            {
                // extract from jar file name the prefix directory name, i.e. all until '/'.
                int i = strEJBJar.indexOf( "/" );
                // For orders_EJB/orders.jar this removes the folder orders_EJB/; a name without
                // "/" removes no folder.
                if (i != -1)
                {
                    String strEJBClassesJarsFolderName = new StringBuffer( String.valueOf( strEJBJar.substring( 0, i ) ) )
                            .append( "/" ).toString();
                    // remove directory...
                    removeDeployedDir( strEJBClassesJarsFolderName );
                }
            }
        }
        catch( AgoUnrecoverableSystemException e )
        {
            if (e.getStatus() != 404) // File not found
                throw e;
        }
    }

    /**
     * Handles the older layout: the Name jar, the EJBRemoteJarName jar with its entry under the
     * jar-objects path, and the UsesJars listed in an EJBRuntimeInfo child. Standalone removes
     * only uses jars whose lowercased name contains client; nested removes all of them.
     */
    protected void removeServerJars11( MetaData meta ) throws Exception
    {
        // We don't have a schema, so there is little we can do to be sure
        // of what we should remove.
        if (meta == null)
            return;

        String strName = meta.getStringValue( "Name", null );

        if (strName != null)
            removeDeployedJar( strName );

        String strRemoteJar = meta.getStringValue( "EJBRemoteJarName", null );

        if (strRemoteJar != null)
        {
            removeDeployedJar( strRemoteJar );

            // We also have to remove the deployed Object database files
            // that we placed in jar-objects/<strRemoteJar>
            AgiDeploymentTarget target = getDeploymentTarget();

            target.undeploy( new StringBuffer( String.valueOf( getJarObjectsPath() ) ).append( "/" )
                    .append( strRemoteJar ).toString() );
        }

        MetaData ejbinfo = meta.findChild( "EJBRuntimeInfo", null, null, true );

        if (ejbinfo == null)
            return;

        String[] strsUsesJars = ejbinfo.getStringArrayValue( "UsesJars" );

        if (strsUsesJars != null)
        {
            for( int i = 0; i < strsUsesJars.length; i++ )
            {
                // when standalone only the client jars are removed
                if (!standalone() || strsUsesJars[i].toLowerCase().indexOf( "client" ) != -1)
                {
                    removeDeployedJar( strsUsesJars[i] );
                }
            }
        }
    }

    public void resolve( List earEJBRefs, Map roleMap ) throws AgoDeploymentException
    {
        if (deployDebug( AgiDeployInfo.VERBOSE_HIGH ))
            displayMessage( new StringBuffer( "Entering resolve in EJB deployer for " ).append( getDisplayName() )
                    .toString() );

        // Needs the resolver from validate; the resulting bean tree is what
        // createDeploymentObjects later wraps.
        m_beanMeta = m_resolver.getMetaData();

        // When standalone, we need to add our own EJBRuntime references
        if (standalone())
            earEJBRefs = getEJBReferences();

        addEJBRefs( earEJBRefs, m_beanMeta );

        if (deployDebug( AgiDeployInfo.VERBOSE_HIGH ))
            displayMessage( new StringBuffer( "Leaving resolve in EJB deployer for " ).append( getDisplayName() )
                    .toString() );
    }

    /**
     * Reads the stored metadata at the deployed object location; any failure gives null, and
     * removeServerJars then removes no jars outside the EJB 1.1 path.
     */
    protected MetaData retrieveMetaData() throws Exception
    {
        try
        {
            AgiDeploymentTarget target = getDeploymentTarget();

            return (MetaData)target.getDeployedObject( getDeployedObjectLocation() );
        }
        catch( Exception e )
        {
        }
        return null;
    }

    /**
     * Nested only; the loader replaces the compile loader in validate and codegen, so it must be
     * set before validate to affect validation and resolution.
     */
    public void setClassLoader( ClassLoader loader )
    {
        if (deployDebug( AgiDeployInfo.VERBOSE_HIGH ))
            displayMessage( new StringBuffer( "Classloader handed to " ).append( getDisplayName() ).append(
                    " EJB deployer is: " ).append( loader ).toString() );
        if (standalone())
            throw new IllegalStateException( this.buildMessage( 13,
                    "setClassLoader" ) );

        m_earClassLoader = loader;
    }

    /**
     * Nested only; the classpath replaces the own classpath in validate and codegen and is the
     * base classpath in compile.
     */
    public void setClasspath( String classpath )
    {
        if (deployDebug( AgiDeployInfo.VERBOSE_HIGH ))
            displayMessage( new StringBuffer( "Classpath handed to " ).append( getDisplayName() ).append(
                    " EJB deployer is: " ).append( classpath ).toString() );
        if (standalone())
            throw new IllegalStateException( this.buildMessage( 13,
                    "setClasspath" ) );

        m_earClasspath = classpath;
    }

    /**
     * Never throws: if the URL cannot be built it reports an unknown archive using the runtime
     * class name, otherwise a fixed AgoEJBDeployer prefix and the URL.
     */
    public String toString()
    {
        URL archiveURL = null;
        try
        {
            archiveURL = getArchiveURL();
        }
        catch( Exception ex )
        {}

        if (archiveURL == null)
            return new StringBuffer( String.valueOf( getClass().getName() ) ).append( ": Deploying unknown archive" )
                    .toString();

        return new StringBuffer( "AgoEJBDeployer: Deploying " ).append( archiveURL ).toString();
    }

    /**
     * Undeploy this EJB. Caller must have called init() with undeploy info before calling this function.
     */
    public void undeploy() throws AgoDeploymentException
    {
        checkInit( false );

        if (deployDebug( AgiDeployInfo.VERBOSE_HIGH ))
            displayMessage( new StringBuffer( "Entering undeploy in EJB deployer for " ).append( getDisplayName() )
                    .toString() );

        try
        {
            // Metadata is read before removeServerDeployedObject deletes the object it is stored
            // in.
            MetaData meta = retrieveMetaData();

            removeServerDeployedObject();
            removeServerJars( meta );
        }
        catch( AgoDeploymentException ex )
        {
            throw ex;
        }
        catch( Exception ex )
        {
            if (deployDebug( AgiDeployInfo.VERBOSE_HIGH ))
                ex.printStackTrace();
            throw new AgoDeploymentException( "Undeploy failed.", ex, getDisplayName() );
        }

        if (deployDebug( AgiDeployInfo.VERBOSE_HIGH ))
            displayMessage( new StringBuffer( "Leaving undeploy in EJB deployer for " ).append( getDisplayName() )
                    .toString() );
    }

    /**
     * Needs m_runtimeMeta from createDeploymentObjects; the location matches
     * getDeployedObjectLocation and the content type carries EJB_RESOURCE_TYPE.
     */
    private void uploadServerDeployedObject() throws AgoDeploymentException, MalformedURLException
    {
        if (deployDebug( AgiDeployInfo.VERBOSE_HIGH ))
        {
            debugMessage( "----- Completed Runtime MetaData -----" );
            m_runtimeMeta.DEBUGDump();
        }

        String location = new StringBuffer( String.valueOf( getJarObjectsPath() ) ).append( "/" ).append( getParentString( "/" ) )
                .append( getArchiveName() ).toString();
        try
        {
            AgiDeploymentTarget target = getDeployInfo().getDeploymentTarget();

            target.deploy( location, m_runtimeMeta, getMimeType( EJB_RESOURCE_TYPE ) );
        }
        catch( AgoDeploymentException ex )
        {
            throw ex;
        }
        catch( Exception ex )
        {
            if (deployDebug( AgiDeployInfo.VERBOSE_HIGH ))
                ex.printStackTrace();
            throw new AgoDeploymentException( ex.getMessage(), ex, getDisplayName() );
        }
    }

    /**
     * Uploads the client jar, when declared, and then the EJB jar. Each local file under
     * <base>/jars is found with File.separator names, while the server path is getJarsPath plus
     * the same name built with "/", so for parent app the server path ends in app/orders.jar.
     */
    private void uploadServerJars() throws Exception
    {
        if (deployDebug( AgiDeployInfo.VERBOSE_LOW ))
            displayMessage( buildMessage( EJBResources.STR_UPLOADING_SERVER_FILES ) );

        AgiDeploymentTarget target = getDeployInfo().getDeploymentTarget();
        FileInputStream fis = null;
        File jarsDir = getJarsDir();

        try
        {
            if (getClientJarPath() != null && getClientJarPath().length() > 0)
            {
                fis = new FileInputStream( new File( jarsDir, getClientJarName( File.separator ) ) );
                target.deploy( new StringBuffer( String.valueOf( getJarsPath() ) )
                        .append( getClientJarName( "/" ) ).toString(), fis, "application/x-jar-file" );
                // The client stream is closed here because fis is reused for the EJB jar; the
                // finally block closes only the last stream opened.
                fis.close();
            }

            fis = new FileInputStream( new File( jarsDir, getEJBJarName( File.separator ) ) );
            target.deploy( new StringBuffer( String.valueOf( getJarsPath() ) ).append( getEJBJarName( "/" ) )
                    .toString(), fis, "application/x-jar-file" );
        }
        catch( FileNotFoundException ex )
        {
            throw new AgoDeploymentException( ex.getMessage(), ex, getDisplayName() );
        }
        finally
        {
            if (fis != null)
                fis.close();
        }
    }

    /**
     * Creates the resolver, picks the EAR classpath and loader when the parent set them and this
     * jar's own otherwise, starts the validator thread unless EJB validation is skipped, and then
     * initializes the resolver while that thread runs. Later phases read m_validator to decide
     * whether to continue.
     */
    public void validate() throws AgoDeploymentException
    {
        if (deployDebug( AgiDeployInfo.VERBOSE_HIGH ))
            displayMessage( new StringBuffer( "Entering validate in EJB deployer for " ).append( getDisplayName() )
                    .toString() );

        m_resolver = new EJBDeploymentResolver( getDeployInfo().getDeploymentArchive().getName(), getDisplayName() );

        String classpath = null;

        if (m_earClasspath != null)
            classpath = m_earClasspath;
        else
            classpath = getCompileClasspath( true, true );

        ClassLoader loader = null;

        if (m_earClassLoader != null)
            loader = m_earClassLoader;
        else
            loader = getCompileClassLoader( classpath );

        int verbose = getDeployInfo().getVerboseLevel();

        if (!getDeployInfo().skipEJBValidation())
        {
            m_validator = new AgoEJBValidator( loader, m_ddDocument, m_dpRootElement, getDeployInfo(), getName(),
                    verbose );
            m_validator.start();
        }

        m_resolver.init( m_ddDocument, m_dpRootElement, loader, verbose );

        if (deployDebug( AgiDeployInfo.VERBOSE_HIGH ))
            displayMessage( new StringBuffer( "Leaving validate in EJB deployer for " ).append( getDisplayName() )
                    .toString() );
    }
}
