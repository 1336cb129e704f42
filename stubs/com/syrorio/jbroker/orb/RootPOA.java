/*
 * Stand-in for the maker's own ORB (not served by any registry): its root POA, which the
 * containers cast to the ORB's own POA type. Every operation goes to the served ORB's root POA.
 */
package com.syrorio.jbroker.orb;

class RootPOA extends org.omg.CORBA.LocalObject implements com.syrorio.jbroker.api.PortableServer.POA
{
    private final org.omg.PortableServer.POA m_poa;

    RootPOA(org.omg.PortableServer.POA poa)
    {
        m_poa = poa;
    }

    public org.omg.PortableServer.POA create_POA(java.lang.String a0, org.omg.PortableServer.POAManager a1, org.omg.CORBA.Policy[] a2) throws org.omg.PortableServer.POAPackage.AdapterAlreadyExists, org.omg.PortableServer.POAPackage.InvalidPolicy
    {
        return m_poa.create_POA(a0, a1, a2);
    }

    public org.omg.PortableServer.POA find_POA(java.lang.String a0, boolean a1) throws org.omg.PortableServer.POAPackage.AdapterNonExistent
    {
        return m_poa.find_POA(a0, a1);
    }

    public void destroy(boolean a0, boolean a1)
    {
        m_poa.destroy(a0, a1);
    }

    public org.omg.PortableServer.ThreadPolicy create_thread_policy(org.omg.PortableServer.ThreadPolicyValue a0)
    {
        return m_poa.create_thread_policy(a0);
    }

    public org.omg.PortableServer.LifespanPolicy create_lifespan_policy(org.omg.PortableServer.LifespanPolicyValue a0)
    {
        return m_poa.create_lifespan_policy(a0);
    }

    public org.omg.PortableServer.IdUniquenessPolicy create_id_uniqueness_policy(org.omg.PortableServer.IdUniquenessPolicyValue a0)
    {
        return m_poa.create_id_uniqueness_policy(a0);
    }

    public org.omg.PortableServer.IdAssignmentPolicy create_id_assignment_policy(org.omg.PortableServer.IdAssignmentPolicyValue a0)
    {
        return m_poa.create_id_assignment_policy(a0);
    }

    public org.omg.PortableServer.ImplicitActivationPolicy create_implicit_activation_policy(org.omg.PortableServer.ImplicitActivationPolicyValue a0)
    {
        return m_poa.create_implicit_activation_policy(a0);
    }

    public org.omg.PortableServer.ServantRetentionPolicy create_servant_retention_policy(org.omg.PortableServer.ServantRetentionPolicyValue a0)
    {
        return m_poa.create_servant_retention_policy(a0);
    }

    public org.omg.PortableServer.RequestProcessingPolicy create_request_processing_policy(org.omg.PortableServer.RequestProcessingPolicyValue a0)
    {
        return m_poa.create_request_processing_policy(a0);
    }

    public java.lang.String the_name()
    {
        return m_poa.the_name();
    }

    /**
     * A child POA's parent comes back as the served ORB's root POA, not this wrapper, so it cannot
     * be cast to the ORB's own POA type here, unlike in the ORB being imitated. In that ORB, the
     * parent is the root POA that resolve_initial_references("RootPOA") hands out.
     */
    public org.omg.PortableServer.POA the_parent()
    {
        return m_poa.the_parent();
    }

    public org.omg.PortableServer.POA[] the_children()
    {
        return m_poa.the_children();
    }

    public org.omg.PortableServer.POAManager the_POAManager()
    {
        return m_poa.the_POAManager();
    }

    public org.omg.PortableServer.AdapterActivator the_activator()
    {
        return m_poa.the_activator();
    }

    public void the_activator(org.omg.PortableServer.AdapterActivator a0)
    {
        m_poa.the_activator(a0);
    }

    public org.omg.PortableServer.ServantManager get_servant_manager() throws org.omg.PortableServer.POAPackage.WrongPolicy
    {
        return m_poa.get_servant_manager();
    }

    public void set_servant_manager(org.omg.PortableServer.ServantManager a0) throws org.omg.PortableServer.POAPackage.WrongPolicy
    {
        m_poa.set_servant_manager(a0);
    }

    public org.omg.PortableServer.Servant get_servant() throws org.omg.PortableServer.POAPackage.NoServant, org.omg.PortableServer.POAPackage.WrongPolicy
    {
        return m_poa.get_servant();
    }

    public void set_servant(org.omg.PortableServer.Servant a0) throws org.omg.PortableServer.POAPackage.WrongPolicy
    {
        m_poa.set_servant(a0);
    }

    public byte[] activate_object(org.omg.PortableServer.Servant a0) throws org.omg.PortableServer.POAPackage.ServantAlreadyActive, org.omg.PortableServer.POAPackage.WrongPolicy
    {
        return m_poa.activate_object(a0);
    }

    public void activate_object_with_id(byte[] a0, org.omg.PortableServer.Servant a1) throws org.omg.PortableServer.POAPackage.ServantAlreadyActive, org.omg.PortableServer.POAPackage.ObjectAlreadyActive, org.omg.PortableServer.POAPackage.WrongPolicy
    {
        m_poa.activate_object_with_id(a0, a1);
    }

    public void deactivate_object(byte[] a0) throws org.omg.PortableServer.POAPackage.ObjectNotActive, org.omg.PortableServer.POAPackage.WrongPolicy
    {
        m_poa.deactivate_object(a0);
    }

    public org.omg.CORBA.Object create_reference(java.lang.String a0) throws org.omg.PortableServer.POAPackage.WrongPolicy
    {
        return m_poa.create_reference(a0);
    }

    public org.omg.CORBA.Object create_reference_with_id(byte[] a0, java.lang.String a1)
    {
        return m_poa.create_reference_with_id(a0, a1);
    }

    public byte[] servant_to_id(org.omg.PortableServer.Servant a0) throws org.omg.PortableServer.POAPackage.ServantNotActive, org.omg.PortableServer.POAPackage.WrongPolicy
    {
        return m_poa.servant_to_id(a0);
    }

    public org.omg.CORBA.Object servant_to_reference(org.omg.PortableServer.Servant a0) throws org.omg.PortableServer.POAPackage.ServantNotActive, org.omg.PortableServer.POAPackage.WrongPolicy
    {
        return m_poa.servant_to_reference(a0);
    }

    public org.omg.PortableServer.Servant reference_to_servant(org.omg.CORBA.Object a0) throws org.omg.PortableServer.POAPackage.ObjectNotActive, org.omg.PortableServer.POAPackage.WrongPolicy, org.omg.PortableServer.POAPackage.WrongAdapter
    {
        return m_poa.reference_to_servant(a0);
    }

    public byte[] reference_to_id(org.omg.CORBA.Object a0) throws org.omg.PortableServer.POAPackage.WrongAdapter, org.omg.PortableServer.POAPackage.WrongPolicy
    {
        return m_poa.reference_to_id(a0);
    }

    public org.omg.PortableServer.Servant id_to_servant(byte[] a0) throws org.omg.PortableServer.POAPackage.ObjectNotActive, org.omg.PortableServer.POAPackage.WrongPolicy
    {
        return m_poa.id_to_servant(a0);
    }

    public org.omg.CORBA.Object id_to_reference(byte[] a0) throws org.omg.PortableServer.POAPackage.ObjectNotActive, org.omg.PortableServer.POAPackage.WrongPolicy
    {
        return m_poa.id_to_reference(a0);
    }

    public byte[] id()
    {
        return m_poa.id();
    }
}
