package com.syrorio.rt.event;

import com.syrorio.rt.util.AgConvert;
import com.syrorio.rt.util.AgiGetValue;
import com.syrorio.rt.util.AgiRowCursor;
import com.syrorio.rt.util.AgiRowSetManager;
import com.syrorio.rt.util.AgoRowCursor;
import com.syrorio.rt.util.DataCursor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Binds the controls of a page to its data, as the page's generated code declares: a control
 * property shows a column of a row cursor (and a user change is written back), another
 * control's value, or an expression that the owner evaluates (AgiGetValue.ag_getValue). It
 * re-evaluates expressions when the data or controls they depend on change, re-queries
 * link-bound data when the master row changes, and runs the validation expressions of
 * controls.
 */
public class AgoBindingManager implements AgiRowCursorListener, AgiRowSetListener, PropertyChangeListener
{
	/** The column id of a dependency on the row count of a data object. */
	public static final int EXPRESSION_COUNT_STAR = -999997;

	private AgiBindingManagerOwner m_owner;
	private ArrayList m_bindings = new ArrayList();
	private ArrayList m_validations = new ArrayList();
	private ArrayList m_links = new ArrayList();
	private ArrayList m_dependencies = new ArrayList();
	private HashSet m_watched = new HashSet();
	private boolean m_ignoreEvents;
	private boolean m_pushing;
	private Object m_lastValidationValue;
	private Object m_newValidationValue;

	/** One bound control property and where its value comes from. */
	private static class Binding
	{
		Object control;
		String property;
		String getter;
		String setter;
		AgiRowCursor data;
		int column = -1;
		Object sourceControl;
		String sourceValue;
		int expression = Integer.MIN_VALUE;
	}

	public AgoBindingManager(AgiBindingManagerOwner owner)
	{
		m_owner = owner;
	}

	// Declarations made by generated code

	/** Binds a control property to a column of a row cursor. */
	public void bind(Object control, String property, String getter, String setter, AgiRowCursor data, Integer column)
	{
		Binding b = binding(control, property, getter, setter);
		b.data = data;
		b.column = column.intValue();
		watch(data);
		watch(control);
	}

	/** Binds a control property to a value of another control. */
	public void bind(Object control, String property, String getter, String setter, Object sourceControl, String sourceValue)
	{
		Binding b = binding(control, property, getter, setter);
		b.sourceControl = sourceControl;
		b.sourceValue = sourceValue;
		watch(sourceControl);
	}

	/** Binds a control property to an expression of the owner. */
	public void bindToExp(Object control, String property, String getter, String setter, int expression)
	{
		binding(control, property, getter, setter).expression = expression;
	}

	/**
	 * The expression depends on a column (or, with EXPRESSION_COUNT_STAR, the row count) of the
	 * data, inside an aggregate or not; it is evaluated on that data's cursor.
	 */
	public void addExpDataDependency(int expression, AgiRowCursor data, int column, boolean inAggregate)
	{
		m_dependencies.add(new Object[] { Integer.valueOf(expression), data });
		watch(data);
	}

	/** The expression depends on a control's value. */
	public void addExpDependency(int expression, Object control)
	{
		m_dependencies.add(new Object[] { Integer.valueOf(expression), control });
		watch(control);
	}

	/**
	 * Re-queries the control's rows with the link clause whenever one of the masters (row
	 * cursors) moves; {0}, {1}... in the clause stand for the masters' current rows' first columns.
	 */
	public void linkBind(Object control, String clause, Object[] masters)
	{
		m_links.add(new Object[] { control, clause, masters == null ? new Object[0] : masters });
		for (int i = 0; masters != null && i < masters.length; i++)
			watch(masters[i]);
	}

	public boolean isLinkBound(Object control)
	{
		for (int i = 0; i < m_links.size(); i++)
			if (((Object[]) m_links.get(i))[0] == control)
				return true;
		return false;
	}

	/** A validation expression for a control property, with its failure message. */
	public void addValidation(Object control, String property, int expression, String message)
	{
		m_validations.add(new Object[] { control, property, Integer.valueOf(expression), message });
	}

	/** Validates the control whenever the user changes it. */
	public void addValidationEvent(Object control, String property)
	{
		watch(control);
	}

	public void addValidationEvent(Object control)
	{
		watch(control);
	}

	// Values for validation expressions

	public Object getLastValidationValue()
	{
		return m_lastValidationValue;
	}

	public Object getNewValidationValue()
	{
		return m_newValidationValue;
	}

	// Runtime

	public void setIgnoreEvents(boolean ignore)
	{
		m_ignoreEvents = ignore;
	}

