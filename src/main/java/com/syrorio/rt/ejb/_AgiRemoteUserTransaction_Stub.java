/*
 * Client-side RMI-IIOP stub for AgiRemoteUserTransaction, following one pattern in every remote
 * method. When the ORB reports the target as co-located, the method calls the servant directly and
 * copies results and exceptions through Util.copyObject to keep pass-by-value behaviour. Otherwise
 * it marshals the arguments into a request, invokes it and reads the reply. ApplicationException
 * replies are matched by repository id to the declared checked exceptions, and any other id
 * becomes UnexpectedException. A RemarshalException resends the call, and CORBA system exceptions
 * are mapped to RemoteException. Class objects needed for marshalling are cached in static fields
 * that class$ fills on first use.
 */
package com.syrorio.rt.ejb;

public class _AgiRemoteUserTransaction_Stub extends javax.rmi.CORBA.Stub implements com.syrorio.rt.ejb.AgiRemoteUserTransaction{

    /**
     * Returns the shared static array itself, not a copy, so callers must not modify it.
     */
    public java.lang.String[] _ids ()
    {
        return __ids;
    }

    /**
     * The single repository id the ORB uses to identify the remote interface this stub stands for.
     */
    private static final java.lang.String[] __ids = {
        "RMI:com.syrorio.rt.ejb.AgiRemoteUserTransaction:0000000000000000"
    };

    /**
     * Returns another reference of the same interface type, either copied from a co-located
     * servant or read from the reply as an object reference.
     */
    public com.syrorio.rt.ejb.AgiRemoteUserTransaction createRemoteTransaction()
            throws java.rmi.RemoteException {
        // _servant_preinvoke can still return null even when isLocal is true; in that case control
        // falls through to the remote path below.
        if (javax.rmi.CORBA.Util.isLocal(this)) {
            org.omg.CORBA.portable.ServantObject _so = _servant_preinvoke("createRemoteTransaction", classAgiRemoteUserTransaction == null ? (classAgiRemoteUserTransaction = class$("com.syrorio.rt.ejb.AgiRemoteUserTransaction")) : classAgiRemoteUserTransaction);
            if (_so != null) {
                try {
                    // Copying the result with the stub's ORB gives the caller the same value
                    // semantics it would get from marshalling.
                    return (com.syrorio.rt.ejb.AgiRemoteUserTransaction) javax.rmi.CORBA.Util.copyObject(((com.syrorio.rt.ejb.AgiRemoteUserTransaction) _so.servant).createRemoteTransaction(), _orb());
                } catch (java.lang.Throwable ex) {
                    // The throwable is copied first so the caller never shares an exception object
                    // with the servant, then wrapException maps it to the client-side exception
                    // form.
                    java.lang.Throwable exCopy = (java.lang.Throwable) javax.rmi.CORBA.Util.copyObject(ex, _orb());
                    throw javax.rmi.CORBA.Util.wrapException(exCopy);
                } finally {
                    // Always runs, so the servant obtained by _servant_preinvoke is released even
                    // when the call throws.
                    _servant_postinvoke(_so);
                }
            }
        }
        try {
            com.syrorio.rt.ejb.AgiRemoteUserTransaction $result;
            org.omg.CORBA_2_3.portable.InputStream $in = null;
            try {
                // The call has no arguments, so the request stream goes straight to _invoke; true
                // asks for a reply.
                $in = (org.omg.CORBA_2_3.portable.InputStream) _invoke(_request( "createRemoteTransaction", true));
                // Passing the interface class lets read_Object return a reference that can be cast
                // to AgiRemoteUserTransaction.
                $result = (com.syrorio.rt.ejb.AgiRemoteUserTransaction) $in.read_Object(classAgiRemoteUserTransaction == null ? (classAgiRemoteUserTransaction = class$("com.syrorio.rt.ejb.AgiRemoteUserTransaction")) : classAgiRemoteUserTransaction);
            } catch (org.omg.CORBA.portable.ApplicationException $ex) {
                    // The reply stream begins with the exception's repository id, which
                    // read_string consumes. This method declares no checked application exception,
                    // so every id ends as UnexpectedException.
                    $in = (org.omg.CORBA_2_3.portable.InputStream) $ex.getInputStream();
                    String _id = $ex.getId();
                    $in.read_string();
                    throw new java.rmi.UnexpectedException(_id);
            } catch (org.omg.CORBA.portable.RemarshalException $rm) {
                // The ORB asks for the request to be sent again, and the recursive call repeats
                // it. This code sets no limit on how many times that happens.
                return createRemoteTransaction();
            } finally {
                // $in is still null if no reply arrived; it is released in every outcome.
                _releaseReply($in);
            }
            return $result;
        } catch (org.omg.CORBA.SystemException ex) {
            // Converts CORBA system exceptions into the RemoteException subtypes declared by the
            // remote interface.
            throw javax.rmi.CORBA.Util.mapSystemException(ex);
        }
    } 

