/*
 * Reads, writes and generates source text for a font held in MetaData as three values: name, style
 * and size. Every accessor picks its keys through the same prefix rule: a null prefix gives
 * "FontName", "FontStyle" and "FontSize", and any other prefix is joined directly to "Name",
 * "Style" or "Size". Missing values default to "SansSerif", style 0 and size 12.
 * readFontFromMetaData also rewrites the generic names Helvetica, TimesRoman and Courier before
 * building an AgoFontIdentifier. writeFontToMetaData stores an identifier back under the same
 * keys, so a font written with a prefix can be read again with that prefix.
 */
package com.syrorio.des.impl.desutil;

import com.syrorio.rt.gui.AgoFontIdentifier;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.Misc;

import java.io.PrintStream;

public class FontHelper
{
    /**
     * These public keys hold the same strings as the META_ keys below.
     */
    public static String              PROPERTY_FONTNAME    = "FontName";
    public static String              PROPERTY_FONTSTYLE   = "FontStyle";
    public static String              PROPERTY_FONTSIZE    = "FontSize";

    /**
     * Suffixes appended to a caller's prefix; combined with "Font" they form the META_ keys.
     */
    private static String             FONTNAME                = "Name";
    private static String             FONTSTYLE               = "Style";
    private static String             FONTSIZE                = "Size";

    public static String              META_FONTNAME           = "Font" + FONTNAME;
    public static String              META_FONTSTYLE          = "Font" + FONTSTYLE;
    public static String              META_FONTSIZE           = "Font" + FONTSIZE;

    /**
     * No separator is inserted. Example: prefix "TitleFont" gives "TitleFontName", while prefix
     * "Title" gives "TitleName".
     */
    private static String getNameProp(String extraPrefix)
    {
        if (extraPrefix == null)
        {
            return META_FONTNAME;
        }
        else
        {
            return extraPrefix + FONTNAME;
        }
    }

    public static String getNewFontIdentifierSyntax(MetaData meta,
                                                    String   propNamePrefix)
    {
        // A missing name defaults to "SansSerif"; the method returns null only if the lookup still
        // yields null.
        String name = meta.getStringValue(
                          getNameProp(propNamePrefix), "SansSerif");

        if (name == null)
        {
            return null;
        }

        int style = meta.getIntValue(
                        getStyleProp(propNamePrefix),
                        0);

        int size = meta.getIntValue(
                       getSizeProp(propNamePrefix), 12);
               
        // Example: with no stored values this produces new AgoFontIdentifier("SansSerif", 0, 12).
        // The name is pasted between quotes as it stands.
        return "new AgoFontIdentifier(\""  + name + "\""
            + ", " + style
            + ", " + size
            + ")";
    }

    /**
     * Same lookups and defaults as getNewFontIdentifierSyntax, but the output is a "new Font(...)"
     * expression.
     */
    public static String getNewFontSyntax(MetaData meta, String propNamePrefix)
    {
        String name = meta.getStringValue(
                          getNameProp(propNamePrefix), "SansSerif");

        if (name == null)
        {
            return null;
        }

        int style =
            meta.getIntValue(getStyleProp(propNamePrefix),
                             0);
        int size = meta.getIntValue(
                       getSizeProp(propNamePrefix), 12);
        return "new Font(\"" + name + "\""
               + ", " + style
               + ", " + size
               + ")";
    }

    private static String getSizeProp(String extraPrefix)
    {
        if (extraPrefix == null)
        {
            return META_FONTSIZE;
        }
        else
        {
            return extraPrefix + FONTSIZE;
        }
    }

    private static String getStyleProp(String extraPrefix)
    {
        if (extraPrefix == null)
        {
            return META_FONTSTYLE;
        }
        else
        {
            return extraPrefix + FONTSTYLE;
        }
    }

