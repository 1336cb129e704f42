/*
 * Checks the finder methods declared on an entity bean's home interface after the general
 * home-interface checks in PvHomeInterface.validate. It first examines the first findByPrimaryKey
 * method: exactly one parameter, a parameter type matching the descriptor's primary key class, and
 * a return type matching the remote interface by name. It then collects the methods matching
 * "find*" into the inherited m_hiFinderMethods vector and checks each one's signature, exceptions
 * and return type. Every problem is reported to the shared error manager and validation continues,
 * except that a missing findByPrimaryKey or an empty finder list produces a single error instead.
 */
package com.syrorio.des.impl.ejbvalidator;

import com.syrorio.des.impl.ejbintrospect.EJBBean;
import com.syrorio.des.impl.ejbintrospect.EJBClass;
import com.syrorio.des.impl.ejbintrospect.EJBEntityBean;
import com.syrorio.des.impl.ejbintrospect.EJBHomeInterface;
import com.syrorio.des.impl.ejbintrospect.EJBMethod;
import com.syrorio.des.impl.ejbintrospect.EJBRemoteInterface;
import com.syrorio.des.impl.ejbintrospect.Jar;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.StringMisc;

import java.util.Enumeration;
import java.util.Vector;

class
PvEntityHomeInterface
extends PvHomeInterface
{
    /**
     * Stores nothing itself; the bean, home interface and error manager are kept by the
     * superclass.
     */
    PvEntityHomeInterface( Jar argJar, EJBBean argBean, EJBHomeInterface argHomeInterface, AgoRsrcMgr argIC, PvErrorMgr argErrMgr )
    {
        super( argJar, argBean, argHomeInterface, argIC, argErrMgr );
    }

    void
    validate()
    {
        super.validate();

        //-----------------
        // Deployment descriptor -> intfc. methods (entity-specific) consistency checks
        //-----------------
        final String[] mustHaveExceptions = { "java.rmi.RemoteException", "javax.ejb.FinderException" };
        EJBMethod currMothod;
        EJBClass returnType;
        EJBRemoteInterface remote = m_bean.getRemoteInterface();

        //----
        // Findbypk should be declared in Home Intfc. and return Remote Intfc.
        //----
        Enumeration e;
        // Replaced on each call, so calling validate twice does not collect the finders twice.
        m_hiFinderMethods = new Vector<>();

        // A missing home interface yields a null enumeration, which takes the same path as having
        // no findByPrimaryKey and reports error 71.
        e = (m_homeInterface != null ) ? m_homeInterface.getDeclaredMethods( "findByPrimaryKey" ) : null;

        if (e != null && e.hasMoreElements())
            {
                // Only the first method the enumeration returns is checked; further
                // findByPrimaryKey overloads are ignored here.
                EJBMethod fbpkMethod = (EJBMethod)e.nextElement();

                // legal signature is findByPrimaryKey(<primarykeyclass>); no other signature allowed
                //
                if ( fbpkMethod.getParameterCount() != 1)
                {
                    m_offender[1] = fbpkMethod.getSignature( false );
                    m_errMgr.err( 2,
                                  67,
                                  PvHelper.parIDtoArray( m_IC, 151, 0, 0 ),
                                  m_offender );
                }
                String[] paramsInfo = fbpkMethod.getParametersInfo();
                String hi_pk = ( paramsInfo == null ) ? null : paramsInfo[ 0 ];

                // check against primary key class specified in deployment descriptor
                //
                String primaryKeyClassName = ((EJBEntityBean) m_bean).getPrimaryKeyClassName();
                // Runs only when the descriptor names a primary key class; for example, a
                // descriptor class "pkg.Key" with a parameter type "java.lang.String" fails the
                // equals test and reports error 68.
                if (    !StringMisc.isEmpty( primaryKeyClassName )
                     && ( StringMisc.isEmpty( hi_pk )
                                       || !hi_pk.equals ( primaryKeyClassName ) ) )
                {
                    m_offender[1] = fbpkMethod.getSignature( false );
                    m_errMgr.err( 2,
                                  68,
                                  PvHelper.parIDtoArray( m_IC, 151, 163, 0 ),
                                  m_offender );
                }
                // return type must be the remote interface
                //
                returnType = fbpkMethod.getReturnType();
                // Compares class names, not class objects, and is skipped entirely when the bean
                // has no remote interface.
                if ( remote != null && ! returnType.getName().equals( remote.getName() ) )
                {
                    m_offender[1] = fbpkMethod.getSignature( false );
                    m_errMgr.err( 2,
                                  69,
                                  PvHelper.parIDtoArray( m_IC, 151, 163, 0 ),
                                  m_offender );
                }
            }
        else // didn't find findByPrimaryKey method
        {
            m_errMgr.err( 2,
                          71,
                          PvHelper.parIDtoArray( m_IC, 151, 0, 0 ),
                          m_hiOffender );
        }

        //----
        // Should have at least one finder method ( findXxxx) whose return type is Remote Interface
        // or collection
        //----
        if (m_homeInterface != null)
            Misc.enumToVector( m_homeInterface.getDeclaredMethods( "find*" ), m_hiFinderMethods );
        // An empty vector, which includes the case of a null home interface, is reported once as
        // error 70.
        if ( m_hiFinderMethods.size() != 0 )
        {
            // Run checks on each finder
            //
            for ( int i = 0 ; i < m_hiFinderMethods.size() ; i++ )
            {
                try
                {
                    currMothod = (EJBMethod)m_hiFinderMethods.elementAt( i );
                    // Resource string 48 and the two required exception names are passed to the
                    // shared method checker, which reports its own errors.
                    PvMethodHelper.checkMethod( m_jar, currMothod, m_IC.getString( 48 ), mustHaveExceptions, PvHelper.parIDtoArray( m_IC, 151, 172, 0 ), null, null, m_errMgr );
                    returnType = currMothod.getReturnType();

                    // A finder passes when it returns the remote interface or a type
                    // PvHelper.isCollection accepts; for example, a finder returning String with a
                    // remote interface named "pkg.Account" reports error 72.
                    if (    remote != null
                         && ! returnType.getName().equals( remote.getName() )
                         && ! PvHelper.isCollection( returnType )
                       )
                    {
                        m_offender[1] = currMothod.getSignature( false );
                        m_errMgr.err( 2, 72, PvHelper.parIDtoArray( m_IC, 155, 156, 0 ), m_offender );
                    }
                }
                catch(ClassNotFoundException ex)
                {
                    // A class that cannot be resolved is reported against the home interface, and
                    // the loop goes on to the next finder.
                    m_errMgr.err( 8, 2, ex, null, null, m_hiOffender );
                }
            }
        }
        else //didn't find any finder method at all
        {
            m_errMgr.err( 2, 70, PvHelper.parIDtoArray( m_IC, 151, 0, 0 ), m_hiOffender );
        }
    }
}
