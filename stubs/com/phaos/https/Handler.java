// Stand-in for the com.phaos toolkit's https URL handler: opens a com.phaos.https.HttpsURLConnection.
package com.phaos.https;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler
{
	protected URLConnection openConnection(URL url)
	{
		return new HttpsURLConnection(url);
	}

	protected int getDefaultPort()
	{
		return 443;
	}
}
