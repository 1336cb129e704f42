/*
 * Provides the shared state and helpers for deploying a component archive, with subclasses
 * supplying the plan-specific transform through setDeplPlanMeta. The constructor records the
 * archive name and web base URL, then hands the top-level plan to setDeplPlanMeta; init must run
 * before any message or error-building helper, because outputMessage, getMap and constructArray
 * use m_display and m_ic. setupArchiveNames turns a plan or file name into a URL and an Archive,
 * once per instance. The static helpers walk MetaData trees, build name/value arrays from
 * descriptor entries, queue bean references for later resolution, and rebuild UsesJars lists from
 * manifest class paths, added jars and excluded jars.
 */
package com.syrorio.des.impl.deploy;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgiMessageDisplay;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoSystemException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataTypeEnumeration;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.shr.resourceloader.AgManifest;
import com.syrorio.shr.resourceloader.AgiResourceRetriever;
import com.syrorio.shr.resourceloader.JarResourceRetriever;
import com.syrorio.shr.resourceloader.MultiSrcResourceRetriever;
import com.syrorio.shr.resourceloader.PvResourceRetriever;
import com.syrorio.shr.resourceloader.PvResourceRetrieverCache;
import com.syrorio.shr.util.Archive;
import com.syrorio.shr.util.CompileCache;
import com.syrorio.shr.util.PathHelper;

import java.awt.Frame;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * DeplHelper is a helper class for deploying Java component archives.
 * It is an abstract class; subclasses supply the deployment plan handling.
 */
public abstract class DeplHelper {

    /**
     * The level of verbosity
     */
    private int m_verboseLevel = VERBOSE_OFF;
    /**
     * Only written here, by setSaveJavaSource; it is protected so subclasses can read it.
     */
    protected boolean m_saveJavaSource = false;

    /**
     * No verbose output.
     */
    public static final int VERBOSE_OFF = 0;


    /**
     * Always output when verbose mode is on.
     */
    public static final int VERBOSE_REGARDLESS = 0;


    /**
     * Normal verbose output.
     */
    public static final int VERBOSE_LOW = 1;


    /**
     * Medium verbose output.
     */
    public static final int VERBOSE_MEDIUM = 3;


    /**
     * Maximum verbose output.
     */
    public static final int VERBOSE_HIGH = 5;

    /**
     * Meta data for the current plan.
     */
    protected MetaData m_topLevelDeplPlanMeta;
    /**
     * setupArchiveNames reads the archive name property from this field, so it must be set before
     * that call; no method in this class assigns it.
     */
    protected MetaData m_deplPlanMeta;

    /**
     * Deployment descriptor meta data for the current jar archive.
     */
    protected MetaData m_descMeta;

    /**
     * setDeployedObject sets this field and m_runMeta together, so afterwards both refer to the
     * same object.
     */
    protected MetaData m_deplObjMeta;


    /**
     * Used for transforming the deployment plan into the deployed object.
     */
    protected MetaData m_runMeta;

    protected boolean m_active;

    /**
     * this is why the init() failed
     */
    protected AgoEditBuffer m_errorDuringInit;
    protected boolean m_standAlone = true;

    /**
     * Used to cache compiled Java code and generator reflection info
     */
    protected CompileCache m_compileCache;
    /**
     * Returned by getJarRetriever as the AgiResourceRetriever interface.
     */
    protected JarResourceRetriever m_jarRetriever;
    protected Vector m_lastModTimes;
    protected URL m_webbaseURL;
    protected boolean m_showPrompts;
    protected AgiMessageDisplay m_display;
    protected AgoRsrcMgr m_ic;
    protected Frame m_frame;
    protected boolean m_archiveIsOnDisk;
    protected boolean m_deplPlanIsOnDisk;
    protected String m_archiveName;
    protected String m_archiveFileName;
    protected URL m_archiveURL;
    protected URL m_deployedObjectURL;
    protected String m_deplPlanName;
    protected String m_deplPlanFileName;
    protected String m_deployedObjectName;
    protected String m_remoteJarName;
    /**
     * Guard flag for setupArchiveNames; it is set in a finally block, so even a failed attempt is
     * not repeated.
     */
    private boolean m_archiveNamesAreSet;

    /**
     * The parts of the archive that should be considered when deploying.
     */
    protected Archive m_archive;


    /**
     * DeployedTime: time that the archive was deployed.
     */
    public static final String META_DEPLOYED_TIME = "DeployedTime";

