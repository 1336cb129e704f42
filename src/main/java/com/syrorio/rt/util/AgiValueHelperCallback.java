package com.syrorio.rt.util;

/**
 * Adaptors that provide generalized editing controls or renderers can
 * implement this granularly callable interface to relinquish per field
 * manipulation of formatting and parsing.
 */
public interface AgiValueHelperCallback
{
   /**
    * Formats the given object into a String
    *
    * @param value  The value of the data member
    * @param sqlType  The SQL type of the data
    * @param lengthp  The length of the display
    * @param scale  The scale of the display
    * @return      The formatted value
    */
   public abstract String format(Object value, String sqlType, int lengthp, int scale);

   /**
    * Attempts to parse the given String into an object of the specified type
    *
    * @param valueType the type of value to parse into
    */
   public Object parse(int valueType, String txtValue, String sqlType, int lengthp, int scale) throws IllegalArgumentException;

   /**
    * Sets the text representation
    *
    * @param txtValue the text value
    */
   public void _setText(String txtValue, int caretPosition);
   /**
    * Reads back the text representation that _setText sets; the caret position passed there is not
    * part of this result.
    */
   public String getText();
}
