package com.syrorio.shr.page;

import com.syrorio.rt.event.AgiBindable;
import com.syrorio.rt.event.AgiValidationFailureListener;
import com.syrorio.rt.util.AgConvert;
import com.syrorio.rt.util.AgFormat;
import com.syrorio.rt.util.AgParse;
import com.syrorio.rt.util.AgiValueHelperCallback;
import com.syrorio.rt.util.AgoApiException;
import com.syrorio.rt.util.AgoValueHelper;
import com.syrorio.rt.util.Misc;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

public class AgpTextField extends AgpControlBase implements AgiValueHelperCallback, AgiBindable
{
	static final long serialVersionUID = 422584855946896784L;

	// Internal representation of HTML element value
	private transient String m_text;

	private transient boolean m_emptyStringIsNull;

	// Helper object handling the typed value and its validation
	private transient AgoValueHelper m_helper;

	// Last value reported through a "VALUE" property change event
	protected Object m_lastValue;

	/**
	 * Constructs the text field with empty text.
	 */
	public AgpTextField()
	{
		// The helper holds the typed value behind the "VALUE" property and starts with the 'S'
		// datatype.
		m_helper = new AgoValueHelper(this, 'S', "VALUE"); // default to 'string' data type

		setTagName("INPUT");	// "TAGNAME"'s Default
		setType("TEXT");		// "TYPE"'s Default
		setSize(20);
	}

	/**
	 * Returns the typed value, or null for an empty string when empty strings are treated as null.
	 * @return the value
	 */
	private Object _getValue()
	{
		Object value = m_helper._getValue();
		// Only an exact "" becomes null, and only when empty-string-is-null is on.
		if ("".equals(value) && m_emptyStringIsNull)
			return null;
		return value;
	}

	//-----------------------------------------------------------------------------------
	/**
	 * Sets the text of the field.
	 *
	 * @param text The text to set.
	 * @param changeSource The source that caused the change; -1 suppresses the property change event.
	 */
	public void _setText(String text, int changeSource)
	{
		// A change source of -1 means no property change event is fired.
		_setText(text, changeSource == -1);
	}

	private void _setText(String text, boolean suppressPropertyChangeEvent)
	{
		// Null text is stored as "", so m_text and "VALUE" never hold null after this point.
		if (text == null)
			text = "";
		String curr_text = getText();

		// Unchanged text skips the property write, the event and the script invalidation.
		if (!Misc.equals(curr_text, text)) {

			m_text = text;

			setStringProperty("VALUE", m_text);

			if (!suppressPropertyChangeEvent)
				firePropertyChange(getObjectValue());

			invalidateScript();
		}
	}

	private void _setValue(Object value)
	{
		m_helper._setValue(value, 2);
	}

	//-----------------------------------------------------------------------------------
	/**
	 * Does nothing.
	 */
	public void acceptValues()
	{
	}

	/**
	 * Adds a listener class which implements the AgiValidationFailureListener interface so that class gets called when a data validation failure occurs.
	 */
	public void addValidationFailureListener(AgiValidationFailureListener vfl)
	{
		m_helper.addValidationFailureListener(vfl);
	}

	//-----------------------------------------------------------------------------------
	/**
	 * Fires property change event to inform when 'Value' property changes.
	 * @param newvalue the new 'Value' property value
	 */
	private void firePropertyChange(Object newvalue)
	{
		// Fires only when the typed value differs from the last one reported, so repeated equal
		// values produce a single event.
		if (!Misc.equals(newvalue, m_lastValue)) {
			Object lastValue = m_lastValue;
			// m_lastValue is updated before firing, so a listener that reads it sees the new
			// value.
			m_lastValue = newvalue;
			firePropertyChangeEvent("VALUE", lastValue, newvalue);
		}
	}

	//-----------------------------------------------------------------------------------
	/**
	 * Formats an Object value using the passed-in display pattern and styles, with the page's locale and time zone.
	 * @param ob The Object to format
	 * @param pattern The pattern to apply when formatting
	 * @param style1 The first display style
	 * @param style2 The second display style
	 * @return The presentation string for this field's value
	 */
	public String format(Object ob, String pattern, int style1, int style2)
	{
		AgpPage page = getPage();
		// Formatting depends on the page's locale and time zone, so the field must belong to a
		// page.
		return AgFormat.format(ob, pattern, style1, style2, page.getLocale(), page.getTimeZoneID());
	}

	public void generateRepaintScript(String namespace, Writer writer, String objectref) throws IOException
	{
		String value = getValue();
		if (value != null)
			generateAssignment(writer, objectref, "value", value);
	}

	/**
	 * Returns the value of this field as a java.math.BigDecimal.
	 * @return Java BigDecimal object corresponding to this field's value
	 * @exception com.syrorio.rt.util.AgoApiException if this value is not a BigDecimal field.
	 */
	public BigDecimal getBigDecimalValue() throws AgoApiException
	{
		// The null check comes first, so a null value returns null even when the datatype is not
		// 'N'.
		if (_getValue() == null)
			return null;
		if (this.getDatatype() != 'N')
			throw new AgoApiException(null, PageRsrc.getIC(), 3, "getBigDecimalValue", "BigDecimal");
		Object n = getObjectValue();
		if (n instanceof Number)
			return AgConvert.toBigDecimal(n);
		throw new IllegalArgumentException(PageRsrc.getIC().buildMessage(4, "BigDecimal", null));
	}