    /**
     * Argument {0} is the class path text; for example, "a.jar b.jar" gives "Manifest-Version:
     * 1.0\nClass-path: a.jar b.jar\n\n", and the blank line ends the main section.
     */
    static final MessageFormat MANIFEST_TEMPLATE = new MessageFormat(
	"Manifest-Version: 1.0\n"
	+ "Class-path: {0}\n\n");


    /**
     * Constructor.
     */
    public
    DeplHelper (
	String archiveName,
	MetaData topLevelDeplPlanMeta,
	URL webbaseURL)
    {
	m_archiveName = archiveName;
	m_webbaseURL = webbaseURL;
	// setDeplPlanMeta is abstract and called from the constructor, so the subclass override runs
	// before the subclass's own field initializers and constructor body.
	setDeplPlanMeta(topLevelDeplPlanMeta);

    }


    /**
     * Slot positions in the Object[] entries that fillInBeanRefs stores in its map: 0 archive
     * name, 1 left null, 2 ref name, 3 link, 4 beanReference meta, 5 in-archive flag, 6 the
     * deployment plan meta, 7 the descriptor ejb-ref.
     */
    static final int JAR_NAME_INDEX = 0;
    /**
     * JNDI and bean name share slot 1, which fillInBeanRefs leaves null.
     */
    static final int JNDI_NAME_INDEX = 1;
    static final int BEAN_NAME_INDEX = 1;
    static final int BEAN_REF_NAME_INDEX = 2;
    static final int BEAN_LINK_NAME_INDEX = 3;
    static final int BEAN_REF_META_INDEX = 4;
    static final int BEAN_REF_IN_CAR = 5;
    static final int JAR_META_INDEX = 6;
    static final int BEAN_REF_DESC_INDEX = 7;

    /**
     * Finds or creates the beanReference entry named refName under the plan's beanReferenceList,
     * creating the list if needed, so repeated calls with one name return the same node instead of
     * adding a duplicate.
     */
    private static MetaData
    addBeanRefMeta (
	MetaData deplMeta,
	String refName)
    {
	MetaData beanRefMeta = getMetaData(deplMeta, "beanReferenceList");
	MetaData newBeanRefMeta =
	    beanRefMeta.findChild("beanReference", "name", refName);

	if (newBeanRefMeta == null) {
	    newBeanRefMeta = beanRefMeta.addChild();
	    newBeanRefMeta.setType("beanReference");
	    newBeanRefMeta.setValue("name", refName);
	}
	return newBeanRefMeta;
    }


    /**
     * Adds the base names of jarNames to result unless they are excluded, and rewrites
     * excludedList in place to base names first, so the caller's list is changed; for example,
     * excluded ["lib/x.jar"] becomes ["x.jar"] and jarNames ["a/b/x.jar","y.jar"] add only
     * "y.jar".
     */
    private static void
    addJarBaseNamesWithExclusion (
	List result,
	String[] jarNames,
	List excludedList)
    {
	// When jarNames is empty this returns before the exclusion list is converted.
	if (Misc.isEmpty(jarNames))
	    return;

	if (excludedList != null) {
	    int count = excludedList.size();
	    for (int i = 0; i < count; i++) {
		String jarName = (String) excludedList.get(i);
		String baseName = convertToBaseName(jarName);
		excludedList.set(i, baseName);
	    }
	}

	for (int ndx = 0; ndx < jarNames.length; ndx++) {
	    String jarName = jarNames[ndx];
	    String baseName = convertToBaseName(jarName);
	    boolean skip = false;
	    if (excludedList != null)
		skip = excludedList.contains(baseName);
	    // Both sides are compared as base names, so the same jar under different directories
	    // counts as excluded.
	    if (excludedList == null || !excludedList.contains(baseName))
		Misc.addElementToList(result, baseName, true);
	}
    }

    /**
     * Reads the jar's Manifest text, extracts its class path names and adds them to multiRetriever
     * rooted at localRoot and webbaseURL; with no manifest or an empty class path, nothing is
     * added.
     */
    static void
    addManifestClosure(
	MetaData jarMeta,
	File localRoot,
	URL webbaseURL,
	MultiSrcResourceRetriever multiRetriever)
	throws AgoUnrecoverableSystemException, AgoSecurityException,
	MalformedURLException, IOException, AgoException,
	MalformedMetaDataException
    {
	String manifestStr = jarMeta.getStringValue("Manifest", null);
	if (manifestStr != null) {
	    String[] manifestNames =
		JarResourceRetriever.getManifestClasspath(manifestStr);
	    if (!Misc.isEmpty(manifestNames))
		multiRetriever
		    .add(null, localRoot, webbaseURL, manifestNames, false);
	}
    }


