package com.syrorio.des.impl.codegen;

import com.syrorio.des.impl.desutil.DesJarLoader;
import com.syrorio.des.impl.jp.ParseTreeHelper;
import com.syrorio.rt.event.AgoBindingManager;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoSystemException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.Assert;
import com.syrorio.rt.util.ByteBufferOutputStream;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rt.util.VectorMisc;
import com.syrorio.rts.exprbuild.GetValueSyntax;
import com.syrorio.rts.exprbuild.PutGeneratedMethod;
import com.syrorio.rts.exprbuild.ResultJava;
import com.syrorio.rts.exprbuild.ResultJavaMethod;
import com.syrorio.rts.expreval.ExprName;
import com.syrorio.rts.expreval.TreeExpression;
import com.syrorio.shr.resourceloader.PvResourceRetrieverCache;
import com.syrorio.shr.util.CompileCache;
import com.syrorio.shr.util.ReferencedFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class AgoCodeGenerator extends AgoClassGenerator implements GetValueSyntax, PutGeneratedMethod
{
    public static final int REM_EXP_CONTROL = -1;
    public static final int REM_EXP_CURSOR = -2;
    public static final String INTERNAL_SET_NAME = "*";
    public static final String META_UPGRADEVERSION = "UpgradeVersion";

    protected abstract String getBaseClassName();
    protected abstract String getObjectTypeName();

    /**
     *
     * @param cache an instance of the CompileCache
     * @param t_OK whether the class file should be uploaded
     */
    public AgoCodeGenerator(CompileCache cache, boolean t_OK)
    {
        super (cache);
        m_uploadClassFile = t_OK;
    }

    public AgoCodeGenerator(CompileCache cache)
    {
        this(cache, false);
    }

    public AgoCodeGenerator()
    {
        super();
    }

    public void initCodeGenerator( CompileCache cache, boolean bFromCompile )
    {
        setCompileCache(cache);
        m_uploadClassFile = bFromCompile;
    }

    /**
     *
     * @param useInit if true generate the code for the constructor as an init(), otherwise
     * put the code in the constructor.
     */
    public void useInitMethod( boolean useInit )
    {
        m_useInitMethod = useInit;
    }

    /**
     * Hook for subclasses to output initialization code. The default does nothing.
     */
    protected void putInitialize()
    {
    }

    /**
     * Outputs initialization code for the given meta data; delegates to putInitialize().
     */
    protected void putInitialize( MetaData instanceMeta )
    {
        putInitialize();
    }

    /**
     * Generates the Java file named by the first command line argument.
     */
    public void go(AgoCmdLine cl) throws Exception
    {
        if (0 == cl.getArgCount())
        {
            System.err.println();
            System.err.println("No file specified.");
            System.err.println("\tUsage is 'java XXXXGenerator [-o genPath] filename.fdl'");
            return;
        }

        go(cl.getArgString(0));
    }

    /**
     * Generates the Java file from the meta data in the given file.
     */
    protected void go(String filename) throws Exception
    {
        MetaData meta = MetaDataParser.fromFile(filename);

        if (null != meta)
        {
            if (meta.findChild("WHOLECODE", null, null ) == null)
            {
                generateJavaFile(meta, null);
            }
            else
            {
                // WholeCode exists; regenerate the generated parts inside it
                addGeneratedCodeToBuffer(meta, null);
                generateJavaFile(meta, m_wholeFileBuf);
            }
        }
        else
            throw new AgoException("error loading metadata");
    }

    /**
     * Updates older metadata to support newer code gen methods.
     * Subclasses may override; the default does nothing.
     */
    protected void upgradeMetadata(MetaData meta)
    {
    }

    /**
     * Public interface for generating Java file from a metadata tree.
     *
     * @param meta FDL tree to use in generating
     * @param t_OKEditing if true, the stored whole-file code is written out instead of generated code.
     *
     * @return an array of Strings, with the first element being the filename,
     *   and the second element being the Class name (including any package
     *   qualifiers).
     */
    public String[] generateJavaFile(MetaData meta, boolean t_OKEditing) throws Exception
    {
        AgoEditBuffer wholeFileContent = null;

        if( t_OKEditing )
        {
            MetaData wholeCodeData = meta.findChild("WHOLECODE", null, null );
            if( wholeCodeData != null )
            {
                wholeFileContent = new AgoEditBuffer(wholeCodeData.getStringValue("Code"));
            }
        }
        return generateJavaFile(meta, wholeFileContent);
    }

    public String[] generateJavaFile(MetaData meta, Object wholeFileContent) throws Exception
    {
        upgradeMetadata( meta );
        m_meta = meta;
        m_name = m_meta.getStringValue("Name");

        String packageName  = m_meta.getStringValue("PackageName", null);
        if (packageName == null)
        {
            Assert.condition("Package must be specified in meta data.");
            return null;
        }

        String classname = getClassName(packageName, m_name);
        String filename = m_cache.getJavaFile(classname);

        // Allow subclasses to adjust the extension of the file.
        filename = adjustExtension(filename, meta);

        File file   = new File(filename);
        OutputStream out = null;

        if (null != wholeFileContent)
        {
            // Write out the pre-existing buffer as it is.
            m_usingWholeFile = true;

            out = setupOutputFile(classname, file);

            if (out instanceof PrintStream)
                m_out = (PrintStream)out;
            else
                m_out = new UnicodePrintStream(out);

            m_indent = "";

            String temp = wholeFileContent.toString();
            print(temp);

            m_out.close();
        }
        else
        {
            out = setupOutputFile(classname, file);
            try
            {
                generateCode(meta, out);
            }
            finally
            {
                out.close();
            }
        }

        return new String[] {file.getAbsolutePath(), classname};
    }

    private OutputStream setupOutputFile(String classname, File file) throws Exception
    {
        OutputStream out = null;

        // The filename may contain embedded '/' and the directory structure
        // may not be set up for this kind of filename; let's not require the
        // caller to have to know how these work, so we'll set it up for them.
        File dir = new File(file.getParent());
        dir.mkdirs();

        try
        {
            out = new FileOutputStream(file);
        }
        catch (IOException e)
        {
            throw new AgoException(e, "Can't write to file " + file + " (may be write-protected)");
        }

        return out;
    }

    /**
     * Generates the code for the meta data and inserts it at the start of the given buffer.
     */
    public boolean generateJavaBuffer(MetaData meta, AgoEditBuffer text)
        throws Exception
    {
        // disallow comments
        m_generateComments=false;
        boolean oldval = m_noWhiteSpaceOutsideMethod;
        m_noWhiteSpaceOutsideMethod = false;
        upgradeMetadata( meta );
        m_name = meta.getStringValue("Name");

        String packageName  = meta.getStringValue("PackageName", null);

        if (packageName == null)
        {
            Assert.condition("Package must be specified in meta data.");
            return false;
        }
        ByteBufferOutputStream out = new ByteBufferOutputStream();
        generateCode(meta, out);

        text.insert(0, out.toString());

        // Restore old value
        m_noWhiteSpaceOutsideMethod = oldval;

        return true;
    }

    /**
     * Generates the whole class for the meta data into the given stream.
     */
    private void generateCode(MetaData meta, OutputStream out)
        throws Exception
    {
        m_meta = meta;
        // Instantiate a code generation object
        m_codegen = this.instantiateCodeGen( m_meta, null );
        m_name   = m_meta.getStringValue("Name");
        // allow for Output or PrintStream to be passed

        if (out instanceof PrintStream)
            m_out = (PrintStream)out;
        else
            m_out = new UnicodePrintStream(out);

        String packageName  = m_meta.getStringValue("PackageName", null);
        Assert.isNonNull(packageName, "Package must be specified in meta data.");
        m_baseclassname = m_meta.getStringValue("BaseClass", getBaseClassName());

        // Allow this code generator to produce interface code.
        m_isInterface = m_meta.getBooleanValue("IsInterface", false);

        putPreamble(packageName);
        putClass(m_name);

        // give subclasses a chance to add text at this point
        putClosure();

        m_out.flush();
        m_out.close();
    }

    /**
     * Instantiate a code generation object for the specified meta data.  This
     * will call upon the specificed codegeneration class for the generation
     * of the control.
     *
     * @param instanceMeta meta data for a control
     * @param parent The parent object of codegen object or null if not valid.
     *
     * @return code generation object
     */
    public AgiCodeGen instantiateCodeGen(MetaData instanceMeta, AgiCodeGenContainer parent) throws Exception
    {
        return instantiateCodeGen( instanceMeta, parent, null );
    }
    /**
     * Instantiate a code generation object for the specified meta data.  This
     * will call upon the specificed codegeneration class for the generation
     * of the control.
     *
     * @param instanceMeta meta data for a control
     * @param parent The parent object of codegen object or null if not valid.
     *
     * @return code generation object
     */
    public AgiCodeGen instantiateCodeGen(MetaData instanceMeta, AgiCodeGenContainer parent, URL imagePrefix )
        throws Exception
    {
        String className = instanceMeta.getStringValue("CodeGenClass");
        if( 0 == className.length() )
        {
            // no code generation class given
            return null;
        }

        className = StringMisc.replaceString(className,"com.syrorio.des.viewcodegen", "com.syrorio.des.impl.viewcodegen");
        Object obj = AGC.createObjectInstanceT( className, "com.syrorio.des.impl.codegen.AgiCodeGen");
        AgiCodeGen codegen = (AgiCodeGen)obj;
        codegen.setWebbaseURL( imagePrefix );
        codegen.setup(instanceMeta, this, parent);

        return codegen;
    }


    /**
     * Prints the import statements.
     */
    protected void putImports(String packageName)
    {
        super.putImports(packageName);
        if (!m_isInterface)
        {
            if (!packageName.equalsIgnoreCase("com.syrorio.rt.gui"))
                println("import com.syrorio.rt.gui.*;");

            if (!packageName.equalsIgnoreCase("com.syrorio.rt.util"))
                println("import com.syrorio.rt.util.*;");

            if (!packageName.equalsIgnoreCase("com.syrorio.rt.event"))
                println("import com.syrorio.rt.event.*;");

            println("import java.awt.event.*;");
        }

        putUserImports(packageName);
    }

    /**
     * Returns an array of Strings to write out
     */
    protected String[] getImports(String packageName)
    {
        Vector imports = new Vector();

        getImports(packageName, imports);

        return VectorMisc.toStringArray(imports);
    }

    /**
     * Add any Strings to be included in the 'imports'
     */
    protected void getImports(String packageName, Vector imports)
    {
        super.getImports(packageName, imports);
        if (!m_isInterface)
        {
            if (!packageName.equalsIgnoreCase("com.syrorio.rt.gui"))
                imports.addElement("com.syrorio.rt.gui.*");

            if (!packageName.equalsIgnoreCase("com.syrorio.rt.util"))
                imports.addElement("com.syrorio.rt.util.*");

            if (!packageName.equalsIgnoreCase("com.syrorio.rt.event"))
                imports.addElement("com.syrorio.rt.event.*");

            imports.addElement("java.awt.event.*");
        }
    }

    /**
     * allows user to specify some java imports that should be included
     */
    protected void putUserImports(String packageName)
    {
        String selector;

        if( m_generateComments )
        {
            println( "// IM_Ag_" );
        }
        // this only works with the top level of this meta tree
        for( MetaData m = m_meta.getFirstChild(); m!=null; m = m.getNextMetaData() )
        {
            selector = m.getType();
            if( selector != null && "CODE".equals(selector) )
            {
                for( MetaData mm = m.getFirstChild(); mm!=null; mm = mm.getNextMetaData())
                {
                    selector = mm.getType();
                    if( selector != null && "Methods".equals(selector) )
                    {
                        if( "Imports".equals( mm.getStringValue("Name","") ) )
                        {
                            String body = CodeHelper.getJavaCode(mm);
                            if (body != null)
                                printMln(body);
                            return;
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Prints the class
     */
    protected void putClass(String classname) throws Exception
    {
        putClass(classname, true);
    }

    /**
     * Prints the class
     */
    protected void putClass(String classname, boolean t_generateTag)
        throws Exception
    {
        boolean t_HostClass = m_meta.getBooleanValue("PackageClass", false);

        if( m_isInterface )
        {
            println("public interface " + classname);
        }
        else
        {
            String visibility = m_meta.getStringValue("Visibility", t_HostClass ? "" : "public ");
            AgoEditBuffer classNamePreNotation = new AgoEditBuffer((t_HostClass ? "" : visibility) + "class " + classname);
            if (!m_baseclassname.equals(""))
            {
                classNamePreNotation.append(" extends " + m_baseclassname);
            }

            // give a hint to user to not edit this file
            if( t_generateTag )
            {
                classNamePreNotation.append(" // generated by ExampleSoft: do not edit");
            }
            println(classNamePreNotation.toString());
        }

        // Emit any 'implements' clause
        putImplements();

        beginBlock();
        if (!m_isInterface)
            putEventStatics();
        putDeclarations();

        if (!m_isInterface)
        {
            // Start with the member variables
            putMembers();

            // Then, the constructor, which emits any initializations
            putConstructor(classname);
            putCustom();     // to allow derived codegens to include methods etc.
            putEventSetDispatch();       // put the concrete methods that the producer must implement
            putPrivateEventDispatch();        // put the private methods that correspond to the user written code for an event
            putEventHandlerCode();
            putMethods();
        }
        putUserCode();
        endBlock();
    }

    /**
     * Adds any interfaces to be implemented (or extended, for an interface). Invoked from putClass.
     */
    private void putImplements()
    {
        String interfaces = getInterfaces();
        if (interfaces != null)
        {
            print(m_isInterface ? "\textends " : "\timplements ");
            print(interfaces);
            println();
        }
    }

    /**
     * Creates a comma separated string of listener interfaces to be implemented, based on
     * the event sets of the controls.
     *
     * @return a String which has 0..n comma separated entries
     */
    protected String getListenerInterfaces()
    {
        // Grab the interfaces required from the UI controls
        String[] supIntfs = getListenerInterfaceArray(null);

        if( null == supIntfs || 0 == supIntfs.length )
        {
            return null;
        }

        AgoEditBuffer strBuf = new AgoEditBuffer();
        boolean alreadyWritten = false;
        for( int i=0; i < supIntfs.length; i++ )
        {
            // Make a list of listener interfaces.
            if( supIntfs[i] != null )
            {
                if( alreadyWritten )
                {
                    strBuf.append(", ");   //$NON-NLS-1$
                }

                strBuf.append(supIntfs[i]);
                alreadyWritten = true;
            }
        }
        if( strBuf.length() == 0 )
        {
            return null;
        }

        return strBuf.toString();
    }


    /**
     * Grab an array of listener interfaces to be implemented, using the parse tree helper.
     * This is similar to getListenerInterfaces().
     *
     * @return a String array which has 0..n entries, or null if there are none
     */
    protected String[] getInterfaceArray()
    {
        // Grab the interfaces required from the UI controls
        String[] supIntfs = getListenerInterfaceArray( m_ptHelp  );

        if( null == supIntfs || 0 == supIntfs.length )
        {
            return null;
        }

        return supIntfs;
    }

    /**
     * Creates an array of the listener interfaces of the event sets. Entries for the
     * internal event set are null.
     *
     * @return a String array which has 0..n entries
     */
    protected String[] getListenerInterfaceArray( ParseTreeHelper pth )
    {
        // Grab the interfaces required from the UI controls
        String[] supIntfs = null;
        String strSaveName = m_meta.getStringValue("Name");
        EventHandlerList list;
        try
        {
            m_meta.setValue( "Name", "this" );
            list = (null==pth) ? getEventHandlers() : getEventHandlers( pth );
        }
        catch (Exception e)
        {
            AGC.printStackTrace(e);
            return null;
        }
        finally
        {
            // leave the m_meta in the same state as when we came
            m_meta.setValue( "Name", strSaveName );
        }

        EventSetGroup[] sets = list.getEventSets();
        if (sets == null)
            return null;
        supIntfs = new String[sets.length];
        for (int i = 0; i < sets.length; i++)
        {
            // Make a list of listener interfaces.
            String name = sets[i].getName();
            if ( !AgoCodeGenerator.INTERNAL_SET_NAME.equals(name) )
            {
                supIntfs[i] = name;
            }
            else
            {
                // the internal set is not an interface
                supIntfs[i] = null;
            }
        }

        return supIntfs;
    }

    /**
     * Creates a comma separated string of interfaces to be implemented: the interfaces
     * given in the meta data followed by the listener interfaces.
     *
     * @return a String which has 0..n comma separated entries
     */
    protected String getInterfaces()
    {
        AgoEditBuffer strBuf = new AgoEditBuffer();
        boolean alreadyWritten = false;

        // initialize a list of listener interfaces.
        String supIntfs = getListenerInterfaces();

        String[] interfaces = m_meta.getStringArrayValue("Interfaces");
        if(null == interfaces)
            return supIntfs;

        if( interfaces != null )
        {
            strBuf.append(interfaces[0]);
            for( int i=1; i < interfaces.length; i++ )
            {
                strBuf.append(",\n\t");
                strBuf.append(interfaces[i]);
            }
        }

        // check if we have listeners as well
        if( supIntfs != null )
        {
            strBuf.append(",\n\t");
            strBuf.append(supIntfs);
        }
        if( strBuf.length() == 0 )
        {
            return null;
        }

        return strBuf.toString();
    }


    /**
     * Prints a static event id for each entry of the Events group.
     */
    protected void putEventStatics()
    {
        MetaData eventsMeta = null;

        // search for the Events group
        for(MetaData m = m_meta.getFirstChild(); m!=null; m = m.getNextMetaData()) {
            if( "Events".equals( m.getType() ) ) {
                eventsMeta = m; break;
            }
        }
        if( null != eventsMeta ) {

            if( m_generateComments )
                println( "// ------ Event definitions ------" );

            int num = eventsMeta.getValueCount();
            for( int i = 0; i < num; i++) {

                String event = eventsMeta.getName(i);

                // declare the event static id
                println( "public final static int " +  event + " = " + m_baseclassname +".FIRST_EVENT + " + Integer.toString(i) + ";"  +
                         " \t// " + "ED_Ag_" + event );
            }
        }
    }

    /**
     * Returns an array of Strings to write out
     */
    protected String[] getDeclarations()
    {
        Vector declarations = new Vector();

        getDeclarations(declarations);

        return VectorMisc.toStringArray(declarations);
    }

    protected void getDeclarations(Vector declarations)
    {

        MetaData eventsMeta = null;

        // search for the Events group
        for(MetaData m = m_meta.getFirstChild(); m!=null; m = m.getNextMetaData()) {
            if( "Events".equals( m.getType() ) ) {
                eventsMeta = m; break;
            }
        }
        if( null != eventsMeta ) {

            int num = eventsMeta.getValueCount();
            for( int i = 0; i < num; i++) {

                String event = eventsMeta.getName(i);

                // declare the event static id
                declarations.addElement("public final static int " +  event + " = " + m_baseclassname +".FIRST_EVENT + " + Integer.toString(i) + ";");
            }
        }

        // grab any declarations created by the codegenerators
        if (m_codegen instanceof AgiCodeGenContainer) {
            ((AgiCodeGenContainer)m_codegen).getChildDeclarations( declarations );
        }
    }


    /**
     * Prints the constructor
     * <pre>
     * public className()
     * {
     * ...
     * // initialize
     * initialize();
     * }
     * </pre>
     */
    protected void putConstructor(String classname) throws Exception
    {
        if( m_generateComments )
        {
            println( "// ------ " + getObjectTypeName() + " constructor ------" );
        }

        String contrs = "public " + classname + "()";
        beginGeneratedMethod(contrs);

        if( m_useInitMethod )
        {
            // create an init method to do this work instead
            putGeneratedMethod(classname, classname + "()");

            if( m_generateComments )
            {
                println("// ------ " + getObjectTypeName() + " initializer ------" );
            }

            contrs = "public void init() throws Exception";
            beginGeneratedMethod( contrs );
        }

        // Now set any properties that the user set
        putOutermostPropertyinit();

        //add the children -- note this must be done before initialize
        putAddChildrenCall();

        if( m_generateComments )
        {
            println( "// Initialize the " + getObjectTypeName() );
        }
        putInitialize(m_meta);

        // finish up
        println( "return;");

        if( m_useInitMethod )
        {
            // post the init generated method
            putGeneratedMethod( "init", "init()");
        }
        else
        {
            putGeneratedMethod( classname, classname + "()");
        }

        putAddChildrenMethod();
    }

    /**
     * Prints the property settings of the outermost level
     */
    protected void putOutermostPropertyinit()
    throws Exception
    {
        if( m_generateComments )
        {
            println( "//  Set properties on the " + getObjectTypeName());
        }
        m_codegen.outputPropertyInit(m_indent, null, "this", this.m_out);
        println();
    }

    /**
     * Calls the addChildren method
     *
     *   addChildren();
     *
     */
    protected void putAddChildrenCall()
    throws Exception
    {

        //add the children -- note this must be done before initialize
        if( m_generateComments )
        {
            println( );
            println( "// Add the children" );
        }
        println( "addChildren();" );
        println( );
    }

    /**
     *  Prints the method adding the components to the outermost container
     */
    protected void putAddChildrenMethod()
    throws Exception
    {
        if( m_generateComments )
        {
            println( "// ------ " + getObjectTypeName() + " addChildren() ------" );
        }
        beginGeneratedMethod( "private void addChildren()"   );

        putOutermostAddChildren();

        putGeneratedMethod( "addChildren", "addChildren()");
    }

    /**
     * Prints the body of the addChildren method.
     *
     */
    protected void putOutermostAddChildren()
    throws Exception
    {
        ((AgiCodeGenContainer)m_codegen).outputAddChildren( m_indent, null, "this", this.m_out);
    }
    /**
     * Virtual method called after the addChildren() method is done but before putMethods and
     * the user code are output. Useful for those
     * subclasses that want to add additonal methods such as listeners.
     *
     */
    protected void putCustom()
    throws Exception
    {
    }

    /**
     * Outputs, for each event set, the listener methods that dispatch the events to the
     * producers that have user code.
     */
    protected void putEventSetDispatch()
    throws Exception
    {
        EventHandlerList list = getEventHandlers();
        EventSetGroup[] sets = list.getEventSets();
        if (sets == null)
            return;

        // First, get all the producers that have user code
        String[] producers = list.getProducers();
        Hashtable   hashTable = new Hashtable();

        String baseClassName = AgoCodeGenerator.getBaseClassName(m_baseclassname);

        for (int i = 0; i < sets.length; i++)
        {
            String set = sets[i].getName();
            if (!AgoCodeGenerator.INTERNAL_SET_NAME.equals(set))
            {
                if( m_generateComments )
                {
                    println("// ---- Begin Event Listener Methods for " + set + " ----" );
                    println("// ---- ");
                }

                MetaData[] events = sets[i].getEvents();
                hashTable.clear();
                // whether the generated methods call the base class implementation
                boolean callSuper = baseClassHasEvent(set,baseClassName);

                for (int j = 0; j < events.length; j++)
                {
                    MetaData event    = events[j];
                    String method     = event.getStringValue( "Method", null );

                    // this may have already been done!
                    if( null != method )
                    {
                        if( null != hashTable.get( method ) )
                        {
                            continue;
                        }
                        hashTable.put( method, method );
                    }
                    putEventSetMethod( event, method, producers, list, callSuper );
                }
            }
        }
    }

    /**
     * Does the base class implement the given interface, so that generated methods should call it.
     *
     * @param interfaceName
     * @param baseClass
     * @return boolean true if the base class implements the interface. The default is false.
     */
    protected boolean baseClassHasEvent( String interfaceName, String baseClass )
    {
        return false;
    }

    /**
     * Private function used to generate the dispatch routine for all events associated with the producer.
     * The factoring supports each producer potentially having multiple handlers on the same event.
     */
    private void putEventSetMethod(MetaData event, String method, String[] producers, EventHandlerList list, boolean callSuper)
    {
        String msgid    = event.getStringValue( "Event" );  // event id
        String msg      = event.getStringValue( "Msg" );    // event name
        if( null == method )
        {
            // fall back to the event name
            method = msg;
        }

        String signature = CodeHelper.getEventSignature(event, method, "public");
        String passargs = UserEventCode.getActualArgs(event);

        boolean firstTime = true;

        // Print the declaration
        println( signature );
        beginBlock();

        // Dispatch out to the producers
        for (int i = 0; i < producers.length; i++)
        {
            String producer = producers[i];
            UserEventCode usercode =
                list.getUserEventCode(producer, method);
            if( null != usercode )
            {
                if( firstTime )
                {
                    // get the source object and subcode if needed.
                    println( "Object src = " + passargs + ".getSource();");
                    if( null != usercode.m_subcode )
                    {
                        println( "int subcode = "+ usercode.m_getsubcode + ";");
                    }
                    firstTime = false;
                }
                println( "if(src == " + producer + ")" );
                beginBlock();

                do
                {
                    // generate out a check for subcode to see if we can make the match
                    if( null != usercode.m_subcode )
                    {
                        println(  "if(subcode == " + usercode.m_subcode + ")" );
                        beginBlock();
                    }
                    String classname = CodeHelper.getMangledEventName(usercode.m_eventdescmeta.getStringValue("Msg"), producer );

                    println( classname  + "(" + passargs + ");" );
                    println( "return;" );

                    if( null != usercode.m_subcode )
                        endBlock();

                    usercode = usercode.m_next;
                }
                while (null != usercode );
                endBlock();
            }
        }

        if( callSuper )
        {
            println(  "super." + method + "(" + passargs + ");" );
        }
        endBlock();
        println();

    }

    /**
     * The event on the class was not handled by anyone.
     * Subclasses handle differently - such as special post processing, or return codes
     *
     */
    protected void putUnhandledEvent()
    {
        println( "return result;" );
    }

    /**
     *  This generates all the private event dispatching methods that call whatever the user has coded
     *  in their specific methods. The default does nothing.
     *
     */
    protected void putPrivateEventDispatch()
    throws Exception
    {
    }

    /*
     * Puts out a method to add the bindings, followed by a call to addExpDependencies().
     */
    protected void putAddBindings()
    {
        beginGeneratedMethod( "protected void addBindings()" );

        // Start remembering dependencies here
        m_expDependencies = new Hashtable();

        m_codegen.outputBinding( m_indent, "this", this.m_out, (null==m_ptHelp)?null:m_ptHelp.getControlToEventData());

        println( "addExpDependencies();");

        putGeneratedMethod( "addBindings", "addBindings()");

    }

    /**
     * Called in cooperation with putAddBindings(). Puts out the expression dependencies
     * remembered while generating the bindings.
     *
     */
    protected void putAddExpDependencies()
    {
        if(0 == m_expDependencies.size() )
        {
            return;
        }

        beginGeneratedMethod( "protected void addExpDependencies()" );

        if( m_generateComments )
        {
            println( "// Add expression dependencies" );
        }

        Enumeration contrIds = m_expDependencies.keys();
        while( contrIds.hasMoreElements() )
        {
            Integer contrId = (Integer)contrIds.nextElement();
            Vector dependsVect = (Vector)m_expDependencies.get(contrId);
            Enumeration expDependencies = dependsVect.elements();

            while( expDependencies.hasMoreElements() )
            {
                Object[] dataHelp = (Object[])expDependencies.nextElement();
                if( ((Boolean)dataHelp[0]).booleanValue() )
                {
                    println( "agDataMgr.addExpDataDependency(" + contrId + ", " + dataHelp[1] + ", " + dataHelp[2] + ");" );
                }
                else
                {
                    println( "agDataMgr.addExpDependency(" + contrId + ", " + dataHelp[1] + ");" );
                }
            }

        }

        putGeneratedMethod( "addExpDependencies", "addExpDependencies()");
    }


    protected void addExpressionDependency(Integer e_id,
        String colName,
        int rowIndex,
        AgoRememberedExpression rem,
        ExprName exprNameRef)
    {
    }

    public void addExpressionDependency(Integer idI, boolean isControl, String dependency,
        boolean isColumnName)
    {
        Vector dependsVect = (Vector) m_expDependencies.get(idI);
        if( dependsVect == null )
        {
            dependsVect = new Vector();
            m_expDependencies.put(idI, dependsVect);
        }

        Object[] dataHelp = { Misc.getBoolean(isControl), dependency, Misc.getBoolean(isColumnName) };
        dependsVect.addElement(dataHelp);
    }

    protected EventHandlerList getEventHandlers() throws Exception
    {
        if( null == m_eventhandlers )
        {
            m_eventhandlers = new EventHandlerList();
            getEventHandlers( m_codegen, m_eventhandlers );
        }
        return m_eventhandlers;
    }

    protected void getEventHandlers( AgiCodeGen agcg, EventHandlerList list ) throws Exception
    {
        // everyone has a meta data
        MetaData meta = agcg.getInstanceMeta();
        MetaData codeGroup = null;
        String selector;
        for(codeGroup = meta.getFirstChild(); null != codeGroup; codeGroup = codeGroup.getNextMetaData())
        {
            selector = codeGroup.getType();
            if( null == selector ||
                false == selector.equalsIgnoreCase("CODE") )
            {
                continue;    // ignore groups other than CODE
            }

            getEventsFromGroup( agcg, meta, codeGroup, list );
        }

        // then recurse into the children of a container
        if ( agcg instanceof AgiCodeGenContainer )
        {
            Enumeration e = ((AgiCodeGenContainer)agcg).getChildren();
            while (e.hasMoreElements())
            {
                AgiCodeGen child = (AgiCodeGen) e.nextElement();
                getEventHandlers( child, list );
            }
        }
    }

    protected void getEventsFromGroup( AgiCodeGen agcg, MetaData meta, MetaData codeGroup, EventHandlerList list)
    throws Exception
    {
        String name     = meta.getStringValue("Name");
        String code     = null;
        MetaData events = agcg.getEventInfo();

        if( 0 == name.length())
        {
            Assert.condition( "CODE object on unnamed object" );
            return;
        }

        // discover each event handler that has user code
        for( MetaData m = codeGroup.getFirstChild();
             m != null;
             m = m.getNextMetaData())
        {

            String selector = m.getType();

            if (selector != null && selector.length() > 0)
            {
                continue;
            }
            String method = m.getStringValue("Name",null );
            code    = CodeHelper.getJavaCode(m);
            if( null == code )
            {
                Assert.condition("Code for " + name + "." + method +" is null." );
            }
            registerUserCode(name, meta, events, method, code, list);
        }
    }

    private void registerUserCode( String producer, MetaData meta, MetaData events, String method, String code, EventHandlerList list)
            throws Exception
    {
        // nothing to do without event information
        if( null == events )
        {
            return;
        }

        // loop to match the event.
        MetaData e = null;
        for( e = events.getFirstChild();
             e != null  && false == method.equals(e.getStringValue("Event",""));
             e = e.getNextMetaData() )
        {
        }
        if( null == e )
        {
            System.out.println( "Referenced event " + method + " not found on " + producer + ". Ignored." );
            return;
        }

        list.addEventSetHandler( producer, meta, e, code );
        return;
    }

    protected void putEventHandlers( EventHandlerList list )
        throws Exception
    {
        // Determine how many GUI controls have some user code
        String[] producers = list.getProducers();

        int nProducers = (producers == null) ? 0 : producers.length;
        for (int i = 0; i < nProducers; i++)
        {
            UserEventCode[] ueca = list.getUserEventCode(producers[i]);
            for( int j=0; j < ueca.length; j++ )
            {
                UserEventCode uec = ueca[j];
                do
                {
                    putUserEventCode( uec.m_producer,
                        uec.m_producermeta,
                        uec.m_eventname,
                        uec.m_eventdescmeta,
                        uec.m_code );

                    uec = uec.m_next;
                }
                while (uec != null);
            }
        }
    }

    /**
     * Method responsible for writing the appropriate signature, header and body
     * for the event handler.
     *
     * @param producer the producer (e.g. 'butOn', 'this')
     * @param producermeta meta data of the producer
     * @param eventname the name of the event
     * @param eventdesc metadata desribing the event and its argument parameters
     * @param code is the user written code.
     * @throws Exception
     */
    protected void putUserEventCode( String producer,
                                     MetaData producermeta,
                                     String eventname,
                                     MetaData eventdesc,
                                     String code )
        throws Exception
    {
        if( null == code )
        {
            // nothing to output
            return;
        }
        String method = CodeHelper.getEventName(eventdesc,producer);
        String signature = CodeHelper.getEventSignature(eventdesc, method);
        String signature_h = CodeHelper.getEventSignature(eventdesc, method, "private", true);


        String classname = "";
        if( m_generateComments )
        {
            classname = "// EH_Ag_" + producer + "_Ag_" + eventdesc.getStringValue("Event") + "_Ag_";
        }
        if( m_generateComments )
        {
            signature = signature + "\n" + classname;
        }

        // Prepare the method body
        beginGeneratedMethod( signature, false );

        printMln( code );

        addGeneratedMethod( method, signature_h );
    }

    /**
     * Method responsible for outputting the user's method code from the first CODE group,
     * skipping the declarations, imports and user code sections.
     */
    protected void putMethods()
    {
        println( "" );
        if( m_generateComments )
        {
            println( "// ------ Public methods ------" );
        }

        String selector;

        MetaData m1;
        for( m1 = m_meta.getFirstChild(); m1!=null; m1 = m1.getNextMetaData() )
        {
            selector = m1.getType();
            if( null != selector && "CODE".equals(selector) )
            {
                break;
            }
        }

        if( null == m1 )
        {
            // happens with a meta tree with no CODE segment
            return;
        }

        for( MetaData m = m1.getFirstChild(); m!=null; m = m.getNextMetaData() )
        {
            selector = m.getType();
            if( null != selector && "Methods".equals(selector) )
            {
                String method = m.getStringValue("Name", "");
                if( "Declarations".equals( method ) ||
                    "Imports".equals(method) ||
                    "UserCode".equals( method ) )
                {
                    // these are output elsewhere
                    continue;
                }

                String body = CodeHelper.getJavaCode(m);
                if( null != body )
                {
                    String signature = CodeHelper.getMethodSignature(m);
                    String signature_h = CodeHelper.getMethodSignature(m);

                    String classname = "";
                    if( m_generateComments )
                    {
                        classname = m_indent + "// " + "PM_Ag_" + method;
                    }

                    if( m_generateComments )
                    {
                        signature = signature + "\n" + classname;
                    }

                    beginGeneratedMethod( signature, false );

                    printMln( body );

                    addGeneratedMethod( method, signature_h);

                }
            }
        }
    }

    /**
     * Method responsible for outputting all of the user written event handler methods.
     *
     * @throws Exception
     */
    protected void putEventHandlerCode() throws Exception
    {
        if( m_generateComments )
        {
            println( "// ---- Begin ExampleSoft User-Written Event Handler Methods ----" );
            println("// ---- ");
        }
        EventHandlerList list = getEventHandlers();
        putEventHandlers( list );
    }

    protected void putUserCode()
    {
        if( m_generateComments )
        {
            println( "" );
            println( "// UC_Ag_" );
        }
        // this only works with the top level of this meta tree
        final String selector_ALL = "UserCode";
        String selector;
        MetaData m;

        for( m = m_meta.getFirstChild(); m!=null; m = m.getNextMetaData() )
        {
            selector = m.getType();
            if( null != selector && "CODE".equals( selector ) )
            {
                for( MetaData mm = m.getFirstChild(); mm!=null; mm = mm.getNextMetaData() )
                {
                    selector = mm.getType();
                    if( null != selector && "Methods".equals( selector ) )
                    {
                        if( selector_ALL.equals( mm.getStringValue("Name","") ) )
                        {
                            String body     = CodeHelper.getJavaCode(mm);
                            if( null != body )
                            {
                                printMln( body );
                            }
                            return;
                        }
                    }
                }
                return;
            }
        }
    }

    protected void putDeclarations()
    {
        final String selector_ALL = "Declarations";
        String selector;
        MetaData m;
        boolean ok = false;

        if( m_generateComments )
        {
            println( "// ------ Declarations ------" );
        }
        for( m = m_meta.getFirstChild(); m!=null; m = m.getNextMetaData() )
        {
            selector = m.getType();
            if( null != selector && "CODE".equals( selector ) )
            {
                for( MetaData mm = m.getFirstChild(); mm!=null; mm = mm.getNextMetaData() )
                {
                    selector = mm.getType();
                    if( null != selector && "Methods".equals( selector ) )
                    {
                        if( selector_ALL.equals( mm.getStringValue("Name","") ) )
                        {
                            String body     = CodeHelper.getJavaCode(mm);
                            if( null != body )
                            {
                                if( m_generateComments )
                                {
                                    println( "// DC_Ag_" );
                                }
                                printMln( body );
                                ok = true;
                            }
                            break;
                        }
                    }
                }
                break;
            }
        }
        if( ok )
        {
            println();
        }
    }


    /**
     * Method responsible for outputting the declarations of the child controls.
     */
    protected void putMembers() throws Exception
    {
        // Write all of the instance variable declarations now
        if( m_generateComments )
        {
            println( "// ------ Instance Variables ------");
        }

        // Put the java segments for each of the members.
        if (((AgiCodeGenContainer)m_codegen).outputChildDeclarations( m_indent, this.m_out) )
        {
            println();
        }
    }

    public void downloadReferencedFiles(MetaData meta, int mode)
            throws Exception
    {
        downloadReferencedFiles( meta, mode, null, null );
    }

    public void downloadReferencedFiles(MetaData meta, int mode, DesJarLoader runtimeGuts)
            throws Exception
    {
        downloadReferencedFiles( meta, mode, runtimeGuts, null );
    }

    public void downloadReferencedFiles(MetaData meta, int mode, DesJarLoader runtimeGuts, Vector referencedFiles)
            throws Exception
    {
        if ( m_cache.useServer() )
        {
            // Determine the files to download.
            try
            {
                if( referencedFiles == null )
                {
                    referencedFiles = new Vector();
                }
                referencedFiles.clear();
                instantiateCodeGen(meta, null).getReferencedFiles(referencedFiles, mode);
            }
            catch (Exception e)
            {
                throw new AgoException(e, "An error occurred while trying to determine which files are referenced by this object.");
            }

            // Download the files which are newer on the server.
            try
            {
                setJarFiles(m_cache.downloadReferencedFiles(referencedFiles, mode));
                if( runtimeGuts != null )
                {
                    registerDownloadedFiles(referencedFiles,runtimeGuts);
                }
            }
            catch (Exception e)
            {
                if (AgoSystemException.getStatus(e) == 404)
                {
                    // a referenced file was not found on the server
                    throw new AgoException( e, "A file referenced by this object was not found on the server. Make sure that all referenced items have been compiled and saved successfully." );
                }
                else
                {
                    throw new AgoException(e, "An error occurred while trying to download a file referenced by this object.");
                }
            }
        }
    }

    public void registerDownloadedFiles( Vector referencedFiles, DesJarLoader runtimeGuts )
            throws Exception
    {
        Enumeration e = referencedFiles.elements();
        while( e.hasMoreElements() )
        {
            ReferencedFile referencedFile = (ReferencedFile)e.nextElement();
            switch( referencedFile.type )
            {
                case 2:
                    // jar file
                    if( !runtimeGuts.loaded( referencedFile.id ) )
                    {
                        runtimeGuts.registerZipFile( referencedFile.file );
                    }
                    break;
                case 1:
                    // class file
                    {
                        BufferedInputStream bis = new BufferedInputStream( new FileInputStream( referencedFile.file ) );
                        try
                        {
                            runtimeGuts.setClassDefinition( referencedFile.id, bis );
                        }
                        finally
                        {
                            bis.close();
                        }
                    }
                    break;
                case 3:
                    // resource
                    {
                        runtimeGuts.putLocalResource( referencedFile.id, referencedFile.file );
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public File generateClass(MetaData meta, int mode, AgiCodeGenErrorHandler model,
			      Object options, Object wholeFile)
	throws Exception
    {
	String[] s = generateJavaFile(meta, wholeFile);
	return compileJavaFile(new File(s[0]), s[1], mode, model, options);
    }


    protected void putGetValue()
        throws Exception
    {
        int n = m_values.size();
        if( 0 == n )
        {
            // eliminate empty switch statements for models with no Remembered Expressions!
            return;
        }

        String method = "public Object ag_getValue(DataCursor cursor, int valueID, Object param1, Object param2)";

        beginGeneratedMethod( method );
        println("try");
        beginBlock();
        println("switch (valueID)");
        beginBlock();

        for (int i=0; i<n; i++)
        {
            Object o = m_values.elementAt(i);
            if (o instanceof AgoRememberedExpression)
            {
                AgoRememberedExpression rem = (AgoRememberedExpression) o;
                MetaData fro = rem.getExpressionMetaData();

                int id = rem.getID();
                TreeExpression e = TreeExpression.fromByteArray(rem.getExpressionDataBytes());
                rem.setExpression(e);
                updateAggregateOrdinals(e, fro);

                ExprName[] names = e.getExpressionNameRefs();
                if( null != names )
                {
                    for( int jj=0; jj < names.length; jj++ )
                    {
                        if( null == names[jj] )
                        {
                            continue;
                        }
                        String colName = names[jj].getName();

                        addExpressionDependency(Misc.getInteger(id), colName, names[jj].getColid(), rem, names[jj]);
                    }
                }

                if( e.isExpressionFlagOn(16))
                {
                    addExpressionDependency(Misc.getInteger(id), null, AgoBindingManager.EXPRESSION_COUNT_STAR, rem, null);
                }

                println("case " + id + ":");
                println("\t/* " + rem.getStringParam() + " (" + rem.getExpressionComment() + ") " +  e.expressionToSyntax() + "*/");

                if (e.isExpressionFlagOn(8))
                {
                    // Need to call out to the complexExpressionMethod which will be output later.
                    println("\treturn complexExpression_" + id + "(cursor);");
                    rememberComplexExpression(e, rem);
                }
                else
                {
                    AgoEditBuffer exp = new AgoEditBuffer( ResultJava.expressionToJava(e, this, rem));

                    // escape newlines inside the generated expression
                    exp.replace("\n", "\\n");

                    println("\treturn " + exp + ";");
                }
            }
            else if (o instanceof AgoRememberedConstant)
            {
                AgoRememberedConstant cnst = (AgoRememberedConstant) o;

                println("case " + cnst.getID() + ":");
                Object val = cnst.getValue();
                if (val instanceof String)
                    println("\treturn \"" + StringMisc.javaEscape((String) val) + "\";");
                else
                    println("\treturn null;");
            }
            println();
        }
        println("default:");
        println("\treturn null;");
        endBlock();
        endBlock();

        // Catch any errors thrown while evaluating.
        println("catch (Throwable e)");
        beginBlock();
        println("return null;");
        endBlock();

        putGeneratedMethod("ag_getValue", "ag_getValue(DataCursor,int,Object,Object)" );

        putComplexExpressions();
    }

    /**
     * Puts out the ag_setValue method for degenerate expressions that reference a single name.
     */
    protected void putSetValue()
        throws Exception
    {
        int n = m_values.size();
        if( 0 == n )
        {
            // eliminate empty switch statements for models with no Remembered Expressions!
            return;
        }

        String readonly = "public boolean ag_setValue(DataCursor cursor, int valueID, Object param1, Object param2, Object value)";
        beginGeneratedMethod(readonly);

        boolean switchStmtsStarted = false;

        for (int i=0; i<n; i++)
        {
            Object o = m_values.elementAt(i);
            if (o instanceof AgoRememberedExpression)
            {
                AgoRememberedExpression rem = (AgoRememberedExpression) o;
                MetaData fro = rem.getExpressionMetaData();

                int id = rem.getID();
                TreeExpression e = rem.getExpression();

                if (!e.isExpressionDegenerate())
                {
                    continue;
                }

                ExprName[] names = e.getExpressionNameRefs();

                if( names.length != 1 )
                {
                    // only single name expressions can be assigned to
                    continue;
                }

                if( !switchStmtsStarted )
                {
                    println("switch (valueID)");
                    beginBlock();
                    switchStmtsStarted = true;
                }

                ExprName eName = names[0];

                println("case " + id + ":");
                println("\t// " + rem.getStringParam() + " (" + rem.getExpressionComment() + ") " +  e.expressionToSyntax());

                println("\treturn " + getSetValueSyntax(eName.getName(), eName.getColid(), rem, "value") + ";" );
                println();
            }
        }

        if( switchStmtsStarted )
        {
            println("default:");
            println("\treturn false;");
            endBlock();
        }
        else
        {
            println("return false;");
        }

        putGeneratedMethod("ag_setValue", "ag_setValue(DataCursor,int,Object,Object,Object)" );
    }

    protected String getSetValueSyntax(String control, int colid, Object clientData, String rvalue)
    {
        return "false";
    }

    /**
     * Substitute the ordinals of the name references inside aggregates.
     *
     * @param e is the expression in question
     * @param fro is the meta data object for the expression.
     * @throws AgoException
     */
    protected void updateAggregateOrdinals( TreeExpression e, MetaData fro )
        throws AgoException
    {
        ExprName[] names = e.getExpressionNameRefs();
        if( null == names )
        {
            return;
        }
        for( int j=0; j< names.length; j++ )
        {
            if( names[j].isInAggr())
            {
                substituteOrdinal( fro, e, names[j] );
            }
        }
    }

    protected void substituteOrdinal( MetaData fro, TreeExpression e, ExprName listener )
    throws AgoException
    {
        e.substituteExpressionOrdinal(listener,
                                      getFieldIndex(fro, listener.getColid()));
    }

    protected void rememberComplexExpression(TreeExpression e,
                                             AgoRememberedExpression rem)
    {
        if (m_complexExpressions == null)
        {
            m_complexExpressions = new Vector();
        }
        m_complexExpressions.addElement(rem);
    }

    protected void putComplexExpressions()
    {
        if (m_complexExpressions == null)
            return;

        int n = m_complexExpressions.size();
        for (int i=0; i<n; i++)
        {
            AgoRememberedExpression rem = (AgoRememberedExpression) m_complexExpressions.elementAt(i);
            TreeExpression e = rem.getExpression();
            int id = rem.getID();

            String name = "complexExpression_" + id;
            ResultJavaMethod.expressionToJavaMethod(e, this, rem, name, m_out, "DataCursor cursor",this);
        }
    }

    public Object[] rememberExpression(int[] exp, MetaData fro, String type,
        int listenerType, String param)
    {
        byte[] expbytes = null;
        if (exp != null)
        {
            expbytes = new byte[exp.length];
            for (int i=0; i<exp.length; i++)
            {
                expbytes[i] = (byte) exp[i];
            }
        }
        int id = m_nextValueID++;
        m_values.addElement(new AgoRememberedExpression(id, expbytes,
            fro, type,
            listenerType, param));

        return new Object[] {Misc.getInteger(id), expbytes};
    }

    public int rememberConstant(Object constant, String type)
    {
        int id = m_nextValueID++;
        m_values.addElement(new AgoRememberedConstant(id, constant, type));
        return id;
    }

    protected int getFieldIndex(MetaData meta, int colid)
    throws AgoException
    {
        MetaData n = null;
        int ordinal = -1;

        MetaData deps = meta.findChild("DEPENDS", null, null);
        if( null != deps )
        {
            n = deps.findChild(null, "Identifier", Misc.getInteger(colid));
            if( n != null )
            {
                ordinal = n.getIntValue("Index", -1);
                if( -1 != ordinal ) {
                    return ordinal;
                }
            }
        }
        throw new AgoException("unable to find dependency for " + colid);
    }

    public String getUserSyntax()
    {
        return "getUser()";
    }

    public String getUserInGroupSyntax(String groupname)
    {
        return "userInGroup(" + groupname + ")";
    }

    public String getCursorSyntax(String view, Object clientData)
    {
        return null;
    }

    public String getTopCursorSyntax(String data, Object clientData)
    {
        return null;
    }

    public String getLocaleSyntax()
    {
        return null;
    }

    protected void putGetDataSetEntries()
        throws AgoException
    {
        beginGeneratedMethod("protected PresentationDataStoreEntry[] getDataSetEntries()");
        MetaData dataSetDef = m_meta.findChild( "DATASET", null, null );
        if (dataSetDef==null)
        {
            throw new AgoException("Unable to interpret DataSet.  A view must have at least one column.");
        }

        int nEntries = putEntries(dataSetDef, 0, 0);

        // Put out the array creation statement
        String arrayDef = "";
        for(int i=0; i < nEntries; i++) {
            if( i > 0 ) {
                arrayDef += ", ";
            }
            arrayDef += "entry" + i;
        }

        println( "PresentationDataStoreEntry[] entries = {"+arrayDef + "};" );
        println( "return entries;" );
        putGeneratedMethod("getDataSetEntries", "getDataSetEntries()" );
    }

    /**
     * Remember mappings from names to columns ids, for the top level dataset
     *
     * @param instance - the name to map
     * @param colid - the column id
     */
    public void rememberName(String instance, int colid)
    {
        String dataType = null;
        MetaData dataSetDef = m_meta.findChild( "DATASET", null, null );
        if(  null != dataSetDef )
        {
            dataType   = dataSetDef.getStringValue("Name", null);
        }
        rememberName( dataType, instance, colid );
    }

    /**
     * Remember mappings from names to columns ids
     *
     * @param dataType - the dataset name the mapping belongs to
     * @param instance - the name to map
     * @param colid - the column id
     */
    public void rememberName(String dataType, String instance, int colid)
    {
        // 1.  Check/clean up old mistakes
        Object oops = m_meta.getProperty("_AgMap_" + dataType);
        if( oops instanceof String )
        {
            // a string where a Vector is expected; get rid of it
            System.out.println( "rem found string for _AgMap_" + dataType );
            m_meta.deleteProperty("_AgMap_" + dataType);
        }

        // 2.  Add the remembered data
        Vector names = (Vector) m_meta.getProperty("_AgMap_" + dataType);
        if( names == null )
        {
            names = new Vector();
            m_meta.setProperty("_AgMap_" + dataType, names);
        }
        Object[] entries = new Object[2];
        entries[0] = instance;
        entries[1] = Misc.getInteger(colid);
        names.addElement(entries);
    }

    /**
     * Puts out the entries of the dataset and its nested datasets.
     *
     * @return the number of entries put out
     */
    private int putEntries(MetaData dataSetMeta, int level, int serial)
        throws AgoException
    {
        int nEntries = 0;

        // Generate the entry for us.
        String thisBinding = dataSetMeta.getStringValue( "Name", null );

        if( null != thisBinding ) {
            MetaData metaHierarchy = dataSetMeta.getTypedMetaData("HIERARCHY", false);
            putEntry(dataSetMeta, metaHierarchy, level, serial++);
            nEntries++;
        }

        // Iterate over our children, generating their entries
        for( MetaData m = dataSetMeta.getFirstChild(); m != null; m = m.getNextMetaData() ) {

            String selector = m.getType();
            if( "DATASET".equals( selector ) )
            {
                int add = putEntries( m, level + 1, serial );
                nEntries += add;
                serial += add;
            }
        }

        return nEntries;
    }

    /**
     * Puts out a single PresentationDataStoreEntry together with its maps.
     */
    private void putEntry(MetaData dataSetMeta, MetaData dataSetHierarchy, int level, int thisEntry) {

        String thisBinding      = dataSetMeta.getStringValue( "Name", null );
        String descBinding      = dataSetMeta.getStringValue( "HeaderName", null );
        boolean descOutermostOnly = dataSetMeta.getBooleanValue( "HeaderAlways", false );
        String footerValue      = dataSetMeta.getStringValue( "FooterName", null );
        boolean footerOutermostOnly = dataSetMeta.getBooleanValue( "FooterAlways", false );

        String outerStr = ( descOutermostOnly ?  "true" : "false" );
        String footerStr = ( footerOutermostOnly ?  "true" : "false" );
        String filterStr = "null";

        if (dataSetHierarchy != null)
        {
            filterStr = "\"" + StringMisc.javaEscape(dataSetHierarchy.getStringValue("Expression")) + "\"";
        }

        String descMapFieldName = null;
        if( descBinding != null )
        {
            putEntryMap( thisEntry, descBinding );
            descMapFieldName = descBinding + "Map";
            descBinding = "\"" + descBinding + "\"";
        }

        putEntryMap( thisEntry, thisBinding );

        String footerMapFieldName = null;
        if( footerValue != null )
        {
            putEntryMap( thisEntry, footerValue );
            footerMapFieldName = footerValue + "Map";
            footerValue = "\"" + footerValue + "\"";
        }

        println( "PresentationDataStoreEntry entry" + thisEntry + " = new PresentationDataStoreEntry(" +
                 level + ", \"" + thisBinding + "\", " + filterStr + ", " + descBinding + ", " + outerStr +
                 ", " + footerValue + ", " + footerStr + ", " + thisBinding + "Map, " + descMapFieldName + ", " + footerMapFieldName + ");" );

        println();
    }

    private void putEntryMap(int thisEntry, String thisBinding) {

        // Put out the mappings of column names onto their column id

        String colIds = "";
        Vector names = (Vector) m_meta.getProperty("_AgMap_" + thisBinding);
        if( null != names )
        {
            m_meta.deleteProperty("_AgMap_" + thisBinding);
            int nMappings = names.size();
            for( int i = 0; i < nMappings; i++ ) {

                Object[] entries = (Object[]) names.elementAt(i);
                String name = (String)entries[0];
                int colid = ((Integer)entries[1]).intValue();

                if( i > 0 ) {
                    colIds += ", ";
                }
                colIds += "new PresentationDataStoreMap(\"" + name + "\", " + colid+")";
            }
        }

        println( "PresentationDataStoreMap[] " + thisBinding + "Map = {" + colIds +"};" );
    }

    protected void putCreateExpressionMap()
        throws AgoException
    {
        beginGeneratedMethod("protected Hashtable createExpressionMap()");
        MetaData dataSetDef = m_meta.findChild( "DATASET", null, null );
        if (dataSetDef==null)
        {
            throw new AgoException("Unable to interpret DataSet");
        }
        println("Hashtable map = new Hashtable();");
        putExpressionMapEntries(dataSetDef.getStringValue("Name", null));
        println("return map;");
        putGeneratedMethod("createExpressionMap", "createExpressionMap()" );
    }

    private void putExpressionMapEntries(String hierarchyName)
    {
        Vector names = (Vector) m_meta.getProperty("_AgMap_" + hierarchyName);
        if( null != names )
        {
            m_meta.deleteProperty("_AgMap_" + hierarchyName);
            int nMappings = names.size();
            for( int i = 0; i < nMappings; i++ )
            {
                Object[] entries = (Object[]) names.elementAt(i);
                String name = (String)entries[0];
                int colid = ((Integer)entries[1]).intValue();

                println("map.put(\"" + name + "\", new Integer(" + colid + "));");
            }
        }
    }

    /**
     * Add to the vector all jar files that are referenced in the UsesJars value of the meta data,
     * or of its EJBRuntimeInfo child if the meta data has none.
     *
     * @param referencedFiles
     * @param editsection is the edit section in question
     * @param base is the URL context for relative paths
     * @param prefix is the path of an additional jar to reference, or null.
     */
    public static void addUsesJars(Vector referencedFiles, MetaData editsection, URL base, String prefix)
        throws Exception
    {
        if (prefix != null)
        {
            ReferencedFile inherited = new ReferencedFile( 2, base, prefix );
            if( !referencedFiles.contains(inherited) )
            {
                referencedFiles.addElement(inherited);
            }
        }

        String[] paths = editsection.getStringArrayValue( "UsesJars" );

        if( null == paths )
        {
            // try the runtime info instead
            MetaData rtinfo = editsection.findChild( "EJBRuntimeInfo", null, null, true);

            if( null != rtinfo ) {
                paths = rtinfo.getStringArrayValue( "UsesJars" );
            }
        }

        if( null != paths )
        {
            // resolve the paths against the base URL
            URL[] urls = PvResourceRetrieverCache.getMultiSrcResourceRetriever( null,null,base,paths, true ).getRetrieverUrls();

            for( int i=0; i < urls.length; i++ )
            {
                ReferencedFile file = null;

                if( "file".equals( urls[i].getProtocol() ))
                {
                    // local file: reference it by its absolute path
                    File f = AGC.buildFileFromUrl( urls[i] );
                    file = new ReferencedFile( 4, null, f.getAbsolutePath() );
                }
                else
                {   // split the URL into webbase and name
                    URL host = AgoURLHelper.getWebbaseURL(urls[i]);
                    String path = AgoURLHelper.getUrlName(urls[i]);

                    file = new ReferencedFile( 2, host, path );
                }

                if( !referencedFiles.contains( file ) )
                {
                    referencedFiles.addElement( file );
                }
            }
        }
    }

    public static void addUsesJars(Vector referencedFiles, MetaData editsection, URL base)
        throws Exception
    {
        AgoCodeGenerator.addUsesJars( referencedFiles, editsection, base, null );
    }

    // Location of the jars directory: the ini setting, else its default
    private static final String JARS_PATH
                = AGC.getJarsPath();

    public static String getBaseClassName(String bcn)
    {
        int index = bcn.lastIndexOf('.');
        if(index > 0)
        {
            return bcn.substring(index+1);
        }
        else
            return bcn;
    }

    /**
     * Create the class name for all similar cases
     */
    public static String getClassName( final String pkgName, final String name )
    {
        String className;
        if( pkgName.equals( "" ) )
        {
            className = name;
        }
        else
        {
            className = pkgName + '.' + name;
        }
        return className;
    }

    /**
     * Give subclasses a chance to modify the java extension of the file name.
     * The default is to do nothing.
     *
     */
    protected String adjustExtension(String filename, MetaData instanceMeta )
    {
        return filename;
    }

    /**
     * Add some final text to the very end of the class, subclass may override
     *
     */
    protected void putClosure()
    {
        return;
    }

    /**
     * Returns the link binding for the given variable. The default returns null.
     */
    public String getLinkBindingByID(String varName)
    {
        return null;
    }

    /**
     * Variant of putEventSetDispatch() that takes the event handlers from the parse tree.
     */
    public void putEventSetDispatch( ParseTreeHelper pt )
    throws Exception
    {

        // Grab the events using the parse tree
        String contr = m_meta.getStringValue("Name");
        m_meta.setValue( "Name", "this" );
        EventHandlerList list = getEventHandlers( pt );
        EventSetGroup[] sets = list.getEventSets();
        m_meta.setValue( "Name", contr );
        if (sets == null)
            return;

        // First, get all the producers that have user code
        String[] producers = list.getProducers();
        Hashtable   hashTable = new Hashtable();

        String baseClassName = AgoCodeGenerator.getBaseClassName(m_baseclassname);

        for (int i = 0; i < sets.length; i++)
        {
            String set = sets[i].getName();
            if (!AgoCodeGenerator.INTERNAL_SET_NAME.equals(set))
            {
                if( m_generateComments )
                {
                    println("// ---- Begin Event Listener Methods for " + set + " ----" );
                    println("// ---- ");
                }

                MetaData[] events = sets[i].getEvents();
                hashTable.clear();
                // whether the generated methods call the base class implementation
                boolean callSuper = baseClassHasEvent(set,baseClassName);

                for (int j = 0; j < events.length; j++)
                {
                    MetaData event    = events[j];
                    String method = event.getStringValue( "Method", null );

                    // this may have already been done!
                    if( null != method )
                    {
                        if( null != hashTable.get( method ) )
                        {
                            continue;
                        }
                        hashTable.put( method, method );
                    }
                    putEventSetMethod( event, method, producers, list, callSuper, pt );
                }
            }
        }
    }

    /**
     * Variant of getEventHandlers() that uses the parse tree.
     *
     */
    protected EventHandlerList getEventHandlers( ParseTreeHelper pt ) throws Exception
    {
        if( null == m_eventhandlers )
        {
            m_eventhandlers = new EventHandlerList();
            getEventHandlers( m_codegen, m_eventhandlers, pt );
        }
        return m_eventhandlers;
    }

    /**
     * Collects the event handlers of the codegen and its children using the parse tree.
     *
     * @param agcg
     * @param list
     * @param pt
     * @throws Exception
     */
    protected void getEventHandlers( AgiCodeGen agcg, EventHandlerList list, ParseTreeHelper pt ) throws Exception
    {
        // everyone has a meta data
        MetaData meta = agcg.getInstanceMeta();
        getEventsFromGroup( agcg,meta, list,pt );

        // then recurse into the children of a container
        if ( agcg instanceof AgiCodeGenContainer )
        {
            Enumeration e = ((AgiCodeGenContainer)agcg).getChildren();
            while (e.hasMoreElements())
            {
                AgiCodeGen child = (AgiCodeGen) e.nextElement();
                getEventHandlers( child, list, pt );
            }
        }
    }

    /**
     * Gather the events of the control that have handlers in the parse tree.
     *
     * @param agcg - codegen of the control
     * @param list - list to register the handlers in
     * @throws Exception
     */
    protected void getEventsFromGroup( AgiCodeGen agcg, MetaData meta, EventHandlerList list, ParseTreeHelper pt )
        throws Exception
    {
        String name     = meta.getStringValue("Name");
        MetaData events = agcg.getEventInfo();

        if( 0 == name.length() )
        {
            Assert.condition( "CODE object on unnamed object" );
            return;
        }

        // Grab the unique events that have code fragments
        Vector vectEventNames = (Vector)pt.getControlToEventData().get( name );
        if( vectEventNames == null )
        {
            return;
        }

        for( int i = 0, iSize = vectEventNames.size(); i < iSize; i++ )
        {
            registerUserCode( name, meta, events, (String) vectEventNames.elementAt(i), null, list );
        }

    }

    /**
     * Private function used to generate the dispatch routine for all events associated with the producer.
     *
     * @param event is the metainfo for the event
     * @param method is the method name, or null to use the event name.
     * @param producers are the control identifiers, e.g. 'this' and 'floatPanel'
     * @param callSuper indicates whether the baseclass implementation is called
     */
    private void putEventSetMethod(MetaData event, String method, String[] producers, EventHandlerList list,
        boolean callSuper, ParseTreeHelper pt )
    {
        String msgid    = event.getStringValue( "Event" );  // event id
        String msg      = event.getStringValue( "Msg" );    // event name


        if( null == method )
        {
            // fall back to the event name
            method = msg;
        }

        String signature = CodeHelper.getEventSignature(event, method, "public");
        String signature_h = CodeHelper.getEventSignature(event, method, "public", true);
        String passargs = UserEventCode.getActualArgs(event);

        boolean firstTime = true;

        // Print the declaration
        m_out.flush();
        m_bufOut.reset();

        beginGeneratedMethod(signature);

        // Dispatch out to the producers
        for (int i = 0; i < producers.length; i++)
        {
            String producer = producers[i];
            UserEventCode usercode = list.getUserEventCode(producer, method);
            if( null != usercode )
            {
                if( firstTime )
                {
                    // get the source object
                    println( "Object src = " + passargs + ".getSource();");

                    firstTime = false;
                }
                println( "if (src == " + producer + ")" );
                beginBlock();
                String classname = CodeHelper.getMangledEventName(usercode.m_eventdescmeta.getStringValue("Msg"), producer);

                println( classname  + "(" + passargs + ");" );
                println( "return;" );

                endBlock();
            }
        }

        // add in the callout to the handler for other controls, if present in the parse tree
        String othmethodname = "handle_otherControls_" + method;
        if( pt.methodExists( othmethodname ) )
        {
            beginBlock();
            println(  othmethodname + "(" + passargs + ");" );
            println( "return;");
            endBlock();
        }
        else if( callSuper )
        {
            println(  "super." + method + "(" + passargs + ");" );
        }

        putGeneratedMethod( method, signature_h );
    }

    /**
     * Ends the current generated method and stores it in the parse tree, if any.
     *
     * @param methName
     * @param decleration
     */
    public void putGeneratedMethod( String methName, String decleration )
    {


        endMethodBlock();
        if( !m_noWhiteSpaceOutsideMethod )
        {
            println();
            println();
        }

        if( null == m_ptHelp )
        {
            return;
        }

        // Store the method in the ParseTree
        m_ptHelp.setMethod( methName,
                            decleration,
                            m_bufOut.toString()
                          );

        // and clear our local storage area
        m_bufOut.reset();
    }

    /**
     * Ends the current generated method and adds it to the parse tree, if any.
     *
     * @param methName
     * @param decleration
     */
    public void addGeneratedMethod( String methName, String decleration )
    {

        endMethodBlock();
        println();
        println();

        if( null == m_ptHelp )
        {
            return;
        }
        else
        {
            // Store the method in the ParseTree
            m_ptHelp.addMethod( methName,
                                decleration,
                                m_bufOut.toString()
                              );

            // and clear our local storage area
            m_bufOut.reset();
        }
    }

    // ------------------------------------------------------------------------------------------
    // PutGeneratedMethod spec
    // ------------------------------------------------------------------------------------------

    /**
     * Sets the meta data used for code generation.
     */
    public void setMetaData( MetaData md )
    {
        m_meta = md;
    }

    /**
     * Sets the code generation object.
     */
    public void setCodeGen( AgiCodeGen codegen )
    {
        m_codegen = codegen;
    }

    /**
     * Counter for unique temporary variable names.
     */
    private int count = 1;

    /**
     *
     */
    public String getTempVariable( )
    {
        return getTempVariable( "" );
    }
    /**
     * Get a unique variable name of the form tmp + prefix + number.
     */
    public String getTempVariable( String prefix )
    {
        return "tmp" + prefix + (count++);
    }

    // ---------------------------------------- Bootstrap Part ------------------------------------------------

    /**
     * Enumerate the codegen's from a container.
     *
     */
    private void enumerateCodegens( AgiCodeGenContainer container, Vector vect )
        throws Exception
    {
        Enumeration e = container.getChildren();
        while (e.hasMoreElements())
        {
            AgiCodeGen child = (AgiCodeGen) e.nextElement();
            vect.addElement(child);

            // recurse into subcontainers
            if( child instanceof AgiCodeGenContainer )
            {
                enumerateCodegens( (AgiCodeGenContainer)child, vect );
            }
        }
    }

    /**
     * Generates the code into the parse tree helper. Without a parse tree helper, one is
     * created from the whole file code, which is generated and stored in the meta data
     * if not present yet.
     */
    public void addGeneratedCodeToBuffer(MetaData meta, ParseTreeHelper pt)
        throws Exception
    {
        m_ptHelp = pt;

        // Do this before the call to getJavaCode().
        m_generateComments = false;

        // Keep the code compact
        m_noWhiteSpaceOutsideMethod = true;

        m_meta = meta;
        // Instantiate a code generation object
        m_codegen = this.instantiateCodeGen( m_meta, null );
        m_name   = m_meta.getStringValue("Name");

        m_baseclassname = m_meta.getStringValue("BaseClass", getBaseClassName());

        m_bufOut     = new ByteBufferOutputStream();
        m_out        = new UnicodePrintStream(m_bufOut);
        m_indent     = "\t";

        if( null == m_ptHelp )
        {
            // Use the WHOLECODE section, creating it on the top level meta data if missing.
            MetaData meta2  = m_meta.findChild( "WHOLECODE", null, null );
            if( null != meta2 )
            {
                m_wholeFileBuf = new AgoEditBuffer(meta2.getStringValue("Code"));
            }
            else
            {
                m_wholeFileBuf = new AgoEditBuffer();
                generateJavaBuffer(m_meta, m_wholeFileBuf);
                MetaData newbeing  = m_meta.addChild();
                newbeing.setType( "WHOLECODE" );
                newbeing.setValue( "Code", m_wholeFileBuf.toString() );
            }

            // Collect the codegenerators, starting with the top level.
            Vector vectCodegens = new Vector();
            vectCodegens.addElement( m_codegen );

            enumerateCodegens( (AgiCodeGenContainer)m_codegen, vectCodegens  );

            // Analyze the parse tree
            createParseTreeHelper(m_wholeFileBuf, vectCodegens );
        }

        m_ptHelp.startCodeGen();

        addGeneratedCode();

        // allow the parsetree helper to finish up
        m_ptHelp.commit();

        // Restore old value
        m_noWhiteSpaceOutsideMethod = false;
        return;
    }

    /**
     * Method responsible for generating the code of the class.
     *
     * This call is to be implemented by the language subclasses.
     *
     */
    public abstract void addGeneratedCode()
        throws Exception;

    /**
     * Method to create the parsetree helper for the buffer.
     */
    private void createParseTreeHelper(AgoEditBuffer strbuf, Vector vect )
    {
        try
        {
            m_ptHelp = ParseTreeHelper.createParseTreeHelper(strbuf);
            if( null == m_ptHelp )
            {
                throw new AgoException( "Unable to create parse tree" );
            }
            else
            {
                // build the event to control list as well as the control to events data
                m_ptHelp.createEventToControlList(vect);
                m_ptHelp.createControlToEventData(vect);
            }

        }
        catch( Exception ex )
        {
            System.out.println("!!!!!!!!!!!!AgsDesigner.doparse exception during parse");
            ex.printStackTrace();
        }
    }

    // ---------------------------------------- Abstract Part ------------------------------------------------

    public abstract String getValueSyntax( final String control, final int colid, final String type, final Object clientData);


    // ---------------------------------------- Protected Part ------------------------------------------------

    private Vector m_values = new Vector();
    private int m_nextValueID;
    private Vector m_complexExpressions;

    private EventHandlerList m_eventhandlers;

    /**
     * Dependencies used by the expressions, keyed by expression id.
     */
    private Hashtable m_expDependencies;

    // member data
    protected String           m_name;
    protected String           m_baseclassname;
    protected boolean          m_useInitMethod;
    protected AgiCodeGen       m_codegen;
    protected ByteBufferOutputStream m_bufOut;

    /**
     * Buffer with the whole file code
     */
    private AgoEditBuffer m_wholeFileBuf;
}
