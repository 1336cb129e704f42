package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.StringMisc;

import java.lang.reflect.Field;

/**
 * An object that represents an enterprise bean field.
 *
 */
public class EJBField extends EJBBase implements Cloneable {

	/**
	 * Holds a copy of a reflected field's data: the declaring class by name, the modifiers, the
	 * name and the type.
	 */
	private String  m_declaringClassName;
	private String  m_name;
	private EJBClass m_type;
	private int     m_modifiers;

	/**
	 * EJBField constructor.
	 *
	 * @param cache EJBClassCache
	 * @param declaringClassName String
	 * @param modifiers int
	 * @param type Class
	 * @param fieldName String
	 */
	/* package */ EJBField(
		EJBClassCache	cache, 
		String			declaringClassName, 
		int				modifiers,
		Class			type,
		String			fieldName) {

		super(cache, null);

		m_declaringClassName	= declaringClassName;
		m_name					= fieldName;
		// The type is passed through cache.addClass, and the EJBClass it returns is what
		// getTypeClass and getTypeName use.
		m_type					= cache.addClass(type);
		m_modifiers				= modifiers;
	}


	/**
	 * EJBField constructor.
	 *
	 * @param cache EJBClassCache
	 * @param field Field
	 */
	/* package */ EJBField(
		EJBClassCache	cache,
		Field         	field) {

		// Copies the declaring class name, modifiers, type and name out of the Field; the Field
		// itself is not kept.
		this(cache, field.getDeclaringClass().getName(), field.getModifiers(), field.getType(), field.getName());
	}


	/**
	 * Compares this EJBField with the specified passed in EJBField for equality
	 * Returns true if the EJBFields are equal to each other, otherwise returns false
	 *
	 * @param fieldObj Object
	 * @return boolean
 	 */
	public boolean equals(Object fieldObj) {

		// See if the object is an instance of EJBField
		if (!(fieldObj instanceof EJBField))
			return false;

		// The declaring class is not compared. Two fields with equal modifiers, name and type name
		// count as equal even when they come from different classes.
		EJBField field = (EJBField) fieldObj;

		// Compare the modifiers
		if (field.getModifiers() != getModifiers())
			return false;

		// Compare the field names
		if (!field.getName().equals(getName()))
			return false;

		// Compare the type names
		if (!field.getTypeName().equals(getTypeName()))
			return false;

		return true;
	}


	/**
	 * Return a the declaring class of the field.
	 *
	 * @return EJBClass
	 */
	public EJBClass getDeclaringClass() {
		return m_cache.getClass(getDeclaringClassName());
	}


	/**
	 * Return a declaring class name of the field.
	 *
	 * @return String
	 */
	public String getDeclaringClassName() {
		return m_declaringClassName;
	}


	/**
	 * Return the modifiers for this field.
	 *
	 * @return int
	 */
	public int getModifiers() {
		return m_modifiers;
	}


	/**
	 * Return the field name.
	 *
	 * @return String
	 */
	public String getName() {
		return m_name;
	}


	/**
	 * Return the field type (an EJBClass).
	 *
	 * @return EJBClass
	 */
	public EJBClass getTypeClass() {
		return m_type;
	}


	/**
	 * Return the field type name.
	 *
	 * @return String
	 */
	public String getTypeName() {
		return m_type.getName();
	}


	/**
	 * Print the node.
	 *
	 * @param indent int
	 */
	public void print(int indent) {
		System.out.println(Misc.getIndent(indent) + this.toString());
	}


	/**
	 * Return the attribute as a field.
	 *
	 * @return Field
	 */
	/* package */ Field toField() {

		// The declaring class is found in the cache by name, and that class is then asked for the
		// field matching this one.
		EJBClass cl = getDeclaringClass();
		return cl.findField(this);
	}


	/**
	 * Return a string representation of the field.
	 *
	 * @return String
	 */
	public String toString() {

		// Build the field declaration.
		StringBuffer buf = new StringBuffer(40);

		// Add the modifiers, if any.
		String av = EJBClass.modifiersToVisibility(getModifiers());
		// A space is added only when there is visibility text. For example, "private" on an int
		// field named count gives "private int count", otherwise "int count".
		if (StringMisc.isEmpty(av) == false) {
			buf.append(av);
			buf.append(' ');
		}

		// Add the type and name.
		buf.append(getTypeName());
		buf.append(' ');
		buf.append(getName());

		return buf.toString();
	}
} //endcls EJBField
