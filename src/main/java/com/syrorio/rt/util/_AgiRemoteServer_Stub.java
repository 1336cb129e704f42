/*
 * Client-side proxy for the AgiRemoteServer remote interface over RMI-IIOP, built on
 * javax.rmi.CORBA.Stub. Every method has two paths: when the target servant lives in the same ORB
 * it is called directly, with arguments, results and exceptions copied through the ORB to keep
 * pass-by-value semantics; otherwise arguments are marshalled into a request, invoked, and the
 * reply is unmarshalled. Declared application exceptions are recognised by repository id and
 * rethrown as their Java types, while any other id becomes UnexpectedException and CORBA
 * SystemException is mapped to a RemoteException. Preinvoke/postinvoke and request/releaseReply
 * are paired in finally blocks so every exit path releases ORB resources.
 */
package com.syrorio.rt.util;

import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.util.Locale;
import java.util.Map;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

/**
 * Each public method mirrors an AgiRemoteServer operation, so adding an interface method needs a
 * matching method here with the same operation name on both the local and remote paths.
 */
public class _AgiRemoteServer_Stub extends Stub implements AgiRemoteServer {
    /**
     * Repository id array reported by _ids(); the ORB matches it against the target's type, so it
     * must name the same interface this stub implements.
     */
    private static final String[] typeIds = {"RMI:com.syrorio.rt.util.AgiRemoteServer:0000000000000000"};

    @Override
    public String[] _ids() {
        return typeIds;
    }

    @Override
    public String getNamespaceURL() throws RemoteException {
        // Util.isLocal is true only when the object reference is collocated with its servant in
        // this ORB; the direct call skips marshalling entirely.
        if (Util.isLocal(this)) {
            ServantObject so = this._servant_preinvoke("_get_namespaceURL", AgiRemoteServer.class);
            // A null ServantObject means direct invocation is not possible right now, so control
            // falls through to the remote path below instead of failing.
            if (so != null) {
                try {
                    String namespaceURL = ((AgiRemoteServer)so.servant).getNamespaceURL();
                    return namespaceURL;
                } catch (Throwable ex) {
                    // The exception is copied before being rethrown so the caller never holds the
                    // servant's own instance; wrapException then turns it into the client-side
                    // RemoteException form, since this getter declares no application exception.
                    Throwable exCopy = (Throwable)Util.copyObject(ex, this._orb());
                    throw Util.wrapException(exCopy);
                } finally {
                    this._servant_postinvoke(so);
                }
            }
        }
        try {
            InputStream _in = null;
            try {
                // The second argument asks for a reply; without it _invoke would return no stream
                // to read the result from.
                OutputStream _out = (OutputStream)this._request("_get_namespaceURL", true);
                _in = (InputStream)this._invoke(_out);
                // The String result travels as a value type, so it is read with read_value rather
                // than read_string.
                String _result = (String)_in.read_value(String.class);
                String namespaceURL = _result;
                return namespaceURL;
            } catch (ApplicationException _exception) {
                _in = (InputStream)_exception.getInputStream();
                String _exception_id = _exception.getId();
                // The exception body begins with its repository id; reading it advances the stream
                // to the exception's own data, and because this getter declares no exceptions, any
                // id ends as UnexpectedException.
                _in.read_string();
                throw new UnexpectedException(_exception_id);
            } catch (RemarshalException _exception) {
                // A RemarshalException asks for the request to be sent again, so the method calls
                // itself, redoing the local check and the whole request from scratch.
                String namespaceURL = this.getNamespaceURL();
                return namespaceURL;
            } finally {
                // Runs on success, on an application exception and after the retry returns,
                // handing the reply stream back to the ORB.
                this._releaseReply(_in);
            }
        } catch (SystemException sysEx) {
            // Util.mapSystemException turns the CORBA system exception into the RemoteException
            // subtype the method signature allows.
            throw Util.mapSystemException(sysEx);
        }
    }