    /**
     * Converts each class name with PvResourceRetriever.classNameToResourceName and prefixes it
     * when prefix is non-null; the result keeps the input order, and classes must be non-null.
     */
    static ArrayList
    classToResourceList (
	String prefix,
	ArrayList classes)
    {
	int count = classes.size();
	ArrayList resourceList = new ArrayList(count);
	for (int i = 0; i < count; i++) {
	    String resourceName = (String) classes.get(i);
	    resourceName = PvResourceRetriever.classNameToResourceName(resourceName);
	    if (prefix != null)
		resourceName = prefix + resourceName;
	    resourceList.add(resourceName);
	}
	return resourceList;
    }


    /**
     * After this, getLastDeployTime returns its default of 0.
     */
    public static void
    clearLastDeployTime (
	MetaData meta)
    {
	meta.deleteProperty(META_DEPLOYED_TIME);
    }


    /**
     * Constructs a flat name/value array from the enumerated meta data,
     * taking each value from the map or else from the value property.
     */
    protected String[]
    constructArray (
	MetaDataTypeEnumeration enumeration,
	HashMap map,
	String nameProp,
	String valProp,
	boolean throwIfEmpty) throws AgoException
    {
	// Holds pairs in order, name then value, so the result reads [name0, value0, name1, value1,
	// ...].
	ArrayList list = new ArrayList();
	while (enumeration.hasMoreElements()) {
	    String value = null;
	    MetaData meta = (MetaData) enumeration.nextElement();
	    String name = getValue(meta, nameProp);
	    // A map entry overrides the valProp child; a missing map, a missing key or a null mapped
	    // value falls back to getValue.
	    if ((map == null) || ((value = (String) map.get(name)) == null))
		value = getValue(meta, valProp);

	    // don't let value not be set
	    if (value == null || (value.equals("") && throwIfEmpty)) {
		String args[] =
		    { valProp, meta.getType(), nameProp, name };
		// Uses m_ic, so init must have run before this can report a missing value.
		throw new AgoException(m_ic.buildMessage(
		    60, 
		    args));
	    }

	    // Entries with an empty name are dropped only after the value check, so such an entry with
	    // no value still throws.
	    if (!Misc.emptyString(name)) {
		list.add(name);
		list.add(value);
	    }
	}
	int count = list.size();
	// Returns null rather than an empty array; getRoleRefList tests for that null.
	if (count == 0)
	    return null;

	return (String[]) list.toArray(new String[list.size()]);
    }


    /**
     * Strip any directory part off the file name.
     */
    public static String
    convertToBaseName (
	String name)
    {
	// Looks for '/' first and only falls back to '\\' when there is none, so "C:\\lib\\a.jar"
	// gives "a.jar", while "a/b\\c.jar" gives "b\\c.jar".
	int chNdx = name.lastIndexOf('/');
	if (chNdx < 0)
	    chNdx = name.lastIndexOf('\\');
	if (chNdx >= 0)
	    name = name.substring(chNdx + 1);

	return name;
    }


    /**
     * Convert the saved UsesJars meta data to the current format
     * using AdditionalJars.
     */
    public static boolean
    convertUsesJars (
	MetaData uiMeta,
	MetaData runtimeMeta)
    {
	boolean changed = false;

	// Runs once per uiMeta: the ConvertedUsesJars flag is set even when there was no UsesJars to
	// move, and the method returns true whenever it sets the flag.
	if (!uiMeta.getBooleanValue("ConvertedUsesJars", false)) {
	    String[] usesJars = runtimeMeta.getStringArrayValue("UsesJars");
	    if (usesJars != null) {
		// Moves the runtime UsesJars into the UI meta under AdditionalJars.
		runtimeMeta.moveValue("UsesJars", uiMeta, "AdditionalJars");
	    }
	    uiMeta.setValue("ConvertedUsesJars", true);
	    changed = true;
	}

	return changed;
    }


    public void
    debugMessage (
	String msg,
	int verboseLevel)
    {
	// A message shows when its level is at or below the current level; with VERBOSE_LOW (1),
	// VERBOSE_MEDIUM (3) messages are hidden, and level 0 messages print even at VERBOSE_OFF,
	// because VERBOSE_OFF and VERBOSE_REGARDLESS are both 0.
	if (verboseLevel <= m_verboseLevel)
	    System.out.println(msg);
    }


