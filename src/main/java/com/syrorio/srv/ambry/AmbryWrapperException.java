package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgoApiException;

import java.sql.SQLException;

/** If an AmbryException must be thrown back, despite a lack of <tt>AmbryException</tt>
 *  support in a method's signature, the exception should be wrapped in an
 *    <tt>AmbryWrapperException</tt>. This keeps its original message (including any
 *    use of string substitution) and internal context, but no accompanying Ambry
 *    information appears. Down-level programs that are unprepared to handle an
 *    <tt>AmbryException</tt> will still handle the <tt>AmbryWrapperException</tt>
 *    as if it were their usual <tt>SQLException</tt>, etc. api exceptions. The
 *    wrapper constructors accept the following <tt>Throwable</tt>-derived classes:
 *    <ul>
 *    <li> <tt>AmbryException</tt>
 *    <li> <tt>SQLException</tt>
 *    <li> Other <tt>Throwable</tt>-derived classes
 *    </ul>
 */
public class AmbryWrapperException extends AgoApiException
{
    /**
     * Each overload passes a null message, so the wrapper carries no new text of its own and keeps
     * the wrapped exception's message and context.
     */
    public AmbryWrapperException(AmbryException ex)
    {
        // Explicitly invoke the null message constructor variant
        super(ex, null);
    }

    public AmbryWrapperException(Throwable parent)
    {
        // Explicitly invoke the null message constructor variant
        super(parent, null);
    }

    /**
     * The three overloads behave alike. The compile-time type of the argument picks the overload.
     */
    public AmbryWrapperException(SQLException ex)
    {
        // Explicitly invoke the null message constructor variant
        super(ex, null);
    }
}