    /**
     * IllegalStateException is unchecked, so neither path gives it special handling; a remote one
     * arrives only as a mapped exception.
     */
    public void rollback(java.lang.String p1)
            throws java.rmi.RemoteException, java.lang.IllegalStateException {
        if (javax.rmi.CORBA.Util.isLocal(this)) {
            org.omg.CORBA.portable.ServantObject _so = _servant_preinvoke("rollback", classAgiRemoteUserTransaction == null ? (classAgiRemoteUserTransaction = class$("com.syrorio.rt.ejb.AgiRemoteUserTransaction")) : classAgiRemoteUserTransaction);
            if (_so != null) {
                try {
                    ((com.syrorio.rt.ejb.AgiRemoteUserTransaction) _so.servant).rollback(p1);
                    return;
                } catch (java.lang.Throwable ex) {
                    java.lang.Throwable exCopy = (java.lang.Throwable) javax.rmi.CORBA.Util.copyObject(ex, _orb());
                    throw javax.rmi.CORBA.Util.wrapException(exCopy);
                } finally {
                    _servant_postinvoke(_so);
                }
            }
        }
        try {
            org.omg.CORBA_2_3.portable.InputStream $in = null;
            try {
                org.omg.CORBA_2_3.portable.OutputStream $out = (org.omg.CORBA_2_3.portable.OutputStream) _request( "rollback", true);
                // The String is sent as a value type; the class argument gives the stream the
                // declared type the receiving side expects.
                $out.write_value((java.io.Serializable) p1,classString == null ? (classString = class$("java.lang.String")) : classString);
                $in = (org.omg.CORBA_2_3.portable.InputStream) _invoke($out);
                // Returning from inside the try still runs the finally block that releases the
                // reply.
                return;
            } catch (org.omg.CORBA.portable.ApplicationException $ex) {
                    $in = (org.omg.CORBA_2_3.portable.InputStream) $ex.getInputStream();
                    String _id = $ex.getId();
                    $in.read_string();
                    throw new java.rmi.UnexpectedException(_id);
            } catch (org.omg.CORBA.portable.RemarshalException $rm) {
                // The retried call returns nothing, so after it completes control leaves the try
                // blocks and the method returns normally.
                rollback(p1);
            } finally {
                _releaseReply($in);
            }
        } catch (org.omg.CORBA.SystemException ex) {
            throw javax.rmi.CORBA.Util.mapSystemException(ex);
        }
    } 

    /**
     * Returns the status int produced by the servant, or read from the reply.
     */
    public int getStatus(java.lang.String p1)
            throws java.rmi.RemoteException {
        if (javax.rmi.CORBA.Util.isLocal(this)) {
            org.omg.CORBA.portable.ServantObject _so = _servant_preinvoke("getStatus", classAgiRemoteUserTransaction == null ? (classAgiRemoteUserTransaction = class$("com.syrorio.rt.ejb.AgiRemoteUserTransaction")) : classAgiRemoteUserTransaction);
            if (_so != null) {
                try {
                    return ((com.syrorio.rt.ejb.AgiRemoteUserTransaction) _so.servant).getStatus(p1);
                } catch (java.lang.Throwable ex) {
                    java.lang.Throwable exCopy = (java.lang.Throwable) javax.rmi.CORBA.Util.copyObject(ex, _orb());
                    throw javax.rmi.CORBA.Util.wrapException(exCopy);
                } finally {
                    _servant_postinvoke(_so);
                }
            }
        }
        try {
            int $result;
            org.omg.CORBA_2_3.portable.InputStream $in = null;
            try {
                org.omg.CORBA_2_3.portable.OutputStream $out = (org.omg.CORBA_2_3.portable.OutputStream) _request( "getStatus", true);
                $out.write_value((java.io.Serializable) p1,classString == null ? (classString = class$("java.lang.String")) : classString);
                $in = (org.omg.CORBA_2_3.portable.InputStream) _invoke($out);
                // A CORBA long is 32 bits and maps to Java int, so read_long reads the returned
                // value.
                $result = $in.read_long();
            } catch (org.omg.CORBA.portable.ApplicationException $ex) {
                    $in = (org.omg.CORBA_2_3.portable.InputStream) $ex.getInputStream();
                    String _id = $ex.getId();
                    $in.read_string();
                    throw new java.rmi.UnexpectedException(_id);
            } catch (org.omg.CORBA.portable.RemarshalException $rm) {
                // The retry's result is returned directly, so the original $result is never read
                // on this path.
                return getStatus(p1);
            } finally {
                _releaseReply($in);
            }
            return $result;
        } catch (org.omg.CORBA.SystemException ex) {
            throw javax.rmi.CORBA.Util.mapSystemException(ex);
        }
    } 

