package com.syrorio.des.impl.codegen;

import com.syrorio.des.impl.jp.ParseTreeHelper;
import com.syrorio.rt.toolkit.AgToolkit;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.ByteBufferInputStream;
import com.syrorio.rt.util.ByteBufferOutputStream;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.Preferences;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rt.util.TreeNode;
import com.syrorio.shr.resourceloader.PvResourceRetrieverCache;
import com.syrorio.shr.util.CompileCache;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import sun.tools.javac.Main;

/**
 * Base class for code generators: writes generated source text and
 * compiles Java files with the configured compiler.
**/

public class AgoClassGenerator {

	public static final String META_TEMP_DIR            = "TempDir";
	
	public static final String META_DEBUG_MODE          = "DebugFlags";
	
	public static final String META_COMPILER            = "COMPILER";
	
	public static final String META_COMPILER_DIR        = "CompilerDir";
	
	public static final String META_COMPILER_FLAGS      = "CompilerFlags";
	
	public static final String LISTEN_ONLY              = "ListenOnly";
	
	public static final String META_EVENTSET            = "EventSet";
	
	public static final String META_ADDMETHOD           = "AddMethod";
	
	public static final String META_SUBCODE             = "SubCode";
	
	public static final String META_GETSUBCODE          = "GetSubCode";	
	
	// internal class names stored per class in the class list
	public static final String META_INTERNAL_CLASS_NAMES  = "InternalClassNames";
	
	public static final String METATYPE_EVENTSETS        = "EventSets";
	
	public static final String METATYPE_CLASS_LIST        = "ClassList";
	
	public static final String COMPILER_SYMANTEC_CAFE   = "SymCafe";
	
	public static final String COMPILER_MS_JPP          = "MSJ++";
	
	public static final String COMPILER_SUN_JAVAC       = "SunJavac";
	
	public static final String COMPILER_POWERSOFT_POWERJ = "PowerJ";
	
	// same as SunJavac, but used in-process
	public static final String COMPILER_SUN_JAVAC_IN_PROC = "SunJavacInProc";
	
	public static final String META_PRETTYNAME          = "PrettyName";
	public static final String META_CLASSPATH           = "ClassPathFlag";
	public static final String META_READ_STND_ERR       = "ReadStandardError";
	public static final String META_FLAGS               = "Flags";
	public static final String META_COMPILER_OPTION     = "CompilerOptions";
	public static final String META_COMPILER_NAME       = "Name";
	public static final String META_COMPILER_LINENUMPREFIX       = "LineNumPrefix";
	public static final String META_COMPILER_LINENUMSUFFIX       = "LineNumSuffix";
	public static final String META_COMPILER_MESSAGEPREFIX        = "MessagePrefix";
	
	public static final String DEFAULT_COMPILER         = COMPILER_SUN_JAVAC_IN_PROC;
	public static final String DEFAULT_COMPILER_DIR     = "\\Brightfield\\bin\\";
	public static final String DEFAULT_COMPILER_OPTION  = "Resources" + File.separator + "CompilerOptions.xml";
	
	public static final String IDL_CONVERTER_VISIGENIC   = "Visigenic";
	
	// compileJavaFiles and compileJavaFile compileFlags values
	
	public static final int COMPILE_SAVE    = 1;
	public static final int COMPILE_TEST    = 2;
	public static final int COMPILE_VERIFY  = 4;      // compile but do not write file
	protected static final int COMPILE_DEBUG = 8;      // compile with -g
	public static final int COMPILE_SAVEDEBUG  = COMPILE_SAVE | COMPILE_DEBUG;
	public static final int COMPILE_TESTDEBUG  = COMPILE_TEST | COMPILE_DEBUG;	
	
	public static final int COMPILE_WITHOUT_HANDLER  = 16;
	public static final int CODEGEN_ONLY                     = 32;
	
	public static final int COMPILE_TESTSAVE = (COMPILE_SAVE | COMPILE_TEST);
	
	// where the compiler output is read from
	private static final int COMPILER_STD_OUT=0;
	private static final int COMPILER_STD_ERR=1;
	private static final int COMPILER_IN_PROC=2;
	
// public methods //////////////////////////////////////////////////

	public AgoClassGenerator() {
	}

	public AgoClassGenerator(CompileCache cache) {
		setCompileCache(cache);
	}

// public properies ///////////////////////////////////////////

	public void setCompileCache(CompileCache cache) { m_cache = cache; }

	public CompileCache getCompileCache() { return m_cache; }

// utility ///////////////////////////////////////////////////////////////
	
	protected Object[] getCompilerParams(File file, String requiredClassPath, int compileFlags, boolean debugFlag) throws AgoException
	{
		Object[] params = getCompilerParams((String) null, requiredClassPath, compileFlags, debugFlag);
		
		int compilerType = ((Integer) params[4]).intValue();
		if(compilerType == COMPILER_IN_PROC)
		{
			// "file.getAbsolutePath()" instead of quoted version.
			params = tackOnParam(params, file.getAbsolutePath());
		}
		else
		{
			params = tackOnParam(params, "\"" + file.getAbsolutePath() + "\"");
		}
		return params;
	}
	