    @Override
    public AgiRemoteSession getSession(AgoUserLoginInfo info, Locale locale) throws AgoApiException, RemoteException {
        if (Util.isLocal(this)) {
            ServantObject so = this._servant_preinvoke("getSession", AgiRemoteServer.class);
            if (so != null) {
                try {
                    // copyObjects copies both arguments in one call so that any object shared
                    // between them stays shared in the copies, as RMI semantics require.
                    Object[] copies = Util.copyObjects(new Object[]{info, locale}, this._orb());
                    AgiRemoteSession ret = ((AgiRemoteServer)so.servant).getSession((AgoUserLoginInfo)copies[0], (Locale)copies[1]);
                    // The returned session is copied as well, so a remote object comes back as a
                    // reference the caller may use like one from the remote path.
                    AgiRemoteSession retCopy = (AgiRemoteSession)Util.copyObject(ret, this._orb());
                    AgiRemoteSession agiRemoteSession = retCopy;
                    return agiRemoteSession;
                } catch (Throwable ex) {
                    Throwable exCopy = (Throwable)Util.copyObject(ex, this._orb());
                    // Only the declared AgoApiException passes through unchanged; every other
                    // throwable is wrapped as a RemoteException.
                    if (exCopy instanceof AgoApiException) {
                        throw (AgoApiException)exCopy;
                    }
                    throw Util.wrapException(exCopy);
                } finally {
                    this._servant_postinvoke(so);
                }
            }
        }
        try {
            InputStream _in = null;
            try {
                OutputStream _out = (OutputStream)this._request("getSession", true);
                // Arguments are written in declaration order; the servant's skeleton reads them in
                // that same order, so reordering here breaks the call.
                _out.write_value(info, AgoUserLoginInfo.class);
                _out.write_value(locale, Locale.class);
                _in = (InputStream)this._invoke(_out);
                // The session is a remote object, so it arrives as an object reference via
                // read_Object rather than as a copied value.
                AgiRemoteSession _result = (AgiRemoteSession)_in.read_Object(AgiRemoteSession.class);
                AgiRemoteSession agiRemoteSession = _result;
                return agiRemoteSession;
            } catch (ApplicationException _exception) {
                _in = (InputStream)_exception.getInputStream();
                String _exception_id = _exception.getId();
                _in.read_string();
                if (_exception_id.equals("IDL:com/syrorio/rt/util/AgoApiEx:1.0")) {
                    throw (AgoApiException)_in.read_value(AgoApiException.class);
                }
                throw new UnexpectedException(_exception_id);
            } catch (RemarshalException _exception) {
                AgiRemoteSession agiRemoteSession = this.getSession(info, locale);
                return agiRemoteSession;
            } finally {
                this._releaseReply(_in);
            }
        } catch (SystemException sysEx) {
            throw Util.mapSystemException(sysEx);
        }
    }