	/** Shows the current rows of the data in the controls bound to it. */
	public void simulateCursorChanged(AgiRowCursor data)
	{
		pushFrom(data);
	}

	/** Clears the controls bound to data, so a user can enter the values to find. */
	public void beginFind()
	{
		for (int i = 0; i < m_bindings.size(); i++)
		{
			Binding b = (Binding) m_bindings.get(i);
			if (b.data != null)
				setValue(b, null);
		}
	}

	/** True when no control of this owner is bound to the data and a proxy parent exists. */
	public boolean mustProxy(Object data)
	{
		if (m_owner.getProxyParent() == null)
			return false;
		for (int i = 0; i < m_bindings.size(); i++)
			if (((Binding) m_bindings.get(i)).data == data)
				return false;
		return true;
	}

	public void evaluateAllExpressions()
	{
		for (int i = 0; i < m_bindings.size(); i++)
		{
			Binding b = (Binding) m_bindings.get(i);
			if (b.expression != Integer.MIN_VALUE)
				setValue(b, evaluate(b.expression));
			else if (b.sourceControl != null)
				setValue(b, getValue(b.sourceControl, b.sourceValue));
		}
	}

	/**
	 * Runs every validation expression with the control's value as the new validation value and
	 * the bound data's as the last one. The first failure is shown through the owner.
	 */
	public boolean validateAll()
	{
		for (int i = 0; i < m_validations.size(); i++)
			if (!validate((Object[]) m_validations.get(i)))
				return false;
		return true;
	}

	private boolean validate(Object[] v)
	{
		Binding b = find(v[0], (String) v[1]);
		m_newValidationValue = getValue(v[0], (String) v[1]);
		m_lastValidationValue = b != null && b.data != null ? b.data.getProperty(b.column) : null;
		Object ok = evaluate(((Integer) v[2]).intValue());
		if (Boolean.FALSE.equals(AgConvert.toBoolean(ok)))
		{
			m_owner.doValidationFailedUI((String) v[3]);
			return false;
		}
		return true;
	}

	// Events

	public void cursorPreChange(AgoPropertyChangeEvent evt)
	{
	}

	public void cursorChanged(AgoPropertyChangeEvent evt)
	{
		if (!m_ignoreEvents)
			dataChanged(evt.getSource());
	}

	public void rowDataChanged(AgoPropertyChangeEvent evt)
	{
		if (!m_ignoreEvents)
			dataChanged(evt.getSource());
	}

	public void dataReloaded(AgoEvent evt)
	{
		if (!m_ignoreEvents)
			dataChanged(evt.getSource());
	}

	public void rowPreDelete(AgoEvent evt) { }

	public void rowDeleted(AgoEvent evt) { dataReloaded(evt); }

	public void rowPreInsert(AgoEvent evt) { }

	public void rowInserted(AgoEvent evt) { dataReloaded(evt); }

	public void dataReceivedAsync(AgoEvent evt) { }

	/** A control changed: a user change is validated and written to its bound column. */
	public void propertyChange(PropertyChangeEvent evt)
	{
		if (m_ignoreEvents || m_pushing)
			return;
		Object control = evt.getSource();
		boolean byUser = evt instanceof AgoPropertyChangeEvent && ((AgoPropertyChangeEvent) evt).getChangeSource() == 2;
		if (byUser)
		{
			for (int i = 0; i < m_validations.size(); i++)
			{
				Object[] v = (Object[]) m_validations.get(i);
				if (v[0] == control && !validate(v))
					return;
			}
			for (int i = 0; i < m_bindings.size(); i++)
			{
				Binding b = (Binding) m_bindings.get(i);
				if (b.control == control && b.data != null && b.property.equalsIgnoreCase(evt.getPropertyName()))
					b.data.setProperty(b.column, getValue(control, b.property));
			}
		}
		dataChanged(control);
	}

	/** Shows new values of the source in what is bound to it and re-evaluates what depends on it. */
	private void dataChanged(Object source)
	{
		if (source instanceof AgiRowCursor)
			pushFrom((AgiRowCursor) source);
		for (int i = 0; i < m_bindings.size(); i++)
		{
			Binding b = (Binding) m_bindings.get(i);
			if (b.sourceControl == source)
				setValue(b, getValue(source, b.sourceValue));
			else if (b.expression != Integer.MIN_VALUE && dependsOn(b.expression, source))
				setValue(b, evaluate(b.expression));
		}
		for (int i = 0; i < m_links.size(); i++)
		{
			Object[] link = (Object[]) m_links.get(i);
			Object[] masters = (Object[]) link[2];
			for (int j = 0; j < masters.length; j++)
				if (masters[j] == source && link[0] instanceof AgiRowSetManager)
					requery(link);
		}
	}

