package com.syrorio.srv.ejb;

import com.syrorio.srv.api.AgiEJBContainer;
import com.syrorio.srv.trans.AgTransactionManager;

import java.rmi.RemoteException;
import java.security.Principal;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.SessionContext;
import javax.transaction.UserTransaction;

/** This class implements the API that is made available to session beans, to
  * implement transactional and security control.
  */

public class AgoEJBSessionContext extends AgoEJBContext implements SessionContext
{
   private EJBObject m_ejbObject;
// False for a stateless session bean until setEjbCreated() is called;
// true for a stateful session bean from construction on
   private boolean   m_ejbCreated; 
   /**
    * Key that getEJBObject uses to look up the exported EJBObject from the home.
    */
   private byte[]    m_ejbObjectID;

   public AgoEJBSessionContext(AgiEJBContainer container, EJBHome ejbHome,
                                 boolean isStateless)
   {
      super(container, ejbHome);
      // A stateless bean counts as created only after setEjbCreated. A stateful bean counts as
      // created from here on.
      if (isStateless)
         m_ejbCreated = false;
      else 
         m_ejbCreated = true;
   }

   /** Only available once the bean has an EJBObject and has been created.
     */
     
   public Principal getCallerPrincipal() throws java.lang.IllegalStateException
   {
      // Both an EJBObject and completed creation are required.
      if (m_ejbObject == null || !m_ejbCreated)
         throw new IllegalStateException( 
            m_IC.buildMessage(EJBRsrc.ERR_ILLEGAL_OP_IN_CONTEXT, "getCallerPrincipal", null));
      return super.getCallerPrincipal();
   }
   
   /**Used by an instance to obtain a reference to its own EJBObject.
    * If the instance has no EJBObject, an IllegalStateException is thrown.
    *
    * @return  The EJBObject associated with the instance.
    */
   
   public EJBObject getEJBObject() throws java.lang.IllegalStateException
   {
      try {
         if (m_ejbObject == null)
            throw new IllegalStateException(
               m_IC.buildMessage(EJBRsrc.ERR_ILLEGAL_OP_IN_CONTEXT, "getEJBObject", null));
         AgoEJBSessionHome home = (AgoEJBSessionHome)getEJBHome();
         // Looked up by ID on every call. A RemoteException is turned into an
         // IllegalStateException that keeps only its message.
         return home.getExportedEJBObject(m_ejbObjectID);
      } catch (RemoteException x) {
         throw new IllegalStateException(x.getMessage());
      }
   }
   
   /** Returns the ID of the EJBObject associated with the instance.
    */ 
   
   public byte[] getEJBObjectID()
   {
      return m_ejbObjectID;
   }
   
   /**Not allowed for beans that use bean managed transactions.
    */
   public boolean getRollbackOnly()
   {
      AgoEJBHome home = (AgoEJBHome)getEJBHome();
      // Bean-managed transaction beans get message 24, the same one setRollbackOnly uses.
      if (home.getInfo().isBeanManagedTransaction()) {
         throw new IllegalStateException(m_IC.getString(EJBRsrc.ERR_BMT_NO_ROLLBACKONLY));
      }      
      else
         return(super.getRollbackOnly());
   }
   
   /** Returns the UserTransaction interface.  Only available to beans that
     * use bean managed transactions; otherwise an IllegalStateException is
     * thrown.
     */
     
    public synchronized UserTransaction getUserTransaction() throws java.lang.IllegalStateException
   {
      // Unlike getCallerPrincipal and isCallerInRole, this does not require m_ejbCreated.
      if (m_ejbObject == null) 
         throw new IllegalStateException( 
            m_IC.buildMessage(EJBRsrc.ERR_ILLEGAL_OP_IN_CONTEXT, "getUserTransaction", null));
      AgoEJBHome home = (AgoEJBHome)getEJBHome();
      if (home.getInfo().isBeanManagedTransaction())
         return AgTransactionManager.getUserTransaction();
      else {
         throw new IllegalStateException(m_IC.getString(EJBRsrc.ERR_USER_TRANS_NOT_ALLOWED));
      }
   }
   
   public boolean isCallerInRole(String roleName)
   {
      if (m_ejbObject == null || !m_ejbCreated)
         throw new IllegalStateException( 
            m_IC.buildMessage(EJBRsrc.ERR_ILLEGAL_OP_IN_CONTEXT, "isCallerInRole", null));
      else
         return(super.isCallerInRole(roleName));        
   }

   public void setEJBObject(EJBObject ejbObject)
   {
      m_ejbObject = ejbObject;
   }
   
   public void setEJBObjectID(byte[] ID)
   {
      // The array is stored by reference, so later changes to it change which object getEJBObject
      // finds.
      m_ejbObjectID = ID;
   }
   
   /** Marks the session bean as created. 
     */
     
   public void setEjbCreated()
   {
      m_ejbCreated = true;
   }

   /**Not allowed for beans that use bean managed transactions.
    */
   public void setRollbackOnly()
   {
      AgoEJBHome home = (AgoEJBHome)getEJBHome();
      if (home.getInfo().isBeanManagedTransaction())
         throw new IllegalStateException(m_IC.getString(EJBRsrc.ERR_BMT_NO_ROLLBACKONLY));
      else
         super.setRollbackOnly();
   }
   

  /** The EJB 2.1 web service message context; a bean without a web service endpoint has none. */
  public javax.xml.rpc.handler.MessageContext getMessageContext() {
    throw new IllegalStateException("getMessageContext");
  }
}