    /**
     * Delete the given jar name.
     */
    public static boolean
    deleteJarItem (
	URL jarURL)
	throws Exception
    {
	// A null URL counts as nothing to delete; in every path this method returns true or throws.
	if (jarURL == null)
	    return true;

	try {
	    AgoURLHelper.deleteURL(jarURL);
	}
	catch (Exception ex) {
	    // An HTTP 404 status means the item is already gone and counts as success; any other
	    // failure is rethrown.
	    if (AgoSystemException.getStatus(ex) == HttpURLConnection.HTTP_NOT_FOUND)
		return true;
	    throw ex;
	}
	return true;
    }


    /**
     * Delete the given jar items.
     */
    public static boolean
    deleteRelatedFiles (
	String[] names,
	URL webbaseURL,
	AgiMessageDisplay display)
	throws Exception
    {
	boolean deleteOK = true;
	// names must be non-null.
	int nameCount = names.length;

	for (int ndx = 0; ndx < nameCount; ndx++) {
	    // Each name has two targets, the URLs AgoURLHelper.getJarURL gives for the flag true and
	    // for the flag false, and both are deleted.
	    URL jarMetaURL =
		AgoURLHelper.getJarURL(webbaseURL, names[ndx], true);
	    // Because of &&, once deleteOK is false the later deleteJarItem calls are skipped.
	    deleteOK = deleteOK && deleteJarItem(jarMetaURL);

	    URL jarURL = AgoURLHelper.getJarURL(webbaseURL, names[ndx], false);
	    deleteOK = deleteOK && deleteJarItem(jarURL);
	}
	if (!deleteOK) {
	    display.displayError(DeployerRSrc.getIC()
		.getString(DeployerRSrc.STR_CANT_DELETE_MULTI));
	    return false;
	}
	return true;
    }

    static void
    fillInBeanRefs (
	HashMap beanRefToLinkMap,
	MetaData descMeta,
	MetaData deplPlanMeta,
	String archiveName)
	throws AgoException
    {
	// Same as the full form, with the in-archive flag false.
	fillInBeanRefs (beanRefToLinkMap, descMeta, deplPlanMeta, archiveName,
			false);
    }

    static void
    fillInBeanRefs (
	HashMap beanRefToLinkMap,
	MetaData descMeta,
	MetaData deplPlanMeta,
	String archiveName,
	boolean isInCAR)
	throws AgoException
    {
	Boolean isCAR = new Boolean(isInCAR);

	// list of ejb-refs defined in the descriptor
	ArrayList beanRefAr = null;
	// For each ejb-ref in the descriptor, an entry is queued in beanRefToLinkMap keyed by the link
	// or ref name plus "@@" plus the archive name; for example, link "Acct" in "bank.jar" gives
	// "Acct@@bank.jar". A later entry with the same key replaces an earlier one.
	Enumeration beanRefEnum = getEnum(descMeta, "ejb-ref");
	if (beanRefEnum.hasMoreElements())
	    beanRefAr = Misc.enumToArrayList(beanRefEnum);
	// A descriptor with no ejb-ref leaves both the map and the plan untouched.
	if (beanRefAr == null)
	    return;

	// list of referenceBeans defined in the deplPlan.
	// If ejb-ref has <ejb-link> then we know the link without looking
	// at the deplPlan.  Otherwise we have to find the matching bean
	// in the reference list of the deplPlan.
	MetaData beanRefMeta = deplPlanMeta
	    .findChild("beanReferenceList", null, null);
	// findChild does not create the list here, so in a plan without beanReferenceList this array
	// stays null and any ejb-ref without a link throws below.
	ArrayList beanRefMetaAr = null;
	if (beanRefMeta != null) {
	    Enumeration beanRefMetaEnum = new MetaDataTypeEnumeration(
		beanRefMeta, "beanReference", false, false, true);
	    beanRefMetaAr = Misc.enumToArrayList(beanRefMetaEnum);
	}

	int count = beanRefAr.size();
	for (int i = 0; i < count; i++) {
	    MetaData beanRef = (MetaData) beanRefAr.get(i);
	    String refName = getValue(beanRef, "ejb-ref-name");
	    String refLink = getValue(beanRef, "ejb-link");

	    // A linked ref gets a beanReference entry added to the plan (which modifies deplPlanMeta)
	    // and keeps the caller's in-archive flag.
	    if (refLink != null) {
		// add association between jar link and beanRef meta
		MetaData newBeanRefMeta = addBeanRefMeta(deplPlanMeta, refName);
		// schedule to resolve refLink
		Object[] refInfo = {
		    archiveName, null, refName, refLink,
		    newBeanRefMeta, isCAR, deplPlanMeta, beanRef
		};
		beanRefToLinkMap.put(refLink + "@@" + archiveName, refInfo);
	    }
	    else {
		// figure out what bean this refers to
		MetaData beanRefMetaEntry = null;
		// An unlinked ref must match a plan beanReference by name; its entry always records the
		// in-archive flag as FALSE.
		if ((beanRefMetaEntry = findBeanRefByName(beanRefMetaAr, refName))
			== null) {
		    throw new AgoException(
			archiveName
			+ " contains an unresolved ejb-ref to " + refName);
		}
		// schedule to resolve deployed bean matching meta
		Object refInfo[] = {
		    archiveName, null, refName, refLink, beanRefMetaEntry,
		    Boolean.FALSE, deplPlanMeta, beanRef
		};
		beanRefToLinkMap.put(refName + "@@" + archiveName, refInfo);
	    }
	}
    }


