package com.syrorio.rt.ejb;

import com.syrorio.rt.util.AgTimerManager;
import com.syrorio.rt.util.AgiRemoteSession;
import com.syrorio.rt.util.AgiTimerHandler;

/**
 * AgHeartbeatRMI: keeps a remote session alive by contacting it periodically on a timer.
 *
 */
public class AgHeartbeatRMI implements AgiTimerHandler {
	/**
	 * Milliseconds, like the value computed in doHeartbeat(). Used only when the session reports
	 * an interval of 0.
	 */
	private static final int DEFAULT_INTERVAL = 4*60*1000;	// default is 4 minutes

	private int m_interval;
	private Object m_timer = null;
	private AgiRemoteSession m_session;
	private boolean m_alive;

	/**
	 * One timer manager is shared by every heartbeat instance. The first constructor creates it as
	 * a daemon thread.
	 */
	private static AgTimerManager	m_timermgr;

	public AgHeartbeatRMI(AgiRemoteSession session) {
    m_session = session;
		m_alive = true;
		if (m_timermgr == null) {
			m_timermgr = new AgTimerManager("ClientHeartbeatRMI");
			m_timermgr.setDaemon(true);	// system level timer thread
			m_timermgr.start();
		}
		m_timer = m_timermgr.allocateTimer(this, m_session);
		start();
	}
	/**
	 * Queries the session and re-registers the timer at half the session's inactivity interval.
	 */
	private void doHeartbeat() {
		if (m_session != null) {
			try {
				// Treats the reported interval as seconds, converts to milliseconds and halves it.
				// For example, 600 gives 300000 ms, so the session is contacted twice per
				// inactivity period.
				int interval = m_session.getMaxInactiveInterval() * 1000 / 2;
				m_alive = true;
				if (interval == 0) {
					interval = DEFAULT_INTERVAL;	// four minutes if the server reports no interval
				}
				if (interval != m_interval) {
					m_interval = interval;
					// The old registration is recalled before re-registering, so a changed period
					// does not leave the old schedule running.
					m_timermgr.recallTimer(m_timer);
				}
				m_timermgr.registerTimer(m_interval, m_timer);
			}
			catch (Exception e) {
				// Any failure marks the server as not alive. The timer is not re-registered, so
				// heartbeats stop until start() runs again.
				m_alive = false;
			}
		}
	}
	/**
	 * Timer callback: sends a heartbeat when the event belongs to this session.
	 */
	public void handleTimerEvent(Object data, long at) {
		// Identity check. The timer was allocated with m_session as its data.
		if (data == m_session) {
			doHeartbeat();
		}
	}
	public boolean isServerAlive() {
		return m_alive;
	}
	public void start() {
		if (m_timer != null) {
			doHeartbeat();
		}
	}
	public void stop() {
		if (m_timer != null) {
			m_timermgr.recallTimer(m_timer);
			m_timer = null;
			m_interval = -1;
		}
	}
}
