/*
 * Cross-checks the JDOM tree of an EJB deployment descriptor against the tree of its deployment
 * plan and reports each mismatch as a warning or an error on a shared AgoValidatorResult. The
 * constructor indexes the descriptor's bean names, container-managed entity beans and declared
 * security roles. startValidate then runs the checks in a fixed order. The match steps remove
 * names from those shared sets as they find them, so whatever is left names a descriptor item the
 * plan never covered, and a second call to startValidate would report from already-emptied sets.
 * Per-bean reference checks look up descriptor beans by name through the bean map.
 */
package com.syrorio.srvtools.deploy.ejb.validator;

import com.syrorio.shr.util.AgCipherSuitesSingleton;
import com.syrorio.srvtools.deploy.ejb.DeployEJBUtil;
import com.syrorio.srvtools.deploy.ejb.EJBDDConstants;
import com.syrorio.srvtools.deploy.ejb.EJBDPConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * This class takes in a deployment.xml and a deployment-plan.xml and does some high-level
 * checking to compare the information in the two files.
 */
class EJBDeploymentXMLMatcher implements EJBDDConstants, EJBDPConstants {
    /**
     * Receives every warning and error; numeric codes and up to two text arguments are passed
     * through unchanged.
     */
    private final AgoValidatorResult m_result;
    private final Element m_ddRoot;
    private final Element m_dpRoot;
    /**
     * Maps each trimmed ejb-name to its descriptor element, so plan beans can be paired with
     * descriptor beans; a duplicate ejb-name keeps only the last element.
     */
    private HashMap m_beanMap = new HashMap();
    /**
     * Names of all descriptor beans; matchBeans removes each one the plan lists.
     */
    private HashSet m_beans = new HashSet();
    /**
     * Names of entity beans whose persistence-type is "Container"; matchCMPBeans removes each one
     * the plan maps.
     */
    private HashSet m_cmpBeans = new HashSet();
    /**
     * Declared security role names; validateRoleNames removes each one the plan's role map covers.
     */
    private HashSet m_roles = new HashSet();

    EJBDeploymentXMLMatcher(Element ddRoot, Element dpRoot, AgoValidatorResult result) {
        m_ddRoot = ddRoot;
        m_dpRoot = dpRoot;
        m_result = result;
        // Filling the sets here guarantees that they hold the descriptor data before any check in
        // startValidate reads or consumes them.
        populateInfo();
    }

    /**
     * match bean list in deployment.xml and deployment-plan.xml
     */
    private void matchBeans() {
        final Element beansList = m_dpRoot.getChild ("beansList");
        List list = beansList.getChildren();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            Element element = (Element) list.get(i);
            Element bean = element.getChild ("bean");
            String name = bean.getChildTextTrim ("beanName");
            // The remove call both tests membership and consumes the name, so a bean listed twice
            // in the plan is warned about on its second entry; e.g. plan {A, A, C} against
            // descriptor {A, B} warns for the second A and for C, and leaves B.
            if (!m_beans.remove(name)) {
                m_result.handleWarningMessage(null, bean,
                                            43, name,
                                            "deployment plan");
            }
        }

