/*
 * Parses a fixed EJB 2.0 descriptor for one container-managed entity, Person, whose cmp-fields are
 * id and then name. It also parses a plan that maps the entity to table PERSON with the field
 * elements each test supplies, and runs EJBDeploymentResolver to produce MetaData. The first test
 * lists the plan's fields in reverse order and checks that each column's Index is its cmp-field
 * position in the descriptor. The second leaves a field out and expects AgoDeploymentException.
 * The interfaces and bean class are named in the descriptor by class name, and the test's class
 * loader is handed to init.
 */
package com.syrorio.srvtools.deploy.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

import com.syrorio.rt.util.MetaData;
import com.syrorio.srvtools.deploy.AgoDeploymentException;

/**
 * A CMP entity's table as the deployment plan maps it: its columns sit at the bean's cmp-field
 * positions in the descriptor.
 */
public class EJBDeploymentResolverTest
{
    public interface Person extends EJBObject
    {
        String getName() throws RemoteException;
    }

    public interface PersonHome extends EJBHome
    {
        Person create(Integer id) throws CreateException, RemoteException;
        Person findByPrimaryKey(Integer id) throws FinderException, RemoteException;
    }

    /**
     * The abstract accessors match the id and name cmp-fields. ejbCreate returns null, as a CMP
     * 2.x entity's create method does.
     */
    public static abstract class PersonBean implements EntityBean
    {
        public abstract Integer getId();
        public abstract void setId(Integer id);
        public abstract String getName();
        public abstract void setName(String name);
        public Integer ejbCreate(Integer id) { setId(id); return null; }
        public void ejbPostCreate(Integer id) {}
        public void setEntityContext(EntityContext ctx) {}
        public void unsetEntityContext() {}
        public void ejbActivate() {}
        public void ejbPassivate() {}
        public void ejbLoad() {}
        public void ejbStore() {}
        public void ejbRemove() {}
    }

    /**
     * The cmp-field order fixes the positions: id is 0 and name is 1. id is also the primary key
     * field.
     */
    static final String DD = "<?xml version=\"1.0\"?><ejb-jar><enterprise-beans><entity><ejb-name>Person</ejb-name>"
        + "<home>" + PersonHome.class.getName() + "</home><remote>" + Person.class.getName() + "</remote>"
        + "<ejb-class>" + PersonBean.class.getName() + "</ejb-class><persistence-type>Container</persistence-type>"
        + "<prim-key-class>java.lang.Integer</prim-key-class><reentrant>False</reentrant><cmp-version>2.x</cmp-version>"
        + "<abstract-schema-name>Person</abstract-schema-name><cmp-field><field-name>id</field-name></cmp-field>"
        + "<cmp-field><field-name>name</field-name></cmp-field><primkey-field>id</primkey-field></entity></enterprise-beans></ejb-jar>";

    /**
     * fields is inserted inside the table element, after its name.
     */
    static MetaData resolve(String fields) throws Exception
    {
        String plan = "<ejbJar><beansList><entity><beanJNDIName>ejb/Person</beanJNDIName><bean><beanName>Person</beanName></bean></entity></beansList>"
            + "<persistenceInfo><beanPersistenceInfoList><beanPersistenceInfo><beanName>Person</beanName><table><name>PERSON</name>" + fields
            + "</table></beanPersistenceInfo></beanPersistenceInfoList></persistenceInfo></ejbJar>";
        SAXBuilder sax = new SAXBuilder();
        Document dd = sax.build(new StringReader(DD));
        Document dp = sax.build(new StringReader(plan));
        EJBDeploymentResolver resolver = new EJBDeploymentResolver("person.jar", "person.jar");
        resolver.init(dd, dp.getRootElement(), EJBDeploymentResolverTest.class.getClassLoader(), 0);
        return resolver.getMetaData();
    }

    static String field(String name, String column)
    {
        // Builds one plan field element that maps a cmp-field to a column.
        return "<field><cmpFieldName>" + name + "</cmpFieldName><columnName>" + column + "</columnName></field>";
    }

    @Test
    public void planColumnsTakeTheDescriptorPositions() throws Exception
    {
        // Walks down the MetaData tree to the bean's TABLE node.
        MetaData table = resolve(field("name", "NAME") + field("id", "ID")).findChild("EJBPersistenceInfo", null, null)
            .findChild("EJBBeans", null, null).findChild("EJBBean", null, null).findChild("TABLE", null, null);
        // The plan lists name first, yet its Index is 1, from the descriptor. The default -1 makes
        // a missing Index fail the assertion.
        assertEquals(1, table.findChild("Field", "CMPFieldName", "name").getIntValue("Index", -1));
        assertEquals(0, table.findChild("Field", "CMPFieldName", "id").getIntValue("Index", -1));
    }

    @Test
    public void planLeavingOutACmpFieldIsRefused() throws Exception
    {
        try {
            // The plan maps only name, leaving out id, which is both a cmp-field and the primary
            // key.
            resolve(field("name", "NAME"));
            fail("a plan without the id column was deployed");
        } catch (AgoDeploymentException expected) {
        }
    }
}
