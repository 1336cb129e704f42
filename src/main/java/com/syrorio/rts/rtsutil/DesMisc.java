package com.syrorio.rts.rtsutil;

import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.StringMisc;

public class DesMisc {

    //
    // CLASS VARIABLES
    //

    private static final Object[][] DATE_STYLES = {
	{"__Ag__DefaultStyle",   Misc.getInteger(2)},
	{"__Ag__ShortStyle",     Misc.getInteger(3)},
	{"__Ag__Short4Style",    Misc.getInteger(100)},
	{"__Ag__LongStyle",      Misc.getInteger(1)},
	{"__Ag__FullStyle",      Misc.getInteger(0)},
    };

    /**
     * Integer values overlap with DATE_STYLES: 2 is both the default date style and the percent
     * style. A value alone does not say which table it came from, so callers must pick
     * getStringFromDateStyle or getStringFromNumberStyle.
     */
    private static final Object[][] NUMBER_STYLES = {
	{"__Ag__NumberStyle",    Misc.getInteger(0)},
	{"__Ag__PercentStyle",   Misc.getInteger(2)},
	{"__Ag__CurrencyStyle",  Misc.getInteger(1)},
    };

    //
    // CLASS METHODS
    //
	
	//Throws exception if the Run-only or Test-only flags are set.

  public static void checkDesignInfo(MetaData webbase, String name)
      throws AgoException
  {
      // RunOnly is checked first, so with both flags set the RunOnly error, message 12, is the one
      // thrown.
      boolean runOnly = webbase.getBooleanValue("RunOnly", false);
      if (runOnly == true)
      {
          throw new AgoException(null, Strings.getIC(),
                                 12,
                                 name, null);
      }

      boolean testOnly = webbase.getBooleanValue("TestOnly", false);
      if (testOnly == true)
      {
          throw new AgoException(null, Strings.getIC(),
                                 13,
                                 name, null);
      }
  }

  public static String getStringFromDateStyle(Integer style)
  {
    // A style not in the table, including null, yields null.
    for (int i = 0; i < DATE_STYLES.length; i++)
    {
      if (DATE_STYLES[i][1].equals(style))
      {
        return (String) DATE_STYLES[i][0];
      }
    }
    return null;
  }

  public static String getStringFromNumberStyle(Integer style)
  {
    for (int i = 0; i < NUMBER_STYLES.length; i++)
    {
      if (NUMBER_STYLES[i][1].equals(style))
      {
        return (String) NUMBER_STYLES[i][0];
      }
    }
    return null;
  }

  public static Integer getStyleFromString(String styleString)
  {
    // Date names are searched before number names. The names are distinct, so this order matters
    // only if a name is added to both tables.
    for (int i = 0; i < DATE_STYLES.length; i++)
    {
      if (DATE_STYLES[i][0].equals(styleString))
      {
        return (Integer) DATE_STYLES[i][1];
      }
    }
    for (int i = 0; i < NUMBER_STYLES.length; i++)
    {
      if (NUMBER_STYLES[i][0].equals(styleString))
      {
        return (Integer) NUMBER_STYLES[i][1];
      }
    }
    return null;
  }

    /**
     * Splits a spec into a webbase and a simple spec.
     * If the spec is already simple, returns the default webbase name
     * in the first position, and the original spec in the second.
     * If the spec is complex, returns the extracted webbase name
     * in the first position, and the rest of the spec in the second.
     */
    public static String[] splitSpec(String spec, String currentWebbase)
    {
        String path = null;
        String wbName = null;

        // A null spec throws here. Without a colon, currentWebbase is returned as is, even if
        // null.
        if (spec.indexOf(':') >= 0)
        {
            wbName = StringMisc.firstPart(spec, ':');
            path = StringMisc.lastPart(spec, ':');
        }
        else
        {
            wbName = currentWebbase;
            path = spec;
        }
        String[] ret = {wbName, path};
        return ret;
    }

	/**
	 * return true if all children of this node were removed
	 */
	private static boolean stripChildren(MetaData parent) {
		boolean allRemoved = true;
		// remove info
		MetaData mb = parent.getFirstChild();
		// Nodes of the four kept types are not descended into, so their whole subtree survives. A
		// TRIGGER stays but loses its removable children. Any other node is removed only if all
		// its own children were removed.
		while (mb != null)
		{
			String type = mb.getType();
			boolean allStripped = true;
			boolean removeme = true;
			// keep these
			if ("DATASET".equals(type)  ||
				"URL_Reference".equals(type) ||
				"ColumnSpec".equals(type) ||
				"ClassList".equals(type))
			{
				allStripped = false;
				removeme = false;
			}
			else if ("TRIGGER".equals(type))
			{
				allStripped = false;   // keep the trigger, but strip its children
			}

			if (removeme && allStripped)
				allStripped = stripChildren(mb);
			else if (removeme)
				stripChildren(mb);      // need to strip it even if we don't remove it

			if (removeme && allStripped)
			{
				MetaData tmp = mb;
				// The next sibling is read before remove() so the walk continues from a node that
				// is still linked in.
				mb = mb.getNextMetaData();
				tmp.remove();
			}
			else
			{
				allRemoved = false;
				mb = mb.getNextMetaData();
			}
		}
		return allRemoved;
	}

	public static void stripDesignInfo(MetaData webbase, boolean testType)
	{
		if (webbase == null) {
			return;
		}
		stripChildren(webbase);

		if (testType) {
		    // Flags are set after stripping, and checkDesignInfo then rejects this webbase. Only
		    // one flag is set per call.
		    webbase.setValue("TestOnly", true);
		} else {
		    webbase.setValue("RunOnly", true);
		}
	}
}