    /**
     * Linear scan that returns the first entry whose name property equals beanRefName, or null
     * when there is no list or no match.
     */
    private static MetaData
    findBeanRefByName (
	ArrayList beanRefAr,
	String beanRefName)
    {
	if (beanRefAr == null)
	    return null;

	int count = beanRefAr.size();
	for (int i = 0; i < count; i++) {
	    MetaData beanRefMeta = (MetaData) beanRefAr.get(i);
	    if (beanRefName.equals(beanRefMeta.getStringValue("name")))
		return beanRefMeta;
	}
	return null;
    }


    public MetaData
    getDescriptorMeta ()
    {
	return m_descMeta;
    }

    /**
     * Return an enumeration of the children of the given type.
     */
    protected static MetaDataTypeEnumeration
    getEnum (
	MetaData meta,
	String typeProp)
    {
	// Non-recursive form of the method below.
	return getEnum(meta, typeProp, false);
    }

    /**
     * Return an enumeration of the children of the given type.
     */
    protected static MetaDataTypeEnumeration
    getEnum (
	MetaData meta,
	String typeProp,
	boolean recurse)
    {
	// Only recurse is passed through; the other two arguments are fixed for all callers.
	return new MetaDataTypeEnumeration(meta, typeProp, recurse, false, true);
    }


    public AgiResourceRetriever
    getJarRetriever ()
    {
	return m_jarRetriever;
    }


    /**
     * DeployedTime: time that the archive was deployed.
     */
    public static long
    getLastDeployTime (
	MetaData meta)
    {
	// Returns 0 when no deploy time was ever set or it was cleared.
	return meta.getLongValue(META_DEPLOYED_TIME, 0L);
    }

    /**
     * Splits the archive manifest's class path on single spaces, so "a.jar b.jar" gives [a.jar,
     * b.jar]; returns null when there is no archive, no manifest, or parsing fails, in which case
     * the stack trace is printed.
     */
    static ArrayList
    getManifestClassPathList (
	Archive archive)
    {
	if (archive == null)
	    return null;
	String manstr = archive.getManifestAsStr();
	if (manstr == null)
	    return null;

	ArrayList list = new ArrayList();
	try {
	    AgManifest manifest = new AgManifest(archive.getManifestAsStr());
	    String manifestClasspath = manifest.getClasspath();
	    StringMisc.split(manifestClasspath, " ", list);
	    return list;
	}
	catch (Exception ex) {
	    ex.printStackTrace();
	}
	return null;
    }


    protected HashMap
    getMap (
	MetaData meta,
	String typeProp,
	String nameProp,
	String valProp)
    {
	// Unlike getValue, this reads properties of each item directly rather than child elements;
	// with a null valProp the item meta itself is the value. A repeated name keeps the last value,
	// and each put is logged at VERBOSE_MEDIUM through m_display.
	HashMap map = new HashMap();
	MetaDataTypeEnumeration enumeration = getEnum(meta, typeProp);
	while (enumeration.hasMoreElements()) {
	    MetaData itemMeta = (MetaData) enumeration.nextElement();
	    String name = itemMeta.getStringValue(nameProp);
	    Object value;
	    if (valProp != null)
		value = itemMeta.getStringValue(valProp);
	    else
		value = itemMeta;
	    map.put(name, value);
	    outputMessage("  getMap put " + name + " " + value, VERBOSE_MEDIUM);
	}
	return map;
    }


