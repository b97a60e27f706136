/*
 * Runs the Model end to end on the zips from TestZips. setUp gives it two Text fields plus the zip
 * folder and an empty target folder. scanZipFiles fills an SWT Tree whose items carry UserLib,
 * UserLibZipFile and Archive objects as data, and copyZipFiles, extractJarFiles and registerLib
 * then act on what is still active. Each test scans before it toggles, drags, copies or registers.
 * Tree items are looked up by text through item and texts, and registered entries by path through
 * entry.
 */
package de.selvovex.builduserlibs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import de.selvovex.builduserlibs.page.ZipFileSelectionPageView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.TreeSet;

import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.internal.ui.wizards.buildpaths.CPListElement;
import org.eclipse.jdt.internal.ui.wizards.buildpaths.CPUserLibraryElement;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The wizard's jobs, run through the Model as its pages use it: the location check, the scan into
 * the tree, toggling, dragging a zip to another lib, and Finish's copy, extract and registration.
 */
class WizardJobsTest {
	/**
	 * A new folder for each test, so copies from one test never reach another.
	 */
	@TempDir
	File m_dir;
	private File m_zips;
	private File m_target;
	private Shell m_shell;
	private Tree m_tree;
	private Model m_model;

	@BeforeEach
	void setUp() throws IOException {
		m_zips = TestZips.create(m_dir);
		m_target = new File(m_dir, "target");
		m_target.mkdir();
		// Tree and Text need a real Shell on the default Display; tearDown disposes it together
		// with its children.
		m_shell = new Shell(Display.getDefault());
		m_tree = new Tree(m_shell, SWT.NONE);
		m_model = new Model();
		// The widgets are set first, then the path strings.
		m_model.setZipRoot(new Text(m_shell, SWT.NONE));
		m_model.setTargetRoot(new Text(m_shell, SWT.NONE));
		m_model.setZipRoot(m_zips.getPath());
		m_model.setTargetRoot(m_target.getPath());
	}

	@AfterEach
	void tearDown() {
		m_shell.dispose();
	}

	@Test
	void locationPageIsCompleteOnlyForTwoExistingFolders() {
		// Both folders exist after setUp; an empty target or a zip root that does not exist makes
		// the page incomplete.
		assertTrue(m_model.isLocationPageCompleted());
		m_model.setTargetRoot("");
		assertFalse(m_model.isLocationPageCompleted());
		m_model.setTargetRoot(m_target.getPath());
		m_model.setZipRoot(new File(m_dir, "missing").getPath());
		assertFalse(m_model.isLocationPageCompleted());
	}

	@Test
	void scanGroupsZipsByNameAndMatchesEachJarToSourcesAndJavadoc() throws Exception {
		m_model.scanZipFiles(m_tree);
		// Zips are grouped by name without version or -src: both commons-foo zips form
		// commons-foo, and sub/bar-2.0.zip forms bar, which shows that subfolders are scanned.
		assertEquals("[bar, commons-foo]", texts(m_tree.getItems()));
		assertTrue(m_model.canFinish());
		TreeItem foo = item(m_tree.getItems(), "commons-foo");
		assertEquals("[Jars, commons-foo-1.0-src.zip, commons-foo-1.0.zip]", texts(foo.getItems()));
		// Jar items are labeled with their entry path inside the zip.
		TreeItem jar = item(item(foo.getItems(), "Jars").getItems(), "commons-foo-1.0/commons-foo-1.0.jar");
		// The source is the -src zip of the same lib. The javadoc is the folder holding
		// package-list inside the binary zip, given as a jar: URL.
		assertEquals("Source = " + new File(m_zips, "commons-foo-1.0-src.zip").toURL(), jar.getItem(0).getText());
		assertEquals("Doc = jar:" + new File(m_zips, "commons-foo-1.0.zip").toURL() + "!/commons-foo-1.0/docs/api",
				jar.getItem(1).getText());
	}

	@Test
	void scanMatchesAJarToTheSourcesAndJavadocJarsBesideIt() {
		m_model.scanZipFiles(m_tree);
		TreeItem jar = item(item(item(m_tree.getItems(), "bar").getItems(), "Jars").getItems(), "bar.jar");
		// A regex is needed because the temporary path varies. The -sources and -javadoc jars
		// beside bar.jar are matched, and the javadoc root is "!/" because package-list sits at
		// that jar's top.
		assertTrue(jar.getItem(0).getText().matches("Source = file:/.*/bar-sources\\.jar"), jar.getItem(0).getText());
		assertTrue(jar.getItem(1).getText().matches("Doc = jar:file:/.*/bar-javadoc\\.jar!/"), jar.getItem(1).getText());
	}

