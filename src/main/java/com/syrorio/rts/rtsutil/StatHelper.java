package com.syrorio.rts.rtsutil;

import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.StringMisc;

import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Class which provides helper methods to deal with the stat tree objects.
 * Abstract path specifications are handled also (check splitPath)
 * 
 */
public class StatHelper
{
  // statistics element types
  public static final String SESSION = "Session";
  public static final String THREAD = "Thread";
  public static final String EJB_HOME = "EjbHome";
  public static final String EJB2_HOME = "Ejb2Home";
  public static final String OBJECT = "Object";
  public static final String CONNECTION_POOL = "ConnectionPool";
  public static final String SESSIONS = "Sessions";
  public static final String THREADS = "Threads";
  public static final String DATABASES = "Databases";
  public static final String JDBC_CONNECTION_POOLS = "JDBCConnectionPools";
  public static final String CONNECTOR_CONNECTION_POOLS = "ConnectorConnectionPools";
  public static final String EJB = "EJB";
  public static final String EJB2 = "EJB2";
  public static final String EJB_JAR = "EjbJar";
  public static final String EJB2_JAR = "Ejb2Jar";
  public static final String OBJECTS = "Objects";
  public static final String DATABASE = "Database";
  public static final String SERVER = "Server";
  public static final String CLUSTER = "Cluster";

  // Triggers
  public static final String SERVER_TRIGGER = "ServerTrigger";
  public static final String CLUSTER_TRIGGER = "ClusterTrigger";
  public static final String SCHEDULE_TRIGGER = "ScheduleTrigger";
  public static final String DATASRC_TRIGGER = "DataSourceTrigger";
  public static final String INVOKED_TRIGGER = "InvokedTrigger";
  public static final String MAIL_TRIGGER = "MailTrigger";
  public static final String HTTP_TRIGGER = "HTTPTrigger";
  public static final String SERVLET_TRIGGER = "ServletTrigger";
  public static final String TABLE_TRIGGER = "TableTrigger";

  
  // Trigger types
  private static final String[] g_triggerTypes = new String[]
  {
    SERVER_TRIGGER, CLUSTER_TRIGGER, SCHEDULE_TRIGGER, DATASRC_TRIGGER,
    INVOKED_TRIGGER, MAIL_TRIGGER, HTTP_TRIGGER, SERVLET_TRIGGER,TABLE_TRIGGER
  };

  // keys: stat types; values: allowed children of the key
  private static final String[][] g_statParentage = new String[][]
  {
    new String[] { SESSIONS }, new String[] { SESSION },
    new String[] { THREADS }, new String[] { THREAD },
    new String[] { DATABASES }, new String[] { DATABASE },
    new String[] { OBJECTS }, new String[] { OBJECT },
    new String[] { SERVER }, new String[] {
      SESSIONS, THREADS, DATABASES, JDBC_CONNECTION_POOLS, CONNECTOR_CONNECTION_POOLS
    },
    new String[] { DATABASE }, new String[] { EJB, EJB2, OBJECTS },
    new String[] { EJB }, new String[] { EJB_JAR }, new String[] { EJB2 }, new String[] { EJB2_JAR },
    new String[] { EJB_JAR }, new String[] { EJB_HOME },
    new String[] { EJB2_JAR }, new String[] { EJB2_HOME },
    new String[] { CLUSTER }, new String[] { SERVER },
    new String[] { JDBC_CONNECTION_POOLS }, new String[] { CONNECTION_POOL },
    new String[] { CONNECTOR_CONNECTION_POOLS }, new String[] { CONNECTION_POOL }
  };

  // stat types which form the leaves in the stat tree hierarchy
  private static final String[] g_statLeafTypes = new String[]
  {
    SESSION, THREAD, EJB_HOME, EJB2_HOME, OBJECT, 
    CONNECTION_POOL
  };

  // stat types which are containers in the stat tree hierarchy
  private static final String[] g_statContainerTypes = new String[]
  {
    SESSIONS, THREADS, DATABASES, OBJECTS, SERVER, DATABASE, CLUSTER,
    EJB, EJB_JAR, EJB2, EJB2_JAR, JDBC_CONNECTION_POOLS, CONNECTOR_CONNECTION_POOLS
  };

