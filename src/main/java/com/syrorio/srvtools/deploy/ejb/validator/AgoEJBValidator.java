/*
 * Validates an EJB jar against its ejb-jar.xml descriptor and a deployment plan. Findings go into
 * one jar-level AgoValidatorResult plus one result per bean. A constructor loads the descriptor
 * root, the plan's ejbJar element and a class loader, either from files or from values the caller
 * already has. validate() then runs prepBeans, which picks a validator for each bean and stores it
 * by bean name, and sets m_ready under the m_beans lock. It then runs every bean validator, checks
 * method-permission, container-transaction and exclude-list entries against the known beans, and
 * hands plan entries to their bean's validator. Results and any caught failure are read back
 * afterwards, and run() lets the whole pass execute on its own thread.
 */
package com.syrorio.srvtools.deploy.ejb.validator;

import com.syrorio.rt.util.AgiMessageDisplay;
import com.syrorio.rt.util.Misc;
import com.syrorio.srvtools.deploy.AgiDeployInfo;
import com.syrorio.srvtools.deploy.AgoDeploymentException;
import com.syrorio.srvtools.deploy.DeployClassLoader;
import com.syrorio.srvtools.deploy.DeployUtil;
import com.syrorio.srvtools.deploy.ejb.DeployEJBUtil;
import com.syrorio.srvtools.deploy.ejb.EJBDDConstants;
import com.syrorio.srvtools.deploy.ejb.EJBDPConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;

