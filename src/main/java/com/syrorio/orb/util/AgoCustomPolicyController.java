package com.syrorio.orb.util;

import com.syrorio.jbroker.api.cluster.CustomPolicyContext;
import com.syrorio.jbroker.api.cluster.CustomPolicyController;
import com.syrorio.jbroker.api.context.ContextCurrent;
import com.syrorio.jbroker.api.transport.TCPAddress;
import com.syrorio.rt.util.AgoApplicationException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Random;

import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.SystemException;
import org.omg.CosTransactions.Current;
import org.omg.CosTransactions.CurrentOperations;
import org.omg.CosTransactions.Status;

/**
 * Provides a custom policy as an example of how a custom policy might
 * be implemented.
 */

public class AgoCustomPolicyController implements CustomPolicyController
{
// data members
private InetAddress[]    m_localAddresses;
/**
 * Seeded from the clock. It only draws nonces for new state objects.
 */
private Random              m_random;
private ORB                         m_orb;
private Current             m_transCurrent;
private ContextCurrent      m_contextCurrent;
/**
 * 0 is silent, 1 prints failover decisions, and above 1 also dumps state.
 */
private int                         m_debug = 0;

/**
 * Constructor
 */
public AgoCustomPolicyController()
{
    // This constructor leaves m_localAddresses null, so getAddress never prefers a local host.
    initialize();
    m_localAddresses = null;
}

/**
  * Constructor
  * @param machineName the host name of this machine
  */
public AgoCustomPolicyController( String machineName )
{
     initialize();
     try
     {
          // A null, empty or "localhost" name is replaced by the real host name. getAllByName then
          // returns the machine's addresses instead of loopback only.
          if ( machineName==null || machineName.length() == 0
               || machineName.equalsIgnoreCase("localhost"))
          {
                machineName = InetAddress.getLocalHost().getHostName();
          }
          m_localAddresses = InetAddress.getAllByName( machineName );
     }
     catch ( UnknownHostException ex )
     {
          throw new AgoApplicationException( ex.getMessage() );
     }
}
/**
 * Initialize data members
 */
private void initialize()
{
     // This needs the ORB singleton to exist already. A missing ContextCurrent reference fails
     // construction.
     m_random = new Random( System.currentTimeMillis() );
     m_orb = AgoOrbSingleton.getOrbSingleton().getOrb();
     try
     {
           // retrieve the ContextCurrent object reference
           m_contextCurrent =
                (ContextCurrent) m_orb.resolve_initial_references( "ContextCurrent" );
     }
     catch ( InvalidName ex )
     {
          throw new AgoApplicationException( ex.getMessage() );
     }
}
/**
  * Enable or disable debug output
  */
public void setDebug( int debug )
{
      m_debug = debug;
}
/**
  * get the correct address to passivate too, fetches fresh custom
  * policy state from the context current, adds entry for the object
  * if it isnt present, marks the current address working, and returns
  * the address, or, marks the current address bad, and returns the
  * next address, or if no more addresses, throws and exeption.
  */
public TCPAddress getAddress(TCPAddress[] addrs, CustomPolicyContext custPolCntx )
        throws SystemException
{
    // Picks the failover target for one call. It reuses the choice stored in the context, advances
    // it after a SystemException, and writes state back only when something changed.
    Throwable ex = null;

    boolean mustSetState = false;
    if ( m_debug > 1 )
    {
         System.out.println( "In AgoCustomPolicyController.getAddress from thread " +
                Thread.currentThread() + "! addrs.length = " + addrs.length );
        for ( int i = 0; i < addrs.length; i++ )
          System.out.println( "        addrs[" + i + "] = " + addrs[i] );
    }

    // get previous state on this object from context hierarchy
    AgoCustomPolicyState state = getCustomPolicyState();
    if ( state == null )
    {
        // The range is 0 to 2^30-1, so the nonce is never negative and the modulo below never
        // gives a negative index.
        state = new AgoCustomPolicyState( m_random.nextInt( 1<<30 ) );
        mustSetState = true;
    }


    // create subset of TCPAddresses without server 'home' address
    TCPAddress[] taddrs = new TCPAddress[ addrs.length-1 ];
    // addrs must hold at least one element, otherwise the array size above is negative.
    System.arraycopy( addrs, 1, taddrs, 0, taddrs.length );
    AgoCustomPolicyEntry entry = state.lookupEntry( taddrs );
    SystemException seEx = custPolCntx.getException();
    if ( seEx != null )
    {
        // some exceptional situation
        if ( transactionPresent() )
        {
            if (m_debug > 0)
             System.out.println( "In AgoCustomPolicyController.getAddress -- transaction present, "
                + "thowing:" + seEx );
            throw seEx;
        }
        else
        {
            mustSetState = true;
            // When addresses run out, the exception is thrown before setCustomPolicyState. The
            // exhausted position is therefore not stored.
            if ( entry == null || !entry.nextAddress() )
            {
                 if (m_debug > 0)
                  System.out.println( "In AgoCustomPolicyController.getAddress -- no more hosts, thowing:" + seEx );
                 throw seEx; // out of addresses, throw exception
            }
            if (m_debug > 1)
            {
                System.out.println( " AgoCustomPolicyController got next address!" );
                state.dump( System.out );
            }
        }
    }
    else // no exception
    {
        if ( entry == null )  // new entry, need new entry
        {
             // no address chosen yet
             int idx = taddrs.length;
             // try to use same host, defeat host-scope
             if ( m_localAddresses != null )
                for ( idx = 0; idx < taddrs.length; ++idx )
                {
                    // The first address whose host matches a local host name or IP wins. If none
                    // matches, idx ends at taddrs.length.
                    if ( localAddressIndex( taddrs[idx].getHost() ) != -1 )
                    {
                        if (m_debug > 1)
                          System.out.println(
                            "In AgoCustomPolicyController.getAddress! selecting local address: " + taddrs[idx].getHost() );
                        break;
                    }
                }
            if ( idx == taddrs.length )
            {
                  // The nonce is fixed per state, so new entries with lists of the same length
                  // share one index. Example: nonce 10 with 4 addresses gives idx 2. An empty
                  // taddrs divides by zero here.
                  idx = state.getNonce() % taddrs.length;
                  if (m_debug > 1)
                    System.out.println(
                        "In AgoCustomPolicyController.getAddress! selecting random address: " + taddrs[idx].getHost() );
            }
            entry = state.addEntry( taddrs, idx );
            mustSetState = true;
        }
        // markWorking returns true only when it changed the entry, which avoids a needless context
        // write.
        if ( entry.markWorking()) // did this make a diff?
            mustSetState = true;
    }

    if ( mustSetState )
        this.setCustomPolicyState( state );

    return entry.getAddress();
}

/**
 * Matches addr against both the host name and the textual IP of each local address. The result is
 * -1 when there is no match or no local list.
 */
private int localAddressIndex( String addr )
{
    if ( m_localAddresses == null )
        return -1;
    for ( int i = 0; i < m_localAddresses.length; ++i )
        if ( addr.equals( m_localAddresses[i].getHostName() )
                || addr.equals( m_localAddresses[i].getHostAddress() ) )
      return i;
     return -1;
}
/**
  * returns true if there is a transaction present -- prevents failover
  * if a transaction is present
  */
private boolean transactionPresent()
{
    // TransactionCurrent is resolved lazily and cached. When it cannot be resolved the result is
    // false, and resolution is tried again on the next call.
    if ( m_transCurrent == null )
    {
          try
          {
              m_transCurrent = (Current)
                m_orb.resolve_initial_references("TransactionCurrent");
          }
          catch( org.omg.CORBA.ORBPackage.InvalidName ex )
          {
              if ( m_debug > 1 )
                 System.out.println(
                  "In AgoCustomPolicyController.transactionPresent(), ex = " + ex );
              return false;
          }
    }
    Status status = ((CurrentOperations)m_transCurrent).get_status();

    // Only null, RolledBack, Committed and NoTransaction count as "no transaction". Any other
    // status, including marked-rollback or preparing, blocks failover.
    if ( status != null && status != Status.StatusRolledBack
        && status != Status.StatusCommitted
        && status != Status.StatusNoTransaction )
    {
            return true;
    }
    else
    {
        if ( m_debug > 1 )
         System.out.println( "In AgoCustomPolicyController trans status = " + status );
        return false;
    }
}
/**
  *  get current AgoPolicyState from the Context Current,
  *  return null if no context.
  */
public AgoCustomPolicyState getCustomPolicyState()
    throws SystemException
{
    // No context data means no prior state. getAddress then creates a fresh state with a new
    // nonce.
    byte[] contextData = m_contextCurrent.getContext();
    if ( contextData == null )
    {
        return null;
    }
    AgoCustomPolicyState state = AgoCustomPolicyStateHolder.deserializeState( contextData );
    if ( m_debug > 1 )
    {
        System.out.println( "In AgoCustomPolicyController.getCustomPolicyState, returning state from ContextCurrent:" );
        state.dump( System.out );
    }
    return state;
}
/**
  *  store the state in the Context Current; if there is no state
  *  a new one is created
  */
public void setCustomPolicyState( AgoCustomPolicyState state )
        throws SystemException
{
    // A null state is replaced by a fresh one, so the context is always written.
    if ( state == null )
        state = new AgoCustomPolicyState( m_random.nextInt( 1<<30 ) );
    if ( m_debug > 1 )
    {
        System.out.println( "In AgoCustomPolicyController.setCustomPolicyState, entering" );
        state.dump( System.out );
    }
    byte[] data = AgoCustomPolicyStateHolder.serializeState( state );
    m_contextCurrent.setContext( data );
}
/**
  * get stateholder value from context current. Fetches value,
  * and builds or sets on passed "old" holder if supplied.
  * If no value exists in context returns null.
  * @param old a previous stateholder, or null
  */
public AgoCustomPolicyStateHolder
    getCustomPolicyStateHolder( AgoCustomPolicyStateHolder old )
    throws SystemException
{
    byte[] contextData = m_contextCurrent.getContext();
    if ( contextData == null )
    {
        return null;
    }
    AgoCustomPolicyStateHolder newHolder;
    // A supplied holder is updated from the new data rather than replaced.
    if ( old == null )
    newHolder = new AgoCustomPolicyStateHolder( contextData );
    else
    {
        newHolder = old.getCustomPolicyStateHolder( contextData );
    }
    if ( m_debug > 1 )
    {
        System.out.println( "In AgoCustomPolicyController.getCustomPolicyStateHolder, returning state from ContextCurrent:" );
        newHolder.getState().dump( System.out );
    }
    return newHolder;
}
/**
  * build and set custompolicy state from stateholder
  */
public void setCustomPolicyStateHolder( AgoCustomPolicyStateHolder stateHolder )
        throws SystemException
{
    // A null holder becomes a new holder around a fresh state with a new nonce.
    if ( stateHolder == null )
    {
             stateHolder = new AgoCustomPolicyStateHolder(
                    new AgoCustomPolicyState( m_random.nextInt( 1<<30 ) ) );
    }
    if ( m_debug > 1 )
    {
         System.out.println( "In AgoCustomPolicyController.setCustomPolicyStateHolder, entering" );
         stateHolder.getState().dump( System.out );
    }
    m_contextCurrent.setContext( stateHolder.getSerialized() );
}
}
