/*
 * Holds the message ids for naming errors and a lazily created, shared resource manager that turns
 * an id into text. The ids fit the constructors of the name-space exceptions that take a resource
 * manager and a message id. Callers can also use getString to get the text for an id directly.
 */
package com.syrorio.rt.jndi;

import com.syrorio.rt.util.AgoRsrcMgr;

public class JndiRsrc
{
  /**
   * Ids are consecutive from 0 to 52 and grouped by operation and fault; each is passed unchanged
   * to the resource manager, so every id needs a matching message entry and the numbers must stay
   * unique.
   */
  public static final int LOOKUP_EMPTY_NAME                           = 0;
  public static final int LOOKUP_NOT_A_CONTEXT                        = 1;
  public static final int LOOKUP_INVALID_NAME_TYPE                    = 2;
  public static final int LOOKUP_NAME_NOT_FOUND                       = 3;
  public static final int BIND_EMPTY_NAME                             = 4;
  public static final int BIND_NOT_A_CONTEXT                          = 5;
  public static final int BIND_INVALID_NAME_TYPE                      = 6;
  public static final int REBIND_EMPTY_NAME                           = 7;
  public static final int REBIND_NOT_A_CONTEXT                        = 8;
  public static final int REBIND_INVALID_NAME_TYPE                    = 9;
  public static final int UNBIND_EMPTY_NAME                           = 10;
  public static final int UNBIND_NOT_A_CONTEXT                        = 11;
  public static final int UNBIND_INVALID_NAME_TYPE                    = 12;
  public static final int LIST_NOT_A_CONTEXT                          = 13;
  public static final int LIST_INVALID_NAME_TYPE                      = 14;
  public static final int LIST_BINDINGS_NOT_A_CONTEXT                 = 15;
  public static final int LIST_BINDINGS_INVALID_NAME_TYPE             = 16;
  public static final int DESTROY_SUBCONTEXT_EMPTY_NAME               = 17;
  public static final int DESTROY_SUBCONTEXT_NOT_A_CONTEXT            = 18;
  public static final int DESTROY_SUBCONTEXT_INVALID_NAME_TYPE        = 19;
  public static final int CREATE_SUBCONTEXT_EMPTY_NAME                = 20;
  public static final int CREATE_SUBCONTEXT_NOT_A_CONTEXT             = 21;
  public static final int CREATE_SUBCONTEXT_INVALID_NAME_TYPE         = 22;
  public static final int GET_ATTRIBUTES_NOT_A_CONTEXT                = 23;
  public static final int GET_ATTRIBUTES_INVALID_NAME_TYPE            = 24;
  /**
   * Modify attributes has two extra ids, one for an unknown modification operation and one for a
   * null operation.
   */
  public static final int MODIFY_ATTRIBUTES_INVALID_OP                = 25;
  public static final int MODIFY_ATTRIBUTES_NULL_OP                   = 26;
  public static final int MODIFY_ATTRIBUTES_NOT_A_CONTEXT             = 27;
  public static final int MODIFY_ATTRIBUTES_INVALID_NAME_TYPE         = 28;
  public static final int GET_SCHEMA_NOT_A_CONTEXT                    = 29;
  public static final int GET_SCHEMA_INVALID_NAME_TYPE                = 30;
  public static final int GET_SCHEMA_CLASS_DEFINITION_NOT_A_CONTEXT   = 31;
  public static final int GET_SCHEMA_CLASS_DEFINITION_INVALID_NAME_TYPE = 32;
  public static final int SEARCH_NOT_A_CONTEXT                        = 33;
  public static final int SEARCH_INVALID_NAME_TYPE                    = 34;
  /**
   * Ids 35 to 46 cover errors outside the per-operation groups above; the rename group follows
   * from 47.
   */
  public static final int UPDATE_NOT_SUPPORTED                        = 35;
  public static final int OPERATION_NOT_SUPPORTED                     = 36;
  public static final int GET_CHILDREN_ERROR                          = 37;
  public static final int GET_NEXT_BINDING                            = 38;
  public static final int MODIFY_NO_NAME                              = 39;
  public static final int REMOTE_OBJECT_ERROR                         = 40;
  public static final int NO_SERVER_CONNECTION_ERROR                  = 41;
  public static final int BAD_SESSION_ERROR                           = 42;
  public static final int CONTINUATION_CONTEXT_ERROR                  = 43;
  public static final int LOOKUP_NAME_FAILED_BAD_CLASS                = 44;
  public static final int NULL_NAME_ERROR                             = 45;
  public static final int NO_URL_FACTORY                              = 46;
  /**
   * Rename has its own checks on both names, on their length and on their types, placed after the
   * general ids.
   */
  public static final int RENAME_EMPTY_OLD_NAME                       = 47;
  public static final int RENAME_EMPTY_NEW_NAME                       = 48;
  public static final int RENAME_INVALID_NAME_LENGTH                  = 49;
  public static final int RENAME_INCONSISTENT_NAME_TYPES              = 50;
  public static final int RENAME_NOT_A_CONTEXT                        = 51;
  public static final int RENAME_INVALID_NAME_TYPE                    = 52;

  /**
   * Created on the first call to getIC and shared by every caller after that.
   */
  private static AgoRsrcMgr m_IC;
  /**
   * Synchronized so that concurrent first calls cannot build two managers; the null check and the
   * assignment both run under the class lock.
   */
  public static synchronized AgoRsrcMgr getIC() {
    if (m_IC == null)
      m_IC = new AgoRsrcMgr("com/syrorio/rt/jndi/","JndiRsrc%1.123");
    return m_IC;
  }
  /**
   * Resolves an id through the shared manager, creating the manager on the first call;
   * getString(LOOKUP_NAME_NOT_FOUND), for example, asks it for id 3.
   */
  public static String getString(int id) {
    return getIC().getString(id);
  }
}
