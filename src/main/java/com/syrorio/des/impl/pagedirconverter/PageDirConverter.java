package com.syrorio.des.impl.pagedirconverter;

import com.syrorio.des.impl.mdconversion.PvMDConverter;
import com.syrorio.rt.util.MDHelper;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;

import java.net.URL;

/**
 * The converter of the metadata of the page directory's pages. Like the jar converter it knows
 * one version, 1.0, so it has no upgrade steps yet.
 */
public class PageDirConverter extends PvMDConverter {
	public static final int CURRENT_VERSION = MDHelper.makeVersion(1, 0);

	public PageDirConverter() {
		super();
	}

	public int getVersion() {
		return CURRENT_VERSION;
	}

	public void upgradeToCurrentVersion(MetaData meta, int oldVersion, Object[] args) {
	}

	/**
	 * Upgrades the page of that name in the page directory (a URL ending in '/'), and writes it
	 * back when it changed.
	 *
	 * @param switches the importer's -SS switches, handed to the upgrade steps
	 * @param encoding the encoding of the page's HTML
	 */
	public boolean upgradeToCurrentVersion(String dir, String name, String switches, String encoding) throws Exception {
		URL pageURL = new URL(dir + name);
		MetaData meta = MetaDataParser.fromURL(pageURL);
		if (!upgrade(meta, new Object[] {meta, switches, encoding}))
			return false;
		MetaDataStreamer.toURL(meta, pageURL);
		return true;
	}
}
