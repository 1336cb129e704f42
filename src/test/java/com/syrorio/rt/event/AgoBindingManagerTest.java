/*
 * Checks that AgoBindingManager evaluates each bound expression against the data it depends on.
 * Four labels are bound to expression ids 0 to 3 and each id depends on its own row cursor. Since
 * Page.ag_getValue returns the cursor it is given, after evaluateAllExpressions each label's text
 * must be exactly its own cursor's DataCursor.
 */
package com.syrorio.rt.event;

import static org.junit.Assert.assertSame;

import com.syrorio.rt.util.AgiGetValue;
import com.syrorio.rt.util.AgoRowCursor;
import com.syrorio.rt.util.DataCursor;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataStore;

import org.junit.Test;

public class AgoBindingManagerTest
{
	/** A page whose expressions give the cursor they are evaluated on. */
	static class Page implements AgiBindingManagerOwner, AgiGetValue
	{
		public AgiBindingManagerOwner getProxyParent() { return null; }
		public void doValidationFailedUI(String message) { }
		public Object ag_getValue(DataCursor cursor, int valueID, Object param1, Object param2) { return cursor; }
	}

	public static class Label
	{
		Object text;
		public void setText(Object text) { this.text = text; }
	}

	/**
	 * Each call builds a new row cursor over an empty store whose metadata is named ROWS, so
	 * identity checks can tell the four apart.
	 */
	static AgoRowCursor data()
	{
		AgoRowCursor data = new AgoRowCursor();
		data.setCursor(new DataCursor(new MetaDataStore(new MetaData("ROWS"), null)));
		return data;
	}

	@Test
	public void eachExpressionIsEvaluatedOnItsOwnData()
	{
		AgoBindingManager mgr = new AgoBindingManager(new Page());
		AgoRowCursor[] data = new AgoRowCursor[4];
		Label[] labels = new Label[data.length];
		for (int i = 0; i < data.length; i++) {
			data[i] = data();
			labels[i] = new Label();
			// Binds the label's Text property to expression i; the value reaches the label only
			// through its public setText.
			mgr.bindToExp(labels[i], "Text", null, null, i);
			mgr.addExpDataDependency(i, data[i], 0, true);
		}
		mgr.evaluateAllExpressions();
		for (int i = 0; i < data.length; i++)
			assertSame(data[i].getCursor(), labels[i].text);
	}
}