	@Test
	void scanKeepsAZipWithAMalformedClassAndTheZipsBesideIt() throws IOException {
		// The zip's .class entry holds text, which is not a valid class; the scan must still list
		// it as its own lib next to the others.
		TestZips.write(new File(m_zips, "broken-1.0.zip"), TestZips.zip(new Object[] { "x/Bad.class", "not a class" }));
		m_model.scanZipFiles(m_tree);
		assertEquals("[bar, broken, commons-foo]", texts(m_tree.getItems()));
	}

	@Test
	void scanAgainAfterBackShowsTheLastScanOnly() {
		m_model.scanZipFiles(m_tree);
		// The second scan replaces the first; a count of 2 rules out duplicated roots.
		m_model.scanZipFiles(m_tree);
		assertEquals("[bar, commons-foo]", texts(m_tree.getItems()));
		assertEquals(2, m_tree.getItemCount());
	}

	@Test
	void finishCopiesZipsExtractsJarsAndRegistersSourceAndJavadoc() {
		m_model.scanZipFiles(m_tree);
		// Copy runs before extract, as Finish does; each lib gets a folder of its name under the
		// target.
		m_model.copyZipFiles();
		m_model.extractJarFiles();
		File fooDir = new File(m_target, "commons-foo");
		assertTrue(new File(fooDir, "commons-foo-1.0.zip").isFile());
		assertTrue(new File(fooDir, "commons-foo-1.0-src.zip").isFile());
		assertTrue(new File(fooDir, "commons-foo-1.0.jar").isFile());

		CPListElement entry = entry(register("commons-foo"), new File(fooDir, "commons-foo-1.0.jar"));
		assertEquals(new Path(new File(fooDir, "commons-foo-1.0-src.zip").getPath()), entry.getAttribute(CPListElement.SOURCEATTACHMENT));
		String javadoc = "jar:file://" + fooDir.getAbsolutePath() + "/commons-foo-1.0.zip!/commons-foo-1.0/docs/api";
		assertEquals(javadoc, entry.getAttribute(CPListElement.JAVADOC));
	}

	@Test
	void finishKeepsTheNamesOfJarsAtTheTopOfAZipAndAttachesTheirCopiedSourcesAndJavadoc() {
		m_model.scanZipFiles(m_tree);
		m_model.copyZipFiles();
		m_model.extractJarFiles();
		File barDir = new File(m_target, "bar");
		// Jars at the top of a zip keep their names in the lib folder, next to the copied zip.
		assertEquals("[bar-2.0.zip, bar-javadoc.jar, bar-sources.jar, bar.jar]", new TreeSet(Arrays.asList(barDir.list())).toString());

		// registered archive by archive: adding a second entry to one element needs a running workspace
		CPUserLibraryElement element = new CPUserLibraryElement("bar", false, null);
		TreeItem jars = item(item(m_tree.getItems(), "bar").getItems(), "Jars");
		((Archive) item(jars.getItems(), "bar.jar").getData()).registerTo(element, barDir);
		CPListElement entry = entry(element, new File(barDir, "bar.jar"));
		assertEquals(new Path(new File(barDir, "bar-sources.jar").getPath()), entry.getAttribute(CPListElement.SOURCEATTACHMENT));
		assertEquals("jar:file://" + barDir.getAbsolutePath() + "/bar-javadoc.jar!/", entry.getAttribute(CPListElement.JAVADOC));
	}

	@Test
	void deactivatedLibsAndZipsAreLeftOutOfCopyExtractAndRegistration() {
		m_model.scanZipFiles(m_tree);
		TreeItem foo = item(m_tree.getItems(), "commons-foo");
		// toggleActivation returns the new state; false after one toggle shows that items start
		// active.
		assertFalse(m_model.toggleActivation(item(m_tree.getItems(), "bar")));
		assertFalse(m_model.toggleActivation(item(foo.getItems(), "commons-foo-1.0.zip")));
		m_model.copyZipFiles();
		m_model.extractJarFiles();
		assertFalse(new File(m_target, "bar").exists());
		// Only the -src zip is left, since the deactivated binary zip was neither copied nor had
		// its jar extracted.
		assertEquals("[commons-foo-1.0-src.zip]", Arrays.asList(new File(m_target, "commons-foo").list()).toString());
		// An inactive lib registers to null.
		assertNull(((UserLib) item(m_tree.getItems(), "bar").getData()).registerLib(m_target));
		// commons-foo registers with no children because its only jar came from the deactivated
		// zip.
		assertEquals(0, register("commons-foo").getChildren().length);
	}

