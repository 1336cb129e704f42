package com.syrorio.rt.util;

import com.syrorio.rt.event.AgiValidationFailureListener;
import com.syrorio.rt.event.AgoPropertyChangeEvent;

import java.io.Serializable;
import java.util.Vector;

/**
 * Value helper that parses and formats the text of a field
 * according to its datatype.
 */
public class AgoValueHelper
	implements Serializable
{
	private Vector m_vfListeners;
	
	// serializable data items
	private AgiValueHelperCallback m_field;
	private String m_propname;
	private String m_pattern;
	private int m_style;

	private char m_datatype;

	// non serializable data items
	private transient Object m_value;
	private transient String m_valueString;
	private transient boolean m_valueParsed;

	public AgoValueHelper(AgiValueHelperCallback field, char datatype, String propname)
	{
		// serializable data items
		m_field = field;
		m_datatype = datatype;
		m_propname = propname;

		// non serializable data items
		m_valueParsed = false;
	}

	/**
	 * callback internal getValue
	 */
	public Object _getValue()
	{
		// string mode returns the raw text
		if(m_datatype == 'S')
			return m_field.getText();

		String text = m_field.getText().trim(), valueString;
		Object value;
		
		if(text.equals(m_valueString))
			return m_value;

		try
		{
			value = m_field.parse(m_datatype, text, m_pattern, m_style, m_style);
			valueString = m_field.format(value, m_pattern, m_style, m_style);

			if(!Misc.equals(text, valueString))
				value = m_field.parse(m_datatype, valueString, m_pattern, m_style, m_style);
		}
		catch(IllegalArgumentException ex)
		{
			value = null;
		}

		return value;
	}

	/**
	 * callback internal setValue
	 */
	public void _setValue(Object value, int changeSource)
	{
		// nothing to do in string mode
		if(m_datatype == 'S')
			return;

		String valueString = m_field.format(value, m_pattern, m_style, m_style), text;

		text = m_field.getText().trim();
		if(!Misc.equals(valueString, text))
		{
			if(Misc.equals(value, m_value))
				changeSource = -1;

			m_value = value;
			m_valueString = valueString;
			m_valueParsed = true;
			m_field._setText(m_valueString, changeSource);
		}
	}

	/**
	 * accept the value 
	 * must parse first and then format it
	 */
	public void acceptText()
	{
		// string mode text is always accepted
		if(m_datatype == 'S')
		{
			m_valueParsed = true;
			return;
		}

		String text = m_field.getText().trim();

		try
		{
			if(!text.equals(m_valueString))
			{
				m_value = m_field.parse(m_datatype, text, m_pattern, m_style, m_style);
				m_valueString = m_field.format(m_value, m_pattern, m_style, m_style);

				if(!Misc.equals(text, m_valueString))
				{
					// to keep data sets consistent, need to parse what we tell people
					m_value = m_field.parse(m_datatype, m_valueString, m_pattern, m_style, m_style);
					m_field._setText(m_valueString, -1);
				}

				m_valueParsed = true;
			}
			else if("".equals(m_valueString))
				m_valueParsed = true;
		}
		catch(IllegalArgumentException ex)
		{
			m_value = null;
			m_valueString = text;
			m_valueParsed = false;

			Object correctedValue = fireValidationFailure(m_valueString);
			if(correctedValue != null)
			{
				m_field._setText(correctedValue.toString(), -1);
				m_valueParsed = true;
			}
		}
	}
	
	public void addValidationFailureListener(AgiValidationFailureListener vfl)
	{
		if(m_vfListeners == null)
			m_vfListeners = new Vector();

		if(!m_vfListeners.contains(vfl))
			m_vfListeners.addElement(vfl);
	}
	
	private Object fireValidationFailure(Object failedValue)
	{
		Object correctedValue = null;

		if(m_vfListeners != null)
		{
			AgoPropertyChangeEvent pce = new AgoPropertyChangeEvent(m_field, m_propname, null, failedValue, 1);
			int i, count = m_vfListeners.size();

			for(i = 0; i < count; ++i)
			{
				AgiValidationFailureListener vfl = (AgiValidationFailureListener)m_vfListeners.elementAt(i);
			
				vfl.internalValidationFailed(pce);

				// stop at the first listener that supplies a corrected value
				correctedValue = pce.getCorrectedValue();
				if(correctedValue != null)
					break;
			}
		}

		return correctedValue;
	}

	public char getDatatype()
	{
		return m_datatype;
	}

	/**
	 * Return the pattern for the value.
	 */
	public String getDisplayPattern()
	{
		return m_pattern;
	}

	/**
	 * Return the style for the value.
	 */
	public int getDisplayStyle()
	{
		return m_style;
	}

	/** 
	 * Return the text value
	 */
	public String getValueString()
	{
		return m_valueString;
	}

	public void removeValidationFailureListener(AgiValidationFailureListener vfl)
	{
		if(m_vfListeners != null)
			m_vfListeners.removeElement(vfl);
	}

	public void setDatatype(char datatype)
	{
		m_datatype = datatype;

		// invalidate the saved value!
		m_valueString = "";
		m_value = null;
		m_valueParsed = false;
		acceptText();
	}

	/**
	 * Set the pattern.
	 */
	public void setDisplayPattern(String pattern)
	{
		m_pattern = pattern;
	}

	/**
	 * Set the style.
	 */
	public void setDisplayStyle(int style)
	{
		m_style = style;
	}

	/**
	 * Validate the text for the given property; returns an error
	 * message, or null if the text is valid.
	 */
	public String validateValue(String propertyname, Object value)
	{
		if(propertyname == null || propertyname.equalsIgnoreCase(m_propname))
		{
			acceptText();
			if(!m_valueParsed)
				return UtilStrings.getIC().buildMessage(58, m_valueString, null);
		}
		return null;
	}
}
