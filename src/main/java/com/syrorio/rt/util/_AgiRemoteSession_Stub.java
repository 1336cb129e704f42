/*
 * Client-side proxy for the AgiRemoteSession interface over RMI-IIOP. Each method first tries a
 * direct call on the servant when the ORB reports the reference as local; otherwise it marshals a
 * request, sends it and unmarshals the reply. On the local path, arguments, thrown exceptions and
 * the Locale and Serializable results are passed through Util.copyObject, and _servant_postinvoke
 * runs in a finally block to pair with _servant_preinvoke. On the remote path, declared exceptions
 * are rebuilt from the reply by repository id, other ids become UnexpectedException, a
 * RemarshalException repeats the whole call, and CORBA system exceptions are mapped to
 * RemoteException. The static Class fields are filled by loadClass on first use.
 */
package com.syrorio.rt.util;

import java.rmi.UnexpectedException;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

/**
 * Stub supplies the delegate behind _request, _invoke, _releaseReply, _orb and the servant
 * pre/post hooks, so the stub must be connected to an ORB before any method is called.
 */
public class _AgiRemoteSession_Stub
	extends Stub
	implements com.syrorio.rt.util.AgiRemoteSession
{
	/**
	 * Repository ids that this stub reports through _ids(); the ORB compares them against a
	 * reference's type, for example when narrowing.
	 */
	private static final java.lang.String[] ids = {
		"RMI:com.syrorio.rt.util.AgiRemoteSession:0000000000000000"
	};
	
	/**
	 * Returns the shared static array itself rather than a copy, so callers must not modify its
	 * contents.
	 */
	public String[] _ids()
	{
		return ids;
	}

	public java.lang.String getGroupNames()
		throws java.rmi.RemoteException
	{
                // Util.isLocal is true when the reference is served by a servant in this ORB,
                // which lets the call skip marshalling entirely.
                if (Util.isLocal(this)) {
                    // The operation name must match the one sent on the remote path below. A null
                    // ServantObject means a local call is not possible right now, so control falls
                    // through to the remote path.
                    ServantObject _so = _servant_preinvoke("_get_groupNames", _opsClass);
                    if (_so != null) {
                        try {
                            // The cast holds because _servant_preinvoke was given _opsClass, the
                            // interface type, as the type the servant is expected to have.
                            com.syrorio.rt.util.AgiRemoteSession _servant = (com.syrorio.rt.util.AgiRemoteSession)_so.servant;
                            
                            // The String result is returned without a copy.
                            return _servant.getGroupNames();
                            
                        } catch (Throwable _ex) {
                            // The exception is copied so the caller never shares objects with the
                            // servant. wrapException then converts it to its client-side form,
                            // because this method declares only RemoteException.
                            Throwable _exCopy = (Throwable)Util.copyObject(_ex, _orb());
                            throw Util.wrapException(_exCopy);
                        } finally {
                            // Must follow every successful preinvoke, including when the servant
                            // call throws, or the delegate's local-call bookkeeping is left
                            // unbalanced.
                            _servant_postinvoke(_so);
                        }
                    }
                }
		// Declared outside the inner try so that the finally block can release whichever reply
		// stream was obtained, normal or exceptional; it stays null when no reply arrived.
		InputStream _in = null;
                try {
                    try {  
                        // The true flag asks for a reply. The name takes the attribute-getter
                        // form, "_get_" plus the property name, and the server must dispatch on
                        // exactly this string.
                        OutputStream _out = (OutputStream)_request("_get_groupNames", true);
                        String __return;
                        
                        // Sends the request and blocks until the reply arrives. A user exception
                        // in the reply surfaces as ApplicationException; a request to resend
                        // surfaces as RemarshalException.
                        _in = (InputStream)_invoke(_out);
                        
                        // The String class is looked up once and then cached in _stringClass.
                        // Reading it as a value type means a null sent by the server comes back as
                        // null.
                        __return = (java.lang.String)_in.read_value(_stringClass != null ? _stringClass : (_stringClass = loadClass("java.lang.String")));
                        
                        return __return;
                        
                    } catch (ApplicationException _ex) {
                        // The exception's stream holds the reply body. Assigning it to _in lets
                        // the finally block release it.
                        _in = (InputStream)_ex.getInputStream();
                        String _id = _ex.getId();
                        // Skips the repository id at the head of the body, which getId already
                        // returned, leaving the stream at the exception value itself.
                        _in.read_string();
                        // This operation declares no application exceptions, so any id the server
                        // sends is reported as UnexpectedException carrying that id.
                        throw new UnexpectedException(_id);
                    } catch (RemarshalException _ex) {
                        // The ORB asked for the request to be sent again, for example after a
                        // location forward. The method restarts from the beginning, local check
                        // included.
                        return getGroupNames();
                    } finally {
                        _releaseReply(_in);
                    }
                } catch (SystemException ex) {
                    // Converts CORBA system exceptions, such as a communication failure, into
                    // java.rmi.RemoteException subclasses, so callers only deal with the declared
                    // type.
                    throw Util.mapSystemException(ex);
                }
	}

	/**
	 * Follows the same local-then-remote sequence as getGroupNames, using the operation
	 * "_get_serverRemoteMethodProtocol" and returning a String value.
	 */
	public java.lang.String getServerRemoteMethodProtocol()
		throws java.rmi.RemoteException
	{
                if (Util.isLocal(this)) {
                    ServantObject _so = _servant_preinvoke("_get_serverRemoteMethodProtocol", _opsClass);
                    if (_so != null) {
                        try {
                            com.syrorio.rt.util.AgiRemoteSession _servant = (com.syrorio.rt.util.AgiRemoteSession)_so.servant;
                            
                            return _servant.getServerRemoteMethodProtocol();
                            
                        } catch (Throwable _ex) {
                            Throwable _exCopy = (Throwable)Util.copyObject(_ex, _orb());
                            throw Util.wrapException(_exCopy);
                        } finally {
                            _servant_postinvoke(_so);
                        }
                    }
                }
		InputStream _in = null;
                try {
                    try {  
                        OutputStream _out = (OutputStream)_request("_get_serverRemoteMethodProtocol", true);
                        String __return;
                        
                        _in = (InputStream)_invoke(_out);
                        
                        // The reply body is only the String value, so nothing is left to read
                        // after this call.
                        __return = (java.lang.String)_in.read_value(_stringClass != null ? _stringClass : (_stringClass = loadClass("java.lang.String")));
                        
                        return __return;
                        
                    } catch (ApplicationException _ex) {
                        _in = (InputStream)_ex.getInputStream();
                        String _id = _ex.getId();
                        _in.read_string();
                        throw new UnexpectedException(_id);
                    } catch (RemarshalException _ex) {
                        // Retries after a remarshal; each attempt releases its own reply in the
                        // finally block.
                        return getServerRemoteMethodProtocol();
                    } finally {
                        _releaseReply(_in);
                    }
                } catch (SystemException ex) {
                    throw Util.mapSystemException(ex);
                }
	}

	/**
	 * Fetches the id string through "_get_id". No arguments are written, so the request body is
	 * empty.
	 */
	public java.lang.String getId()
		throws java.rmi.RemoteException
	{
                if (Util.isLocal(this)) {
                    ServantObject _so = _servant_preinvoke("_get_id", _opsClass);
                    if (_so != null) {
                        try {
                            com.syrorio.rt.util.AgiRemoteSession _servant = (com.syrorio.rt.util.AgiRemoteSession)_so.servant;
                            
                            return _servant.getId();
                            
                        } catch (Throwable _ex) {
                            Throwable _exCopy = (Throwable)Util.copyObject(_ex, _orb());
                            throw Util.wrapException(_exCopy);
                        } finally {
                            _servant_postinvoke(_so);
                        }
                    }
                }
		InputStream _in = null;
                try {
                    try {  
                        OutputStream _out = (OutputStream)_request("_get_id", true);
                        String __return;
                        
                        _in = (InputStream)_invoke(_out);
                        
                        __return = (java.lang.String)_in.read_value(_stringClass != null ? _stringClass : (_stringClass = loadClass("java.lang.String")));
                        
                        return __return;
                        
                    } catch (ApplicationException _ex) {
                        _in = (InputStream)_ex.getInputStream();
                        String _id = _ex.getId();
                        _in.read_string();
                        throw new UnexpectedException(_id);
                    } catch (RemarshalException _ex) {
                        // Repeats the entire call, so a reference that keeps demanding remarshal
                        // makes the calls nest one inside another.
                        return getId();
                    } finally {
                        _releaseReply(_in);
                    }
                } catch (SystemException ex) {
                    throw Util.mapSystemException(ex);
                }
	}

	/**
	 * Sends a business object name and a Serializable argument, and returns a Serializable result.
	 * Unlike the getters, this method declares java.lang.Exception, so exceptions raised by the
	 * servant can reach the caller as themselves.
	 */
	public java.io.Serializable invokeBusinessObject(java.lang.String businessObjectName, java.io.Serializable argument)
		throws java.lang.Exception,
			java.rmi.RemoteException
	{
                if (Util.isLocal(this)) {
                    ServantObject _so = _servant_preinvoke("invokeBusinessObject", _opsClass);
                    if (_so != null) {
                        try {
                            com.syrorio.rt.util.AgiRemoteSession _servant = (com.syrorio.rt.util.AgiRemoteSession)_so.servant;
                            // Both arguments are copied in a single call, so an object reachable
                            // from both stays shared in the copies, just as it would after remote
                            // marshalling.
                            Object[] _argCopies = Util.copyObjects(new Object[] {businessObjectName, argument}, _orb());
                            // The servant's result is copied as well, so caller and servant never
                            // hold the same result object.
                            return (java.io.Serializable)Util.copyObject(_servant.invokeBusinessObject((java.lang.String)_argCopies[0], (java.io.Serializable)_argCopies[1]), _orb());
                            
                        } catch (Throwable _ex) {
                            Throwable _exCopy = (Throwable)Util.copyObject(_ex, _orb());
                            // Any Exception copy, checked or unchecked, is rethrown directly. Only
                            // Errors and other Throwables go through wrapException.
                            if (_exCopy instanceof java.lang.Exception) {
                                throw (java.lang.Exception)_exCopy;
                            }
                            throw Util.wrapException(_exCopy);
                        } finally {
                            _servant_postinvoke(_so);
                        }
                    }
                }
		InputStream _in = null;
                try {
                    try {  
                        OutputStream _out = (OutputStream)_request("invokeBusinessObject", true);
                        java.io.Serializable __return;
                        // The name is written as a String value type. The argument goes through
                        // writeAny because its static type is only Serializable, so its runtime
                        // type has to be encoded along with it.
                        _out.write_value(businessObjectName, _stringClass != null ? _stringClass : (_stringClass = loadClass("java.lang.String")));
                        Util.writeAny(_out, argument);
                        
                        _in = (InputStream)_invoke(_out);
                        
                        // readAny returns whatever type the server encoded, and the cast to
                        // Serializable checks it.
                        __return = (java.io.Serializable)Util.readAny(_in);
                        
                        return __return;
                        
                    } catch (ApplicationException _ex) {
                        _in = (InputStream)_ex.getInputStream();
                        String _id = _ex.getId();
                        _in.read_string();
                        // If the reply id equals this repository id string, the exception value is
                        // read from the stream and thrown; any other id falls through to
                        // UnexpectedException.
                        if(_id.equals("IDL:java/lang/Ex:1.0")) {
                            throw (java.lang.Exception)_in.read_value(_exceptionClass != null ? _exceptionClass : (_exceptionClass = loadClass("java.lang.Exception")));
                        }
                        
                        throw new UnexpectedException(_id);
                    } catch (RemarshalException _ex) {
                        // Retries with the caller's original arguments, which were never copied on
                        // this path.
                        return invokeBusinessObject(businessObjectName, argument);
                    } finally {
                        _releaseReply(_in);
                    }
                } catch (SystemException ex) {
                    throw Util.mapSystemException(ex);
                }
	}

	/**
	 * Fetches the user name String through "_get_userName", with no arguments, in the same way as
	 * the other String getters.
	 */
	public java.lang.String getUserName()
		throws java.rmi.RemoteException
	{
                if (Util.isLocal(this)) {
                    ServantObject _so = _servant_preinvoke("_get_userName", _opsClass);
                    if (_so != null) {
                        try {
                            com.syrorio.rt.util.AgiRemoteSession _servant = (com.syrorio.rt.util.AgiRemoteSession)_so.servant;
                            
                            return _servant.getUserName();
                            
                        } catch (Throwable _ex) {
                            Throwable _exCopy = (Throwable)Util.copyObject(_ex, _orb());
                            throw Util.wrapException(_exCopy);
                        } finally {
                            _servant_postinvoke(_so);
                        }
                    }
                }
		InputStream _in = null;
                try {
                    try {  
                        OutputStream _out = (OutputStream)_request("_get_userName", true);
                        String __return;
                        
                        _in = (InputStream)_invoke(_out);
                        
                        __return = (java.lang.String)_in.read_value(_stringClass != null ? _stringClass : (_stringClass = loadClass("java.lang.String")));
                        
                        return __return;
                        
                    } catch (ApplicationException _ex) {
                        _in = (InputStream)_ex.getInputStream();
                        String _id = _ex.getId();
                        _in.read_string();
                        throw new UnexpectedException(_id);
                    } catch (RemarshalException _ex) {
                        // Restarts the call after a remarshal request.
                        return getUserName();
                    } finally {
                        _releaseReply(_in);
                    }
                } catch (SystemException ex) {
                    throw Util.mapSystemException(ex);
                }
	}

	/**
	 * Fetches a String through "_get_UUID". The property part of the operation name keeps the
	 * getter's capitalisation as it stands.
	 */
	public java.lang.String getUUID()
		throws java.rmi.RemoteException
	{
                if (Util.isLocal(this)) {
                    ServantObject _so = _servant_preinvoke("_get_UUID", _opsClass);
                    if (_so != null) {
                        try {
                            com.syrorio.rt.util.AgiRemoteSession _servant = (com.syrorio.rt.util.AgiRemoteSession)_so.servant;
                            
                            return _servant.getUUID();
                            
                        } catch (Throwable _ex) {
                            Throwable _exCopy = (Throwable)Util.copyObject(_ex, _orb());
                            throw Util.wrapException(_exCopy);
                        } finally {
                            _servant_postinvoke(_so);
                        }
                    }
                }
		InputStream _in = null;
                try {
                    try {  
                        OutputStream _out = (OutputStream)_request("_get_UUID", true);
                        String __return;
                        
                        _in = (InputStream)_invoke(_out);
                        
                        __return = (java.lang.String)_in.read_value(_stringClass != null ? _stringClass : (_stringClass = loadClass("java.lang.String")));
                        
                        return __return;
                        
                    } catch (ApplicationException _ex) {
                        _in = (InputStream)_ex.getInputStream();
                        String _id = _ex.getId();
                        _in.read_string();
                        throw new UnexpectedException(_id);
                    } catch (RemarshalException _ex) {
                        // Retries the whole call on remarshal.
                        return getUUID();
                    } finally {
                        _releaseReply(_in);
                    }
                } catch (SystemException ex) {
                    throw Util.mapSystemException(ex);
                }
	}

	/**
	 * Returns an int through "_get_maxInactiveInterval". A primitive needs no copy on the local
	 * path.
	 */
	public int getMaxInactiveInterval()
		throws java.rmi.RemoteException
	{
                if (Util.isLocal(this)) {
                    ServantObject _so = _servant_preinvoke("_get_maxInactiveInterval", _opsClass);
                    if (_so != null) {
                        try {
                            com.syrorio.rt.util.AgiRemoteSession _servant = (com.syrorio.rt.util.AgiRemoteSession)_so.servant;
                            
                            return _servant.getMaxInactiveInterval();
                            
                        } catch (Throwable _ex) {
                            Throwable _exCopy = (Throwable)Util.copyObject(_ex, _orb());
                            throw Util.wrapException(_exCopy);
                        } finally {
                            _servant_postinvoke(_so);
                        }
                    }
                }
		InputStream _in = null;
                try {
                    try {  
                        OutputStream _out = (OutputStream)_request("_get_maxInactiveInterval", true);
                        int __return;
                        
                        _in = (InputStream)_invoke(_out);
                        
                        // An IDL long is a 32-bit integer, so read_long yields a Java int with no
                        // narrowing.
                        __return = _in.read_long();
                        
                        return __return;
                        
                    } catch (ApplicationException _ex) {
                        _in = (InputStream)_ex.getInputStream();
                        String _id = _ex.getId();
                        _in.read_string();
                        throw new UnexpectedException(_id);
                    } catch (RemarshalException _ex) {
                        // Retries after a remarshal, which is safe here because the request
                        // carries no arguments.
                        return getMaxInactiveInterval();
                    } finally {
                        _releaseReply(_in);
                    }
                } catch (SystemException ex) {
                    throw Util.mapSystemException(ex);
                }
	}

	/**
	 * Sends an AgoUserLoginInfo and returns nothing. Its two declared exceptions are recovered by
	 * type on the local path and by repository id on the remote path.
	 */
	public void loginUser(com.syrorio.rt.util.AgoUserLoginInfo info)
		throws com.syrorio.rt.util.AgoUnrecoverableSystemException,
			com.syrorio.rt.util.AgoSecurityException,
			java.rmi.RemoteException
	{
                if (Util.isLocal(this)) {
                    ServantObject _so = _servant_preinvoke("loginUser", _opsClass);
                    if (_so != null) {
                        try {
                            com.syrorio.rt.util.AgiRemoteSession _servant = (com.syrorio.rt.util.AgiRemoteSession)_so.servant;
                            // The login info is copied before the servant sees it, so changes the
                            // servant makes do not reach the caller's object.
                            Object infoCopy = Util.copyObject(info, _orb());
                            _servant.loginUser((com.syrorio.rt.util.AgoUserLoginInfo)infoCopy);
                            return;
                        } catch (Throwable _ex) {
                            Throwable _exCopy = (Throwable)Util.copyObject(_ex, _orb());
                            // The copy is tested against each declared exception type in turn;
                            // anything else, including unchecked exceptions, goes through
                            // wrapException.
                            if (_exCopy instanceof com.syrorio.rt.util.AgoUnrecoverableSystemException) {
                                throw (com.syrorio.rt.util.AgoUnrecoverableSystemException)_exCopy;
                            }
                            if (_exCopy instanceof com.syrorio.rt.util.AgoSecurityException) {
                                throw (com.syrorio.rt.util.AgoSecurityException)_exCopy;
                            }
                            throw Util.wrapException(_exCopy);
                        } finally {
                            _servant_postinvoke(_so);
                        }
                    }
                }
		InputStream _in = null;
                try {
                    try {  
                        OutputStream _out = (OutputStream)_request("loginUser", true);
                        // Written as a value type, with its class cached in
                        // _agoUserLoginInfoClass. The reply carries no result, so _in is kept only
                        // so that it can be released.
                        _out.write_value(info, _agoUserLoginInfoClass != null ? _agoUserLoginInfoClass : (_agoUserLoginInfoClass = loadClass("com.syrorio.rt.util.AgoUserLoginInfo")));
                        _in = (InputStream)_invoke(_out);
                        
                        return;
                        
                    } catch (ApplicationException _ex) {
                        _in = (InputStream)_ex.getInputStream();
                        String _id = _ex.getId();
                        _in.read_string();
                        // Each declared exception has its own repository id string. On a match the
                        // value is read as that class and thrown, and an unmatched id ends in
                        // UnexpectedException.
                        if(_id.equals("IDL:com/syrorio/rt/util/AgoUnrecoverableSystemEx:1.0")) {
                            throw (com.syrorio.rt.util.AgoUnrecoverableSystemException)_in.read_value(_agoUnrecoverableSystemExceptionClass != null ? _agoUnrecoverableSystemExceptionClass : (_agoUnrecoverableSystemExceptionClass = loadClass("com.syrorio.rt.util.AgoUnrecoverableSystemException")));
                        }
                        
                        if(_id.equals("IDL:com/syrorio/rt/util/AgoSecurityEx:1.0")) {
                            throw (com.syrorio.rt.util.AgoSecurityException)_in.read_value(_agoSecurityExceptionClass != null ? _agoSecurityExceptionClass : (_agoSecurityExceptionClass = loadClass("com.syrorio.rt.util.AgoSecurityException")));
                        }
                        
                        throw new UnexpectedException(_id);
                    } catch (RemarshalException _ex) {
                        // On a remarshal the call is repeated. If the retry succeeds, control
                        // leaves the try, the finally block releases this attempt's reply, and the
                        // method returns.
                        loginUser(info);
                    } finally {
                        _releaseReply(_in);
                    }
                } catch (SystemException ex) {
                    throw Util.mapSystemException(ex);
                }
	}

	/**
	 * Returns a Locale through "_get_locale". Unlike the String getters, the local result is
	 * passed through copyObject before being returned.
	 */
	public java.util.Locale getLocale()
		throws java.rmi.RemoteException
	{
                if (Util.isLocal(this)) {
                    ServantObject _so = _servant_preinvoke("_get_locale", _opsClass);
                    if (_so != null) {
                        try {
                            com.syrorio.rt.util.AgiRemoteSession _servant = (com.syrorio.rt.util.AgiRemoteSession)_so.servant;
                            
                            return (java.util.Locale)Util.copyObject(_servant.getLocale(), _orb());
                            
                        } catch (Throwable _ex) {
                            Throwable _exCopy = (Throwable)Util.copyObject(_ex, _orb());
                            throw Util.wrapException(_exCopy);
                        } finally {
                            _servant_postinvoke(_so);
                        }
                    }
                }
		InputStream _in = null;
                try {
                    try {  
                        OutputStream _out = (OutputStream)_request("_get_locale", true);
                        java.util.Locale __return;
                        
                        _in = (InputStream)_invoke(_out);
                        
                        // Reads the Locale as a value type whose class is cached in _localeClass
                        // after the first lookup.
                        __return = (java.util.Locale)_in.read_value(_localeClass != null ? _localeClass : (_localeClass = loadClass("java.util.Locale")));
                        
                        return __return;
                        
                    } catch (ApplicationException _ex) {
                        _in = (InputStream)_ex.getInputStream();
                        String _id = _ex.getId();
                        _in.read_string();
                        throw new UnexpectedException(_id);
                    } catch (RemarshalException _ex) {
                        return getLocale();
                    } finally {
                        _releaseReply(_in);
                    }
                } catch (SystemException ex) {
                    throw Util.mapSystemException(ex);
                }
	}

	/**
	 * Sends "close" with no arguments and asks for a reply, so the caller blocks until the server
	 * either completes the operation or fails.
	 */
	public void close()
		throws java.rmi.RemoteException
	{
                if (Util.isLocal(this)) {
                    ServantObject _so = _servant_preinvoke("close", _opsClass);
                    if (_so != null) {
                        try {
                            com.syrorio.rt.util.AgiRemoteSession _servant = (com.syrorio.rt.util.AgiRemoteSession)_so.servant;
                            // The servant is called with no arguments to copy; only a thrown
                            // exception is copied, in the catch block.
                            _servant.close();
                            return;
                        } catch (Throwable _ex) {
                            Throwable _exCopy = (Throwable)Util.copyObject(_ex, _orb());
                            throw Util.wrapException(_exCopy);
                        } finally {
                            _servant_postinvoke(_so);
                        }
                    }
                }
		InputStream _in = null;
                try {
                    try {  
                        OutputStream _out = (OutputStream)_request("close", true);
                        
                        _in = (InputStream)_invoke(_out);
                        
                        return;
                        
                    } catch (ApplicationException _ex) {
                        _in = (InputStream)_ex.getInputStream();
                        String _id = _ex.getId();
                        _in.read_string();
                        throw new UnexpectedException(_id);
                    } catch (RemarshalException _ex) {
                        // Repeats close after a remarshal. A request the server already acted on
                        // before the remarshal may therefore be sent a second time.
                        close();
                    } finally {
                        _releaseReply(_in);
                    }
                } catch (SystemException ex) {
                    throw Util.mapSystemException(ex);
                }
	}

	/**
	 * Returns an int through "_get_serverNamingServicePort", read as a 32-bit IDL long just as
	 * getMaxInactiveInterval is.
	 */
	public int getServerNamingServicePort()
		throws java.rmi.RemoteException
	{
                if (Util.isLocal(this)) {
                    ServantObject _so = _servant_preinvoke("_get_serverNamingServicePort", _opsClass);
                    if (_so != null) {
                        try {
                            com.syrorio.rt.util.AgiRemoteSession _servant = (com.syrorio.rt.util.AgiRemoteSession)_so.servant;
                            
                            return _servant.getServerNamingServicePort();
                            
                        } catch (Throwable _ex) {
                            Throwable _exCopy = (Throwable)Util.copyObject(_ex, _orb());
                            throw Util.wrapException(_exCopy);
                        } finally {
                            _servant_postinvoke(_so);
                        }
                    }
                }
		InputStream _in = null;
                try {
                    try {  
                        OutputStream _out = (OutputStream)_request("_get_serverNamingServicePort", true);
                        int __return;
                        
                        _in = (InputStream)_invoke(_out);
                        
                        __return = _in.read_long();
                        
                        return __return;
                        
                    } catch (ApplicationException _ex) {
                        _in = (InputStream)_ex.getInputStream();
                        String _id = _ex.getId();
                        _in.read_string();
                        throw new UnexpectedException(_id);
                    } catch (RemarshalException _ex) {
                        // Retries the whole call, local check included.
                        return getServerNamingServicePort();
                    } finally {
                        _releaseReply(_in);
                    }
                } catch (SystemException ex) {
                    throw Util.mapSystemException(ex);
                }
	}

	/**
	 * The interface type handed to _servant_preinvoke; a local servant is only used when it
	 * matches this type.
	 */
	private static Class _opsClass = com.syrorio.rt.util.AgiRemoteSession.class;
	/**
	 * These Class fields start out null and are set by loadClass the first time a method needs
	 * them. Because they are not volatile, two threads may both perform the lookup, and each
	 * stores the same class.
	 */
	private static Class _stringClass;
	private static Class _exceptionClass;
	private static Class _agoUserLoginInfoClass;
	private static Class _agoUnrecoverableSystemExceptionClass;
	private static Class _agoSecurityExceptionClass;
	private static Class _localeClass;
        // class loader
        static Class loadClass(String name) {
            // Class.forName resolves the name with this class's own loader, so the named classes
            // must be visible to it.
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // NoClassDefFoundError is unchecked, so the lookups embedded in conditional
                // expressions need no surrounding try block, and the lookup's message is kept.
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
}