    @Override
    public AgVersionNumber versionCheck(AgVersionNumber number) throws AgoVersionUnsupportedException, RemoteException {
        if (Util.isLocal(this)) {
            ServantObject so = this._servant_preinvoke("versionCheck", AgiRemoteServer.class);
            if (so != null) {
                try {
                    // A single argument is copied with copyObject; the multi-argument methods use
                    // copyObjects instead.
                    AgVersionNumber arg0Copy = (AgVersionNumber)Util.copyObject(number, this._orb());
                    AgVersionNumber ret = ((AgiRemoteServer)so.servant).versionCheck(arg0Copy);
                    AgVersionNumber retCopy = (AgVersionNumber)Util.copyObject(ret, this._orb());
                    AgVersionNumber agVersionNumber = retCopy;
                    return agVersionNumber;
                } catch (Throwable ex) {
                    Throwable exCopy = (Throwable)Util.copyObject(ex, this._orb());
                    // AgoVersionUnsupportedException is the only application exception this
                    // operation declares, so it is the only one rethrown unwrapped.
                    if (exCopy instanceof AgoVersionUnsupportedException) {
                        throw (AgoVersionUnsupportedException)exCopy;
                    }
                    throw Util.wrapException(exCopy);
                } finally {
                    this._servant_postinvoke(so);
                }
            }
        }
        try {
            InputStream _in = null;
            try {
                OutputStream _out = (OutputStream)this._request("versionCheck", true);
                _out.write_value(number, AgVersionNumber.class);
                _in = (InputStream)this._invoke(_out);
                // Unlike sessions, the version number is a serialisable value, so it comes back as
                // a copy through read_value.
                AgVersionNumber _result = (AgVersionNumber)_in.read_value(AgVersionNumber.class);
                AgVersionNumber agVersionNumber = _result;
                return agVersionNumber;
            } catch (ApplicationException _exception) {
                _in = (InputStream)_exception.getInputStream();
                String _exception_id = _exception.getId();
                _in.read_string();
                // Same id check as in getSession, but matched against the version exception's
                // repository id.
                if (_exception_id.equals("IDL:com/syrorio/rt/util/AgoVersionUnsupportedEx:1.0")) {
                    throw (AgoVersionUnsupportedException)_in.read_value(AgoVersionUnsupportedException.class);
                }
                throw new UnexpectedException(_exception_id);
            } catch (RemarshalException _exception) {
                AgVersionNumber agVersionNumber = this.versionCheck(number);
                return agVersionNumber;
            } finally {
                this._releaseReply(_in);
            }
        } catch (SystemException sysEx) {
            throw Util.mapSystemException(sysEx);
        }
    }

    @Override
    public AgiRemoteSession getAnonymousSession(Locale locale) throws AgoApiException, RemoteException {
        if (Util.isLocal(this)) {
            ServantObject so = this._servant_preinvoke("getAnonymousSession", AgiRemoteServer.class);
            if (so != null) {
                try {
                    // The locale is copied before reaching the servant, so changes the servant
                    // makes to it cannot reach the caller's object.
                    Locale arg0Copy = (Locale)Util.copyObject(locale, this._orb());
                    AgiRemoteSession ret = ((AgiRemoteServer)so.servant).getAnonymousSession(arg0Copy);
                    AgiRemoteSession retCopy = (AgiRemoteSession)Util.copyObject(ret, this._orb());
                    AgiRemoteSession agiRemoteSession = retCopy;
                    return agiRemoteSession;
                } catch (Throwable ex) {
                    Throwable exCopy = (Throwable)Util.copyObject(ex, this._orb());
                    if (exCopy instanceof AgoApiException) {
                        throw (AgoApiException)exCopy;
                    }
                    throw Util.wrapException(exCopy);
                } finally {
                    this._servant_postinvoke(so);
                }
            }
        }
        try {
            InputStream _in = null;
            try {
                OutputStream _out = (OutputStream)this._request("getAnonymousSession", true);
                _out.write_value(locale, Locale.class);
                _in = (InputStream)this._invoke(_out);
                // As in getSession, the session is unmarshalled as a remote object reference.
                AgiRemoteSession _result = (AgiRemoteSession)_in.read_Object(AgiRemoteSession.class);
                AgiRemoteSession agiRemoteSession = _result;
                return agiRemoteSession;
            } catch (ApplicationException _exception) {
                _in = (InputStream)_exception.getInputStream();
                String _exception_id = _exception.getId();
                _in.read_string();
                if (_exception_id.equals("IDL:com/syrorio/rt/util/AgoApiEx:1.0")) {
                    throw (AgoApiException)_in.read_value(AgoApiException.class);
                }
                throw new UnexpectedException(_exception_id);
            } catch (RemarshalException _exception) {
                AgiRemoteSession agiRemoteSession = this.getAnonymousSession(locale);
                return agiRemoteSession;
            } finally {
                this._releaseReply(_in);
            }
        } catch (SystemException sysEx) {
            throw Util.mapSystemException(sysEx);
        }
    }

