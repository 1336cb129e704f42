/*
 * Exercises jar building and reading through JarUtil and Archive, duplicate and removal handling
 * in an in-memory Archive, and the JarSourceDesc text format, which maps files under a root
 * directory to entry names. Every test works in a temporary folder, and tree supplies a small
 * fixed directory with two text files and one class file.
 */
package com.syrorio.shr.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArchiveTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File tree() throws Exception
	{
		File dir = tmp.newFolder("tree");
		new File(dir, "sub").mkdirs();
		Files.write(new File(dir, "a.txt").toPath(), "A".getBytes());
		Files.write(new File(dir, "sub/b.txt").toPath(), "B".getBytes());
		Files.write(new File(dir, "sub/C.class").toPath(), new byte[] { 1, 2 });
		return dir;
	}

	@Test
	public void buildsListsAndExtractsAJar() throws Exception
	{
		File jar = new File(tmp.getRoot(), "t.jar");
		// The pattern *.txt packs a.txt and sub/b.txt but not sub/C.class; names come back
		// relative with slashes and are sorted so the check does not depend on entry order.
		JarUtil.zip(tree(), null, "*.txt", jar);
		List names = new Archive(jar).getNames(null);
		Collections.sort(names);
		assertEquals("[a.txt, sub/b.txt]", names.toString());

		File out = tmp.newFolder("out");
		JarUtil.unzip(new ZipInputStream(new java.io.FileInputStream(jar)), "sub/*", out);
		assertEquals("B", new String(Files.readAllBytes(new File(out, "sub/b.txt").toPath())));
		assertTrue(!new File(out, "a.txt").exists());
	}

	@Test
	public void refusesDuplicateEntriesUnlessReplacing() throws Exception
	{
		Archive archive = new Archive();
		archive.add("one", "x.txt", "d", false);
		// The repeated d/x.txt is accepted with the flag true; the next add with false throws, and
		// the exception names the full entry path, directory and file joined by a slash.
		archive.add("two", "x.txt", "d", true);
		try
		{
			archive.add("three", "x.txt", "d", false);
			fail("duplicate accepted");
		}
		catch (JarDuplicateEntryException e)
		{
			assertEquals("d/x.txt", e.getEntryName());
		}
	}

	@Test
	public void writesEntriesAddedOrRemovedAfterAnEarlierBuild() throws Exception
	{
		Archive archive = new Archive();
		archive.add("one", "x.txt", "d", false);
		// getBytes builds the archive once; the add and remove that follow must still reach write,
		// so the jar ends up holding only d/y.txt.
		archive.getBytes();
		archive.add("two", "y.txt", "d", false);
		archive.remove("d/x.txt");
		File jar = new File(tmp.getRoot(), "a.jar");
		archive.write(jar);
		assertEquals("[d/y.txt]", new Archive(jar).getNames(null).toString());
	}

	@Test
	public void readsBackADescriptorWrittenWithARootDirHoldingASpace() throws Exception
	{
		// The root directory name contains a space, and writing the descriptor and reading it back
		// must return the same absolute path.
		File dir = tmp.newFolder("a root");
		Files.write(new File(dir, "a.txt").toPath(), "A".getBytes());
		JarSourceDesc desc = new JarSourceDesc();
		desc.setRootDir(dir.getAbsolutePath());
		desc.add("a.txt", "docs/a.txt");
		File jsd = new File(tmp.getRoot(), "w.jsd");
		desc.write(jsd);
		assertEquals(dir.getAbsolutePath(), new JarSourceDesc(jsd).getRootDir());
	}

	@Test
	public void readsAJarSourceDescriptor() throws Exception
	{
		File dir = tree();
		File jsd = new File(tmp.getRoot(), "s.jsd");
		FileWriter w = new FileWriter(jsd);
		w.write("# comment\nRootDir = " + dir.getAbsolutePath() + "\na.txt docs/a.txt\n\"sub/*.txt\" texts/\n");
		w.close();
		JarSourceDesc desc = new JarSourceDesc(jsd);
		List names = desc.getResourceNames();
		assertEquals("[docs/a.txt, texts/b.txt]", names.toString());
		// getFileUrl maps an entry name back to its source file under RootDir; comparing URI paths
		// keeps the check free of platform separators.
		assertEquals(new File(dir, "sub/b.txt").toURI().getPath(), desc.getFileUrl("texts/b.txt").getPath());

		FileWriter bad = new FileWriter(jsd);
		// A line with a single field has no target, so the constructor is expected to reject it
		// with MalformedJSDLineException.
		bad.write("only-one-field\n");
		bad.close();
		try
		{
			new JarSourceDesc(jsd);
			fail("bad line accepted");
		}
		catch (MalformedJSDLineException e)
		{
		}
	}
}