    /**
     * NotSupportedException is declared, so both the local and the remote path rethrow it as its
     * own type rather than wrapping it.
     */
    public void begin(java.lang.String p1)
            throws java.rmi.RemoteException, javax.transaction.NotSupportedException {
        if (javax.rmi.CORBA.Util.isLocal(this)) {
            org.omg.CORBA.portable.ServantObject _so = _servant_preinvoke("begin", classAgiRemoteUserTransaction == null ? (classAgiRemoteUserTransaction = class$("com.syrorio.rt.ejb.AgiRemoteUserTransaction")) : classAgiRemoteUserTransaction);
            if (_so != null) {
                try {
                    ((com.syrorio.rt.ejb.AgiRemoteUserTransaction) _so.servant).begin(p1);
                    return;
                } catch (java.lang.Throwable ex) {
                    java.lang.Throwable exCopy = (java.lang.Throwable) javax.rmi.CORBA.Util.copyObject(ex, _orb());
                    // Checked before wrapping; without this test the declared exception would
                    // reach the caller only in wrapped form.
                    if (exCopy instanceof javax.transaction.NotSupportedException) throw (javax.transaction.NotSupportedException) exCopy;
                    throw javax.rmi.CORBA.Util.wrapException(exCopy);
                } finally {
                    _servant_postinvoke(_so);
                }
            }
        }
        try {
            org.omg.CORBA_2_3.portable.InputStream $in = null;
            try {
                org.omg.CORBA_2_3.portable.OutputStream $out = (org.omg.CORBA_2_3.portable.OutputStream) _request( "begin", true);
                $out.write_value((java.io.Serializable) p1,classString == null ? (classString = class$("java.lang.String")) : classString);
                $in = (org.omg.CORBA_2_3.portable.InputStream) _invoke($out);
                return ;
            } catch (org.omg.CORBA.portable.ApplicationException $ex) {
                    $in = (org.omg.CORBA_2_3.portable.InputStream) $ex.getInputStream();
                    String _id = $ex.getId();
                    $in.read_string();
                    // Repository ids for exceptions use the Java-to-IDL form ending in Ex. After
                    // read_string has consumed the id, read_value reads the exception's own state
                    // from the same stream.
                    if (_id.equals("IDL:javax/transaction/NotSupportedEx:1.0"))
                        throw (javax.transaction.NotSupportedException) $in.read_value(classNotSupportedException == null ? (classNotSupportedException = class$("javax.transaction.NotSupportedException")) : classNotSupportedException);
                    else
                        throw new java.rmi.UnexpectedException(_id);
            } catch (org.omg.CORBA.portable.RemarshalException $rm) {
                // As in rollback, a successful retry falls through to a normal return.
                begin(p1);
            } finally {
                _releaseReply($in);
            }
        } catch (org.omg.CORBA.SystemException ex) {
            throw javax.rmi.CORBA.Util.mapSystemException(ex);
        }
    } 