  // all well-known stat types in the stat tree
  private static final String[] g_statWellKnownTypes = new String[]
  {
    SESSIONS, THREADS, DATABASES, OBJECTS, 
    EJB, EJB2, JDBC_CONNECTION_POOLS, CONNECTOR_CONNECTION_POOLS
  };

  // a path relative to the server cannot hold more than 5 levels
  private static final int MAX_SRV_RELATIVE_LEVELS = 5;

  public static int STAT_ELEMENT_ATTR_NAME = 0;
  public static int STAT_ELEMENT_ATTR_TYPE = 1;
  public static int STAT_ELEMENT_ATTR_CONT = 2;

  // item indices for the array which holds the parsed path elements
  // Note: a path element is either a root (Cluster) or branch (Server) or
  // a path relative to the root (branch). 
  public static final int PATH_PART_CLUSTER = 0;
  public static final int PATH_PART_SERVER = 1;
  public static final int PATH_PART_RELATIVE = 2;

  /** 
   * this method looks up all the relevant stat tree element attributes
   * from the specified path
   * @param path the stat tree element path which is in the format
   * [Cluster:][//][cluster_host//[Server:]][//]stat_tree_element_path
   * @return an array with the name, type, and isContainer attributes of 
   * the addressed stat tree element. If the method can't resolve the element then 
   * null is returned.
   */
  public static Object[] getElementFromPath(String path)
  {
    String name = null;
    String type = null;
    Object[] objArr = null;
    URL url = null;

    String[] parts = StatHelper.splitPath(path);
    if (parts != null)
    {
      if (StringMisc.isEmpty(parts[StatHelper.PATH_PART_RELATIVE]))
      {
        // element is a branch or root
        if (StringMisc.isEmpty(parts[StatHelper.PATH_PART_SERVER]))
        {
          url = AgoURLHelper.getUrlFromSpec(parts[StatHelper.PATH_PART_CLUSTER]);
          name = parts[StatHelper.PATH_PART_CLUSTER];
          type = StatHelper.CLUSTER;
        }
        else
        {
          url = AgoURLHelper.getUrlFromSpec(parts[StatHelper.PATH_PART_SERVER]);
          name = parts[StatHelper.PATH_PART_SERVER];
          type = StatHelper.SERVER;
        }
        objArr = new Object[3];
        objArr[STAT_ELEMENT_ATTR_NAME] = name;
        objArr[STAT_ELEMENT_ATTR_TYPE] = type;
        objArr[STAT_ELEMENT_ATTR_CONT] = new Boolean(true);
      }
      else
      {
        // element is rooted - check relative path
        objArr = getElementFromServerRelativePath(parts[StatHelper.PATH_PART_RELATIVE]);
      }
    }
    return objArr;
  }

  private static Object[] getElementFromServerRelativePath(String path)
  {
    boolean bOK = true;
    boolean bIsContainer = false;
    String[] childTypes = null;
    String name = null;
    String type = StatHelper.SERVER;
    Object[] objArr = null;

    StringTokenizer st = new StringTokenizer(path, "/");
    int len = st.countTokens();
    if (len > 0 && len <= MAX_SRV_RELATIVE_LEVELS)
    {
      String[] parts = new String[len];
      for (int i=0; i<len; i++)
        parts[i] = st.nextToken();
      for (int i=1; i<=MAX_SRV_RELATIVE_LEVELS && i<=parts.length && bOK; i++)
      {
        switch (i)
        {
          case 1:
          case 3:
            // current-type/name
            // validate the name
            childTypes = StatHelper.lookupChildTypes(type);
            bOK = childTypes != null && Misc.contains(childTypes, parts[i-1]);
            name = bOK ? parts[i-1] : null;
            type = bOK ? parts[i-1] : null;
            break;
          case 2:
          case 4:
          case 5:
            // current-type defaults/name
            // determine the type
            childTypes = StatHelper.lookupChildTypes(type);
            bOK = childTypes != null && childTypes.length == 1;
            name = bOK ? parts[i-1] : null;
            type = bOK ? childTypes[0] : null;
            break;
        }
        bIsContainer = bOK && !Misc.contains(g_statLeafTypes, type);
      }
      if (bOK)
      {
        objArr = new Object[3];
        objArr[STAT_ELEMENT_ATTR_NAME] = name;
        objArr[STAT_ELEMENT_ATTR_TYPE] = type;
        objArr[STAT_ELEMENT_ATTR_CONT] = new Boolean(bIsContainer);
      }
      return objArr;
    }
    else
      return objArr;
  }

