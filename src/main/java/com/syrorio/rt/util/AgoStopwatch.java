package com.syrorio.rt.util;

/**
 * Times a task: inter prints the time since the start and since the previous mark, finish the
 * whole time, on System.err so that they do not mix with a tool's output.
 */
public class AgoStopwatch {
	private String m_name;
	private long m_start;
	private long m_last;

	public AgoStopwatch(String name) {
		m_name = name;
		m_start = m_last = System.currentTimeMillis();
	}

	public void inter(String label) {
		long now = System.currentTimeMillis();
		System.err.println(m_name + ": " + label + " at " + (now - m_start) + " ms (+" + (now - m_last) + " ms)");
		m_last = now;
	}

	public void finish() {
		System.err.println(m_name + ": done in " + (System.currentTimeMillis() - m_start) + " ms");
	}
}
