package com.syrorio.des.impl.jp;

import com.syrorio.des.impl.codegen.AgiCodeGen;
import com.syrorio.des.impl.codegen.CodeHelper;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.MetaData;

import java.io.File;
import java.io.FileReader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The code generators' view of a parsed source file: the names of its first class, its user
 * event handlers, and the edits that put generated methods into the source buffer.
 */
public class ParseTreeHelper {
	private final JavaFileInfo m_file;
	private final JavaClassInfo m_class;
	private final Hashtable m_eventToControls = new Hashtable();
	private final Hashtable m_controlToEvents = new Hashtable();
	private final Vector m_generated = new Vector();

	private ParseTreeHelper(AgoEditBuffer buf, JavaFileInfo file) {
		m_file = file;
		JavaClassInfo[] classes = file.getClasses();
		m_class = classes.length > 0 ? classes[0] : null;
	}

	/**
	 * Parses the buffer; null when it does not parse or holds no class.
	 */
	public static ParseTreeHelper createParseTreeHelper(AgoEditBuffer buf) {
		try {
			JavaFileInfo file = JavaFileInfo.parse(buf);
			if (file == null || file.getClasses().length == 0)
				return null;
			return new ParseTreeHelper(buf, file);
		} catch (JavaParserException x) {
			return null;
		}
	}

	public static ParseTreeHelper createParseTreeHelper(File file) {
		try {
			AgoEditBuffer buf = new AgoEditBuffer();
			FileReader reader = new FileReader(file);
			try {
				buf.insertFromReader(reader, 0);
			} finally {
				reader.close();
			}
			return createParseTreeHelper(buf);
		} catch (java.io.IOException x) {
			return null;
		}
	}

	/** The one-line signature of a method, as "name(type name, ...)". */
	public static String toPrettyString(JavaMethodInfo method) {
		StringBuffer buf = new StringBuffer(method.getName()).append('(');
		JavaParamListInfo params = method.getParameters();
		if (params != null) {
			JavaParamInfo[] ps = params.getParameters();
			for (int i = 0; i < ps.length; i++) {
				if (i > 0)
					buf.append(", ");
				buf.append(ps[i].getParameterType()).append(' ').append(ps[i].getParameterName());
			}
		}
		return buf.append(')').toString();
	}

	public String getName() {
		return m_class.getName();
	}

	public String getPackage() {
		JavaPackageInfo pkg = m_file.getPackage();
		return pkg == null ? null : pkg.getName().toString();
	}

	public String getClassName() {
		return m_file.getQualifiedClassName(m_class);
	}

	public boolean isInterface() {
		return m_class.isInterface();
	}

	/** The interfaces that the class implements or the interface extends, or null. */
	public String[] getInterfaces() {
		return m_class.isInterface() ? null : toStrings(m_class.getInterfaces());
	}

	/** The class that the class extends, or the interfaces that the interface extends; or null. */
	public String[] getBaseClasses() {
		if (m_class.isInterface())
			return toStrings(m_class.getInterfaces());
		JavaStrInfo sup = m_class.getSuperClass();
		return sup == null ? null : new String[] {sup.toString()};
	}

	private static String[] toStrings(JavaStrInfo[] infos) {
		if (infos.length == 0)
			return null;
		String[] names = new String[infos.length];
		for (int i = 0; i < infos.length; i++)
			names[i] = infos[i].toString();
		return names;
	}

	/** The qualified names of all the classes of the file, inner classes included. */
	public String[] getAssociatedClassNames() {
		return m_file.getAllClassNames();
	}

	public boolean methodExists(String name) {
		return m_class.getMethod(name) != null;
	}

	/**
	 * For each event of each code generator's control that has a handler method in the source,
	 * the event's name maps to the controls that handle it.
	 */
	public void createEventToControlList(Vector codegens) throws Exception {
		collectHandledEvents(codegens, m_eventToControls, false);
	}

	/**
	 * For each code generator's control, the ids ("Event") of its events that have a handler
	 * method in the source.
	 */
	public void createControlToEventData(Vector codegens) throws Exception {
		collectHandledEvents(codegens, m_controlToEvents, true);
	}

	private void collectHandledEvents(Vector codegens, Hashtable table, boolean byControl) throws Exception {
		table.clear();
		for (int i = 0; codegens != null && i < codegens.size(); i++) {
			AgiCodeGen cg = (AgiCodeGen) codegens.elementAt(i);
			String control = cg.getInstanceMeta().getStringValue("Name");
			MetaData events = cg.getEventInfo();
			for (MetaData e = events == null ? null : events.getFirstChild(); e != null; e = e.getNextMetaData()) {
				String msg = e.getStringValue("Msg", "");
				if (!methodExists(CodeHelper.getMangledEventName(msg, control)))
					continue;
				String key = byControl ? control : msg;
				Vector values = (Vector) table.get(key);
				if (values == null)
					table.put(key, values = new Vector());
				values.addElement(byControl ? e.getStringValue("Event", "") : control);
			}
		}
	}

	public Hashtable getEventToControlList() {
		return m_eventToControls;
	}

	public Hashtable getControlToEventData() {
		return m_controlToEvents;
	}

	/** Begins a code generation pass: no method has been generated yet. */
	public void startCodeGen() {
		m_generated.removeAllElements();
	}

	/**
	 * Puts a generated method (its whole text) in place of the method of that name, or at the end
	 * of the class when there is none.
	 */
	public void setMethod(String name, String declaration, String code) {
		JavaMethodInfo method = m_class.getMethod(name);
		if (method == null || m_generated.contains(name))
			addMethod(name, declaration, code);
		else {
			method.setString(code);
			m_generated.addElement(name);
		}
	}

	/** Adds a generated method (its whole text) at the end of the class. */
	public void addMethod(String name, String declaration, String code) {
		m_class.insertText(m_class.getMemberInsertPos(), code);
		m_generated.addElement(name);
	}

	/**
	 * Ends the pass. The edits went into the buffer as they were made, and the tree's positions
	 * followed them.
	 */
	public void commit() {
		m_generated.removeAllElements();
	}
}
