/*
 * Turns an EJB deployment descriptor and a deployment plan, both read as JDOM trees, into one
 * MetaData tree rooted at EJBRuntimeInfo, plus one EJBDeployState per bean. process runs the
 * passes in a fixed order. The descriptor pass records beans, CMP fields, queries and
 * relationships in shared maps. Introspection loads bean, home and component classes to build
 * deploy states, and the assembly descriptor then attaches roles, permissions and exclusions to
 * their method infos. The plan pass merges pool, JNDI, security, reference and persistence
 * settings and generates relation SQL, and a last pass applies transaction attributes. Each pass
 * reads maps filled by earlier ones, so reordering the calls in process breaks those lookups.
 */
package com.syrorio.srvtools.deploy.ejb;

import com.syrorio.rt.util.MetaData;
import com.syrorio.shr.ejb2.api.AgiEJBSqlHandler;
import com.syrorio.shr.ejb2.api.AgiEntityRowInfo;
import com.syrorio.shr.ejb2.sql.AgoRowInfo;
import com.syrorio.shr.util.AgCipherSuitesSingleton;
import com.syrorio.srvtools.deploy.AgiDeployInfo;
import com.syrorio.srvtools.deploy.AgoDeploymentException;
import com.syrorio.srvtools.deploy.AgoEJBReference;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Holds all per-jar working state in the maps below. process fills them, and getMetaData,
 * getDeployStates and getEJBReferences read the results afterwards.
 */
