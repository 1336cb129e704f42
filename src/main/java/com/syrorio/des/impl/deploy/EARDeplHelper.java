/*
 * Prepares an EAR archive for deployment and builds the "EarFile" run metadata that describes it.
 * setupEARJarNames must run first to fix the deployed name, URL and mangling prefix; readEARJar
 * then unzips the archive into a fresh temp directory and parses application.xml;
 * createDeployedObject adds roles and modules. Adding modules walks the ejb, war and car entries
 * of the deployment plan, collects their bean references into shared maps, resolves ejb-links to
 * JNDI names and jars, and records which jars depend on which to compute a deployment order and
 * flag circular references. updateUsedJarNames and uploadUtilityJars then rename jars with the
 * prefix, rewrite manifests, ejb-jar.xml and UsesJars lists, and upload the utility jars.
 */
package com.syrorio.des.impl.deploy;

import com.syrorio.des.impl.dom.XMLToMetaDataParser;
import com.syrorio.des.impl.ejbintrospect.EJBRef;
import com.syrorio.des.impl.ejbintrospect.Jar;
import com.syrorio.des.impl.jarconverter.JarConverter;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.ByteBufferOutputStream;
import com.syrorio.rt.util.ContentType;
import com.syrorio.rt.util.DeploymentVersion;
import com.syrorio.rt.util.MDHelper;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rt.util.MetaDataTypeEnumeration;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.shr.resourceloader.AgManifest;
import com.syrorio.shr.resourceloader.JarResourceRetriever;
import com.syrorio.shr.resourceloader.MultiSrcResourceRetriever;
import com.syrorio.shr.resourceloader.PvClassLoader;
import com.syrorio.shr.resourceloader.PvResourceRetriever;
import com.syrorio.shr.resourceloader.PvResourceRetrieverCache;
import com.syrorio.shr.util.Archive;
import com.syrorio.shr.util.FileUtil;
import com.syrorio.shr.util.JarUtil;
import com.syrorio.shr.util.PathHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class EARDeplHelper extends DeplHelper {

	/** deployment descriptor name */
	private static final String DD = "meta-inf/application-client.xml";

	/**
	 * Union of every deployment-plan module's "UsesJars" entries, filled by setupUsedJarsList;
	 * stays null when no module lists any jar.
	 */
	private ArrayList m_usedJarsList;

	private ArrayList m_internalUsedJarsList;

	/**
	 * Names of the "*.jar" entries inside the EAR file, read once and cached by getEARJarsList.
	 */
	private ArrayList m_earJarsList;

	/**
	 * Module names taken from application.xml, built lazily by getModuleJarsList.
	 */
	private ArrayList m_moduleJarsList;

	/**
	 * EAR jars that are not modules, computed once by getUtilityJarsList.
	 */
	private ArrayList m_utilityJarsList;

	/**
	 * Remote-access jar name of each EJB module in the plan, excluded from the external jars in
	 * getExternalJarsClosure.
	 */
	private ArrayList m_remoteJarsList = new ArrayList();

	/**
	 * Array built by getRoleList; addRoles reads its elements at odd indices as role names.
	 */
	private String[] m_roleMapList;

	private URL m_deployedObjectURL;

	private MetaData m_deplObjMeta;

	private MetaData m_rolesPlanMeta;

	/**
	 * Module jar name to its ejbJar, warJar or carJar plan node; getDeplPlanMeta returns these
	 * stored nodes, so changes made through it persist.
	 */
	private HashMap m_moduleDeplMap = new HashMap();

	private ArrayList m_excludedBeanRefClasses = new ArrayList();

	/**
	 * Module name to the class names found in the jars its plan lists under "UsesJars".
	 */
	private HashMap m_moduleToExcludedClasses = new HashMap();

	/**
	 * Prefix set by setupEARJarNames as the base name plus "___"; mangleName prepends it to every
	 * renamed jar.
	 */
	private String m_mangleName;

	private File m_tempDir;

	/**
	 * Filled by EJBDeplHelper.fillInBeanRefs; resolveBeanRefs reads each value as an Object[]
	 * whose element 0 is the EJB jar name and element 1 the JNDI name.
	 */
	private HashMap m_beanToJNDIMap = new HashMap();

	/**
	 * Bean reference key to an eight-element Object[] laid out as shown in resolveBeanRefs; filled
	 * by the EJB, WAR and CAR helpers.
	 */
	private HashMap m_beanRefToLinkMap = new HashMap();

	/**
	 * JNDI name to the name of the jar that deploys that bean.
	 */
	private HashMap m_JNDIToJarMap = new HashMap();

	/**
	 * Jar name to the list of jars it depends on; entries are appended without removing
	 * duplicates.
	 */
	private HashMap m_jarDependsOn = new HashMap();

	/**
	 * Reverse of m_jarDependsOn, used by isDependedOn.
	 */
	private HashMap m_jarIsDependedOn = new HashMap();

	/**
	 * Original jar name to its mangled name; uploadUtilityJars replaces the whole map with one
	 * built from the utility jars.
	 */
	private HashMap m_jarNameToMangledName = new HashMap();

	/**
	 * Module name to a list whose first element is that module's plan metadata, followed by every
	 * EJB jar name it was found to reference.
	 */
	private HashMap m_circularRefsInfo = new HashMap();

	private ArrayList m_ejbList = new ArrayList();

	private ArrayList m_order;

	/**
	 * Jars for which addDependencies could not keep dependents ahead of dependencies; created on
	 * the first conflict, otherwise null.
	 */
	private ArrayList m_circularReferences;

	private ArrayList m_filesToRemove = new ArrayList();

	/**
	 * Client jars named by EJB modules; uploadUtilityJars gives these no EarUtilityJar entry.
	 */
	private ArrayList m_ejbClientJarList = new ArrayList();

	public EARDeplHelper(String sourceEARName, MetaData deplPlanMeta, URL webbaseURL) {
		super(sourceEARName, deplPlanMeta, webbaseURL);
	}

	/**
	 * Places currentjarName ahead of dependsOn in order, then recurses into dependsOn's own
	 * dependencies. For A depending on B with an empty list, B is appended, giving [B], then A is
	 * inserted at B's index, giving [A, B]. When both are present and the current jar sits after
	 * its dependency, bumpTo tries to move it forward; if that would pass a jar depending on it,
	 * the jar is recorded as circular and recursion stops, which ends the A to B to A loop.
	 */
	private void addDependencies(String currentjarName, String dependsOn, ArrayList order) {
		int currIdx = order.indexOf(currentjarName);
		int depIdx = order.indexOf(dependsOn);
		if (depIdx < 0) {
			order.add(dependsOn);
			depIdx = order.size() - 1;
			// Only a jar not yet in the list is inserted; an existing one already sits before the
			// newly appended dependency.
			if (currIdx < 0) {
				order.add(depIdx, currentjarName);
			}
		} else if (currIdx < 0) {
			order.add(depIdx, currentjarName);
		} else if (currIdx > depIdx) {
			if (!bumpTo(depIdx, currIdx, order)) {
				if (m_circularReferences == null)
					m_circularReferences = new ArrayList();
				if (!m_circularReferences.contains(currentjarName)) {
					System.out.println("EARDeplHelper: circular reference from " + currentjarName + " to " + dependsOn);
					m_circularReferences.add(currentjarName);
				}
				return;
			}
		}
		// From here the dependency becomes the current jar, so its own dependencies are placed
		// after it.
		currentjarName = dependsOn;
		ArrayList dependencies = (ArrayList) m_jarDependsOn.get(currentjarName);
		if (dependencies == null)
			return;
		int count = dependencies.size();
		for (int j = 0; j < count; ++j) {
			addDependencies(currentjarName, (String) dependencies.get(j), order);
		}
	}

	/**
	 * Collects bean references from each plan module before the EAR-wide steps that need them;
	 * checkRemoteJarDependencies, resolveBeanRefs and setupUsedJarsList all read the maps and
	 * lists filled by this loop, so their order after it matters.
	 */
	private void addDeplPlanModules() throws Exception {
		getEARJarsList(); // this must be set up in order to generate, and be
		// ready to check, remote jar names
		MetaDataTypeEnumeration deplPlanModules = getDeplPlanModules();
		while (deplPlanModules.hasMoreElements()) {

			String name = null;
			Jar jar = null;
			PvClassLoader loader = null;

			MetaData moduleDeplMeta = (MetaData) deplPlanModules.nextElement();

			// A module is tried as ejbJar, then warJar, then carJar; the first child found decides
			// the branch, and each branch reads its jar from the unzipped temp directory.
			MetaData jarDeplMeta = moduleDeplMeta.findChild("ejbJar", null, null);
			if (jarDeplMeta != null) {

				name = jarDeplMeta.getStringValue("ejbJarName");
				File jarFile = new File(m_tempDir, name);
				m_ejbList.add(name);
				AgoEditBuffer errBuf = new AgoEditBuffer();
				EJBDeplHelper helper = new EJBDeplHelper();
				String[] usesJars = jarDeplMeta.getStringArrayValue("usesJars");
				jar = Jar.fromFile(jarFile, m_webbaseURL, usesJars, new Vector());
				loader = jar.getClassCache().getClassLoader();
				helper.init(jar, moduleDeplMeta, errBuf, m_compileCache, m_webbaseURL, loader, false, m_display, null);

				// Adds this jar's beans, JNDI names and unresolved references to the three shared
				// maps that resolveBeanRefs reads later.
				helper.fillInBeanRefs(m_beanToJNDIMap, m_beanRefToLinkMap, m_JNDIToJarMap);
				String clientJar = helper.getEJBClientJar();
				if (clientJar != null)
					m_ejbClientJarList.add(clientJar);
			} else {
				jarDeplMeta = moduleDeplMeta.findChild("warJar", null, null);
				if (jarDeplMeta != null) {

					name = jarDeplMeta.getStringValue("warJarName");
					File jarFile = new File(m_tempDir, name);
					String mangledName = getMangledName(jarDeplMeta, name);
					// The WAR's deployed object name is the plan's deployAs value or the prefixed
					// name.
					jarDeplMeta.setValue("deployedObject", mangledName);

					AgoEditBuffer errBuf = new AgoEditBuffer();
					WARDeplHelper helper = new WARDeplHelper(jarFile.getAbsolutePath(), moduleDeplMeta, m_webbaseURL);
					helper.init(errBuf, m_compileCache, false, m_display, m_ic, null);
					helper.readWARJar(null);
					helper.fillInBeanRefs(m_beanRefToLinkMap);

				} else {
					jarDeplMeta = moduleDeplMeta.findChild("carJar", null, null);
					if (jarDeplMeta != null) {
						name = jarDeplMeta.getStringValue("carJarName");
						File jarFile = new File(m_tempDir, name);
						fillInCARBeanRefs(jarFile, jarDeplMeta, name);
					}
				}
			}
			if (name == null) {
				System.out.println("addModules found bogus module or we're testing for the wrong thing");
				throw new AgoException("Module found that is not ejb, war or car, or has no name"); // internal
				// error
			}
			// Stores the plan node found above under the jar name; remote-access names are made
			// only for EJB modules.
			m_moduleDeplMap.put(name, jarDeplMeta);
			if (m_ejbList.contains(name))
				m_remoteJarsList.add(constructRemoteJarName(name));

		}

		checkRemoteJarDependencies();

		resolveBeanRefs();

		setupUsedJarsList();
	}

	/**
	 * Appends jarName to the plan's "UsesJars" array and returns true, or returns false without
	 * change when the exact name is already present.
	 */
	boolean addJarIfNotPresent(String jarName, MetaData deplPlanMeta) {
		String[] jarsList = deplPlanMeta.getStringArrayValue("UsesJars");
		if (jarsList != null) {
			for (int i = 0, count = jarsList.length; i < count; ++i) {
				if (jarsList[i].equals(jarName))
					return false;
			}
		}

		ArrayList jarsAr = StringMisc.stringArrayToArrayList(jarsList);
		jarsAr.add(jarName);
		jarsList = (String[]) jarsAr.toArray(new String[jarsAr.size()]);
		deplPlanMeta.setValue("UsesJars", jarsList);
		return true;
	}

	/**
	 * Adds toBeAdded into source in place and returns source itself, not a copy. With uniqueOnly
	 * an element is skipped if source already holds it, including one added earlier in the same
	 * call; a null source yields null and a null toBeAdded leaves source unchanged.
	 */
	ArrayList addList(ArrayList source, ArrayList toBeAdded, boolean uniqueOnly) {
		if (source == null)
			return null;
		if (toBeAdded == null)
			return source;
		for (int i = 0, count = toBeAdded.size(); i < count; ++i) {
			Object o = toBeAdded.get(i);
			int idx;
			if (!uniqueOnly || ((idx = source.indexOf(o)) < 0))
				source.add(o);
		}
		return source;
	}

	/**
	 * Runs the plan modules first so that the plan map is filled before each application.xml
	 * module looks up its plan for the context root and mangled name.
	 */
	private void addModules() throws Exception {

		addDeplPlanModules();
		MetaDataTypeEnumeration modules = getModules();
		while (modules.hasMoreElements()) {
			MetaData moduleDescMeta = (MetaData) modules.nextElement();

			// Modules that are not ejb, java or web are reported and skipped, and get no child in
			// the run metadata.
			String type = getModuleType(moduleDescMeta);
			if (type == null) {
				// we have an invalid type. Give user a warning, then skip.
				outputMessage(m_ic.getString(28), VERBOSE_LOW); //$NON-NLS-1$
				continue;
			}
			String name = getModuleName(moduleDescMeta);
			handleModuleDesc(moduleDescMeta, type, name);

			// Each valid module adds one child typed EarEJBJar, EarCARJar or EarWARJar whose Name
			// is the mangled jar name.
			MetaData newMeta = new MetaData(type);
			String mangledName = getMangledName(getDeplPlanMetaFromType(type, name), name);

			newMeta.setValue("Name", mangledName); //$NON-NLS-1$
			m_runMeta.addChild(newMeta);
		}
	}

	/**
	 * Must run before addModules: getDeplPlanMeta merges m_rolesPlanMeta into every module plan it
	 * returns.
	 */
	private void addRoles() throws AgoException {

		m_rolesPlanMeta = m_deplPlanMeta.findChild("roleMap", null, null);
		m_roleMapList = getRoleList(m_rolesPlanMeta); // pairs: role/name
		if (m_roleMapList == null || m_roleMapList.length == 0)
		{
			// no list; must be nothing to do
			return;
		}

		// now we need to extract all the odd elts, which are the role names
		String[] roleList = new String[m_roleMapList.length / 2];
		// Example: a four-element array gives two role names taken from indices 1 and 3; an odd
		// length drops the last element through integer division.
		for (int i = 0, count = roleList.length; i < count; ++i) {
			roleList[i] = m_roleMapList[i * 2 + 1];
		}
		m_runMeta.setValue("WarSecurityIDList", roleList);
	}

	private void addToModuleJarsList(String name) {
		if (m_moduleJarsList == null)
			m_moduleJarsList = new ArrayList();
		m_moduleJarsList.add(name);
	}

	private void addToUsedJarsList(MetaData meta) {
		String[] usedJars = meta.getStringArrayValue("UsesJars");
		if (usedJars == null || usedJars.length == 0)
			return;

		if (m_usedJarsList == null)
			m_usedJarsList = new ArrayList();
		Misc.addArrayElementsToList(m_usedJarsList, usedJars, true);
	}

	/**
	 * Moves the jar at currIdx to depIdx only if none of the jars between depIdx and currIdx-1
	 * lists it as a dependency; otherwise the list is left as it was and false is returned.
	 */
	private boolean bumpTo(int depIdx, int currIdx, ArrayList order) {
		String currentjarName = (String) order.get(currIdx);
		for (int i = currIdx - 1; i >= depIdx; --i) {
			String precedingJarName = (String) order.get(i);
			ArrayList dependencies = (ArrayList) m_jarDependsOn.get(precedingJarName);
			if (dependencies == null)
				continue;
			for (int j = 0, count = dependencies.size(); j < count; ++j) {
				if (currentjarName.equals((String) dependencies.get(j))) {
					// moving it ahead of a jar that depends on it would
					// create a circular reference
					return false;
				}
			}
		}
		// Removing before inserting keeps depIdx valid, since depIdx is always lower than currIdx
		// here.
		order.remove(currIdx);
		order.add(depIdx, currentjarName);
		return true;
	}

	/**
	 * Replaces each space-separated manifest Class-Path entry that has a mangled name. Example:
	 * "lib/a.jar b.jar" with lib/a.jar mapped to "shop___lib_a.jar" becomes "shop___lib_a.jar
	 * b.jar"; unmapped entries are kept as written.
	 */
	private String changeNamesInManifestClasspath(String oldClasspath, HashMap jarNameToMangledName) {
		List list = new ArrayList();
		StringMisc.split(oldClasspath, " ", list);
		for (int i = 0; i < list.size(); ++i) {
			String jarName = (String) list.get(i);
			String newJarName = (String) jarNameToMangledName.get(jarName);
			if (newJarName != null)
				list.set(i, newJarName);
		}
		if (list.size() == 0)
			return "";
		return StringMisc.join(list, " ");
	}

	/**
	 * Rewrites each plan module's "UsesJars" array in place using the name map, then stores it
	 * back; any exception is printed and the remaining modules are not processed.
	 */
	private void changeNamesInUsedJars(HashMap jarNameToMangledName) {
		MetaDataTypeEnumeration deplPlanModules = getDeplPlanModules();
		try {
			while (deplPlanModules.hasMoreElements()) {
				MetaData moduleDeplMeta = (MetaData) deplPlanModules.nextElement();
				// Each plan module is expected to have one child holding the ejbJar, warJar or
				// carJar settings; a module without one is dumped and skipped.
				MetaData jarDeplMeta = moduleDeplMeta.getFirstChild();
				if (jarDeplMeta == null) {
					System.out.println("EARDH.changeNamesInUsedJars got no meta child");
					moduleDeplMeta.DEBUGDump();
					continue;
				}
				MetaData tempMeta = new MetaData();
				tempMeta.setValue("AdditionalJars", jarDeplMeta.getStringArrayValue("usesJars"));

				String[] usedJars = jarDeplMeta.getStringArrayValue("UsesJars");
				if (usedJars == null || usedJars.length == 0)
					continue;

				for (int i = 0, count = usedJars.length; i < count; ++i) {
					String jarName = usedJars[i];
					String newJarName = (String) jarNameToMangledName.get(jarName);
					if (newJarName != null)
						usedJars[i] = newJarName;
				}
				jarDeplMeta.setValue("UsesJars", usedJars);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Records dependencies declared through "UsesJars" rather than through bean references. An
	 * entry that is another plan module's name counts directly; an entry that is a module's
	 * remote-access jar is mapped back to that module and also saved for circular-reference
	 * reporting. Utility jars are dropped first because every module may use them.
	 */
	private void checkRemoteJarDependencies() throws Exception {

		// The list is a snapshot of the plan map's keys, used both to iterate and to recognise
		// module names.
		ArrayList list = iterToArrayList(m_moduleDeplMap.keySet().iterator());

		for (int i = 0, count = list.size(); i < count; ++i) {
			String moduleJarName = (String) list.get(i);
			MetaData moduleDeplMeta = (MetaData) m_moduleDeplMap.get(moduleJarName);
			if (moduleDeplMeta == null)
				continue;
			String[] usedJars = moduleDeplMeta.getStringArrayValue("UsesJars");
			if (usedJars == null || usedJars.length == 0)
				continue;
			ArrayList usedJarsList = StringMisc.stringArrayToArrayList(usedJars);

			// take out all the jars that everybody is known to use
			ArrayList nonUtilityJarsList = removeList(usedJarsList, getUtilityJarsList());

			// if there are none left then no possibility of remote references
			// will be detected here.
			if (nonUtilityJarsList.size() == 0)
				continue;

			// check for anything on the deployed ejb jars list
			for (int j = 0, uCount = nonUtilityJarsList.size(); j < uCount; ++j) {
				String ejbJarName = null;
				String usedJarName = (String) nonUtilityJarsList.get(j);
				if (list.contains(usedJarName)) {
					recordDependencyInfo(moduleJarName, usedJarName);
				} else {
					// otherwise check whether it is the remote access jar
					// of one of the deployed modules.
					if ((ejbJarName = isRemoteJar(usedJarName, list)) != null) {
						recordDependencyInfo(moduleJarName, ejbJarName);
						saveForCircularReference(moduleJarName, ejbJarName, moduleDeplMeta);
					}
				}
			}
		}
	}

	/**
	 * Uses the plan's "remoteAccessJar" when set; otherwise builds one from the mangled name, so
	 * the result depends on m_mangleName or deployAs.
	 */
	private String constructRemoteJarName(String ejbJarName) {
		MetaData deplPlanMeta = getDeplPlanMeta("ejbJar", "ejbJarName", ejbJarName); // the
		// module
		// depl
		// plan

		// a remote name might already be set.
		String remoteJarName = deplPlanMeta.getStringValue("remoteAccessJar", null);
		if (remoteJarName == null) {
			String mangledName = getMangledName(deplPlanMeta, ejbJarName);
			remoteJarName = getRemoteName(mangledName);
		}
		return remoteJarName;
	}

	/**
	 * Builds the run metadata from scratch; m_runMeta and m_deplObjMeta refer to the same object,
	 * so roles and modules added later land in the deployed object.
	 */
	public void createDeployedObject() throws Exception {

		m_deplObjMeta = new MetaData();
		m_deplObjMeta.setType("EarFile");
		m_runMeta = m_deplObjMeta;
		MDHelper.setMetaDataVersion(m_runMeta, JarConverter.CURRENT_VERSION);
		DeploymentVersion.setDeploymentVersion(m_runMeta, "40EAR12");
		m_runMeta.setValue("Name", m_deployedObjectName); //$NON-NLS-1$
		m_runMeta.setValue("URL", m_deplPlanMeta.getStringArrayValue("urls")); //$NON-NLS-1$
		addRoles();
		addModules();
	}

	/**
	 * The directory is the compile cache's temp directory followed by the archive's base name; any
	 * earlier copy is deleted so leftovers from an older unzip cannot mix with the new one.
	 */
	private File createTempDir() throws FileNotFoundException, IOException {
		String baseName = PathHelper.getBaseFileName(m_archiveName, true);
		String rootDir = m_compileCache.getTempDirectory() + baseName;
		File localEarRootDir = new File(rootDir);
		//make sure the full path is created
		if (localEarRootDir.exists()) {
			FileUtil.rm(localEarRootDir);
		}
		localEarRootDir.mkdirs();
		return localEarRootDir;
	}

	/**
	 * Reads META-INF/application-client.xml from the client jar and passes its application-client
	 * element on with the in-CAR flag set to true.
	 */
	private void fillInCARBeanRefs(File jarFile, MetaData deplPlanMeta, String archiveName) throws Exception {
		JarResourceRetriever jar = PvResourceRetrieverCache.getJarResourceRetriever(jarFile);
		MetaData descMeta = XMLToMetaDataParser.parse(jar.getResourceAsInputStream(DD));
		descMeta = descMeta.findChild("application-client", "AgDomType", "1", false, false);
		DeplHelper.fillInBeanRefs(m_beanRefToLinkMap, descMeta, deplPlanMeta, archiveName, true);
	}

	/**
	 * Removes the given classes from the archive, rewrites the manifest Class-Path with mangled
	 * names and, for EJB jars, the ejb-client-jar name. The jar file is written back only when one
	 * of these changed something; the returned flag tells the caller whether it did.
	 */
	private boolean filterAndMangle(File jarFile, Archive jar, ArrayList classesToRemove, String jarName, boolean checkEJBClientJar) throws Exception {

		boolean somethingChanged = false;

		// Comparing the entry count before and after removal is how a removal is detected.
		int oldSize = jar.size();

		if (classesToRemove != null && classesToRemove.size() != 0)
			jar.remove(classToResourceList("", classesToRemove));

		String manstr = jar.getManifestAsStr();
		String oldClasspath;
		AgManifest manifest = null;
		if (manstr != null) {
			manifest = new AgManifest(jar.getManifestAsStr());
			oldClasspath = manifest.getClasspath();
			if (oldClasspath == null)
				oldClasspath = "";
		} else {
			oldClasspath = "";
		}

		if (checkEJBClientJar)
			somethingChanged = mangleEJBClientJarName(jarName, jar);

		String newClasspath = changeNamesInManifestClasspath(oldClasspath, m_jarNameToMangledName);
		// The manifest is rewritten only when the class path text changed; the jar is written for
		// any change.
		if (somethingChanged || jar.size() != oldSize || !newClasspath.equals(oldClasspath)) {
			somethingChanged = true;
			if (!newClasspath.equals(oldClasspath)) {
				manifest.setClasspath(newClasspath);
				jar.addManifest(manifest.toString(), true);
			}
			jar.write(jarFile);
		}
		return somethingChanged;
	}

	ArrayList getCircularRefInfo(String currentModuleName) {
		return (ArrayList) m_circularRefsInfo.get(currentModuleName);
	}

	/** Utility function to get circular references detected in this EAR */
	ArrayList getCircularReferences() {
		return m_circularReferences;
	}

	/**
	 * Returns the stored plan for name, or a blank plan of the given type holding only its name
	 * property, which is not stored in the map. When a top-level role map exists, it is cloned and
	 * merged by "Name" with the plan's roleMap child, and the result is copied into that child.
	 */
	public MetaData getDeplPlanMeta(String type, String nameProp, String name) {
		MetaData deplMeta = (MetaData) m_moduleDeplMap.get(name);
		if (deplMeta == null) {
			outputMessage("Warning: found no deployment plan for " + name + ": creating a blank deployment plan", VERBOSE_REGARDLESS);
			deplMeta = new MetaData(type);
			deplMeta.setValue(nameProp, name);
		}
		if (m_rolesPlanMeta != null) {
			MetaData deplRolesMeta = deplMeta.getTypedMetaData("roleMap", true);
			MetaData mergedRoles = (MetaData) m_rolesPlanMeta.clone();
			MetaData.mergeMeta(deplRolesMeta, mergedRoles, "Name");
			mergedRoles.copyInto(deplRolesMeta);
		}
		return deplMeta;
	}

	/**
	 * Type strings other than EarCARJar and EarEJBJar, including null, fall through to a warJar
	 * plan.
	 */
	MetaData getDeplPlanMetaFromType(String type, String name) {
		MetaData deplPlan = null;
		if ("EarCARJar".equals(type))
			deplPlan = getDeplPlanMeta("carJar", "carJarName", name);
		else if ("EarEJBJar".equals(type))
			deplPlan = getDeplPlanMeta("ejbJar", "ejbJarName", name);
		else
			deplPlan = getDeplPlanMeta("warJar", "warJarName", name);
		return deplPlan;
	}

	private MetaDataTypeEnumeration getDeplPlanModules() {
		// get the metadata (field "moduleList")
		MetaData moduleMeta = m_deplPlanMeta.findChild("moduleList", null, null, true);
		return DeplHelper.getEnum(moduleMeta, "module");

	}

	/** Utility function to get the correct deployment order */
	ArrayList getDeploymentOrder() {
		return m_order;
	}

	/**
	 * Opens the archive from m_archiveFileName, so the EAR must be available as a local file the
	 * first time this runs.
	 */
	private ArrayList getEARJarsList() throws Exception {
		if (m_earJarsList == null) {
			Archive earJar = new Archive(new File(m_archiveFileName));
			m_earJarsList = earJar.getNames("*.jar");
		}
		return m_earJarsList;
	}

	/** Utility function to get list of referenced classes to be excluded */
	ArrayList getExcludedBeanRefClasses() {
		return m_excludedBeanRefClasses;
	}

	ArrayList getExcludedBeanRefClasses(String moduleName, MetaData moduleMeta) throws Exception {
		return getModuleExcludedClasses(moduleName, moduleMeta);

	}

	/**
	 * Class names from jars that modules use but that are neither inside the EAR nor remote-access
	 * jars of its EJB modules; uploadUtilityJars strips these classes from every utility jar.
	 * Returns null when no module lists any used jars.
	 */
	private ArrayList getExternalJarsClosure() throws Exception {

		ArrayList externalJars = removeList(getUsedJarsList(), getEARJarsList());
		if (externalJars == null)
			return null;
		externalJars = removeList(externalJars, m_remoteJarsList);
		String[] externalJarsArray = (String[]) externalJars.toArray(new String[externalJars.size()]);
		return getManifestClasspathClosure(externalJarsArray);

	}

	/** Utility function to get a list of file names to be removed */
	ArrayList getFilesToRemove() {
		return m_filesToRemove;
	}

	/**
	 * URL.getPort returns -1 when the web base URL names no port, giving "host:-1".
	 */
	String getHostName() {
		return m_webbaseURL.getHost() + ":" + m_webbaseURL.getPort();
	}

	/** Utility function to get the mangled name */
	String getMangledName(MetaData moduleDeplPlan, String name) {

		String deployAsName = moduleDeplPlan.getStringValue("deployAs");
		if (Misc.emptyString(deployAsName)) {

			deployAsName = mangleName(name);
		}

		if (deployAsName.indexOf(" ") != -1)
			throw new IllegalStateException("Deployed object shouldn't contain white space, please specify correct deployAs for module " + name + "to meet this requirement.");

		return deployAsName;
	}

	/**
	 * Loads the given jars through a multi-source retriever that resolves them against the temp
	 * directory and web base URL, then turns every resource name it reports into a class name.
	 */
	private ArrayList getManifestClasspathClosure(String[] jarsArray) throws Exception {

		MultiSrcResourceRetriever ret = PvResourceRetrieverCache.getMultiSrcResourceRetriever();
		ret.add(null, m_tempDir, m_webbaseURL, jarsArray, true);
		String[] resourceNames = ret.getResourceNames();
		ArrayList classNames = new ArrayList(resourceNames.length);
		PvResourceRetriever.resourceNamesToClassNames(StringMisc.stringArrayToArrayList(resourceNames), classNames);
		return classNames;
	}

	private String getMimeType(String resourceClass) {
		String contentType = "text/x-silver-deployed-obj";
		contentType = ContentType.setSubtype(contentType, "EAR");
		contentType += ";" + "resource-class" + "=" + resourceClass; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return contentType;
	}

	public File getModuleAltDeplDesc(MetaData moduleDeplDesc) {
		String altDeplDescName = DeplHelper.getValue(moduleDeplDesc, "alt-dd");

		if (altDeplDescName != null)
			return new File(m_tempDir, altDeplDescName);
		return null;
	}

	/**
	 * Refreshes the map entry from the module's "UsesJars" and adds the EAR-wide excluded
	 * bean-reference classes into it. The stored list itself grows, since addList works in place;
	 * when the module uses no jars any previous entry is left as it was.
	 */
	private ArrayList getModuleExcludedClasses(String moduleName, MetaData jarDeplMeta) throws Exception {
		setModuleExcludedClasses(moduleName, jarDeplMeta); // sets it in
		// map
		ArrayList moduleExcludedClasses = (ArrayList) m_moduleToExcludedClasses.get(moduleName);
		if (moduleExcludedClasses == null)
			moduleExcludedClasses = new ArrayList();
		// call the smart add so we don't need to recheck elements
		return addList(moduleExcludedClasses, m_excludedBeanRefClasses, true);
	}

	private ArrayList getModuleJarsList() {
		if (m_moduleJarsList == null) {
			MetaDataTypeEnumeration modules = getModules();
			while (modules.hasMoreElements()) {
				MetaData moduleDescMeta = (MetaData) modules.nextElement();
				String name = getModuleName(moduleDescMeta);
				addToModuleJarsList(name);
			}
		}
		return m_moduleJarsList;
	}

	/**
	 * Checks ejb, then java, then web; ejb and java modules take the value of that element, while
	 * web modules take web-uri from the web child.
	 */
	public String getModuleName(MetaData moduleDeplDesc) {
		// need to find the child. There is only one...
		MetaData typeMeta = moduleDeplDesc.findChild("ejb", null, null);
		if (typeMeta != null)
			return DeplHelper.getValue(moduleDeplDesc, "ejb");

		typeMeta = moduleDeplDesc.findChild("java", null, null);
		if (typeMeta != null)
			return DeplHelper.getValue(moduleDeplDesc, "java");

		typeMeta = moduleDeplDesc.findChild("web", null, null);
		if (typeMeta != null)
			return DeplHelper.getValue(typeMeta, "web-uri");
		return null;
	}

	/**
	 * Type names here are the ones getDeplPlanMetaFromType and the run metadata children use.
	 */
	public String getModuleType(MetaData moduleDeplDesc) {
		// need to find the child. There is only one...
		MetaData typeMeta = moduleDeplDesc.findChild("ejb", null, null);
		if (typeMeta != null)
			return "EarEJBJar";

		typeMeta = moduleDeplDesc.findChild("java", null, null);
		if (typeMeta != null)
			return "EarCARJar";

		typeMeta = moduleDeplDesc.findChild("web", null, null);
		if (typeMeta != null)
			return "EarWARJar";

		return null;
	}

	public MetaDataTypeEnumeration getModules() {
		return DeplHelper.getEnum(m_descMeta, "module");

	}

	/** Utility function to get the remote jar name */
	public static String getRemoteName(String baseJarName) {
		int pos = baseJarName.indexOf('.');
		if (pos >= 0)
			baseJarName = baseJarName.substring(0, pos);
		return baseJarName + DeployerRSrc.getIC().getString(DeployerRSrc.STR_REMOTE) + ".jar";
	}

	private String[] getRoleList(MetaData rolesPlanMeta) throws AgoException {
		return constructArray(DeplHelper.getEnum(m_descMeta, "security-role"), getMap(rolesPlanMeta, "roleMapping", "Name", "userOrGroupName"), "role-name", "userOrGroupName", true);
	}

	private ArrayList getUsedJarsList() {
		return m_usedJarsList;
	}

	private ArrayList getUtilityJarsClosure() throws Exception {
		ArrayList utilityJars = getUtilityJarsList();
		if (utilityJars == null)
			return null;

		String[] utilityJarsArray = (String[]) utilityJars.toArray(new String[utilityJars.size()]);
		return getManifestClasspathClosure(utilityJarsArray);
	}

	/**
	 * Cached after the first call, so module or EAR jar changes made later are not reflected.
	 */
	private ArrayList getUtilityJarsList() throws Exception {
		if (m_utilityJarsList == null)
			// utility jars are those jars in the ear that are not
			// modules themselves.
			m_utilityJarsList = removeList(getEARJarsList(), getModuleJarsList());
		return m_utilityJarsList;
	}

	/**
	 * Every utility jar maps to the prefixed name with '/' replaced by '_'.
	 */
	HashMap getUtilityJarsNameMap(ArrayList utilityJars) {
		HashMap jarNameToMangledName = new HashMap();
		for (int i = 0, count = utilityJars.size(); i < count; ++i) {
			String jarName = (String) utilityJars.get(i);
			String newJarName = mangleName(jarName);
			jarNameToMangledName.put(jarName, newJarName);
		}
		return jarNameToMangledName;
	}

	/**
	 * Only WAR modules with a non-empty context-root change anything: the root becomes the single
	 * entry of the plan's "urls" array.
	 */
	private void handleModuleDesc(MetaData moduleDescMeta, String type, String name) {
		if (!type.equals("EarWARJar"))
			return;
		MetaData webMeta = moduleDescMeta.findChild("web", null, null);
		String contextRoot = DeplHelper.getValue(webMeta, "context-root");
		if (Misc.emptyString(contextRoot))
			return;

		String[] contextRoots = new String[1];
		contextRoots[0] = contextRoot;

		MetaData deplPlanMeta = getDeplPlanMetaFromType(type, name);

		deplPlanMeta.setValue("urls", contextRoots);
	}

	boolean isDependedOn(String jarName) {
		return m_jarIsDependedOn.get(jarName) != null;
	}

	private boolean isEJBJar(String jarName) {
		return m_ejbList.contains(jarName);
	}

	/**
	 * Builds the remote-access name of each listed module and returns the first module whose name
	 * matches jarName exactly, or null; each check goes through getDeplPlanMeta, which may warn
	 * about a missing plan.
	 */
	String isRemoteJar(String jarName, ArrayList deplModulesNamesList) {
		// the name to be used will be the remote jar name, so we
		// can just construct remote jar names for anything and test for it
		for (int i = 0, count = deplModulesNamesList.size(); i < count; ++i) {
			String moduleJarName = (String) deplModulesNamesList.get(i);
			String remoteJarName = constructRemoteJarName(moduleJarName);
			if (jarName.equals(remoteJarName))
				return moduleJarName;
		}
		return null;
	}

	/** Utility function to convert an iterator to an array list. */
	public static ArrayList iterToArrayList(Iterator iter) {
		ArrayList a = new ArrayList();
		while (iter.hasNext()) {
			a.add(iter.next());
		}
		return a;
	}

	/** Unit test main method. */
	public static void main(String[] args) {
		try {
			if (args.length != 2) {
				System.out.println("Usage: java com.syrorio.des.impl.deploy.test rootDir EARDescFile");
				System.exit(1);
			}
			File rootDir = new File(args[0]);
			FileInputStream input = new FileInputStream(args[1]);
			XMLToMetaDataParser.parse(input);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finds the first ejb-jar element with children, scans its child elements for ejb-client-jar
	 * and takes the first text node under it. A mangled name is looked up first as written and
	 * then relative to the EJB jar's directory; if found, the text is replaced and the serialized
	 * descriptor is put back into the archive as META-INF/ejb-jar.xml. Returns false when there is
	 * no descriptor, no client jar or no mangled name.
	 */
	private boolean mangleEJBClientJarName(String jarName, Archive jar) throws Exception {
		InputStream deplDescInput = jar.getResourceAsInputStream("meta-inf/ejb-jar.xml");
		if (deplDescInput == null)
			return false;
		Node clientJarNode = null;
		String clientJarName = null;
		// instruct the parser to keep the original node names
		Document deplDesc = XMLToMetaDataParser.parseDOM(deplDescInput, false);
		Node node = deplDesc.getFirstChild();
		while (node != null) {
			if (!"ejb-jar".equals(node.getNodeName())) {
				node = node.getNextSibling();
				continue;
			}
			Node childNode = node.getFirstChild();
			if (childNode != null) {
				node = childNode;
				break;
			}
			node = node.getNextSibling();
		}
		if (node == null) {
			m_display.displayError("ERROR: the EJB JAR '" + jarName + "' has an invalid deployment descriptor.\n" + "The system is unable to find the ejb-jar node");
			return false;
		}
		// node now points at the first child of ejb-jar; its siblings are the descriptor's
		// top-level elements.
		while (node != null) {
			if ("ejb-client-jar".equals(node.getNodeName())) {
				node = node.getFirstChild();
				while (node != null) {
					if ("#text".equals(node.getNodeName())) {
						clientJarName = node.getNodeValue();
						clientJarNode = node;
						node = null;
						break;
					}
					node = node.getNextSibling();
				}
				break;
			}
			node = node.getNextSibling();
		}

		//there is no ejb-client-jar in ejb-jar.xml
		if (Misc.emptyString(clientJarName))
			return false;

		String newClientJarName = (String) m_jarNameToMangledName.get(clientJarName);

		int pos = 0;
		if (newClientJarName == null) {
			//the client jar name may be relative to the directory of the
			//ejb jar, so try again with that directory prepended
			pos = jarName.lastIndexOf("/");
			if (pos > 0) {
				// Example: for jar "ejb/orders.jar" and client "orders-client.jar" the key tried
				// is "ejb/orders-client.jar"; a hit is also stored under the bare name for later
				// lookups.
				newClientJarName = (String) m_jarNameToMangledName.get(jarName.substring(0, pos + 1) + clientJarName);
				if (newClientJarName != null)
					m_jarNameToMangledName.put(clientJarName, newClientJarName);
			}
		}

		if (newClientJarName == null) {
			System.out.println("WARNING: EARDeplHelper found no mangled name for client jar " + clientJarName + (pos > 0 ? (" or " + jarName.substring(0, pos + 1) + clientJarName) : "")
					+ " in jar " + jarName);
			return false;
		}

		clientJarNode.setNodeValue(newClientJarName);

		// write out the XML and add to the jar
		ByteBufferOutputStream os = new ByteBufferOutputStream();
		XMLSerializer ser = new XMLSerializer(os, null);
		ser.serialize(deplDesc);
		String descriptor = os.toString();
		os.close();
		jar.addDescriptor(descriptor, "ejb-jar.xml", "META-INF", true);

		return true;
	}

	/**
	 * Requires setupEARJarNames to have set the prefix; with none set, Java string concatenation
	 * yields the prefix "null".
	 */
	public String mangleName(String archiveName) {
		return m_mangleName + archiveName.replace('/', '_');
	}

	/**
	 * Must follow setupEARJarNames, which supplies the archive names and URL. A disk archive is
	 * read through a file retriever and a remote one through its URL; the retriever cache is
	 * refreshed for the archive URL first so a previously cached copy is not reused.
	 * application.xml's application element becomes m_descMeta, which getModules and addRoles
	 * read.
	 */
	public File readEARJar() throws Exception {

		outputMessage(m_ic.getString(62), VERBOSE_LOW); //$NON-NLS-1$
		boolean foundDeplDesc = false;
		m_tempDir = createTempDir();
		JarUtil.unzip(m_archiveURL, m_tempDir);
		outputMessage(m_ic.getString(75), VERBOSE_LOW); //$NON-NLS-1$
		outputMessage(m_ic.getString(71), VERBOSE_LOW); //$NON-NLS-1$
		URL archiveURL = m_archiveURL;
		File archiveFile = null;
		if (m_archiveIsOnDisk) {
			archiveFile = new File(m_archiveFileName);
			archiveURL = AGC.buildUrlFromFile(archiveFile);
		}

		PvResourceRetrieverCache.updateJarRetrievers(archiveURL);
		if (m_archiveIsOnDisk) {
			m_jarRetriever = PvResourceRetrieverCache.getJarResourceRetriever(archiveFile);
		} else
			m_jarRetriever = PvResourceRetrieverCache.getJarResourceRetriever(m_archiveURL);

		InputStream fi = null;
		try {
			fi = m_jarRetriever.getResourceAsInputStream("meta-inf/application.xml");
			MetaData m = XMLToMetaDataParser.parse(fi);
			m_descMeta = m.findChild("application", "AgDomType", "1", false);
			outputMessage(m_ic.getString(75), VERBOSE_LOW); //$NON-NLS-1$
			return m_tempDir;
		} finally {
			if (fi != null)
				fi.close();
		}
	}

	/**
	 * Records the edge in both directions, so m_jarDependsOn and m_jarIsDependedOn stay mirror
	 * images.
	 */
	private void recordDependencyInfo(String currentjarName, String jndiJarName) {
		recordDependencyInfo(currentjarName, jndiJarName, m_jarDependsOn);
		recordDependencyInfo(jndiJarName, currentjarName, m_jarIsDependedOn);
	}

	private void recordDependencyInfo(String firstJarName, String secondJarName, HashMap info) {
		ArrayList dependencies = (ArrayList) info.get(firstJarName);
		if (dependencies == null)
			dependencies = new ArrayList();
		dependencies.add(secondJarName);
		info.put(firstJarName, dependencies);
	}

	/**
	 * Returns a copy of source without the given items; only the first occurrence of each is
	 * removed, so [a, a, b] minus [a] gives [a, b]. A null source gives null.
	 */
	private ArrayList removeList(ArrayList source, ArrayList toBeRemoved) {
		if (source == null)
			return null;
		ArrayList newList = (ArrayList) source.clone();
		if (toBeRemoved == null)
			return newList;
		for (int i = 0, count = toBeRemoved.size(); i < count; ++i) {
			Object o = toBeRemoved.get(i);
			int idx = newList.indexOf(o);
			if (idx >= 0)
				newList.remove(idx);
		}
		return newList;
	}

	/**
	 * Resolves every collected bean reference to the jar deploying its bean. For each one the
	 * referencing plan gains that jar's remote-access jar in "UsesJars", and a dependency edge is
	 * recorded. When no references were collected the method returns before setupDeploymentOrder,
	 * so getDeploymentOrder returns null.
	 */
	private void resolveBeanRefs() throws AgoException {
		if (m_beanRefToLinkMap.size() == 0)
			return; // nothing to do

		String jndiPrefix = "";

		Iterator beanRefIter = m_beanRefToLinkMap.keySet().iterator();

		while (beanRefIter.hasNext()) // one entry per ejb-ref declared
		{
			String mangledLinkName = (String) beanRefIter.next();
			//                  0           1           2           3           4           5       6           7
			// linkInfo[] = {module    , beanName  , refName   , linkName  , linkRef   , isInCAR, appMeta  , refData};
			Object[] linkInfo = (Object[]) m_beanRefToLinkMap.get(mangledLinkName);
			String linkName = (String) linkInfo[3];
			String currentjarName = (String) linkInfo[0];
			// Without a link name the reference's "beanLink" JNDI name is looked up directly; a
			// reference to a bean in its own jar adds nothing.
			if (linkName == null) {
				// try to resolve in our individual jar db.
				MetaData beanLinkMeta = (MetaData) linkInfo[4]; // ejb-link in
				// <beanref>
				String linkJndiName = stripPrefix(beanLinkMeta.getStringValue("beanLink"));
				// these are the beans being looked for
				// and also the jars they come from
				String jndiJarName = (String) m_JNDIToJarMap.get(linkJndiName);
				if (jndiJarName != null) {
					if (!jndiJarName.equals(currentjarName)) {
						// we have to put the name of the jar in usesJars.
						addJarIfNotPresent(constructRemoteJarName(jndiJarName), (MetaData) linkInfo[6]);
						recordDependencyInfo(currentjarName, jndiJarName);
						saveForCircularReference(currentjarName, jndiJarName, (MetaData) linkInfo[6]);
					}
				} else {
					// An unresolved EJB reference is not an error: its home and remote interface
					// names go into the excluded classes list.
					Object o = linkInfo[7]; // this is EJB ref data
					if (o instanceof EJBRef) {
						//this is not necessarily an error...it means that the link name wasn't in
						//the ejb-jar.xml, so the referenced interfaces are excluded instead
						m_excludedBeanRefClasses.add(((EJBRef)o).getReferencedBeanHomeClassName());
						m_excludedBeanRefClasses.add(((EJBRef)o).getReferencedBeanRemoteClassName());
						System.out.println("   didn't find '" + linkJndiName + "' in map, adding referenced interfaces to excluded list");
					} else
						System.out.println("   didn't find '" + linkJndiName + "' in map\n" + m_JNDIToJarMap); //just let this error go by...
				}
				continue;
			}

			Object[] jndiInfo = (Object[]) m_beanToJNDIMap.get(linkName);
			if (jndiInfo == null) {
				//throw exception, we didn't find the link reference
				System.out.println("EARDeplHelp.resolveBeanRefs found no JNDI entry for link " + linkName);
				// A link name that the EJB jars did not declare aborts the whole deployment.
				throw new AgoException("Unable to resolve ejb-ref " + linkInfo[2] + " for bean " + linkInfo[1] + " in EJB JAR " + linkInfo[0]);
			}

			String linkJndiName = (String) jndiInfo[1];

			Boolean isInCAR = (Boolean) linkInfo[5];
			if (isInCAR.equals(Boolean.TRUE))
				linkJndiName = jndiPrefix + linkJndiName;

			// this is the link to find the bean
			MetaData beanLinkMeta = (MetaData) linkInfo[4]; // ejb-link in
			// <beanref>
			beanLinkMeta.setValue("beanLink", linkJndiName);
			String ejbJarName = (String) jndiInfo[0];
			addJarIfNotPresent(constructRemoteJarName(ejbJarName), (MetaData) linkInfo[6]);
			recordDependencyInfo(currentjarName, ejbJarName);
			saveForCircularReference(currentjarName, ejbJarName, (MetaData) linkInfo[6]);
		}

		setupDeploymentOrder();
	}

	/**
	 * The plan metadata is stored only when the module's list is first created, so it is always
	 * element 0 and the jar names follow, duplicates included.
	 */
	private void saveForCircularReference(String moduleJarName, String ejbJarName, MetaData moduleDeplMeta) {
		ArrayList info = (ArrayList) m_circularRefsInfo.get(moduleJarName);
		if (info == null) {
			info = new ArrayList();
			info.add(moduleDeplMeta);
			m_circularRefsInfo.put(moduleJarName, info);
		}
		info.add(ejbJarName);
	}

	/**
	 * Selects the earJar node of the top-level plan; failures while setting archive names are
	 * ignored so the archive keeps the names it already has.
	 */
	public void setDeplPlanMeta(MetaData topLevelDeplPlanMeta) {

		m_topLevelDeplPlanMeta = topLevelDeplPlanMeta;
		m_deplPlanMeta = DeplHelper.getMetaData(m_topLevelDeplPlanMeta, "earJar");
		// we need to set our archive names using what the deployment
		// plan has told us. If the deployment plan doesn't have the name,
		// we want the name it already has.
		try {
			setupArchiveNames("earJarName");
		} catch (Exception e) {
		}
	}

	private void setModuleExcludedClasses(String moduleName, MetaData jarDeplMeta) throws Exception {
		String[] usedJars = jarDeplMeta.getStringArrayValue("UsesJars");
		if (usedJars == null || usedJars.length == 0)
			return;
		ArrayList moduleExcludedClasses = getManifestClasspathClosure(usedJars);
		m_moduleToExcludedClasses.put(moduleName, moduleExcludedClasses);
	}

	/**
	 * Walks a snapshot of every recorded edge through addDependencies, giving a list in which,
	 * where possible, each jar appears before the jars it depends on.
	 */
	private void setupDeploymentOrder() {
		m_order = new ArrayList();
		Iterator iter = m_jarDependsOn.keySet().iterator();
		int ndx = 0;
		ArrayList dependencyInfo = new ArrayList();
		while (iter.hasNext()) {
			dependencyInfo.add(iter.next());
		}
		for (int i = 0, count = dependencyInfo.size(); i < count; ++i) {
			String currentjarName = (String) dependencyInfo.get(i);
			ArrayList dependencies = (ArrayList) m_jarDependsOn.get(currentjarName);
			for (int j = 0, jcount = dependencies.size(); j < jcount; ++j) {
				addDependencies(currentjarName, (String) dependencies.get(j), m_order);
			}
		}
		System.out.println("EARDeplHelp.setupDeploymentOrder ::: " + m_order);
	}

	// we let the caller set the rest. This just sets the archive stuff.
	public boolean setupEARJarNames(ArrayList names, String deployedEARName) throws Exception {
		try {
			super.setupArchiveNames("earJarName");
		} catch (Throwable e) {
		}
		if (Misc.emptyString(m_archiveName))
			return false;
		String baseName = PathHelper.getBaseFileName(m_archiveName, true);
		m_deplPlanName = baseName + DeployerRSrc.getIC().getString(DeployerRSrc.STR_DEPLOYED); //$NON-NLS-1$
		
		if (deployedEARName != null)
			baseName = PathHelper.getBaseFileName(deployedEARName, true);
			
		// A space in the base name would also put one in every mangled jar name, so it is rejected
		// here.
		if (baseName.indexOf(" ") != -1)
			throw new IllegalStateException("Deployed object shouldn't contain white space, please either specify correct name from command line or specify earJarName in Deployment Plan to meet this requirement.");

		m_deployedObjectName = baseName + ".ear";
		m_deployedObjectURL = new URL(m_webbaseURL, AGC.getJarObjectsPath() + m_deployedObjectName);
		m_mangleName = baseName + "___";

		names.add(m_archiveFileName);
		names.add(m_archiveName);
		names.add(m_archiveURL);
		names.add(m_deployedObjectURL);
		names.add(new Boolean(m_archiveIsOnDisk));

		return true;
	}

	private void setupUsedJarsList() {
		MetaDataTypeEnumeration deplPlanModules = getDeplPlanModules();
		while (deplPlanModules.hasMoreElements()) {
			MetaData moduleDeplMeta = (MetaData) deplPlanModules.nextElement();
			MetaData jarDeplMeta = moduleDeplMeta.getFirstChild();
			if (jarDeplMeta != null)
				addToUsedJarsList(jarDeplMeta);
		}

	}

	/**
	 * Drops everything up to and including the first "RMI/", so "RMI/OrderHome" and
	 * "x/RMI/OrderHome" both become "OrderHome".
	 */
	private String stripPrefix(String name) {
		int pos = name.indexOf("RMI/");
		if (pos >= 0)
			return name.substring(pos + 4);
		return name;
	}

	/**
	 * Mangles each application.xml module jar, rewrites it on disk (EJB jars also get their client
	 * jar name changed), then renames the plan's "UsesJars" entries. An exception stops the jar
	 * loop but the rename still runs; an empty module list returns before it.
	 */
	void updateUsedJarNames() {
		try {

			ArrayList moduleJars = getModuleJarsList();
			if (moduleJars == null || moduleJars.size() == 0) {
				outputMessage(m_ic.getString(29), VERBOSE_REGARDLESS);
				return;
			}
			for (int i = 0, count = moduleJars.size(); i < count; ++i) {
				String jarName = (String) moduleJars.get(i);
				String newJarName = mangleName(jarName);
				m_jarNameToMangledName.put(jarName, newJarName);
				File jarFile = new File(m_tempDir, jarName);
				Archive jar = new Archive(jarFile);

				filterAndMangle(jarFile, jar, null, jarName, isEJBJar(jarName));
			}
		} catch (Exception ex) {
			System.out.println("EARDeplHelper.updateUsedjarnames got exception");
			ex.printStackTrace();
		}

		changeNamesInUsedJars(m_jarNameToMangledName);

	}

	/**
	 * Streams the run metadata to the deployed object URL and returns whether it succeeded. A
	 * failure is stored in exceptions[0]; in stand-alone mode the method returns false at once,
	 * otherwise the failure is also stored in exceptions[2], so the array needs at least three
	 * slots.
	 */
	public boolean uploadDeployedObject(File localRootDir, String resourceType, boolean doingSaveAs, int msgId, Exception[] exceptions) {
		debugMessage(m_ic.buildMessage(msgId, m_deployedObjectName, null), VERBOSE_MEDIUM);

		boolean saveok = false;
		boolean saveanyway = false;

		String mimeType = getMimeType(resourceType);

		try {
			MetaDataStreamer.toURL(m_runMeta, m_deployedObjectURL, null, 0, null, mimeType, null, false);
			saveok = true;

		}
		catch (Exception ex) {
			exceptions[0] = ex;
			if (m_standAlone)
				return false;
			exceptions[2] = ex;
		}
		if (!saveok && saveanyway) {
			try {
				MetaDataStreamer.toURL(m_runMeta, m_deployedObjectURL, null, 0, resourceType, mimeType, null, false);
				saveok = true;

			} catch (Exception ex) {
				exceptions[2] = ex;

			}
		}

		return saveok;
	}

	/**
	 * Must follow createDeployedObject, since it adds EarUtilityJar children to m_runMeta. Each
	 * utility jar loses the classes found in external jars, gets its manifest names mangled, and
	 * is uploaded under its mangled name to the server's jars path whether or not it changed.
	 */
	public void uploadUtilityJars() throws Exception {
		ArrayList utilityJars = getUtilityJarsList();
		if (utilityJars == null || utilityJars.size() == 0)
			return;

		// Replaces the whole name map, so only utility jar names are renamed from here on.
		m_jarNameToMangledName = getUtilityJarsNameMap(utilityJars);

		ArrayList classesToRemove = getExternalJarsClosure();
		String jarsPath = m_webbaseURL.toString() + AGC.getJarsPath();

		for (int i = 0, count = utilityJars.size(); i < count; ++i) {
			String jarName = (String) utilityJars.get(i);

			File jarFile = new File(m_tempDir, jarName);
			Archive jar = new Archive(jarFile);

			boolean somethingChanged = filterAndMangle(jarFile, jar, classesToRemove, jarName, false);

			if (somethingChanged) {
				String jarURLStr = AGC.buildUrlFromFile(jarFile).toString();
				outputMessage(m_ic.buildMessage(74, Misc.getIndent(1) + jarURLStr, null), VERBOSE_MEDIUM);
			}

			String newJarName = (String) m_jarNameToMangledName.get(jarName);
			// Client jars of EJB modules are uploaded like any utility jar but are not listed as
			// EarUtilityJar children.
			if (!m_ejbClientJarList.contains(jarName)) {
				MetaData newMeta = new MetaData("EarUtilityJar");
				newMeta.setValue("Name", newJarName); //$NON-NLS-1$
				m_runMeta.addChild(newMeta);
			}
			URL jarURL = new URL(jarsPath + newJarName);
			InputStream jarStream = new ByteArrayInputStream(jar.getBytes());

			debugMessage(m_ic.buildMessage(74, Misc.getIndent(1) + jarURL, null), VERBOSE_MEDIUM);

			AgoURLHelper.copyToURL(jarStream, jarURL, "application/x-jar-file");

		}

		// update the "usesjars" lists of the module files with the new names.
		// this does not check the results, since the new name was recorded
		// regardless of whether the jar actually existed;
		changeNamesInUsedJars(m_jarNameToMangledName);
	}
}