public class AgoEJBValidator extends Thread
	implements	EJBDDConstants, EJBDPConstants
{
	private final Element		m_ddRootElement;	// ejb-jar document root element
	private final Element		m_dpRootElement;	// ejbJar element of the deployment plan
	private final ClassLoader	m_loader;			// classloader with EJBs in classpath
	private final String m_jarName;

	/**
	 * Set once prepBeans has filled m_beans. It is read and written only while holding the m_beans
	 * lock, so a thread that sees true also sees every validator put into the map.
	 */
	private boolean 			m_ready = false;	// beans prepared

	private final AgoValidatorResult	m_result;	// result for jar validation

	private AgiDeployInfo m_deployInfo;
	/**
	 * True only when the descriptor's DOCTYPE public ID names the EJB 1.1 DTD; then every CMP
	 * entity bean is checked by CMP11EBeanValidator.
	 */
	private boolean 			m_is11DD;			// ejb-jar 1.1

	private final int 						m_verbose;
	/**
	 * Throwable caught by validate(), kept so a caller on another thread can report it through
	 * getExceptionString.
	 */
	private Throwable 			m_ex;

	/**
	 * Maps bean name to its BeanValidatorBase. A second bean with the same name replaces the
	 * first, and the replaced validator's result is then neither validated further nor reported.
	 */
	private HashMap m_beans = new HashMap();
	/**
	 * Interface names gathered from every bean by prepBeans; isRemote and isLocal answer from
	 * these sets.
	 */
	private HashSet m_remoteInterfaces = new HashSet();
	private HashSet m_localInterfaces = new HashSet();

	public AgoEJBValidator(File ejbFile, File dpFile, int verbose)
						throws AgoDeploymentException
	{
		// set to classloader for class from jar file
		m_loader = getClassLoader(ejbFile);

		// m_deployInfo is still null at this point, so getDeploymentDescriptor parses ejb-jar.xml
		// with XML validation turned on.
		Document ddDocument = getDeploymentDescriptor(ejbFile);
		m_ddRootElement = ddDocument.getRootElement();
		m_dpRootElement = getDeploymentPlan(dpFile).getChild("ejbJar");
		m_deployInfo = null;
		m_jarName = ejbFile.getName();
		m_verbose = verbose;

		m_result = new AgoValidatorResult(verbose);
        // Done last in both constructors; m_is11DD must be set before prepBeans chooses the CMP
        // validators.
        is11DeploymentDescriptor(ddDocument);
	}

	/**
	 * Nothing is read from disk here, and unlike the file constructor the caller's deployInfo is
	 * kept.
	 */
	public AgoEJBValidator(ClassLoader loader,
							Document ddDocument,
							Element dpRootElement,
							AgiDeployInfo deployinfo,
							String jarName,
							int verbose)
	{
		m_loader = loader;
		m_ddRootElement = ddDocument.getRootElement();
		m_dpRootElement = dpRootElement;
		m_deployInfo = deployinfo;
		m_jarName = jarName;
		m_verbose = verbose;

		m_result = new AgoValidatorResult(verbose);
        is11DeploymentDescriptor(ddDocument);
	}

	private void addToLocal(
		String[] iface)
	{
		// Null arrays and null entries are ignored, so a bean without local interfaces adds
		// nothing.
		if (iface == null) return;
		int size = iface.length;
		for (int i = 0; i < size; i++) {
			if (iface[i] != null) m_localInterfaces.add(iface[i]);
		}
	}

	private void addToRemote(
		String[] iface)
	{
		if (iface == null) return;
		int size = iface.length;
		for (int i = 0; i < size; i++) {
			if (iface[i] != null) m_remoteInterfaces.add(iface[i]);
		}
	}

	public String getArchiveName()
	{
		return m_jarName;
	}

	/**
	 *  create a class loader that loads classes from the given jar file.
	 *
	 *	@param	file	jar file
	 */
	private ClassLoader getClassLoader(
		File file) throws AgoDeploymentException
	{
		try {
			// The absolute path becomes a file: URL, the only entry on the loader's class path.
			URL url = new URL("file:" + file.getAbsolutePath());
			URL[] urls = new URL[] { url };
			return new DeployClassLoader(urls);
		}
		catch (Exception ex) {
			if (verboseOn())
				ex.printStackTrace();
			throw new AgoDeploymentException(ex.getMessage());
		}
	}

	/**
	 *  read in standard deployment descriptor from jar file and return
	 *	Document created from it.
	 *
	 *	@param	file	jar file
	 */
	private Document getDeploymentDescriptor(
		File file) throws AgoDeploymentException
	{
		JarInputStream jis = null;
		try {
			jis = new JarInputStream(new FileInputStream(file));
			JarEntry jentry = null;
			while ((jentry = jis.getNextJarEntry()) != null) {
				String entryname = jentry.getName();
				// Only the exact entry name matches. The stream is parsed while positioned at that
				// entry, before the finally block closes it.
				if ("META-INF/ejb-jar.xml".equals(entryname)) {
					// Schema validation is skipped only when deploy info is present and asks for
					// it.
					return DeployUtil.parseXMLStream(jis,
							m_deployInfo == null?true:!m_deployInfo.skipXMLValidation());
				}
			}

			// throwDeploymentEx always throws. The catch below rewraps that exception with the
			// same message, so the null return is never reached.
			throwDeploymentEx(ValidatorRsrc.MISSING_ERR, "ejb-jar.xml", file.getName());
			return null;			// not get here
		} catch (Exception ex) {
			if (verboseOn())
				ex.printStackTrace();
			throw new AgoDeploymentException(ex.getMessage());
		} finally {
			try {
				if (jis != null) jis.close();
			} catch (IOException ex) {
				if (verboseOn())
					ex.printStackTrace();
			}
		}
	}

	/**
	 * Parse a deployment plan file and return its root element.
	 */
	private Element getDeploymentPlan(File dpFile) throws AgoDeploymentException {
			// deployment plan
			Document document = DeployUtil.parseXMLFile(dpFile, true);
			// throwDeploymentEx throws, so getRootElement is only called on a parsed document.
			if (document == null) throwDeploymentEx(ValidatorRsrc.MISSING_FILE_ERR,dpFile.getName(),null);
			return document.getRootElement();
	}

	/**
	 *  Get exception at thread level.
	 */
	public String getExceptionString()
	{
		// Null when validate() finished without throwing; otherwise the full stack trace as text.
		if (m_ex == null) return null;
		return Misc.getStackTrace(m_ex);
	}

	/**
	 *  find matched entry name and return input stream positioned at it.
	 *
	 *	@param	jin	jar input stream
	 *	@param	name	entry name such as Buster.class
	 */
	private InputStream getJarInputStream(
		JarInputStream jin, String name) throws IOException
	{
		JarEntry jentry = null;
		// Advances the caller's stream entry by entry. On a match that same stream is returned,
		// positioned at the entry's data; if nothing matches, the stream is left at its end and
		// null is returned.
		while ((jentry = jin.getNextJarEntry()) != null) {
			String entryname = jentry.getName();
			if (name.equals(entryname))	{
				return jin;
			}
		}
		return null;
	}

	/**
	 *  get validation result if all beans have been prepared.
	 */
	public AgoValidatorResult[] getValidationResult()
	{
		// Null until prepBeans has filled the map, so a caller polling from another thread never
		// gets a partial array.
		synchronized (m_beans) {
			if (!m_ready) return null;
		}

		int size = m_beans.size();
		// Slot 0 holds the jar-level result and slots 1 to n the bean results, in HashMap
		// iteration order rather than descriptor order; with three beans the array has four
		// entries.
		AgoValidatorResult result[] = new AgoValidatorResult[size + 1];
		result[0] = m_result;
		Object[] validators = m_beans.values().toArray();

		for (int i = 0; i < size; i++) {
			result[i + 1] = ((BeanValidatorBase)validators[i]).getResult();
		}
		return result;
	}

	/**
	 *  check if this validator found some error so far.
	 */
	public boolean hasError()
	{
		// Jar-level errors count even before the beans are ready; bean results are checked only
		// once m_ready is true.
		if (m_result.hasError()) return true;

		synchronized (m_beans) {
			if (!m_ready) return false;
		}

		Iterator iter = m_beans.values().iterator();
		while (iter.hasNext()) {
			BeanValidatorBase validator = (BeanValidatorBase)iter.next();
			if (validator.getResult().hasError()) return true;
		}

		return false;
	}

	private void is11DeploymentDescriptor(Document d){
        DocType dt = d.getDocType();
        if(dt==null)
            return;
        String pid = dt.getPublicID();
        if(pid!=null){
            // This is a substring match on the public ID, and a descriptor with no DOCTYPE leaves
            // m_is11DD false.
            if(pid.indexOf("DTD Enterprise JavaBeans 1.1")>= 0)
                m_is11DD = true;
        }
	}

	/**
	 * These lookups read what prepBeans has stored so far, so while it is still looping only beans
	 * already processed are known.
	 */
	boolean isLocal(String iface)
	{
		return m_localInterfaces.contains(iface);
	}

	boolean isRemote(String iface)
	{
		return m_remoteInterfaces.contains(iface);
	}

	boolean knownBean(String name)
	{
		return m_beans.get(name) != null;
	}

	private void prepBeans()
	{
		// The descriptor and plan are cross-checked first, with findings going to the jar-level
		// result.
		EJBDeploymentXMLMatcher matcher = new EJBDeploymentXMLMatcher(m_ddRootElement, m_dpRootElement, m_result);
		matcher.startValidate();
		Element beans = m_ddRootElement.getChild("enterprise-beans");
		// Every child element of enterprise-beans is treated as a bean, whatever its tag.
		List list = beans.getChildren();

		int size = list.size();
		for (int i = 0; i < size; i++) {
			Element bean = (Element)list.get(i);
			// Each bean gets its own result object, shared by its info and its validator, so its
			// findings are reported separately.
			AgoValidatorResult result = new AgoValidatorResult(m_verbose);
			BeanValidateInfo info = new BeanValidateInfo(this, bean, m_loader, result);
			addToRemote(info.getRemoteInterfaces());
			addToLocal(info.getLocalInterfaces());

			BeanValidatorBase validator = null;
			// Kinds are tested in the order stateless, stateful, BMP entity, CMP entity; a bean
			// matching none of them goes to MDBeanValidator.
			if (info.isSLSBean()) {
				validator = new SLSBeanValidator(info, result);
			}
			else {
				if (info.isSFSBean()) {
					validator = new SBeanValidator(info, result);
				}
				else {
					if (info.isBMPEBean()) {
						validator =
							new BMPEBeanValidator(info, result);
					}
					else {
						if (info.isCMPEBean()) {
							// A CMP bean uses the 1.1 rules when the whole descriptor is 1.1, or
							// when its cmp-version text is exactly 1.x. For example, cmp-version
							// 2.x, or no cmp-version at all, selects CMPEBeanValidator.
							if (m_is11DD)
								validator = new CMP11EBeanValidator(info, result);
							else{ //test for cmp 1.1 in 2.0
								String cmpVersion = bean.getChildTextTrim("cmp-version");
								if(cmpVersion!=null && cmpVersion.equals("1.x")){
									validator = new CMP11EBeanValidator(info, result);
								}
								else
									validator = new CMPEBeanValidator(info, result);
							}
						}
						else {
							validator =
								new MDBeanValidator(info, result);
						}
					}
				}
			}
			// The validator is stored before its descriptor check, so knownBean already sees this
			// bean while validateDeploymentDescriptor runs.
			m_beans.put(info.getBeanName(), validator);
			validator.validateDeploymentDescriptor(bean);
		}
	}

	/*
	 *	run the validation in this thread.
	 */
	public void run()
	{
		// validate() catches every Throwable, so the thread ends normally and any failure is read
		// through getExceptionString.
		validate();
	}

	private void startValidate()
		throws AgoDeploymentException
	{
		// The order matters. The method and plan checks look validators up in m_beans, so
		// prepBeans must fill it first, and m_ready is set before the bean checks so results can
		// already be read while those checks run.
		prepBeans();
		synchronized (m_beans) {
			m_ready = true;
		}

		Iterator iter = m_beans.values().iterator();
		while (iter.hasNext()) {
			BeanValidatorBase validator = (BeanValidatorBase)iter.next();
			validator.validate();
		}

		// An AgoDeploymentException from here, such as a method entry without ejb-name, ends the
		// pass before validateDeploymentPlan.
		validateDefinedMethods();
		validateDeploymentPlan();
	}

	public static void throwDeploymentEx(int rsrcid)
			throws AgoDeploymentException
	{
		// The message text is looked up by resource id in ValidatorRsrc; this method never returns
		// normally.
		throw new AgoDeploymentException(ValidatorRsrc.getIC().getString(rsrcid));
	}

	public static void throwDeploymentEx(int rsrcid, String arg1, String arg2)
			throws AgoDeploymentException
	{
		throw new AgoDeploymentException(ValidatorRsrc.getIC().buildMessage(rsrcid,arg1,arg2));
	}

	public void validate()
	{
		// Runs on the calling thread; start() runs the same work on this Thread through run().
		try {
			startValidate();
		} catch (Throwable ex) {
			ex.printStackTrace();
			m_ex = ex;
		}
	}

	/**
	 *  Validate ejb jar file against its deployment plan and report
	 *	the results to the given display.
	 *
	 *	@param	display	instance for AgiMessageDisplay
	 *	@param	ejbFile	ejb jar file
	 *	@param	dpFile	deployment plan xml file
	 *	@param	verbose	level of verbosity output
	 */
	public static void validate(AgiMessageDisplay display,
		File ejbFile, File dpFile, int verbose)
		throws AgoDeploymentException
	{
		AgoEJBValidator validator  = null;
		try {
			// Missing files are reported through display by the catch below rather than thrown to
			// the caller.
			if (!ejbFile.exists())
							throwDeploymentEx(ValidatorRsrc.MISSING_FILE_ERR,"ejb jar",null);
			if (!dpFile.exists())
							throwDeploymentEx(ValidatorRsrc.MISSING_FILE_ERR,"deployment plan xml",null);

			validator = new AgoEJBValidator(
									ejbFile, dpFile, verbose);
			// validate() is called directly, so the pass has finished before the finally block
			// reads the results.
			validator.validate();
		}
		catch (Exception ex) {
			display.displayError(ex);
		}
		finally {
			// When construction failed there is nothing more to report.
			if (validator == null) return;

			AgoValidatorResult results[] = validator.getValidationResult();
			if (results != null) {
				int i = 0, size = results.length;
				for (; i < size; i ++) {
					// A result with nothing to say returns null and is skipped.
					String s = results[i].getValidationReport();
					if (s != null) display.displayMessage(s);
				}
			}

			// A failure inside validate() was caught and stored, so it is shown here after the
			// reports.
			String ex = validator.getExceptionString();
			if (ex != null) display.displayError(ex);
		}
	}

	private void validateContainerTransaction()
		throws AgoDeploymentException
	{
		// A descriptor without assembly-descriptor has no container transactions to check.
		Element assemblyDesc = m_ddRootElement.getChild("assembly-descriptor");
		if (assemblyDesc != null) {
			List txn = assemblyDesc.getChildren("container-transaction");
			int size = txn.size();
			for (int i = 0; i < size; i++) {
				validateContainerTransaction((Element)txn.get(i));
			}
		}
	}

	private void validateContainerTransaction(
		Element txn)
		throws AgoDeploymentException
	{
		List list = txn.getChildren("method");
		int size = list.size();
		for (int i = 0; i < size; i++) {
			Element method = (Element)list.get(i);
			// Each method must name its bean. Without ejb-name the element is dumped and the whole
			// validation stops with UNKNOWN_BEAN_ERR.
			String ejbName = method.getChildTextTrim("ejb-name");
			if (ejbName == null) {
				DeployEJBUtil.dumpElement(txn);
				throwDeploymentEx(ValidatorRsrc.UNKNOWN_BEAN_ERR, "ejb-name","method");
			}

			BeanValidatorBase validator = (BeanValidatorBase)m_beans.get(ejbName);
			// A method naming a bean that is not in the jar only adds a warning to the jar-level
			// result.
			if (validator == null) {
				m_result.handleWarningMessage(null, txn,
					43, ejbName,"method " + method.getName()
				);
			}
			else {
				String methodName = method.getChildTextTrim("method-name");
				// The wildcard covers every method of the bean, so there is no single method to
				// check.
				if (methodName.equals("*")) continue;
				String intf = method.getChildTextTrim("method-intf");
				Element element = method.getChild("method-params");
				// params stays null when method-params is absent, and an empty method-params gives
				// a zero-length array. For example, method-param elements int and java.lang.String
				// give the array {int, java.lang.String}.
				String[] params = null;
				if (element != null) {
					List paramList = element.getChildren("method-param");
					int sz = paramList.size();
					params = new String[sz];
					for (int j = 0; j < sz; j++) {
						Element param = (Element)paramList.get(j);
						params[j] = param.getTextTrim();
					}
				}
				validator.validateTransactionAttr(m_result, methodName, params, intf);
			}
		}
	}

	private void validateDefinedMethods()
		throws AgoDeploymentException
	{
		// Permissions, then transactions, then the exclude list; an exception in one skips the
		// rest.
		validateMethodPermission();
		validateContainerTransaction();
		validateExcludeList();
	}

	private void validateDeploymentPlan()
	{
		Element beansList = m_dpRootElement.getChild("beansList");
		// A plan without beansList is accepted, and entries whose beanName matches no bean in the
		// descriptor are skipped without a warning.
		if (beansList == null) return;
		List list = beansList.getChildren();
		int size = list.size();
		for (int i = 0; i < size; i++) {
			Element element = (Element)list.get(i);
			Element bean = element.getChild("bean");
			String name = bean.getChildTextTrim("beanName");
			BeanValidatorBase validator = (BeanValidatorBase)m_beans.get(name);
			if (validator != null) {
				validator.validateDeploymentPlan(element);
			}
		}
	}

	private void validateExcludeList()
		throws AgoDeploymentException
	{
		Element exclude = m_ddRootElement.getChild("exclude-list");
		// The exclude list holds the same kind of method entries as a permission, so it goes
		// through the same check.
		if (exclude == null) return;
		validateMethodSettable(exclude);
	}

	private void validateMethodPermission()
		throws AgoDeploymentException
	{
		Element assemblyDesc = m_ddRootElement.getChild("assembly-descriptor");
		if (assemblyDesc != null) {
			List permission = assemblyDesc.getChildren("method-permission");
			int size = permission.size();
			for (int i = 0; i < size; i++) {
				validateMethodSettable((Element)permission.get(i));
			}
		}
	}

	private void validateMethodSettable(
		Element element)
		throws AgoDeploymentException
	{
		List list = element.getChildren("method");
		int size = list.size();
		for (int i = 0; i < size; i++) {
			Element method = (Element)list.get(i);
			String ejbName = method.getChildTextTrim("ejb-name");
			if (ejbName == null) {
				DeployEJBUtil.dumpElement(method);
				throwDeploymentEx(ValidatorRsrc.UNKNOWN_BEAN_ERR, "ejb-name","method");
			}

			BeanValidatorBase validator = (BeanValidatorBase)m_beans.get(ejbName);
			if (validator == null) {
				// The warning is reported against the enclosing permission or exclude-list
				// element, not the single method.
				m_result.handleWarningMessage(null, element, 43,
						ejbName, "method " + method.getName());
			}
			else {
				String methodName = method.getChildTextTrim("method-name");
				if (methodName.equals("*")) continue;
				String intf = method.getChildTextTrim("method-intf");
				Element paramElement = method.getChild("method-params");
				String[] params = null;
				if (paramElement != null) {
					List paramList = paramElement.getChildren("method-param");
					int sz = paramList.size();
					params = new String[sz];
					for (int j = 0; j < sz; j++) {
						Element param = (Element)paramList.get(j);
						params[j] = param.getTextTrim();
					}
				}
				validator.validateMethodSettable(m_result, methodName, params, intf);
			}
		}
	}

	public boolean verboseOn()
	{
		// Any positive level counts as verbose; AgoValidatorResult adds element and stack dumps
		// only above 50.
		return m_verbose > 0;
	}
}
