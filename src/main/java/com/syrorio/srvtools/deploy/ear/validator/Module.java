/*
 * Prepares one module of an exploded EAR for validation. The constructor reads the module's
 * deployment-plan element to choose the archive kind and descriptor path. It then checks that the
 * archive exists in the exploded EAR, unzips it under the EAR base directory, parses its
 * descriptor and builds a classpath. startValidate must run before finishValidate. For EJB
 * modules, finishValidate casts and joins the validator thread that startValidate stored in
 * m_validator. For every other kind, finishValidate just returns true.
 */
package com.syrorio.srvtools.deploy.ear.validator;

import com.syrorio.rt.util.AgiMessageDisplay;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.shr.util.FileUtil;
import com.syrorio.shr.util.JarUtil;
import com.syrorio.srvtools.deploy.AgoDeploymentException;
import com.syrorio.srvtools.deploy.DeployUtil;
import com.syrorio.srvtools.deploy.ejb.validator.AgoEJBValidator;
import com.syrorio.srvtools.deploy.ejb.validator.AgoValidatorResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.jdom.Document;
import org.jdom.Element;

class Module
{
	/**
	 * Codes for m_type. NA remains only if the plan element has none of the four recognised
	 * archive children.
	 */
	private interface ModuleType
	{
		int NA = 0;
		int EJB = 1;
		int WEB = 2;
		int JAVA = 3;
		int CONNECTOR = 4;
	}	// end of interface ModuleType

	int m_type = ModuleType.NA;
	File m_earFile;
	String m_deploymentArchiveName;
	File m_deploymentArchiveFile;
	Document m_ddDocument;
	Element m_ddRootElement;
	Element m_dpRootElement;

	String m_strClassPath;
	private File m_baseDirectory;
	/**
	 * Set by explodeModuleJar to <base>/arch. The descriptor, alternate descriptor and classpath
	 * entries are all resolved against it.
	 */
	private File m_explodeDirectory;

	/**
	 * Holds the thread started by startValidate. It is cast to AgoEJBValidator only in the EJB
	 * branch of finishValidate.
	 */
	Object m_validator;

	private AgoRsrcMgr m_ic = EARValidatorResources.getIC();

	Module(Element ejbModuleDeploymentInfo, File baseOfEAR, File explodeDir) throws AgoDeploymentException
	{
		// Get and find the module jar file here
		Element jarElement = null;
		String ddName = null;
		// Children are tested in the order warJar, ejbJar, carJar, rarJar, and the first match
		// wins. The assignment inside each condition leaves jarElement pointing at the matched
		// element, which later becomes m_dpRootElement.
		if ((jarElement = ejbModuleDeploymentInfo.getChild("warJar")) != null)
		{
			m_type = ModuleType.WEB;
			m_deploymentArchiveName = jarElement.getChildTextTrim("warJarName");
			ddName = "WEB-INF/web.xml";
		}
		else if ((jarElement = ejbModuleDeploymentInfo.getChild("ejbJar")) != null)
		{
			m_type = ModuleType.EJB;
			m_deploymentArchiveName = jarElement.getChildTextTrim("ejbJarName");
			ddName = "META-INF/ejb-jar.xml";
		}
		else if ((jarElement = ejbModuleDeploymentInfo.getChild("carJar")) != null)
		{
			m_type = ModuleType.JAVA;
			m_deploymentArchiveName = jarElement.getChildTextTrim("carJarName");
			ddName = "META-INF/application-client.xml";
		}
		else if ((jarElement = ejbModuleDeploymentInfo.getChild("rarJar")) != null)
		{
			m_type = ModuleType.CONNECTOR;
			m_deploymentArchiveName = jarElement.getChildTextTrim("rarJarName");
			ddName = "META-INF/ra.xml";
		}

		// The archive name is relative to the exploded EAR directory, so it may include
		// '/'-separated subdirectories.
		m_deploymentArchiveFile = new File(explodeDir, m_deploymentArchiveName);
		if (!m_deploymentArchiveFile.exists())
		{
			throw new AgoDeploymentException(m_ic.buildMessage(EARValidatorResources.ERR_MODULE_FILE_NOT_FOUND, m_deploymentArchiveFile.getName(), null));
		}

		// Explode the module jar file
		explodeModuleJar(baseOfEAR);

		// Parse the DD here
		File ddFile = null;
		// An alternateDeplDesc entry in the plan replaces the standard descriptor path for this
		// module's type. Both paths resolve inside the exploded module.
		String altDD = ejbModuleDeploymentInfo.getChildTextTrim("alternateDeplDesc");
		if (altDD != null)
		{
			ddFile = new File(m_explodeDirectory, altDD);
			if (!ddFile.exists())
				throw new AgoDeploymentException(m_ic.buildMessage(EARValidatorResources.ERR_ALTDD_NOT_FOUND, altDD, null));
		}
		else
		{
			ddFile = new File(m_explodeDirectory, ddName);
			if (!ddFile.exists())
				throw new AgoDeploymentException(m_ic.buildMessage(EARValidatorResources.ERR_DD_NOT_FOUND, ddFile.getName(), null));
		}
		// A null result from the parser is reported as an invalid descriptor rather than passed
		// on.
		Document ddDocument = DeployUtil.parseXMLFile(ddFile, true);
		if (ddDocument == null)
			throw new AgoDeploymentException(m_ic.buildMessage(EARValidatorResources.ERR_DD_INVALID, ddFile.getName(), null));

		// These fields are assigned only after parsing succeeds. generateClassPath must come after
		// them because the EJB path reads m_ddRootElement.
		m_dpRootElement = jarElement;
		m_ddDocument = ddDocument;
		m_ddRootElement = m_ddDocument.getRootElement();

		// Generate classpath
		m_strClassPath = generateClassPath();
	}

