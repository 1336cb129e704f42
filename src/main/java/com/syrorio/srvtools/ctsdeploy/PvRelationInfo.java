package com.syrorio.srvtools.ctsdeploy;

import com.syrorio.srvtools.deploy.ejb.EJBDDConstants;

import java.util.HashMap;
import java.util.List;

import org.jdom.Element;

/**
 * A class for storing information about field relations.
 * Encapsulates the information needed for propagating the
 * values of beans' primary key fields as foreign key fields.
 */
class PvRelationInfo implements EJBDDConstants
{
    /**
     * Any index other than FIRST_BEAN selects the second bean in the getters below.
     */
    public static int FIRST_BEAN  = 0;
    public static int SECOND_BEAN = 1;

    private static int ONE_TO_ONE    = 0;    
    private static int ONE_TO_MANY   = 1;
    private static int MANY_TO_ONE   = 2;
    private static int MANY_TO_MANY  = 3;

    // Contains the multiplicity of the relationship.
    // Possible values are ONE_TO_ONE, ONE_TO_MANY,
    // MANY_TO_ONE or MANY_TO_MANY
    private int m_multiplicity;

    private String m_beanName1;
    private String m_beanName2;
    private String m_cmr1;
    private String m_cmr2;
    private String m_fkName1;
    private String m_fkName2;

    public PvRelationInfo(Element eltRelation, HashMap entityBeans)
    {
        parseRelationship(eltRelation, entityBeans);
    }

    public String getBeanName(int index)
    {
        if (index == FIRST_BEAN)
            return m_beanName1;
        return m_beanName2;
    }
   
    /**
     * Return the container-managed relation field name, if any,
     * associated with the appropriate entity bean in this relation.
     */
    public String getCMRFieldName(int index)
    {
        if (index == FIRST_BEAN)
            return m_cmr1;
        return m_cmr2;
    }

    /**
     * Return the field name in the database, if any,
     * associated with the appropriate entity bean in this relation.
     */
    public String getDBFieldName(int index)
    {
        if (index == FIRST_BEAN)
            return m_fkName1;
        return m_fkName2;
    }

    public boolean isManyToMany()
    {
        return (m_multiplicity == MANY_TO_MANY);
    }
    
    private void parseRelationship(Element eltRelation, HashMap entityBeans)
    {
        // Requires at least two ejb-relationship-role children, each with a
        // relationship-role-source. Otherwise get() or getChild() fails.
        List roles = eltRelation.getChildren("ejb-relationship-role");
        Element eltRole1 = (Element)roles.get(0);
        Element eltRole2 = (Element)roles.get(1);

        m_beanName1 = eltRole1.getChild("relationship-role-source").getChildTextTrim("ejb-name");
        m_beanName2 = eltRole2.getChild("relationship-role-source").getChildTextTrim("ejb-name");

        String ddMult1 = eltRole1.getChildTextTrim("multiplicity");
        String ddMult2 = eltRole2.getChildTextTrim("multiplicity");
        // Anything other than "One" (any case), including a missing multiplicity, counts as many.
        boolean role1isOne = "One".equalsIgnoreCase(ddMult1);
        boolean role2isOne = "One".equalsIgnoreCase(ddMult2);
        
        if (role1isOne)
        {
            if (role2isOne)
                m_multiplicity = ONE_TO_ONE;
            else
                m_multiplicity = ONE_TO_MANY;
        }
        else
        {
            if (role2isOne)
                m_multiplicity = MANY_TO_ONE;
            else
                m_multiplicity = MANY_TO_MANY;          
        }
        
        Element elt = eltRole1.getChild("cmr-field");
        if (elt != null)
            m_cmr1 = elt.getChildTextTrim("cmr-field-name");

        elt = eltRole2.getChild("cmr-field");
        if (elt != null)
            m_cmr2 = elt.getChildTextTrim("cmr-field-name");

        // Set up the field name fields.
        setupFieldName(entityBeans);
    }

    /**
     * Both bean names must be keys in entityBeans. Side effect: the surviving key names are added
     * as CMRs to the bean infos, which changes their getAllFieldNames().
     */
    private void setupFieldName(HashMap entityBeans)
    {
        PvEntityBeanInfo ebi1 = (PvEntityBeanInfo)entityBeans.get(m_beanName1);
        PvEntityBeanInfo ebi2 = (PvEntityBeanInfo)entityBeans.get(m_beanName2);

        // Get the cmr field name (if any) and append the other bean's primary key
        // field type.
        if (m_cmr1 != null)
            m_fkName1 = new StringBuffer(String.valueOf(m_cmr1)).append("_").append(ebi2.getPK()).toString();
        else
            m_fkName1 = new StringBuffer(String.valueOf(m_beanName2)).append("_").append(ebi2.getPK()).toString();

        if (m_cmr2 != null)
            m_fkName2 = new StringBuffer(String.valueOf(m_cmr2)).append("_").append(ebi1.getPK()).toString();
        else
            m_fkName2 = new StringBuffer(String.valueOf(m_beanName1)).append("_").append(ebi1.getPK()).toString();

        m_fkName1 = m_fkName1.toUpperCase();
        m_fkName2 = m_fkName2.toUpperCase();

        // For one to many and many to one, only one side keeps the
        // foreign key, so null out the other field name.
        if (m_multiplicity != MANY_TO_MANY)
        {
            if (m_multiplicity == ONE_TO_MANY)
            {
                // In one-to-many, only the second bean keeps a key name.
                m_fkName1 = null;
            }
            else if (m_multiplicity == MANY_TO_ONE)
            {
                m_fkName2 = null;
            }
            else
            {
                // one to one, the CMR name is better...
                if (m_cmr1 == null)
                    m_fkName1 = null;
                else
                    m_fkName2 = null;
            }
        }
        
        // If necessary, add this CMR name
        if (m_fkName1 != null)
            ebi1.addCMR(m_fkName1);
        if (m_fkName2 != null)
            ebi2.addCMR(m_fkName2);
    }
}