  public static String[] getTriggerTypes() {
    return g_triggerTypes;
  }

  /**
   * looks up if the specified stat tree type can hold other stat types
   * @return true if the specified type is a container otherwise false
   */
  public static boolean isContainer(String type)
  {
    return Misc.contains(g_statContainerTypes, type);
  }

  /**
   * Looks up if the specified stat tree type is a well-known type
   * @return true if the specified type is known otherwise false
   */
  public static boolean isWellKnownType(String type)
  {
    return Misc.contains(g_statWellKnownTypes, type);
  }

  /**
   * Looks up the children of the specified array parent type
   * @return an array with all possible child types the parent type holds 
   * otherwise null
   */
  public static String[] lookupChildTypes(String parentType)
  {
    String[] value = null;
    if (parentType != null)
    {
      for (int i=0; i<g_statParentage.length; i+=2)
      {
        if (parentType.equals(g_statParentage[i][0]))
        {
          value = g_statParentage[i+1];
          break;
        }
      }
    }
    return value;
  }

  /**
   * Splits up a stat tree element path into parts. The parts are the Cluster part,
   * the Server part, and the rest of the path (relative to the Server).
   * @param path the path to be split
   * @return a String array of all the parts. If a part is missing its array element
   * is set to an empty string. If path is null or does not start with "/" then
   * null is returned.
   */
  public static String[] splitPath(String path)
  {
    String clusterProtocol = "", clusterHost = "";
    String serverProtocol = "", serverHost = "";
    String element = "";

    if (path == null || !path.startsWith("/")) return null;

    // parse out URL elements
    Vector tokenVector = new Vector();

    boolean inToken = false;
    char[] charArray = path.toCharArray();
    StringBuffer sb = new StringBuffer();
    for (int ii=0; ii < charArray.length; ++ii)
    {
      if (charArray[ii] == '/')
      {
        if (inToken)
        {
          tokenVector.add(sb.toString());
          sb = new StringBuffer();
          inToken = false;
        }
      }
      else
      {
        inToken = true;
        sb.append(charArray[ii]);
      }
    }
    // leftover token?
    if (sb.length() > 0)
      tokenVector.add(sb.toString());
    String[] tokenArray = new String[tokenVector.size()];
    tokenVector.toArray(tokenArray);

    int ii = 0;
    if (!path.startsWith("//"))
    {
      if (tokenArray.length > ii && tokenArray[ii].endsWith(":"))
        clusterProtocol = tokenArray[ii++];
      if (tokenArray.length > ii)
        clusterHost = tokenArray[ii++];
    }
    if (tokenArray.length > ii && tokenArray[ii].endsWith(":"))
      serverProtocol = tokenArray[ii++];
    if (tokenArray.length > ii)
      serverHost = tokenArray[ii++];

    // add leftovers into element
    if (tokenArray.length > ii)
    {
      sb = new StringBuffer(tokenArray[ii++]);
      while (ii < tokenArray.length)
      {
        sb.append("/");
        sb.append(tokenArray[ii++]);
      }
      element = sb.toString();
    }

    String[] rv = new String[3];
    rv[0] = StringMisc.isEmpty(clusterProtocol) ?
            clusterHost :
            clusterProtocol + "//" + clusterHost;
    rv[1] = StringMisc.isEmpty(serverProtocol) ?
            serverHost :
            serverProtocol + "//" + serverHost;
    rv[2] = element;
    return rv;
  }
}
