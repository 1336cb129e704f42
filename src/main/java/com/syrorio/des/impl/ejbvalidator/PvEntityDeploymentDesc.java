/*
 * Checks an entity bean's deployment descriptor against its implementation after the general
 * checks in PvDeploymentDesc.validate have run. The bean's persistence type decides the path: -1
 * is reported as an error, 1 triggers per-field checks on the descriptor's field list, and any
 * other value skips the field checks. The type classes used in those checks are loaded by name
 * once and cached in static fields shared by all instances. The container-managed transaction
 * check runs only when the assembling or deploying flag is set.
 */
package com.syrorio.des.impl.ejbvalidator;

import com.syrorio.des.impl.ejbintrospect.EJBAssemblyDesc;
import com.syrorio.des.impl.ejbintrospect.EJBBean;
import com.syrorio.des.impl.ejbintrospect.EJBEntityBean;
import com.syrorio.des.impl.ejbintrospect.EJBField;
import com.syrorio.des.impl.ejbintrospect.EJBFieldRef;
import com.syrorio.des.impl.ejbintrospect.EJBFieldRefs;
import com.syrorio.des.impl.ejbintrospect.Jar;
import com.syrorio.rt.util.AgoRsrcMgr;

import java.lang.reflect.Modifier;
import java.util.Enumeration;

/**
 * Adds the entity-specific rules to the descriptor validation; the constructor only forwards its
 * arguments to the superclass.
 */
class
PvEntityDeploymentDesc
extends PvDeploymentDesc
{
    private String                  m_primaryKeyClassName;
    /**
     * Cached on first use through loadClass and left null until a field's type reaches that test.
     */
    static Class                    serializableClass;
    static Class                    ejbHomeClass;
    static Class                    ejbObjectClass;

    PvEntityDeploymentDesc( Jar              argJar,
                                   EJBBean           bean,
                                   EJBAssemblyDesc   dd,
                                   AgoRsrcMgr           ic,
                                   PvErrorMgr        err )
    {
        super( argJar, bean, dd, ic, err );
    }

    void
    validate()
    {
        // The inherited checks run first, so their errors come before the entity-specific ones.
        super.validate();

        EJBFieldRefs      fieldRefs;
        EJBFieldRef       fieldRef;
        EJBField          entityField;
        Enumeration       fields;

        int          persistenceType;

        
        //===---------------------------------------
        // Deployment descriptor -> bean implementation class consistency checks.
        //===---------------------------------------
        persistenceType = ((EJBEntityBean)m_bean).getPersistenceType();

        // A persistence type of -1 is reported at once, and the field checks are skipped.
        if (persistenceType == -1)
        {
            m_errMgr.err( 4, 42, PvHelper.parIDtoArray( m_IC, 188, 0, 0 ), m_ddOffender );
        }
        else if (persistenceType == 1)
        {

            m_offender[ 1 ] = m_IC.getString( 57 );

            // check against fileds specified in deployment descriptor
            fieldRefs = ((EJBEntityBean) m_bean).getFieldRefList();

            fields = fieldRefs.getFieldRefs();

            // An empty field list is itself an error, so the while loop only runs when there is at
            // least one field.
            if (fields.hasMoreElements())
            {
                //
                // now check for each field in deployment descriptor
                //
                while( fields.hasMoreElements() )
                {
                    fieldRef    = (EJBFieldRef)fields.nextElement();
                    entityField = fieldRef.getField();


                    // field must be public
                    if (!Modifier.isPublic( entityField.getModifiers() ) )
                    {
                        m_errMgr.err( 4, 40, entityField.toString(), null, PvHelper.parIDtoArray( m_IC, 165, 0, 0 ), m_ddOffender );
                    }

                    // field must be primitive, serializable, or an EJB home/object reference
                    if ( !(    entityField.getTypeClass().isPrimitive()
                            || entityField.getTypeClass().instanceOf( serializableClass != null ? serializableClass : ( serializableClass = loadClass( "java.io.Serializable" ) ) )
                            || entityField.getTypeClass().instanceOf(      ejbHomeClass != null ? ejbHomeClass      : (  ejbHomeClass = loadClass(      "javax.ejb.EJBHome" ) ) )
                            || entityField.getTypeClass().instanceOf(    ejbObjectClass != null ? ejbObjectClass    : (ejbObjectClass = loadClass(    "javax.ejb.EJBObject" ) ) ) ) )
                    {
                        m_errMgr.err( 4, 41, entityField.toString(), null, PvHelper.parIDtoArray( m_IC, 165, 0, 0 ), m_ddOffender );
                    }
                }
            } else {
                m_errMgr.err( 4, 39, PvHelper.parIDtoArray( m_IC, 190, 0, 0 ), m_ddOffender );
            }
        }

        //----------------------------------
        // check for specification of container managed transactions
        //----------------------------------
        if ( m_bAssembling || m_bDeploying )
        {
            checkContainerManagedTransactions();
        }
    } // validate()

    static Class
    loadClass( String cls )
    {
        // A missing class becomes a NoClassDefFoundError, an unchecked Error, so validate needs no
        // throws clause, and the error stops validation instead of being reported through the
        // error manager.
        try {
            return Class.forName( cls );
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }


} // PvEntityDeploymentDesc