        // Names still in the set belong to descriptor beans that no plan entry consumed.
        if (m_beans.size() != 0) {
            Iterator iter = m_beans.iterator();
            while (iter.hasNext()) {
                m_result.handleWarningMessage(null, null, 2,
                                            "deployment plan", (String) iter.next());
            }
        }
    }

    /**
     * match entity beans with container-managed persistence
     */
    private void matchCMPBeans() {
        Element element = m_dpRoot.getChild ("persistenceInfo");
        if (element == null) {
            return;
        }

        // Data source and SQL handler found at list level apply to every bean, so per-bean lookups
        // below happen only while neither has been found yet.
        Element beansList = element.getChild ("beanPersistenceInfoList");
        Element dataSource = beansList.getChild ("dataSourceName");
        Element sqlHandler = beansList.getChild ("sqlHandler");

        List list = beansList.getChildren ("beanPersistenceInfo");
        int size = list.size();
        for (int i = 0; i < size; i++) {
            Element bean = (Element) list.get(i);
            String name = bean.getChildTextTrim ("beanName");
            if (!m_cmpBeans.remove(name)) {
                m_result.handleWarningMessage(null, null,
                                            43, name,
                                            "deployment plan");
            }
            // Once any earlier bean supplies a dataSourceName, later beans are not checked; e.g.
            // with no list-level value, bean A having one and bean B lacking one, nothing is
            // reported for B.
            if (dataSource == null) {
                dataSource = bean.getChild ("dataSourceName");
                if (dataSource == null) {
                    m_result.handleWarningMessage(null, bean,
                                                2,
                                                "dataSourceName", name);
                }
            }
            // Same carry-over rule as the data source, but a missing handler is reported as an
            // error rather than a warning.
            if (sqlHandler == null) {
                sqlHandler = bean.getChild ("sqlHandler");
                if (sqlHandler == null) {
                    m_result.handleErrorMessage(null, bean, 2,
                                                "sqlHandler", name);
                }
            }
        }

        // Leftover names are container-managed entity beans with no beanPersistenceInfo in the
        // plan.
        if (m_cmpBeans.size() != 0) {
            Iterator iter = m_cmpBeans.iterator();
            while (iter.hasNext()) {
                m_result.handleWarningMessage(null, null,
                                            2,
                                            "CMP Entity Bean mapping", (String) iter.next());
            }
        }
    }

    /**
     * populate beanName, cmpBeanName and set of roles
     */
    private void populateInfo() {
        final Element beans = m_ddRoot.getChild ("enterprise-beans");
        if (beans != null) {
            // Every direct child counts as a bean whatever its element name, so session, entity
            // and other bean kinds all enter the name set and map.
            final List list = beans.getChildren();
            int size = list.size();
            for (int i = 0; i < size; i++) {
                Element bean = (Element) list.get(i);
                String name = bean.getChildTextTrim ("ejb-name");
                m_beans.add(name);
                m_beanMap.put(name, bean);
                // Only entity beans whose trimmed persistence-type is exactly "Container" are
                // expected to have plan persistence mappings.
                if ("entity".equals (bean.getName())) {
                    String persType = bean.getChildTextTrim ("persistence-type");
                    if ("Container".equals(persType)) {
                        m_cmpBeans.add (name);
                    }
                }
            }
        }

        Element assembly = m_ddRoot.getChild ("assembly-descriptor");
        if (assembly != null) {
            List roles = assembly.getChildren ("security-role");
            int size = roles.size();
            for (int i = 0; i < size; i++) {
                Element role = (Element) roles.get(i);
                // Role names are trimmed, matching how validateRoleNames trims the names it
                // compares.
                m_roles.add (role.getChildTextTrim ("role-name"));
            }
        }
    }

    /**
     * look for the relation matching dpRelation in relations list and remove it.
     */
    private PvRelationHelper removeMyRelation(Element dpRelation, ArrayList relations) {
        int size = relations.size();
        for (int i = 0; i < size; i++) {

            PvRelationHelper info = (PvRelationHelper) relations.get(i);
            // The first descriptor relation that matches is taken out of the list, so each
            // descriptor relation can pair with at most one plan relation; the immediate return
            // keeps the index shift caused by the removal harmless.
            if (info.matchAndValidateElement(dpRelation)) {
                return (PvRelationHelper) relations.remove(i);
            }
        }
        return null;
    }

    void startValidate() {
        // validateRoleNames must come after anything else that reads m_roles, because it empties
        // that set. validateRefs relies on m_beanMap, which no earlier step changes.
        validateCipherSuites();
        matchBeans();
        matchCMPBeans();
        validateRoleNames();
        validateDeploymentPlanFields();
        validateRelationships();
        validateRefs();
    }

    /**
     * validate all bean reference information for a single bean
     *
     * @param refs ejb-ref or ejb-local-ref list
     */
    private void validateBeanRefs(String ejbName, List refs, Element dpBeanRefs) {
        // unresolved holds references that the descriptor leaves without an ejb-link and that the
        // plan has not yet supplied; knownRefs holds every descriptor reference name, so plan
        // entries can be checked against it.
        HashSet unresolved = new HashSet();
        HashSet knownRefs = new HashSet();

        int size = refs.size();
        for (int i = 0; i < size; i++) {
            Element ref = (Element) refs.get(i);
            String name = ref.getChildTextTrim ("ejb-ref-name");
            String link = ref.getChildText ("ejb-link");
            knownRefs.add (name);

            // getChildText gives null only when there is no ejb-link element at all; an empty link
            // element counts as a link and is checked by name.
            if (link == null) {
                unresolved.add (name);
            } else {
                // Only links without "#" are checked against bean names here. A link into another
                // module is accepted as it stands, and a reference with no ejb-link at all has to be
                // resolved by the plan.
                if (link.indexOf ("#") == -1 && m_beanMap.get(link) == null) {
                    m_result.handleWarningMessage(null, ref,
                                                58,
                                                name, ejbName);
                }
            }
        }

        if (dpBeanRefs != null) {
            List dpRefs = dpBeanRefs.getChildren ("beanReference");
            int size1 = dpRefs.size();
            for (int i = 0; i < size1; i++) {
                Element dpRef = (Element) dpRefs.get(i);
                String name = dpRef.getChildTextTrim ("name");
                // A plan entry satisfies the reference whether or not the descriptor already
                // linked it.
                unresolved.remove (name);

                // Removing from knownRefs means a second plan entry with the same name is warned
                // about as unknown.
                if (!knownRefs.remove(name)) {
                    m_result.handleWarningMessage(null, dpRef,
                                                59, name,
                                                ejbName);
                }
            }
        }

        int size1 = unresolved.size();
        if (size1 != 0) {
            Iterator iter = unresolved.iterator();
            while (iter.hasNext()) {
                // Each leftover name is a descriptor reference with neither an ejb-link nor a plan
                // entry; when the plan has no list, every unlinked reference lands here.
                m_result.handleErrorMessage(null, dpBeanRefs,
                                            58,
                                            (String) iter.next(), ejbName);
            }
        }
    }

    /**
     * check each bean for reference information
     */
    private void validateBeanRefs(String ejbName, Element ddBean, Element dpBean) {
        // Remote and local references are checked in separate calls with separate sets, so a name
        // used in both lists is resolved independently in each.
        List refs = ddBean.getChildren ("ejb-ref");
        Element dpBeanRefs = dpBean.getChild ("beanReferenceList");
        validateBeanRefs(ejbName, refs, dpBeanRefs);

        refs = ddBean.getChildren ("ejb-local-ref");
        dpBeanRefs = dpBean.getChild ("beanLocalReferenceList");
        validateBeanRefs(ejbName, refs, dpBeanRefs);
    }

    /**
     * check whether a cipher suite is valid
     */
    private void validateCipherSuites() {
        final AgCipherSuitesSingleton map = AgCipherSuitesSingleton.getCipherSuitesSingleton();
        String[] suites;
        Element element = m_dpRoot.getChild ("confidentialityCipherSuites");
        // Confidentiality and integrity suites are checked the same way, each invalid suite being
        // reported against the element it came from.
        suites = DeployEJBUtil.getStringArrayFromElement(element, null);

        if (suites != null) {
            int length = suites.length;
            for (int i = 0; i < length; i++) {
                if (!map.validCipherSuite (suites[i])) {
                    m_result.handleWarningMessage(null, element,
                                                45,
                                                suites[i], null);
                }
            }
        }

        element = m_dpRoot.getChild ("integrityCipherSuites");
        suites = DeployEJBUtil.getStringArrayFromElement(element, null);
        if (suites != null) {
            int length = suites.length;
            for (int i = 0; i < length; i++) {
                if (!map.validCipherSuite (suites[i])) {
                    m_result.handleWarningMessage(null, element,
                                                45,
                                                suites[i], null);
                }
            }
        }
    }

    /**
     * validates persistence values for uniqueness of column names
     */
    private void validateDeploymentPlanFields() {
        Element element = m_dpRoot.getChild ("persistenceInfo");
        if (element == null) {
            return;
        }

        // Maps each plan bean name to the set of column names it uses; column names taken from
        // relation roles are added to the same set, so a clash across the two sources is caught.
        HashMap beans = new HashMap();

        // first get all fields from persistence info
        Element elInfo = element.getChild ("beanPersistenceInfoList");
        List infoList = elInfo.getChildren ("beanPersistenceInfo");
        int size = infoList.size();
        for (int i = 0; i < size; i++) {
            Element info = (Element) infoList.get(i);
            String beanName = info.getChildTextTrim ("beanName");
            HashSet set = new HashSet();

            Element table = info.getChild ("table");
            List fields = table.getChildren ("field");
            int sz = fields.size();
            for (int j = 0; j < sz; j++) {
                Element field = (Element) fields.get (j);
                String columnName = field.getChildTextTrim ("columnName");
                // A missing columnName is reported with the same code as a duplicate; e.g. fields
                // ID, TOTAL, ID report the second ID.
                if (columnName == null || !set.add (columnName)) {
                    m_result.handleErrorMessage(null, field,
                                                49,
                                                columnName, beanName);
                }
            }

            // If two persistence entries share a bean name, the later entry's set replaces the
            // earlier one.
            beans.put(beanName, set);
        }

        // next get all fields from relations
        Element relationsList = element.getChild ("relationsList");
        if (relationsList == null) {
            return;
        }

        List dpRelations = relationsList.getChildren ("relation");
        int size1 = dpRelations.size();
        for (int i = 0; i < size1; i++) {
            Element dpRelation = (Element) dpRelations.get(i);
            Element linkTable = dpRelation.getChild ("linkTable");
            // Only relations without a link table add foreign-key columns to a bean's own column
            // set; relations that use a link table are skipped.
            if (linkTable == null) {
                List roles = dpRelation.getChildren ("relationRole");
                int sz = roles.size();
                for (int j = 0; j < sz; j++) {
                    Element role = (Element) roles.get (j);
                    String ejbName = role.getChildTextTrim ("beanName");

                    HashSet set = (HashSet) beans.get(ejbName);
                    // A role naming a bean that has no persistence entry is an error, and its
                    // columns are then not checked.
                    if (set == null) {
                        m_result.handleErrorMessage(null, role,
                                                    43,
                                                    ejbName, "relation-role");
                    }

                    Element elcn = role.getChild ("columnNames");
                    if (elcn != null && set != null) {
                        String[] columnNames = DeployEJBUtil.getStringArrayFromElement (elcn, null);
                        int length = columnNames.length;
                        for (int k = 0; k < length; k++) {
                            // e.g. bean Order with columns {ID, TOTAL} and a role whose
                            // columnNames are {CUSTOMER_ID, ID} warns only about ID; CUSTOMER_ID
                            // stays in the set for later roles.
                            if (!set.add (columnNames[k])) {
                                m_result.handleWarningMessage(null, role,
                                                            49,
                                                            columnNames[k], ejbName);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * validate all environment reference information for a single bean
     */
    private void validateEnvRefs(String ejbName, Element ddBean, Element dpBean) {
        // Same scheme as the bean-reference check: an env-entry with no env-entry-value element
        // must be supplied by the plan.
        HashSet unresolved = new HashSet();
        HashSet knownRefs = new HashSet();
        List envs = ddBean.getChildren ("env-entry");
        int size = envs.size();
        for (int i = 0; i < size; i++) {
            Element env = (Element) envs.get(i);
            String name = env.getChildTextTrim ("env-entry-name");
            String value = env.getChildText ("env-entry-value");
            knownRefs.add (name);
            if (value == null) {
                unresolved.add (name);
            }
        }

        final Element dpEnvRefs = dpBean.getChild ("environmentList");
        if (dpEnvRefs != null) {
            envs = dpEnvRefs.getChildren ("environmentEntry");
            int size1 = envs.size();
            for (int i = 0; i < size1; i++) {
                Element env = (Element) envs.get(i);
                // Plan names are compared untrimmed, while descriptor names were trimmed, so
                // whitespace inside the plan's name element prevents a match.
                String name = env.getChildText ("name");
                unresolved.remove (name);
                if (!knownRefs.remove(name)) {
                    m_result.handleWarningMessage(null, env,
                                                61, name,
                                                ejbName);
                }
            }
        }

        int size1 = unresolved.size();
        if (size1 != 0) {
            Iterator iter = unresolved.iterator();
            while (iter.hasNext()) {
                m_result.handleErrorMessage(null, dpBean,
                                            60,
                                            (String) iter.next(), ejbName);
            }
        }
    }

    /**
     * check each bean for reference information
     */
    private void validateRefs() {
        final Element beansList = m_dpRoot.getChild ("beansList");

        List list = beansList.getChildren();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            Element dpBean = (Element) list.get(i);
            // The inner bean element, not the list entry, is passed as the plan side to every
            // per-bean check.
            Element bean = dpBean.getChild ("bean");
            String name = bean.getChildTextTrim ("beanName");
            Element ddBean = (Element) m_beanMap.get(name);
            // Plan beans with no descriptor counterpart are skipped here; matchBeans has already
            // reported them.
            if (ddBean != null) {
                validateBeanRefs(name, ddBean, bean);
                validateEnvRefs(name, ddBean, bean);
                validateResourceRefs(name, ddBean, bean);
                validateResourceEnvRefs(name, ddBean, bean);
                validateRoleRefs(name, ddBean, bean);
            }
        }
    }

    /**
     * validate relationships between beans in deployment-plan.xml that match the ones in the
     * deployment.xml
     */
    private void validateRelationships() {
        Element relationships = m_ddRoot.getChild ("relationships");
        List ddRelations = null;
        if (relationships != null) {
            ddRelations = relationships.getChildren ("ejb-relation");
        }

        Element element = m_dpRoot.getChild ("persistenceInfo");
        List dpRelations = null;
        if (element != null) {
            Element relationsList = element.getChild ("relationsList");
            if (relationsList != null) {
                dpRelations = relationsList.getChildren ("relation");
            }
        }

        // With descriptor relations present, each plan relation must pair with one of them, and
        // any descriptor relation left over is an error.
        if (ddRelations != null && ddRelations.size() != 0) {
            // add all relations in ddRelations to a temporary dataset with extra info
            ArrayList relations = new ArrayList();
            int siz = ddRelations.size();
            for (int i = 0; i < siz; i++) {
                Element relation = (Element) ddRelations.get(i);
                // Each descriptor relation is wrapped so its two bean names and its many-to-many
                // flag can be read during matching.
                PvRelationHelper info = new PvRelationHelper(relation, m_result);
                relations.add(info);
            }

            if (dpRelations != null) {
                int size = dpRelations.size();
                for (int i = 0; i < size; i++) {
                    Element relation = (Element) dpRelations.get(i);
                    PvRelationHelper info = removeMyRelation(relation, relations);

                    if (info == null) {
                        m_result.handleWarningMessage(null, relation, 3);
                    } else if (info.isManyToMany()) {
                        if (relation.getChild ("linkTable") == null) {
                            m_result.handleErrorMessage(null, relation,
                                                        11,
                                                        info.getBeanNameOne(), info.getBeanNameTwo());
                        }
                    } else {
                        if (relation.getChild ("linkTable") != null) {
                            m_result.handleWarningMessage(null, relation,
                                                        12,
                                                        info.getBeanNameOne(), info.getBeanNameTwo());
                        }
                    }
                }
            }

            // test if temporary relation set is empty
            if (relations.size() != 0) {
                int size = relations.size();
                for (int i = 0; i < size; i++) {
                    PvRelationHelper info = (PvRelationHelper) relations.get(i);
                    m_result.handleErrorMessage(null, null, 8,
                                                info.getBeanNameOne(), info.getBeanNameTwo());
                }
            }
        } else {
            // With no descriptor relations, any plan relation is unexpected and a single warning
            // is issued on the persistence element.
            if (dpRelations != null && dpRelations.size() != 0) {
                m_result.handleWarningMessage(null, element, 3);
            }
        }
    }


    /**
     * validate all resource enviromnent reference information for a single bean
     */
    private void validateResourceEnvRefs(String ejbName, Element ddBean, Element dpBean) {
        // Every resource-env-ref needs a plan entry; unlike the other reference checks there is no
        // link or value in the descriptor that can settle it.
        HashSet unresolved = new HashSet();
        List envs = ddBean.getChildren ("resource-env-ref");
        int size = envs.size();
        for (int i = 0; i < size; i++) {
            Element env = (Element) envs.get(i);
            String name = env.getChildText ("resource-env-ref-name");
            unresolved.add (name);
        }

        final Element dpEnvRefs = dpBean.getChild ("resourceEnvReferenceList");
        if (dpEnvRefs != null) {
            envs = dpEnvRefs.getChildren ("resourceEnvReference");
            int size1 = envs.size();
            for (int i = 0; i < size1; i++) {
                Element env = (Element) envs.get(i);
                String name = env.getChildText ("name");
                // A plan name that is not pending, including the second copy of a duplicate, is
                // warned about.
                if (!unresolved.remove (name)) {
                    m_result.handleWarningMessage(null, env,
                                                65,
                                                name, ejbName);
                }
            }
        }

        int size1 = unresolved.size();
        if (size1 != 0) {
            Iterator iter = unresolved.iterator();
            while (iter.hasNext()) {
                m_result.handleErrorMessage(null, dpBean,
                                            64,
                                            (String) iter.next(), ejbName);
            }
        }
    }

    /**
     * validate all resource reference information for a single bean
     */
    private void validateResourceRefs(String ejbName, Element ddBean, Element dpBean) {
        // Maps each resource reference name to its res-type, so a plan entry can be checked for
        // the fields its type needs.
        HashMap unresolved = new HashMap();
        List resources = ddBean.getChildren ("resource-ref");
        int size = resources.size();
        for (int i = 0; i < size; i++) {
            Element resource = (Element) resources.get(i);
            String name = resource.getChildText ("res-ref-name");
            String type = resource.getChildText ("res-type");
            unresolved.put (name, type);
        }

        final Element dpResRefs = dpBean.getChild ("resourceReferenceList");
        if (dpResRefs != null) {
            resources = dpResRefs.getChildren ("resourceReference");
            int size1 = resources.size();
            for (int i = 0; i < size1; i++) {
                Element resource = (Element) resources.get(i);
                String name = resource.getChildText ("name");
                // A null type arises both when the plan name is unknown and when the descriptor
                // entry had no res-type; both cases warn.
                String type = (String) unresolved.remove(name);
                // The five listed types each require one specific plan child; e.g. a
                // javax.sql.DataSource reference whose plan entry lacks dataSource warns. Any
                // other type is accepted with whatever the plan entry holds.
                if (type == null ||
                    (type.equals ("javax.sql.DataSource") &&
                        resource.getChildTextTrim ("dataSource") == null) ||
                    (type.equals ("java.net.URL") &&
                        resource.getChildTextTrim ("resourceURL") == null) ||
                    (type.equals ("javax.jms.QueueConnectionFactory") &&
                        resource.getChildTextTrim ("resourceJNDIName") == null) ||
                    (type.equals ("javax.jms.TopicConnectionFactory") &&
                        resource.getChildTextTrim ("resourceJNDIName") == null) ||
                    (type.equals ("javax.mail.Session") &&
                        resource.getChildTextTrim ("mailRefProperties") == null)) {

                    m_result.handleWarningMessage(null, resource,
                                                63, name,
                                                ejbName);
                }
            }
        }

        int size1 = unresolved.size();
        if (size1 != 0) {
            // Leftover keys are descriptor resource references with no plan entry.
            Iterator iter = unresolved.keySet().iterator();
            while (iter.hasNext()) {
                m_result.handleErrorMessage(null, dpBean,
                                            62,
                                            (String) iter.next(), ejbName);
            }
        }
    }

    /**
     * checks that the role names used in the deployment.xml and the role maps in the
     * deployment-plan.xml match the declared security roles.
     */
    private void validateRoleNames() {
        // This string is passed as the first argument of the descriptor-side warnings only; the
        // plan-side warnings pass null.
        String spec = "22.5";
        Element assembly = m_ddRoot.getChild ("assembly-descriptor");
        if (assembly != null) {
            List permissions = assembly.getChildren ("method-permission");
            int size = permissions.size();
            for (int i = 0; i < size; i++) {
                Element permission = (Element) permissions.get(i);
                List roles = permission.getChildren ("role-name");
                int length = roles.size();
                for (int j = 0; j < length; j++) {
                    Element role = (Element) roles.get(j);
                    // Role names in method permissions must be declared roles; these lookups must
                    // happen before the role-map loop below removes names from the set.
                    if (!m_roles.contains (role.getTextTrim())) {
                        m_result.handleWarningMessage(spec, permission,
                                                    46,
                                                    role.getTextTrim(), null);
                    }
                }
            }
        }

        // check role-links in deployment.xml
        Element beans = m_ddRoot.getChild ("enterprise-beans");
        List list = beans.getChildren();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            Element bean = (Element) list.get (i);
            List ll = bean.getChildren ("security-role-ref");
            int length = ll.size();
            for (int j = 0; j < length; j++) {
                Element role = (Element) ll.get(j);
                String link = role.getChildTextTrim ("role-link");
                // A security-role-ref without a role-link is not checked here; validateRoleRefs
                // handles those.
                if (link != null && !m_roles.contains (link)) {
                    m_result.handleWarningMessage(spec, role,
                                                46,
                                                link, null);
                }
            }
        }

        // check role-maps in deployment-plan.xml
        Element roleMap = m_dpRoot.getChild ("roleMap");
        if (roleMap != null) {
            List mapping = roleMap.getChildren ("roleMapping");
            int size1 = mapping.size();
            for (int i = 0; i < size1; i++) {
                Element bean = (Element) mapping.get(i);
                String name = bean.getChildTextTrim ("name");
                // Removal consumes covered roles, so an undeclared name or a repeated mapping is
                // warned about.
                if (!m_roles.remove(name)) {
                    m_result.handleWarningMessage(null, bean,
                                                46, name,
                                                null);
                }
            }
        }

        // Leftovers are declared roles that no plan role mapping covers.
        if (m_roles.size() != 0) {
            Iterator iter = m_roles.iterator();
            while (iter.hasNext()) {
                m_result.handleWarningMessage(null, null,
                                            47,
                                            (String) iter.next(), null);
            }
        }
    }

    /**
     * validate all security role reference information for a single bean
     */
    private void validateRoleRefs(String ejbName, Element ddBean, Element dpBean) {
        // A security-role-ref with no role-link element must be covered by the plan.
        HashSet unresolved = new HashSet();
        HashSet knownRefs = new HashSet();
        List roles = ddBean.getChildren ("security-role-ref");
        int size = roles.size();
        for (int i = 0; i < size; i++) {
            Element role = (Element) roles.get(i);
            String name = role.getChildText ("role-name");
            knownRefs.add (name);
            if (role.getChildText ("role-link") == null) {
                unresolved.add (name);
            }
        }

        final Element dpRoleRefs = dpBean.getChild ("securityRoleReferenceList");
        if (dpRoleRefs != null) {
            roles = dpRoleRefs.getChildren ("securityRoleReference");
            int size1 = roles.size();
            for (int i = 0; i < size1; i++) {
                Element role = (Element) roles.get(i);
                // Plan entries are matched by their roleLink text against descriptor role-name
                // values, so the plan's roleLink must equal the descriptor's role-name for the
                // reference to count as resolved.
                String name = role.getChildText ("roleLink");
                unresolved.remove (name);
                if (!knownRefs.remove (name)) {
                    m_result.handleWarningMessage(null, role,
                                                67, name,
                                                ejbName);
                }
            }
        }

        int size1 = unresolved.size();
        if (size1 != 0) {
            Iterator iter = unresolved.iterator();
            while (iter.hasNext()) {
                // Each descriptor role reference that has neither a role-link nor a matching plan
                // entry is an error.
                m_result.handleErrorMessage(null, dpBean,
                                            66,
                                            (String) iter.next(), ejbName);
            }
        }
    }

}