	@Test
	void draggedZipMovesToTheLibItIsDroppedOn() {
		m_model.scanZipFiles(m_tree);
		UserLib bar = (UserLib) item(m_tree.getItems(), "bar").getData();
		UserLibZipFile dragged = (UserLibZipFile) item(item(m_tree.getItems(), "commons-foo").getItems(), "commons-foo-1.0-src.zip").getData();
		Clipboard clipboard = new Clipboard(m_shell.getDisplay());
		// The clipboard round trip runs javaToNative and nativeToJava without a real drag.
		clipboard.setContents(new Object[] { new UserLibZipFile[] { dragged } }, new Transfer[] { UserLibZipFileTransfer.getInstance() });
		UserLibZipFile[] dropped = (UserLibZipFile[]) clipboard.getContents(UserLibZipFileTransfer.getInstance());
		clipboard.dispose();
		// The drop gives a new object rebuilt from the path, not the dragged one.
		assertNotSame(dragged, dropped[0]);

		// what the view's drop and then dragFinished do
		m_model.addZipToUserLib(bar, dropped[0]);
		m_model.removeZipFromUserLib(dragged);
		// The dropped copy now belongs to bar, and the dragged one has been removed from
		// commons-foo.
		assertSame(bar, dropped[0].getUserLib());
		m_model.copyZipFiles();
		assertTrue(new File(m_target, "bar/commons-foo-1.0-src.zip").isFile());
		assertFalse(new File(m_target, "commons-foo/commons-foo-1.0-src.zip").exists());
		CPListElement fooJar = entry(register("commons-foo"), new File(m_target, "commons-foo/commons-foo-1.0.jar"));
		// commons-foo's jar loses its source attachment because the -src zip now belongs to bar.
		assertNull(fooJar.getAttribute(CPListElement.SOURCEATTACHMENT));
	}

	@Test
	void zipWithJarsDroppedOnALibWithoutJarsShowsTheJars() throws IOException {
		// Without the binary zip, commons-foo has only its source zip and no Jars item.
		new File(m_zips, "commons-foo-1.0.zip").delete();
		m_model.scanZipFiles(m_tree);
		TreeItem foo = item(m_tree.getItems(), "commons-foo");
		assertEquals("[commons-foo-1.0-src.zip]", texts(foo.getItems()));

		// what the view's drop and then dragFinished do
		UserLibZipFile dropped = new UserLibZipFile(new File(m_zips, "sub/bar-2.0.zip"));
		m_model.addZipToUserLib((UserLib) foo.getData(), dropped);
		dropped.addToTree(foo);
		// updateLibEntries rebuilds the Jars item, so the three jars of bar-2.0.zip appear under
		// commons-foo.
		m_model.updateLibEntries(m_tree);
		assertEquals("[bar-javadoc.jar, bar-sources.jar, bar.jar]", texts(item(foo.getItems(), "Jars").getItems()));
	}

	@Test
	void dragStartsOnlyWhenEverySelectedItemIsAZip() throws Exception {
		// The page view's tree holds a DragSource under DND.DRAG_SOURCE_KEY, which dragStart
		// fires.
		Tree tree = new ZipFileSelectionPageView(null, m_model).createTreeControl(m_shell);
		m_model.scanZipFiles(tree);
		TreeItem zip = item(item(tree.getItems(), "bar").getItems(), "bar-2.0.zip");
		// A mixed selection of a zip and a lib.
		tree.setSelection(new TreeItem[] { zip, item(tree.getItems(), "commons-foo") });
		assertFalse(dragStart(tree));
		tree.setSelection(zip);
		assertTrue(dragStart(tree));
	}

	private static boolean dragStart(Tree tree) throws Exception {
		// DNDEvent is not public in SWT, so reflection builds one for the DragStart listeners.
		Constructor constructor = Class.forName("org.eclipse.swt.dnd.DNDEvent").getDeclaredConstructor();
		constructor.setAccessible(true);
		Event event = (Event) constructor.newInstance();
		// doit starts true, so a false result can only come from a listener vetoing the drag.
		event.doit = true;
		((DragSource) tree.getData(DND.DRAG_SOURCE_KEY)).notifyListeners(DND.DragStart, event);
		return event.doit;
	}

	private CPUserLibraryElement register(String lib) {
		// Registers the lib of the named root item against the target folder.
		return ((UserLib) item(m_tree.getItems(), lib).getData()).registerLib(m_target);
	}

	private static CPListElement entry(CPUserLibraryElement element, File jar) {
		CPListElement[] children = element.getChildren();
		for (int i = 0; i < children.length; i++) {
			// Entries are matched by the jar's absolute path as an Eclipse Path.
			if (children[i].getPath().equals(new Path(jar.getAbsolutePath()))) {
				return children[i];
			}
		}
		// fail throws, so the return after it is never reached.
		fail("no entry for " + jar + " in " + Arrays.asList(children));
		return null;
	}

	private static TreeItem item(TreeItem[] items, String text) {
		for (int i = 0; i < items.length; i++) {
			if (items[i].getText().equals(text)) {
				return items[i];
			}
		}
		fail("no item " + text + " in " + texts(items));
		return null;
	}

	private static String texts(TreeItem[] items) {
		// A sorted set makes the assertions independent of item order; duplicate texts collapse
		// into one.
		TreeSet texts = new TreeSet();
		for (int i = 0; i < items.length; i++) {
			texts.add(items[i].getText());
		}
		return texts.toString();
	}
}
