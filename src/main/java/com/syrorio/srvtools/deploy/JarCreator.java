package com.syrorio.srvtools.deploy;

import com.syrorio.rt.util.AgoHTTPStatusException;
import com.syrorio.rt.util.AgoUpload;
import com.syrorio.rt.util.PatternMatcher;
import com.syrorio.shr.util.ExprEvalArgs;
import com.syrorio.shr.util.ExprEvaluator;
import com.syrorio.shr.util.PviExprEvaluator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * JarCreator is the class used for creating jar files and adding to the
 * archive.
 *
 */
public class JarCreator implements PviExprEvaluator {

	private String strJarFile;
	private FileOutputStream os;
	private ZipOutputStream zos;
	/**
	 * Key is the entry name in the archive, with directory names ending in "/"; value is the
	 * source file's absolute path, or null for names copied from added jars.
	 */
	private HashMap mapEntries;
	private List m_jarList;

	/**
	 * 100 * 1024 = 102400 bytes per read when copying jar contents.
	 */
	static final int BUF_SIZE = 100 * 1024;

	/**
	 * Creates a jar creator writing to the given file.
	 */
	public JarCreator(String strTempJarFile) throws Exception {
		// The output file is opened here, so an existing file is truncated even if nothing is ever
		// added.
		strJarFile = strTempJarFile;

		// initialize some variables
		mapEntries = new HashMap();
		m_jarList = new ArrayList();

		// init streams
		os = new FileOutputStream(strJarFile);
		zos = new ZipOutputStream(os);
	}

	private void addDirectoryEntry(
		String strEntryName)
		throws Exception {
		// Directory entries carry no data.
		zos.putNextEntry(new ZipEntry(strEntryName));
		zos.closeEntry();
	}

	/**
	 * Registers the files below dir matching the pattern; they are written
	 * when the archive is closed.
	 */
	public void addFile(
		File dir,
		String strPrefix,
		String filePattern,
		boolean ifReplace)
		throws Exception {
		// A null pattern becomes "*".
		if (filePattern == null)
			filePattern = "*";
		ExprEvaluator eval = new ExprEvaluator(filePattern);
		searchFileRecursive(dir, null, strPrefix, eval, ifReplace);
	}

	private void addFileEntry(String strEntryName, String strFileName) throws Exception {
		byte[] buf = new byte[4096];
		FileInputStream fis = new FileInputStream(strFileName);
		try {

		int ret;
		zos.putNextEntry(new ZipEntry(strEntryName));
		do
		{
			ret = fis.read(buf, 0, 4096);
			if (ret != -1)
				zos.write(buf, 0, ret);
		} while (ret != -1);
		zos.closeEntry();
		} finally {
			fis.close();
		}
	}

	/**
	 * Add an existing jar file's contents to the current jar archive
	 * @param jarFile Jar file to be added
	 */
	public void addJarContents(File jarFile)
		throws IOException, FileNotFoundException {

		if (!jarFile.exists())
			throw new FileNotFoundException(jarFile.getName());

		// Only registered here; contents are copied at close, after the directory entries.
		m_jarList.add(jarFile);
	}

	/**
	 * Add an existing jar file's contents to the current jar archive
	 * @param jarFileName Name of the jar file to be added
	 */
	public void addJarContents(String jarFileName)
		throws IOException, FileNotFoundException {

		addJarContents(new File(jarFileName));

	}

	// will be added to the zip stream after we obtain all the entries
	private void addJarInternal(File jarFile) throws Exception {
		if (!jarFile.exists())
			throw new FileNotFoundException();

		byte[] buf = new byte[BUF_SIZE];
		int ret, count = 0;
		ZipInputStream zis = null;
		try {
			zis = new ZipInputStream(new FileInputStream(jarFile));

			ZipEntry entry = null;
			while ((entry = zis.getNextEntry()) != null) {
				// Names already written are skipped, so entries from directories win over jar
				// entries, and earlier jars win over later ones.
				if (mapEntries.containsKey(entry.getName()))
					continue;
				// The data is recompressed, so the original compressed size no longer applies.
				entry.setCompressedSize(-1);
				zos.putNextEntry(entry);

				mapEntries.put(entry.getName(), null);
				do
				{
					ret = zis.read(buf, 0, BUF_SIZE);
					if (ret != -1)
						zos.write(buf, 0, ret);
				} while (ret != -1);
				zos.closeEntry();

			}
		} finally {
			if (zis != null)
				zis.close();
		}
	}