	private Object[] getCompilerParams(File[] files, String requiredClassPath, String classesDirPath, int compileFlags, boolean debugFlag) throws AgoException
	{
		Object[] params = getCompilerParams(requiredClassPath, classesDirPath, compileFlags, debugFlag);

		StringBuffer args = new StringBuffer();
		for(int i = 0; i < files.length; i++)
		{
			params = tackOnParam(params, files[i].getAbsolutePath());
		}
		return params;
	}
	
	// tack on a param, works for params that are String or String[]
	private Object[] tackOnParam(Object[] params, String newParam)
	{
		Object fileObj = params[3];
		Object newFileObj;
		if(params[3] instanceof String)
		{
			newFileObj = fileObj + " " + newParam;	
		}
		else
		{
			String[] fileArgs = (String[])fileObj;
			String[] newFileArgs = new String[fileArgs.length + 1];
			System.arraycopy(fileArgs, 0, newFileArgs, 0, fileArgs.length);
			newFileArgs[fileArgs.length] = newParam;
			newFileObj = newFileArgs;	
		}
		params[3] = newFileObj;
		return params;
	}
	
	private Object[] getCompilerParams(String requiredClassPath, String classesDirPath, int compileFlags, boolean debugFlag) throws AgoException
	{
		 if(classesDirPath == null)
			classesDirPath = m_cache.getClassesDir();
		File classesDir = new File(classesDirPath);	 
		boolean unreferencedNowrite = false;		

		String compilerFlags = "";
		String compilerDir, compilerName;
		compilerName = null;

		MetaData compilerInfo = Preferences.getPreferences(META_COMPILER);
		if(compilerInfo != null) {		
			compilerName = compilerInfo.getStringValue(META_COMPILER, DEFAULT_COMPILER);
			// the compiler list ships in the application's Resources folder
			if (compilerInfo.getStringValue(META_COMPILER_OPTION, null) == null)
				compilerInfo.setValue(META_COMPILER_OPTION, new File(AGC.getApplicationRoot(), DEFAULT_COMPILER_OPTION).getPath());
		}

		MetaData compilers   = null;
		try {
			compilers = MetaDataParser.fromFile(compilerInfo.getStringValue(META_COMPILER_OPTION)).getFirstChild();
		} catch(Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage() + getIC().buildMessage(13,	compilerInfo.getStringValue(META_COMPILER_OPTION),null));
		}
		while (!compilers.getStringValue(META_COMPILER_NAME).equals(compilerName)) {
			compilers = compilers.getNextMetaData();
			if (compilers == null)
				break;
		}
		if (compilers == null)
			throw new AgoException(CgStrings.getIC().buildMessage(2, compilerName,null));
		
		String compName = compilers.getStringValue(META_COMPILER_NAME);
		boolean separateErrorStream = compilers.getBooleanValue(META_READ_STND_ERR, false);
		String classpathflag = compilers.getStringValue(META_CLASSPATH);		
		compilerFlags = compilers.getStringValue(META_FLAGS);

		// the Sun javac compilers get the -encoding flag
		if( m_encoding != null)
		{
			if(compName.equals(COMPILER_SUN_JAVAC_IN_PROC) ||
			   compName.equals(COMPILER_SUN_JAVAC)) 
			{
				compilerFlags = compilerFlags + " -encoding ";
				compilerFlags = compilerFlags + m_encoding;		
			}
		}
		
		int compilerType = separateErrorStream ? COMPILER_STD_ERR : COMPILER_STD_OUT;

		// if compiling in-process, we need the real command name for it.
		if(compName.equals(COMPILER_SUN_JAVAC_IN_PROC))
		{
			compName = "javac";
			compilerType = COMPILER_IN_PROC;
			classpathflag = "-classpath";
		}

		compilerDir = compilerInfo.getStringValue(META_COMPILER_DIR, DEFAULT_COMPILER_DIR);
				
		if (!"".equals(compilerDir)) {
			if (!compilerDir.endsWith(File.separator)) {
				compilerDir += File.separator;				
			}	
		}	
		if(compilerInfo != null){
			compilerFlags = compilerFlags + " " + compilerInfo.getStringValue(META_COMPILER_FLAGS, "");
		}
		
		boolean useDebug = debugFlag;
								
		if (useDebug)
			compilerFlags += " -g";
		
		if ((compileFlags == COMPILE_VERIFY) && (compilerType != COMPILER_IN_PROC)) {
			compilerFlags += " -nowrite";
		}
		
		String classPaths = requiredClassPath;
		if(classPaths == null) {
			classPaths = getClassPath(unreferencedNowrite);
		}
		            	           
		// create args as object to avoid unecessary chance of spaces in paths  
		Object compilerArgs = null;
		if(compilerType == COMPILER_IN_PROC)
		{
			// create args for in-process compile
			StringTokenizer compilerFlagsToks = new StringTokenizer(compilerFlags, " ");
			int argCount = compilerFlagsToks.countTokens() + 2;
			if(classPaths != null)
				argCount += 2;
			String[] args = new String[argCount];
			int idx = 0;
			while(compilerFlagsToks.hasMoreTokens())
				args[idx++] = compilerFlagsToks.nextToken();
			if(classPaths != null) {
				args[idx++] = classpathflag;
				args[idx++] = classPaths;
			}
			args[idx++] = "-d";
			args[idx++] = classesDir.getAbsolutePath();
			compilerArgs = args;
		}	
		else
		{
			// create command line for exec compiler; the class path is passed through the environment
			String arg = (classPaths==null) ? "" : " " + classpathflag + "\"" + classPaths + "\"";
			compilerArgs = compilerDir + compName + compilerFlags + " -d " + "\"" + classesDir.getAbsolutePath() + "\"";
			
			saveAndSetClassPath(classPaths);
		}
		