	public char getDatatype()
	{
		return m_helper.getDatatype();
	}

	/**
	 * Returns the value of this field as a java.sql.Date.
	 * @return Java SQL Date object corresponding to this field's value
	 */
	public java.sql.Date getDateValue()
	{
		// A cast, not a conversion: a typed value of any other class throws ClassCastException,
		// and null returns null.
		return (java.sql.Date)getObjectValue();
	}

	/**
	 * Gets the display pattern for numeric or date objects.
	 */
	public String getDisplayPattern()
	{
		return m_helper.getDisplayPattern();
	}

	/**
	 * Gets the display style for number or date types.
	 */
	public int getDisplayStyle()
	{
		return m_helper.getDisplayStyle();
	}

	/**
	 * Returns the value of this field as a Double.
	 * @return Java Double object corresponding to this field's value
	 * @exception com.syrorio.rt.util.AgoApiException if this value is not a Double field.
	 */
	public java.lang.Double getDoubleValue() throws AgoApiException
	{
		if (_getValue() == null)
			return null;
		if (this.getDatatype() != 'd')
			throw new AgoApiException(null, PageRsrc.getIC(), 3, "getDoubleValue", "Double");
		Object n = _getValue();
		if (n instanceof Number)	// a Number object could be a Double, Integer or else
			return AgConvert.toDouble(n);	// return a Double object
		throw new IllegalArgumentException(PageRsrc.getIC().buildMessage(4, "Double", null));
	}

	public boolean getEmptyStringIsNull()
	{
		return m_emptyStringIsNull;
	}

	/**
	 * Returns the value of this field as an Integer.
	 * @return Java Integer object corresponding to this field's value
	 * @exception com.syrorio.rt.util.AgoApiException if this value is not an Integer field.
	 */
	public java.lang.Integer getIntegerValue() throws AgoApiException
	{
		if (_getValue() == null)
			return null;
		if (this.getDatatype() != 'l')
			throw new AgoApiException(null, PageRsrc.getIC(), 3, "getIntegerValue", "Integer");
		Object n = _getValue();
		if (n instanceof Number)	// a Number object could be a Double, Integer or else
			return AgConvert.toInteger(n);	// return an Integer object
		throw new IllegalArgumentException(PageRsrc.getIC().buildMessage(4, "Integer", null));	// a non-Number cannot be converted into integer
	}

	/**
	 * Gets the maximum length of the input text.
	 */
	public int getMaxLength()
	{
		return getIntProperty("MAXLENGTH");
	}

	/**
	 * Returns the current value of the field as an Object based on the field's data type.
	 * @return Java Object corresponding to this field's value
	 */
	public Object getObjectValue()
	{
		return _getValue();
	}

	public String getPrefix()
	{
		return "Field";
	}

	/**
	 * Gets the field size.
	 */
	public int getSize()
	{
		return getIntProperty("SIZE");
	}

	public boolean getSubmitOnChange()
	{
		return getBoolProperty("$SUBMITONCHANGE");
	}

	/**
	 * Gets the text.
	 */
	public String getText()
	{
		return m_text;
	}

	/**
	 * Returns the value of this field as a java.sql.Time.
	 * @return Java SQL Time object corresponding to this field's value
	 */
	public java.sql.Time getTimeValue()
	{
		return (java.sql.Time)getObjectValue();
	}

	/**
	 * Returns the value of this field as a java.sql.Timestamp.
	 * @return Java SQL Timestamp object corresponding to this field's value
	 */
	public java.sql.Timestamp getTimestampValue()
	{
		return (java.sql.Timestamp)getObjectValue();
	}

	/**
	 * Gets field type ("TEXT", "PASSWORD", "HIDDEN").
	 */
	public String getType()
	{
		return getStringProperty("TYPE");
	}

	/**
	 * Gets the value.
	 */
	public String getValue()
	{
		// Returns the raw text, not the typed value; "" is reported as null when
		// empty-string-is-null is on.
		if ("".equals(m_text) && m_emptyStringIsNull)
			return null;
		return m_text;
	}

	public AgiPageSubmitProcessor notifyPostValue(String full_fieldname, String value)
	{
		if (full_fieldname != null) {

			// A posted value equal to the current text is ignored, so an unchanged field fires no
			// events on submit.
			if (Misc.equals(value,m_text))
				return null;

			// The comparison above uses the raw posted value, so the empty-to-null mapping applies
			// only to changed values.
			if (m_emptyStringIsNull && Misc.emptyString(value))
				setValue(null);
			else
				setValue(value);
		}
		return null;
	}

