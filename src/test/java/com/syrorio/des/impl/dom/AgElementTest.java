/*
 * Checks that AgElement edits attributes directly in the element's text.
 */
package com.syrorio.des.impl.dom;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AgElementTest {
	@Test
	public void editsAttributesInTheElementText() {
		AgElement el = new AgElement("<item sku=\"A1\" qty=\"2\">Pen</item>");
		el.setAttribute("qty", "3");
		el.setAttribute("color", "red");
		// A changed value keeps its place, and a new attribute goes after the last one.
		assertEquals("<item sku=\"A1\" qty=\"3\" color=\"red\">Pen</item>", el.toString());
		el.removeAttribute("sku");
		// Removing sku leaves the space before it, hence the two spaces after item.
		assertEquals("<item  qty=\"3\" color=\"red\">Pen</item>", el.toString());
	}
}
