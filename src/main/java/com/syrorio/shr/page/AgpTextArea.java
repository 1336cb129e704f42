/*
 * Models an HTML TEXTAREA whose content is kept three ways: m_value (may be null), m_text (set to
 * "" in place of null) and the "$VALUE" string property, which readExternal reads back.
 * generateHTML lets the base class write the opening tag, then writes the escaped value and the
 * closing tag. Posted form data arrives through notifyPostValue and, like setText, goes through
 * setValue, which fires the "VALUE" change event and invalidates the script.
 */
package com.syrorio.shr.page;

import com.syrorio.rt.util.Misc;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.PrintWriter;
import java.io.Writer;

import javax.servlet.ServletException;

public class AgpTextArea extends AgpControlBase
{
	static final long serialVersionUID = -5926584758822272572L;

	// Internal representation of HTML element value
	private transient String m_text;
	private transient String m_value;
	private transient boolean m_emptyStringIsNull;

	public AgpTextArea()
	{
		setRowCount(10);
		setColumnCount(40);
		setTagName("TEXTAREA");
	}

	public void generateHTML(String namespace, PrintWriter writer) throws IOException, ServletException
	{
		if (!getEnableHTMLGeneration())
			return;

		super.generateHTML(namespace, writer);

		// A null value yields an empty element, but the closing tag is still written.
		String value = getValue();
		if (value != null)
			AgpTag.escapeHTML(writer, value);
		writer.println("</TEXTAREA>");
	}

	public void generateRepaintScript(String namespace, Writer writer, String objectref) throws IOException
	{
		String value = getValue();
		if (value != null)
			generateAssignment(writer, objectref, "value", value);
	}

	public int getColumnCount()
	{
		return getIntProperty("COLS");
	}

	public boolean getEmptyStringIsNull()
	{
		return m_emptyStringIsNull;
	}

	public String getPrefix()
	{
		return "TextArea";
	}

	public int getRowCount()
	{
		return getIntProperty("ROWS");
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
	 * Gets the value.
	 */
	public String getValue()
	{
		return m_value;
	}

	public AgiPageSubmitProcessor notifyPostValue(String name, String value)
	{
		if (name != null)
		{
			// With the empty-is-null option on, a post that Misc.emptyString reports as empty is
			// stored as null.
			if (m_emptyStringIsNull && Misc.emptyString(value))
				setValue(null);
			else
				setValue(value);
		}
		return null;
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		super.readExternal(in);

		// Both the value and the text are restored from "$VALUE".
		m_value = getStringProperty("$VALUE");
		m_text = m_value;
		if (m_text == null)
			m_text = "";
	}

	public void setColumnCount(int columncount)
	{
		setIntProperty("COLS", columncount);
		invalidateHTML();
	}

	public void setEmptyStringIsNull(boolean b)
	{
		m_emptyStringIsNull = b;
	}

	public void setRowCount(int rowcount)
	{
		setIntProperty("ROWS", rowcount);
		invalidateHTML();
	}

	public void setSubmitOnChange(boolean submit_on_change)
	{
		setBoolProperty("$SUBMITONCHANGE", submit_on_change);
		// Turning the option on adds an onchange handler that submits the page's first form;
		// turning it off removes the handler.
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
		setValue(text);
	}

	/**
	 * Sets the value.
	 */
	public void setValue(String value)
	{
		// Retrieves the old value
		String oldvalue = getValue();

		// Nothing changes unless the new value differs from both the current text and the current
		// value; for example, with text "a", setValue("a") fires no event.
		if (!Misc.equals(m_text,value) && !Misc.equals(value, oldvalue)) {

			m_value = value;
			m_text = value != null ? value : "";
			setStringProperty("$VALUE", m_text);
			firePropertyChangeEvent("VALUE", oldvalue, value );
			invalidateScript();
		}
	}

}