    // Returns "type" meta child, will create instance if missing
    public static MetaData
    getMetaData (
	MetaData parentMeta,
	String type)
    {
	// Find-or-create for the first child of the given type; repeated calls return that same child.
	MetaData childMeta = parentMeta.findChild(type, null, null);
	if (childMeta == null) {
	    childMeta = parentMeta.addChild();
	    childMeta.setType(type);
	}
	return childMeta;
    }


    /**
     * Strip root off the modified urls and return just the file part.
     */
    public static List
    getRelativeUrlNames (
	List modifiedUrls,
	URL rootDirUrl)
    {
	// The output has the same size and order as the input; when AgoURLHelper.getRelativePath
	// returns null, the full URL string is kept.
	int count = modifiedUrls.size();
	ArrayList newList = new ArrayList(count);
	String rootDirStr = rootDirUrl.toString();

	for (int ndx = 0; ndx < count; ndx++) {
	    URL fileUrl = (URL) modifiedUrls.get(ndx);
	    String fileStr = fileUrl.toString();
	    String relative = AgoURLHelper.getRelativePath(fileStr, rootDirStr);
	    newList.add(ndx, (relative != null) ? relative : fileStr);
	}
	return newList;
    }


    /**
     * Builds [roleName, roleLink, ...] pairs and then replaces each link with the pair index of
     * the matching name in roleMapList (names at even positions); for example, for ["admin", x,
     * "user", y] the link "user" matches at j=2 and becomes "1".
     */
    protected String[]
    getRoleRefList (
	MetaData descMeta,
	String[] roleMapList)
	throws AgoException
    {
	MetaDataTypeEnumeration roleRefsDescEnum =
	    getEnum(descMeta, "security-role-ref");
	if (roleRefsDescEnum == null)
	    return null;
	// throwIfEmpty is true, so a security-role-ref with an empty role-link throws.
	String[] roleRefList =
	    constructArray(roleRefsDescEnum, null, "role-name", "role-link", true);
	if (roleRefList == null)
	    return null;

	// roleMapList must be non-null once any role ref exists; links with no match keep their
	// original text.
	int roleCount = roleMapList.length;
	int roleRefCount = roleRefList.length;
	// replace role-link with roleMap index
	for (int i = 0; i < roleRefCount; i += 2) {
	    for (int j = 0; j < roleCount; j += 2) {
		if (roleRefList[i + 1].equals(roleMapList[j])) {
		    roleRefList[i + 1] = Integer.toString(j / 2);
		    break;
		}
	    }
	}
	return roleRefList;
    }


    /**
     * With full deployment info the result is EJBInfo's EJBRuntimeInfo child, which may be null;
     * otherwise jarMeta itself is used as the runtime meta.
     */
    public static MetaData
    getRuntimeMetaData (
	MetaData jarMeta)
    {
	MetaData runtimeMeta = null;

	if (hasDeploymentInfo(jarMeta)) {
	    MetaData ejbInfo =
		jarMeta.getTypedMetaData("EJBInfo", false);
	    if (ejbInfo != null)
		runtimeMeta =
		    ejbInfo.getTypedMetaData("EJBRuntimeInfo", false);
	}
	else
	    runtimeMeta = jarMeta;

	return runtimeMeta;
    }

    /**
     * Returns a retriever over the UsesJars of the runtime meta data,
     * or null if there are none.
     */
    static AgiResourceRetriever
    getUsesJarsRetriever(
	MetaData runMeta,
	File localRoot,
	URL webbaseURL)
	throws MalformedURLException, AgoSecurityException,
	AgoException, FileNotFoundException, IOException,
	MalformedMetaDataException, AgoUnrecoverableSystemException
    {
	AgiResourceRetriever jarRetriever = null;
	String[] jarNames = null;


	// Returns null when runMeta is null or has no UsesJars; otherwise it returns the cached
	// multi-source retriever built over those names.
	if (runMeta != null) {
	    jarNames = runMeta.getStringArrayValue("UsesJars");
	    if (!Misc.isEmpty(jarNames)) {
		String relativeName = AgoURLHelper.getUrlName(webbaseURL);
		jarRetriever =
		    PvResourceRetrieverCache.getMultiSrcResourceRetriever(
			null, localRoot, webbaseURL, jarNames, false);
	    }
	}
	return jarRetriever;
    }