    /**
     * Same marshalling as rollback: one String argument and no checked application exception
     * besides RemoteException.
     */
    public void setRollbackOnly(java.lang.String p1)
            throws java.rmi.RemoteException, java.lang.IllegalStateException {
        if (javax.rmi.CORBA.Util.isLocal(this)) {
            org.omg.CORBA.portable.ServantObject _so = _servant_preinvoke("setRollbackOnly", classAgiRemoteUserTransaction == null ? (classAgiRemoteUserTransaction = class$("com.syrorio.rt.ejb.AgiRemoteUserTransaction")) : classAgiRemoteUserTransaction);
            if (_so != null) {
                try {
                    ((com.syrorio.rt.ejb.AgiRemoteUserTransaction) _so.servant).setRollbackOnly(p1);
                    return;
                } catch (java.lang.Throwable ex) {
                    java.lang.Throwable exCopy = (java.lang.Throwable) javax.rmi.CORBA.Util.copyObject(ex, _orb());
                    throw javax.rmi.CORBA.Util.wrapException(exCopy);
                } finally {
                    _servant_postinvoke(_so);
                }
            }
        }
        try {
            org.omg.CORBA_2_3.portable.InputStream $in = null;
            try {
                org.omg.CORBA_2_3.portable.OutputStream $out = (org.omg.CORBA_2_3.portable.OutputStream) _request( "setRollbackOnly", true);
                $out.write_value((java.io.Serializable) p1,classString == null ? (classString = class$("java.lang.String")) : classString);
                $in = (org.omg.CORBA_2_3.portable.InputStream) _invoke($out);
                return ;
            } catch (org.omg.CORBA.portable.ApplicationException $ex) {
                    $in = (org.omg.CORBA_2_3.portable.InputStream) $ex.getInputStream();
                    String _id = $ex.getId();
                    $in.read_string();
                    throw new java.rmi.UnexpectedException(_id);
            } catch (org.omg.CORBA.portable.RemarshalException $rm) {
                setRollbackOnly(p1);
            } finally {
                _releaseReply($in);
            }
        } catch (org.omg.CORBA.SystemException ex) {
            throw javax.rmi.CORBA.Util.mapSystemException(ex);
        }
    } 

    /**
     * Both arguments are marshalled in declaration order, the String first and then the int.
     */
    public void setTransactionTimeout(java.lang.String p1, int p2)
            throws java.rmi.RemoteException {
        if (javax.rmi.CORBA.Util.isLocal(this)) {
            org.omg.CORBA.portable.ServantObject _so = _servant_preinvoke("setTransactionTimeout", classAgiRemoteUserTransaction == null ? (classAgiRemoteUserTransaction = class$("com.syrorio.rt.ejb.AgiRemoteUserTransaction")) : classAgiRemoteUserTransaction);
            if (_so != null) {
                try {
                    ((com.syrorio.rt.ejb.AgiRemoteUserTransaction) _so.servant).setTransactionTimeout(p1,p2);
                    return;
                } catch (java.lang.Throwable ex) {
                    java.lang.Throwable exCopy = (java.lang.Throwable) javax.rmi.CORBA.Util.copyObject(ex, _orb());
                    throw javax.rmi.CORBA.Util.wrapException(exCopy);
                } finally {
                    _servant_postinvoke(_so);
                }
            }
        }
        try {
            org.omg.CORBA_2_3.portable.InputStream $in = null;
            try {
                org.omg.CORBA_2_3.portable.OutputStream $out = (org.omg.CORBA_2_3.portable.OutputStream) _request( "setTransactionTimeout", true);
                $out.write_value((java.io.Serializable) p1,classString == null ? (classString = class$("java.lang.String")) : classString);
                // Written after p1; the receiving side reads in the same order, so swapping these
                // two writes would corrupt the request.
                $out.write_long(p2);
                $in = (org.omg.CORBA_2_3.portable.InputStream) _invoke($out);
                return ;
            } catch (org.omg.CORBA.portable.ApplicationException $ex) {
                    $in = (org.omg.CORBA_2_3.portable.InputStream) $ex.getInputStream();
                    String _id = $ex.getId();
                    $in.read_string();
                    throw new java.rmi.UnexpectedException(_id);
            } catch (org.omg.CORBA.portable.RemarshalException $rm) {
                // Both original arguments are resent unchanged on retry.
                setTransactionTimeout(p1,p2);
            } finally {
                _releaseReply($in);
            }
        } catch (org.omg.CORBA.SystemException ex) {
            throw javax.rmi.CORBA.Util.mapSystemException(ex);
        }
    } 