		return new Object[] {compilerDir, compName, compilerName, compilerArgs, new Integer(compilerType)};				
	}
		
	
	public File compileJavaFile(	File file, 
									String qualifiedClassName,
												int compileFlags, 
												AgiCodeGenErrorHandler errHandler,
												Object saInfo
												) throws Exception         	       	      
    	{
		boolean useDebug = false;	
		String compName = "";		
		String dir = "";		
		
		useDebug = CompileCache.getPreferences().getBooleanValue(META_DEBUG_MODE, false);
		if( !useDebug)
			useDebug = ((compileFlags&COMPILE_DEBUG) != 0);

		(new File(m_cache.getClassesDir())).mkdirs(); // ensure class path valid
		
		int exitStatus = -1;		
		String aclArgs = "";
		AgoCompilerError error = null;

    	try {
    		Object[] compileResults = compileJavaFile(file, compileFlags, useDebug);
  
    		if (compileResults[4] instanceof String[]) {
				String[] compilerArgs = (String[])compileResults[4];
				for (int i=0;i<compilerArgs.length;i++)
					aclArgs += compilerArgs[i] + " ";
			} else
				aclArgs = (String)compileResults[4]; //CMD: line already built
    		dir = (String)compileResults[5];
    		compName = (String)compileResults[6];
			error = ((CompilerOutputParser)compileResults[0]).findNextError(saInfo);
			exitStatus = compileProcessCleanup(compileResults, true);
    	}
		catch(Exception e) {
			AgoException.rethrow(e, getIC(), 4);		
		}
		finally {
			restoreClassPath();
						
			// upload and delete class file associated with full compilation				
			if (m_cache.useServer()) {
        		if (0 != (COMPILE_SAVE & compileFlags)) {
					if (m_uploadClassFile)
						deleteAssociatedClassFiles(m_meta, qualifiedClassName, m_cache);			

					if (exitStatus == 0) {
						boolean ptHelpCreated = false;
						if (null == m_ptHelp) {
							m_ptHelp = ParseTreeHelper.createParseTreeHelper(file);
							ptHelpCreated = true;
						}
						// store the associated class names
						storeAssociatedClassNames(m_meta, 
												qualifiedClassName, 
												m_ptHelp,
												true);
						if (ptHelpCreated)
							m_ptHelp = null;

						if (m_uploadClassFile)
							uploadAssociatedClassFiles(m_meta, qualifiedClassName, m_cache);						
					}
        		}		
			}		
		}//finally
 	        	  		        	              	
		if (error != null || exitStatus != 0) {
			System.out.println("CMD: " + dir + compName + " " + aclArgs); 
			System.out.println("Classpath: " +  getClassPath());
		}

		if(exitStatus != 0) {
			if(error != null) {
				// if no line numbers reported by compiler send whole message to screen
				if(error.m_lineNumber <= 0) {
					String prefix = "";

					String errorString = (exitStatus == 9999) ?
						getIC().buildMessage(9, dir + compName, null) :
						getIC().getString(10);	
					if(!StringMisc.isEmpty(error.m_errorMessage))
						errorString += "\n\n" + error.m_errorMessage;
	
					throw new AgoException(errorString);		
				}
								
				if (errHandler != null && errHandler.displayCompilerError(error, compileFlags, saInfo))
					return null;

				String messageError = error.m_errorMessage;
				String errorString = getIC().buildMessage(1, messageError, String.valueOf(error.m_lineNumber));						
			
				if( !Misc.emptyString(error.m_line)) {
					errorString += "\n\n" + error.m_line.trim();
				}
					
				throw new AgoException(errorString);	
			}
			else {
				String errorString = getIC().buildMessage(8, Integer.toString(exitStatus), null);
				throw new AgoException(errorString);	
			} 
		}
				
		String classFilePath = m_cache.getClassFile(qualifiedClassName);		

		return new File(classFilePath);
	}
	
	
	protected Object[] compileJavaFile(File file, int compileFlags, boolean debugFlag) throws AgoException, IOException
	{			
		Reader out = null;
		 		
		Object[] compilerParams = getCompilerParams(file, null, compileFlags, debugFlag);		
		String compilerDir = (String)compilerParams[0];
		String compName = (String)compilerParams[1];
		String compilerName = (String) compilerParams[2];
		Object compilerArgs = compilerParams[3];
		int compilerType = ((Integer)compilerParams[4]).intValue();

		// compile the .java file into .class file
		Boolean compSuccess = null;
		Process compileProcess = null;

		ByteBufferOutputStream compileOutStream = null;		
	
		try {
							 						 			
			if(compilerType == COMPILER_IN_PROC)
			{
				compileOutStream = new ByteBufferOutputStream();
				
				boolean compileSuccess = compileInProcess(
					compilerName, (String[])compilerArgs, compileOutStream);
				compSuccess = compileSuccess ? Boolean.TRUE : Boolean.FALSE;
			}
			else
			{
				String fullCompileCommand = (String)compilerArgs;
				compileProcess = AgToolkit.getToolkit().execCommand(null, fullCompileCommand);
			}
				
		}	
		catch(Throwable e) {
			System.out.println("CMD: " + compilerArgs); 
			System.out.println("Classpath: " +  getClassPath());
			System.out.println("Process EXEC Exception");
			AGC.printStackTrace(e);
			AgoException.rethrow(e, getIC(), 5, compilerDir + compName, null);			
		}	
				
		ErrorReaderThread errRdrThread = null;
		OutReaderThread outRdrThread = null;
		if(compileProcess != null) {	
			errRdrThread = new ErrorReaderThread(this, compileProcess);	
			outRdrThread = new OutReaderThread(this, compileProcess);
			try {
				 errRdrThread.start();
				 outRdrThread.start();
				
				int exitVal = compileProcess.waitFor(); // we wait for process to finish	
				errRdrThread.join(); // and for the readers to take all of its output
				outRdrThread.join();
				
				if( exitVal == 0)
					compSuccess = Boolean.TRUE;
				else
					compSuccess = Boolean.FALSE;			
			}
			catch(Exception e) {					
				e.printStackTrace();
			}
		}
								
		//get compiler output out of java compiler executable	
		if (COMPILER_IN_PROC == compilerType) {
			out = new InputStreamReader(
				new ByteBufferInputStream(compileOutStream));
		}			
		else {
			if (COMPILER_STD_ERR == compilerType)
				out = errRdrThread.getLines();
			else
				out = outRdrThread.getLines();	
		}
		
		CompilerOutputParser compilerErr = new CompilerOutputParser(compilerName, out, file, getIC()); 
		return new Object[] {compilerErr, out, out, compSuccess, compilerArgs, compilerDir, compName, null};	
	}


	public int compileJavaFiles(File[] files, 
								String requiredClassPath,
								String classesDirPath,
								int compileFlags,
								AgoEditBuffer errorOutput) throws Exception		
	{	
		int aclCompileStatus = 0;
		CompilationResult compileResult = compileJavaFiles(files, requiredClassPath, classesDirPath, compileFlags, true);
		Object[] compileResults = compileResult.compileInfo;
		aclCompileStatus = compileResult.statusCode;
		if (aclCompileStatus != 0) {   
    		String aclArgs = "";
			if (compileResults[4] instanceof String[]) {
				String[] compilerArgs = (String[])compileResults[4];
				for (int i=0;i<compilerArgs.length;i++)
					aclArgs += compilerArgs[i] + " ";
			} else
				aclArgs = (String)compileResults[4]; //CMD: line already built   

			errorOutput.append(aclArgs+"\n");
			errorOutput.append(((AgoEditBuffer)compileResults[7]).toString());
		}
		return aclCompileStatus;		
	}	

	public AgoCompilerError[] compileJavaFiles(File[] files, 
												String requiredClassPath,
												String classesDirPath,
												int compileFlags) throws Exception		
	{	
		return compileJavaFiles(files, requiredClassPath, classesDirPath, true, compileFlags);
	}
	
	public AgoCompilerError[] compileJavaFiles(File[] files, 						
												String requiredClassPath,
												String classesDirPath,
												boolean filterErrors,
												int compileFlags) throws Exception		
	{	
		AgoCompilerError[] errors = null;

		CompilationResult compileResult = compileJavaFiles(files, requiredClassPath, classesDirPath, compileFlags, false);
		Object[] compileResults = compileResult.compileInfo;
		int aclCompileStatus = compileResult.statusCode;
		if (aclCompileStatus != 0) {   
			CompilerOutputParser compileErr = (CompilerOutputParser) compileResults[0];
			Vector errList = new Vector();
			for (AgoCompilerError error = compileErr.findNextError(filterErrors); null != error; error = compileErr.findNextError(filterErrors))
				errList.add(error);
			
			int errCount = errList.size();
			if (errCount > 0) {
				errors = new AgoCompilerError[errCount];
				errList.toArray(errors);
			}
		}

		return errors;
	}	


	private CompilationResult compileJavaFiles(File[] files, 
											String requiredClassPath,
											String classesDirPath,
											int compileFlags,
											boolean simpleCompileParams) throws Exception		
	{
		boolean useDebug = CompileCache.getPreferences().getBooleanValue(META_DEBUG_MODE, false);
		if( !useDebug)
			useDebug = ((compileFlags&COMPILE_DEBUG) != 0);

		if(classesDirPath == null)
			classesDirPath = m_cache.getClassesDir();
		
		(new File(classesDirPath)).mkdirs(); // ensure class path valid
				
		int exitStatus = -1;		
		Object[] compileResults = null;
    	try {
    		compileResults = doCompileJavaFiles(files, requiredClassPath, classesDirPath, compileFlags, useDebug);
    		String compilerDir = (String)compileResults[5];
    		String compName = (String)compileResults[6];
			exitStatus = compileProcessCleanup(compileResults, simpleCompileParams);
    	}
		catch(Exception e) {
			AgoException.rethrow(e, getIC(), 4);		
		}
		finally {
			restoreClassPath();
		}

		return new CompilationResult(exitStatus, compileResults);
 	}
	
	
	private Object[] doCompileJavaFiles(File[] files, 
								String requiredClassPath,
								String classesDirPath,
								int compileFlags,
								boolean debugFlag) throws AgoException, IOException
	{			
		Reader out = null;
		 		
		Object[] compilerParams = getCompilerParams(files, requiredClassPath, classesDirPath, compileFlags, debugFlag);		
		String compilerDir = (String)compilerParams[0];
		String compName = (String)compilerParams[1];
		String compilerName = (String) compilerParams[2];
		Object compilerArgs = compilerParams[3];
		int compilerType = ((Integer)compilerParams[4]).intValue();
		
		// compile the .java file into .class file
		Boolean compSuccess = null;
		Process compileProcess = null;
		ByteBufferOutputStream compileOutStream = null;		
	
		try {
							 						 			
			if(compilerType == COMPILER_IN_PROC)
			{
				compileOutStream = new ByteBufferOutputStream();
				
				boolean compileSuccess = compileInProcess(
					compilerName, (String[])compilerArgs, compileOutStream);
				compSuccess = compileSuccess ? Boolean.TRUE : Boolean.FALSE;
			}
			else
			{
				String fullCompileCommand = (String)compilerArgs;
				compileProcess = AgToolkit.getToolkit().execCommand(null, fullCompileCommand);
			}
				
		}	
		catch(Exception e) {
			System.out.println("CMD: " + compilerArgs); 
			System.out.println("Classpath: " +  getClassPath());
			System.out.println("Process EXEC Exception");
			AGC.printStackTrace(e);
			AgoException.rethrow(e, getIC(), 5, compilerDir + compName, null);			
		}	
				
		ErrorReaderThread errRdrThread = null;
		OutReaderThread outRdrThread = null;
		if(compileProcess != null) {	
			errRdrThread = new ErrorReaderThread(this, compileProcess);	
			outRdrThread = new OutReaderThread(this, compileProcess);
			try {
				 errRdrThread.start();
				 outRdrThread.start();
				
				int exitVal = compileProcess.waitFor(); // we wait for process to finish	
				errRdrThread.join(); // and for the readers to take all of its output
				outRdrThread.join();
				
				if( exitVal == 0)
					compSuccess = Boolean.TRUE;
				else
					compSuccess = Boolean.FALSE;			
			}
			catch(Exception e) {					
				e.printStackTrace();
			}
		}
								
		//get compiler output out of java compiler executable	
		if (COMPILER_IN_PROC == compilerType) {
			out = new InputStreamReader(
				new ByteBufferInputStream(compileOutStream));
		}			
		else {
			if (COMPILER_STD_ERR == compilerType)
				out = errRdrThread.getLines();
			else
				out = outRdrThread.getLines();	
		}
		
		CompilerOutputParser compilerErr = new CompilerOutputParser(compilerName, out, null, getIC()); 
		return new Object[] {compilerErr, out, out, compSuccess, compilerArgs, compilerDir, compName, null};	
	}
						

	static class ErrorReaderThread extends Thread
	{
		private LineNumberReader m_reader;
		private StringBuffer lines;
		private final AgoClassGenerator owner; //inner class
		ErrorReaderThread(AgoClassGenerator owner, Process proc) throws IOException
		{
			this.owner = owner;
			lines = new StringBuffer();
			m_reader = new LineNumberReader(new InputStreamReader(proc.getErrorStream()));
		}
		public void run() {	
			try {
				String line;
				while((line=m_reader.readLine()) != null) {						
					lines.append(line + "\n");							
				}														
			}
			catch(IOException ioe) {				
				ioe.printStackTrace();						
			}
			finally {
				try {
					m_reader.close();
				}
				catch(IOException e) {}
			}			
		}

		public Reader getLines() {
			return new StringReader(lines.toString());
		}						
	}
	
	static class OutReaderThread extends Thread
	{
		private LineNumberReader m_reader;
		private StringBuffer lines;
		private final AgoClassGenerator owner; //inner class
		OutReaderThread(AgoClassGenerator owner, Process proc) throws IOException
		{	
			this.owner = owner;
			lines = new StringBuffer();
			m_reader = new LineNumberReader(new InputStreamReader(proc.getInputStream()));
		}			

		public void run() {						
			try {					
				String line;							
				while((line=m_reader.readLine()) != null) {						
					lines.append(line + "\n");												
				}
			}
			catch(IOException ioe) {				
				ioe.printStackTrace();						
			}
			finally {
				try {
					m_reader.close();
				}
				catch(IOException e) {}
			}
		}

		public Reader getLines() {
			return new StringReader(lines.toString()) {
				public void close() {
					// closing this reader is deliberately a no-op
				}
			};
		}				
	}


	private boolean compileInProcess(String compilerName, String[] args, 
		OutputStream out) throws Exception
	{
		if (!"SunJavacInProc".equals(compilerName))
			throw new AgoException("Unsupported in-process compiler: " + compilerName);

		// two implementations: a system property selects the classic one
		boolean useClassic = Boolean.getBoolean("ag.java.compiler.classic");
			
		PrintStream oldOut = System.out;
		PrintStream oldErr = System.err;
		PrintStream newOut = new PrintStream(out);
		try
		{
			System.setOut(newOut);
			System.setErr(newOut);
			
			if(useClassic)
			{
				return (new Main(newOut, "javac")).compile(args);
			}
			else
			{
				int exitCode = (new com.sun.tools.javac.Main()).compile(args);
				return exitCode == 0;
			}
		}
		finally
		{
			System.setOut(oldOut);
			System.setErr(oldErr);
		}
	}	
	

	protected int compileProcessCleanup(Object[] compileResults, boolean errorsOnly) throws Exception
	{
		AgoEditBuffer errLines = new AgoEditBuffer();
		
    	BufferedReader in = new BufferedReader((Reader)compileResults[1]);
    	Reader err = (Reader) compileResults[2];
    	Process compileProcess = null;
    	
    	boolean compileSuccess = true;
		if(compileResults[3] instanceof Process)
			compileProcess = (Process)compileResults[3];
		else
			compileSuccess = ((Boolean)compileResults[3]).booleanValue();
		int exitStatus = compileSuccess ? 0 : 1;
		
    	try
    	{ 
			if (errorsOnly)
        	{   				            	            		  	
				String line;
				while((line=in.readLine()) != null) {
					errLines.append(line); 
				}
				in.close();			
        	}
    	} finally
		{				
			//have to destroy process to make sure open handles closed.
			if (null != compileProcess)
				compileProcess.destroy();
			compileResults[7] = errLines;
		}  
    					
		return exitStatus;			
	}