    /**
     * Return property value.
     */
    protected static String
    getValue (
	MetaData meta,
	String propName)
    {
	// Reads the child element named propName and returns its AgXMLValue trimmed, so "  Foo " gives
	// "Foo"; returns null when the child or its value is missing.
	MetaData propMeta = meta.findChild(propName, null, null);
	if (propMeta != null) {
	    String retn = propMeta.getStringValue("AgXMLValue");
	    if (retn != null)
		retn = retn.trim();
	    return retn;
	} else
	    return null;
    }


    /**
     * Return property value list.
     */
    public static String[]
    getValueList (
	MetaData parentMeta,
	String nameProp)
    {
	// Unlike getValue, values are not trimmed and may be null; the result is an empty array when
	// there are no children, and null only for a null parent.
	if (parentMeta == null)
	    return null;
	ArrayList list = new ArrayList();
	MetaDataTypeEnumeration enumeration = getEnum(parentMeta, nameProp);
	while (enumeration.hasMoreElements()) {
	    MetaData meta = (MetaData) enumeration.nextElement();
	    String name = meta.getStringValue("AgXMLValue");
	    list.add(name);
	}

	return (String[]) list.toArray(new String[list.size()]);
    }


    public int
    getVerboseLevel ()
    {
	return m_verboseLevel;
    }


    public static boolean
    hasDeploymentInfo (
	MetaData jarMeta)
    {
	// True only when an EJBInfo child exists and does not set EJBImplementationInfoOnly to true.
	MetaData info = jarMeta.findChild("EJBInfo", null, null);
	if (info == null)
	    return false;
	boolean implOnly =
	    info.getBooleanValue("EJBImplementationInfoOnly", false);
	return !implOnly;
    }

    public void
    init (
	AgoEditBuffer errorDuringInit,
	CompileCache compileCache,
	boolean showPrompts,
	AgiMessageDisplay messageDisplay,
	AgoRsrcMgr ic,
	Frame frame)
	throws Exception
    {
	// Stores collaborators only; outputMessage, getMap and constructArray depend on m_display and
	// m_ic being set here.
	m_ic = ic;
	m_errorDuringInit = errorDuringInit;
	m_compileCache = compileCache;
	m_showPrompts = showPrompts;
	m_display = messageDisplay;
	m_frame = frame;
    }


    public void
    outputMessage (
	String msg,
	int verboseLevel)
    {
	// Uses the same level rule as debugMessage but sends the text to m_display rather than
	// standard output, so it needs init or setMessageDisplay first.
	if (verboseLevel <= m_verboseLevel)
	    m_display.displayMessage(msg);
    }


    /**
     * How the transform is done is up to each subclass.  Each subclass will
     * have to get the appropriate meta data to use for the transform.
     */
    public abstract void setDeplPlanMeta (MetaData deplPlanMeta);


    /**
     * Sets the deployed object meta data, which is also used as the
     * runtime meta data.
     */
    protected void
    setDeployedObject (
	MetaData deployedMeta)
    {
	m_deplObjMeta = deployedMeta;
	m_runMeta = m_deplObjMeta;
    }


    /**
     * DeployedTime: time that the archive was deployed.
     */
    public static void
    setLastDeployTime (
	MetaData meta)
    {
	// Stores the current time in milliseconds since the epoch.
	meta.setValue(META_DEPLOYED_TIME, System.currentTimeMillis());
    }


    void
    setMessageDisplay (
	AgiMessageDisplay messageDisplay)
    {
	m_display = messageDisplay;
    }


    public void
    setSaveJavaSource (
	boolean saveJavaSource)
    {
	m_saveJavaSource = saveJavaSource;
    }


    public void
    setVerboseLevel (
	int verboseLevel)
    {
	m_verboseLevel = verboseLevel;
    }


