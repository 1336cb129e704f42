/*
 * Checks that an AgCtx initialized with null metadata gives a null description instead of failing.
 */
package com.syrorio.rt.jndi;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AgCtxTest
{
	@Test
	public void contextInitialisedWithoutMetaDataHasNoDescription() throws Exception
	{
		AgCtx ctx = new AgCtx();
		ctx.init(null);
		assertNull(ctx.getDescription());
	}
}
