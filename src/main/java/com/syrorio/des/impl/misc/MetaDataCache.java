package com.syrorio.des.impl.misc;

import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.shr.util.CompileCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Caches parsed metadata on disk to save time.
 */

public class MetaDataCache {

	/**
	 * Try to get a metadata instance from the 'cache' of serialized objects.
	 */

	private static MetaData getFromCache(File file,File cache) throws Exception {
		// The cached file is read with the same parser as the original, so it must be in the form
		// MetaDataStreamer wrote.
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(cache));
			return MetaDataParser.parseStream(in,null,null);
		}
		finally {
			if (in != null) {
				in.close();
			}
		}
	}

	/**
	 * Parse the metadata from the original file and write it to the cache.
	 */

	private static MetaData getFromOriginal(File file,File cache) throws Exception {
		InputStream  in  = null;
		OutputStream out = null;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			MetaData meta = MetaDataParser.parseStream(in,null,null);
			// Creates the metacache directory on first use.
			cache.getParentFile().mkdirs();
			out = new BufferedOutputStream(new FileOutputStream(cache));
			MetaDataStreamer.toStream(meta,out);
			return meta;
		}
		finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Get a metadata instance from the cache if it is up to date, else from the original file.
	 */

	public static MetaData getMetaData(File file) throws Exception {
		// The first ".xml", in any case, is replaced. For example, "Orders.xml" becomes
		// "Orders.meta" and "a.XML.bak" becomes "a.meta.bak". A name starting with ".xml" (i == 0)
		// gets ".meta" appended instead.
		String   name  = file.getName();
		int      i     = name.toLowerCase().indexOf(".xml");
		if (i > 0) {
			name = name.substring(0,i) + ".meta" + name.substring(i+4);
		}
		else {
			name = name + ".meta";
		}
		String tempDir = CompileCache.getPrefsCacheDir() + File.separatorChar + "metacache";
		// Cache entries are keyed by file name within a subdirectory per source directory.
		String dirKey = Integer.toHexString(String.valueOf(file.getAbsoluteFile().getParent()).hashCode());
		File cache = new File(tempDir + File.separatorChar + dirKey,name);
		long lastModDate = file.lastModified();
		// lastModified returns 0 for a missing file. The exists() check keeps a missing cache (0)
		// from passing against a missing source (0).
		long cacheDate   = cache.lastModified();
		if (cacheDate >= lastModDate && cache.exists()) {
			try {
				return getFromCache(file,cache);
			}
			catch(Throwable e) {
				cache.delete();
				return getFromOriginal(file,cache);
			}
		}
		else {
			return getFromOriginal(file,cache);
		}
	}

	public static MetaData getMetaData(URL url) throws Exception {
		// Only file URLs can be timestamp-checked. Any other URL is parsed fresh on every call.
		if (url.getProtocol().equalsIgnoreCase("file") ) {
			File file;
			try {
				file = new File(url.toURI());
			}
			catch (Exception e) {
				file = new File(url.getFile());
			}
			return getMetaData(file);
		}
		else {
			System.out.println("Could not cache metadata " + url);
			return MetaDataParser.fromURL(url);
		}
	}
}
