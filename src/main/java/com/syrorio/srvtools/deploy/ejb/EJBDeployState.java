package com.syrorio.srvtools.deploy.ejb;

import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.UUID;
import com.syrorio.srvtools.deploy.AgoDeploymentException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class EJBDeployState implements EJBDDConstants {

    //Indexes used to store the public methods 0-7
    public final static int C_LOCAL_CREATE_METHODS   = 0;
    public final static int C_LOCAL_BUSINESS_METHODS = 1;
    public final static int C_REMOTE_CREATE_METHODS  = 2;
    public final static int C_REMOTE_BUSINESS_METHODS= 3;
    public final static int C_LOCAL_FINDER_METHODS = 4;
    public final static int C_LOCAL_HOME_METHODS   = 5;
    public final static int C_REMOTE_FINDER_METHODS= 6;
    public final static int C_REMOTE_HOME_METHODS  = 7;
    /**
     * Equal to C_EJBSELECT_METHODS, so loops bounded by it cover indexes 0 to 7 only and skip the
     * container-only kinds.
     */
    public final static int C_PUBLIC_METHODS_MAX   = 8;

    //Other Private methods used by the App Server to run the ejb
    public final static int C_EJBSELECT_METHODS = 8;  // cmp2.0 ejbSelect
    public final static int C_EJBCREATE_METHODS = 9;  // ejbCreate
    public final static int C_CMP_METHODS       = 10; // set/get methmods for CMP fields
    public final static int C_CMR_METHODS       = 11; // set/get methods for CMR fields
    public final static int C_METHODS_MAX       = 12;

    //Remove methods this dont go in the methods array
    public final static int C_HOME_REMOVE_HANDLE   = 0;
    public final static int C_LOCAL_REMOVE_PK      = 1;
    public final static int C_REMOTE_REMOVE_PK     = 2;
    public final static int C_LOCAL_COMPONENT_REMOVE = 3;
    public final static int C_REMOTE_COMPONENT_REMOVE = 4;
    public final static int C_MAX_REMOVE           = 5;

    // bean lifecycle methods, not included in the methods array
    public final static int C_LC_EJBLOAD = 0;
    public final static int C_LC_EJBSTORE = 1;
    public final static int C_LC_EJBREMOVE = 2;
    public final static int C_LC_SETCONTEXT = 3;
    public final static int C_LC_UNSETCONTEXT = 4;
    public final static int C_MAX_LC_METHODS = 5; // max lifecycle methods

    // reserved ids; generated SQL ids start at RESERVED_ID_START
    public final static int RESERVED_CREATE   = 0;
    public final static int RESERVED_LOAD     = 1;
    public final static int RESERVED_STORE    = 2;
    public final static int RESERVED_FIND_BY_PRIMARYKEY = 3;
    /**
     * SQL ids below this are left for reserved statements, and assignSQLIds starts counting here.
     */
    public final static int RESERVED_ID_START = 5;

    // SQL statement ids
    public final static int C_SQL_EJBCREATE    = 0;
    public final static int C_SQL_EJBREMOVE    = 1;
    public final static int C_SQL_EJBLOAD      = 2;
    public final static int C_SQL_EJBSTORE     = 3;
    public final static int C_SQL_MAX          = 4;

    private String[] m_sqls;

    /**
     * One map per method kind, indexed by the C_* method constants. A slot stays null until the
     * first method of that kind is added, so readers check for null first.
     */
    private HashMap[] m_methodsList = new HashMap[C_METHODS_MAX];

    private MethodInfo[] m_lcMethods; // store lifecycle methods

    /**
     * -1 means method ids have not been assigned yet.
     */
    private int m_methodCount = -1;

    //fields
    private final String        m_ejbName;
    private final String        m_displayName; //ejb-jar's displayname used in log msg
    private String              m_remoteJNDIName;
    private String              m_localJNDIName;
    private MetaData            m_metadata;
    private MetaData            m_persistMeta;
    private EJBMethodInfo[]     m_removes;
    private final boolean             m_cmp1x;
    //index of the primary key field generated as a UUID, -1 if none
    private int m_uuidPKID = -1;
    private ArrayList m_autoIncFields;
    private String m_pkClassDD;

    private boolean m_storeTrueByteArray = false;

    // Set of read-only fields in a CMP bean
    private HashSet m_readonly;

    EJBDeployState(String beanName, MetaData metaData, String displayName) {
        m_ejbName = beanName;
        m_displayName = displayName;
        m_metadata = metaData;
        m_removes = new EJBMethodInfo[C_MAX_REMOVE];
		// m_metadata must be assigned before this, since getCMPVersion reads it. The result is
		// cached, so later changes to EJBCmpVersion do not affect isCMPVersion1x.
		m_cmp1x = "1.x".equals(getCMPVersion()); // cache this value
        // A remote home UUID is stored only for beans that are not message-driven and have a
        // remote home. Each construction generates a fresh one.
        if ((!isMessageDrivenBean()) && (getRemoteHomeInterface() != null)) {
            generateRemoteHomeUUID();
        }
    }

    private void addMethod(int type, MethodInfo info) {
        String name = info.getMethodName();
        addMethod(type, info, name);
    }

    /**
     * Each map is keyed by name. The first method with a name is stored bare. A second one with
     * the same name replaces it with an ArrayList holding both, and later ones are appended. Every
     * reader must therefore handle both shapes. For example, create() then create(String) leaves
     * an ArrayList of two under "create".
     */
    private void addMethod(int type, MethodInfo info, String name){
        HashMap map = m_methodsList[type];
        if (map == null) {
            map = new HashMap();
            m_methodsList[type] = map;
        }
        Object obj = map.get(name);
        if (obj == null) {
            map.put(name, info);
            return;
        }
        ArrayList list = null;
        if (obj instanceof MethodInfo) {
            list = new ArrayList();
            list.add(obj);
            map.put(name, list);
        } else {
            list = (ArrayList)obj;
        }
        list.add(info);
        return;
    }

    //Called by the metadata manager when it finds a read-only CMP field
    void addReadOnlyField(String str) {
        if (m_readonly == null) {
            m_readonly = new HashSet();
        }
        m_readonly.add(str);
    }

    /**
     * A null and a zero-length array count as equal. Two non-null arrays are compared by
     * Misc.equals.
     */
    private boolean arrayEquals(String[] first, String[] second) {

        if(first == null){
            if(second == null){
                return true;
            }else{
                if(second.length == 0) return true;
            }
        }else if(second == null){
            if(first.length == 0) return true;
        }else{
            return Misc.equals(first, second);
        }
        return false;
    }

    /**
     * Ids are handed out in HashMap iteration order, so within one kind they are unique and
     * consecutive but follow no declaration order. Entries are cast to EJBMethodInfo, so
     * everything stored in a public map must be one.
     */
    private int assignIdForOneType(int type, int methodId){
        HashMap map = m_methodsList[type];
        if (map == null) {
            return methodId;
        }
        Iterator iter = map.values().iterator();
        while(iter.hasNext()){
            Object obj = iter.next();
            if (obj instanceof MethodInfo) {
                ((EJBMethodInfo)obj).setMethodId(methodId++);
                continue;
            }
            ArrayList list = (ArrayList)obj;
            for (int i=0; i<list.size(); i++) {
                 ((EJBMethodInfo)list.get(i)).setMethodId(methodId++);
            }
        }
        return methodId;
    }

    /**
     * Method ids and SQL ids are independent counters. getMethodCount is only meaningful after
     * this call.
     */
    public void assignIds() {
        assignMethodIds();
        assignSQLIds();
    }


    /** assign unique numbers to methods to be used for method invocation later.
        The remove methods are numbered first, then the public methods.
    */

    private void assignMethodIds() {
        // Remove methods are numbered before the public ones. For example, with only the home
        // remove(Handle) and the remote component remove set, they get 0 and 1, and the public
        // methods continue from 2. The final count goes into m_methodCount.
        int methodId = 0;

        for(int i=0; i < EJBDeployState.C_MAX_REMOVE; i++){
            EJBMethodInfo info = m_removes[i];
            if(info != null){
                info.setMethodId(methodId++);
            }
        }

        for(int i=0; i < EJBDeployState.C_PUBLIC_METHODS_MAX; i++){
            methodId = assignIdForOneType(i, methodId);
        }
        m_methodCount = methodId;
    }

    private int assignSQLIdForOneType(int type, int sqlId){
        HashMap map = m_methodsList[type];
        if (map == null) {
            return sqlId;
        }
        Iterator iter = map.values().iterator();
        while(iter.hasNext()){
            Object obj = iter.next();
            if (obj instanceof MethodInfo) {
                 ((QueryMethodInfo)obj).setSQLID(sqlId++);
                continue;
            }
            ArrayList list = (ArrayList)obj;
            for (int i=0; i<list.size(); i++) {
                 ((QueryMethodInfo)list.get(i)).setSQLID(sqlId++);
            }
        }
        return sqlId;
    }


    /** assign unique numbers to finder or select sql statements.
    */

    private void assignSQLIds(){
        // Generated SQL ids start above the reserved ones. Local finders are numbered first, then
        // remote finders, then ejbSelect methods. For example, two local finders get 5 and 6, one
        // remote finder gets 7, and the first select gets 8. A finder declared on both homes gets
        // a separate id in each.
        int SQLId = RESERVED_ID_START;

        SQLId = assignSQLIdForOneType(C_LOCAL_FINDER_METHODS, SQLId);
        SQLId = assignSQLIdForOneType(C_REMOTE_FINDER_METHODS, SQLId);
        SQLId = assignSQLIdForOneType(C_EJBSELECT_METHODS, SQLId);
    }

    //Return true if the getter has been marked as read-only
    boolean cmpFieldIsReadOnly(String fieldName) {
        if ((m_readonly != null) && (m_readonly.contains(fieldName))) {
            return true;
        }
        return false;
    }

    /**
     * Converts a generic type of transaction attribute to an integer
     * which the Application Server defines.
     *
     * @param attr type of transaction attribute as a String.
     * @return a corresponding integer for the Application Server's
     * internal use.
     */
    public static int convertTransactionAttribute(String attr) {

        // null maps to 7, and any unrecognised string maps to 0, including a name in different
        // letter case. The six named attributes map to 1 through 6.
        if (attr == null) {
            return (7);
        } else if ("NotSupported".equals(attr)) {
            return (1);
        } else if ("Supports".equals(attr)) {
            return (2);
        } else if ("Required".equals(attr)) {
            return (3);
        } else if ("RequiresNew".equals(attr)) {
            return (4);
        } else if ("Mandatory".equals(attr)) {
            return (5);
        } else if ("Never".equals(attr)) {
            return (6);
        }
        return (0);
    }

    void dump(){
        m_metadata.DEBUGDump();
    }

    void dumpMethodsList(int type) {
        Collection col = getMethods(type);
        if (col == null) {
            return;
        }
        Iterator iter = col.iterator();
        while (iter.hasNext()) {
            Object obj = iter.next();
            if (obj instanceof MethodInfo) {
                ((MethodInfo)obj).dump();
                continue;
            }
            ArrayList list = (ArrayList)obj;
            int size = list.size();
            for (int i=0; i<size; i++) {
                ((MethodInfo)list.get(i)).dump();
            }
        }
    }

    /**
     * setProperty stores the UUID object itself, not a string form.
     */
    private void generateRemoteHomeUUID(){
        UUID uuid = UUID.generate();
        m_metadata.setProperty("EJBHomeUUID", uuid);
    }

    public ArrayList getAutoIncField() {
        return m_autoIncFields;
    }

    public String getBeanClassName(){
        return m_metadata.getStringValue("EJBBeanClass", null);
    }

    public String getBeanName(){
        return m_ejbName;
    }

    public int getBeanType() {
        return m_metadata.getIntValue("EJBBeanType", -1);
    }

    // get cmp field method return type, null if can't find this method.
    // Used to determine if this method should be mapped to another type of
    // database column.
    String getCMPReturnType(String fieldName) {
        if (m_methodsList[C_CMP_METHODS] == null) {
            return null;
        }
        CMPMethodInfo cmpMethod = (CMPMethodInfo)
                       m_methodsList[C_CMP_METHODS].get(fieldName);
        if (cmpMethod == null) {
            return null;
        }
        return cmpMethod.getReturnType();
    }

    public String getCMPVersion() {
        return m_metadata.getStringValue("EJBCmpVersion", null);
    }

    /**
     * @return the original primary key class name from the descriptor
     * if it was replaced by resetPrimaryKeyClass, otherwise the current one.
     */
    String getDDPrimaryKeyClassName() {
        if (m_pkClassDD != null) {
            return m_pkClassDD;
        }
        return getPrimaryKeyClassName();
    }


    EJBCreateMethodInfo getEJBCreateMethodInfo(EJBMethodInfo createInfo)
                                            throws AgoDeploymentException {
        // Drops the first letter of the home create name and prefixes "ejbC", so "createWithName"
        // becomes "ejbCreateWithName". The parameter type lists must also be identical for the
        // lookup to succeed.
        String ejbCreateMethodName = "ejbC"+createInfo.getMethodName().substring(1);
        String[] parameterTypes = createInfo.getParameterTypeList();

        EJBCreateMethodInfo info = (EJBCreateMethodInfo)locateMethod(
                        m_methodsList[C_EJBCREATE_METHODS],
                        ejbCreateMethodName, parameterTypes);
        if (info == null) {
            DeployEJBUtil.throwDeploymentEx(EJBResources.METHOD_MISMATCH_ERR, ejbCreateMethodName,
                                "ejbCreate", m_displayName);
        }
        return info;
    }

    public String getEJBName() {
        return m_ejbName;
    }

    //Get the findByPrimaryKey method with given PK type name
    private QueryMethodInfo getFindByPKMethod(int type, String pktype) {
        HashMap map = m_methodsList[type];
        if (map == null) {
            return null;
        }
        String name = "findByPrimaryKey";
        Object obj = map.get(name);
        // A lone findByPrimaryKey is returned without comparing its parameter type to pktype. Only
        // overloads are checked for a single parameter equal to pktype.
        if (obj instanceof QueryMethodInfo) {
            return (QueryMethodInfo)obj;
        }
        ArrayList list = (ArrayList)obj;
        int size = list.size();
        for (int i=0; i<size; i++) {
            QueryMethodInfo f = (QueryMethodInfo)list.get(i);
            String[] types = f.getParameterTypeList();
            if ((types.length == 1) && pktype.equals(types[0])) {
                return f;
            }
        }
        return null;
    }

    //Get the findByPrimaryKey method with given PK type name
    QueryMethodInfo getFindByPKMethod(String pktype) {
        //First check remote home
        QueryMethodInfo info = getFindByPKMethod(C_REMOTE_FINDER_METHODS, pktype);
        // The remote home takes precedence when both homes define a matching finder.
        if (info != null) {
            return info;
        }
        //Then check local home
        return getFindByPKMethod(C_LOCAL_FINDER_METHODS, pktype);
    }

    //Return lifecycle methods like EntityBean.ejbLoad()
    MethodInfo getLifeCycleMethod(int type) {
        // m_lcMethods is null until a resolve*BeanMethods call allocates it. A slot is null when
        // the bean lacks that method. type must be a C_LC_* index.
        return m_lcMethods[type];
    }

    public String getLocalHomeInterface(){
        return m_metadata.getStringValue("EJBLocalHomeInterfaceClass", null);
    }

    //Full class name of local component interface
    public String getLocalInterface() {
        return m_metadata.getStringValue("EJBLocalComponentInterfaceClass", null);
    }

    public String getLocalJNDIName(){
        return m_localJNDIName;
    }

    /**
     * The result holds every finder of the larger map. It adds a finder of the smaller map only
     * when no same-named finder in the larger map is equal to it by QueryMethodInfo.equals, so a
     * finder declared on both homes appears once. With one map present, that map is flattened as
     * is; with neither, null is returned.
     */
    public Collection getMergedFinerMethods(){
        HashMap remote = m_methodsList[C_REMOTE_FINDER_METHODS];
        HashMap local = m_methodsList[C_LOCAL_FINDER_METHODS];

        if((remote == null) && (local == null)){
            return null;
        }else if(remote == null){
            return (methodsMapToList(local));
        }else if(local == null){
            return (methodsMapToList(remote));
        }else{

            HashMap big = null;
            HashMap small = null;

            // Create Iterator for the Small HashMap
            Iterator iter = null;
            // On equal sizes the local map is treated as the larger one.
            if(remote.size() > local.size()){
                big = remote;
                small = local;
                iter = small.values().iterator();
            }else{
                big = local;
                small = remote;
                iter = small.values().iterator();
            }
            //put together all the unique elements from remote and local
            ArrayList methodList = methodsMapToList(big);
            iter = methodsMapToList(small).iterator();
            while (iter.hasNext()) {
                QueryMethodInfo info = (QueryMethodInfo)iter.next();
                Object obj = big.get(info.getMethodName());
                if (obj == null) {
                    methodList.add(info);
                    continue;
                }
                if (obj instanceof QueryMethodInfo) {
                    if (!info.equals((QueryMethodInfo)obj)) {
                        methodList.add(info);
                    }
                    continue;
                }
                ArrayList list = (ArrayList)obj;
                boolean add = true;
                for (int i=0; i<list.size(); i++) {
                    if (info.equals((QueryMethodInfo)list.get(i))) {
                        add = false;
                        break;
                    }
                }
                if (add) {
                    methodList.add(info);
                }
            }
            return methodList;
        }
    }

    public int getMethodCount() {
        return m_methodCount;
    }

    //Return an arraylist of method infos corresponding to the given type
    //return null if no methods found
    ArrayList getMethodList(int type){
        // Flattens single entries and overload lists into one list. Returns null if that kind was
        // never populated.
        Collection col = getMethods(type);
        if (col == null) {
            return null;
        }
        ArrayList list = new ArrayList();
        Iterator iter = col.iterator();
        while (iter.hasNext()) {
            Object obj = iter.next();
            if (obj instanceof MethodInfo) {
                list.add(obj);
                continue;
            }
            ArrayList listObj = (ArrayList)obj;
            for (int i=0; i<listObj.size(); i++) {
                list.add(listObj.get(i));
            }
        }
        return list;
    }

    /* Return all method infos with the given type. This call will be used by
       the bean class generator which does not need to distinguish the methods
       from different share interfaces ie: LocalHome, RemoteHome, etc.
    */
    Collection getMethods(int type){
        // Returns the live values view, which mixes single infos with ArrayLists of overloads.
        HashMap map = m_methodsList[type];
        if (map == null) {
            return null;
        }
        return map.values();
    }

    public String getPrimaryKeyClassName(){
        return m_metadata.getStringValue("EJBPrimaryKeyClass", null);
    }

    //Get column indexes for primary key fields
    public int[] getPrimaryKeyLocations(){
        MetaData mdTable = getTableMetaData();
        return mdTable.getIntArrayValue("EJBPKeyColumns");
    }

    /**
     * Returns null rather than an empty list when no public method has this name. Remove methods
     * are not searched here.
     */
    public ArrayList getPublicMethodInfoListByName(String methodName){
        ArrayList methodList = new ArrayList();

        //Only the public methods are searched; C_PUBLIC_METHODS_MAX does not
        //include C_EJBSELECT_METHODS
        for(int i=0; i < EJBDeployState.C_PUBLIC_METHODS_MAX; i++){
            HashMap map = m_methodsList[i];
            if(map == null){
                continue;
            }
            Object mObj = map.get(methodName);
            if(mObj == null){
                continue;
            }
            if(mObj instanceof EJBMethodInfo){
                methodList.add(mObj);
            }else{
                methodList.addAll((ArrayList)mObj);
            }
        }
        if(methodList.size() == 0){
            return null;
        }
        return methodList;
    }

    //Get method infos based on the interface only.
    List getPublicMethodInfos(String intf) {
        // Always returns a list, possibly empty. Matching remove methods follow the public ones.
        ArrayList methodInfos = new ArrayList();
        for (int i=0; i<EJBDeployState.C_PUBLIC_METHODS_MAX; i++) {
            HashMap map = m_methodsList[i];
            if (map == null) {
                continue;
            }
            Iterator iter = map.values().iterator();
            while (iter.hasNext()) {
                Object obj = iter.next();
                if (obj instanceof EJBMethodInfo) {
                    if(((EJBMethodInfo)obj).match(intf)){
                        methodInfos.add(obj);
                    }
                    continue;
                }
                ArrayList list = (ArrayList)obj;
                for (int j=0; j<list.size(); j++) {
                    EJBMethodInfo minfo = (EJBMethodInfo)list.get(j);
                    if (minfo.match(intf)) {
                        methodInfos.add(minfo);
                    }
                }
            }
        }

        for(int i=0; i < EJBDeployState.C_MAX_REMOVE; i++){
            /**
             * Unset entries of the remove method array are null.
             */
            EJBMethodInfo info = m_removes[i];
            if(info != null){
                if(info.match(intf)){
                    methodInfos.add(info);
                }
            }
        }
        return methodInfos;
    }

    //Get method infos based on the methodname, parameters & the interface.
    List getPublicMethodInfos(String methodName, String[] params, String intf){
        ArrayList methodInfos = new ArrayList();

        for(int i=0; i < EJBDeployState.C_PUBLIC_METHODS_MAX; i++){
            HashMap map = m_methodsList[i];
            if(map == null){
                continue;
            }
            Object mObj = map.get(methodName);
            if(mObj == null){
                continue;
            }
            if(mObj instanceof EJBMethodInfo){
                if(((EJBMethodInfo)mObj).match(methodName, params, intf)){
                    methodInfos.add(mObj);
                }
            }else{
                ArrayList list = (ArrayList)mObj;
                for(int j=0; j < list.size(); j++){
                    EJBMethodInfo minfo = (EJBMethodInfo)list.get(j);
                    if(minfo.match(methodName, params, intf)){
                        methodInfos.add(minfo);
                    }
                }
            }
        }
        for(int i=0; i < EJBDeployState.C_MAX_REMOVE; i++){
            /**
             * Unset entries of the remove method array are null.
             */
            EJBMethodInfo info = m_removes[i];
            if(info != null){
                if(info.match(methodName, params, intf)){
                    methodInfos.add(info);
                }
            }
        }
        return methodInfos;
    }

    //Return the Query11MethodInfo of a findByXXXX method of an EJB 1.0
    //and 1.1 entity bean, built from the matching query in queryList.
    private Query11MethodInfo getQuery11MethodInfo(Method method,
                                    ArrayList queryList)
                                      throws AgoDeploymentException{
        // Bean-managed beans and findByPrimaryKey get an info without a query. Every other finder
        // needs a query with the same name and parameters, or error 19 is raised.
        if (isContainerManaged() == false) {
            return new Query11MethodInfo(method, null, null);
        }
        MethodInfo tmpinfo = new MethodInfo(method);
        Query11Info queryInfo;
        String methodName = tmpinfo.getMethodName();
        if(methodName.equals("findByPrimaryKey")){
            return new Query11MethodInfo(method, null);
        }

        //Get the query for this particular finder method
        if (queryList != null) {
            for(int j=0; j < queryList.size(); j++){
                queryInfo = (Query11Info)queryList.get(j);
                if(methodName.equals(queryInfo.getMethodName())){
                    String[] queryParams = queryInfo.getParameterTypeList();
                    String[] methParams = tmpinfo.getParameterTypeList();
                    // arrayEquals lets a null parameter list on one side match an empty one on the
                    // other.
                    if(arrayEquals(queryParams, methParams)){
                        if (queryInfo.usesEJBQL()) {
                            return new Query11MethodInfo(method,
                                        queryInfo.getEJBQL());
                        }
                        return new Query11MethodInfo(method,
                                    queryInfo.getWhereClause(),
                                    queryInfo.getParamOrders());
                    }
                }
            }
        }
        //Methods found nothing, throw exception.
        DeployEJBUtil.throwDeploymentEx(EJBResources.NO_QUERY_ERR, methodName, null, m_displayName);
        return null;
    }

    private QueryMethodInfo getQueryMethodInfo(Method method,
                                    ArrayList queryList)
                                      throws AgoDeploymentException{
        // Bean-managed beans and findByPrimaryKey need no query. They get an info without EJBQL
        // and are never checked against queryList.
        if (isContainerManaged() == false) {
            return new QueryMethodInfo(method, false, null);
        }
        MethodInfo tmpinfo = new MethodInfo(method);
        QueryInfo queryInfo;
        ArrayList resultList = new ArrayList();

        String methodName = tmpinfo.getMethodName();
        if(methodName.equals("findByPrimaryKey")){
            return new QueryMethodInfo(method, false, null);
        }
        if (queryList == null) {
            /**
             * There should be at least one query for every find method.
             */
            DeployEJBUtil.throwDeploymentEx(EJBResources.NO_QUERY_ERR, methodName, null, m_displayName);
        }

        //Get EJBQL String for this particular finder method
        for(int j=0; j < queryList.size(); j++){
            queryInfo = (QueryInfo)queryList.get(j);
            //Store all the matching methods, then deal with them later
            if(methodName.equals(queryInfo.getMethodName())){
                String[] queryParams = queryInfo.getParameterTypeList();
                String[] methParams = tmpinfo.getParameterTypeList();
                if(Misc.equals(queryParams, methParams)){
                    resultList.add(queryInfo);
                }
            }
        }

        QueryInfo resultInfo = null;
        int matches = resultList.size();
        if(matches != 0){
            // When several queries match the name and parameters, the first one whose method
            // interface is 0 wins. If none has 0, nothing is chosen and error 19 is raised.
            if(matches != 1){
                /**
                 * Several queries match; take the first one whose method
                 * interface is 0.
                 */
                for(int i=0; i < matches; i++){
                    int intf = ((QueryInfo)resultList.get(i)).getMethodIntf();
                    if(intf == 0){
                        resultInfo = (QueryInfo)resultList.get(i);
                        break;
                    }
                }
            }else{
                resultInfo = (QueryInfo)resultList.get(0);
            }
        }
        if(resultInfo == null){
            /* Methods found nothing, display error*/
            DeployEJBUtil.throwDeploymentEx(EJBResources.NO_QUERY_ERR, methodName, null, m_displayName);
        }

        return new QueryMethodInfo(method, resultInfo.getLocal(),
                                   resultInfo.getEJBQL());
    }

    public String getRemoteHomeInterface(){
        return m_metadata.getStringValue("EJBRemoteHomeInterfaceClass", null);
    }

    //Full class name of remote component interface
    public String getRemoteInterface(){
        return m_metadata.getStringValue("EJBRemoteComponentInterfaceClass", null);
    }

    /**
     * Get the cached jndi name for remote home if previously set.
     */
    public String getRemoteJNDIName(){
        return m_remoteJNDIName;
    }

    public EJBMethodInfo getRemoveMethod(int methodType) {
        // methodType is a C_*REMOVE index. The result is null if that remove was not declared.
        return m_removes[methodType];
    }

    //Get the remove method matching the given name and parameters.
    public EJBMethodInfo getRemoveMethodInfoByNameParams(String strName,
                                            String[] strsParams) {
        for(int i=0; i < EJBDeployState.C_MAX_REMOVE; i++){
            EJBMethodInfo info = m_removes[i];
            if(info != null){
                if(info.match(strName, strsParams)){
                    return info;
                }
            }
        }
        return null;
    }

    public String getSQLHandlerClassName() {
        MetaData md = m_persistMeta;
        // Walks from the persistence metadata up through its parents, and the nearest
        // EJBSQLHandler wins. Returns null if no persistence metadata was set.
        while (md != null) {
            String name = md.getStringValue("EJBSQLHandler", null);
            if (name != null) {
                return name;
            }
            md = md.getParentMetaData();
        }
        return null;
    }

    //Return an instance of MetaData inside the <persistence> tag
    public MetaData getTableMetaData(){
        // Requires setBeanPersistenceInfo to have been called first.
        return m_persistMeta.findChild("TABLE", null, null, false);
    }

    //Return the SQL statement the user specified to over-ride the
    //generated one for the given operation, or null.
    String getUserDefinedSQL(int sqlType) {
        // null until an SQL is stored by type; an unset slot also gives null.
        if (m_sqls == null) {
            return null;
        }
        return m_sqls[sqlType];
    }


    public boolean isCMPVersion1x() {
        return m_cmp1x;
    }

    //Return if this entity bean is container managed.
    boolean isContainerManaged() {
        return m_metadata.getBooleanValue("ContainerManaged", false);
    }

    public boolean isMessageDrivenBean(){
        return (getBeanType() == 2);
    }

    public boolean isStateful() {
        int type = m_metadata.getIntValue("EJBSessionType", -1);
        return(type == 1);
    }

    //Return if lazy bean loading is enabled
    boolean lazyBeanLoad(){
        return m_metadata.getBooleanValue("EJBLazyBeanLoad", false);
    }

    /**
     * Matches through MethodInfo.match(Method), so overloads are told apart by the reflected
     * signature.
     */
    MethodInfo locateMethod(int type, Method method) {
        HashMap map = m_methodsList[type];
        if (map == null) {
            return null;
        }
        String methodName = method.getName();
        Object obj = map.get(methodName);
        if (obj == null) {
            return null;
        }
        if (obj instanceof MethodInfo) {
            if (((MethodInfo)obj).match(method)) {
                return (MethodInfo)obj;
            }
            return null;
        }
        ArrayList list = (ArrayList)obj;
        for (int i=0; i<list.size(); i++) {
            MethodInfo info = (MethodInfo)list.get(i);
            if (info.match(method)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Parameter types are compared as whole arrays with Misc.equals. They must be in the same form
     * that getParameterTypeList returns.
     */
    private EJBMethodInfo locateMethod(HashMap list, String methodName, String[] params){
        // no methods of this type were registered
        if (list == null) {
            return null;
        }
        Object obj = list.get(methodName);
        if(obj != null){
            EJBMethodInfo info;
            if(obj instanceof EJBMethodInfo){
                info = (EJBMethodInfo)obj;
                if(Misc.equals(info.getParameterTypeList(), params)){
                    return info;
                }
            }else{
                ArrayList mList = (ArrayList)obj;
                for(int j = 0; j < mList.size(); j++){
                    info = (EJBMethodInfo)mList.get(j);
                    if(Misc.equals(info.getParameterTypeList(), params)){
                        return info;
                    }
                }
            }
        }
        return null;
    }

    //Convert a hashmap of query infos (entries are a single info
    //or an ArrayList) into an ArrayList of QueryInfo only.
    private ArrayList methodsMapToList(HashMap map){
        ArrayList methodList = new ArrayList();
        Iterator iter = map.values().iterator();
        while (iter.hasNext()) {
            Object obj = iter.next();
            if (obj instanceof QueryMethodInfo) {
                methodList.add(obj);
                continue;
            }
            ArrayList listObj = (ArrayList)obj;
            for (int i=0; i<listObj.size(); i++) {
                methodList.add(listObj.get(i));
            }
        }
        return methodList;
    }

    /**
     * Substitutes a new primary key class name into the metadata,
     * remembering the original name from the descriptor.
     */
    void resetPrimaryKeyClass(String newName) {
        // Remember the original name
        m_pkClassDD = m_metadata.getStringValue("EJBPrimaryKeyClass", null);
        // The value current at the time of the call is kept as the original. After two calls,
        // getDDPrimaryKeyClassName returns the first replacement, not the descriptor's name.
        m_metadata.setValue("EJBPrimaryKeyClass", newName);
    }

    /**
     * resolve methods specific to only EntityBean because
     * only Entity Bean class needs these methods.
     */
    public void resolve11BeanMethods(Method[] methodArray,
                                   HashMap cmpFields, Field[] fields)
                        throws AgoDeploymentException {

        // Allocated once and kept, so a second resolve call overwrites slots rather than clearing
        // them.
        if (m_lcMethods == null) {
            m_lcMethods = new MethodInfo[C_MAX_LC_METHODS];
        }

        int length = methodArray.length;
        for ( int j=0; j< length; j++) {

            Method thisMethod = methodArray[j];
            // These are prefix matches, so any method starting with one of these names fills that
            // slot, and a later one with the same prefix replaces it. "ejbPostCreate" does not
            // start with "ejbCreate", so it reaches the last branch and is paired in the second
            // pass.
            String methodName = thisMethod.getName();
            //entity bean specific methods
            if (methodName.startsWith ("ejbLoad")) {
                m_lcMethods[C_LC_EJBLOAD] = new MethodInfo(thisMethod);
            } else if (methodName.startsWith ("ejbStore")) {
                m_lcMethods[C_LC_EJBSTORE] = new MethodInfo(thisMethod);
            } else if (methodName.startsWith ("ejbRemove")) {
                m_lcMethods[C_LC_EJBREMOVE] = new MethodInfo(thisMethod);
            } else if (methodName.startsWith ("setEntityContext")) {
                m_lcMethods[C_LC_SETCONTEXT] = new MethodInfo(thisMethod);
            } else if (methodName.startsWith ("unsetEntityContext")) {
                m_lcMethods[C_LC_UNSETCONTEXT] = new MethodInfo(thisMethod);
            } else if (methodName.startsWith("ejbCreate")) {
                addMethod(C_EJBCREATE_METHODS, new EJBCreateMethodInfo(thisMethod));
            } else {
                MethodInfo thisInfo = locateMethod(C_REMOTE_BUSINESS_METHODS,
                                                   thisMethod);
                if (thisInfo != null) {
                    thisInfo.setCatchExceptions(thisMethod);
                }
            }
        }

        //next pass for unblocking ejbPostCreate since ejbCreate is known here.
        for ( int j=0; j< length; j++) {
            // A second pass is needed because reflection returns methods in no fixed order. An
            // ejbPostCreate met before its ejbCreate in the first pass would not yet find its
            // partner in the ejbCreate map.
            Method thisMethod = methodArray[j];
            if (thisMethod.getName().startsWith("ejbPostCreate")) {
                setPostCreateExceptions(thisMethod);
            }
        }

        //cmp field
        if (cmpFields != null) {
            // Only declared fields named in cmpFields are taken, and their values are Integer type
            // codes. fields must be non-null whenever cmpFields is.
            for (int i=0; i<fields.length; i++) {
                String name = fields[i].getName();
                if (cmpFields.containsKey(name)) {
                    int type = ((Integer)cmpFields.get(name)).intValue();
                    CMPMethodInfo info = new CMPMethodInfo(fields[i], type);
                    addMethod(C_CMP_METHODS, info, info.getFieldName());
                }
            }
        }
    }

    /**
    * Setup remote home methods for EJB1.1.
    **/

    private void resolve11RemoteHomeMethods(Method[] methodArray,
                                   ArrayList queryList)
                        throws AgoDeploymentException {

        int length = methodArray.length;
        for ( int j=0; j< length; j++) {

            Method thisMethod = methodArray[j];
            String methodName = thisMethod.getName();

            if (methodName.startsWith("create")) {
                addMethod(C_REMOTE_CREATE_METHODS,
                          new EJBMethodInfo(thisMethod, "Home"));
            } else {
                if (methodName.equals("remove")) {

                    // This check comes before shouldBeIgnored because remove(Handle) and
                    // remove(Object) are declared by javax.ejb.EJBHome and would otherwise be
                    // skipped. Only a single-argument remove whose parameter is exactly
                    // javax.ejb.Handle or java.lang.Object goes into m_removes.
                    Class[] paramTypes = thisMethod.getParameterTypes();
                    int arrayLength = paramTypes.length;

                    //this means the method has only one parameter.
                    if (arrayLength == 1) {
                        String parameterType = paramTypes[0].getName();
                        EJBMethodInfo thisInfo = new EJBMethodInfo(thisMethod, "Home");

                        //remove by Handle, only defined on the Remote Home
                        if (parameterType.equals("javax.ejb.Handle")) {
                            m_removes[C_HOME_REMOVE_HANDLE] = thisInfo;
                            continue;
                        }

                        //remove by PrimaryKey on Remote Home
                        if (parameterType.equals("java.lang.Object")) {
                            m_removes[C_REMOTE_REMOVE_PK] = thisInfo;
                            continue;
                        }
                    }
                    //any other remove() method is checked like other methods below
                }
                // In 1.1 only create, remove and find methods are accepted. Any other home method
                // not declared in javax.ejb raises error 29.
                if (methodName.startsWith("find")) {
                    Query11MethodInfo info = getQuery11MethodInfo(thisMethod,
                                                              queryList);
                    addMethod(C_REMOTE_FINDER_METHODS, info);
                } else if (!shouldBeIgnored(thisMethod)) {
                    /* Any other method not inherited from javax.ejb
                       is not supported here.
                     */
                    DeployEJBUtil.throwDeploymentEx(EJBResources.BAD_METHOD_ERR, methodName, null, m_displayName);
                }
            }
        }
    }

    /**
     *    The main purpose of this method is to link each pattern in
     *   the deployment descriptor with the actual Method from reflection.
     */

    public void resolve20BeanMethods(Method[] methodArray,
                                   HashMap cmpFields, HashMap cmrFields,
                                   ArrayList queryList)
                        throws AgoDeploymentException {

        if (m_lcMethods == null) {
            m_lcMethods = new MethodInfo[C_MAX_LC_METHODS];
        }

        int length = methodArray.length;
        for(int j=0; j < length; j++) {

            Method thisMethod = methodArray[j];
            // Same prefix rules as the 1.1 path, with ejbSelect and getter handling added before
            // the business-method branch.
            String methodName = thisMethod.getName();

            //entity bean specific methods
            if (methodName.startsWith ("ejbLoad")) {
                m_lcMethods[C_LC_EJBLOAD] = new MethodInfo(thisMethod);
            } else if (methodName.startsWith ("ejbStore")) {
                m_lcMethods[C_LC_EJBSTORE] = new MethodInfo(thisMethod);
            } else if (methodName.startsWith ("ejbRemove")) {
                m_lcMethods[C_LC_EJBREMOVE] = new MethodInfo(thisMethod);
            } else if (methodName.startsWith ("setEntityContext")) {
                m_lcMethods[C_LC_SETCONTEXT] = new MethodInfo(thisMethod);
            } else if (methodName.startsWith ("unsetEntityContext")) {
                m_lcMethods[C_LC_UNSETCONTEXT] = new MethodInfo(thisMethod);
            } else if (methodName.startsWith("ejbCreate")) {
                addMethod(C_EJBCREATE_METHODS, new EJBCreateMethodInfo(thisMethod));
            } else if (methodName.startsWith("ejbSelect")) {
                QueryMethodInfo info = getQueryMethodInfo(thisMethod,
                                                         queryList);
                if(info != null){
                    addMethod(C_EJBSELECT_METHODS, info);
                }
            } else if (methodName.startsWith("get")) {
                //get the field name: strip "get" and lower-case the first char
                String name = methodName.substring(3, 4).toLowerCase() + methodName.substring(4);
                CMPMethodInfo cmpInfo;
                // The field name comes from the getter, so "getFirstName" gives "firstName". CMP
                // fields are checked first, so a name present in both maps is treated as CMP only.
                if (cmpFields != null && cmpFields.containsKey(name)) {
                    int type = ((Integer)cmpFields.get(name)).intValue();
                    cmpInfo = new CMPMethodInfo(thisMethod, type);
                    addMethod(C_CMP_METHODS, cmpInfo, cmpInfo.getFieldName());
                    continue;
                }
                if (cmrFields != null && cmrFields.containsKey(name)) {
                    MetaData mdRel = (MetaData)cmrFields.get(name);
                    // Each value is -1 when the relation metadata lacks it.
                    int type = mdRel.getIntValue("EJBRelationMultiplicity", -1);
                    int fieldNumber = mdRel.getIntValue("EJBRelationOrderNo", -1);
                    CMRMethodInfo cmrInfo = new CMRMethodInfo(thisMethod, fieldNumber, type);
                    addMethod(C_CMR_METHODS, cmrInfo, cmrInfo.getFieldName());
                    continue;
                }
                MethodInfo info = locateMethod(C_REMOTE_BUSINESS_METHODS, thisMethod);
                if (info != null) {
                    info.setCatchExceptions(thisMethod);
                }
                info = locateMethod(C_LOCAL_BUSINESS_METHODS, thisMethod);
                if (info != null) {
                    info.setCatchExceptions(thisMethod);
                }
            } else {
                // A bean method is matched against both remote and local business methods, because
                // one bean method can implement both. Each matching info records the bean method's
                // exceptions.
                MethodInfo info = locateMethod(C_REMOTE_BUSINESS_METHODS,
                                                           thisMethod);
                if (info != null) {
                    info.setCatchExceptions(thisMethod);
                }
                info =locateMethod(C_LOCAL_BUSINESS_METHODS, thisMethod);
                if (info != null) {
                    info.setCatchExceptions(thisMethod);
                }
            }
        }

        //next pass for unblocking ejbPostCreate since ejbCreate is known here.
        for ( int j=0; j< length; j++) {
            // Separate pass for the same reason: every ejbCreate must already be registered before
            // any ejbPostCreate is paired with it.
            Method thisMethod = methodArray[j];
            if (thisMethod.getName().startsWith("ejbPostCreate")) {
                setPostCreateExceptions(thisMethod);
            }
        }
    }

    /**
    * Setup remote home methods for EJB 2.0.
    **/

    public void resolve20RemoteHomeMethods(Method[] methodArray,
                                   ArrayList queryList)
                        throws AgoDeploymentException {

        int length = methodArray.length;
        for ( int j=0; j< length; j++) {

            Method thisMethod = methodArray[j];
            String methodName = thisMethod.getName();

            if (methodName.startsWith("create")) {
                addMethod(C_REMOTE_CREATE_METHODS,
                          new EJBMethodInfo(thisMethod, "Home"));
            } else {
                if (methodName.equals("remove")) {

                    // Same capture as for 1.1: the javax.ejb.EJBHome removes must be taken before
                    // shouldBeIgnored filters javax.ejb declarations.
                    Class[] paramTypes = thisMethod.getParameterTypes();
                    int arrayLength = paramTypes.length;

                    //this means the method has only one parameter.
                    if (arrayLength == 1) {
                        String parameterType = paramTypes[0].getName();
                        EJBMethodInfo thisInfo = new EJBMethodInfo(thisMethod, "Home");

                        //remove by Handle, only defined on the Remote Home
                        if (parameterType.equals("javax.ejb.Handle")) {
                            m_removes[C_HOME_REMOVE_HANDLE] = thisInfo;
                            continue;
                        }

                        //remove by PrimaryKey on Remote Home
                        if (parameterType.equals("java.lang.Object")) {
                            m_removes[C_REMOTE_REMOVE_PK] = thisInfo;
                            continue;
                        }
                    }
                    //any other remove() method is handled like other methods below
                }
                // Unlike 1.1, any other home method here is kept as a remote home method instead
                // of being rejected.
                if (methodName.startsWith("find")) {
                    QueryMethodInfo info = getQueryMethodInfo(thisMethod,
                                                              queryList);
                    if (info != null) {
                        addMethod(C_REMOTE_FINDER_METHODS, info);
                    }
                } else if (!shouldBeIgnored(thisMethod)) {
                    /* Any other method not inherited from javax.ejb
                       is stored as a remote home method.
                     */
                        addMethod(C_REMOTE_HOME_METHODS,
                                  new EJBMethodInfo(thisMethod, "Home"));
                }
            }
        }
    }

    /**
    * Setup local component methods.
    **/

    public void resolveLocalComponentMethods(Method[] methodArray) {

        int length = methodArray.length;
        for ( int j=0; j< length; j++) {

            Method thisMethod = methodArray[j];
            // The no-argument remove is declared in javax.ejb, so it is tested before
            // shouldBeIgnored would drop it. A remove with arguments is treated as a business
            // method.
            String methodName = thisMethod.getName();

            // only a remove method without arguments is the component remove
            if (methodName.equals("remove")
                    && thisMethod.getParameterTypes().length == 0) {
                // A later no-argument remove would replace this entry.
                m_removes[C_LOCAL_COMPONENT_REMOVE] = new EJBMethodInfo(thisMethod, "Local");
            } else if (!shouldBeIgnored(thisMethod)) {
                addMethod(C_LOCAL_BUSINESS_METHODS,
                          new EJBMethodInfo(thisMethod, "Local"));
            }
        }
    }

    /**
     * Setup local home methods.
     */

    public void resolveLocalHomeMethods(Method[] methodArray,
                                        ArrayList queryList)
        throws AgoDeploymentException {

        int length = methodArray.length;
        for (int j=0; j<length; j++) {

            Method thisMethod = methodArray[j];
            String methodName = thisMethod.getName();

            if (methodName.startsWith("create")) {
                addMethod(C_LOCAL_CREATE_METHODS,
                          new EJBMethodInfo(thisMethod, "LocalHome"));
            } else {
                // Only remove(Object) is captured for the local home. Any other remove falls
                // through to the finder and home-method checks below.
                if (methodName.equals("remove")) {
                    Class[] paramTypes = thisMethod.getParameterTypes();
                    int arrayLength = paramTypes.length;
                    //this means the method has only one parameter.
                    if (arrayLength == 1) {
                        //remove by PrimaryKey on Local Home. Note, we dont handle remove(Handle)
                        //for Local Home
                        String parameterType = paramTypes[0].getName();
                        if (parameterType.equals("java.lang.Object")) {
                            m_removes[C_LOCAL_REMOVE_PK] = new EJBMethodInfo(thisMethod, "LocalHome");
                            continue;
                        }
                    }
                }
                // A finder whose info is null falls through and is registered as a local home
                // method.
                if (methodName.startsWith("find")) {
                    QueryMethodInfo info = getQueryMethodInfo(thisMethod, queryList);
                    if (info != null) {
                        addMethod(C_LOCAL_FINDER_METHODS, info);
                        continue;
                    }
                }
                if (!shouldBeIgnored(thisMethod)) {
                    addMethod(C_LOCAL_HOME_METHODS,
                              new EJBMethodInfo(thisMethod, "LocalHome"));
                }
            }
        }
    }

    public void resolveRemoteComponentMethods(Method[] methodArray) {

        int length = methodArray.length;
        for (int j=0; j<length; j++) {

            Method thisMethod = methodArray[j];
            // Same ordering as for the local component: the no-argument remove is captured before
            // the javax.ejb filter.
            String methodName = thisMethod.getName();

            // only a remove method without parameters is the component remove
            if (methodName.equals("remove")
                    && thisMethod.getParameterTypes().length == 0) {
                m_removes[C_REMOTE_COMPONENT_REMOVE] = new
                    EJBMethodInfo(thisMethod, "Remote");
            } else if (!shouldBeIgnored(thisMethod)) {
                addMethod(C_REMOTE_BUSINESS_METHODS,
                          new EJBMethodInfo(thisMethod, "Remote"));
            }
        }
    }


    /**
     * Setup remote home methods, choosing the CMP 1.x or 2.0 handling.
     */

    public void resolveRemoteHomeMethods(Method[] methodArray,
                                        ArrayList queryList)
        throws AgoDeploymentException {

        // Uses the CMP version cached at construction.
        if (isCMPVersion1x()) {
            resolve11RemoteHomeMethods(methodArray, queryList);
        } else {
            resolve20RemoteHomeMethods(methodArray, queryList);
        }
    }

    /**
     * set autoincrement field
     */
    public void setAutoIncField(String fieldName) {
        // null until the first call. Names are kept in call order, and duplicates are included.
        if (m_autoIncFields == null) {
            m_autoIncFields = new ArrayList();
        }
        m_autoIncFields.add(fieldName);
    }

    /**
     * Substitutes the given class into the EJBBeanClass meta-data,
     * keeping the original name as EJBOriginalBeanClass.
     */
    void setBeanClassFromPM(String pmClassName) {
        // As with the primary key, the value current at call time is kept as the original name. A
        // second call records the first replacement.
        String name = getBeanClassName();
        m_metadata.setValue("EJBOriginalBeanClass", name); // original name
        m_metadata.setValue("EJBBeanClass", pmClassName); // new name
    }

    //Set a reference to the <persistence-item> tag.
    void setBeanPersistenceInfo(MetaData mdMetaData){
        m_persistMeta = mdMetaData;
    }

    //Return the index of the PK field generated as a UUID, -1 if none
    public int setGenerateUUIDPKFieldID() {
        // Returns -1 until an index has been set.
        return m_uuidPKID;
    }

    //Set the index of the PK that is defined as uuid type and no remote get pk
    //method is defined on homeInterface
    public void setGenerateUUIDPKFieldID(int id) {
        m_uuidPKID = id;
    }

    //class name of the generated local component implementation
    public void setLocalComponentGeneratedClass(String componentGenClass){
        m_metadata.setValue("EJBLocalComponentGeneratedClass", componentGenClass);
    }

    //class name of the generated local home implementation
    public void setLocalHomeGeneratedClass(String homeGenClass){
        m_metadata.setValue("EJBLocalHomeGeneratedClass", homeGenClass);
    }

    // Store the generated Local JNDI name
    public void setLocalJNDIName(String jndiName){
        m_localJNDIName = jndiName;
    }

    //set the transaction attribute for onMessage in the MDB;
    //the method name must always be onMessage.
    void setMDBTxnAttribute(Element mdDDElem, int transactionAttr)
           throws AgoDeploymentException {
        // The trimmed text is compared case-sensitively. A missing method-name also raises error
        // 29.
        String methodName = mdDDElem.getChildTextTrim("method-name");
        //Throw exception if the method name in the ejb-jar.xml isnt the same
        //as "onMessage"
        if((methodName == null) || (!methodName.equals("onMessage"))){
            DeployEJBUtil.throwDeploymentEx(EJBResources.BAD_METHOD_ERR, methodName, null, m_displayName);
        }
        m_metadata.setValue("EJBTransactionAttr", transactionAttr);
    }

    /**
     *   This method will used by the processor of all post create methods.
     *   If the same name ejbCreate method exists, then set the post create's
     *   exceptions in the ejbCreate method info object.
     */
    private void setPostCreateExceptions(Method postCreateMethod)
                                            throws AgoDeploymentException {

        // "ejbPostC" is eight characters, so substring(8) keeps everything after that C. For
        // "ejbPostCreateWithName" it keeps "reateWithName", and the lookup name becomes
        // "ejbCreateWithName". The parameter types must match that ejbCreate exactly, or error 20
        // is raised.
        String createString = "ejbC"+postCreateMethod.getName().substring(8);
        String[] parameterTypes =
            DeployEJBUtil.translateParameterTypes(postCreateMethod.getParameterTypes());

        EJBCreateMethodInfo info = (EJBCreateMethodInfo)locateMethod(
                        m_methodsList[C_EJBCREATE_METHODS],
                        createString, parameterTypes);
        if (info == null) {
            DeployEJBUtil.throwDeploymentEx(EJBResources.METHOD_MISMATCH_ERR, createString,
                                        "ejbPostCreate", m_displayName);
        }
        info.setPostCreateEx(postCreateMethod);
    }

    /**
     * class name of the generated remote component implementation
     */
    public void setRemoteComponentGeneratedClass(String componentGenClass){
        m_metadata.setValue("EJBRemoteComponentGeneratedClass", componentGenClass);
    }

    /**
     * class name of the generated remote home implementation
     */
    public void setRemoteHomeGeneratedClass(String homeGenClass){
        m_metadata.setValue("EJBRemoteHomeGeneratedClass", homeGenClass);
    }

    // Cache the remote jndi name.
    public void setRemoteJNDIName(String jndiName){
        m_remoteJNDIName = jndiName;
    }

    /**
     * Marks that byte arrays are stored as true byte arrays.
     */
    void setStoreTrueByteArray() {
        m_storeTrueByteArray = true;
    }

    //Set transaction attribute with the given value for all the methods.
    public void setTransactionAttributeAll(int transactionAttr){
        /**
         * Only the public methods and the remove methods get the
         * transaction attribute.
         */
        for(int i=0; i < EJBDeployState.C_PUBLIC_METHODS_MAX; i++){
            // The select, ejbCreate, CMP and CMR maps sit at or above C_PUBLIC_METHODS_MAX, so
            // they never get a transaction attribute here.
            HashMap map = m_methodsList[i];
            if (map == null) {
                continue;
            }
            Iterator iter = map.values().iterator();
            while (iter.hasNext()) {
                Object obj = iter.next();
                if (obj instanceof EJBMethodInfo) {
                    ((EJBMethodInfo)obj).setTransactionAttribute(transactionAttr);
                    continue;
                }
                ArrayList list = (ArrayList)obj;
                for (int j=0; j<list.size(); j++) {
                    ((EJBMethodInfo)list.get(j)).setTransactionAttribute(transactionAttr);
                }
            }
        }
        for(int i=0; i < EJBDeployState.C_MAX_REMOVE; i++){
            if(m_removes[i] != null){
                m_removes[i].setTransactionAttribute(transactionAttr);
            }
        }
    }

    //Store the SQL statement the user specified to over-ride the
    //generated one for the given operation.
    void setUserDefinedSQL(int sqlType, String sql) {
        // sqlType must be one of the C_SQL_* ids, 0 to 3.
        if (m_sqls == null) {
            m_sqls = new String[C_SQL_MAX];
        }
        m_sqls[sqlType] = sql;
    }

    //The method name and parameters is given as keys to search the method
    //so this could either be a finder or select sql to be overwritten.
    void setUserDefinedSQL(String name, String[] params, String sql) {
        // ejbSelect methods are searched first, and a match there takes the SQL alone. Otherwise
        // the SQL is set on both the remote and the local finder when both have this signature.
        // With no match at all, the SQL is dropped.
        QueryMethodInfo info;
        HashMap map = null;
        map = m_methodsList[C_EJBSELECT_METHODS];
        info = (QueryMethodInfo)locateMethod(map, name, params);
        if (info != null) {
            info.setUserDefinedSQL(sql);
            return;
        }
        //Else Check Finder methods, it could be either local of remote finder
        if ((info=(QueryMethodInfo)locateMethod(
                            m_methodsList[C_REMOTE_FINDER_METHODS], name,
                            params)) != null) {
            info.setUserDefinedSQL(sql);
        }
        if ((info=(QueryMethodInfo)locateMethod(
                            m_methodsList[C_LOCAL_FINDER_METHODS], name,
                            params)) != null) {
            info.setUserDefinedSQL(sql);
        }
    }

    //return true if this method is declared in a javax.ejb base interface
    //like EJBObject, EJBHome, etc.
    private boolean shouldBeIgnored(Method method){
        // Anything declared in javax.ejb or one of its subpackages counts.
        String classname = method.getDeclaringClass().getName();
        //ignore anything from javax.ejb like getPrimaryKey, getHome, etc
        return (classname.startsWith("javax.ejb."));
    }


    /**
     * Returns true if byte arrays are stored as true byte arrays.
     */
    boolean storeTrueByteArray() {
        return m_storeTrueByteArray;
    }

    //return true if this session bean has container managed transation
    boolean transactionTypeIsContainer(){
        int transactionType = m_metadata.getIntValue("EJBTransactionType", -1);
        return (transactionType == 1);
    }
}