	//-----------------------------------------------------------------------------------
	/**
	 * Parse a string and return the corresponding data type as an Object, or if parsing fails, throw the appropriate exception.
	 * @param datatype The data type to which the returned Object should belong
	 * @param parseStr The string to be parsed
	 * @param pattern The pattern to apply for numeric or date types.
	 * @param style1 The first display style
	 * @param style2 The second display style
	 * @return The Object corresponding to parseStr
	 * @exception IllegalArgumentException if parseStr cannot be parsed.
	 */
	public Object parse(int datatype, String parseStr, String pattern, int style1, int style2) throws IllegalArgumentException
	{
		AgpPage page = getPage();
		return AgParse.parse(datatype, parseStr, pattern, style1, style2, page.getLocale(), page.getTimeZoneID());
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		super.readExternal(in);
		m_text = this.getStringProperty("VALUE");
		if (m_text == null)
			m_text = "";
	}

	/**
	 * Removes (unregisters) a previously registered data validation failure listener for this value in the field.
	 */
	public void removeValidationFailureListener(AgiValidationFailureListener vfl)
	{
		m_helper.removeValidationFailureListener(vfl);
	}

	/**
	 * Sets the value of this field as a java.math.BigDecimal.
	 */
	public void setBigDecimalValue(BigDecimal value)
	{
		setObjectValue(value);
	}

	/**
	 * Sets the data type for the field to the passed-in data type.
	 *
	 * @param datatype The data type for the field
	 */
	public void setDatatype(char datatype)
	{
		m_helper.setDatatype(datatype);
	}

	/**
	 * Sets the value of this field as a java.sql.Date.
	 */
	public void setDateValue(java.sql.Date value)
	{
		setObjectValue(value);
	}

	/**
	 * Sets the display pattern for numeric or date objects.
	 *
	 * @param pattern The pattern to apply for numeric or date types.  Used when formatting values for display.
	 */
	public void setDisplayPattern(String pattern)
	{
		m_helper.setDisplayPattern(pattern);
	}

	/**
	 * Sets the display style for numeric or date types.
	 *
	 * @param style The display style for number or date types.
	 */
	public void setDisplayStyle(int style)
	{
		m_helper.setDisplayStyle(style);
	}

	/**
	 * Sets the value of this field as a Double.
	 */
	public void setDoubleValue(java.lang.Double value)
	{
		setObjectValue(value);
	}

	/**
	 * Controls whether an empty string is considered to be a null value.
	 *
	 * @param b Whether an empty string should be treated as a null value.
	 */
	public void setEmptyStringIsNull(boolean b)
	{
		m_emptyStringIsNull = b;
	}

	/**
	 * Sets the value of this field as an Integer.
	 */
	public void setIntegerValue(java.lang.Integer value)
	{
		setObjectValue(value);
	}

	/**
	 * Sets the maximum length of the input text.
	 */
	public void setMaxLength(int maxlength)
	{
		setIntProperty("MAXLENGTH", maxlength);
		invalidateHTML();
	}

	public void setObjectValue(Object value)
	{
		// Strings go through the text path and the helper then accepts the text; any other object
		// is handed to the helper directly.
		if (value instanceof String)
			setText((String)value);
		else
			_setValue(value);
	}

	/**
	 * Sets the field size.
	 */
	public void setSize(int size)
	{
		setIntProperty("SIZE", size);
		invalidateHTML();
	}

	public void setSubmitOnChange(boolean submit_on_change)
	{
		setBoolProperty("$SUBMITONCHANGE", submit_on_change);
		// Submitting on change submits the page's first form; turning it off removes the onchange
		// property.
		if (submit_on_change)
			setProperty("onchange", "document.forms[0].submit()");
		else
			removeProperty("onchange");
	}

	/**
	 * Sets the text.
	 */
	public void setText(String text)
	{
		_setText(text, false);
		// Order matters: the text is stored first so the helper accepts the new text rather than
		// the old.
		m_helper.acceptText();
	}

	/**
	 * Sets the value of this field as a java.sql.Time.
	 */
	public void setTimeValue(java.sql.Time value)
	{
		setObjectValue(value);
	}

	/**
	 * Sets the value of this field as a java.sql.Timestamp.
	 */
	public void setTimestampValue(java.sql.Timestamp value)
	{
		setObjectValue(value);
	}

	/**
	 * Sets field type ("TEXT", "PASSWORD", "HIDDEN").
	 */
	public void setType(String type)
	{
		// A null type is ignored without invalidating the HTML.
		if (type == null)
			return;
		// Only PASSWORD, TEXT and HIDDEN are accepted, in any case; any other type is ignored, but
		// the HTML is still invalidated.
		if (type.equalsIgnoreCase("PASSWORD") || type.equalsIgnoreCase("TEXT") || type.equalsIgnoreCase("HIDDEN")) {
			setProperty("TYPE", type);
		}
		invalidateHTML();
	}

	/**
	 * Sets the value.
	 */
	public void setValue(String value)
	{
		this.setText(value);
	}

	public void updateProperties(String namespace)
	{
		super.updateProperties(namespace);
		// "" default when no value property is set
		if (getProperty("VALUE") == null)
			setProperty("VALUE", "");
	}

	public String validateValue(String propertyname, Object value)
	{
		return m_helper.validateValue(propertyname, value);
	}

}