	/**
	 * Builds classes, sources, the exploded archive, and optionally the ejb-client-jar inside it.
	 * For example, with base /e/mods/a_jar and client c.jar on a Unix-like system, the result is
	 * /e/mods/a_jar/classes:/e/mods/a_jar/sources:/e/mods/a_jar/arch:/e/mods/a_jar/arch/c.jar.
	 */
	private String _generateClassPathEJB()
	{
		StringBuffer buf = new StringBuffer();

		// Classes
		buf.append(new File(m_baseDirectory, "classes").getAbsolutePath());
		buf.append(File.pathSeparator);

		// Sources
		buf.append(new File(m_baseDirectory, "sources").getAbsolutePath());
		buf.append(File.pathSeparator);

		// Exploded jar files
		buf.append(m_explodeDirectory.getAbsolutePath());
		String clientJar = m_ddRootElement.getChildText("ejb-client-jar");
		// An absent or empty ejb-client-jar adds nothing and leaves no trailing separator.
		if ((clientJar != null) && (clientJar.length() > 0))
		{
			buf.append(File.pathSeparator);
			buf.append(m_explodeDirectory.getAbsolutePath());
			buf.append(File.separator);
			buf.append(clientJar);
		}
		return buf.toString();
	} // end of _generateClassPathEJB

