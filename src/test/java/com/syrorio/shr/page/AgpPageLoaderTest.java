/*
 * Loads HTML text into an AgpPage, renders it back by calling generateHTML on each control that
 * getControls returns, and checks what survives the round trip. Further tests cover tags that are
 * out of place, multi-select posting in AgpList and serialization of AgpTextArea.
 */
package com.syrorio.shr.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

public class AgpPageLoaderTest {
	/**
	 * Concatenates the HTML of every control, in order, into one string; the writer is flushed
	 * before the buffer is read.
	 */
	private static String render(AgpPage page) throws Exception {
		StringWriter out = new StringWriter();
		PrintWriter w = new PrintWriter(out);
		AgiPageControl[] controls = page.getControls();
		for (int i = 0; i < controls.length; i++)
			controls[i].generateHTML(null, w);
		w.flush();
		return out.toString();
	}

	@Test
	public void loadsPageAndRendersItsControls() throws Exception {
		AgpPage page = new AgpPage();
		AgpTextField field = new AgpTextField();
		// The field is registered under city before loading, and the $PROGRAMMABLE INPUT named
		// city is expected to bind to this same instance, which assertSame checks.
		page.setControl("city", field);
		page.loadPage(null, "<HTML><HEAD><TITLE>T</TITLE></HEAD><BODY BGCOLOR=white>\n"
				+ "<P>Fish &amp; chips</P><INPUT $PROGRAMMABLE $NAME=\"city\" SIZE=10>\n"
				+ "<SCRIPT>if (a < b) x();</SCRIPT></BODY></HTML>");
		page.notifyPageLoaded(null, null, null);
		assertSame(field, page.getControl("city"));
		assertEquals("10", field.getStringProperty("SIZE"));
		String html = render(page);
		// Expected rewriting: unquoted BGCOLOR and SIZE values come back quoted, &amp; stays
		// encoded, $NAME is dropped, and the script text, its < included, is kept verbatim.
		assertTrue(html, html.contains("<BODY BGCOLOR=\"white\">"));
		assertTrue(html, html.contains("<P>Fish &amp; chips</P>"));
		assertTrue(html, html.contains("<INPUT"));
		assertTrue(html, html.contains("SIZE=\"10\""));
		assertTrue(html, !html.contains("$NAME"));
		assertTrue(html, html.contains("<SCRIPT>if (a < b) x();</SCRIPT>"));
		assertTrue(html, html.contains("</BODY>"));
	}

	@Test
	public void strayListAndRowTagsStayText() throws Exception {
		// Each body ends in a list or row tag that is out of place, either alone or inside an open
		// table cell; the check takes the text from the last < onward, for example "<DT>a", and
		// expects it in the output unchanged.
		String cell = "<TABLE $CLASS=T><TR $CLASS=X><TD $CLASS=X>";
		String[] bodies = { "</DL>a", "<DT>a", cell + "</DL>a", cell + "<DT>a", cell + "<TR $CLASS=X>a" };
		for (int i = 0; i < bodies.length; i++) {
			AgpPage page = new AgpPage();
			page.loadPage(null, "<HTML><BODY>" + bodies[i] + "</BODY></HTML>");
			String html = render(page);
			assertTrue(html, html.contains(bodies[i].substring(bodies[i].lastIndexOf('<'))));
		}
	}

	@Test
	public void multiSelectPostSkipsValuesWithNoOption() throws Exception {
		AgpList list = new AgpList();
		list.setMultipleMode(true);
		list.add("a");
		list.add("b");
		// Of the indexes 1 and 5, only 1 names an option, so 5 is skipped and the value is b;
		// posting 5 alone then leaves no selection, and the value is null.
		list.notifyPostValues("list", new String[] { "1", "5" });
		assertEquals("b", list.getValue());
		list.notifyPostValue("list", "5");
		assertNull(list.getValue());
	}

	@Test
	public void textAreaKeepsItsValueWhenRestored() throws Exception {
		AgpTextArea area = new AgpTextArea();
		area.setValue("note");
		// Writes the area out with Java serialization and reads a copy back, so the value has to
		// be part of the serialized state.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(area);
		out.close();
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals("note", ((AgpTextArea)in.readObject()).getValue());
	}
}
