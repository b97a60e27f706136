/*
 * Checks the helpers below the wizard on real files and in-memory data. Zips built by TestZips in
 * a JUnit temporary folder feed the JarInspector, ArchiveExtractor, ClassPackageList and
 * DirectoryScanner. PackageList, CheckPackage and FileTools are checked on short strings and
 * streams. Each test builds its own inputs, so the tests share nothing but the temporary directory
 * field.
 */
package de.selvovex.builduserlibs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selvovex.builduserlibs.inspectors.JarInspector;
import de.selvovex.builduserlibs.packageanalyse.CheckPackage;
import de.selvovex.builduserlibs.packageanalyse.ClassPackageList;
import de.selvovex.builduserlibs.packageanalyse.PackageList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import org.apache.bcel.classfile.ClassFormatException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the wizard's jobs rest on: package list matching, package detection, path and file
 * helpers, the directory scan, and the extraction of a zip's jars.
 */
class RulesTest {
	/**
	 * JUnit injects a new empty directory here for each test and deletes it afterwards.
	 */
	@TempDir
	File m_dir;

	@Test
	void jarInspectorListsAZipsJarsAndTheExtractorWritesThemIntoAFolder() throws IOException {
		File zips = TestZips.create(m_dir);
		ZipFile zip = new ZipFile(new File(zips, "commons-foo-1.0.zip"));
		JarInspector inspector = new JarInspector();
		inspector.scan(zip);
		// The jar sits in the zip under "commons-foo-1.0/" but is keyed by its bare file name.
		assertEquals("[commons-foo-1.0.jar]", inspector.getJar2ZipEntryMap().keySet().toString());
		File out = new File(m_dir, "out/lib");
		inspector.extract(out);
		assertEquals("[commons-foo-1.0.jar]", Arrays.asList(out.list()).toString());
		File jar = new File(out, "commons-foo-1.0.jar");
		// The extracted file must be as long as the entry's uncompressed size.
		assertEquals(zip.getEntry("commons-foo-1.0/commons-foo-1.0.jar").getSize(), jar.length());

		// a changed file that is newer than the entry is kept, unless overwrite is asked for
		TestZips.write(jar, new byte[] { 1 });
		// Setting the time a minute ahead makes the file newer than the zip entry's time.
		jar.setLastModified(System.currentTimeMillis() + 60000);
		ArchiveExtractor extractor = new ArchiveExtractor(out.getPath());
		extractor.extractZipEntryToDestination(out, zip, zip.getEntry("commons-foo-1.0/commons-foo-1.0.jar"), false);
		assertEquals(1, jar.length());
		extractor.extractZipEntryToDestination(out, zip, zip.getEntry("commons-foo-1.0/commons-foo-1.0.jar"), true);
		assertTrue(jar.length() > 1);

		// a failed extraction gives no file
		ArchiveExtractor unwritable = new ArchiveExtractor(new File(m_dir, "missing/lib").getPath());
		// The parent "missing" does not exist, and both extraction methods are expected to give
		// null rather than throw.
		assertNull(unwritable.extractZipEntry(zip, zip.getEntry("commons-foo-1.0/commons-foo-1.0.jar")));
		assertNull(unwritable.extractZipEntryWithPath(zip, zip.getEntry("commons-foo-1.0/commons-foo-1.0.jar")));
		// The container URL is expected to be the URL of the zip file itself.
		assertEquals(new File(zips, "commons-foo-1.0.zip").toURL(), new ClassPackageList(zip).getContainerURL());
		zip.close();
	}

	@Test
	void packageListCompareGivesTheShareOfItsPackagesFoundInTheOther() {
		PackageList classes = list(new String[] { "org/foo", "org.foo.bar", "org.baz", "org.qux" });
		// '/' and '\\' count as '.', so org/foo, org.foo.bar and org.baz are found and org.qux is
		// not: 3 of 4 gives 0.75.
		assertEquals(0.75f, classes.compare(list(new String[] { "org.foo", "org\\foo\\bar", "org.baz" })));
		// An empty list gives 0 against any other list.
		assertEquals(0f, new PackageList().compare(classes));
		PackageList files = new PackageList();
		files.addPackageWithFile("java/lang/String.java");
		files.addPackageWithFile("README");
		// A path with folders yields java.lang.String, and README, which has no folder, yields the
		// empty package, listed first.
		assertEquals("[, java.lang.String]", files.toVector().toString());
	}

