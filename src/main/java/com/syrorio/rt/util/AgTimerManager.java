package com.syrorio.rt.util;

import java.util.ArrayList;

/**
 * A thread that runs one-shot timers. A timer is allocated for a handler and its data, then
 * registered to fire once after a delay; recalling it cancels a pending firing. When a timer
 * fires, its handler's handleTimerEvent is called on this thread.
 */
public class AgTimerManager extends Thread
{
	private ArrayList m_pending = new ArrayList();

	private static class Timer
	{
		AgiTimerHandler handler;
		Object data;
		long due;

		Timer(AgiTimerHandler handler, Object data)
		{
			this.handler = handler;
			this.data = data;
		}
	}

	public AgTimerManager(String name)
	{
		super(name);
	}

	/** A timer for the handler and data, not yet registered. */
	public Object allocateTimer(AgiTimerHandler handler, Object data)
	{
		return new Timer(handler, data);
	}

	/** Schedules an allocated timer to fire once after the delay, replacing a pending firing. */
	public synchronized void registerTimer(long delayMillis, Object timer)
	{
		Timer t = (Timer) timer;
		m_pending.remove(t);
		t.due = System.currentTimeMillis() + delayMillis;
		m_pending.add(t);
		notifyAll();
	}

	/** Allocates a timer and schedules it; returns the timer. */
	public Object registerTimer(long delayMillis, AgiTimerHandler handler, Object data)
	{
		Object timer = allocateTimer(handler, data);
		registerTimer(delayMillis, timer);
		return timer;
	}

	/** Cancels a pending firing of the timer. */
	public synchronized void recallTimer(Object timer)
	{
		m_pending.remove(timer);
		notifyAll();
	}

	public void run()
	{
		while (true)
		{
			Timer fire = null;
			long now;
			synchronized (this)
			{
				now = System.currentTimeMillis();
				long next = Long.MAX_VALUE;
				for (int i = 0; i < m_pending.size(); i++)
				{
					Timer t = (Timer) m_pending.get(i);
					if (t.due <= now && fire == null)
						fire = t;
					next = Math.min(next, t.due);
				}
				if (fire == null)
				{
					try
					{
						wait(next == Long.MAX_VALUE ? 0 : next - now);
					}
					catch (InterruptedException e)
					{
						return;
					}
					continue;
				}
				m_pending.remove(fire);
			}
			try
			{
				fire.handler.handleTimerEvent(fire.data, now);
			}
			catch (RuntimeException e)
			{
				e.printStackTrace();
			}
		}
	}
}