    /**
     * Uses the unprefixed keys and prints a statement such as indent + "label.setFont(new
     * Font(\"Serif\", 1, 14));". Nothing is printed when the font expression is null.
     */
    public static void outputPropertyInit(MetaData meta,
                                          String   indent,
                                          String   name,
                                          PrintStream out)
    {
        String font = getNewFontSyntax(meta, null);
        if (font != null)
        {
            out.println(indent + name + ".setFont(" + font + ");");
        }
    }

    /**
     * Shorthand for the unprefixed keys with defaults applied.
     */
    public static AgoFontIdentifier readFontFromMetaData(MetaData meta)
    {
        return readFontFromMetaData(meta, null);
    }
    /**
     * Shorthand that applies defaults for any missing value.
     */
    public static AgoFontIdentifier readFontFromMetaData(MetaData meta,
                                                         String extraPrefix)
    {
        return readFontFromMetaData(meta, extraPrefix, true);
    }
    /**
     * With useDefaults false, any missing value makes the result null. Example: if only Size 14 is
     * stored, the result is SansSerif, 0, 14 with defaults and null without them.
     */
    public static AgoFontIdentifier readFontFromMetaData(MetaData meta,
                                                         String extraPrefix,
                                                         boolean useDefaults)
    {
        String              name;
        int                 style,
                            size;

        name = meta.getStringValue(getNameProp(extraPrefix));
        // An empty name counts as missing, just like an absent one.
        if (name == null || name.length() == 0)
        {
            if (useDefaults == false)
            {
                return null;
            }
            name = "SansSerif";
        }

        // -1 marks an absent value, so a stored style or size of -1 is treated the same as a
        // missing one.
        style = meta.getIntValue(getStyleProp(extraPrefix), -1);
        if (style == -1)
        {
            if (useDefaults == false)
            {
                return null;
            }
            style = 0;
        }

        size = meta.getIntValue(getSizeProp(extraPrefix), -1);
        if (size == -1)
        {
            if (useDefaults == false)
            {
                return null;
            }
            size = 12;
        }

        // Translation runs after the defaults are applied, so a stored "Helvetica" becomes
        // "SansSerif".
        name = translateFontName(name);

        return new AgoFontIdentifier(name, style, size);
    }

    /**
     * Matching ignores case, and any other name is returned unchanged. A null name also comes back
     * as null, because equalsIgnoreCase(null) is false.
     */
    public static String translateFontName(String fontname) // generic font names
    {
        if( "Helvetica".equalsIgnoreCase(fontname) )
            return "SansSerif";
        else if( "TimesRoman".equalsIgnoreCase(fontname) )            
            return "Serif";
        else if( "Courier".equalsIgnoreCase(fontname) )
            return "Monospaced";
        else
            return fontname;
    }

    /**
     * Always overwrites the unprefixed keys.
     */
    public static void writeFontToMetaData(AgoFontIdentifier afi,
                                           MetaData          meta)
    {
        writeFontToMetaData(afi, meta, null);
    }
    /**
     * Always overwrites the prefixed keys.
     */
    public static void writeFontToMetaData(AgoFontIdentifier afi,
                                           MetaData          meta, 
                                           String            extraPrefix)
    {
        writeFontToMetaData(afi, meta, extraPrefix, false);
    }
    /**
     * Only the name key is checked: if it holds any object, nothing is written, even when style or
     * size is missing.
     */
    public static void writeFontToMetaData(AgoFontIdentifier afi,
                                           MetaData          meta,
                                           String            extraPrefix,
                                           boolean           bCheckExists)
    {
        // Keep an existing font name if asked to
        if ( bCheckExists && meta.getObjectValue(getNameProp(extraPrefix)) != null )
            return;
        meta.setValue(getNameProp(extraPrefix), afi.getName());
        // Style and size are stored as Integer objects through Misc.getInteger.
        meta.setValue(getStyleProp(extraPrefix),
                      Misc.getInteger(afi.getStyle()));
        meta.setValue(getSizeProp(extraPrefix),
                      Misc.getInteger(afi.getSize()));
    }
}