	@Test
	void checkPackageReadsJavaClassAndPackageListEntries() throws IOException {
		// A comment line and leading spaces before the package keyword are skipped.
		assertEquals("a.b", CheckPackage.asJavaFile(in("// x\n  package a.b;\nclass C {}"), "C.java"));
		assertNull(CheckPackage.asJavaFile(in("class C {}"), "C.java"));
		// A name not ending in .java gives null whatever the content.
		assertNull(CheckPackage.asJavaFile(in("package a.b;"), "C.txt"));

		// The package is the generated class's name without its last segment.
		assertEquals("org.foo.bar", CheckPackage.asClassFile(new ByteArrayInputStream(TestZips.classBytes("org.foo.bar.Bar")), "Bar.class"));
		assertNull(CheckPackage.asClassFile(in("x"), "Bar.java"));
		// Bad bytes under a .class name raise BCEL's ClassFormatException instead of giving null.
		assertThrows(ClassFormatException.class, () -> CheckPackage.asClassFile(in("not a class"), "Bar.class"));

		// The result starts with the file's path, followed by each line as read, with the blank
		// line kept as an empty string.
		assertEquals("[docs/api/package-list, org.foo, , org.foo.bar]",
				CheckPackage.asPackageList(in("org.foo\n\norg.foo.bar\n"), "docs/api/package-list").toString());
		// A name with more after package-list is not taken as a package list.
		assertNull(CheckPackage.asPackageList(in("org.foo"), "package-list.html"));
	}

	@Test
	void fileToolsSplitAndComparePaths() throws IOException {
		assertEquals("bar.jar", FileTools.filenameOfPath("bar.jar"));
		// Either separator is recognized, whichever comes last in the path.
		assertEquals("c.jar", FileTools.filenameOfPath("a/b\\c.jar"));
		assertEquals("c.jar", FileTools.filenameOfPath("a\\b/c.jar"));
		assertEquals("a", FileTools.pathOf("a\\b/c.jar"));
		assertEquals("a/b", FileTools.pathOf("a/b/c.jar"));
		// A bare file name has the empty string as its path.
		assertEquals("", FileTools.pathOf("c.jar"));

		File a = new File(m_dir, "a");
		File b = new File(m_dir, "b");
		TestZips.write(a, new byte[] { 1, 2, 3 });
		TestZips.write(b, new byte[] { 1, 2, 4 });
		// Equal lengths that differ in the last byte compare unequal.
		assertFalse(FileTools.compareFiles(a, b));
		TestZips.write(b, new byte[] { 1, 2 });
		// An equal prefix with different lengths (3 against 2) is still unequal.
		assertFalse(FileTools.compareFiles(a, b));
		assertFalse(FileTools.compareFiles(a, new ByteArrayInputStream(new byte[] { 1, 2 })));
		TestZips.write(b, new byte[0]);
		// An empty file against a non-empty stream is unequal too.
		assertFalse(FileTools.compareFiles(b, new ByteArrayInputStream(new byte[] { 1, 2 })));

		// an inflating entry stream gives shorter reads than a file
		byte[] random = new byte[200000];
		// The fixed seed gives the same data on every run, and random bytes barely compress, so
		// the entry stays large.
		new Random(1).nextBytes(random);
		TestZips.write(a, random);
		TestZips.write(b, TestZips.zip(new Object[] { "random", random }));
		ZipFile zip = new ZipFile(b);
		// The contents match even though the entry stream returns fewer bytes per read than the
		// file.
		assertTrue(FileTools.compareFiles(a, zip.getInputStream(zip.getEntry("random"))));
		zip.close();
	}

	@Test
	void directoryScannerFindsFilesOfTheExtensionInAllSubfolders() throws IOException {
		TestZips.create(m_dir);
		// UPPER.ZIP in a subfolder is expected to be found, so the extension match ignores case;
		// notes.txt is not found.
		TestZips.write(new File(m_dir, "zips/sub/UPPER.ZIP"), new byte[0]);
		TestZips.write(new File(m_dir, "zips/notes.txt"), new byte[0]);
		DirectoryScanner scanner = new DirectoryScanner(".zip", new NullProgressMonitor());
		scanner.processDir(new File(m_dir, "zips"));
		List names = new ArrayList();
		for (Iterator it = scanner.iterator(); it.hasNext();) {
			names.add(((File) it.next()).getName());
		}
		// The names go into a TreeSet because the scanner's order is not asserted.
		assertEquals("[UPPER.ZIP, bar-2.0.zip, commons-foo-1.0-src.zip, commons-foo-1.0.zip]", new TreeSet(names).toString());
		assertEquals(4, scanner.numberOfFiles());
		// A folder that does not exist adds nothing and does not throw, so the count stays 4.
		scanner.processDir(new File(m_dir, "missing"));
		assertEquals(4, scanner.numberOfFiles());
	}

	private static PackageList list(String[] packages) {
		PackageList list = new PackageList();
		for (int i = 0; i < packages.length; i++) {
			list.addPackage(packages[i]);
		}
		return list;
	}

	private static InputStream in(String text) {
		return new ByteArrayInputStream(text.getBytes());
	}
}
