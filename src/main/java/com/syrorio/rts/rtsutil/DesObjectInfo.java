/*
 * Works out what kind of Designer object a server URL (or a given type and subtype) denotes and
 * lists the DesObjectInfoPart entries that make it up: directories, design metadata, class, beans
 * and HTML files, JARs and media objects. Type, subtype, name and package are derived lazily on
 * first request and cached in fields; the type comes from matching the URL path against AGC
 * directory paths, falling back to the content type returned with the design metadata. The
 * part-listing methods all call buildPartsList, which builds the list once by dispatching on the
 * type to helpers that read values from the design metadata; an EAR recursively builds one nested
 * instance per module archive and copies its parts. Design metadata is fetched once by
 * retrieveDesignMeta, which refuses without a URL or when server access is disabled, so the type
 * and subtype constructor suits only types whose parts need no metadata.
 */
package com.syrorio.rts.rtsutil;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.ContentType;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataTypeEnumeration;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.StringMisc;

import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

/* Class DesObjectInfo
        
	Provides services for determining the parts which constitute a Designer object on the server.
*/
public class DesObjectInfo
{

/* Class Constructor.
        
*/
public DesObjectInfo(String type, String subtype)
{
  // Leaves name and package null so getName and getPackage derive them later; with no URL, any
  // step that needs design metadata throws.
  this(type, subtype, null, null);
}

/* Class Constructor.
        
*/
public DesObjectInfo(String type, String subtype, String name, String pkg)
{
  m_type = type;
  m_subtype = subtype;
  m_name = name;
  m_limitDesignMeta = false;
  if (pkg != null)
  {
    // Turns a dotted package into a slash path ending in one slash, e.g. "com.acme" becomes
    // "com/acme/"; an empty package stays "", and a null package leaves m_pkg null for getPackage
    // to derive.
    m_pkg = pkg.replace('.', '/');
    if (m_pkg.length() > 0 && !m_pkg.endsWith("/"))
      m_pkg = m_pkg + "/";
  }
}

/* Class Constructor.
        
*/
public DesObjectInfo(URL url, String contentType, boolean canAccessServer)
{
  this(url, contentType, canAccessServer, false);
}

/* Class Constructor.
        
*/
public DesObjectInfo(URL url, String contentType, boolean canAccessServer, boolean limitDesignMeta)
{
  // Type, subtype, name and package stay null here and are worked out from the URL and the fetched
  // metadata on first use; a non-null contentType lets the type be found without a fetch when it
  // is needed only for content type.
  m_contentType = contentType;
  m_url = url;
  m_canAccessServer = canAccessServer;
  m_limitDesignMeta = limitDesignMeta;
}

/* Class Constructor.
        
*/
public DesObjectInfo(URL url, boolean canAccessServer)
{
  // Content type is left null, so the first call needing it fetches the design metadata.
  this(url, null, canAccessServer, false);
}

private void addAllClassParts() throws Exception
{
  // The class names listed in the design metadata decide which class files belong to the object.
  MetaData meta = retrieveDesignMeta();
  String[] classNames = DesObjectInfoHelper.getAssociatedClassNames(meta, null);
  if (!Misc.isEmpty(classNames))
  {
    for (int i = 0; i < classNames.length; i++)
    {
      // Each class name is turned into a slash-separated path under SilverStream/Classes, which
      // addOneClassPart splits into package and file name.
      String fullpath = StringMisc.packageNameToFilePath(classNames[i], '/');
      addOneClassPart(fullpath);
    }
  }
  else
  {
    // When the metadata names no classes, the type's default generated class is used instead; for
    // types other than Form, View, Page and Application Object this adds nothing.
    addDefaultClassPart();
  }

}

private void addDefaultClassPart()
{
  // Each default part keeps the object's own name (null name argument) inside a fixed
  // generated-code package for its type.
  if (m_type.equals("Form"))
  {
    m_parts.addElement(new DesObjectInfoPart(this, "ClassFile", "SilverStream/Classes", "com/syrorio/gen/forms/", null, ".class", "text/x-java-class"));
  }
  else if (m_type.equals("View"))
  {
    m_parts.addElement(new DesObjectInfoPart(this, "ClassFile", "SilverStream/Classes", "com/syrorio/gen/views/", null, ".class", "text/x-java-class"));
  }
  else if (m_type.equals("Page"))
  {
    m_parts.addElement(new DesObjectInfoPart(this, "ClassFile", "SilverStream/Classes", "com/syrorio/gen/pages/", null, ".class", "text/x-java-class"));
  }
  else if (m_type.equals("Application Object"))
  {
    // Application objects pass a null package, unlike the fixed generated packages above.
    m_parts.addElement(new DesObjectInfoPart(this, "ClassFile", "SilverStream/Classes",	null, null, ".class", "text/x-java-class"));
  }

}

private void addDeplPlanParts() throws Exception
{
  // Called only for its side effect of caching m_subtype before the single metadata part is added.
  determineSubType();
  m_parts.addElement(new DesObjectInfoPart(this, "DesignMeta", "SilverStream/Objectstore/Jars", "", null, null, "text/x-silver-meta"));
}

private void addEARParts() throws Exception
{
  // The EAR's own metadata part comes first, followed by the parts of every module archive it
  // lists.
  m_parts.addElement(new DesObjectInfoPart(this, "DesignMeta", "SilverStream/Objectstore/Jars", "", null, null, "application/x-silver-deployed-obj"));
  retrieveDesignMeta();
  // Walks the child metadata entries of the EAR, choosing module and utility archives by their
  // type strings.
  Enumeration e = new MetaDataTypeEnumeration(m_designMeta, null, false, false, true);
  while (e.hasMoreElements())
  {
    MetaData child = (MetaData) e.nextElement();
    String type = child.getType();
    if (("EarWARJar".equals(type)) || ("EarCARJar".equals(type)) || ("EarEJBJar".equals(type)) || ("EarRARJar".equals(type)))
    {
      // A module archive's URL is built from the EAR's webbase URL plus the JAR objects directory
      // plus the archive name, so the nested archive must live in that same directory.
      URL url = AgoURLHelper.createAgHttpURL(AgoURLHelper.getWebbaseURL(m_url) + AGC.getJarObjectsPath() + child.getStringValue("Name"));
      // An archive whose lookup throws adds no parts and does not stop the loop, so the EAR list
      // may hold only some of its modules.
      try
      {
        // A nested instance with server access and the same metadata limit resolves the module's
        // own type and parts, flattening them into this EAR's list.
        DesObjectInfo part = new DesObjectInfo(url, null, true, m_limitDesignMeta);
        Enumeration eParts = part.getParts();
        while (eParts.hasMoreElements())
          m_parts.addElement(eParts.nextElement());
      }
      catch (Exception ex)
      {}
    }
    else
    if ("EarUtilityJar".equals(type))
    {
      // Utility JARs are listed directly as metadata parts under the classes JAR directory, split
      // into base name and dotted extension.
      String jarName = child.getStringValue("Name");
      m_parts.addElement(new DesObjectInfoPart(this, "DesignMeta", "SilverStream/Classes/Jars", "", StringMisc.getBaseName(jarName), getExtension(jarName), "application/x-jar-file"));
    }
  }

}

private void addIDLClassParts() throws Exception
{
  MetaData meta = retrieveDesignMeta();
  // getIDLClasses gives the URLs of the classes generated from the IDL; a null result falls back
  // to the class names in the design metadata.
  URL[] urls = DesObjectInfoHelper.getIDLClasses(getURL(), meta);
  if (urls != null)
  {
    for (int i = 0; i < urls.length; i++)
    {
      String[] parts = AgoURLHelper.splitWebbaseURL(urls[i]);
      String path = parts[2];
      // Expects each path to start with "SilverStream/Classes/" and to contain ".class"; e.g.
      // "SilverStream/Classes/com/x/Y.class" becomes "com/x/Y.class" and then "com/x/Y", and a
      // path without ".class" makes substring throw.
      String fullpath = path.substring("SilverStream/Classes/".length());
      fullpath = fullpath.substring(0, fullpath.indexOf(".class"));
      addOneClassPart(fullpath);
    }
  }
  else
  {
    addAllClassParts();
  }

}

private void addJarParts() throws Exception
{
  determineSubType();
  // determineType sets "_AgJAR" or "_ImportedJAR" for JARs found by URL; an empty subtype counts
  // as a native JAR.
  if (StringMisc.isEmpty(m_subtype) || m_subtype.equals("_AgJAR"))
  {
    m_parts.addElement(new DesObjectInfoPart(this, "DesignMeta", "SilverStream/Objectstore/Jars", "", null, null, "application/x-silver-jar"));
  }
  else
  {
    m_parts.addElement(new DesObjectInfoPart(this, "DesignMeta", "SilverStream/Objectstore/Jars", "", null, null, "application/x-silver-imported-jar"));
  }
  // Besides the metadata part, every JAR lists the archive file itself under the classes JAR
  // directory.
  m_parts.addElement(new DesObjectInfoPart(this, "JARFile", "SilverStream/Classes/Jars", "", null, null, "application/x-silver-jar"));
  MetaData designMeta = retrieveDesignMeta();
  addOtherBeans(designMeta);
}

private void addJavaBeanParts() throws Exception
{
  m_parts.addElement(new DesObjectInfoPart(this, "DesignMeta", "SilverStream/Objectstore/JavaBeans", "", null, null, "application/x-silverstream-bean-meta"));
  MetaData designMeta = retrieveDesignMeta();
  // Bean settings sit in the first child of the design metadata; a missing child makes the next
  // line throw a NullPointerException.
  MetaData beanMeta = designMeta.getFirstChild();
  String jarName = beanMeta.getStringValue("JarFileName");
  // The bean's JarFileName names both the metadata and the class archive of the JAR holding it,
  // with an empty extension.
  m_parts.addElement(new DesObjectInfoPart(this, "OtherDesignMeta", "SilverStream/Objectstore/Jars", "", jarName, "", "application/x-silver-jar"));
  m_parts.addElement(new DesObjectInfoPart(this, "JARFile", "SilverStream/Classes/Jars", "", jarName, "", "application/x-silver-jar"));
  addOtherBeans(beanMeta);
}

private void addOneClassPart(String fullpath)
{
  String pkg;
  String name;
  // Splits at the last slash: "com/x/Y" gives package "com/x/" and name "Y".
  int slash = fullpath.lastIndexOf('/');
  // A slash at index 0 does not count, so "/Y" yields an empty package and the name "/Y".
  if (slash > 0)
  {
    pkg = fullpath.substring(0, slash + 1);
    name = fullpath.substring(slash + 1);
  }
  else
  {
    pkg = "";
    name = fullpath;
  }
  m_parts.addElement(new DesObjectInfoPart(this, "ClassFile", "SilverStream/Classes", pkg, name, ".class", "text/x-java-class"));
}

private void addOtherBeans(MetaData meta) throws Exception
{
  // Each name in OtherBeans adds one bean metadata part; a missing list adds none.
  String[] beans = meta.getStringArrayValue("OtherBeans");
  if (beans != null)
  {
    for (int i = 0; i < beans.length; i++)
    m_parts.addElement(new DesObjectInfoPart(this, "OtherDesignMeta", "SilverStream/Objectstore/JavaBeans",	"",	beans[i], "", "application/x-silverstream-bean-meta"));
  }
}

private void addRARParts() throws Exception
{
  m_parts.addElement(new DesObjectInfoPart(this, "DesignMeta", "SilverStream/Objectstore/Jars", "", null, null, "application/x-silver-deployed-obj"));
  retrieveDesignMeta();
  // RAR metadata lists its resource adapter JARs, each added as a classes JAR part.
  String[] jarNames = m_designMeta.getStringArrayValue("ResourceAdapterJARs");
  if (jarNames != null)
  {
    for (int i = 0; i < jarNames.length; i++)
    {
      m_parts.addElement(new DesObjectInfoPart(this, "JARFile", "SilverStream/Classes/Jars", "", StringMisc.getBaseName(jarNames[i]), getExtension(jarNames[i]), "application/x-silver-jar"));
    }
  }

}

private void addWARParts() throws Exception
{
  String jarName = null;
  String jarExt = null;
  retrieveDesignMeta();
  m_parts.addElement(new DesObjectInfoPart(this, "DesignMeta", "SilverStream/Objectstore/Jars", "", null, null, "application/x-silver-deployed-obj"));
  // These six single-valued entries each name at most one WAR component JAR; empty or missing ones
  // are skipped.
  String paramNames[] = {
    "WarContentsJar", "WarContentsQDJar", "WarWebInfJar", "WarWebInfQDJar", "WarClassesJar", "WarClassesQDJar" };
  int count = paramNames.length;
  for (int i = 0; i < count; i++)
  {
    jarName = m_designMeta.getStringValue(paramNames[i]);
    if (!StringMisc.isEmpty(jarName))
    {
      jarExt = getExtension(jarName);
      m_parts.addElement(new DesObjectInfoPart(this, "JARFile", "SilverStream/Classes/Jars", "", StringMisc.getBaseName(jarName), jarExt, "application/x-silver-jar"));
    }
  }
  // Library JARs come as an array and are added after the component JARs, keeping the part order
  // stable.
  String[] jarNames = m_designMeta.getStringArrayValue("WarLibJars");
  if (jarNames != null)
  {
    for (int i = 0; i < jarNames.length; i++)
    {
      m_parts.addElement(new DesObjectInfoPart(this, "JARFile", "SilverStream/Classes/Jars", "", StringMisc.getBaseName(jarNames[i]), getExtension(jarNames[i]), "application/x-silver-jar"));
    }
  }

}

private void buildDirPartsList(String mainPath, String classPath, String classPkg)
{
  // The collection's own directory always comes first; a class directory is added only when the
  // collection has generated classes.
  m_parts.addElement(new DesObjectInfoPart(this, "Directory",	mainPath,	"", null, null, "text/plain"));
  if (classPath != null)
  {
    m_parts.addElement(new DesObjectInfoPart(this, "Directory",	classPath, classPkg, null, null, "text/plain"));
  }
}

private void buildPartsList() throws Exception
{
  // Type detection runs even when the list is cached, so a type that cannot be determined throws
  // here on every call.
  determineType();
  // The list is built only once; later calls reuse it, so changes made afterward (for example by
  // setDesignMeta) do not rebuild it.
  if (m_parts != null)
    return ;
  m_parts = new Vector();
  if (m_type.equals("Forms"))
  {
    buildDirPartsList("SilverStream/Meta/Forms", "SilverStream/Classes", "com/syrorio/gen/forms/");
  }
  else if (m_type.equals("Views"))
  {
    buildDirPartsList("SilverStream/Meta/Views", "SilverStream/Classes", "com/syrorio/gen/views/");
  }
  else if (m_type.equals("Pages"))
  {
    buildDirPartsList("SilverStream/Pages", "SilverStream/Classes", "com/syrorio/gen/pages/");
  }
  else if (m_type.equals("EJB JARs & Media"))
  {
    buildDirPartsList("SilverStream/Objectstore", "SilverStream/Classes/Jars", "");
  }
  else if (m_type.equals("Jars"))
  {
    buildDirPartsList("SilverStream/Objectstore/Jars", "SilverStream/Classes/Jars", "");
  }
  else if (m_type.equals("JavaBeans"))
  {
    buildDirPartsList("SilverStream/Objectstore/JavaBeans", null, null);
  }
  else if (m_type.equals("Images"))
  {
    buildDirPartsList("SilverStream/Objectstore/Images", null, null);
  }
  else if (m_type.equals("Sounds"))
  {
    buildDirPartsList("SilverStream/Objectstore/Sounds", null, null);
  }
  else if (m_type.equals("General"))
  {
    buildDirPartsList("SilverStream/Objectstore/General", null, null);
  }
  else if (m_type.equals("Package") || m_type.equals("Objects"))
  {
    // A package lists the agent types directory and then one class directory for each child the
    // server reports.
    m_parts.addElement(new DesObjectInfoPart(this, "Directory",	"SilverStream/Meta/Agents/Types",	null,	null,	null,	"text/x-silver-package"));
    MetaData meta = retrieveObjectDirs(getURL());
    if (meta != null)
    {
      MetaData metaChild = meta.getFirstChild();
      while (metaChild != null)
      {
        String  name = metaChild.getStringValue("Name");
        // A child named "com" is skipped; every other child name becomes a directory under
        // SilverStream/Classes.
        if (!name.equals("com"))
        {
          m_parts.addElement(new DesObjectInfoPart(this, "Directory",	"SilverStream/Classes/" + name,	null, null, null, "text/plain"));
        }
        metaChild = metaChild.getNextMetaData();
      }
    }
  }
  else if (m_type.equals("Form"))
  {
    m_parts.addElement(new DesObjectInfoPart(this, "DesignMeta", "SilverStream/Meta/Forms", "", null, null, "text/x-silver-metadata;resource-class=com.syrorio.srv.resources.AgPresentationResource"));
    m_parts.addElement(new DesObjectInfoPart(this, "BeansFile", "SilverStream/Classes", "com/syrorio/gen/forms/", null, ".beans", "application/octet-stream"));
    addAllClassParts();
  }
  else if (m_type.equals("View"))
  {
    m_parts.addElement(new DesObjectInfoPart(this, "DesignMeta", "SilverStream/Meta/Views", "", null, null, "text/x-silver-metadata;resource-class=com.syrorio.srv.resources.AgPresentationResource"));
    addDefaultClassPart();
  }
  else if (m_type.equals("Page"))
  {
    determineSubType();
    // determineSubType turns a Frameset content subtype into "_Frameset"; anything else, including
    // no subtype, is treated as a plain page.
    if (StringMisc.isEmpty(m_subtype) || m_subtype.equals("_Page"))
    {
      m_parts.addElement(new DesObjectInfoPart(this, "DesignMeta", "SilverStream/Pages", "", null, null, "text/x-silver-meta;subtype=HtmlForDynamic;resource-class=com.syrorio.srv.resources.AgDynamicPageResource"));
    }
    else
    {
      m_parts.addElement(new DesObjectInfoPart(this, "DesignMeta", "SilverStream/Pages", "", null, null, "text/x-silver-meta;subtype=Frameset;resource-class=com.syrorio.srv.resources.AgDynamicPageResource"));
    }
    // Pages also carry a generated beans file and HTML file under the pages package, named after
    // the page.
    m_parts.addElement(new DesObjectInfoPart(this, "BeansFile", "SilverStream/Classes", "com/syrorio/gen/pages/", null, ".beans", "application/octet-stream"));
    m_parts.addElement(new DesObjectInfoPart(this, "HTMLFile", "SilverStream/Classes", "com/syrorio/gen/pages/", null, ".html", "text/html"));
    addAllClassParts();
  }
  else if (m_type.equals("Application Object"))
  {
    determineSubType();
    // An application object with no subtype counts as a plain object and takes its classes from
    // the metadata.
    if (StringMisc.isEmpty(m_subtype) || m_subtype.equals("_Object"))
    {
      m_parts.addElement(new DesObjectInfoPart(this, "DesignMeta", "SilverStream/Meta/Agents/Types", null, null, null, "text/x-silver-appobj;resource-class=com.syrorio.srv.resources.AgAgentResource"));
      addAllClassParts();
    }
    else if (m_subtype.equals("_Interface"))
    {
      m_parts.addElement(new DesObjectInfoPart(this, "DesignMeta", "SilverStream/Meta/Agents/Types", null, null, null, "text/x-silver-appobj;subtype=Interface;resource-class=com.syrorio.srv.resources.AgAgentResource"));
      addDefaultClassPart();
    }
    else if (m_subtype.equals("_IDL"))
    {
      m_parts.addElement(new DesObjectInfoPart(this, "DesignMeta", "SilverStream/Meta/Agents/Types", null, null, null, "text/x-silver-appobj;subtype=IDL;resource-class=com.syrorio.srv.resources.AgAgentResource"));
      addIDLClassParts();
    }
  }
  else if (m_type.equals("Deployment plan"))
  {
    addDeplPlanParts();
  }
  else if (m_type.equals("JAR"))
  {
    addJarParts();
  }
  else if (m_type.equals("Java Bean"))
  {
    addJavaBeanParts();
  }
  else if (m_type.equals("Sound"))
  {
    m_parts.addElement(new DesObjectInfoPart(this, "MediaObject", "SilverStream/Objectstore/Sounds", "", null, null, null));
  }
  else if (m_type.equals("Image"))
  {
    m_parts.addElement(new DesObjectInfoPart(this, "MediaObject", "SilverStream/Objectstore/Images", "", null, null, null));
  }
  else if (m_type.equals("General element"))
  {
    m_parts.addElement(new DesObjectInfoPart(this, "MediaObject", "SilverStream/Objectstore/General", "", null, null, null));
  }
  else if (m_type.equals("Deployed Object"))
  {
    determineSubType();
    // A deployed object whose content subtype is none of the known ones gets an empty parts list.
    if (m_subtype == null)
      return ;
    if (m_subtype.equals("EAR"))
    {
      addEARParts();
    }
    else if (m_subtype.equals("WAR"))
    {
      addWARParts();
    }
    else if (m_subtype.equals("EJB") || m_subtype.equals("CAR"))
    {
      m_parts.addElement(new DesObjectInfoPart(this, "DesignMeta", "SilverStream/Objectstore/Jars", "", null, null, "application/x-silver-deployed-obj"));
      m_parts.addElement(new DesObjectInfoPart(this, "JARFile", "SilverStream/Classes/Jars", "", null, null, "application/x-silver-jar"));
    }
    // RAR is tested separately from the chain above, but since the subtypes are distinct only one
    // branch adds parts.
    if (m_subtype.equals("RAR"))
    {
      addRARParts();
    }
  }
  else
  {
    // Reached only when the type was supplied through the constructor or is not listed above,
    // since determineType yields only listed types.
    throw new IllegalArgumentException("DesObjectInfo unknown type: " + m_type);
  }

}

String determineContentType() throws Exception
{
  if (m_contentType == null)
  {
    // Clearing the cached metadata forces a fresh fetch, because the content type is only read
    // while fetching it.
    m_designMeta = null;
    retrieveDesignMeta();
  }
  return m_contentType;
}

/**
 * Types other than Page and Deployed Object keep a null subtype unless one was given or set by
 * determineType.
 */
String determineSubType() throws Exception
{
  if (m_subtype == null)
  {
    determineType();
    if (m_type.equals("Page"))
    {
      determineContentType();
      String contentSubType = ContentType.getSubtype(m_contentType);
      if ("Frameset".equals(contentSubType))
        m_subtype = "_Frameset";
      else
        m_subtype = "_Page";
    }
    // Maps EAR, WAR, CAR and RAR content subtypes; others leave m_subtype null, which makes
    // buildPartsList return an empty list.
    if (m_type.equals("Deployed Object"))
    {
      determineContentType();
      String contentSubType = ContentType.getSubtype(m_contentType);
      if ("EAR".equals(contentSubType))
        m_subtype = "EAR";
      else
      if ("WAR".equals(contentSubType))
        m_subtype = "WAR";
      else
      if ("CAR".equals(contentSubType))
        m_subtype = "CAR";
      else
      if ("RAR".equals(contentSubType))
        m_subtype = "RAR";
    }
  }
  return m_subtype;
}

String determineType() throws Exception
{
  if (m_type == null)
  {
    if (m_url == null)
    {
      throw new IllegalStateException("Unable to determine type without URL.");
    }
    // Index 2 of the split webbase URL is the path inside the server, compared below against the
    // AGC directory paths.
    String parts[] = AgoURLHelper.splitWebbaseURL(m_url);
    String path = parts[2];
    if (path == null)
      path = "";
    // Exact directory matches are tested before the prefix checks below; otherwise a collection
    // URL would be taken as one of its own members.
    if (equalsDirectory(path, AGC.getFormsPath()))
      m_type = "Forms";
    else
    if (equalsDirectory(path, AGC.getViewsPath()))
      m_type = "Views";
    else
    if (equalsDirectory(path, AGC.getInvokedAgentsPath()))
      m_type = "Objects";
    else
    if (equalsDirectory(path, AGC.getDynamicPagesPath()))
      m_type = "Pages";
    else
    if (equalsDirectory(path, AGC.getBeansDescPath()))
      m_type = "JavaBeans";
    else
    if (equalsDirectory(path, AGC.getJarObjectsPath()))
      m_type = "Jars";
    else
    if (equalsDirectory(path, AGC.getMediaPath()))
      m_type = "EJB JARs & Media";
    else
    if (equalsDirectory(path, AGC.getGeneralPath()))
      m_type = "General";
    else
    if (equalsDirectory(path, AGC.getSoundsPath()))
      m_type = "Sounds";
    else
    if (equalsDirectory(path, AGC.getImagesPath()))
      m_type = "Images";
    else
    if (isInDirectory(path, AGC.getFormsPath()))
      m_type = "Form";
    else
    if (isInDirectory(path, AGC.getViewsPath()))
      m_type = "View";
    else
    if (isInDirectory(path, AGC.getDynamicPagesPath()))
      m_type = "Page";
    else
    if (isInDirectory(path, AGC.getBeansDescPath()))
      m_type = "Java Bean";
    else
    if (isInDirectory(path, AGC.getJarObjectsPath()))
    {
      // A path in the JAR objects directory alone cannot tell a plain JAR from a deployed object,
      // so the fetched content type decides and also sets the subtype.
      determineContentType();
      String basicContentType = ContentType.getBasicType(m_contentType);
      String subContentType = ContentType.getSubtype(m_contentType);
      if ("text/x-silver-deployed-obj".equals(basicContentType))
      {
        m_type = "Deployed Object";
        if ("WAR".equals(subContentType))
          m_subtype = "WAR";
        else
        if ("EAR".equals(subContentType))
          m_subtype = "EAR";
        else
        if ("RAR".equals(subContentType))
          m_subtype = "RAR";
        else
        if ("CAR".equals(subContentType))
          m_subtype = "CAR";
        else
        if ("EJBDeployedObject".equals(subContentType))
          m_subtype = "EJB";
      }
      else
      if ("EJBDeploymentJar".equals(subContentType) || "EJBDeployedObject".equals(subContentType))
      {
        // EJB deployment JARs whose basic type is not the deployed-object type are still treated
        // as deployed EJB objects.
        m_type = "Deployed Object";
        m_subtype = "EJB";
      }
      else
      {
        // Any other content in the JAR directory is a JAR, native if its basic type is
        // application/x-silver-jar and imported otherwise.
        m_type = "JAR";
        if ("application/x-silver-jar".equals(basicContentType))
          m_subtype = "_AgJAR";
        else
          m_subtype = "_ImportedJAR";
      }
    }
    else
    if (isInDirectory(path, AGC.getGeneralPath()))
      m_type = "General element";
    else
    if (isInDirectory(path, AGC.getSoundsPath()))
      m_type = "Sound";
    else
    if (isInDirectory(path, AGC.getImagesPath()))
      m_type = "Image";
    else
    if (isInDirectory(path, AGC.getInvokedAgentsPath()))
    {
      // Items under the invoked-agents path are packages or directories when their content type
      // says so; everything else there is an application object.
      determineContentType();
      String basicContentType = ContentType.getBasicType(m_contentType);
      if ("text/x-silver-package".equals(basicContentType) || "text/x-silver-dir".equals(basicContentType))
      {
        m_type = "Package";
      }
      else
      {
        m_type = "Application Object";
        String contentSubType = ContentType.getSubtype(m_contentType);
        if ("Interface".equals(contentSubType))
          m_subtype = "_Interface";
        else
        if ("IDL".equals(contentSubType))
          m_subtype = "_IDL";
        else
          m_subtype = "_Object";
      }
    }
    else
    {
      // A path matching no known directory must be an EJB deployment plan according to its
      // metadata content type; anything else throws.
      determineContentType();
      String basicType = ContentType.getBasicType(m_contentType);
      String subType = ContentType.getSubtype(m_contentType);
      if (basicType == null || !basicType.equals("text/x-silver-meta") || subType == null || !subType.equals("EJBDeploymentPlan"))
      {
        throw new IllegalStateException("Unable to determine type " + m_url);
      }
      m_type = "Deployment plan";
    }
  }
  return m_type;
}

private static  boolean equalsDirectory(String path, String dir)
{
  return DesObjectInfoHelper.pathsEqual(path, dir);
}

/**
 * Returns "" when StringMisc finds no extension, otherwise prefixes a dot, so a reported "jar"
 * gives ".jar" and base name plus extension rebuilds the file name.
 */
private String getExtension(String name)
{
  String ext = StringMisc.getExtension(name);
  if (ext == null)
    return "";
  else
    return "." + ext;
}

public String getName() throws Exception
{
  if (m_name == null)
  {
    determineType();
    // Directory types get an empty name so getPackage and the parts refer to the directory itself;
    // a non-directory without a URL keeps a null name.
    if (isDirectory())
      m_name = "";
    else
    if (m_url != null)
      m_name = AgoURLHelper.getUrlName(m_url);
  }
  return m_name;
}

public String getPackage() throws Exception
{
  if (m_pkg == null)
  {
    determineType();
    // Only application objects and packages have a derived package; all other types get "".
    if (m_type.equals("Application Object") || m_type.equals("Package"))
    {
      if (m_url == null)
        return null;
      String[] parts = AgoURLHelper.splitWebbaseURL(m_url);
      String path = parts[2];
      int len = AGC.getInvokedAgentsPath().length();
      // Cuts the invoked-agents prefix and then as many trailing characters as the name has: if
      // the prefix were "X/" and the path "X/a/b/Foo" with name "Foo", this gives "a/b/Foo" and
      // then "a/b/".
      m_pkg = path.substring(len);
      String name = getName();
      if (name.length() > 0)
        m_pkg = m_pkg.substring(0, m_pkg.length() - name.length());
      if (m_pkg.length() > 0 && !m_pkg.endsWith("/"))
        m_pkg = m_pkg + "/";
    }
    else
    {
      m_pkg = "";
    }
  }
  return m_pkg;
}

public DesObjectInfoPart getPart(int i) throws Exception
{
  buildPartsList();
  // An index outside the built list makes Vector throw ArrayIndexOutOfBoundsException.
  return (DesObjectInfoPart)m_parts.elementAt(i);
}

public DesObjectInfoPart getPart(String kind) throws Exception
{
  buildPartsList();
  Enumeration e = m_parts.elements();
  while (e.hasMoreElements())
  {
    DesObjectInfoPart part = (DesObjectInfoPart)e.nextElement();
    // Returns the first part of the given kind in list order, or null when none matches.
    if (part.getKind().equals(kind))
      return part;
  }
  return null;
}

public Enumeration getParts() throws Exception
{
  buildPartsList();
  return m_parts.elements();
}

public int getPartsCount() throws Exception
{
  buildPartsList();
  return m_parts.size();
}

public String getSubtype() throws Exception
{
  determineSubType();
  return m_subtype;
}

public String getType() throws Exception
{
  determineType();
  return m_type;
}

URL getURL()
{
  return m_url;
}

private boolean isDirectory()
{
  // Collection types produced by the exact directory matches in determineType, plus Package.
  return m_type.equals("Forms") || m_type.equals("Views") || m_type.equals("Pages") || m_type.equals("EJB JARs & Media") || m_type.equals("Jars") || m_type.equals("JavaBeans") || m_type.equals("Images") || m_type.equals("Sounds") || m_type.equals("General") || m_type.equals("Package") || m_type.equals("Objects");
}

private static  boolean isInDirectory(String path, String dir)
{
  // Membership is a case-insensitive prefix test, so any path beginning with the directory path
  // matches.
  return StringMisc.startsWithIgnoreCase(path, dir);
}

public MetaData retrieveDesignMeta() throws Exception
{
  // The metadata is fetched at most once per instance unless determineContentType clears it.
  if (m_designMeta == null)
  {
    if (!m_canAccessServer)
    {
      throw new IllegalStateException("DesObjectInfo: Cannot obtain the requested information without accessing the server.");
    }
    if (m_url == null)
    {
      throw new IllegalStateException("DesObjectInfo: Could not locate meta data for object.");
    }
    URL url = null;
    // With limitDesignMeta set, HTTP and HTTPS URLs get the action=gaci query parameter, added
    // with '&' when the URL already has a query and '?' otherwise.
    if (m_limitDesignMeta && m_url.getProtocol().startsWith("http"))
    {
      String s = m_url.toString();
      if (s.indexOf('?') > 0)
        url = AgoURLHelper.createAgHttpURL(s + '&' + "action=gaci");
      else
        url = AgoURLHelper.createAgHttpURL(s + '?' + "action=gaci");
    }
    // The parser returns the metadata in slot 0 and its content type in slot 2; both are cached
    // together.
    Object[] result = MetaDataParser.fromURLWithInfo(url != null ? url : m_url, null, null);
    m_designMeta = (MetaData)result[0];
    m_contentType = (String)result[2];
  }
  return m_designMeta;
}

/**
 * Always adds action=gaci to the given URL and fills a fresh parent MetaData whose children are
 * the reported directories; unlike retrieveDesignMeta it does not check m_canAccessServer.
 */
MetaData retrieveObjectDirs(URL url) throws Exception
{
  MetaData parent	= new MetaData();
  String s = url.toString();
  if (s.indexOf('?') > 0)
  {
    url = new URL(s + '&' + "action=gaci");
  }
  else
  {
    url = new URL(s + '?' + "action=gaci");
  }
  MetaDataParser.fromURL(url, parent);
  return parent;
}

public void setCanAccessServer(boolean canAccessServer)
{
  m_canAccessServer = canAccessServer;
}

public void setDesignMeta(MetaData designMeta)
{
  // Lets a caller supply metadata so no fetch is made; the content type is not set, so
  // determineContentType will still fetch when it is null.
  m_designMeta = designMeta;
}

/**
 * Display type string such as "Form" or "Deployed Object", derived lazily by determineType when
 * not given.
 */
private String m_type;
/**
 * Subtype code such as "_Page", "_IDL" or "WAR"; null when the type has none.
 */
private String m_subtype;
private String m_name;
/**
 * Slash-separated package path ending in '/', or "" when there is none.
 */
private String m_pkg;
private URL m_url;
/**
 * Content type reported with the design metadata; its basic type and subtype drive type detection.
 */
private String m_contentType;
/**
 * Part list built once by buildPartsList; null until first requested.
 */
private Vector m_parts;
/**
 * True by default; when false, any step that needs the design metadata throws instead of
 * contacting the server.
 */
private boolean m_canAccessServer = true;
/**
 * When true, metadata requests over HTTP add action=gaci, and nested EAR modules inherit the flag.
 */
private boolean m_limitDesignMeta;
/**
 * Cached design metadata, fetched or supplied; reset only by determineContentType.
 */
private MetaData m_designMeta;

}