	/**
	 * Writes the manifest entry uncompressed.
	 */
	public void addManifest(String strManifest, boolean ifReplace) throws Exception {
		// Encoded with the platform default charset.
		byte[] buf = strManifest.getBytes();
		zos.setMethod(ZipOutputStream.STORED);
		// stored entries need size and checksum before they are written
		ZipEntry manifestEntry = new ZipEntry("META-INF/Manifest.mf");
		CRC32 crc = new CRC32();
		crc.update(buf, 0, buf.length);
		manifestEntry.setSize(buf.length);
		manifestEntry.setCompressedSize(buf.length);
		manifestEntry.setCrc(crc.getValue());
		// Written at once, so the manifest comes before every entry written at close.
		zos.putNextEntry(manifestEntry);
		zos.write(buf, 0, buf.length);
		zos.closeEntry();
		// Restores compression for the entries written afterwards.
		zos.setMethod(ZipOutputStream.DEFLATED);
	}

	/**
	 * Writes all registered entries and jar contents and closes the archive.
	 */
	public void close() throws Exception {
		try {
		// Registered files and directories go first so that addJarInternal skips jar entries with
		// the same names.
		if (!mapEntries.isEmpty()) {
			Set setEntries = mapEntries.entrySet();
			Iterator itrEntries = setEntries.iterator();
			while (itrEntries.hasNext()) {
				Map.Entry entry = (Map.Entry) (itrEntries.next());
				String key = (String) entry.getKey();
				// Directory keys come from searchFileRecursive with a trailing "/"; their stored
				// path is not read.
				if (key.endsWith("/")) { // Directory
					addDirectoryEntry(key);
				} else {
					addFileEntry(key, (String) entry.getValue());
				}
			}
		}

		// now add the jar contents set
		if(m_jarList.size() > 0) {
			
			int count = m_jarList.size();
			
			for(int i = 0; i < count; i++) {
				addJarInternal((File)m_jarList.get(i));
			}
		}
		
		} finally {
			// Closing zos writes the zip directory; os is closed after it.
			try {
				zos.close();
			} finally {
				os.close();
			}
		}
	}

	private void dp(String string) {
		System.out.println(string);
	}
	/**
	 * Implementation of the PviExprEvaluator.eval() -- called by ExprEvaluator to determine name pattern matches.
	 */
	public boolean eval(String expr, Object arg) {
		// arg must be an ExprEvalArgs; a missing matcher counts as no match.
		ExprEvalArgs evalArgs = (ExprEvalArgs) arg;
		PatternMatcher matcher = evalArgs.getMatcher(expr);
		if (matcher == null)
			return false;
		return matcher.isMatch(evalArgs.getName());
	}

	/**
	 * @return A new stream reading the jar file
	 */
	public InputStream getInputStream() throws FileNotFoundException {
		// A new stream on each call, closed by the caller; the contents are complete only after
		// close().
		return new FileInputStream(strJarFile);
	}

	/**
	 * Counts only entries from directories; jars registered with addJarContents are not included.
	 */
	public boolean ifEmpty() {
		return (mapEntries.isEmpty());
	}

	private void searchFileRecursive(
		File dir,
		String path,
		String strPrefix,
		ExprEvaluator expr,
		boolean ifReplace)
		throws Exception {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		File f;
		String fileName;
		String fullName;
		// One args object is reused, with the name reset for each file.
		ExprEvalArgs exprArgs = new ExprEvalArgs(expr, true);

		for (int i = 0, count = files.length; i < count; i++) {
			f = files[i];
			fileName = f.getName();
			// Path relative to the directory given to addFile, joined with "/", e.g. "a/b.txt".
			fullName = (path == null ? fileName : path + "/" + fileName);
			exprArgs.setName(fullName);
			if (f.isFile()
			&& expr.eval(this, exprArgs)) {
				// With ifReplace set, a later registration of the same key replaces the stored
				// source path.
				if (ifReplace || !mapEntries.containsKey(strPrefix == null ? fullName : strPrefix + "/" + fullName))
					mapEntries.put(strPrefix == null ? fullName : strPrefix + "/" + fullName, f.getAbsolutePath());
			} else if (f.isDirectory()) {
				// Directories are registered whether or not anything inside them matched.
				searchFileRecursive(f, fullName, strPrefix, expr, ifReplace);
				if (ifReplace || !mapEntries.containsKey(fullName))
					mapEntries.put(strPrefix == null ? fullName + "/" : strPrefix + "/" + fullName + "/", f.getAbsolutePath());
			}
		}
	}

	public void write(URL fileURL) throws IOException, AgoHTTPStatusException {
		// Uploads the file as written so far; call close() first for a complete archive.
		FileInputStream jarStream = new FileInputStream(strJarFile);
		try {
			AgoUpload.put(fileURL, jarStream, "application/x-jar-file");

		} finally {
			// close the jar file stream
			try {
				jarStream.close();
			} catch (Exception e) {
				// ignore
			}
		}
	}

}
