/*
 * Writes a directory-type metadata entry for each folder level of a URL below the class path.
 * createPackagesForURL cuts the URL after each slash past the class-path prefix and passes every
 * prefix through createPackage, which names it package, to internalCreatePackage; that also writes
 * a copy to the application object package.
 */
package com.syrorio.shr.util;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataStreamer;

import java.net.URL;

public class PackageHelper {

	public PackageHelper() {
		super();
	}
	public static void createPackagesForURL(URL url) throws Exception {
		String surl=url.toString();
		String agDir=AGC.getClassPath()+"/";
		int idx=surl.indexOf(agDir);
		// A URL without the class path followed by a slash creates nothing.
		if (idx==-1) return;

		int slashIdx=idx+agDir.length();
		// For a URL ending in cp/a/b/x, the prefixes ending in cp/a/ and cp/a/b/ become packages;
		// the trailing x has no slash after it and is skipped.
		while ((slashIdx=surl.indexOf('/', slashIdx))>=0) {
			String pkgPath=surl.substring(0, slashIdx+1);
			URL pkgURL=AgoURLHelper.createAgHttpURL(pkgPath);
			createPackage(pkgURL);

			// advance to past this slash
			slashIdx++;
		}
		return;
	}
	public static void createPackage(URL url) 
		throws Exception {
		
		createPackage("package", url);
		return;
	}
	public static void createPackage(String pkg, URL url) 
		throws Exception {
		
		internalCreatePackage(pkg, url);
		return;
	}
	private static void internalCreatePackage(String pkg, URL url) 
		throws Exception {
		
		MetaData md=new MetaData();
		md.setProperty("Name", pkg);
		MetaDataStreamer.toURL(md, url, null, 0, 
			"com.syrorio.srv.ambry.ResourceClass.Directory",
			"text/x-silver-package", null, false);

		// Packages under the class path get no matching object package.
		if (url.toString().indexOf(AGC.getClassPath())>=0) return;
		
		// Create a matching object pkg in application deployment
		URL objUrl=AgoURLHelper.getAppObjPackageURL(url);
		MetaDataStreamer.toURL(md, objUrl, null, 0, 
			"com.syrorio.srv.ambry.ResourceClass.Directory",
			"text/x-silver-package", null, false);
		return;
	}
}
