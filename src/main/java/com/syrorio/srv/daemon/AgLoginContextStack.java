package com.syrorio.srv.daemon;

import com.syrorio.srv.api.AgiLoginContextStack;

import java.util.Stack;

import javax.security.auth.login.LoginContext;

/**
 * The login contexts that each thread runs under, innermost on top: AmbryThread pushes a session's
 * context when the session becomes current and pops it when the session is dropped.
 */
public class AgLoginContextStack implements AgiLoginContextStack
{
    private final ThreadLocal m_stacks = new ThreadLocal() {
        protected Object initialValue()
        {
            return new Stack();
        }
    };

    private Stack stack()
    {
        return (Stack) m_stacks.get();
    }

    public LoginContext getCurrentLoginContext()
    {
        Stack s = stack();
        return s.isEmpty() ? null : (LoginContext) s.peek();
    }

    /** The context i places below the top (0 is the current one), or null. */
    public LoginContext peekLoginContext(int i)
    {
        Stack s = stack();
        return i < s.size() ? (LoginContext) s.elementAt(s.size() - 1 - i) : null;
    }

    public LoginContext popCurrentLoginContext()
    {
        Stack s = stack();
        return s.isEmpty() ? null : (LoginContext) s.pop();
    }

    public void pushCurrentLoginContext(LoginContext ctx)
    {
        stack().push(ctx);
    }
}
