package com.syrorio.srvtools.deploy.ejb.validator;

import com.syrorio.rt.util.Misc;
import com.syrorio.srvtools.deploy.ejb.EJBDDConstants;
import com.syrorio.srvtools.deploy.ejb.EJBDPConstants;

import java.util.List;

import org.jdom.Element;

/**
 * Matches a deployment plan relation against an ejb-relation, ignoring the order of relation ends.
 */
class PvRelationHelper implements EJBDDConstants, EJBDPConstants {
    private final String m_source1;
    private final String m_source2;
    private String m_cmr1;
    private String m_cmr2;
    private final AgoValidatorResult m_result;
    private boolean m_manyToMany = false;

    /**
     * Requires exactly two ejb-relationship-role children, or throws. Each role must contain
     * relationship-role-source for the bean name lookup.
     */
    PvRelationHelper(Element ejbRelation, AgoValidatorResult result) {
        List roles = ejbRelation.getChildren("ejb-relationship-role");
        int size = roles.size();
        if (size != 2) {
            throw new RuntimeException("%%% need 2 ejb-relationship-role");
        }

        Element role1 = (Element) roles.get(0);
        Element role2 = (Element) roles.get(1);

        m_source1 = role1.getChild("relationship-role-source").getChildTextTrim("ejb-name");
        m_source2 = role2.getChild("relationship-role-source").getChildTextTrim("ejb-name");

        // cmr-field is optional per role, and the stored name stays null when it is absent.
        Element cmr = role1.getChild("cmr-field");
        if (cmr != null) {
            m_cmr1 = cmr.getChildTextTrim("cmr-field-name");
        }

        cmr = role2.getChild("cmr-field");
        if (cmr != null) {
            m_cmr2 = cmr.getChildTextTrim("cmr-field-name");
        }

        m_result = result;

        // whether it is many-to-many relation
        m_manyToMany = isManyToMany(role1, role2);

        // if both cmr element not exist, report error
        if (m_cmr1 == null && m_cmr2 == null) {
            // Reported only when neither end has a cmr-field. A relation navigable from one side
            // passes.
            m_result.handleErrorMessage(null, ejbRelation, 42, "cmr-field", null);
        }
    }

    String getBeanNameOne() {
        return m_source1;
    }

    String getBeanNameTwo() {
        return m_source2;
    }

    boolean isManyToMany() {
        return m_manyToMany;
    }

    /**
     * Both ends must say exactly "Many". A missing multiplicity counts as not Many.
     */
    private boolean isManyToMany(Element role1, Element role2) {
        String multiplicity = role1.getChildTextTrim("multiplicity");
        if (!"Many".equals(multiplicity))
            return false;

        multiplicity = role2.getChildTextTrim("multiplicity");
        if (!"Many".equals(multiplicity))
            return false;

        return true;
    }

    /**
     * Matches when the bean names and cmr names line up in order or with both ends swapped as
     * pairs. Descriptor ends (A, x) and (B, none) match plan ends (B, none) and (A, x), but not
     * (A, none) and (B, x). Each plan role needs a beanName.
     */
    boolean matchAndValidateElement(Element dpRelation) {
        List relations = dpRelation.getChildren("relationRole");
        int size = relations.size();
        if (size != 2) {
            throw new RuntimeException("%%% need 2 relationRole");
        }

        Element role1 = (Element) relations.get(0);
        Element role2 = (Element) relations.get(1);

        String name1 = role1.getChildTextTrim("beanName");
        String name2 = role2.getChildTextTrim("beanName");
        String cmr1 = role1.getChildTextTrim("cmrFieldName");
        String cmr2 = role2.getChildTextTrim("cmrFieldName");

        if (name1.equals(m_source1) && name2.equals(m_source2) &&
            Misc.equals(cmr1, m_cmr1) && Misc.equals(cmr2, m_cmr2)) {
            return true;
        }

        // reversed
        if (name1.equals(m_source2) && name2.equals(m_source1) &&
            Misc.equals(cmr1, m_cmr2) && Misc.equals(cmr2, m_cmr1)) {
            return true;
        }

        return false;
    }

    // Spec 22.5 Cascade Delete Functionality with respect to Deployment
    // "can be specified only for the relationships in which the remote interface or
    // the local interface of one entity bean is the multiplicity-1 end of a
    // multiplicity-1 to multiplicity-n relationship."
    // "When the cascade-delete element is placed on the one-to-many
    // relationships, if an instance of source of the relationship is deleted,
    // all related entity bean instances are also deleted."
    private void validateCascadeDelete(Element role1, Element role2) {
        String spec = "22.5";
        Element element = role1.getChild("cascade-delete");

        if (element == null) {
            return;
        }

        // Warns when cascade-delete sits on role1 while the opposite end, role2, has multiplicity
        // One.
        String multiplicity = role2.getChildTextTrim("multiplicity");
        if ("One".equals(multiplicity)) {
            m_result.handleWarningMessage(spec, role2, 50);
        }
    }
}
