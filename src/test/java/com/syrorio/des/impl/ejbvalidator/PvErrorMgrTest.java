/*
 * Checks that PvErrorMgr counts reported errors by level and leaves a level with an unlimited
 * maximum uncounted. Unknown levels count as warnings, and AgoEjbInvalidException is thrown once a
 * level passes its limit.
 */
package com.syrorio.des.impl.ejbvalidator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class PvErrorMgrTest
{
    @Test
    public void countsEachLevelAndThrowsPastItsLimit()
    {
        // The third limit argument caps level 4 at 2 and the fourth leaves level 2 unlimited; the
        // other two take their defaults.
        PvErrorMgr mgr = new PvErrorMgr(Resources.getIC(), PvErrorMgr.ERROR_MAX_USE_DEFAULT, 2,
            PvErrorMgr.ERROR_MAX_UNLIMITED, PvErrorMgr.ERROR_MAX_USE_DEFAULT);
        mgr.err(4, 40, null, null);
        mgr.err(4, 41, null, null);
        mgr.err(2, 42, null, null);
        mgr.err(1, 9, null, null);
        // Level 16 is not a named level, so, like level 1, it counts as a warning.
        mgr.err(16, 9, null, null);
        assertEquals(2, mgr.getNumErrors(4));
        assertEquals("an unlimited level is not counted", 0, mgr.getNumErrors(2));
        assertEquals("any other level counts as a warning", 2, mgr.getNumErrors(1));
        // The level argument acts as a bit mask: 4 | 1 adds the fatal and warning counts, 2 + 2.
        assertEquals(4, mgr.getNumErrors(4 | 1));
        try
        {
            mgr.err(4, 43, null, null);
            fail("the third fatal error is past the limit of 2");
        }
        catch (AgoEjbInvalidException expected)
        {
        }
        int stored = 0;
        for (java.util.Enumeration e = mgr.getErrors(); e.hasMoreElements(); e.nextElement())
            stored++;
        // Five calls were stored before the sixth threw, and the sixth, which crossed the limit,
        // is stored too.
        assertEquals("the error that crosses the limit is kept", 6, stored);
    }

    @Test
    public void oneCatastrophicErrorIsTheDefaultLimit()
    {
        PvErrorMgr mgr = new PvErrorMgr(Resources.getIC(), PvErrorMgr.ERROR_MAX_USE_DEFAULT,
            PvErrorMgr.ERROR_MAX_USE_DEFAULT, PvErrorMgr.ERROR_MAX_USE_DEFAULT, PvErrorMgr.ERROR_MAX_USE_DEFAULT);
        // With all defaults the first level 8 error is allowed and the second one throws.
        mgr.err(8, 4, null, null);
        try
        {
            mgr.err(8, 5, null, null);
            fail();
        }
        catch (AgoEjbInvalidException expected)
        {
        }
    }
}
