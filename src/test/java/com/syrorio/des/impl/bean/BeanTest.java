/*
 * Builds a jar holding one compiled bean class during class setup, and both tests share that jar
 * through g_jar. The tests check that a child BeanLoader loads the bean and that BeanDescBuilder
 * describes its property and events as MetaData. They also check that BeanDesignerHelper sets and
 * reads a property on a new instance.
 */
package com.syrorio.des.impl.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.syrorio.rt.util.AgRuntime;
import com.syrorio.rt.util.MetaData;
import com.syrorio.shr.resourceloader.JarInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.Test;

public class BeanTest {
	private static File g_jar;

	/** A jar with one bean: beans.Counter, with a count property and ActionListener events. */
	@BeforeClass
	public static void buildBeanJar() throws Exception {
		AgRuntime.init(null, new String[0], null);
		File dir = Files.createTempDirectory("beans").toFile();
		File src = new File(dir, "beans/Counter.java");
		src.getParentFile().mkdirs();
		FileWriter w = new FileWriter(src);
		w.write("package beans;\nimport java.awt.event.ActionListener;\n"
				+ "public class Counter implements java.io.Serializable {\n  private int count;\n"
				+ "  public int getCount() { return count; }\n  public void setCount(int c) { count = c; }\n"
				+ "  public void addActionListener(ActionListener l) { }\n"
				+ "  public void removeActionListener(ActionListener l) { }\n}\n");
		w.close();
		// Compiles with the platform compiler and annotation processing off; with no -d option the
		// class file lands beside the source, where the jar step reads it.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-proc:none", src.getPath()));
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		Attributes bean = new Attributes();
		bean.putValue("Java-Bean", "True");
		// This per-entry attribute is what marks the class as a bean in the manifest.
		mf.getEntries().put("beans/Counter.class", bean);
		g_jar = new File(dir, "counter.jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(g_jar), mf);
		out.putNextEntry(new JarEntry("beans/Counter.class"));
		out.write(Files.readAllBytes(new File(dir, "beans/Counter.class").toPath()));
		out.close();
	}

	@Test
	public void loadsTheBeansOfAJar() throws Exception {
		BeanLoader loader = BeanLoader.getBeanLoader().createChildLoader();
		JarInfo info = loader.loadJar(g_jar);
		assertEquals(1, info.getCount());
		assertEquals("beans.Counter", info.getName(0));
		// The class comes from the child loader itself, not from a parent loader.
		assertEquals(loader, loader.loadClass("beans.Counter").getClassLoader());
	}

	@Test
	public void describesTheBeanAndSetsItsPropertiesThroughTheDescription() throws Exception {
		BeanLoader loader = BeanLoader.getBeanLoader().createChildLoader();
		JarInfo info = loader.loadJar(g_jar);
		MetaData desc = BeanDescBuilder.buildDesc(info.getBeanInfo(0)).getFirstChild();
		MetaData props = desc.findChild("Properties", null, null);
		assertNotNull(props.findChild("Property", "Storage", "count"));
		MetaData events = desc.findChild("Events", null, null);
		// Each listener interface maps to its add method. Each listener method gets an Event name
		// built from the interface's qualified name, with dots turned to underscores, followed by
		// the method name.
		assertEquals("addActionListener", events.getStringValue("ActionListener"));
		MetaData event = events.findChild("Event", "Msg", "actionPerformed");
		assertEquals("java_awt_event_ActionListener_actionPerformed", event.getStringValue("Event"));

		// The helper uses the Properties description and the child loader to set count on the
		// instance and read it back.
		BeanDesignerHelper helper = new BeanDesignerHelper(props, null, loader);
		helper.setBean(info.getInstance("beans.Counter"));
		helper.setProperty("count", Integer.valueOf(5));
		assertEquals(Integer.valueOf(5), helper.getProperty("count"));
		// getBeanName drops the package and leaves the simple class name.
		assertEquals("Counter", BeanImporter.getBeanName("beans.Counter"));
	}
}