public class EJBDeploymentResolver extends DeploymentResolver implements EJBDDConstants,
        EJBDPConstants {
    /**
     * Each SDD_ array lists descriptor strings, and the MD_ array after it holds the code at the
     * same position, because convertDDtoMD pairs them by index. For example, transaction-type
     * "Container" becomes 1 and session-type "Stateless" becomes 0. The two arrays of a pair must
     * keep the same length and order.
     */
    static final String[] SDD_TRANSACTION_TYPE = {"Bean", "Container"};
    static final int[] MD_TRANSACTION_TYPE = {0, 1};
    static final String[] SDD_SESSION_TYPE = {"Stateful", "Stateless"};
    static final int[] MD_SESSION_TYPE = {1, 0};
    static final String[] SDD_ACKNOWLEDGE_MODE = {"Auto-acknowledge", "Dups-ok-acknowledge"};
    static final int[] MD_ACKNOWLEDGE_MODE = {1, 3};
    static final String[] SDD_SUBSCRIPTION_DURABILITY = {"Durable", "NonDurable"};
    static final int[] MD_SUBSCRIPTION_DURABILITY = {1, 0};
    static final String[] SDD_DESTINATION_TYPE = {"javax.jms.Queue", "javax.jms.Topic"};
    static final int[] MD_DESTINATION_TYPE = {0, 1};
    static final String[] SDD_CMR_FIELD_TYPE = {"java.util.Set", "java.util.Collection"};
    static final int[] MD_CMR_FIELD_TYPE = {1, 2};
    /**
     * Set in process from m_ddDocument before any descriptor pass runs. Every DD method reads its
     * children from here.
     */
    private Element m_ddRootElement;
    /**
     * Used only when building the AgoEJBReference entries in getEJBReferences.
     */
    private final String m_jarName;
    /**
     * Appended to every deployment error and debug message, so failures name the module being
     * deployed.
     */
    private final String m_displayName;
    /**
     * Root of the produced tree, created fresh in process. Bean, role, cipher and persistence
     * nodes are all attached under it.
     */
    private MetaData m_mdRoot;
    /**
     * Link table names are also stored as keys here by setupLinkTableMeta, which skips any name
     * that is already present.
     */
    private HashMap m_tableMetas = new HashMap(); //<entity-name, Meta@TableType>

    /**
     * Filled by doBeanDD with the descriptor node of each bean. EJBBeanType there is 0 for
     * session, 1 for entity and 2 for message-driven, and introspect creates one deploy state per
     * entry.
     */
    private HashMap m_beans = new HashMap(); //<entity-name, Meta@BeanType>
    /**
     * Filled by doBeanPersistenceInfoDP. complete hands each node to its deploy state, and the
     * relation passes find a bean's TABLE node through it.
     */
    private HashMap m_beanPersistInfos = new HashMap(); //<entity-name, Meta@EJBBean>
    /**
     * Each list keeps the relation ends of one bean in the order doRelationshipsDD added them,
     * which assignRelationOrderNumber turns into 0-based order numbers.
     */
    private HashMap m_relations = new HashMap(); //entity-bean, ArrayList<Meta>
    /**
     * Keys have the form "beanName:cmrFieldName". Each value is a two-element array holding the
     * bean's own end first and the partner end second.
     */
    private HashMap m_relationPair = new HashMap();
    //<entity-bean+cmr_field, MetaData[]>
    private MetaData m_persistInfo;
    /**
     * Filled only in introspect, so getDeployState returns null for every name until that pass has
     * run.
     */
    private HashMap m_deployStates = new HashMap(); //<entity-name, EJBDeployState>
    /**
     * Built from descriptor query elements. Values are lists of QueryInfo, used for CMP 2.x
     * entities.
     */
    private HashMap m_queries = new HashMap();
    //<entity-name, ArrayList<QueryInfo>>
    private HashMap m_11queries;
    /**
     * A value is either the String from primkey-field or an ArrayList of field names that
     * isPartOfPK caches after reflecting over the primary key class.
     */
    private HashMap m_pks = new HashMap();
    //<entity-name, pk-field-name
    private HashMap m_cmp = new HashMap();
    //<entity-bean, HashMap>("cmp-field", index), where index is into the ArrayList<cmp-field>
    private HashMap m_cmr = new HashMap();
    /**
     * Built by getAllCMRFieldMaps from plan relations without a link table, and left null when the
     * plan has no relationsList.
     */
    private HashMap m_cmrColumns;
    /**
     * Built by getUnknownPKFields before any table is processed, so handleUnknownPKClass can find
     * the plan's primaryKey element of each bean.
     */
    private HashMap m_pkFields;
    /**
     * Set in process when the DOCTYPE public id names the 1.1 DTD. It forces EJBCmpVersion "1.x"
     * and an EJBBeanSecVersion of 1.
     */
    private boolean m_is11DD = false;
    /**
     * The position of a role in this list is the role index used by method permissions, access
     * control entries and role mappings.
     */
    private ArrayList m_securityRoleList = new ArrayList();
    //security roles defined in ejb dd

    public EJBDeploymentResolver(String jarName, String displayName) {
        m_jarName = jarName;
        m_displayName = displayName;
    }

    /**
     * Creates the list for a bean on first use, so a bean that takes part in several relations
     * gets all of its ends in one list, in call order.
     */
    private void addRelationMeta(String fromEJBName, MetaData meta) {
        ArrayList beanRelations = (ArrayList) m_relations.get(fromEJBName);
        if (beanRelations == null) {
            beanRelations = new ArrayList();
            m_relations.put(fromEJBName, beanRelations);
        }
        beanRelations.add(meta);
    }

    /**
     * Numbers the ends inside each bean's list from 0. For example, a bean with two relations gets
     * EJBRelationOrderNo 0 on its first end and 1 on its second. It must run after
     * doRelationshipsDD has added every end.
     */
    private void assignRelationOrderNumber() {
        Iterator iter = m_relations.values().iterator();
        MetaData meta = null;
        while (iter.hasNext()) {
            ArrayList list = (ArrayList) iter.next();
            final int size = list.size();
            for (int i = 0; i < size; i++) {
                meta = (MetaData) list.get(i);
                meta.setValue("EJBRelationOrderNo", i);
            }
        }
    }

    /**
     * Runs last, after introspect has set default transaction attributes, so per-method attributes
     * from container-transaction elements overwrite those defaults. It then attaches each bean's
     * persistence node, which exists only after the plan pass.
     */
    private void complete() throws AgoDeploymentException {
        Element descriptor = m_ddRootElement.getChild("assembly-descriptor");
        if (null != descriptor) {
            // Each container-transaction applies one trans-attribute to every method element
            // inside it. The name is converted to a code once per element.
            List li = descriptor.getChildren("container-transaction");
            for (int i = 0; i < li.size(); i++) {
                Element ct = (Element) li.get(i);
                String ddTransAttr = ct.getChildTextTrim("trans-attribute");
                int transAttr = EJBDeployState.convertTransactionAttribute(ddTransAttr);
                List mi = ct.getChildren("method");
                for (int j = 0; j < mi.size(); j++) {
                    Element elMethod = (Element) mi.get(j);
                    String ejbName = elMethod.getChildTextTrim("ejb-name");
                    EJBDeployState state = getDeployState(ejbName);
                    // Methods that name a bean with no deploy state are skipped silently here.
                    if (null != state) {
                        final int beanType = state.getBeanType();
                        // Session (0) and message-driven (2) beans may carry container transaction
                        // attributes only if their deploy state reports a container transaction
                        // type. Otherwise deployment fails with CMP_BMP_CONFLICT_ERR.
                        if (beanType == 0 || beanType == 2) {
                            if (!state.transactionTypeIsContainer()) {
                                DeployEJBUtil.throwDeploymentEx(EJBResources.CMP_BMP_CONFLICT_ERR, ejbName, null,
                                        m_displayName);
                            }
                        }

                        // getMethodList resolves "*" or a named method, with optional parameters,
                        // against the bean's public method infos. Each match gets the attribute.
                        List methods = getMethodList(elMethod);
                        if (methods.size() != 0) {
                            final int size = methods.size();
                            for (int k = 0; k < size; k++) {
                                EJBMethodInfo m = (EJBMethodInfo) methods.get(k);
                                m.setTransactionAttribute(transAttr);
                            }
                        } else if (state.isMessageDrivenBean()) {
                            state.setMDBTxnAttribute(elMethod, transAttr);
                        } else if (deployDebug(AgiDeployInfo.VERBOSE_HIGH)) {
                            System.out.println("%%% how come no methods match..." + m_displayName);
                            DeployEJBUtil.dumpElement(elMethod);
                        }
                    }
                }
            }
        }

        if (m_beanPersistInfos.size() == 0)
            return;

        // Hands each persistence node to the deploy state of the bean it names.
        Iterator iter = m_beanPersistInfos.values().iterator();
        while (iter.hasNext()) {
            MetaData meta = (MetaData) iter.next();
            String ejbName = meta.getStringValue("EJBName", null);
            EJBDeployState state = getDeployState(ejbName);
            state.setBeanPersistenceInfo(meta);
        }
    }

    /**
     * Reads the trimmed text of child ddProp and stores the code at the same position in mdValues.
     * For example, session-type "Stateful" stores 1, and an unknown string stores mdInvalid (-1 at
     * every call here). A missing child leaves mdProp unset.
     */
    static void convertDDtoMD(Element elt, MetaData md, String ddProp, String mdProp,
            String[] ddStrings, int[] mdValues, int mdInvalid) {
        String ddString = elt.getChildTextTrim(ddProp);
        if (null == ddString)
            return;

        int mdVal = mdInvalid;
        int c = ddStrings.length;
        for (int i = 0; i < c; i++) {
            if (ddStrings[i].equals(ddString)) {
                mdVal = mdValues[i];
                break;
            }
        }
        md.setValue(mdProp, mdVal);
    }

    /**
     * Unboxes a list of Integer. A null or empty list gives null instead of an empty array, so
     * callers such as doTableDP skip setting the value.
     */
    private static int[] convertToIntArray(ArrayList list) {
        if (list == null) {
            return null;
        }

        int size = list.size();
        if (size == 0) {
            return null;
        }

        int[] result = new int[size];
        for (int i = 0; i < size; i++) {
            result[i] = ((Integer) list.get(i)).intValue();
        }

        return result;
    }

    /**
     * Must run after introspect, because getMethodList throws for beans without a deploy state. It
     * must also run before doDP, which reads the role list and the roles gathered here.
     */
    private void doAssemblyDescriptorDD() throws AgoDeploymentException {
        Element descriptor = m_ddRootElement.getChild("assembly-descriptor");
        if (null == descriptor)
            return;

        // Declared roles are kept in document order. A role-name that is missing adds a null
        // entry.
        List listRoles = descriptor.getChildren("security-role");
        for (int i = 0; i < listRoles.size(); i++) {
            String strName = ((Element) listRoles.get(i)).getChildTextTrim("role-name");
            m_securityRoleList.add(strName);
        }
        int size = m_securityRoleList.size();
        // Stored as EJBRolesArray only when an assembly-descriptor exists.
        m_mdRoot.setValue("EJBRolesArray", (String[]) m_securityRoleList.toArray(new String[size]));

        // Permissions must come after the role list is complete, since role names are turned into
        // indexes into that list.
        doMethodPermissionStep1(descriptor);
        doExcludeListStep1(descriptor);
    }

    /**
     * Adds the run-as identity and the environment, EJB reference, resource reference and resource
     * environment reference nodes. The plan pass later merges its settings into these nodes.
     */
    private void doBeanCommonDD(Element bean, MetaData meta) throws AgoDeploymentException {
        doRunAsDD(bean, meta);
        doEnvEntryDD(bean, meta);
        doEJBRefsDD(bean, meta);
        doResourceRefDD(bean, meta);
        doResourceEnvRefsDD(bean, meta);
    }

    /**
     * The merge steps read nodes created by doBeanCommonDD and doSecurityRoleRefDD. For example,
     * doResourceRefsDP takes the first child of J2EEResRefs and relies on that node being there.
     */
    private void doBeanCommonDP(Element bean, MetaData meta) throws AgoDeploymentException {
        doMethodCount(bean, meta);
        doMethodPermissionExcludeListStep2(bean, meta);
        doResourceRefsDP(bean, meta);
        doResourceEnvRefsDP(bean, meta);
        doEnvironmentListDP(bean, meta);
        doEJBRefsDP(bean, meta);
        doRoleRefsDP(bean, meta);
    }

    /**
     * Fills the descriptor node of one bean and registers it in m_beans under its ejb-name. A
     * later bean with the same name replaces the earlier map entry.
     */
    private void doBeanDD(Element eltBean, MetaData mdBean) throws AgoDeploymentException {
        String beanName = eltBean.getChildTextTrim("ejb-name");
        mdBean.setValue("EJBName", beanName);

        // The element name decides the bean type: session is 0, entity is 1 and message-driven is
        // 2. Any other name is rejected.
        String strBeanType = eltBean.getName();
        int beanType = 0;
        if (strBeanType.equals("session"))
            beanType = 0;
        else if (strBeanType.equals("entity"))
            beanType = 1;
        else if (strBeanType.equals("message-driven"))
            beanType = 2;
        else
            DeployEJBUtil.throwDeploymentEx(EJBResources.BAD_TYPE_ERR, strBeanType, null, m_displayName);

        mdBean.setValue("EJBBeanType", beanType);
        // Security version 2 is the default, and a 1.1 descriptor lowers it to 1.
        int version = 2;
        if (m_is11DD) {
            version = 1;
        }
        mdBean.setValue("EJBBeanSecVersion", version);
        mdBean.setValue("EJBBeanClass", eltBean.getChildTextTrim("ejb-class"));

        // Session and entity beans first need their home and component interfaces. Message-driven
        // beans have none, so they skip doRMIBeanCommonDD.
        switch (beanType) {
        case 0:
            doRMIBeanCommonDD(eltBean, mdBean);
            doSessionBeanDD(eltBean, mdBean);
            m_beans.put(beanName, mdBean);
            break;
        case 1:
            doRMIBeanCommonDD(eltBean, mdBean);
            doEntityBeanDD(eltBean, beanName, mdBean);
            m_beans.put(beanName, mdBean);
            break;
        case 2:
            doMessageBeanDD(eltBean, mdBean);
            m_beans.put(beanName, mdBean);
            break;
        default:
            // earlier handled
        }
        // Runs for every bean type after the type-specific part.
        doBeanCommonDD(eltBean, mdBean);
    }

    /**
     * Builds the persistence node of one bean from a plan beanPersistenceInfo element. The element
     * must name a bean declared in the descriptor. defHandler and defaultLevel are the list-level
     * handler and isolation level worked out by doBeanPersistenceInfoListDP.
     */
    private void doBeanPersistenceInfoDP(final Element beanInfo, final MetaData meta,
            String defHandler, int defaultLevel) throws AgoDeploymentException {
        String ejbName = beanInfo.getChildTextTrim("beanName");
        MetaData beanMeta = (MetaData) m_beans.get(ejbName);
        int isolationLevel = defaultLevel;
        if (beanMeta == null) {
            DeployEJBUtil.throwDeploymentEx(EJBResources.UNKNOWN_EJB_ERR, ejbName, null, m_displayName);
        }
        // retain the DD state...
        String beanClassName = beanMeta.getStringValue("EJBBeanClass", null);
        String pkClassName = beanMeta.getStringValue("EJBPrimaryKeyClass", null);
        // A fresh EJBBean node carries only the name, primary key class, bean class and schema
        // name over from the descriptor node. It is then registered in m_beanPersistInfos.
        beanMeta = new MetaData("EJBBean");
        beanMeta.setValue("EJBName", ejbName);
        beanMeta.setValue("EJBPrimaryKeyClass", pkClassName);

        // move in the schema name, if any...
        MetaData md = (MetaData) m_beans.get(ejbName);
        // The schema name is removed from the descriptor node and moved here, so it appears only
        // once in the tree.
        Object schemaName = md.deleteProperty("PersistenceSchemaName");
        if (schemaName != null) {
            beanMeta.setValue("PersistenceSchemaName", schemaName);
        }
        beanMeta.setValue("EJBBeanClass", beanClassName);
        meta.addChild(beanMeta);
        m_beanPersistInfos.put(ejbName, beanMeta);

        String s = beanInfo.getChildTextTrim("dataSourceName");
        if (s != null) {
            // A name without the java: prefix is put under java:pm/JDBC/. For example, "Orders"
            // becomes "java:pm/JDBC/Orders", while "java:comp/env/jdbc/x" is kept as given.
            if (!s.startsWith("java:"))
                s = "java:pm/JDBC/" + s;
            beanMeta.setValue("EJBResourceRef", s);
        }

        // The bean-level handler is set only when the bean has its own sqlHandler element. The
        // order is: an explicit sqlHandlerClassName, then a handler translated from sqlType at the
        // bean's isolation level, then the list default when the isolation level matches the
        // list's.
        Element handlerElem = beanInfo.getChild("sqlHandler");
        if (null != handlerElem) {
            s = handlerElem.getChildTextTrim("sqlHandlerClassName");
            String il = beanInfo.getChildTextTrim("isolationLevel");
            if (null != il) {
                isolationLevel = DeployEJBUtil.translateIsolationLevel(il);
                beanMeta.setValue("EJBIsolationLevel", isolationLevel);
            }
            if (null == s) {
                s = getSQLHandler(handlerElem, isolationLevel);
            }
            // If the bean sets its own isolation level and no handler resolves, s is still null
            // and is stored as such.
            if (null == s && isolationLevel == defaultLevel) {
                s = defHandler;
            }
            beanMeta.setValue("EJBSQLHandler", s);
        }

        s = beanInfo.getChildTextTrim("delayInstantiation");
        // The comparison ignores case, so "true" and "TRUE" also enable lazy loading.
        if ("True".equalsIgnoreCase(s)) {
            beanMeta.setValue("EJBLazyBeanLoad", true);
        }

        // doTableDP fills columnNames with every CMP column. The CMR step below uses that map to
        // detect reused and duplicate columns.
        Element table = beanInfo.getChild("table");
        MetaData tableMeta = new MetaData("TABLE");
        HashMap columnNames = new HashMap();
        doTableDP(columnNames, tableMeta, table, ejbName);

        beanMeta.addChild(tableMeta);

        // Foreign key columns from relations without a link table are added to the bean's table.
        if (m_cmrColumns != null) {
            ArrayList cmrs = (ArrayList) m_cmrColumns.get(ejbName);
            if (cmrs != null) {
                final int size = cmrs.size();
                int reusedCount = 0;
                int newCount = 0;
                // oldSize already counts any generated primary key column from
                // handleUnknownPKClass.
                int oldSize = tableMeta.getIntValue("Size", -1);
                for (int i = 0; i < size; i++) {
                    MetaData fieldMeta = new MetaData("Field");
                    String columnName = (String) cmrs.get(i);
                    // A CMP column (mapped to a Field node) is shared and marks that CMP field
                    // read-only. A name mapped to a String was already added by this loop and is
                    // rejected as a duplicate. A new name gets the next Index after the existing
                    // columns.
                    Object obj = columnNames.get(columnName);
                    if (obj != null) {
                        if (obj instanceof MetaData) {
                            MetaData fMeta = (MetaData) obj;
                            String fName = fMeta.getStringValue("CMPFieldName");
                            EJBDeployState state = getDeployState(ejbName);
                            state.addReadOnlyField(fName);
                            reusedCount++;
                        } else {
                            DeployEJBUtil
                                    .throwDeploymentEx(EJBResources.DUPLICATE_COLUMN_ERR,
                                            columnName, null, m_displayName);
                        }
                    } else {
                        fieldMeta.setValue("columnName", columnName);
                        fieldMeta.setValue("Index", oldSize + newCount);
                        newCount++;
                        tableMeta.addChild(fieldMeta);
                        columnNames.put(columnName, columnName);
                    }
                }

                // For example, with oldSize 3 and CMR columns [dept_id, id], where id is already a
                // CMP column, dept_id gets Index 3 and Size becomes 3 + 2 - 1 = 4.
                tableMeta.setValue("Size", (oldSize + cmrs.size()) - reusedCount);
            }
        }

        // The CMP order list is moved from the table node to the bean node, where it is kept even
        // if null.
        Object obj = tableMeta.deleteProperty("EJBCMPList");
        beanMeta.setValue("EJBCMPList", obj);

        s = beanInfo.getChildTextTrim("storeTrueByteArray");
        // The deploy state must already exist, which holds because introspect runs before the plan
        // pass.
        if (null != s && s.equalsIgnoreCase("true")) {
            EJBDeployState state = getDeployState(ejbName);
            if (null == state)
                DeployEJBUtil.throwDeploymentEx(EJBResources.UNKNOWN_EJB_ERR, ejbName, null, m_displayName);
            state.setStoreTrueByteArray();
        }
    }

    /**
     * Reads the list-level data source, isolation level and SQL handler, stores them on the list
     * node, and passes the handler and level to each bean as defaults.
     */
    private void doBeanPersistenceInfoListDP(final Element beanInfos, final MetaData meta)
            throws AgoDeploymentException {
        String s = beanInfos.getChildTextTrim("dataSourceName");
        if (s != null) {
            if (!s.startsWith("java:"))
                s = "java:pm/JDBC/" + s;
            meta.setValue("EJBResourceRef", s);
        }
        // The default isolation level is 2 when the list does not set one. It is written to the
        // node only when given explicitly.
        int isolationLevel = 2;
        s = beanInfos.getChildTextTrim("isolationLevel");
        if (null != s) {
            isolationLevel = DeployEJBUtil.translateIsolationLevel(s);
            meta.setValue("EJBIsolationLevel", isolationLevel);
        }

        Element handlerElem = beanInfos.getChild("sqlHandler");
        String defHandler = null;
        if (null != handlerElem) {
            defHandler = handlerElem.getChildTextTrim("sqlHandlerClassName");
            // Without an explicit class name, the handler is derived from sqlType at the list's
            // isolation level.
            if (null == defHandler) {
                defHandler = getSQLHandler(handlerElem, isolationLevel);
            }
            if (null != defHandler)
                meta.setValue("EJBSQLHandler", defHandler);
        }

        List li = beanInfos.getChildren("beanPersistenceInfo");
        int size = li.size();
        for (int i = 0; i < size; i++) {
            doBeanPersistenceInfoDP((Element) li.get(i), meta, defHandler, isolationLevel);
        }
    }

    /**
     * Processes every child of enterprise-beans in document order and collects the bean nodes
     * under one EJBBeans node on the root.
     */
    private void doBeansListDD(Element eltEnterpriseBeans) throws AgoDeploymentException {
        MetaData meta = new MetaData("EJBBeans");
        List list = eltEnterpriseBeans.getChildren();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            Element bean = (Element) list.get(i);
            MetaData md = new MetaData("EJBBean");
            doBeanDD(bean, md);
            meta.addChild(md);
        }
        m_mdRoot.addChild(meta);
    }

    /**
     * Assumes the plan has a beansList element. Each child wraps a bean element whose beanName
     * must match a bean already declared in the descriptor.
     */
    private void doBeansListDP(Element ejbJar) throws AgoDeploymentException {
        Element beansList = ejbJar.getChild("beansList");
        List list = beansList.getChildren();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            Element beanTag = (Element) list.get(i);
            Element bean = beanTag.getChild("bean");
            String beanName = bean.getChildTextTrim("beanName");
            MetaData meta = (MetaData) m_beans.get(beanName);
            if (null == meta) {
                DeployEJBUtil.throwDeploymentEx(EJBResources.UNKNOWN_EJB_ERR, beanName, null, m_displayName);
            }
            String tagName = beanTag.getName();
            // Plan tag names differ from the descriptor's: a message-driven bean appears here as
            // "message".
            if ("session".equals(tagName)) {
                doSessionBeanDP(beanTag, meta);
            } else if ("entity".equals(tagName)) {
                doEntityBeanDP(beanTag, meta);
            } else if ("message".equals(tagName)) {
                doMessageBeanDP(beanTag, meta);
            } else {
                DeployEJBUtil.throwDeploymentEx(EJBResources.BAD_TYPE_ERR, tagName, null, m_displayName);
            }
            // The common merge receives the inner bean element, which holds the reference lists,
            // environment and role references.
            doBeanCommonDP(bean, meta);
        }
    }

    /**
     * Each cipher suite list is turned into suite IDs and stored on the root only when the plan
     * lists at least one name.
     */
    private void doCipherSuiteDP() throws AgoDeploymentException {
        Element suitesElement = m_dpRootElement.getChild("confidentialityCipherSuites");
        int[] suites = getCipherSuites(suitesElement);
        if (null != suites) {
            m_mdRoot.setValue("EJBConfidentialityCipherSuites", suites);
        }
        suitesElement = m_dpRootElement.getChild("integrityCipherSuites");
        suites = getCipherSuites(suitesElement);
        if (null != suites) {
            m_mdRoot.setValue("EJBIntegrityCipherSuites", suites);
        }
    }

    /**
     * Beans must be read before relationships, and relationships before numbering. introspect
     * later reads the CMR map built by doRelationshipsDD.
     */
    private void doDD() throws AgoDeploymentException {
        doBeansListDD(m_ddRootElement.getChild("enterprise-beans"));
        doRelationshipsDD(m_ddRootElement.getChild("relationships"));
        assignRelationOrderNumber();
        doEJBClientJarDD(m_ddRootElement.getChild("ejb-client-jar"));
    }

    /**
     * Bean settings are merged before role mapping and persistence. All three need the deploy
     * states built by introspect.
     */
    private void doDP() throws AgoDeploymentException {
        doCipherSuiteDP();
        doBeansListDP(m_dpRootElement);
        doRoleMappingDP(m_dpRootElement, m_mdRoot);

        Element persistenceInfo = m_dpRootElement.getChild("persistenceInfo");
        if (null != persistenceInfo) {
            // These two maps must be filled before doPersistenceInfoDP, whose table building reads
            // them.
            getUnknownPKFields();
            getAllCMRFieldMaps(persistenceInfo);
            doPersistenceInfoDP(persistenceInfo);
        } else {
            if (null != persistenceInfo)
                throw new AgoDeploymentException("XXX not supported yet" + m_displayName);
        }
    }

    private void doEJBClientJarDD(Element jar) {
    }

    /**
     * Both EJBRefs and EJBLocalRefs are always added, even when empty, so doEJBRefsDP finds them
     * and later readers can rely on them being there.
     */
    private void doEJBRefsDD(Element bean, MetaData meta) {
        List list = bean.getChildren("ejb-ref");
        int size = list.size();
        MetaData ejbRefs = new MetaData("EJBRefs");
        meta.addChild(ejbRefs);
        if (size != 0) {
            MetaData md = null;
            for (int i = 0; i < size; i++) {
                Element e = (Element) list.get(i);
                md = new MetaData("EJBRef");
                String s = e.getChildTextTrim("ejb-ref-name");
                md.setValue("Name", e.getChildTextTrim("ejb-ref-name"));
                md.setValue("Type", e.getChildTextTrim("ejb-ref-type"));
                md.setValue("EJBHomeInterfaceClass", e.getChildTextTrim("home"));
                md.setValue("EJBRemoteInterfaceClass", e.getChildTextTrim("remote"));
                s = e.getChildTextTrim("ejb-link");
                if (s != null) {
                    // The descriptor's ejb-link is stored as Value, while the plan's beanLink goes
                    // to EJBLink in doEJBRefsDP.
                    md.setValue("Value", s);
                }
                ejbRefs.addChild(md);
            }
        }

        //============ EJBLocalRefs =================
        list = bean.getChildren("ejb-local-ref");
        size = list.size();
        MetaData ejbLocalRefs = new MetaData("EJBLocalRefs");
        meta.addChild(ejbLocalRefs);

        if (size == 0)
            return;

        MetaData md = null;
        for (int i = 0; i < size; i++) {
            Element e = (Element) list.get(i);
            md = new MetaData("EJBLocalRef");
            String s = e.getChildTextTrim("ejb-ref-name");
            md.setValue("Name", e.getChildTextTrim("ejb-ref-name"));
            md.setValue("Type", e.getChildTextTrim("ejb-ref-type"));
            md.setValue("EJBLocalHomeInterfaceClass", e.getChildTextTrim("local-home"));
            md.setValue("EJBLocalComponentInterfaceClass", e.getChildTextTrim("local"));
            s = e.getChildTextTrim("ejb-link");
            if (s != null) {
                md.setValue("Value", s);
            }
            ejbLocalRefs.addChild(md);
        }
    }

    /**
     * Merges plan bean links into the descriptor's EJB references by reference name. The plan
     * cannot add new references, and unknown names are skipped.
     */
    private void doEJBRefsDP(Element bean, MetaData meta) {
        Element env = bean.getChild("beanReferenceList");

        MetaData ejbRefsMeta = meta.findChild("EJBRefs", null, null);
        if (ejbRefsMeta == null) {
            ejbRefsMeta = new MetaData("EJBRefs");
            meta.addChild(ejbRefsMeta);
        }
        if (env != null) {
            List list = env.getChildren("beanReference");
            int size = list.size();
            for (int i = 0; i < size; i++) {
                Element e = (Element) list.get(i);
                String s = e.getChildTextTrim("name");
                MetaData md = ejbRefsMeta.findChild("EJBRef", "Name", s);
                if (null == md)
                    continue; // no error for appserver
                s = e.getChildTextTrim("beanLink");
                md.setValue("EJBLink", s);
            }
        }

        ejbRefsMeta = meta.findChild("EJBLocalRefs", null, null);
        if (ejbRefsMeta == null) {
            ejbRefsMeta = new MetaData("EJBLocalRefs");
            meta.addChild(ejbRefsMeta);
        }
        // Local references use the beanLocalReferenceList element, but their entries are still
        // named beanReference.
        env = bean.getChild("beanLocalReferenceList");
        if (env == null)
            return;

        List list = env.getChildren("beanReference");
        int size = list.size();
        for (int i = 0; i < size; i++) {
            Element e = (Element) list.get(i);
            String s = e.getChildTextTrim("name");
            MetaData md = ejbRefsMeta.findChild("EJBLocalRef", "Name", s);
            if (null == md)
                continue; // no error for appserver
            s = e.getChildTextTrim("beanLink");
            md.setValue("EJBLink", s);
        }
    }

    /**
     * Fills both end nodes of one ejb-relation from its first two ejb-relationship-role elements.
     * md1 belongs to the first role and md2 to the second.
     */
    private void doEjbRelationPairDD(Element ejbRelation, MetaData md1, MetaData md2)
            throws AgoDeploymentException {
        String relationName = ejbRelation.getChildTextTrim("ejb-relation-name");
        if (relationName != null) {
            md1.setValue("EJBRelationName", relationName);
            md2.setValue("EJBRelationName", relationName);
        }
        List li = ejbRelation.getChildren("ejb-relationship-role");
        Element eltRole1 = (Element) li.get(0);
        Element eltRole2 = (Element) li.get(1);

        // one to one, one to many, many to one, many to many
        String ddMult1 = eltRole1.getChildTextTrim("multiplicity");
        String ddMult2 = eltRole2.getChildTextTrim("multiplicity");
        // Only the exact text "One" counts as one. Any other value counts as many.
        boolean role1isOne = "One".equals(ddMult1);
        boolean role2isOne = "One".equals(ddMult2);
        int mdMult1 = 0;
        int mdMult2 = 0;
        // The codes are: One/One gives 3 and 3, One/Many gives 4 and 5, Many/One gives 5 and 4,
        // and Many/Many gives 6 and 6.
        if (role1isOne) {
            if (role2isOne) {
                mdMult1 = 3;
                mdMult2 = 3;
            } else {
                mdMult1 = 4;
                mdMult2 = 5;
            }
        } else {
            // role1isOne == false
            if (role2isOne) {
                mdMult1 = 5;
                mdMult2 = 4;
            } else {
                mdMult1 = 6;
                mdMult2 = 6;
            }
        }
        md1.setValue("EJBRelationMultiplicity", mdMult1);
        md2.setValue("EJBRelationMultiplicity", mdMult2);

        boolean cascadeDelete = false;
        // cascade-delete is rejected on an end coded 6 or 4. By the table above, that is both ends
        // of a Many/Many relation and the One end of a One/Many relation.
        if (eltRole1.getChild("cascade-delete") != null) {
            cascadeDelete = true;
            if (mdMult1 == 6 || mdMult1 == 4) {
                DeployEJBUtil.throwDeploymentEx(EJBResources.NO_CASCADE_DELETE_ERR, m_displayName);
            }
        }
        md1.setValue("EJBRelationCascadeDelete", cascadeDelete);

        cascadeDelete = false;
        if (eltRole2.getChild("cascade-delete") != null) {
            cascadeDelete = true;
            if (mdMult2 == 6 || mdMult2 == 4) {
                DeployEJBUtil.throwDeploymentEx(EJBResources.NO_CASCADE_DELETE_ERR, m_displayName);
            }
        }
        md2.setValue("EJBRelationCascadeDelete", cascadeDelete);

        // Each role must have a relationship-role-source. Its ejb-name is the bean the end belongs
        // to and the key used in m_relations.
        String name1 = eltRole1.getChild("relationship-role-source").getChildTextTrim(
                "ejb-name");
        md1.setValue("EJBRelationFromEJB", name1);
        addRelationMeta(name1, md1);
        String name2 = eltRole2.getChild("relationship-role-source").getChildTextTrim(
                "ejb-name");
        md2.setValue("EJBRelationFromEJB", name2);
        addRelationMeta(name2, md2);

        boolean role1HasCMRField = false;
        boolean role2HasCMRField = false;
        // An end with a cmr-field is registered in m_relationPair under "bean:field", with itself
        // first and its partner second. It is also entered in m_cmr and given a collection type
        // code (Set 1, Collection 2, unknown -1).
        Element elt = eltRole1.getChild("cmr-field");
        if (elt != null) {
            String cmrFieldName = elt.getChildTextTrim("cmr-field-name");
            md1.setValue("EJBRelationFieldName", cmrFieldName);
            putRelationPairMeta(name1, cmrFieldName, md1, md2);
            convertDDtoMD(elt, md1, "cmr-field-type", "EJBRelationCollectionType",
                    SDD_CMR_FIELD_TYPE, MD_CMR_FIELD_TYPE, -1);
            role1HasCMRField = true;
            HashMap cmrMap = (HashMap) m_cmr.get(name1);
            if (cmrMap == null) {
                cmrMap = new HashMap();
                m_cmr.put(name1, cmrMap);
            }
            cmrMap.put(cmrFieldName, md1);
        }
        elt = eltRole2.getChild("cmr-field");
        if (elt != null) {
            String cmrFieldName = elt.getChildTextTrim("cmr-field-name");
            md2.setValue("EJBRelationFieldName", cmrFieldName);
            putRelationPairMeta(name2, cmrFieldName, md2, md1);
            convertDDtoMD(elt, md2, "cmr-field-type", "EJBRelationCollectionType",
                    SDD_CMR_FIELD_TYPE, MD_CMR_FIELD_TYPE, -1);
            role2HasCMRField = true;
            HashMap cmrMap = (HashMap) m_cmr.get(name2);
            if (cmrMap == null) {
                cmrMap = new HashMap();
                m_cmr.put(name2, cmrMap);
            }
            cmrMap.put(cmrFieldName, md2);
        }

        // The direction is 8 on both ends when both have a CMR field. When only one side has one,
        // that side gets 7 and the other -1. A relation with no CMR field on either side fails
        // with SYSTEM_ERR.
        int dir1 = -1;
        int dir2 = -1;
        if (role1HasCMRField) {
            if (role2HasCMRField) {
                dir1 = 8;
                dir2 = 8;
            } else {
                dir1 = 7;
                dir2 = -1;
            }
        } else {
            if (role2HasCMRField) {
                dir1 = -1;
                dir2 = 7;
            } else {
                DeployEJBUtil.throwDeploymentEx(EJBResources.SYSTEM_ERR, m_displayName);
            }
        }
        md1.setValue("EJBRelationDirection", dir1);
        md2.setValue("EJBRelationDirection", dir2);
    }

    /**
     * Records an entity bean's persistence type, key class, reentrancy, CMP version and schema
     * name on its node. It also fills m_cmp, m_pks and m_queries, which the later passes read.
     */
    private void doEntityBeanDD(Element eltBean, String beanName, MetaData mdBean)
            throws AgoDeploymentException {
        String s = eltBean.getChildTextTrim("persistence-type");
        // Only the exact, case-sensitive text "Container" sets ContainerManaged. Anything else,
        // including a missing element, gives false.
        if ("Container".equals(s))
            mdBean.setValue("ContainerManaged", true);
        else
            mdBean.setValue("ContainerManaged", false);

        mdBean.setValue("EJBPrimaryKeyClass", eltBean.getChildTextTrim("prim-key-class"));

        s = eltBean.getChildTextTrim("reentrant");
        // Also case-sensitive, so "true" leaves EJBReentrant false.
        if ("True".equals(s))
            mdBean.setValue("EJBReentrant", true);
        else
            mdBean.setValue("EJBReentrant", false);

        // A 1.1 descriptor always gives "1.x". A 2.0 descriptor defaults to "2.x" and accepts only
        // "1.x" or "2.x" when cmp-version is present.
        String cmp_version = "1.x";
        if (!m_is11DD) {
            cmp_version = "2.x";
            s = eltBean.getChildTextTrim("cmp-version");
            if (null != s) {
                if ("1.x".equals(s))
                    cmp_version = "1.x";
                else if ("2.x".equals(s))
                    cmp_version = "2.x";
                else
                    DeployEJBUtil.throwDeploymentEx(EJBResources.BAD_TYPE_ERR, s, null, m_displayName);
            }
        }

        mdBean.setValue("EJBCmpVersion", cmp_version);
        s = eltBean.getChildTextTrim("abstract-schema-name");
        if (s != null) {
            mdBean.setValue("PersistenceSchemaName", s);
        }

        //establish cmp info about this bean
        List list = eltBean.getChildren("cmp-field");
        HashMap cmpMap = (HashMap) m_cmp.get(beanName);
        int size = list.size();
        for (int i = 0; i < size; i++) {
            String fieldName = ((Element) list.get(i)).getChildTextTrim("field-name");
            if (cmpMap == null) {
                cmpMap = new HashMap();
                m_cmp.put(beanName, cmpMap);
            }
            // Positions follow declaration order. For example, fields id, name and age get 0, 1
            // and 2. A repeated field name keeps the later position.
            cmpMap.put(fieldName, new Integer(i));
        }

        // establish pk info about the entity bean, if it exists, and has a ddpk field
        String primkey = eltBean.getChildTextTrim("primkey-field");
        // Only a declared primkey-field is recorded here. Beans without one get their key field
        // list later from isPartOfPK.
        if (null != primkey) {
            m_pks.put(beanName, primkey);
        }

        // establish query info, if there is one
        list = eltBean.getChildren("query");
        // Each query needs a query-method element with a method-params element. The parameters are
        // read as the trimmed texts of the method-param children.
        for (int i = 0; i < list.size(); i++) {
            Element queryElement = (Element) list.get(i);
            Element queryMethodElement = queryElement.getChild("query-method");
            String methodName = queryMethodElement.getChildTextTrim("method-name");
            String intf = queryMethodElement.getChildTextTrim("method-intf");
            Element paramsElement = queryMethodElement.getChild("method-params");
            List li = paramsElement.getChildren("method-param");
            final String[] strsParam = new String[li.size()];
            for (int j = 0; j < li.size(); j++) {
                strsParam[j] = ((Element) li.get(j)).getTextTrim();
            }
            String strLocal = queryElement.getChildTextTrim("result-type-mapping");
            // Only "Remote", in any case, makes the result mapping remote.
            boolean ifLocal = true; // by default, local
            if (null != strLocal && strLocal.equalsIgnoreCase("Remote")) {
                ifLocal = false;
            }
            String ql = queryElement.getChildTextTrim("ejb-ql");
            QueryInfo query = new QueryInfo(methodName, strsParam, intf, ifLocal, ql);
            ArrayList queriesList = (ArrayList) m_queries.get(beanName);
            if (null == queriesList) {
                queriesList = new ArrayList();
                m_queries.put(beanName, queriesList);
            }
            queriesList.add(query);
        }
    }

    /**
     * Pool sizes must be plain integers, because Integer.parseInt throws on other text.
     */
    private void doEntityBeanDP(final Element entityBean, final MetaData meta)
            throws AgoDeploymentException {
        String s = entityBean.getChildTextTrim("maxPoolSize");
        if (s != null) {
            meta.setValue("EJBMaxPoolSize", Integer.parseInt(s));
        }
        s = entityBean.getChildTextTrim("initialPoolSize");
        if (s != null) {
            meta.setValue("EJBInitialPoolSize", Integer.parseInt(s));
        }
        s = entityBean.getChildTextTrim("poolingPolicy");
        if (s != null) {
            // Only CREATE (0) and FAIL (1), in any case, are recognised. Other values leave the
            // policy unset.
            if (s.equalsIgnoreCase("CREATE"))
                meta.setValue("EJBPoolingPolicy", 0);
            else if (s.equalsIgnoreCase("FAIL"))
                meta.setValue("EJBPoolingPolicy", 1);
        }

        Element bean = entityBean.getChild("bean");
        String beanName = bean.getChildTextTrim("beanName");
        Element primaryKey = entityBean.getChild("primaryKey");
        // A plan primaryKey is accepted only when the descriptor's prim-key-class is exactly
        // java.lang.Object. A missing descriptor class defaults to "" and is rejected as well.
        if (primaryKey != null) {
            s = primaryKey.getChildTextTrim("primaryKeyClass");
            if (s == null) {
                DeployEJBUtil.throwDeploymentEx(EJBResources.MISSING_ERR, "primaryKeyClass", null, m_displayName);
            }
            String ddKeyClass = meta.getStringValue("EJBPrimaryKeyClass", "");
            if (!ddKeyClass.equals("java.lang.Object"))
                DeployEJBUtil.throwDeploymentEx(EJBResources.OBJECT_PKCLASS_ERR, m_displayName);
            EJBDeployState state = getDeployState(beanName);
            if (null == state)
                DeployEJBUtil.throwDeploymentEx(EJBResources.UNKNOWN_EJB_ERR, beanName, null, m_displayName);
            // The deploy state takes the concrete key class named in the plan.
            state.resetPrimaryKeyClass(s);
        }
        // JNDI names and user SQL are handled after the pool and key settings.
        doRMIBeanDP(entityBean, meta);
        doUserDefinedSQL(entityBean, beanName);
    }

    /**
     * Each env-entry must have a type accepted by DeployEJBUtil.isLegalEnvironmentType. The value
     * is optional here and may come from the plan.
     */
    private void doEnvEntryDD(Element bean, MetaData meta) throws AgoDeploymentException {
        List list = bean.getChildren("env-entry");
        MetaData mdEnv = new MetaData("EJBEnvironment");
        int size = list.size();
        for (int i = 0; i < size; i++) {
            Element element = (Element) list.get(i);
            MetaData md = new MetaData("EJBEnvEntry");
            String s = element.getChildTextTrim("env-entry-name");
            md.setValue("Name", s);

            s = element.getChildTextTrim("env-entry-type");
            if (!DeployEJBUtil.isLegalEnvironmentType(s)) {
                DeployEJBUtil.throwDeploymentEx(EJBResources.BAD_TYPE_ERR, s, null, m_displayName);
            }
            md.setValue("Type", s);

            s = element.getChildTextTrim("env-entry-value");
            if (null != s)
                md.setValue("Value", s);
            mdEnv.addChild(md);
        }
        meta.addChild(mdEnv);
    }

    /**
     * The plan may override a value or add entries that the descriptor lacks. An entry is matched
     * by Name.
     */
    private void doEnvironmentListDP(Element bean, MetaData meta) throws AgoDeploymentException {
        Element env = bean.getChild("environmentList");
        MetaData ddEnvListMeta = meta.findChild("EJBEnvironment", null, null);
        if (ddEnvListMeta == null) {
            ddEnvListMeta = new MetaData("EJBEnvironment");
            meta.addChild(ddEnvListMeta);
        }
        if (env != null) {
            List list = env.getChildren("environmentEntry");
            int size = list.size();
            for (int i = 0; i < size; i++) {
                Element e = (Element) list.get(i);
                String s = e.getChildTextTrim("name");
                MetaData md = ddEnvListMeta.findChild("EJBEnvEntry", "Name", s);
                if (null == md) {
                    md = new MetaData("EJBEnvEntry");
                    md.setValue("Name", s);
                    ddEnvListMeta.addChild(md);
                }
                md.setValue("Value", e.getChildTextTrim("value"));
            }
        }

        // After merging, every child must be an EJBEnvEntry with a Value. So an entry declared
        // without a value must get one from the plan.
        MetaData child = ddEnvListMeta.getFirstChild();
        while (null != child) {
            if (!child.getType().equals("EJBEnvEntry")) {
                DeployEJBUtil.throwDeploymentEx(EJBResources.BAD_TYPE_ERR, "ENV_ENTRY", null, m_displayName);
            }
            if (null == child.getStringValue("Value")) {
                DeployEJBUtil.throwDeploymentEx(EJBResources.MISSING_ERR, "value", null, m_displayName);
            }
            child = child.getNextMetaData();
        }
    }

    /**
     * Marks every matched method as excluded. handleRoles later turns such a method into an entry
     * with no roles.
     */
    private void doExcludeListStep1(Element descriptor) throws AgoDeploymentException {
        Element elExcludeList = descriptor.getChild("exclude-list");
        if (null == elExcludeList)
            return;

        List listMethod = elExcludeList.getChildren("method");
        int size = listMethod.size();
        for (int i = 0; i < size; i++) {
            Element elMethod = (Element) listMethod.get(i);
            List methods = getMethodList(elMethod);
            for (int j = 0; j < methods.size(); j++)
                ((EJBMethodInfo) methods.get(j)).setExclude(true);
        }
    }

    /**
     * Codes for transaction type, acknowledge mode, destination type and durability come from the
     * parallel SDD_/MD_ tables. The selector is stored even when absent.
     */
    private void doMessageBeanDD(Element bean, MetaData meta) {
        convertDDtoMD(bean, meta, "transaction-type", "EJBTransactionType",
                SDD_TRANSACTION_TYPE, MD_TRANSACTION_TYPE, -1);
        meta.setValue("EJBMessageSelector", bean.getChildTextTrim("message-selector"));
        convertDDtoMD(bean, meta, "acknowledge-mode", "EJBMessageAcknowledgeMode",
                SDD_ACKNOWLEDGE_MODE, MD_ACKNOWLEDGE_MODE, -1);

        // Without a message-driven-destination, the destination type and durability stay unset.
        Element eltDest = bean.getChild("message-driven-destination");
        if (null == eltDest)
            return;
        convertDDtoMD(eltDest, meta, "destination-type", "EJBMessageDestinationType",
                SDD_DESTINATION_TYPE, MD_DESTINATION_TYPE, -1);
        convertDDtoMD(eltDest, meta, "subscription-durability",
                "EJBMessageDurableSubscription", SDD_SUBSCRIPTION_DURABILITY,
                MD_SUBSCRIPTION_DURABILITY, -1);
    }

    /**
     * Destination and connection factory names are always written, as null when the plan leaves
     * them out. The other values are written only when present.
     */
    private void doMessageBeanDP(Element bean, MetaData meta) {
        String s = bean.getChildTextTrim("destinationName");
        meta.setValue("EJBMessageDestinationName", s);
        s = bean.getChildTextTrim("connectionFactoryName");
        meta.setValue("EJBJMSConnectionFactoryName", s);
        s = bean.getChildTextTrim("userName");
        if (s != null)
            meta.setValue("EJBJMSConnectionUserName", s);
        s = bean.getChildTextTrim("password");
        if (s != null)
            meta.setValue("EJBJMSConnectionPassword", s);
        s = bean.getChildTextTrim("serverSessionMaxMsgs");
        if (s != null)
            meta.setValue("EJBJMSMaxServerSessionMessages", Integer.parseInt(s));
        s = bean.getChildTextTrim("maxPoolSize");
        if (s != null)
            meta.setValue("EJBJMSMaxServerSessionPoolSize", Integer.parseInt(s));
        s = bean.getChildTextTrim("clientID");
        if (s != null)
            meta.setValue("EJBMessageClientId", s);
        s = bean.getChildTextTrim("subscriptionName");
        if (s != null)
            meta.setValue("EJBMessageSubscriptionName", s);

        // The addon is appended directly with no separator. For example, "a='1'" plus " AND b=2"
        // gives "a='1' AND b=2".
        s = bean.getChildTextTrim("selectorAddon");
        if (null != s) {
            String selector = meta.getStringValue("EJBMessageSelector");
            selector = (null == selector) ? s : selector + s;
            meta.setValue("EJBMessageSelector", selector);
        }
    }

    /**
     * Stores the method count from the deploy state. Beans without a state get no count.
     */
    private void doMethodCount(Element bean, MetaData meta) {
        String strBeanName = bean.getChildTextTrim("beanName");
        EJBDeployState state = getDeployState(strBeanName);
        if (null == state)
            return;
        if (state.isMessageDrivenBean()) {
            meta.setValue("EJBMethodCount", 0); // skip setting acl
        } else {
            meta.setValue("EJBMethodCount", state.getMethodCount());
        }
    }

    /**
     * Always adds an EJBAccessControlList. It is filled from the eight method lists and five
     * remove methods of the deploy state, with one entry per method for which handleRoles produces
     * one.
     */
    private void doMethodPermissionExcludeListStep2(Element bean, MetaData meta) {
        String strBeanName = bean.getChildTextTrim("beanName");
        MetaData metaACList = new MetaData("EJBAccessControlList");
        meta.addChild(metaACList);
        EJBDeployState state = getDeployState(strBeanName);
        if (state == null) {
            return;
        }
        List listMethod;
        EJBMethodInfo minfo;
        for (int i = 0; i < 8; i++) {
            listMethod = state.getMethodList(i);
            if (null == listMethod) {
                continue;
            }
            for (int j = 0; j < listMethod.size(); j++) {
                minfo = (EJBMethodInfo) listMethod.get(j);
                handleRoles(metaACList, minfo);
            }
        }

        for (int i = 0; i < 5; i++) {
            minfo = state.getRemoveMethod(i);
            handleRoles(metaACList, minfo);
        }
    }

    /**
     * Turns each method-permission into role indexes on the matched method infos. For example,
     * with declared roles [admin, user], role-name user becomes index 1.
     */
    private void doMethodPermissionStep1(Element descriptor) throws AgoDeploymentException {
        HashMap mapSecurityRole = new HashMap();
        // A role declared twice maps to its later position.
        for (int i = 0, size = m_securityRoleList.size(); i < size; i++) {
            mapSecurityRole.put((String) m_securityRoleList.get(i), new Integer(i));
        }

        List listMethodPermission = descriptor.getChildren("method-permission");
        for (int i = 0; i < listMethodPermission.size(); i++) {
            Element el = (Element) listMethodPermission.get(i);

            // An unchecked permission ignores its role names and marks the methods unchecked.
            Element unchecked = el.getChild("unchecked");
            HashSet setRoleIndex = null;
            if (null == unchecked) {
                List listRoleName = el.getChildren("role-name");
                int size = listRoleName.size();
                setRoleIndex = new HashSet(size);
                for (int j = 0; j < size; j++) {
                    String strRoleName = ((Element) listRoleName.get(j)).getTextTrim();
                    Integer roleIndex = (Integer) mapSecurityRole.get(strRoleName);
                    // Role names that are not declared in security-role are dropped without an
                    // error.
                    if (roleIndex != null) {
                        setRoleIndex.add(roleIndex);
                    }
                }
            }

            List listMethod = el.getChildren("method");
            int size = listMethod.size();
            for (int j = 0; j < size; j++) {
                Element elMethod = (Element) listMethod.get(j);
                List methods = getMethodList(elMethod);
                EJBMethodInfo minfo;

                int sz = methods.size();
                for (int k = 0; k < sz; k++) {
                    minfo = (EJBMethodInfo) methods.get(k);
                    if (null == unchecked) {
                        minfo.addRoles(setRoleIndex);
                    } else {
                        minfo.setUnchecked();
                    }
                }
            }
        }
    }

    /**
     * Assumes a beanPersistenceInfoList element. The bean list is attached before the relations,
     * because relation processing reads the tables the list creates.
     */
    private void doPersistenceInfoDP(Element persistenceInfo) throws AgoDeploymentException {
        Element infoList = persistenceInfo.getChild("beanPersistenceInfoList");
        MetaData meta = new MetaData("EJBBeans");
        // Reuses the EJBPersistenceInfo node that doRelationshipsDD created when the descriptor
        // had relationships.
        if (m_persistInfo == null) {
            m_persistInfo = new MetaData("EJBPersistenceInfo");
            m_mdRoot.addChild(m_persistInfo);
        }
        m_persistInfo.addChild(meta);
        doBeanPersistenceInfoListDP(infoList, meta);

        Element relationList = persistenceInfo.getChild("relationsList");
        if (null != relationList) {
            meta = new MetaData("EJBRelationList");
            doRelationsListDP(meta, relationList);
            m_persistInfo.addChild(meta);
        }
    }

    /**
     * home and remote must appear together, and so must local-home and local. At least one of the
     * two pairs is required.
     */
    private void doRMIBeanCommonDD(Element bean, MetaData meta) throws AgoDeploymentException {
        boolean foundOne = false;
        Element elt = bean.getChild("home");
        String s = bean.getChildTextTrim("remote");
        if (elt != null) {
            // The home class text is stored untrimmed, while the component interface uses trimmed
            // text.
            meta.setValue("EJBRemoteHomeInterfaceClass", elt.getText());
            if (s == null) {
                DeployEJBUtil.throwDeploymentEx(EJBResources.MISSING_ERR,
                        "remote interface", null, m_displayName);
            }
            meta.setValue("EJBRemoteComponentInterfaceClass", s);
            foundOne = true;
        } else if (s != null) {
            DeployEJBUtil.throwDeploymentEx(EJBResources.MISSING_ERR,
                    "home interface", null, m_displayName);
        }

        elt = bean.getChild("local-home");
        s = bean.getChildTextTrim("local");
        if (elt != null) {
            meta.setValue("EJBLocalHomeInterfaceClass", elt.getText());
            if (s == null) {
                DeployEJBUtil.throwDeploymentEx(EJBResources.MISSING_ERR,
                        "local interface", null, m_displayName);
            }
            meta.setValue("EJBLocalComponentInterfaceClass", s);
            foundOne = true;
        } else if (s != null) {
            DeployEJBUtil.throwDeploymentEx(EJBResources.MISSING_ERR,
                    "local home interface", null, m_displayName);
        }

        if (false == foundOne) {
            DeployEJBUtil.throwDeploymentEx(EJBResources.MISSING_ERR,
                    "local/remote", null, m_displayName);
        }

        // Security role references are recorded only for beans with interfaces, so message-driven
        // beans get no EJBRoleRefs node.
        doSecurityRoleRefDD(bean, meta);
    }

    /**
     * At least one of the remote and local JNDI names is required. Both are stored on the bean
     * node and on the deploy state, where getEJBReferences reads them.
     */
    private void doRMIBeanDP(Element beanTag, MetaData meta) throws AgoDeploymentException {
        boolean gotOne = false;
        String remoteJNDIName = beanTag.getChildTextTrim("beanJNDIName");
        if (null != remoteJNDIName) {
            meta.setValue("EJBRemoteJndiName", remoteJNDIName);
            gotOne = true;
        }
        String localJNDIName = beanTag.getChildTextTrim("beanLocalJNDIName");
        if (null != localJNDIName) {
            meta.setValue("EJBLocalJndiName", localJNDIName);
            gotOne = true;
        }
        // The IOR security settings are read from the same bean-type element as the JNDI names.
        doSequrityConfigDP(beanTag, meta);

        Element bean = beanTag.getChild("bean");
        String beanName = bean.getChildTextTrim("beanName");
        EJBDeployState state = getDeployState(beanName);
        if (null != state) {
            if (null != remoteJNDIName)
                state.setRemoteJNDIName(remoteJNDIName);
            if (null != localJNDIName)
                state.setLocalJNDIName(localJNDIName);
        }
        if (false == gotOne) {
            DeployEJBUtil.throwDeploymentEx(EJBResources.MISSING_ERR_DP,
                "JNDI name", null, m_displayName);
        }
    }

    /**
     * Handles one plan relation with exactly two relationRole elements. Both ends get their column
     * positions before any SQL is built, because setupSQL reads the partner end's positions.
     */
    private void doRelationDP(Element relation) throws AgoDeploymentException {
        Element linkTableElement = relation.getChild("linkTable");
        String linkTableName = null;
        if (null != linkTableElement) {
            linkTableName = linkTableElement.getChildTextTrim("name");
        }

        List li = relation.getChildren("relationRole");
        Element role1 = (Element) li.get(0);
        Element role2 = (Element) li.get(1);

        // The link table's TABLE node must exist before the role ends can translate their column
        // names against it.
        if (null != linkTableName) {
            setupLinkTableMeta(role1, role2, linkTableName);
        }
        String ejbName1 = role1.getChildTextTrim("beanName");
        String ejbName2 = role2.getChildTextTrim("beanName");
        String cmrName1 = role1.getChildTextTrim("cmrFieldName");
        String cmrName2 = role2.getChildTextTrim("cmrFieldName");

        // The pair is first looked up under role1's bean and CMR field. metas[0] is then role1's
        // end.
        MetaData[] metas = getRelationPairMeta(ejbName1, cmrName1);
        if (null != metas) {
            doRelationRoleDP(metas[0], role1, ejbName1, metas[1], linkTableName);
            doRelationRoleDP(metas[1], role2, ejbName2, metas[0], linkTableName);

            setupSQL(metas[0], ejbName1, metas[1], linkTableName);
            setupSQL(metas[1], ejbName2, metas[0], linkTableName);
        } else {
            // If role1 has no CMR field, the pair is stored under role2's key with role2's end
            // first, so the indexes are swapped to keep role1 on metas[1].
            metas = getRelationPairMeta(ejbName2, cmrName2);
            if (null == metas)
                DeployEJBUtil.throwDeploymentEx(EJBResources.UNKNOWN_EJB_ERR, ejbName2,
                        null, m_displayName);
            doRelationRoleDP(metas[1], role1, ejbName1, metas[0], linkTableName);
            doRelationRoleDP(metas[0], role2, ejbName2, metas[1], linkTableName);

            setupSQL(metas[1], ejbName1, metas[0], linkTableName);
            setupSQL(metas[0], ejbName2, metas[1], linkTableName);
        }
    }

    /**
     * Without a link table, named columnNames give positions in the bean's table and mark the end
     * as needing an update. Otherwise the end uses the bean's primary key columns.
     */
    private void doRelationRoleDP(MetaData meta, Element role, String ejbName)
            throws AgoDeploymentException {
        MetaData beanMeta = (MetaData) m_beanPersistInfos.get(ejbName);
        MetaData tableMeta = beanMeta.findChild("TABLE", null, null, false);
        int[] columnNos = null;

        Element e = role.getChild("columnNames");
        if (null != e) {
            // For example, if dept_id has Index 3 in the table, columnNames [dept_id] stores {3}.
            String[] columnNames = getStringArray(e, null);
            columnNos = translateColumnNumbers(columnNames, tableMeta);
            meta.setValue("EJBRelationColumnNo", columnNos);
            meta.setValue("EJBRelationUpdateRequired", true);
        } else {
            columnNos = tableMeta.getIntArrayValue("EJBPKeyColumns");
            meta.setValue("EJBRelationColumnNo", columnNos);
        }
    }

    /**
     * With a link table, the end's own column numbers are its bean's primary key. A ManyRelation
     * child holds the positions of this role's columns inside the link table.
     */
    private void doRelationRoleDP(MetaData meta, Element role, String ejbName,
            MetaData partnerMeta, String linkTableName) throws AgoDeploymentException {
        if (null == linkTableName) {
            doRelationRoleDP(meta, role, ejbName);
            return;
        }

        MetaData beanMeta = (MetaData) m_beanPersistInfos.get(ejbName);
        MetaData tableMeta = beanMeta.findChild("TABLE", null, null, false);
        int[] pkColumnNos = tableMeta.getIntArrayValue("EJBPKeyColumns");

        meta.setValue("EJBRelationColumnNo", pkColumnNos);

        Element e = role.getChild("columnNames");
        String[] columnNames = getStringArray(e, null);

        locateTableMeta(partnerMeta);
        MetaData md = new MetaData("ManyRelation");
        md.setValue("EJBLinkTable", linkTableName);
        // The link table node was created by setupLinkTableMeta, with role1's columns first.
        MetaData linkTableMeta = (MetaData) m_tableMetas.get(linkTableName);
        int[] columnNos = translateColumnNumbers(columnNames, linkTableMeta);
        md.setValue("EJBRelationColumnNo", columnNos);
        meta.addChild(md);
    }

    /**
     * Processes each relation in document order.
     */
    private void doRelationsListDP(MetaData meta, Element relationList)
            throws AgoDeploymentException {
        List list = relationList.getChildren("relation");
        for (int i = 0, size = list.size(); i < size; i++) {
            doRelationDP((Element) list.get(i));
        }
    }

    /**
     * Each ejb-relation yields two end nodes that share the same EJBRelationID, its 0-based
     * position. The ends are added to the relation list as adjacent pairs.
     */
    private void doRelationshipsDD(Element relationships) throws AgoDeploymentException {
        if (relationships == null)
            return;
        m_persistInfo = new MetaData("EJBPersistenceInfo");
        m_mdRoot.addChild(m_persistInfo);
        MetaData relationsMeta = new MetaData("EJBRelationList");
        m_persistInfo.addChild(relationsMeta);

        List list = relationships.getChildren();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            MetaData md1 = new MetaData("EJBRelation");
            MetaData md2 = new MetaData("EJBRelation");
            md1.setValue("EJBRelationID", i);
            md2.setValue("EJBRelationID", i);
            doEjbRelationPairDD((Element) list.get(i), md1, md2);
            relationsMeta.addChild(md1);
            relationsMeta.addChild(md2);
        }
    }

    /**
     * Records each resource-env-ref by name and type. The node is always added, because
     * doResourceEnvRefsDP reads it without a null check.
     */
    private void doResourceEnvRefsDD(Element bean, MetaData meta) {
        MetaData resRefMeta = new MetaData("J2EEResEnvRefs");

        List ddRefList = bean.getChildren("resource-env-ref");
        Iterator ddIter = ddRefList.iterator();
        while (ddIter.hasNext()) {
            Element ddRef = (Element) ddIter.next();
            String ddRefName = ddRef.getChildTextTrim("resource-env-ref-name");
            String ddRefType = ddRef.getChildTextTrim("resource-env-ref-type");
            MetaData resRefEntryRunMeta = resRefMeta.addChild();
            resRefEntryRunMeta.setType("J2EEResEnvRef");
            resRefEntryRunMeta.setValue("Name", ddRefName);
            resRefEntryRunMeta.setValue("Type", ddRefType);
        }
        meta.addChild(resRefMeta);
    }

    /**
     * Copies resourceJNDIName from the plan onto the descriptor entry with the same Name. Plan
     * entries with unknown names are ignored.
     */
    private void doResourceEnvRefsDP(Element bean, MetaData meta) throws AgoDeploymentException {
        Element e = bean.getChild("resourceEnvReferenceList");
        if (e == null)
            return; // not error
        HashMap mapNameSource = new HashMap();
        List list = e.getChildren("resourceEnvReference");
        int size = list.size();
        for (int i = 0; i < size; i++) {
            e = (Element) list.get(i);
            String entryName = e.getChildTextTrim("name");
            mapNameSource.put(entryName, e);
        }

        MetaData metaMergeResourceEnvRef = meta.getTypedMetaData("J2EEResEnvRefs", false);
        MetaData metaEntry = metaMergeResourceEnvRef.getFirstChild();
        while (null != metaEntry) {
            String strName = metaEntry.getStringValue("Name", "");
            Element eDP = (Element) mapNameSource.get(strName);
            if (null != eDP) {
                String s = eDP.getChildTextTrim("resourceJNDIName");
                if (null != s) {
                    metaEntry.setValue("jndi-name", s);
                }
            }
            metaEntry = metaEntry.getNextMetaData();
        }
    }

    /**
     * Records each resource-ref with its auth code: Application is 1 and Container is 0, in any
     * case, and other text gives -1. The res-auth text is compared without a null check, so it
     * must be present.
     */
    private void doResourceRefDD(Element bean, MetaData meta) {
        MetaData metaRefs = new MetaData("J2EEResRefs");
        List list = bean.getChildren("resource-ref");
        int size = list.size();
        for (int i = 0; i < size; i++) {
            Element el = (Element) list.get(i);
            MetaData metaRefEntry = new MetaData("J2EEResRef");
            metaRefEntry.setValue("Name", el.getChildTextTrim("res-ref-name"));
            metaRefEntry.setValue("Type", el.getChildTextTrim("res-type"));
            String str = el.getChildTextTrim("res-auth");
            int iValue = -1;
            if (str.equalsIgnoreCase("Application")) {
                iValue = 1;
            } else if (str.equalsIgnoreCase("Container")) {
                iValue = 0;
            }
            metaRefEntry.setValue("J2EEResAuth", new Integer(iValue));
            metaRefs.addChild(metaRefEntry);
        }
        meta.addChild(metaRefs);
    }

    /**
     * For each descriptor resource reference matched by Name, only the first plan setting present
     * is stored, in this order: dataSource, resourceURL, resourceJNDIName, then mailRefProperties.
     */
    private void doResourceRefsDP(Element bean, MetaData meta) {
        Element e = bean.getChild("resourceReferenceList");
        if (e == null)
            return; // not error
        HashMap mapNameSource = new HashMap();
        List list = e.getChildren("resourceReference");
        int size = list.size();
        for (int i = 0; i < size; i++) {
            e = (Element) list.get(i);
            String entryName = e.getChildTextTrim("name");
            mapNameSource.put(entryName, e);
        }

        MetaData metaMergeResourceRef = meta.getTypedMetaData("J2EEResRefs", false);
        MetaData metaEntry = metaMergeResourceRef.getFirstChild();
        while (null != metaEntry) {
            String strName = metaEntry.getStringValue("Name", "");
            Element eDP = (Element) mapNameSource.get(strName);
            if (null != eDP) {
                String s = eDP.getChildTextTrim("dataSource");
                if (null != s) {
                    metaEntry.setValue("DataSource", s);
                } else {
                    s = eDP.getChildTextTrim("resourceURL");
                    if (null != s) {
                        metaEntry.setValue("URL", s);
                    } else {
                        s = eDP.getChildTextTrim("resourceJNDIName");
                        if (null != s) {
                            metaEntry.setValue("jndi-name", s);
                        } else {
                            Element elMail = eDP.getChild("mailRefProperties");
                            if (null != elMail) {
                                metaEntry.setValue("J2EEResMailProps", getStringArray(
                                        elMail, null));
                            }
                        }
                    }
                }
            }
            metaEntry = metaEntry.getNextMetaData();
        }
    }

    /**
     * Builds one RoleMapping per declared role, in declaration order, with Index equal to the
     * role's position. Principals come from the plan's roleMap.
     */
    private void doRoleMappingDP(Element root, MetaData meta) {
        String lenientSecurity = root.getChildTextTrim("lenientSecurity");
        if (lenientSecurity != null) {
            // Any value other than "true", in any case, stores FALSE.
            meta.setValue("EJBLenientSecurity", (lenientSecurity
                    .equalsIgnoreCase("true")) ? Boolean.TRUE : Boolean.FALSE);
        }
        Element elRoleMap = root.getChild("roleMap");
        if (null == elRoleMap)
            return; // legal thing
        List listRoleMapping = elRoleMap.getChildren("roleMapping");
        MetaData metadata = new MetaData("RoleMappingList");
        meta.addChild(metadata);
        HashMap roleMapping = new HashMap();
        int size = listRoleMapping.size();
        for (int i = 0; i < size; i++) {
            Element el = (Element) listRoleMapping.get(i);
            String roleName = el.getChildTextTrim("name");
            String[] principalList = null;
            Element principal = el.getChild("principalList");
            if (null != principal) {
                principalList = getStringArray(principal, null);
            } else {
                // Without a principalList, the single userOrGroupName becomes a one-element
                // principal array.
                String[] p = {el.getChildTextTrim("userOrGroupName")};
                principalList = p;
            }
            roleMapping.put(roleName, principalList);
        }
        int size1 = m_securityRoleList.size();
        for (int i = 0; i < size1; i++) {
            String roleName = (String) m_securityRoleList.get(i);
            MetaData md = new MetaData("RoleMapping");
            md.setValue("Name", roleName);
            // Entries are removed as they are used, so the map afterwards holds only mappings for
            // names that are not declared roles.
            String[] principalList = (String[]) roleMapping.remove(roleName);
            if (null != principalList)
                md.setValue("Principals", principalList);
            md.setValue("Index", i);
            metadata.addChild(md);
        }
        if (roleMapping.size() != 0) // unmapped roles are only reported
            if (deployDebug(AgiDeployInfo.VERBOSE_LOW)) {
                System.out
                        .println("%%% WARNING: the following roles are not mapped for "
                                + m_displayName);
                Iterator iter = roleMapping.keySet().iterator();
                while (iter.hasNext())
                    System.out.println("    " + iter.next());
            }
    }

    /**
     * Sets the plan's roleLink as EJBLink on the descriptor role reference of the same name.
     * Unknown names are printed at low verbosity and skipped.
     */
    private void doRoleRefsDP(Element bean, MetaData meta) throws AgoDeploymentException {
        Element e = bean.getChild("securityRoleReferenceList");
        if (e == null)
            return; // not error

        HashMap map = new HashMap();
        // Every entry was built with a Name by doSecurityRoleRefDD, so a nameless entry is treated
        // as impossible.
        MetaData metaRoleRef = meta.getTypedMetaData("EJBRoleRefs", false);
        MetaData metaEntry = metaRoleRef.getFirstChild();
        while (null != metaEntry) {
            String name = metaEntry.getStringValue("Name", null);
            if (null == name) {
                throw new RuntimeException("not possible, bad meta: " + m_displayName);
            }
            map.put(name, metaEntry);
            metaEntry = metaEntry.getNextMetaData();
        }

        List roleRefList = e.getChildren("securityRoleReference");
        int size = roleRefList.size();
        for (int i = 0; i < size; i++) {
            Element roleRef = (Element) roleRefList.get(i);
            String name = roleRef.getChildTextTrim("name");
            MetaData entry = (MetaData) map.get(name);
            if (null == entry) {
                if (deployDebug(AgiDeployInfo.VERBOSE_LOW))
                    System.out.println("%%% Unknown roleLink: " + name);
                continue;
            }
            String s = roleRef.getChildTextTrim("roleLink");
            if (null != s)
                entry.setValue("EJBLink", s);
        }
    }

    /**
     * Stops at the first missing level, so a run-as without a role-name, or with an empty one,
     * sets nothing.
     */
    private void doRunAsDD(Element bean, MetaData meta) throws AgoDeploymentException {
        Element securityIdentityElement = bean.getChild("security-identity");
        if (securityIdentityElement == null)
            return;
        Element runAsElement = securityIdentityElement.getChild("run-as");
        if (runAsElement == null)
            return;
        String runAsIdentity = runAsElement.getChildTextTrim("role-name");
        if (null == runAsIdentity || runAsIdentity.length() == 0)
            return;
        meta.setValue("J2EERunAsIdentity", runAsIdentity);
    }

    /**
     * Entries without a role-name are skipped. A missing role-link is stored as null, so
     * doRoleRefsDP can supply it from the plan.
     */
    private void doSecurityRoleRefDD(Element bean, MetaData meta) throws AgoDeploymentException {
        MetaData metaEJBRoleRefs = new MetaData("EJBRoleRefs");
        List roleRefList = bean.getChildren("security-role-ref");
        int size = roleRefList.size();
        for (int i = 0; i < size; i++) {
            Element roleRef = (Element) roleRefList.get(i);
            String s = roleRef.getChildTextTrim("role-name");
            if (null == s)
                continue;
            MetaData metaRoleRefEntry = new MetaData("EJBRoleRef");
            metaRoleRefEntry.setValue("Name", s);
            s = roleRef.getChildTextTrim("role-link");
            // if not set, it is legal, leave it to deploy time
            metaRoleRefEntry.setValue("EJBLink", s);
            metaEJBRoleRefs.addChild(metaRoleRefEntry);
        }
        meta.addChild(metaEJBRoleRefs);
    }

    /**
     * When iorSecurityConfig exists, it always adds TransportConfig, ASContext and SASContext
     * children, each possibly empty, so readers see all three.
     */
    private void doSequrityConfigDP(Element bean, MetaData meta) {
        Element securityConfig = bean.getChild("iorSecurityConfig");
        if (null == securityConfig)
            return;
        MetaData iorMeta = new MetaData("IORSecurityConfig");
        meta.addChild(iorMeta);
        String s = null;

        Element transportConfig = securityConfig.getChild("transportConfig");
        MetaData md = new MetaData("TransportConfig");
        if (transportConfig != null) {
            s = transportConfig.getChildTextTrim("integrity");
            if (s != null)
                md.setValue("Integrity", s);
            s = transportConfig.getChildTextTrim("confidentiality");
            if (s != null)
                md.setValue("Confidentiality", s);
            s = transportConfig.getChildTextTrim("establishTrustInClient");
            if (s != null)
                md.setValue("EstablishTrustInClient", s);
            s = transportConfig.getChildTextTrim("establishTrustInServer");
            if (s != null)
                md.setValue("EstablishTrustInServer", s);
        }
        iorMeta.addChild(md);

        Element asContext = securityConfig.getChild("asContext");
        md = new MetaData("ASContext");
        if (asContext != null) {
            s = asContext.getChildTextTrim("authMethod");
            if (s != null)
                md.setValue("AuthMethod", s);
            s = asContext.getChildTextTrim("realm");
            if (s != null)
                md.setValue("Realm", s);
            s = asContext.getChildTextTrim("asContextRequired");
            // Required is set only when asContext is present: true for "true" in any case,
            // otherwise false.
            boolean required = false;
            if ("True".equalsIgnoreCase(s))
                required = true;
            md.setValue("Required", required);
        }
        iorMeta.addChild(md);

        Element sasContext = securityConfig.getChild("sasContext");
        md = new MetaData("SASContext");
        if (sasContext != null) {
            s = sasContext.getChildTextTrim("callerPropagation");
            if (s != null)
                md.setValue("CallerPropagation", s);
        }
        iorMeta.addChild(md);
    }

    /**
     * Stores the transaction and session type codes. For example, Bean gives 0 and Stateless gives
     * 0, while missing elements leave the values unset.
     */
    private void doSessionBeanDD(Element bean, MetaData meta) {
        convertDDtoMD(bean, meta, "transaction-type", "EJBTransactionType",
                SDD_TRANSACTION_TYPE, MD_TRANSACTION_TYPE, -1);
        convertDDtoMD(bean, meta, "session-type", "EJBSessionType", SDD_SESSION_TYPE,
                MD_SESSION_TYPE, -1);
    }

    private void doSessionBeanDP(Element sessionBean, MetaData meta)
            throws AgoDeploymentException {
        // Pool and timeout values must be plain integers, since Integer.parseInt throws on other
        // text.
        String s = sessionBean.getChildTextTrim("maxPoolSize");
        if (null != s) {
            meta.setValue("EJBMaxPoolSize", Integer.parseInt(s));
        }
        s = sessionBean.getChildTextTrim("initialPoolSize");
        if (null != s) {
            meta.setValue("EJBInitialPoolSize", Integer.parseInt(s));
        }
        s = sessionBean.getChildTextTrim("poolingPolicy");
        if (null != s) {
            if (s.equalsIgnoreCase("CREATE"))
                meta.setValue("EJBPoolingPolicy", 0);
            else if (s.equalsIgnoreCase("FAIL"))
                meta.setValue("EJBPoolingPolicy", 1);
        }
        s = sessionBean.getChildTextTrim("recoverable");
        if (null != s) {
            boolean recoverable = false;
            if ("True".equalsIgnoreCase(s))
                recoverable = true;
            meta.setValue("RecoverableBean", recoverable);
        }
        s = sessionBean.getChildTextTrim("timeout");
        if (null != s) {
            int timeout = Integer.parseInt(s);
            // The plan timeout is multiplied by 60 before it is stored. For example, "5" becomes
            // 300.
            meta.setValue("EJBSessionTimeout", timeout * 60);
        }
        doRMIBeanDP(sessionBean, meta);
    }

    /**
     * Builds the TABLE node for one entity. Field nodes are placed by the bean's cmp-field
     * position in the descriptor, not by the order of the plan. For example, descriptor fields
     * [id, name, age] and plan order name, id, age give Index values 1, 0, 2 and an EJBCMPList of
     * {1, 0, 2}. The plan must list every declared cmp field and no other, and each column only
     * once.
     */
    private void doTableDP(HashMap columnNames, MetaData tableMeta, Element table, String ejbName)
            throws AgoDeploymentException {
        String s = table.getChildTextTrim("name");
        tableMeta.setValue("Name", s);
        // Registered under the bean name so that relation handling and the SQL handler lookup can
        // find this table.
        m_tableMetas.put(ejbName, tableMeta);
        List li = table.getChildren("field");
        final int size = li.size();
        // save, pkey is zero-based column positions
        ArrayList pkList = new ArrayList();
        ArrayList cmpList = new ArrayList();
        HashMap cmpMap = (HashMap) m_cmp.get(ejbName);
        // A plan table with fields for a bean that declares no cmp-field is rejected.
        if (cmpMap == null && size != 0) {
            DeployEJBUtil.throwDeploymentEx(EJBResources.MISSING_ERR,
                    "cmp-field", null, m_displayName);
        }
        // Index is the descriptor position and must stay below Size, so each declared cmp field
        // needs its plan entry.
        if (cmpMap != null && size < cmpMap.size()) {
            DeployEJBUtil.throwDeploymentEx(EJBResources.MISSING_ERR,
                    "cmpFieldName", null, m_displayName);
        }
        tableMeta.setValue("Size", size);
        // Each Field lands at its descriptor position rather than its plan position, and the nodes
        // are added in that order afterwards.
        MetaData[] mds = new MetaData[size];
        for (int i = 0; i < size; i++) {
            Element field = (Element) li.get(i);
            MetaData fieldMeta = new MetaData("Field");

            String fieldName = field.getChildTextTrim("cmpFieldName");
            if (null == fieldName) {
                DeployEJBUtil.throwDeploymentEx(EJBResources.MISSING_ERR,
                        "cmpFieldName", null, m_displayName);
            }
            //cmpMap is read-only in here, must be not null, and must match, it is legal cmp
            Integer location = (Integer) cmpMap.get(fieldName);
            if (null == location) {
                DeployEJBUtil.throwDeploymentEx(EJBResources.MISSING_ERR,
                        fieldName, null, m_displayName);
            }
            fieldMeta.setValue("CMPFieldName", fieldName);
            // cmpList keeps plan order and becomes EJBCMPList, which maps each plan position to a
            // descriptor position.
            cmpList.add(location);
            String fieldType = getCMPReturnType(ejbName, fieldName);
            if (fieldType == null) {
                throw new AgoDeploymentException("Unknown cmp field '" + fieldName
                        + "' in deployment plan for " + m_displayName);
            }
            fieldMeta.setValue("ClassName", fieldType);
            // Key fields also go into pkList in plan order. This list becomes EJBPKeyColumns only
            // when no generated key column is added.
            if (isPartOfPK(fieldName, ejbName)) {
                fieldMeta.setValue("EJBPartOfPrimaryKey", true);
                pkList.add(location);
            }
            s = field.getChildTextTrim("columnName");
            if (null == s) {
                DeployEJBUtil.throwDeploymentEx(EJBResources.MISSING_ERR,
                        "columnName", null, m_displayName);
            }
            // A column name may map to only one field within the table.
            if (columnNames.get(s) != null) {
                DeployEJBUtil.throwDeploymentEx(EJBResources.DUPLICATE_COLUMN_ERR,
                        s, null, m_displayName);
            }
            // The Field node is stored under its column name, so doBeanPersistenceInfoDP can tell
            // CMP columns from CMR ones it adds later.
            columnNames.put(s, fieldMeta);
            fieldMeta.setValue("columnName", s);
            // non pk auto increment column is here now
            Element autoInc = field.getChild("autoInc");
            // A non-key auto-increment column also registers its CMP field name on the deploy
            // state.
            if (null != autoInc) {
                handleAutoIncrementElement(fieldMeta, autoInc);
                EJBDeployState state = getDeployState(ejbName);
                if (state == null)
                    DeployEJBUtil.throwDeploymentEx(EJBResources.UNKNOWN_EJB_ERR,
                            ejbName, null, m_displayName);
                state.setAutoIncField(fieldName);
            }
            s = field.getChildTextTrim("deltaType");
            if (null != s && s.equalsIgnoreCase("true"))
                fieldMeta.setValue("EJBDeltaType", true);
            int loc = location.intValue();
            // For example, if name is declared second, its Field gets Index 1 wherever it appears
            // in the plan.
            fieldMeta.setValue("Index", loc);
            // this may not be valid, but leave it here for the moment in mds[]
            mds[loc] = fieldMeta;
        }
        // now it is time to add them
        for (int i = 0; i < size; i++) {
            // Adds the Field nodes in descriptor order. This relies on the plan fields covering
            // positions 0 to size-1.
            tableMeta.addChild(mds[i]);
        }

        // A generated key column, when there is one, is appended at position size, after all CMP
        // columns.
        int[] pks = handleUnknownPKClass(ejbName, tableMeta, size);
        int[] cmps = convertToIntArray(cmpList);
        if (cmps != null) {
            tableMeta.setValue("EJBCMPList", cmps);
        }
        if (pks == null) {
            pks = convertToIntArray(pkList);
        }
        tableMeta.setValue("EJBPKeyColumns", pks);
    }

    /**
     * Each sqlSubstitution replaces one statement on the deploy state. A marker child picks the
     * lifecycle statement, and anything else is treated as a named method.
     */
    private void doUserDefinedSQL(Element entityBean, String beanName)
            throws AgoDeploymentException {
        Element sqlList = entityBean.getChild("sqlSubstitutionList");
        if (sqlList == null)
            return;
        EJBDeployState state = getDeployState(beanName);
        if (state == null)
            DeployEJBUtil.throwDeploymentEx(EJBResources.UNKNOWN_EJB_ERR, beanName, null, m_displayName);
        List list = sqlList.getChildren("sqlSubstitution");
        int size = list.size();
        for (int i = 0; i < size; i++) {
            Element sql = (Element) list.get(i);
            String stmt = sql.getChildTextTrim("sqlStatement");
            // The first marker found among ejbCreate, ejbRemove, ejbLoad and ejbStore wins.
            if (sql.getChild("ejbCreate") != null) {
                state.setUserDefinedSQL(EJBDeployState.C_SQL_EJBCREATE, stmt);
            } else if (sql.getChild("ejbRemove") != null) {
                state.setUserDefinedSQL(EJBDeployState.C_SQL_EJBREMOVE, stmt);
            } else if (sql.getChild("ejbLoad") != null) {
                state.setUserDefinedSQL(EJBDeployState.C_SQL_EJBLOAD, stmt);
            } else if (sql.getChild("ejbStore") != null) {
                state.setUserDefinedSQL(EJBDeployState.C_SQL_EJBSTORE, stmt);
            } else {
                // A named method needs method and methodParams children. The name is read from the
                // sqlSubstitution element itself.
                Element method = sql.getChild("method");
                String name = sql.getChildTextTrim("name");
                Element mParams = method.getChild("methodParams");
                String[] params = getStringArray(mParams, null);
                state.setUserDefinedSQL(name, params, stmt);
            }
        }
    }

    public void dump() {
        m_mdRoot.DEBUGDump();
    }

    /**
     * Builds the CMP 1.x finder map from every entity in the plan on first use and keeps it
     * afterwards. Beans without finders get no entry, so lookups for them return null.
     */
    private void ensureCMP11Querymethods() {
        if (m_11queries != null)
            return;
        m_11queries = new HashMap();
        Element beansList = m_dpRootElement.getChild("beansList");
        List li = beansList.getChildren("entity");
        int size = li.size();
        for (int i = 0; i < size; i++) {
            Element bean = (Element) li.get(i);
            String name = bean.getChild("bean").getChildTextTrim("beanName");
            Element mList = bean.getChild("finderMethodsList");
            if (null == mList)
                continue;
            List list = mList.getChildren("finderMethod");
            final int n = list.size();
            if (n == 0)
                continue;
            ArrayList queries = new ArrayList();
            for (int j = 0; j < n; j++) {
                Element finder = (Element) list.get(j);
                Element method = finder.getChild("method");
                Element mParams = method.getChild("methodParams");
                String[] params = getStringArray(mParams, null);
                String ql = finder.getChildTextTrim("ejbQL");
                String finderName = method.getChildTextTrim("name");
                QueryInfo info = null;
                // A finder with ejbQL uses it. Otherwise the finder is described by its
                // sqlWhereClause.
                if (null != ql) {
                    info = new Query11Info(ql, finderName, params);
                } else {
                    info = new Query11Info(finderName, params, finder
                            .getChildTextTrim("sqlWhereClause"));
                }
                queries.add(info);
            }
            m_11queries.put(name, queries);
        }
    }

    /**
     * Collects the column names of each role in relations without a link table. A bean in several
     * relations gets the lists joined in document order.
     */
    private void getAllCMRFieldMaps(Element persistenceInfo) {
        if (persistenceInfo == null)
            return;
        Element relationsList = persistenceInfo.getChild("relationsList");
        if (relationsList == null)
            return;
        m_cmrColumns = new HashMap();
        List dpRelations = relationsList.getChildren("relation");
        int size = dpRelations.size();
        for (int i = 0; i < size; i++) {
            Element dpRelation = (Element) dpRelations.get(i);
            Element linkTableElement = dpRelation.getChild("linkTable");
            // Link table relations keep their columns in the link table, so they are left out
            // here.
            if (linkTableElement == null) {
                List roles = dpRelation.getChildren("relationRole");
                int sz = roles.size();
                for (int j = 0; j < sz; j++) {
                    Element role = (Element) roles.get(j);
                    String ejbName = role.getChildTextTrim("beanName");
                    Element elcn = role.getChild("columnNames");
                    if (elcn != null) {
                        ArrayList list = (ArrayList) m_cmrColumns.get(ejbName);
                        if (null == list) {
                            list = new ArrayList();
                        }
                        String[] columnNames = DeployEJBUtil.getStringArrayFromElement(elcn, null);
                        int length = columnNames.length;
                        for (int k = 0; k < length; k++) {
                            list.add(columnNames[k]);
                        }
                        m_cmrColumns.put(ejbName, list);
                    }
                }
            }
        }
    }

    /**
     * Delegates to the deploy state, which must exist for ejbName.
     */
    public String getCMPReturnType(String ejbName, String cmpFieldName) {
        EJBDeployState state = getDeployState(ejbName);
        return state.getCMPReturnType(cmpFieldName);
    }

    /**
     * Returns null when the element is missing or lists no names. Any failure in building the IDs
     * is wrapped in an AgoDeploymentException.
     */
    private int[] getCipherSuites(Element suitesElement) throws AgoDeploymentException {
        if (null == suitesElement) {
            return null;
        }

        // build a temporary array of suite names from the DP file
        final String[] cipherSuites = getStringArray(suitesElement, null);
        if (null == cipherSuites || cipherSuites.length == 0) {
            return null;
        }

        try {
            // build ID array
            AgCipherSuitesSingleton suitesSingleton = AgCipherSuitesSingleton
                    .getCipherSuitesSingleton();
            return suitesSingleton.buildCipherSuiteIDs(cipherSuites);
        } catch (Exception ex) {
            if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
                ex.printStackTrace();
            throw new AgoDeploymentException(ex, m_displayName);
        }
    }

    /**
     * Returns null for a name with no state, including every name before introspect has run.
     */
    public EJBDeployState getDeployState(String ejbName) {
        return (EJBDeployState) m_deployStates.get(ejbName);
    }

    public Collection getDeployStates() {
        return m_deployStates.values();
    }

    /**
     * get a list of com.syrorio.srvtools.deploy.AgoEJBReference entries
     */
    public List getEJBReferences() throws AgoDeploymentException {
        if (m_deployStates == null)
            return null;

        // One reference per deploy state that is not message-driven, carrying the EJB name, the
        // jar name and both JNDI names.
        ArrayList refs = new ArrayList(m_deployStates.size());
        Iterator itr = m_deployStates.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry entry = (Map.Entry) itr.next();
            EJBDeployState deployState = (EJBDeployState) entry.getValue();
            if (!deployState.isMessageDrivenBean()) {
                AgoEJBReference ejbRef = new AgoEJBReference(deployState.getEJBName(), m_jarName,
                        deployState.getRemoteJNDIName(), deployState.getLocalJNDIName());
                refs.add(ejbRef);
            }
        }

        return refs;
    }

    private static int[] getIntArray(Element element) {
        List list = element.getChildren();
        int size = list.size();
        int[] results = new int[size];
        for (int i = 0; i < size; i++) {
            results[i] = Integer.parseInt(((Element) list.get(i)).getTextTrim());
        }
        return results;
    }

    /**
     * The root tree built by process, or null before it runs.
     */
    public MetaData getMetaData() {
        return m_mdRoot;
    }

    /**
     * Returns the method infos a descriptor method element selects. "*" takes all public methods
     * for the interface, and a name takes those matching it and any listed parameters. The bean
     * must already have a deploy state.
     */
    private List getMethodList(Element method) throws AgoDeploymentException {
        String ejbName = method.getChildTextTrim("ejb-name");
        String methodName = method.getChildTextTrim("method-name");
        String iface = method.getChildTextTrim("method-intf");

        EJBDeployState state = getDeployState(ejbName);
        if (state == null)
            DeployEJBUtil.throwDeploymentEx(EJBResources.UNKNOWN_EJB_ERR, ejbName,
                    null, m_displayName);

        List listMethodInfo = null;
        if (methodName.equals("*")) {
            listMethodInfo = state.getPublicMethodInfos(iface);
        } else {
            Element elMethodParams = method.getChild("method-params");
            String[] methodParams = null;
            if (null != elMethodParams) {
                methodParams = getStringArray(elMethodParams, "method-param");
            }
            listMethodInfo = state.getPublicMethodInfos(methodName, methodParams, iface);
        }
        return listMethodInfo;
    }

    /**
     * Returns null when the bean has no end registered under that CMR field name.
     */
    private MetaData[] getRelationPairMeta(String sourceEJBName, String cmrName) {
        String key = sourceEJBName + ":" + cmrName;
        // two ends pair, first is for sourceEJBName, second is the peer of sourceEJBName
        return (MetaData[]) m_relationPair.get(key);
    }

    /**
     * Uses the sqlType text and the isolation level to pick a handler class name through
     * SQLHandlerParser.
     */
    private String getSQLHandler(final Element handlerNode, final int isolationLevel)
            throws AgoDeploymentException {
        String s = handlerNode.getChildTextTrim("sqlType");
        return SQLHandlerParser.translateSQLHandler(isolationLevel, s);
    }

    private static String[] getStringArray(Element element, String tag) {
        return DeployEJBUtil.getStringArrayFromElement(element, tag);
    }

    /**
     * Maps the bean name to the primaryKey element for every plan bean that has one, so
     * handleUnknownPKClass can look it up while tables are built.
     */
    private void getUnknownPKFields() {
        m_pkFields = new HashMap();
        Element beansList = m_dpRootElement.getChild("beansList");
        List list = beansList.getChildren();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            Element entityBean = (Element) list.get(i);
            Element primaryKey = entityBean.getChild("primaryKey");
            if (null != primaryKey) {
                Element bean = entityBean.getChild("bean");
                String name = bean.getChildTextTrim("beanName");
                m_pkFields.put(name, primaryKey);
            }
        }
    }

    /**
     * A sequence name takes priority. Otherwise the auto-increment table is stored as _Table, and
     * its column is stored as AutoIncrSeqName.
     */
    private void handleAutoIncrementElement(MetaData fieldMeta, Element autoInc) {
        fieldMeta.setValue("AutoIncrement", true);
        String s = autoInc.getChildTextTrim("autoIncSequenceName");
        if (null != s) {
            fieldMeta.setValue("AutoIncrSeqName", s);
        } else {
            s = autoInc.getChildTextTrim("autoIncTableName");
            fieldMeta.setValue("_Table", s);
            s = autoInc.getChildTextTrim("columnName");
            fieldMeta.setValue("AutoIncrSeqName", s);
        }
    }

    /**
     * Loads the home and component interfaces through m_loader and lets the deploy state resolve
     * their public methods. isRemote picks the remote or local resolvers. Any failure, such as a
     * missing class, becomes an AgoDeploymentException.
     */
    private void handleBeanDeployState(EJBDeployState state, String home, String component,
            ArrayList queries, boolean isRemote) throws AgoDeploymentException {
        try {
            Class homeClass = m_loader.loadClass(home);
            Method[] homeMethods = homeClass.getMethods();
            Class componentClass = m_loader.loadClass(component);
            Method[] componentMethods = componentClass.getMethods();
            if (isRemote) {
                state.resolveRemoteHomeMethods(homeMethods, queries);
                state.resolveRemoteComponentMethods(componentMethods);
            } else {
                state.resolveLocalHomeMethods(homeMethods, queries);
                state.resolveLocalComponentMethods(componentMethods);
            }
        } catch (Exception ex) {
            if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
                ex.printStackTrace();
            throw new AgoDeploymentException(ex, m_displayName);
        }
    }

    /**
     * Adds at most one access control entry for a method, keyed by its method ID. Excluded wins
     * over unchecked, which wins over roles. A method with no role set gets no entry.
     */
    private void handleRoles(MetaData metaACList, EJBMethodInfo minfo) {
        if (minfo == null) {
            return;
        }

        MetaData metaACEntry = new MetaData("EJBAccessControlEntry");
        metaACEntry.setValue("EJBMethodIndex", minfo.getMethodId());
        // An excluded method gets an entry with only the index and no identities.
        if (minfo.getExclude()) {
            metaACList.addChild(metaACEntry);
            return;
        }

        if (minfo.getUnchecked()) {
            metaACEntry.setValue("EJBUnchecked", true);// should be false by default
            metaACList.addChild(metaACEntry);
            return;
        }

        HashSet set = minfo.getRoles();
        if (null == set) {
            return;
        }

        // The role indexes are copied in the set's iteration order, so EJBIdentities has no fixed
        // order.
        Object arrayRoles[] = set.toArray();
        final int intRoles[] = new int[arrayRoles.length];
        for (int k = 0; k < arrayRoles.length; k++) {
            Integer tmpInt = (Integer) arrayRoles[k];
            intRoles[k] = tmpInt.intValue();
        }
        metaACEntry.setValue("EJBIdentities", intRoles);
        metaACList.addChild(metaACEntry);
    }

    /**
     * Adds a generated key column when the plan gives a primaryKey with a columnName and the
     * descriptor has no primkey-field. Otherwise it returns null. nextLoc is the number of plan
     * fields, and the returned array holds just that position.
     */
    private int[] handleUnknownPKClass(String ejbName, MetaData tableMeta, int nextLoc)
            throws AgoDeploymentException {
        Element primaryKey = (Element) m_pkFields.get(ejbName);
        if (null == primaryKey) {
            return null;
        }

        String pkClass = primaryKey.getChildTextTrim("primaryKeyClass");
        if (null == pkClass)
            DeployEJBUtil.throwDeploymentEx(EJBResources.MISSING_ERR,
                    "primaryKeyClass", null, m_displayName);

        String pkColumn = primaryKey.getChildTextTrim("columnName");
        Object pkField = m_pks.get(ejbName);
        if (null != pkColumn && null == pkField) {
            MetaData fieldMeta = new MetaData("Field");
            fieldMeta.setValue("columnName", pkColumn);
            fieldMeta.setValue("EJBPartOfPrimaryKey", true);
            fieldMeta.setValue("ClassName", pkClass);
            EJBDeployState state = getDeployState(ejbName);
            if (state == null)
                DeployEJBUtil.throwDeploymentEx(EJBResources.UNKNOWN_EJB_ERR, ejbName,
                        null, m_displayName);
            // A String key gets a UUID generated into the column at nextLoc. Any other key class
            // needs an autoInc element.
            if (pkClass.equals("java.lang.String")) {
                state.setGenerateUUIDPKFieldID(nextLoc);
            } else {
                Element autoInc = primaryKey.getChild("autoInc");
                state.setAutoIncField((String) pkField);
                if (null != autoInc) {
                    handleAutoIncrementElement(fieldMeta, autoInc);
                } else {
                    DeployEJBUtil.throwDeploymentEx(EJBResources.MISSING_ERR,
                            "autoInc", null, m_displayName);
                }

            }
            fieldMeta.setValue("Index", nextLoc);
            tableMeta.addChild(fieldMeta);
            // For example, with three plan fields the key column gets Index 3, Size becomes 4 and
            // EJBPKeyColumns becomes {3}.
            tableMeta.setValue("Size", nextLoc + 1);
            int[] pks = {nextLoc};
            return pks;
        }
        return null;
    }

    /**
     * Creates the deploy state of every bean. A message-driven bean is registered as is, while
     * session and entity beans have their interfaces and bean class resolved by reflection through
     * m_loader, then get IDs assigned.
     */
    private void introspect() throws AgoDeploymentException {
        Iterator iter = m_beans.values().iterator();
        while (iter.hasNext()) {
            MetaData meta = (MetaData) iter.next();
            int beanType = meta.getIntValue("EJBBeanType", -1);
            String ejbName = meta.getStringValue("EJBName", null);
            EJBDeployState state = new EJBDeployState(ejbName, meta, m_displayName);

            if (beanType == 2) {
                m_deployStates.put(ejbName, state);
                continue;
            }

            ArrayList queries = null;
            // CMP 1.x beans take their finders from the plan and all other beans take queries from
            // the descriptor. The list passed may be null.
            boolean is1x = state.isCMPVersion1x();
            if (is1x) {
                ensureCMP11Querymethods();
                queries = (ArrayList) m_11queries.get(ejbName);
            } else {
                queries = (ArrayList) m_queries.get(ejbName);
            }
            if (beanType != 0
                    && beanType != 1) {
                DeployEJBUtil.throwDeploymentEx(EJBResources.BAD_TYPE_ERR, "bean type",
                        null, m_displayName);
            }
            // remote
            String home = meta.getStringValue("EJBRemoteHomeInterfaceClass", null);
            if (null != home) {
                String component = meta.getStringValue(
                        "EJBRemoteComponentInterfaceClass", null);
                // The remote and local views are resolved separately, and a bean may have either
                // or both.
                handleBeanDeployState(state, home, component, queries, true);
            }
            // local
            home = meta.getStringValue("EJBLocalHomeInterfaceClass", null);
            if (null != home) {
                String component = meta.getStringValue(
                        "EJBLocalComponentInterfaceClass", null);
                handleBeanDeployState(state, home, component, queries, false);
            }
            // Default attributes for all methods: entity beans get 3, and bean-managed sessions
            // (transaction type 0) get 7. complete later overwrites these per method.
            if (beanType == 1) {
                state.setTransactionAttributeAll(3);
            } else if (beanType == 0) {
                if (0 == meta.getIntValue(
                        "EJBTransactionType", -1)) {
                    state.setTransactionAttributeAll(7);
                }
            } else if (beanType == 2) {
                state.setTransactionAttributeAll(3);
            }

            String beanClassName = meta.getStringValue("EJBBeanClass", null);
            String beanName = state.getEJBName();
            try {
                Class beanClass = m_loader.loadClass(beanClassName);
                Method[] beanMethods = beanClass.getMethods();
                HashMap cmps = null;
                if (null != m_cmp) {
                    cmps = (HashMap) m_cmp.get(beanName);
                }
                HashMap cmrs = null;
                if (null != m_cmr) {
                    cmrs = (HashMap) m_cmr.get(beanName);
                }
                // CMP 1.x resolution also receives the bean class's public fields. 2.x resolution
                // receives the CMP and CMR maps and the descriptor queries.
                if (is1x) {
                    state.resolve11BeanMethods(beanMethods, cmps, beanClass.getFields());
                } else {
                    state.resolve20BeanMethods(beanMethods, cmps, cmrs, (ArrayList) m_queries
                            .get(beanName));
                }
            } catch (Exception ex) {
                if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
                    ex.printStackTrace();
                throw new AgoDeploymentException(ex, m_displayName);
            }
            // IDs are assigned only after all interface and bean methods are resolved.
            state.assignIds();
            m_deployStates.put(ejbName, state);
        }
    }

    /**
     * Returns whether a CMP field belongs to the primary key. A declared primkey-field matches
     * exactly one name. Otherwise the public fields of the key class are reflected once and cached
     * in m_pks.
     */
    private boolean isPartOfPK(final String fieldName, final String ejbName)
            throws AgoDeploymentException {
        if (null == fieldName)
            return false;
        Object obj = m_pks.get(ejbName);
        if (obj instanceof String) {
            return fieldName.equals((String) obj);
        }
        if (obj == null) {
            try {
                EJBDeployState state = getDeployState(ejbName);
                String pkClassName = state.getDDPrimaryKeyClassName();
                // A java.lang.Object key has no key fields, so every field gives false and nothing
                // is cached.
                if (pkClassName.equals("java.lang.Object"))
                    return false;
                Class pkClass = m_loader.loadClass(pkClassName);
                Field[] fields = pkClass.getFields();
                ArrayList list = new ArrayList();
                for (int i = 0; i < fields.length; i++) {
                    Field field = fields[i];
                    // Only fields whose modifiers are exactly public count. For example, a key
                    // class with public int id, public String region and public static final long
                    // serialVersionUID yields [id, region].
                    if (field.getModifiers() == Modifier.PUBLIC) {
                        list.add(field.getName());
                    }
                }
                m_pks.put(ejbName, list);
                obj = list;
            } catch (Exception ex) {
                if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
                    ex.printStackTrace();
                throw new AgoDeploymentException(ex, m_displayName);
            }
        }
        ArrayList list = (ArrayList) obj;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            if (fieldName.equals((String) list.get(i)))
                return true;
        }
        return false;
    }

    /**
     * Finds the SQL handler class for the bean that owns the end. It walks from the bean's TABLE
     * node up through its parents, so a handler set on the bean's EJBBean node wins over the
     * default on the list node. Reaching the top without one fails with MISSING_ERR_DP.
     */
    private AgiEJBSqlHandler locateSQLHandler(MetaData relationMeta)
            throws AgoDeploymentException {
        String beanName = relationMeta.getStringValue("EJBRelationFromEJB", null);
        MetaData meta = (MetaData) m_tableMetas.get(beanName);
        while (null != meta) {
            String sqlHandlerClassName = meta.getStringValue("EJBSQLHandler", null);
            if (null != sqlHandlerClassName) {
                try {
                    Class sqlHandlerClass = m_loader.loadClass(sqlHandlerClassName);
                    return (AgiEJBSqlHandler) sqlHandlerClass.newInstance();
                } catch (Exception ex) {
                    if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
                        ex.printStackTrace();
                    throw new AgoDeploymentException(ex, m_displayName);
                }
            }
            meta = meta.getParentMetaData();
        }
        DeployEJBUtil.throwDeploymentEx(EJBResources.MISSING_ERR_DP, "sqlHandler", null,
                m_displayName);
        return null;
    }

    /**
     * Returns the TABLE node of the bean that owns the relation end, or null if that bean has
     * none.
     */
    private MetaData locateTableMeta(MetaData relationMeta) {
        String beanName = relationMeta.getStringValue("EJBRelationFromEJB", null);
        return (MetaData) m_tableMetas.get(beanName);
    }

    /**
     * Resets the root tree and detects a 1.1 descriptor before running the passes. Each pass
     * depends on state left by the one before.
     */
    protected void process() throws AgoDeploymentException {
        m_mdRoot = new MetaData("EJBRuntimeInfo");
        m_mdRoot.setValue("EJBContainerVersion", 2);
        m_ddRootElement = m_ddDocument.getRootElement();
        String publicID = (null == m_ddDocument.getDocType()) ? null : m_ddDocument.getDocType()
                .getPublicID();
        if (null != publicID) {
            // A missing DOCTYPE or public id leaves the descriptor treated as 2.0.
            if (publicID.indexOf("DTD Enterprise JavaBeans 1.1") >= 0) {
                m_is11DD = true;
            }
        }
        doDD();
        introspect();
        doAssemblyDescriptorDD();
        doDP();
        complete();
    }

    /**
     * Save the relation pair
     *
     * @param sourceEJBName String
     * @param cmrName String
     * @param myMeta MetaData
     * @param partnerMeta MetaData
     */
    private void putRelationPairMeta(String sourceEJBName, String cmrName, MetaData myMeta,
            MetaData partnerMeta) {
        // A second end with the same bean and CMR field name replaces the earlier pair.
        String key = sourceEJBName + ":" + cmrName;
        MetaData[] data = {myMeta, partnerMeta};
        m_relationPair.put(key, data);
    }

    /**
     * Creates the TABLE node of a link table once, whichever relation names it first. All of its
     * columns form the key, with role1's columns first and role2's after.
     */
    private void setupLinkTableMeta(Element role1, Element role2, String linkTableName)
            throws AgoDeploymentException {
        if (m_tableMetas.get(linkTableName) != null) // already did
            return;

        // All link tables share one EJBLinkTable node under the persistence info.
        MetaData linkTableMeta = m_persistInfo.findChild("EJBLinkTable", null, null, false);
        if (null == linkTableMeta) {
            linkTableMeta = new MetaData("EJBLinkTable");
            m_persistInfo.addChild(linkTableMeta);
        }

        MetaData tableMeta = new MetaData("TABLE");
        tableMeta.setValue("Name", linkTableName);
        m_tableMetas.put(linkTableName, tableMeta);
        linkTableMeta.addChild(tableMeta);

        Element e = role1.getChild("columnNames");
        String[] columnNames1 = getStringArray(e, null);
        e = role2.getChild("columnNames");
        String[] columnNames2 = getStringArray(e, null);
        if (columnNames2 == null || columnNames1 == null)
            DeployEJBUtil.throwDeploymentEx(EJBResources.MISSING_ERR,
                    "columnNames", null, m_displayName);
        // For example, role columns [a_id] and [b_id, b_ver] give Indexes 0, 1 and 2, Size 3 and
        // EJBPKeyColumns {0, 1, 2}.
        int size = columnNames1.length;
        tableMeta.setValue("Size", size + columnNames2.length);
        int[] pks = new int[size + columnNames2.length];
        for (int i = 0; i < size; i++) {
            pks[i] = i;
            MetaData fieldMeta = new MetaData("Field");
            fieldMeta.setValue("columnName", columnNames1[i]);
            fieldMeta.setValue("EJBPartOfPrimaryKey", true);
            fieldMeta.setValue("Index", i);
            tableMeta.addChild(fieldMeta);
        }
        int length = columnNames2.length;
        for (int i = 0; i < length; i++) {
            int index = i + size;
            pks[index] = index;
            MetaData fieldMeta = new MetaData("Field");
            fieldMeta.setValue("columnName", columnNames2[i]);
            fieldMeta.setValue("EJBPartOfPrimaryKey", true);
            fieldMeta.setValue("Index", index);
            tableMeta.addChild(fieldMeta);
        }
        tableMeta.setValue("EJBPKeyColumns", pks);
    }

    /**
     * Builds the select through the link table for this end, plus the insert and delete statements
     * on the link table. It uses the ManyRelation positions that doRelationRoleDP stored on both
     * ends.
     */
    private void setupManyToManySQL(MetaData meta, String ejbName, MetaData partnerMeta,
            String linkTableName) throws AgoDeploymentException {
        if (null == linkTableName) {
            return;
        }

        MetaData linkTableMeta = (MetaData) m_tableMetas.get(linkTableName);
        // EJBName on the link table node is overwritten on each call, so it holds the bean of the
        // most recent end processed.
        linkTableMeta.setValue("EJBName", ejbName);
        AgiEntityRowInfo linkTableRowInfo = new AgoRowInfo(linkTableMeta);

        MetaData manyMeta = meta.findChild("ManyRelation", null, null, false);
        int[] pos = manyMeta.getIntArrayValue("EJBRelationColumnNo");

        MetaData partnerTableMeta = locateTableMeta(partnerMeta);
        AgiEntityRowInfo rowInfo = new AgoRowInfo(partnerTableMeta);
        MetaData beanMeta = (MetaData) m_beanPersistInfos.get(ejbName);

        int[] pkColumnNos = partnerTableMeta.getIntArrayValue("EJBPKeyColumns");

        MetaData partnerManyMeta = partnerMeta.findChild("ManyRelation", null, null, false);
        int[] columnNos = partnerManyMeta.getIntArrayValue("EJBRelationColumnNo");

        // The handler comes from the partner bean's table, and the select joins the partner table
        // with the link table.
        AgiEJBSqlHandler sqlHandler = locateSQLHandler(partnerMeta);
        String sql = sqlHandler.generateSelectLinkStmt(rowInfo, pos, linkTableRowInfo, columnNos,
                pkColumnNos);

        meta.setValue("EJBSelectSQL", sql);

        sql = sqlHandler.generateInsertStmt(linkTableRowInfo);
        manyMeta.setValue("EJBInsertSQL", sql);

        // Deletes match on every link table column, since all of them form the key.
        sql = sqlHandler.generateDeleteStmt(linkTableRowInfo, linkTableRowInfo.primaryKeyColumns());
        manyMeta.setValue("EJBDeleteSQL", sql);
    }

    /**
     * Builds a select over the partner bean's table, restricted by the partner end's column
     * positions, and stores it on this end.
     */
    private void setupSQL(MetaData meta, MetaData partnerMeta) throws AgoDeploymentException {
        MetaData partnerTableMeta = locateTableMeta(partnerMeta);
        AgiEntityRowInfo rowInfo = new AgoRowInfo(partnerTableMeta);
        int[] pos = partnerMeta.getIntArrayValue("EJBRelationColumnNo");
        AgiEJBSqlHandler sqlHandler = locateSQLHandler(partnerMeta);
        String sql = sqlHandler.generateSelectStmt(rowInfo, pos, false);
        meta.setValue("EJBSelectSQL", sql);
    }

    /**
     * Chooses the plain select or the link table statements by whether the relation names a link
     * table.
     */
    private void setupSQL(MetaData meta, String ejbName, MetaData partnerMeta, String linkTableName)
            throws AgoDeploymentException {
        if (null == linkTableName) {
            setupSQL(meta, partnerMeta);
            return;
        }
        setupManyToManySQL(meta, ejbName, partnerMeta, linkTableName);
    }

    /**
     * Turns column names into Field Index values of the given table. For example, [dept_id]
     * becomes {3} when dept_id has Index 3. An unknown column fails with MISSING_ERR, and a Field
     * without an Index fails with SYSTEM_ERR.
     */
    private int[] translateColumnNumbers(String[] columnNames, MetaData tableMeta)
            throws AgoDeploymentException {
        int size = columnNames.length;
        int[] results = new int[size];

        for (int i = 0; i < size; i++) {
            MetaData fieldMeta = tableMeta.findChild("Field", "columnName",
                    columnNames[i]);
            if (fieldMeta == null) {
                DeployEJBUtil.throwDeploymentEx(EJBResources.MISSING_ERR,
                        columnNames[i], null, m_displayName);
            }

            results[i] = fieldMeta.getIntValue("Index", -1);
            if (results[i] == -1) {
                DeployEJBUtil.throwDeploymentEx(EJBResources.SYSTEM_ERR,
                        m_displayName);
            }
        }
        return results;
    }
}
