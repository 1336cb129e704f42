package com.syrorio.des.impl.jp;

import com.syrorio.rt.util.Misc;

import java.util.Vector;

/**
 * The parse information of a class or interface declaration: its modifiers, its name, the class
 * it extends, the interfaces it names, then its fields, methods, constructors and inner classes.
 */
public class JavaClassInfo extends JavaBaseInfo {
	private final boolean m_isInterface;
	private JavaStrInfo m_name;
	private JavaStrInfo m_super;
	private final Vector<JavaStrInfo> m_interfaces = new Vector<JavaStrInfo>();
	private String m_outerName = "";

	JavaClassInfo(ParserItem item) {
		super(item);
		m_isInterface = item.getType() == 50;
		for (ParserItem child = (ParserItem) item.getHead(); child != null; child = (ParserItem) child.getNext()) {
			switch (child.getType()) {
			case 22:
				appendTail(new JavaModifiersInfo(child));
				break;
			case 25: // extends ClassType
				appendTail(m_super = new JavaStrInfo(child.findNthChild(1)));
				break;
			case 26: // implements InterfaceTypeList
				addTypes(child.findNthChild(1));
				break;
			case 51: // extends InterfaceType, ...
				addTypes(child);
				break;
			case 28: // class body
			case 52: // interface body
				handleBody(child);
				break;
			default:
				if (child.getTokenId() == JPConst.ID_IDENTIFIER && m_name == null)
					appendTail(m_name = new JavaStrInfo(child));
			}
		}
		expandToComments();
	}

	private void addTypes(ParserItem list) {
		for (ParserItem t = (ParserItem) list.getHead(); t != null; t = (ParserItem) t.getNext()) {
			if (!t.isToken()) {
				JavaStrInfo info = new JavaStrInfo(t);
				m_interfaces.addElement(info);
				appendTail(info);
			}
		}
	}

	private void handleBody(ParserItem body) {
		ParserItem members = body.findChild(m_isInterface ? 53 : 29, false);
		if (members == null)
			return;
		for (ParserItem m = (ParserItem) members.getHead(); m != null; m = (ParserItem) m.getNext()) {
			JavaBaseInfo info = null;
			switch (m.getType()) {
			case 31:
			case 46:
			case 56:
				info = new JavaMethodInfo(m);
				// the comments are bound while this parse's comments are at hand
				info.expandToComments();
				break;
			case 32:
				info = new JavaFieldDeclInfo(m);
				break;
			case 24:
			case 50:
				info = new JavaClassInfo(m);
				break;
			}
			if (info != null)
				appendTail(info);
		}
	}

	/**
	 * The class name; an inner class's name has its outer classes' names before it, each followed by '$'.
	 */
	public String getName() {
		return m_outerName + m_name.toString();
	}

	public boolean isInterface() {
		return m_isInterface;
	}

	public JavaModifiersInfo getModifiers() {
		return (JavaModifiersInfo) findChild(JavaModifiersInfo.class, false);
	}

	/** The class that a class extends, or null. */
	public JavaStrInfo getSuperClass() {
		return m_super;
	}

	/** The interfaces that a class implements or an interface extends. */
	public JavaStrInfo[] getInterfaces() {
		JavaStrInfo[] result = new JavaStrInfo[m_interfaces.size()];
		m_interfaces.copyInto(result);
		return result;
	}

	public JavaMethodInfo[] getMethods() {
		return (JavaMethodInfo[]) Misc.enumToArray(traverse(JavaMethodInfo.class, false, false), JavaMethodInfo.class);
	}

	public JavaMethodInfo getMethod(String name) {
		JavaMethodInfo[] methods = getMethods();
		for (int i = 0; i < methods.length; i++)
			if (name.equals(methods[i].getName()))
				return methods[i];
		return null;
	}

	public JavaFieldDeclInfo[] getFields() {
		return (JavaFieldDeclInfo[]) Misc.enumToArray(traverse(JavaFieldDeclInfo.class, false, false), JavaFieldDeclInfo.class);
	}

	public JavaClassInfo[] getInnerClasses() {
		return (JavaClassInfo[]) Misc.enumToArray(traverse(JavaClassInfo.class, false, false), JavaClassInfo.class);
	}

	/**
	 * The position just before the closing brace of the body, where new members go.
	 */
	public int getMemberInsertPos() {
		return getEndPos() - 1;
	}

	/**
	 * Gives each inner class, at every depth, the names of its outer classes.
	 */
	void setInnerClassNames() {
		JavaClassInfo[] inner = getInnerClasses();
		for (int i = 0; i < inner.length; i++) {
			inner[i].m_outerName = getName() + "$";
			inner[i].setInnerClassNames();
		}
	}

	void print(int indent) {
		System.out.println(Misc.getIndent(indent) + (m_isInterface ? "Interface: " : "Class: ") + getName());
		if (getModifiers() != null)
			System.out.println(Misc.getIndent(indent + 1) + "Modifiers: " + getModifiers());
		if (m_super != null)
			System.out.println(Misc.getIndent(indent + 1) + "Extends: " + m_super);
		for (int i = 0; i < m_interfaces.size(); i++)
			System.out.println(Misc.getIndent(indent + 1) + (m_isInterface ? "Extends: " : "Implements: ") + m_interfaces.elementAt(i));
		JavaFieldDeclInfo[] fields = getFields();
		for (int i = 0; i < fields.length; i++)
			fields[i].print(indent + 1);
		JavaMethodInfo[] methods = getMethods();
		for (int i = 0; i < methods.length; i++)
			methods[i].print(indent + 1);
		JavaClassInfo[] inner = getInnerClasses();
		for (int i = 0; i < inner.length; i++)
			inner[i].print(indent + 1);
		super.print(indent + 1);
	}
}
