package com.syrorio.shr.http;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The header fields of an HTTP message. The common fields have fixed slots
 * (H_*); the others are kept by lower-case name. A field is described by its
 * name as written; factory maps lower-case names to those descriptors.
 */
public abstract class HttpMessage
{
	public static final int H_DATE = 0;
	public static final int H_CONNECTION = 1;
	public static final int H_TRANSFER_ENCODING = 2;
	public static final int H_CONTENT_LENGTH = 3;
	public static final int H_CONTENT_TYPE = 4;
	public static final int H_CONTENT_ENCODING = 5;
	public static final int H_EXPIRES = 6;
	public static final int H_LAST_MODIFIED = 7;
	public static final int H_HOST = 8;
	public static final int H_AUTHORIZATION = 9;
	public static final int H_PROXY_AUTHORIZATION = 10;
	public static final int H_IF_MODIFIED_SINCE = 11;
	public static final int H_LOCATION = 12;
	public static final int H_WWW_AUTHENTICATE = 13;
	public static final int H_PROXY_AUTHENTICATE = 14;
	static final int MAX_HEADERS = 15;

	static final String[] descriptors = {
		"Date", "Connection", "Transfer-Encoding", "Content-Length", "Content-Type",
		"Content-Encoding", "Expires", "Last-Modified", "Host", "Authorization",
		"Proxy-Authorization", "If-Modified-Since", "Location", "WWW-Authenticate",
		"Proxy-Authenticate" };

	static final Hashtable factory = new Hashtable();
	static
	{
		for (int i = 0; i < MAX_HEADERS; i++)
			factory.put(descriptors[i].toLowerCase(), descriptors[i]);
	}

	String[] values = new String[MAX_HEADERS];
	Hashtable headers = null;

	private static int slotOf(String name)
	{
		for (int i = 0; i < MAX_HEADERS; i++)
			if (descriptors[i].equalsIgnoreCase(name))
				return i;
		return -1;
	}

	public boolean hasHeader(int slot)
	{
		return values[slot] != null;
	}

	public boolean hasHeader(String name)
	{
		return getValue(name) != null;
	}

	public String getValue(int slot)
	{
		return values[slot];
	}

	public String getValue(String name)
	{
		if (name == null)
			return null;
		int slot = slotOf(name);
		if (slot >= 0)
			return values[slot];
		return (headers == null) ? null : (String)headers.get(name.toLowerCase());
	}

	/** Sets a field; a null value removes it. */
	public void setValue(String name, String value)
	{
		int slot = slotOf(name);
		if (slot >= 0)
		{
			values[slot] = value;
			return;
		}
		String key = name.toLowerCase();
		if (value == null)
		{
			if (headers != null)
				headers.remove(key);
			return;
		}
		if (headers == null)
			headers = new Hashtable();
		synchronized (factory)
		{
			if (!factory.containsKey(key))
				factory.put(key, name);
		}
		headers.put(key, value);
	}

	/** The names of the fields that are set. */
	public Enumeration getHeaderNames()
	{
		return new headerEnumerator(this, false);
	}

	/** The name of the nth field that is set, or null. */
	public String getValueKey(int n)
	{
		Enumeration e = getHeaderNames();
		for (int i = 0; e.hasMoreElements(); i++)
		{
			Object name = e.nextElement();
			if (i == n)
				return (String)name;
		}
		return null;
	}

	//------------------------------------------------------------------ dates

	private static SimpleDateFormat dateFormat()
	{
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f;
	}

	/** A date field in milliseconds, 0 when absent or unreadable. */
	protected long getDateValue(int slot)
	{
		String s = values[slot];
		if (s == null)
			return 0;
		try
		{
			return dateFormat().parse(s.trim()).getTime();
		}
		catch (ParseException e)
		{
			return 0;
		}
	}

	/** Sets a date field; 0 removes it. */
	protected void setDateValue(int slot, long time)
	{
		values[slot] = (time == 0) ? null : dateFormat().format(new Date(time));
	}

	public long getDate()
	{
		return getDateValue(H_DATE);
	}
}
