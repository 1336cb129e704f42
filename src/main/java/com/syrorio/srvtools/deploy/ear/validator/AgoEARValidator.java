package com.syrorio.srvtools.deploy.ear.validator;

import com.syrorio.rt.util.AgiMessageDisplay;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.shr.util.CompileCache;
import com.syrorio.shr.util.FileUtil;
import com.syrorio.shr.util.JarUtil;
import com.syrorio.srvtools.deploy.AgoDeploymentException;
import com.syrorio.srvtools.deploy.DeployUtil;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Validates an EAR file
 */
public class AgoEARValidator
{
	//Debug Level
	private int 					m_verbose;
	
	private AgiMessageDisplay m_display;
	private AgoRsrcMgr			m_ic = EARValidatorResources.getIC();
	
	private File	m_earFile;
	private File	m_dpFile;
	private File	m_baseDirectory;
	private File	m_explodeDirectory;

	private Element	m_ddRootElement;
	private Element	m_dpRootElement;

	private ArrayList 	m_modules = new ArrayList();  // List of Module Validators
	private ArrayList 	m_usesJarsFiles = new ArrayList();  // List of jar files used by this EAR.
	
	/**
	 * Constructor
	 */
	public AgoEARValidator(AgiMessageDisplay display, File earFile, File dpFile, int verboseLevel)
	{
		m_display = display;
		
		m_verbose = verboseLevel;
		
		m_earFile = earFile;
		m_dpFile = dpFile;
	}
	
	/**
	 * Add a class path entry to the URL list, marking directories with a trailing separator
	 * @param list
	 * @param path
	 * @throws Exception
	 */
	private void _addPathToURLList(List list, String path) throws Exception
	{
		// URLClassLoader treats a URL as a directory only when it ends with a slash and otherwise
		// as a JAR, so existing directories get a trailing separator.
		if(!path.endsWith("/") && !path.endsWith("\\") && !path.endsWith(".jar") && !path.endsWith(".zip"))
		{
			File f = new File(path);
			if(f.isDirectory())
			{
				path = path + File.separator;
			}
		}
		list.add(new URL("file:" + path));
	}
	
	/**
	 * Splits on the platform path separator and skips empty entries, e.g. ":a.jar::b" on Unix
	 * gives the two entries "a.jar" and "b".
	 */
	private ArrayList _convertClassPathToURLList(String strClassPath) throws Exception
	{
		ArrayList list = new ArrayList();
		int sep = -1;
		String work = strClassPath;
		
		while ((sep = work.indexOf(File.pathSeparatorChar)) != -1)
		{
			if (sep == 0)
			{
				work = work.substring(1);
				continue;
			}
			_addPathToURLList(list, work.substring(0, sep));
			work = work.substring(sep+1);
		}
		if (work != null && work.length() > 0)
		{
			_addPathToURLList(list, work);
		}
		return list;
	}
	
	/**
	 * Display a message
	 * @param str String
	 * @param verboseLevel Integer
	 */
	private void _displayMessage(String str, int verboseLevel)
	{
		// A message is shown only when the configured verbose level is at least the given level.
		if(m_verbose < verboseLevel) return;
		m_display.displayMessage(str);
	}
	
	/**
	 * Extract a source into a destination
	 */
	private void extractEAR(URL deploymentURL) throws AgoDeploymentException
	{
		_displayMessage("[" + m_earFile.getName() + "] Extract EAR." , 3);

		CompileCache	compileCache = new CompileCache(deploymentURL, null);

		// Dots are replaced so the name can be a directory name, e.g. "app.ear" becomes "app_ear".
		String baseDir = m_earFile.getName().replace('.', '_');

		//	Name too long if the resolved baseDir is GT 30 bytes, so
		//	instead use the hashcode of the resolved name.

		if(baseDir.length() > 30)
		{
			// The hash code can be negative, e.g. "Z-12345".
			baseDir = "Z" + Integer.toString(baseDir.hashCode());
		}

		m_baseDirectory = new File(compileCache.getTempDirectory() + baseDir);
		m_explodeDirectory = new File(m_baseDirectory, "arch");

		//	First remove any directory that was already there

		if(m_baseDirectory.exists())
		{
			// An earlier extraction is removed first so stale files cannot mix with this EAR's
			// contents.
			FileUtil.rm(m_baseDirectory);
		}

		//	Create a directory...

		m_explodeDirectory.mkdirs();
		
		try
		{
			JarUtil.unzip(m_earFile, m_explodeDirectory);
		}
		catch(Exception ex)
		{

			throw new AgoDeploymentException(m_ic.buildMessage(EARValidatorResources.ERR_UNZIP_FILE, m_earFile.getName(),
			                                             m_explodeDirectory.getPath()), ex);

		}		
	}
	
	public boolean finishValidate()
	{
		_displayMessage("[" + m_earFile.getName() + "] EAR validation is finishing." , 3);
		
		boolean ifPass = true;
		
		for(int i=0;i<m_modules.size();i++)
		{
			Module module = (Module)m_modules.get(i);
			// The non-short-circuit &= runs finishValidate on every module, even after one has
			// failed.
			ifPass &= module.finishValidate(m_display);
		}
		
		return ifPass;
	}
	