    /**
     * Works out the archive name, file name, URL and archive once, taking
     * the name from the deployment plan when none was given.  Returns
     * whether an archive name is known.
     */
    boolean
    setupArchiveNames (
	String nameProp)
	throws Exception
    {
	// Later calls return the cached outcome without recomputing.
	if (m_archiveNamesAreSet)
	    return m_archiveName != null;

	try {
	    // A name passed to the constructor takes precedence over the plan property.
	    if (Misc.emptyString(m_archiveName)) {
		// if user described custom archive path get it
		m_archiveName = m_deplPlanMeta.getStringValue(nameProp);
	    }

	    // With no name from either source, the plan is dumped for debugging, the URL and archive
	    // fields stay unset, and the method returns false.
	    if (Misc.emptyString(m_archiveName)) {
		m_deplPlanMeta.DEBUGDump();
	    }
	    else {
		m_archiveIsOnDisk = false;

		File archiveFile = new File(m_archiveName);

		// An existing local file is used directly: the path is kept in m_archiveFileName, the name
		// is reduced to its base name, and the URL comes from the file.
		if (archiveFile.isFile()) {
		    m_archiveIsOnDisk = true;
		    m_archiveFileName = m_archiveName;
		    m_archiveName = PathHelper.getBaseFileName(m_archiveFileName, false);
		    m_archiveURL = AGC.buildUrlFromFile(archiveFile);
		}
		else {
		    // Otherwise the name is resolved against the web base URL under the jars path.
		    m_archiveURL = new URL(
			m_webbaseURL,
			AGC.getJarsPath() + m_archiveName);
		}
		// Built from whichever URL was chosen above.
		m_archive = new Archive(
		    m_archiveURL
		);
	    }
	}
	finally {
	    // Runs even when an exception escapes, so a later call only checks whether m_archiveName
	    // is non-null and does not retry.
	    m_archiveNamesAreSet = true;
	}

	if (m_archiveName == null)
	    return false;
	else
	    return true;
    }

    public static void
    updateDeployedUsesJars (
	MetaData deplRuntimeMeta,
	MetaData remoteJarMeta,
	String remoteJarName)
    {
	// Merges the deployed UsesJars, then the remote jar's UsesJars, then the remote jar name, in
	// that order, and writes the result back.
	ArrayList jarNames = new ArrayList();
	Misc.addArrayElementsToList(
	    jarNames, deplRuntimeMeta.getStringArrayValue("UsesJars"), true);
	Misc.addArrayElementsToList(
	    jarNames, remoteJarMeta.getStringArrayValue("UsesJars"), true);
	Misc.addElementToList(jarNames, remoteJarName, true);
	deplRuntimeMeta.setValue(
	    "UsesJars",
	    Misc.listToArray(
		jarNames,
		String.class));
    }


    /**
     * Update the UsesJars with the given additional and excluded jars.
     */
    public static void
    updateUsesJars (
	MetaData uiMeta,
	MetaData runtimeMeta,
	File localRoot,
	URL webbaseURL,
	List additionalJars,
	List excludedJars)
	throws Exception
    {
	// Same as the full form, with no manifest class path.
	updateUsesJars(
	    uiMeta, runtimeMeta, localRoot, webbaseURL, additionalJars,
	    excludedJars, null);
    }


    /**
     * Update the UsesJars list.
     * Update the UsesJars with the given additional jars, excluded jars,
     * and manifest class path.
     */
    public static void
    updateUsesJars (
	MetaData uiMeta,
	MetaData runtimeMeta,
	File localRoot,
	URL webbaseURL,
	List additionalJars,
	List excludedJars,
	List manifestClassPath)
	throws Exception
    {
	// Names are collected in this order: manifest class path, the UI meta's AdditionalJars, then
	// additionalJars.
	ArrayList names = new ArrayList();
	Misc.addListElementsToList(names, manifestClassPath, true);
	Misc.addArrayElementsToList(names,
				    uiMeta.getStringArrayValue("AdditionalJars"),
				    true);
	Misc.addListElementsToList(names, additionalJars, true);

	String[] jarNames = null;
	int size = names.size();
	if (size > 0) {
	    jarNames = new String[size];
	    names.toArray(jarNames);
	    // Resolves the full closure of the collected jars, including jars those jars depend on,
	    // through the retriever cache.
	    MultiSrcResourceRetriever closure =
		PvResourceRetrieverCache.getMultiSrcResourceRetriever(
		    null, localRoot, webbaseURL, jarNames,
		    true);

	    ArrayList converted = new ArrayList();
	    // This first call also rewrites excludedJars to base names; the second call converts them
	    // again, which leaves them unchanged.
	    addJarBaseNamesWithExclusion (converted, jarNames, excludedJars);
	    // Closure entries are named relative to the web base URL plus the jars path before
	    // exclusion.
	    addJarBaseNamesWithExclusion (
		converted,
		closure.getRetrieverRelativeNames(
		    webbaseURL.toString() + AGC.getJarsPath()),
		excludedJars);
	    jarNames = (String[])
		Misc.listToArray(
		    converted, String.class);
	}
	else
	    jarNames = null;

	// Writes null when no names were collected.
	runtimeMeta.setValue("UsesJars", jarNames);
    }
}