    /**
     * Of the extra declared exceptions, only RollbackException and HeuristicMixedException are
     * checked and get explicit branches. SecurityException and IllegalStateException are unchecked
     * and need none.
     */
    public void commit(java.lang.String p1)
            throws java.rmi.RemoteException, javax.transaction.RollbackException, javax.transaction.HeuristicMixedException, java.lang.SecurityException, java.lang.IllegalStateException {
        if (javax.rmi.CORBA.Util.isLocal(this)) {
            org.omg.CORBA.portable.ServantObject _so = _servant_preinvoke("commit", classAgiRemoteUserTransaction == null ? (classAgiRemoteUserTransaction = class$("com.syrorio.rt.ejb.AgiRemoteUserTransaction")) : classAgiRemoteUserTransaction);
            if (_so != null) {
                try {
                    ((com.syrorio.rt.ejb.AgiRemoteUserTransaction) _so.servant).commit(p1);
                    return;
                } catch (java.lang.Throwable ex) {
                    java.lang.Throwable exCopy = (java.lang.Throwable) javax.rmi.CORBA.Util.copyObject(ex, _orb());
                    // Each declared checked exception is tested in turn; anything else goes
                    // through wrapException.
                    if (exCopy instanceof javax.transaction.RollbackException) throw (javax.transaction.RollbackException) exCopy;
                    if (exCopy instanceof javax.transaction.HeuristicMixedException) throw (javax.transaction.HeuristicMixedException) exCopy;
                    throw javax.rmi.CORBA.Util.wrapException(exCopy);
                } finally {
                    _servant_postinvoke(_so);
                }
            }
        }
        try {
            org.omg.CORBA_2_3.portable.InputStream $in = null;
            try {
                org.omg.CORBA_2_3.portable.OutputStream $out = (org.omg.CORBA_2_3.portable.OutputStream) _request( "commit", true);
                $out.write_value((java.io.Serializable) p1,classString == null ? (classString = class$("java.lang.String")) : classString);
                $in = (org.omg.CORBA_2_3.portable.InputStream) _invoke($out);
                return ;
            } catch (org.omg.CORBA.portable.ApplicationException $ex) {
                    $in = (org.omg.CORBA_2_3.portable.InputStream) $ex.getInputStream();
                    String _id = $ex.getId();
                    $in.read_string();
                    // Each known repository id selects the matching exception class for
                    // read_value; for example, an id of IDL:javax/transaction/RollbackEx:1.0
                    // rethrows a RollbackException unmarshalled from the reply.
                    if (_id.equals("IDL:javax/transaction/RollbackEx:1.0"))
                        throw (javax.transaction.RollbackException) $in.read_value(classRollbackException == null ? (classRollbackException = class$("javax.transaction.RollbackException")) : classRollbackException);
                    else if (_id.equals("IDL:javax/transaction/HeuristicMixedEx:1.0"))
                        throw (javax.transaction.HeuristicMixedException) $in.read_value(classHeuristicMixedException == null ? (classHeuristicMixedException = class$("javax.transaction.HeuristicMixedException")) : classHeuristicMixedException);
                    else
                        throw new java.rmi.UnexpectedException(_id);
            } catch (org.omg.CORBA.portable.RemarshalException $rm) {
                // Resends the commit with the same argument; a retry that succeeds returns
                // normally.
                commit(p1);
            } finally {
                _releaseReply($in);
            }
        } catch (org.omg.CORBA.SystemException ex) {
            throw javax.rmi.CORBA.Util.mapSystemException(ex);
        }
    } 

    /**
     * Lazily filled caches of Class objects. Writes are unsynchronized, so a race only repeats the
     * class$ lookup and stores the same class again.
     */
    static java.lang.Class classAgiRemoteUserTransaction;
    static java.lang.Class classString;
    static java.lang.Class classNotSupportedException;
    static java.lang.Class classRollbackException;
    static java.lang.Class classHeuristicMixedException;
    /**
     * Converts ClassNotFoundException into NoClassDefFoundError, so a class missing at run time
     * surfaces as an Error on the first call that needs it.
     */
    static java.lang.Class class$(java.lang.String $className) {
        java.lang.Class $class = null;
        try {
            $class = java.lang.Class.forName($className);
        } catch (java.lang.ClassNotFoundException $e) {
            throw new java.lang.NoClassDefFoundError($e.getMessage());
        }
        return $class;
    }
}
