package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.rt.util.AgConvert;
import com.syrorio.rt.util.Misc;

import org.w3c.dom.Element;

/**
 * An object that represents an invocation property.
 */
public class EJBEnvProperty extends EJBBase implements Cloneable {

	/**
	 * Environment property types.
	 */
	public static final int	ENV_TYPE_INVALID	= -1;
	/**
	 * Codes returned by getType. ENV_TYPE_INVALID (-1) covers both a missing type and an
	 * unrecognized one.
	 */
	public static final int	ENV_TYPE_BOOLEAN	= 0;
	public static final int	ENV_TYPE_STRING		= 1;
	public static final int	ENV_TYPE_INTEGER	= 2;
	public static final int	ENV_TYPE_FLOAT		= 3;
	public static final int	ENV_TYPE_DOUBLE		= 4;
	public static final int	ENV_TYPE_BYTE		= 5;
	public static final int	ENV_TYPE_SHORT		= 6;
	public static final int	ENV_TYPE_LONG		= 7;

/**
 * EJBEnvProperty constructor.
 */
public EJBEnvProperty(Element propElem) {
	// No class cache is passed, so this node is built from its descriptor element alone.
	super(null, propElem);
}


	/**
	 * Return the property name.
	 *
	 * @return String
	 */
	public String getName() {
		return EJBDeploymentDesc.getChildElementText(m_element, "env-entry-name");
	}

	/**
	 * Return the property value type.
	 *
	 * @return int
	 */
	public int getType() {

		String val = getTypeStr();
		if (val == null) {
			return ENV_TYPE_INVALID;
		} /*endif*/

		// Both the short and the fully qualified names are accepted, compared case-sensitively.
		// Anything else, such as "int" or "boolean", maps to ENV_TYPE_INVALID.
		if (val.equals("Boolean") || val.equals("java.lang.Boolean")) {
			return ENV_TYPE_BOOLEAN;
		} /*endif*/

		if (val.equals("String") || val.equals("java.lang.String")) {
			return ENV_TYPE_STRING;
		} /*endif*/

		if (val.equals("Integer") || val.equals("java.lang.Integer")) {
			return ENV_TYPE_INTEGER;
		} /*endif*/

		if (val.equals("Float") || val.equals("java.lang.Float")) {
			return ENV_TYPE_FLOAT;
		} /*endif*/

		if (val.equals("Double") || val.equals("java.lang.Double")) {
			return ENV_TYPE_DOUBLE;
		} /*endif*/

		if (val.equals("Byte") || val.equals("java.lang.Byte")) {
			return ENV_TYPE_BYTE;
		} /*endif*/

		if (val.equals("Short") || val.equals("java.lang.Short")) {
			return ENV_TYPE_SHORT;
		} /*endif*/

		if (val.equals("Long") || val.equals("java.lang.Long")) {
			return ENV_TYPE_LONG;
		} /*endif*/

		return ENV_TYPE_INVALID;
	}

	/**
	 * Return the property type string. This is different than the property type
	 * as reported by {@link #getType()}, in that this method returns the type text
	 * exactly as it is in the deployment descriptor.
	 *
	 * @return String
	 */
	public String getTypeStr() {
		return EJBDeploymentDesc.getChildElementText(m_element, "env-entry-type");
	}

	/**
	 * Return the property value, as an object, of the appropriate type (Integer, Boolean, etc).
	 *
	 * @return Object
	 */
	public Object getValue() throws IllegalArgumentException {

		// Convert the value to the desired type.
		Object value = null;
		// A missing value returns null before the type is checked, so no exception is thrown in
		// that case.
		String val = EJBDeploymentDesc.getChildElementText(m_element, "env-entry-value");
		if (val == null) {
			return null;
		} /*endif*/
		// An invalid type falls to default and leaves value null, which makes getValue throw
		// below.
		switch (getType()) {
		case ENV_TYPE_BOOLEAN:
			value = AgConvert.toBoolean(val);
			break;
		case ENV_TYPE_STRING:
			value = val;
			break;
		case ENV_TYPE_INTEGER:
			value = AgConvert.toInteger(val);
			break;
		case ENV_TYPE_FLOAT:
			value = AgConvert.toFloat(val);
			break;
		case ENV_TYPE_DOUBLE:
			value = AgConvert.toDouble(val);
			break;
		case ENV_TYPE_BYTE:
			value = AgConvert.toByte(val);
			break;
		case ENV_TYPE_SHORT:
			value = AgConvert.toShort(val);
			break;
		case ENV_TYPE_LONG:
			value = AgConvert.toLong(val);
			break;
		default:
			break;
		}

		// Throw an exception if the value is invalid.
		if (value == null) {
			// The message carries the raw value text and the type text. It is printed to standard
			// output and also thrown.
			String msg = EJBIntrospectRSrc.getIC().buildMessage(EJBIntrospectRSrc.ERR_ARG_CONVERT_EXCEPTION, val, getTypeStr());
			System.out.println(msg);
			throw new IllegalArgumentException(msg);
		}
		return value;
	}

	/**
	 * Print the node.
	 *
	 * @param indent int
	 */
	public void print(int indent) {
		System.out.println(Misc.getIndent(indent) + "Property:");
		System.out.println(Misc.getIndent(indent+1) + "Description: " + getDescription());
		System.out.println(Misc.getIndent(indent+1) + "Name: " + getName());
		System.out.println(Misc.getIndent(indent+1) + "Type: " + getTypeStr());
		// This calls getValue, so print throws IllegalArgumentException for a property whose type
		// is unrecognized.
		System.out.println(Misc.getIndent(indent+1) + "Value: " + getValue());
	}

	void setName(String value) {
	}
	
	public void setValue(String value) {
	}
	
} //endcls EJBEnvProperty
