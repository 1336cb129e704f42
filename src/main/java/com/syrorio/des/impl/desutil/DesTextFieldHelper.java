/*
 * Converts between datatype codes and display formats and prepares the pattern metadata of an edit
 * field. getDisplayFormat uses an explicit pattern when there is one and otherwise a style-derived
 * string. getPatternAndStyle goes the other way, splitting a display format into either a style or
 * a pattern. setupPatternProperty either hides a control's pattern child or swaps its List child
 * for pattern metadata chosen by the value-type code from getValueType.
 */
package com.syrorio.des.impl.desutil;

import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.rtsutil.DesMisc;

public class DesTextFieldHelper {
	
   /*
	* Returns a default display format based on datatype
	*/
	public static String getDefaultDisplayFormat(int datatype) {
		// Codes 4, 1 and any other code without a case get an empty format.
		switch (datatype) {
			case 2:
				return "######";
				
			case 5:
				return "__Ag__ShortStyle";

			case 6:
			case 7:
				return "__Ag__Short4Style";

			case 3:
			case 8:
				return "#####0.##";

			default:
				return "";
		}
	}
	
	// Uses the style name when no explicit pattern is given
	public static String getDisplayFormat(String pattern, Integer style, int datatype) {
		// A non-empty pattern always wins. The style is tried only when the pattern is empty and a
		// style is given, and if the style maps to null the empty pattern is returned unchanged.
		if (StringMisc.isEmpty(pattern) && style!=null) {
			String str = getStringFromStyle(style, datatype);
			if (str!=null) {
				return str;
			}
		}
		return pattern;
	}

	private static String getStringFromStyle(Integer style, int datatype) {	

		// Codes 2, 3 and 8 are read as number styles and 5, 6 and 7 as date styles; any other code
		// returns null, so getDisplayFormat falls back to the pattern.
		switch (datatype) {
			case 2:
			case 3:
			case 8:
				return DesMisc.getStringFromNumberStyle(style);
				
			case 5:
			case 6:
			case 7:
				return DesMisc.getStringFromDateStyle(style);				
		}
		
		return null;
	}


	
	/**
	 * Derive Pattern and Style Values from Display Format
	 */
	 public static Object[] getPatternAndStyle(String displayFormat) {
		// Exactly one element carries the information: a recognised style string gives {"",
		// style}, and anything else gives {displayFormat, Misc.MINUS_ONE}.
		Integer style = DesMisc.getStyleFromString(displayFormat);
		
		if (style!=null) {
			Object[] ret = { "", style };
			return ret;
		} else {
			Object[] ret = { displayFormat, Misc.MINUS_ONE };
			return ret;
		}
	}

	// Maps a datatype to its value type code
	public static char getValueType(int datatype) {
  	    // Code 4 and every unlisted code map to 'S'.
  	    switch (datatype) {
		      case 2:
			      return 'i';
			      
		      case 3:
			      return 'd';
			      
		      case 8:
			      return 'N';
			      
		      case 6:
			      return 'D';
			      
		      case 7:
			      return 'T';
			      
		      case 5:
			      return 't';
			      
		      case 4:
		      default:
		        return 'S';
  	    }
		
	}



	public static void setupPatternProperty(MetaData visControl, int patternid, int editfield_type) throws AgoException {
	
		// Finds the child whose Id equals patternid; if there is none, the method does nothing.
		MetaData pattern = visControl.findChild(null, "Id", Misc.getInteger(patternid));
		if (pattern!=null) {
			// Edit field types 4 and 1 only hide the pattern child and leave its content as it is.
			if (editfield_type == 4 || editfield_type == 1) {
				pattern.setValue("Visibility", false);	
			} else {
				pattern.setValue("Visibility", true);									

				// An existing List child is removed before the new metadata is added, so calling
				// this again replaces the list rather than adding a second one.
				MetaData list = pattern.findChild("List", null, null);
			
				if (list!=null) {
					list.remove();
				}
				
				try {
					// The edit field type goes through getValueType, so it is read with the same
					// codes as a datatype. Any exception raised while loading or cloning is
					// rethrown as an AgoException.
					MetaData patternMeta = (MetaData)PatternMeta.getPatternMeta(getValueType(editfield_type)).clone();
					if (patternMeta!=null) {
						pattern.addChild(patternMeta);
					}
				} 
				catch (Exception ex) {
					throw new AgoException (ex, "Error loading pattern information.");
				}
			}
		}
	}



}
