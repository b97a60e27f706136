/*
 * Represents one archive entry inside a user-library zip and what is known about it. The
 * constructor copies the entry to a temporary file, hands it to PackageCentricZipFile for its
 * class, source and doc package lists, and removes the copy again. Source and Javadoc URLs are
 * stored later through the setters. They then drive both the SWT tree rows built by addToTree and
 * the attachments written by registerTo. Whether the archive counts as active depends on its own
 * flag and on the parent zip's state.
 */
package de.selvovex.builduserlibs;

import de.selvovex.builduserlibs.packageanalyse.PackageCentricZipFile;
import de.selvovex.builduserlibs.packageanalyse.PackageList;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.ZipEntry;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.internal.ui.wizards.buildpaths.CPListElement;
import org.eclipse.jdt.internal.ui.wizards.buildpaths.CPUserLibraryElement;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class Archive implements UserLibTreeItem {
	private final static Logger logger = Logger.getLogger(Archive.class);
	private boolean m_activated = true;
	private ZipEntry m_zipEntry;
	private UserLibZipFile m_parent;
	private PackageCentricZipFile m_pczf;
	private URL m_docURL;
	private URL m_sourceURL;
	private float m_docMatchFactor;
	private float m_sourceMatchFactor;

	/**
	 * The temp copy lives in a folder of its own, so the finally block deletes the file first and
	 * then its now empty folder; if extraction throws, newFile stays null and nothing is deleted.
	 */
	public Archive(UserLibZipFile parent, ZipEntry zipEntry) throws IOException {
		m_parent = parent;
		m_zipEntry = zipEntry;
		File newFile = null;
		try {
			newFile = FileTools.extractToTempFile(parent, zipEntry);
			m_pczf = new PackageCentricZipFile(newFile);
		} finally {
			if (newFile != null) {
				newFile.delete();
				newFile.getParentFile().delete();
			}
		}
	}

	public String getArchiveName() {
		return m_zipEntry.getName();
	}

	public UserLibZipFile getUserLibZipFile() {
		return m_parent;
	}

	public void addToTree(Tree tree) {

	}

	/**
	 * Adds one row for the archive and below it two rows for the source and doc URLs; both child
	 * rows are created in any case, so a row keeps no text while its URL is null.
	 */
	public void addToTree(TreeItem treeItem) {

		TreeItem subTreeItem;
		// Archive selbst
		subTreeItem = new TreeItem(treeItem, SWT.NONE);
		setTreeItemText(subTreeItem, getArchiveName(), isActivated());
		// Stores this archive on the row so the row can be mapped back to it.
		subTreeItem.setData(this);

		// Quellcode URL
		TreeItem subSubTreeItem = new TreeItem(subTreeItem, SWT.NONE);

		if (m_sourceURL != null) {
			setTreeItemText(subSubTreeItem, new StringBuffer("Source = ")
					.append(m_sourceURL.toExternalForm()).toString(),
					isActivated());
		}

		// Javadoc URL
		subSubTreeItem = new TreeItem(subTreeItem, SWT.NONE);
		if (m_docURL != null) {
			setTreeItemText(subSubTreeItem, new StringBuffer("Doc = ").append(
					m_docURL.toExternalForm()).toString(), isActivated());
		}
	}

	/**
	 * Flips only this archive's own flag and returns the new value; isActivated can still be false
	 * if the parent zip is deactivated.
	 */
	public boolean toggleActivation() {
		return (m_activated = !m_activated);
	}

	public boolean isActivated() {
		if (m_activated && getUserLibZipFile().isActivated()) {
			return true;
		}
		return false;
	}

	/**
	 * A null or empty vector adds nothing; otherwise one category row named nodeName is added,
	 * with one child row per element, each element cast to String.
	 */
	private void addSubTreeToTree(Vector itemVector, String nodeName,
			TreeItem currentTreeItem) {
		if (itemVector == null || itemVector.isEmpty()) {
			return;
		}

		TreeItem catTreeItem;
		catTreeItem = new TreeItem(currentTreeItem, SWT.NONE);
		setTreeItemText(catTreeItem, nodeName, isActivated());

		TreeItem subTreeItem;
		for (Iterator it = itemVector.iterator(); it.hasNext();) {
			subTreeItem = new TreeItem(catTreeItem, SWT.NONE);
			setTreeItemText(subTreeItem, (String) it.next(), isActivated());
		}
	}

	/**
	 * Inactive rows are grayed and bracketed, so "a.jar" shows as "[a.jar]"; the active branch
	 * only sets the text.
	 */
	public static void setTreeItemText(TreeItem treeItem, String text,
			boolean activation) {
		if (!activation) {
			treeItem.setGrayed(true);
			treeItem.setText(new StringBuffer("[").append(text).append("]")
					.toString());
		} else {
			treeItem.setText(text);
		}
	}

	public PackageList getClassPackageList() {
		return m_pczf.getClassPackageList();
	}

	public PackageList getSourcePackageList() {
		return m_pczf.getJavaPackageList();
	}

	public Vector getDocPackageList() {
		Vector vec = new Vector();
		Iterator it = m_pczf.getDocPackageNames().iterator();
		while (it.hasNext()) {
			vec.add(m_pczf.getDocPackageList((String) it.next()));
		}
		return vec;
	}

	/**
	 * Both URLs stay null until set; addToTree and registerTo then leave out the source or doc
	 * details.
	 */
	public void setDocURL(URL containerURL) {
		m_docURL = containerURL;
	}

	public void setSourceURL(URL containerURL) {
		m_sourceURL = containerURL;
	}

	public void setDocMatchFactor(float maxMatchFactor) {
		m_docMatchFactor = maxMatchFactor;
	}

	public void setSourceMatchFactor(float maxMatchFactor) {
		m_sourceMatchFactor = maxMatchFactor;
	}

	/**
	 * Writes the entry into target under its bare file name, creating target when it is missing.
	 */
	public void extractTo(File target) throws IOException {
		FileTools.extractToDir(m_parent, m_zipEntry, target);
	}

	public void registerTo(CPUserLibraryElement newLibrary, File target) {
		// Das Archiv
		// Der Pfad wird nicht überprüft!
		String path = new File(new StringBuffer(target.getAbsolutePath())
				.append(File.separatorChar).append(
						FileTools.filenameOfPath(m_zipEntry.getName()))
				.toString()).getAbsolutePath();

		// Points at target plus the entry's file name, the same file extractTo writes for that
		// target.
		CPListElement newArchive = new CPListElement(newLibrary, null,
				IClasspathEntry.CPE_LIBRARY, Path.fromOSString(path), null);
		newLibrary.add(newArchive);
		IPath sourceAttach;
		if (m_sourceURL != null) {
			// The source attachment is looked up in target as well, under the file name taken from
			// the source URL's file part.
			path = new StringBuffer(target.getAbsolutePath())
					.append(File.separatorChar).append(
							FileTools
									.filenameOfPath(m_sourceURL.getFile()))
					.toString();
			sourceAttach = Path.fromOSString(path);
			newArchive.setAttribute(CPListElement.SOURCEATTACHMENT,
					sourceAttach);
		}
		if (m_docURL != null) {
			try {
				String docInnerPath = m_docURL.getPath().substring(m_docURL.getPath().indexOf('!'));
				String file = FileTools.filenameOfPath(m_docURL.getPath().substring(0,m_docURL.getPath().indexOf('!')));
				URL url = new URL(new StringBuffer("jar:file://").append(target).append("/").append(file).append(docInnerPath).toString());
				newArchive.setAttribute(CPListElement.JAVADOC, url.toExternalForm());
			} catch (MalformedURLException e) {
			}

		}
	}
}