	/**
	 * Lists the .jar and .zip files in WEB-INF/lib, then WEB-INF/classes last, joined with the
	 * platform path separator.
	 */
	private String _generateClassPathWAR()
	{
		ArrayList jarsDir = null;
		File webInfLibDir = new File(m_explodeDirectory, "WEB-INF/lib");
		try
		{
			jarsDir = FileUtil.getFiles(webInfLibDir, "*.jar|*.zip");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		// If listing fails, the IOException is printed and the list starts empty, so
		// WEB-INF/classes is still always included.
		if (jarsDir == null)
			jarsDir = new ArrayList();
		jarsDir.add(new File(m_explodeDirectory, "WEB-INF/classes"));

		StringBuffer buf = new StringBuffer();
		int i = 0, count = jarsDir.size();
		for (; i < count; i++)
		{
			if (i > 0)
				buf.append(File.pathSeparator);

			Object element = jarsDir.get(i);
			// Entries are accepted either as String paths or as File objects, which are made
			// absolute.
			if (element instanceof String)
				buf.append((String) element);
			else if (element instanceof File)
				buf.append(((File) element).getAbsolutePath());
		}

		return buf.toString();
	} // end of _generateClassPathWAR

	/**
	 * Derives the unzip target from the archive name. The directory prefix is kept and dots in the
	 * last segment become underscores. For example, "lib/my.ejb.jar" becomes
	 * <ear>/mods/lib/my_ejb_jar, and "a.war" becomes <ear>/mods/a_war; contents go into an "arch"
	 * subdirectory.
	 */
	private void explodeModuleJar(File earBaseDirectory) throws AgoDeploymentException
	{
		String relativePath = null;
		if (m_deploymentArchiveName.lastIndexOf("/") != -1)
		{
			relativePath = m_deploymentArchiveName.substring(0, m_deploymentArchiveName.lastIndexOf("/"));
		}
		String childArchiveName = null;
		if (relativePath != null)
		{
			childArchiveName = new StringBuffer(relativePath)
				.append(File.separator)
				.append(m_deploymentArchiveName.substring(m_deploymentArchiveName.lastIndexOf("/") + 1, m_deploymentArchiveName.length())
				.replace('.', '_')).toString();
		}
		else
		{
			childArchiveName = m_deploymentArchiveName.replace('.','_');
		}
		String baseDir = new StringBuffer(earBaseDirectory.getAbsolutePath()).append(File.separator).append("mods").append(File.separator)
			.append(childArchiveName).toString();
		m_baseDirectory = new File(baseDir);
		m_explodeDirectory = new File(m_baseDirectory, "arch");

		try
		{
			// Any unzip failure is wrapped in AgoDeploymentException naming both the archive and
			// the target directory.
			JarUtil.unzip(m_deploymentArchiveFile, m_explodeDirectory);
		}
		catch(Exception ex)
		{
			throw new AgoDeploymentException(m_ic.buildMessage(EARValidatorResources.ERR_UNZIP_FILE, m_deploymentArchiveFile.getName(), m_explodeDirectory.getPath()), ex);
		}
	} // end of explodeModuleJar

	/**
	 * Waits for the EJB validator thread, then relays every report and the exception string to the
	 * display. The result is true only if no result reports an error. Results are collected in
	 * finally, so they are still reported if the join is interrupted.
	 */
	public boolean finishValidate(AgiMessageDisplay display)
	{
		boolean ifError = false;
		switch(m_type)
		{
		case ModuleType.EJB:
			AgoEJBValidator validator = (AgoEJBValidator)m_validator;
			try
			{
				if (validator.isAlive())
					validator.join();
			}
			catch (InterruptedException ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				AgoValidatorResult[] results = validator.getValidationResult();
				if (results != null)
				{
					int i=0, size=results.length;
					for (; i<size; i++)
					{
						// ORing keeps the flag true once any single result reports an error.
						ifError |= results[i].hasError();

						String report = results[i].getValidationReport();
						if (report != null)
							display.displayMessage(report);
					}
				}
				String ex = validator.getExceptionString();
				if (ex != null)
					display.displayMessage(ex);
			}
			break;
		}
		return !ifError;
	} // end of finishValidate

	/**
	 * Only EJB and web modules get a classpath; connector, client and NA modules leave
	 * m_strClassPath null.
	 */
	private String generateClassPath()
	{
		switch(m_type)
		{
		case ModuleType.EJB:
			return _generateClassPathEJB();
		case ModuleType.WEB:
			return _generateClassPathWAR();
		default:
			return null;
		}
	} // end of generateClassPath

	public File getArchiveFile()
	{
		return m_deploymentArchiveFile;
	}

	public String getClassPath()
	{
		return m_strClassPath;
	}

	public Element getDDRootElement()
	{
		return m_ddRootElement;
	}

	public Element getDPRootElement()
	{
		return m_dpRootElement;
	}

	/**
	 * For EJB modules, starts validation on a separate thread using the caller's class loader and
	 * this module's parsed descriptor and plan element. Other types do nothing here.
	 */
	public void startValidate(ClassLoader cl,int verbose)
	{
		switch(m_type)
		{
		case ModuleType.EJB:
			// Validate the EJB module in its own thread
			AgoEJBValidator validator = new AgoEJBValidator(cl, m_ddDocument, m_dpRootElement, null,
															m_deploymentArchiveName,verbose);
			validator.start();
			m_validator = validator;
			break;
		default:
			break;
		}
	} // end of startValidate
}