    @Override
    public boolean verifyClientCredentials(String user, String password, Locale locale) throws AgoApiException, RemoteException {
        if (Util.isLocal(this)) {
            ServantObject so = this._servant_preinvoke("verifyClientCredentials", AgiRemoteServer.class);
            if (so != null) {
                try {
                    // The user name, password and locale are copied together, keeping any sharing
                    // between them.
                    Object[] copies = Util.copyObjects(new Object[]{user, password, locale}, this._orb());
                    boolean ret = ((AgiRemoteServer)so.servant).verifyClientCredentials((String)copies[0], (String)copies[1], (Locale)copies[2]);
                    // A primitive boolean result needs no ORB copy, unlike the object results of
                    // the other methods.
                    boolean verified = ret;
                    return verified;
                } catch (Throwable ex) {
                    Throwable exCopy = (Throwable)Util.copyObject(ex, this._orb());
                    if (exCopy instanceof AgoApiException) {
                        throw (AgoApiException)exCopy;
                    }
                    throw Util.wrapException(exCopy);
                } finally {
                    this._servant_postinvoke(so);
                }
            }
        }
        try {
            InputStream _in = null;
            try {
                OutputStream _out = (OutputStream)this._request("verifyClientCredentials", true);
                // Both strings are sent as value types in argument order, followed by the locale.
                _out.write_value(user, String.class);
                _out.write_value(password, String.class);
                _out.write_value(locale, Locale.class);
                _in = (InputStream)this._invoke(_out);
                // A primitive result is read straight off the stream with read_boolean, with no
                // value-type header.
                boolean _result = _in.read_boolean();
                boolean verified = _result;
                return verified;
            } catch (ApplicationException _exception) {
                _in = (InputStream)_exception.getInputStream();
                String _exception_id = _exception.getId();
                _in.read_string();
                if (_exception_id.equals("IDL:com/syrorio/rt/util/AgoApiEx:1.0")) {
                    throw (AgoApiException)_in.read_value(AgoApiException.class);
                }
                throw new UnexpectedException(_exception_id);
            } catch (RemarshalException _exception) {
                boolean verified = this.verifyClientCredentials(user, password, locale);
                return verified;
            } finally {
                this._releaseReply(_in);
            }
        } catch (SystemException sysEx) {
            throw Util.mapSystemException(sysEx);
        }
    }

    @Override
    public Map getCsiv2RealmMap() throws RemoteException {
        if (Util.isLocal(this)) {
            // Like getNamespaceURL, this getter dispatches under its "_get_" attribute name on
            // both paths.
            ServantObject so = this._servant_preinvoke("_get_csiv2RealmMap", AgiRemoteServer.class);
            if (so != null) {
                try {
                    Map map = ((AgiRemoteServer)so.servant).getCsiv2RealmMap();
                    // The map is copied so the caller cannot change the servant's own map through
                    // the result.
                    Map retCopy = (Map)Util.copyObject(map, this._orb());
                    Map _result = retCopy;
                    return _result;
                } catch (Throwable ex) {
                    Throwable exCopy = (Throwable)Util.copyObject(ex, this._orb());
                    throw Util.wrapException(exCopy);
                } finally {
                    this._servant_postinvoke(so);
                }
            }
        }
        try {
            InputStream _in = null;
            try {
                OutputStream _out = (OutputStream)this._request("_get_csiv2RealmMap", true);
                _in = (InputStream)this._invoke(_out);
                // The raw Map is unmarshalled as a value type; its entries carry no generic type
                // checks.
                Map _result = (Map)_in.read_value(Map.class);
                Map map = _result;
                return map;
            } catch (ApplicationException _exception) {
                _in = (InputStream)_exception.getInputStream();
                String _exception_id = _exception.getId();
                _in.read_string();
                // No application exception is declared here, so any reported exception id ends as
                // UnexpectedException.
                throw new UnexpectedException(_exception_id);
            } catch (RemarshalException _exception) {
                Map map = this.getCsiv2RealmMap();
                return map;
            } finally {
                this._releaseReply(_in);
            }
        } catch (SystemException sysEx) {
            throw Util.mapSystemException(sysEx);
        }
    }
}
