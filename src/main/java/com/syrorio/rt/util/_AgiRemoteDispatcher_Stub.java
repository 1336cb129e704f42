/*
 * Client-side RMI-IIOP stub for AgiRemoteDispatcher: each method either calls a servant in the
 * same ORB directly or sends a CORBA request and reads the reply. On the local path,
 * _servant_preinvoke obtains the servant, and _servant_postinvoke must follow in a finally block.
 * Values that cross that call are copied with Util.copyObject. On the remote path, a
 * RemarshalException re-sends the call, and ApplicationException ids are matched to declared
 * exceptions. CORBA system exceptions are mapped to RemoteException, and Class objects needed for
 * marshaling are looked up once and cached in static fields.
 */
package com.syrorio.rt.util;

import java.rmi.RemoteException;
import java.rmi.UnexpectedException;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

public class _AgiRemoteDispatcher_Stub extends Stub implements AgiRemoteDispatcher
{

    public String chooseServer()
        throws RemoteException
    {
        // Util.isLocal is true when the servant lives in the same ORB; if _servant_preinvoke then
        // returns null, control falls through to the remote request below.
        if (Util.isLocal(this))
        {
            ServantObject _so = _servant_preinvoke("chooseServer", agiRemoteDispatcherClass != null ? agiRemoteDispatcherClass : (agiRemoteDispatcherClass = classForName("com.syrorio.rt.util.AgiRemoteDispatcher")));
            if (_so != null)
                try
                {
                    Object _result;
                    try
                    {
                        // The String result is returned without Util.copyObject, unlike the
                        // AgVersionNumber result in versionCheck.
                        return ((AgiRemoteDispatcher)_so.servant).chooseServer();
                    }
                    catch (Throwable _ex)
                    {
                        // Whatever the servant throws is copied before Util.wrapException converts
                        // it, so the caller never holds the servant's own exception object.
                        _result = Util.copyObject(_ex, _orb());
                    }
                    throw Util.wrapException((Throwable)_result);
                }
                finally
                {
                    // Runs on every exit from the local path, releasing what _servant_preinvoke
                    // acquired.
                    _servant_postinvoke(_so);
                }
        }
        InputStream _in = null;
        try
        {
            try
            {
                // true requests a reply; the method takes no arguments, so nothing is written to
                // the request body.
                OutputStream _out = (OutputStream)_request("chooseServer", true);
                _in = (InputStream)_invoke(_out);
                Object _result = (String)_in.read_value(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")));
                return (String)_result;
            }
            catch (ApplicationException _ex)
            {
                _in = (InputStream)_ex.getInputStream();
                String _id = _ex.getId();
                // The reply stream starts with the exception's repository id, which read_string
                // consumes; chooseServer declares no application exceptions, so any id becomes
                // UnexpectedException.
                _in.read_string();
                throw new UnexpectedException(_id);
            }
            catch (RemarshalException _ex)
            {
                // RemarshalException asks for the request to be sent again, for example after a
                // location forward; the recursive call starts over, including the isLocal check.
                return chooseServer();
            }
            finally
            {
                // Also runs when _in is still null because no reply was read.
                _releaseReply(_in);
            }
        }
        catch (SystemException _ex)
        {
            // Turns the CORBA system exception into the corresponding RemoteException subtype.
            throw Util.mapSystemException(_ex);
        }
    }

    public AgVersionNumber versionCheck(AgVersionNumber number)
        throws AgoVersionUnsupportedException, RemoteException
    {
        if (Util.isLocal(this))
        {
            ServantObject _so = _servant_preinvoke("versionCheck", agiRemoteDispatcherClass != null ? agiRemoteDispatcherClass : (agiRemoteDispatcherClass = classForName("com.syrorio.rt.util.AgiRemoteDispatcher")));
            if (_so != null)
                try
                {
                    Object _result;
                    try
                    {
                        // Both the argument and the result are copied, so the servant cannot
                        // change the caller's AgVersionNumber and the caller gets its own result
                        // object.
                        return (AgVersionNumber)Util.copyObject(((AgiRemoteDispatcher)_so.servant).versionCheck((AgVersionNumber)Util.copyObject(number, _orb())), _orb());
                    }
                    catch (Throwable _ex)
                    {
                        _result = Util.copyObject(_ex, _orb());
                    }
                    // Only the declared AgoVersionUnsupportedException is rethrown as is; every
                    // other throwable goes through Util.wrapException.
                    if (_result instanceof AgoVersionUnsupportedException)
                        throw (AgoVersionUnsupportedException)_result;
                    else
                        throw Util.wrapException((Throwable)_result);
                }
                finally
                {
                    _servant_postinvoke(_so);
                }
        }
        InputStream _in = null;
        try
        {
            try
            {
                OutputStream _out = (OutputStream)_request("versionCheck", true);
                _out.write_value(number, versionNumberClass != null ? versionNumberClass : (versionNumberClass = classForName("com.syrorio.rt.util.AgVersionNumber")));
                _in = (InputStream)_invoke(_out);
                Object _result = (AgVersionNumber)_in.read_value(versionNumberClass != null ? versionNumberClass : (versionNumberClass = classForName("com.syrorio.rt.util.AgVersionNumber")));
                return (AgVersionNumber)_result;
            }
            catch (ApplicationException _ex)
            {
                _in = (InputStream)_ex.getInputStream();
                String _id = _ex.getId();
                _in.read_string();
                // Only this repository id is unmarshaled from the rest of the stream into the
                // declared exception; any other id becomes UnexpectedException.
                if (_id.equals("IDL:com/syrorio/rt/util/AgoVersionUnsupportedEx:1.0"))
                    throw (AgoVersionUnsupportedException)_in.read_value(versionUnsupportedExceptionClass != null ? versionUnsupportedExceptionClass : (versionUnsupportedExceptionClass = classForName("com.syrorio.rt.util.AgoVersionUnsupportedException")));
                else
                    throw new UnexpectedException(_id);
            }
            catch (RemarshalException _ex)
            {
                // Retries with the same argument, which is marshaled again from scratch.
                return versionCheck(number);
            }
            finally
            {
                _releaseReply(_in);
            }
        }
        catch (SystemException _ex)
        {
            throw Util.mapSystemException(_ex);
        }
    }

    public String[] _ids()
    {
        // Repository ids of the remote interface, which the ORB uses for type checks when
        // narrowing.
        return _type_ids;
    }

    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked Error, so the cached lookups
     * need no throws clause.
     */
    static Class classForName(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch (ClassNotFoundException _ex)
        {
            throw new NoClassDefFoundError(_ex.getMessage());
        }
    }

    private static final String _type_ids[] = {
        "RMI:com.syrorio.rt.util.AgiRemoteDispatcher:0000000000000000"
    };
    /**
     * Null until first use; the ternaries fill these fields lazily, without synchronization, so
     * concurrent first calls may each perform the lookup.
     */
    static Class agiRemoteDispatcherClass;
    static Class stringClass;
    static Class versionNumberClass;
    static Class versionUnsupportedExceptionClass;

}
