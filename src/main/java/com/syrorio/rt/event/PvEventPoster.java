package com.syrorio.rt.event;

import com.syrorio.rt.util.AgiCommandFilter;

import java.awt.EventQueue;

/**
 * Delivers posted private events later, on the AWT event thread, by firing them on their
 * producer.
 */
class PvEventPoster
{
	void postEvent(final AgiPrivateEventProducer producer, AgiCommandFilter cmdFilter, final int type, final Object data)
	{
		if (producer == null)
			return;
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				producer.firePrivateEvent(type, data);
			}
		});
	}
}