	private void requery(Object[] link)
	{
		Object[] masters = (Object[]) link[2];
		Object[] args = new Object[masters.length];
		for (int i = 0; i < masters.length; i++)
			args[i] = String.valueOf(masters[i] instanceof AgiRowCursor ? ((AgiRowCursor) masters[i]).getProperty(0) : masters[i]).replace("'", "''");
		try
		{
			((AgiRowSetManager) link[0]).query(fillClause((String) link[1], args));
		}
		catch (Exception e)
		{
			m_owner.doValidationFailedUI(e.getMessage());
		}
	}

	/** Puts the args in place of {0}, {1}... in the clause, leaving the rest of the clause as it is. */
	private static String fillClause(String clause, Object[] args)
	{
		StringBuffer sb = new StringBuffer();
		int i = 0;
		while (i < clause.length())
		{
			int end = clause.indexOf('}', i);
			String key = clause.charAt(i) == '{' && end > i ? clause.substring(i + 1, end) : "";
			if (key.matches("\\d{1,9}") && Integer.parseInt(key) < args.length)
			{
				sb.append(args[Integer.parseInt(key)]);
				i = end + 1;
			}
			else
				sb.append(clause.charAt(i++));
		}
		return sb.toString();
	}

	private boolean dependsOn(int expression, Object source)
	{
		for (int i = 0; i < m_dependencies.size(); i++)
		{
			Object[] d = (Object[]) m_dependencies.get(i);
			if (((Integer) d[0]).intValue() == expression && d[1] == source)
				return true;
		}
		return false;
	}

	private void pushFrom(AgiRowCursor data)
	{
		for (int i = 0; i < m_bindings.size(); i++)
		{
			Binding b = (Binding) m_bindings.get(i);
			if (b.data == data)
				setValue(b, data.getProperty(b.column));
		}
	}

	private Object evaluate(int expression)
	{
		if (!(m_owner instanceof AgiGetValue))
			return null;
		DataCursor cursor = null;
		for (int i = 0; i < m_dependencies.size() && cursor == null; i++)
		{
			Object[] d = (Object[]) m_dependencies.get(i);
			if (((Integer) d[0]).intValue() == expression && d[1] instanceof AgoRowCursor)
				cursor = ((AgoRowCursor) d[1]).getCursor();
		}
		return ((AgiGetValue) m_owner).ag_getValue(cursor, expression, null, null);
	}

	// Helpers

	private Binding binding(Object control, String property, String getter, String setter)
	{
		Binding b = new Binding();
		b.control = control;
		b.property = property;
		b.getter = getter;
		b.setter = setter;
		m_bindings.add(b);
		return b;
	}

	private Binding find(Object control, String property)
	{
		for (int i = 0; i < m_bindings.size(); i++)
		{
			Binding b = (Binding) m_bindings.get(i);
			if (b.control == control && (property == null || property.equalsIgnoreCase(b.property)))
				return b;
		}
		return null;
	}

	/** Listens to a row cursor's moves and row events, or to a control's property changes. */
	private void watch(Object source)
	{
		if (source == null || !m_watched.add(source))
			return;
		if (source instanceof AgiRowCursor)
		{
			((AgiRowCursor) source).addAgiRowCursorListener(this);
			((AgiRowCursor) source).getRowSetEventProducer().addAgiRowSetListener(this);
		}
		else if (source instanceof AgiBindable)
			((AgiBindable) source).addPropertyChangeListener(this);
	}

	/** Calls the binding's setter (or set<Property>) on its control with the value converted. */
	private void setValue(Binding b, Object value)
	{
		String name = b.setter != null ? b.setter : "set" + b.property;
		Method[] methods = b.control.getClass().getMethods();
		for (int i = 0; i < methods.length; i++)
		{
			if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == 1)
			{
				m_pushing = true;
				try
				{
					methods[i].invoke(b.control, new Object[] { AgConvert.toClassInstance(value, methods[i].getParameterTypes()[0]) });
					return;
				}
				catch (Exception e)
				{
					// try the next method of that name
				}
				finally
				{
					m_pushing = false;
				}
			}
		}
	}

	/** A control's value: its getter for the property (or get<Property>), by reflection. */
	private Object getValue(Object control, String property)
	{
		Binding b = find(control, property);
		String name = b != null && b.getter != null ? b.getter : "get" + property;
		try
		{
			return control.getClass().getMethod(name, new Class[0]).invoke(control, new Object[0]);
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