// AGM ///////////////////////////////////////////////////////////////////////
   	
	public static void storeAssociatedClassNames(MetaData wfmeta, 
												String className, 
												ParseTreeHelper ptHelper,
												boolean removeExtraClassNames)
	{				
		if (null == wfmeta)
			return;
			
       	MetaData classListMeta = wfmeta.findChild(AgoClassGenerator.METATYPE_CLASS_LIST, null, null);
		if (null == classListMeta) {
			classListMeta = new MetaData(AgoClassGenerator.METATYPE_CLASS_LIST);
			wfmeta.addChildIfNotPresent(classListMeta);
		} else if (removeExtraClassNames)
			classListMeta.clear();
				
		if (null == ptHelper)
			return;				
				
		MetaData classMeta = classListMeta.findChild("Class", "Name", className);
		if (null == classMeta) {
			classMeta = new MetaData("Class");
			classMeta.setValue("Name", className);
			classListMeta.addChildIfNotPresent(classMeta);
		} 
		
		classMeta.setValue(AgoClassGenerator.META_INTERNAL_CLASS_NAMES, ptHelper.getAssociatedClassNames());					
	}

	public static void clearAssociatedClassNames(MetaData wfmeta, 
								 				String className)
	{				
		if (null == wfmeta)
			return;
			
		MetaData classListMeta = wfmeta.findChild(AgoClassGenerator.METATYPE_CLASS_LIST, null, null);
		if (null == classListMeta)
			return;
				
		if (null == className) {
			classListMeta.remove();				
		} else {					
			TreeNode classMeta = classListMeta.findChild("Class", "Name", className);
			if (null != classMeta)
				classMeta.remove();
		}
	}
	
	
	public static void deleteAssociatedClassFiles(MetaData wfmeta, 
												  String className, 
												  CompileCache cmpCache) throws Exception 
	{				
		uploadDeleteAssociatedClassFiles(wfmeta, className, cmpCache, false, true);
		clearAssociatedClassNames(wfmeta, className);
	}				
	
	public static void uploadAssociatedClassFiles(MetaData wfmeta, 
												  String className, 
												  CompileCache cmpCache) throws Exception 
	{
		uploadDeleteAssociatedClassFiles(wfmeta, className, cmpCache, true, false);
	}

	private static void uploadDeleteAssociatedClassFiles(
							MetaData wfmeta, 
							String className, 
							CompileCache cmpCache,
							boolean upload,
							boolean delete) throws Exception 
	{
		if (!upload && !delete)
			return;
			
		if (null != wfmeta) {
			MetaData classListMeta = wfmeta.findChild(AgoClassGenerator.METATYPE_CLASS_LIST, null, null);
			if (null != classListMeta) {
				MetaData classMeta = classListMeta.findChild("Class", "Name", className);
				if (null != classMeta) {
					String[] qualClassNames = classMeta.getStringArrayValue(AgoClassGenerator.META_INTERNAL_CLASS_NAMES);
					if (null != qualClassNames) {
						int cnt = qualClassNames.length;
						for (int i = 0; i < cnt; ++i) {
							if (upload)
								cmpCache.uploadClassFile(qualClassNames[i]);
							
							if (delete)
								cmpCache.deleteClassFile(qualClassNames[i]);
						}
						return;
					}
				}
			}
		}
		// no stored internal class names: handle the class itself
		if (upload)
			cmpCache.uploadClassFile(className);
		
		if (delete)
			cmpCache.deleteClassFile(className);
	}
	
	public void setClassPath(String classPath)
	{
		m_specifiedClassPath = classPath;
	}
	
	public static String getClassPath(CompileCache cmpCache, List jarFiles)
	{
		AgoEditBuffer classPath = new AgoEditBuffer();
	
		String systemClassPath = System.getProperty("java.class.path");
	
		if(systemClassPath != null) {
			classPath.append(File.pathSeparator);
			classPath.append(PvResourceRetrieverCache.getClasspathClosureStr(systemClassPath, File.pathSeparator));
		}

		if (jarFiles != null) {
			for(int i=0; i<jarFiles.size();i++)
					appendToClassPath(classPath,((File)jarFiles.get(i)).getAbsolutePath());
		}
			
		appendToClassPath(classPath, cmpCache.getClassesDir());		
		
		appendToClassPath(classPath, cmpCache.getSourceDir());

		appendToClassPath(classPath, cmpCache.getTempClassesDir());
		
		String bootClassPath = System.getProperty("sun.boot.class.path");
		if(bootClassPath != null) {		    	
			// use the 8.3 short form of "Program Files"
			bootClassPath = StringMisc.replaceString( bootClassPath, "Program Files", "Progra~1" );		 		
			appendToClassPath(classPath, bootClassPath);
		}
		else {
			String vmClassPath = null;
			String javaHome = System.getProperty("java.home");
			if ("1.2".equals(System.getProperty("java.version")) && javaHome != null) {
				javaHome = (new File(javaHome, "lib/rt.jar")).getAbsolutePath();
				appendToClassPath(classPath, javaHome);
			}
		}
		
		getExtClassPath(classPath);	
		
		// take out initial File.pathSeparator
		return classPath.substring(1);	
	}
	
	public static String getClassPathNoSystem(CompileCache cmpCache, List jarFiles) {
		AgoEditBuffer classPath = new AgoEditBuffer();

		if (jarFiles != null) {
			for(int i=0; i<jarFiles.size();i++)
					appendToClassPath(classPath,((File)jarFiles.get(i)).getAbsolutePath());
		}
			
		appendToClassPath(classPath, cmpCache.getClassesDir());		
		
		appendToClassPath(classPath, cmpCache.getSourceDir());

		appendToClassPath(classPath, cmpCache.getTempClassesDir());
		
		// take out initial File.pathSeparator
		return classPath.substring(1);	
	}

	private static void getExtClassPath(AgoEditBuffer classPath)
	{
        // adds the jars and zips in lib/ext of the configured JRE home
        try {
    		String jreHome = System.getProperty("sssw.jre.home");
    		if (null != jreHome) {
	    		String fs = File.separator;
	    		String pathSep = File.pathSeparator;
    			AgoEditBuffer extBuffer = new AgoEditBuffer(jreHome);
    			extBuffer.append(fs).append("lib").append(fs).append("ext").append(fs);
	    		String extDir = extBuffer.toString();
	    		
	    		String[] names = new File(extDir).list();
	    		for (int i=0;i<names.length;i++) {
					String elem = names[i];
					if (elem.endsWith(".jar") || elem.endsWith(".zip")) {
						AgoEditBuffer ajf = new AgoEditBuffer();
						ajf.append(extDir).append(elem).append(pathSep);
						appendToClassPath(classPath, ajf.toString());
					}
				}
    		}
			
        } catch(Exception e) {	// no ext classes present
        	System.out.println("Failed to get implicit classpath for jre/ext/lib");
        	e.printStackTrace();
        }
	}
	
	public String getClassPath()
	{
		if(m_specifiedClassPath != null)
			return m_specifiedClassPath;
			
		return getClassPath(m_cache, m_jarFiles);
	}
	
	
	public String getClassPath(boolean noSystemPath)
	{
		if(m_specifiedClassPath != null)
			return m_specifiedClassPath;
			
		return getClassPath(m_cache, m_jarFiles);
	}

	private static void appendToClassPath(AgoEditBuffer classPath, String appendString)
	{
		int index = classPath.indexOf(File.pathSeparator+appendString, 0, false);
		
		if(index >= 0)
		{
			int nextIdx = index + appendString.length() + 1;
			if(classPath.length() <= nextIdx)
				return;
			char nextChar = classPath.charAt(nextIdx);
			if(File.pathSeparatorChar == nextChar)
				// the entry is already in the class path
				return;
		}
		
		// did not match appendString in the class path yet
		classPath.append( File.pathSeparator );
		classPath.append( PvResourceRetrieverCache.getClasspathClosureStr(appendString, File.pathSeparator) );
	}
	
	
	public void setJarFiles(Vector jarFiles)
	{
		m_jarFiles = jarFiles;
	}
	
	
	public void setEncoding(String encoding)
	{
		m_encoding = encoding;
	}
	
	/**
	 * Writes the copyright, package line and default imports.
	**/
	protected void putPreamble(String packageName)
	{
		putPreamble(packageName, true);
	}
	
	/**
	 * Writes the copyright, package line and default imports.
	**/
	protected void putPreamble(String packageName, boolean addComment)
	{
		m_indent = "";
		print(getCopyright());	
		
		if (!StringMisc.isEmpty(packageName)) {
			AgoEditBuffer packageBuffer = new AgoEditBuffer("package ");
			packageBuffer.append(packageName).append(";");
			if (addComment)
				packageBuffer.append(" // generated by Brightfield: do not edit");
				
			String packageString = packageBuffer.toString();									
			println(packageString);
			println("");
		}
		
		if (!m_isInterface) { // required imports 				
			if (m_generateComments) {
				println("// Java imports");
			}
			println("import java.awt.*;");
			println("import java.util.*;");
			println("import java.math.*;");			
			
			if (m_generateComments) {
				println("");
				println("// Brightfield imports");		
			}
		}
		putImports(packageName);
		println("");
	}
	
	
	public static String getCopyright()
	{
		return "// *** Generated Source File ***\n" + 
							"// Portions Copyright (c) 1996-2001, Brightfield Labs, All Rights Reserved\n\n";
	}

	protected void putImports(String packageName)
	{
	}

	protected void getImports(String packageName, Vector imports)
	{
		if (!m_isInterface) {
			imports.addElement("java.awt.*");
			imports.addElement("java.util.*");
			imports.addElement("java.math.*");
		}
	}
	
	
	protected void println(String str)
	{
		m_out.println(m_indent + str);
	}

	protected void print(String str)
	{
		m_out.print(m_indent + str);
	}
	
	/**
	 * multi-line print: print a line at a time
	 **/
	protected void printMln(String str){
		int startPos = 0;
		int endPos = 0;
		while((endPos = str.indexOf('\n', startPos))!=-1){
			println(str.substring(startPos, endPos));
			startPos = endPos+1;
		}
		println(str.substring(startPos));
	}
	
	
	protected void println()
	{
		m_out.println();
	}

	public String indent()
	{
		m_indent += "\t";	
		return m_indent;
	}
	
	
	public String outdent()
	{
		m_indent = m_indent.substring(1);
		return m_indent;
	}
	
	
	protected void beginBlock()
	{
		println("{");		
		indent();	
	}
	
	
	protected void endBlock()
	{
		outdent();
		println("}");
	}
	
	
	protected void endMethodBlock()
	{
		outdent();
		print("}");
	}
	
	protected void putStaticText(String[] lines)
	{
		for(int i=0; i<lines.length; i++)
		{
			println(lines[i]);
		}
	}	
	
	// begins a generated method with the warning header
	public String beginGeneratedMethod(String methodDecl)
	{
		return beginGeneratedMethod(methodDecl, true);
	}
	
	// begins a generated method, with the warning header if specified
	public String beginGeneratedMethod(String methodDecl, boolean header)
	{
		String indent = m_indent;
		if (m_noWhiteSpaceOutsideMethod)
			m_indent="";
		println(methodDecl);	
		if (m_noWhiteSpaceOutsideMethod)
			m_indent=indent;	
		beginBlock();
		
		if (header)
			println("//==== Warning: Brightfield-generated method: do not edit. All changes will be lost ===");
		
		return m_indent;
	}	
		
	// member variables		
	protected String         m_encoding = null; // no encoding
	protected CompileCache   m_cache;	
	protected boolean        m_isInterface;
	protected boolean        m_usingWholeFile;
	protected ByteBufferOutputStream m_byteOut;
	protected Hashtable      m_methodList;
	protected boolean        m_generateComments = true;	
	//---------------------------------------------------------------------------------------------------------	
	
    protected PrintStream    m_out;
    protected boolean        m_noWhiteSpaceOutsideMethod;
    // current indentation of the output
    protected String         m_indent;
  
    protected PrintStream    m_dfltOut;
    private static final String kCLASSPATH = "CLASSPATH";
  	
	// for restoration after compile
	private boolean m_classPathSaved;
	private String m_sysClassPath;
	private String m_envClassPath;
	private String m_compileClassPath;
	
	// when set, used instead of the computed class path
	private String m_specifiedClassPath;
  	
  	protected Vector m_jarFiles;
	
	private static AgoRsrcMgr m_IC;
	
	protected static AgoRsrcMgr getIC()
	{
		if(m_IC==null)
			m_IC = CgStrings.getIC();
		return m_IC;
	}
	
	//for upload/deleting all class files associated with an actor
	protected boolean m_uploadClassFile;
	protected MetaData m_meta;
	protected ParseTreeHelper m_ptHelp;

	private void saveAndSetClassPath(String classPath)
	{
		{
			if(!m_classPathSaved)
			{
				m_classPathSaved = true;
				
				{
					StringBuffer classPathValue = new StringBuffer();		
					AgToolkit tk = AgToolkit.getToolkit();		
					//get CLASSPATH env variable
					tk.getEnvironmentVariable(kCLASSPATH, classPathValue, 4096);
					m_envClassPath = classPathValue.toString();	
					//replace CLASSPATH env with new value			
					tk.setEnvironmentVariable(kCLASSPATH, classPath); 
				}
				
				m_sysClassPath = System.getProperty("java.class.path");
				System.setProperty("java.class.path", classPath);
				m_compileClassPath = classPath;
			}
			else
				System.out.println("WARNING: saved class path more than once!");	
		}
	}
	
	private void restoreClassPath()
	{	
		if(m_classPathSaved)
		{	
				m_classPathSaved = false;	
									
				AgToolkit.getToolkit().setEnvironmentVariable(kCLASSPATH, m_envClassPath);				
				System.setProperty("java.class.path", m_sysClassPath);				
		}
	}
}
