/*
 * Describes a method to generate: visibility, return type, name, parameters, throws clause and a
 * code template. It can render the method as Java source text or copy it into a MetaData method
 * node through MethodMDHelper. The code template is filled with MessageFormat arguments at output
 * time.
 */
package com.syrorio.des.impl.mdconversion;

import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataTypeEnumeration;
import com.syrorio.rt.util.MethodMDHelper;

import java.text.MessageFormat;

public class MethodDesc {
	public static final String VISIBILITY_PUBLIC = "public";
	public static final String VISIBILITY_PROTECTED = "protected";
	public static final String VISIBILITY_PRIVATE = "private";

	public static final String RETURN_TYPE_VOID = "void";
	public static final String RETURN_TYPE_BOOL = "boolean";
	public static final String RETURN_TYPE_STRING = "String";

	private String m_visibility;
	private String m_returnType;
	private String m_methodName;
	/**
	 * Flat array of alternating type and name, e.g. {"int", "x", "String", "s"} holds two
	 * parameters, and getParamName(1) returns "s".
	 */
	private String[] m_params;
	private String m_throwsClause;
	private String m_codeStr;

	public MethodDesc(String visiblity, String returnType, String methodName, String[] params, String exceptions, String codeStr) {
		m_visibility = visiblity;
		m_returnType = returnType;
		m_methodName = methodName;
		m_params = params;
		m_throwsClause = exceptions;
		m_codeStr = codeStr;
	}

	public String getCode(Object[] formatParams) {
		// The template uses MessageFormat placeholders such as {0}. A null template gives an empty
		// body.
		return m_codeStr == null ? "" : MessageFormat.format(m_codeStr, formatParams);
	}

	public String getName() {
		return m_methodName;
	}

	public int getParamCount() {
		return m_params == null ? 0 : (m_params.length / 2);
	}

	/**
	 * Returns the paramNo-th child of the given metadata type, counting from 1. A paramNo of 0
	 * returns null.
	 */
	public static MetaData getParamMetaData(MetaData parentMD, int paramNo, String paramMetaType) {
		MetaData paramMD = null;
		MetaDataTypeEnumeration mdEnum = new MetaDataTypeEnumeration(parentMD, paramMetaType, false, false, true);
		for (int i = 0; i < paramNo ; i++) {
			paramMD = (MetaData)mdEnum.nextElement();
		}
		return paramMD;
	}

	public String getParamName(int paramNo) {
		return m_params[paramNo * 2 + 1];
	}

	public String getParamTypeName(int paramNo) {
		return m_params[paramNo * 2];
	}

	public String getReturnType() {
		return m_returnType;
	}

	public String getThrowsClause() {
		return m_throwsClause == null ? "" :  "throws " + m_throwsClause;
	}

	public String getVisibility() {
		return m_visibility;
	}

	public MetaData methodToMetaData(Object[] codeFormatParams, boolean addDefaultCode){
		MetaData method = new MetaData();
		setMethodMetaData(method, this, codeFormatParams, addDefaultCode);
		return method;
	}

	public String methodToString(Object[] codeFormatParams) {
		// Produces, for example, "public void foo (int x)\n\tthrows E\n{body}\n". With a null
		// throws clause, the second line holds only the tab.
		StringBuffer result = new StringBuffer(getVisibility() + " " + getReturnType() + " " + getName() + " ("+ "");
		int paramCount = getParamCount();
		if ( paramCount > 0 ) {
			result.append(getParamTypeName(0));
			result.append(" ");
			result.append(getParamName(0));
		}
		for (int index = 1; index < paramCount ; index++) {
			result.append(", ");
			result.append(getParamTypeName(index));
			result.append(" ");
			result.append(getParamName(index));
		}

		result.append(  ")"+ "\n\t" +
			getThrowsClause() + "\n{" +
			getCode(codeFormatParams) + "}\n"
		);
		return result.toString();
	}

	public void setCode(String codeStr) {
		m_codeStr = codeStr;
	}

	/**
	 * Hands MethodMDHelper the raw parameter array and throws text without the "throws" keyword.
	 * The code is filled in only when addDefaultCode is set, and is otherwise an empty string.
	 */
	public static void setMethodMetaData(MetaData method, MethodDesc desc, Object[] codeFormatParams, boolean addDefaultCode){
		MethodMDHelper.setVisibility(method, desc.getVisibility());
		MethodMDHelper.setReturnType(method, desc.getReturnType());
		MethodMDHelper.setName(method, desc.getName());
		MethodMDHelper.setParameters(method, desc.m_params, false);
		MethodMDHelper.setExceptions(method, desc.m_throwsClause);
		MethodMDHelper.setCodeString(method, addDefaultCode ? desc.getCode(codeFormatParams) : "");
	}

	public void setName(String newName) {
		m_methodName = newName;
	}

}