	/**
	 * Set class path
	 */
	private ClassLoader setEARClassLoader() throws Exception
	{
		_displayMessage("[" + m_earFile.getName() + "] Set EAR ClassLoader." , 3);
		
		// Each entry is preceded by a separator, so the string starts with one; the converter
		// skips that empty leading entry.
		StringBuffer bufClassPath = new StringBuffer();  //put all the class path for this EAR
		
		//put all the class path into a single string
		for(int i = 0;i<m_modules.size();i++)
		{
			Module module = (Module)m_modules.get(i);
			String strModuleClassPath = module.getClassPath();
			if(strModuleClassPath != null)
			{
				bufClassPath.append(File.pathSeparator);
				bufClassPath.append(strModuleClassPath);
			}
		}
		
		//put all the common class path into the single string
		for(int i = 0;i<m_usesJarsFiles.size();i++)
		{
			File jarFile = (File)m_usesJarsFiles.get(i);
			if(jarFile != null)
			{
				bufClassPath.append(File.pathSeparator);
				bufClassPath.append(jarFile.getAbsolutePath());
			}
		}
		
		String strClassPath = bufClassPath.toString();
		_displayMessage("[" + m_earFile.getName() + "] EAR ClassLoader has the following class path: " + strClassPath, 99);
		
		//transfer the class path list to url list
		ArrayList listURL = _convertClassPathToURLList(bufClassPath.toString());
		//create an array for URL use
		URL[] urls = (URL[])listURL.toArray(new URL[listURL.size()]);
		
		//create EAR Class Loader and return it
		return new URLClassLoader(urls);
	}
	
	
	public void startValidate() throws Exception
	{
		_displayMessage("[" + m_earFile.getName() + "] EAR validation Begins.", 3);

		
		// Creating the URL opens no connection; it is only passed to CompileCache.
		URL deploymentURL = new URL("http://validation/Validate");
		extractEAR(deploymentURL);  //extract the ear to a folder
		
		_displayMessage("[" + m_earFile.getName() + "] Parsing EAR DP." , 3);
		if(m_dpFile == null)   //no deployment plan specified, using the default
		{
			// Without an explicit plan, the default plan is read from META-INF inside the
			// extracted EAR.
			m_dpFile = new File(m_explodeDirectory, "META-INF/silverstream.xml");
		}
		
		if(!m_dpFile.exists())     //make sure the file exists
		{
			throw new AgoDeploymentException(m_ic.buildMessage(EARValidatorResources.ERR_DP_NOT_FOUND, m_dpFile.getPath(), null));
		}		
		
		//Validate the DP using DTD
		Document dpDocument = DeployUtil.parseXMLFile(m_dpFile, true);
		
		if(dpDocument == null) 
		{
			throw new AgoDeploymentException(m_ic.buildMessage(EARValidatorResources.ERR_DP_INVALID, m_dpFile.getPath(), null));
		}
		
		m_dpRootElement = dpDocument.getRootElement();   //get the root element
		
		
		// The plan root must contain an earJar element with a moduleList child.
		Element moduleListElement = m_dpRootElement.getChild("earJar").getChild("moduleList");
		
		_displayMessage("[" + m_earFile.getName() + "] Generate module list." , 3);
		
		//Get all module elements of the deployment plan
		List moduleElements = DeployUtil.getElementChildrenAsList(moduleListElement, "module");
   
		List earJars = new ArrayList();
		//Create a validator for each module
		for (int i=0; i < moduleElements.size(); i++)
		{
			// Modules are created in plan order, and their archives are collected so they can be
			// left out of the shared libraries.
			Module module = new Module((Element)moduleElements.get(i), m_baseDirectory, m_explodeDirectory);
			m_modules.add(module);
			earJars.add(module.getArchiveFile());	//list of all jar files that are part of this EAR.
		}
		
		
		_displayMessage("[" + m_earFile.getName() + "] Build uses jar list." , 3);
		
		//create a list of common libraries
		ArrayList commonJarFiles = null;
		commonJarFiles = FileUtil.getFiles(m_explodeDirectory, "*.jar|*.zip");
		
		if (commonJarFiles != null && !commonJarFiles.isEmpty())
		{
			// removeAll uses File.equals, which compares path strings, so only identical paths are
			// removed.
			commonJarFiles.removeAll(earJars);  //remove EAR jars from the list
			// add the common jar files into the 'uses jars' list.
			for (int i=0; i< commonJarFiles.size(); i++)
			{
				File jarFile = (File) commonJarFiles.get(i);
				m_usesJarsFiles.add(jarFile); 
			}
		}
		
		// The loader is built only after all module class paths and shared jars are known; every
		// module then gets the same loader.
		ClassLoader cl = setEARClassLoader();
		
		
		_displayMessage("[" + m_earFile.getName() + "] Begin module validation.", 3);
		
		for(int i=0;i<m_modules.size();i++)
		{
			Module module = (Module)m_modules.get(i);
			
			module.startValidate(cl, m_verbose);
		}
	}
}
