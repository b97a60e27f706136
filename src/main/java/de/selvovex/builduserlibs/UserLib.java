package de.selvovex.builduserlibs;

import de.selvovex.builduserlibs.packageanalyse.PackageList;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.jdt.internal.ui.wizards.buildpaths.CPUserLibraryElement;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class UserLib implements UserLibTreeItem {
	private String m_name;
	/**
	 * Stays null until the first addZipFile; several methods rely on catching the resulting
	 * NullPointerException.
	 */
	private Vector m_zipFiles;
	private boolean m_activated = true;
	private boolean m_modified = false;
	
	public UserLib(String name) {
		super();
		setName(name);
	}
	public String getName() {
		return m_name;
	}
	public void setName(String name) {
		this.m_name = name;
	}
	
	/**
	 * adds a zip file to a bunch user lib 
	 * @param zipLib
	 */
	public void addZipFile(UserLibZipFile zipLib) {
		try {
			// On the first add, setUserLib has already run before add throws, so the catch adds
			// without calling it again.
			zipLib.setUserLib(this);
			m_zipFiles.add(zipLib);
		}
		catch (NullPointerException e) {
			m_zipFiles = new Vector();
			m_zipFiles.add(zipLib);
		}
		m_modified = true;
		// Rematching runs after every add or remove, so source and doc URLs follow the current set
		// of activated archives.
		matchJar2SourceDoc();
	}
	
	/**
	 *  removes a zip file to a bunch user lib 
	 * @param element
	 */
	public void removeZipFile(UserLibZipFile element) {
		try {
			m_zipFiles.remove(element);
			m_modified = true;
		}
		catch (NullPointerException e) {
			// no zip files yet, nothing to remove
			return;
		}
		// Skipped when the catch returns; with no zip files the matching loop would throw anyway.
		matchJar2SourceDoc();
	}

	/**
	 * adds itself and sub items to the tree
	 * @param tree
	 */
	public void addToTree(Tree tree) {
			TreeItem treeItem = new TreeItem(tree, SWT.NONE);
			Archive.setTreeItemText(treeItem, m_name, m_activated);
			// simplify getting the object married to a TreeItem to get activation, de-activation.
			treeItem.setData(this);
			// With no zip files the iterator throws and the item stays without children.
			try {
				// add all Zip File related items to the tree
				Iterator it = m_zipFiles.iterator();
				while (it.hasNext()) {
					((UserLibZipFile)it.next()).addToTree(treeItem);
				}
				// add all Jar File related items to a subtree below the just created zip tree item
				Vector jars = retrieveAllArchives();
				addSubTreeToTree(jars, "Jars", treeItem);
			}
			catch (NullPointerException e) {}
	}


	/**
	 * collects the activated archives of all activated zip files
	 */
	private Vector retrieveAllArchives() {
		Vector jars = new Vector();
		Iterator it = m_zipFiles.iterator();
		while (it.hasNext()) {
			UserLibZipFile zip = (UserLibZipFile)it.next();
			if (zip.isActivated()) {
				// adds activated Jar files to Jars array for sorting
				Iterator jarIt = zip.getArchives().iterator();
				while (jarIt.hasNext()) {
					Archive jarArchive = (Archive)jarIt.next();
					if (jarArchive.isActivated()) {
						jars.add(jarArchive);
					}
				}
			}
		}
		return jars;
	}

	/**
	 * specialized method needed for sub tree items.
	 **/
	public void addToTree(TreeItem treeItem) {
	}

	
	/**
	 * toggles the activation state
	 * 
	 * @return current state
	 */
	public boolean toggleActivation() {
		// Assigns and returns the new state.
		return m_activated = !m_activated;
	}
	
	/**
	 * 
	 * @return current activation state
	 */
	public boolean isActivated() {
		return  m_activated;
	}
	

	/**
	 * adds a sub tree to the tree view
	 * 
	 * @param vec
	 * @param subTreeName
	 * @param treeItem
	 */
	private void addSubTreeToTree(Vector vec, String subTreeName, TreeItem treeItem) {
		// create sub tree
		if (vec == null || vec.isEmpty()) return;
		TreeItem catTreeItem = new TreeItem(treeItem, SWT.NONE);
		Archive.setTreeItemText(catTreeItem, subTreeName, isActivated());
		// add items
		Iterator it = vec.iterator();
		while (it.hasNext()) {
			Object obj = it.next();
			if (obj instanceof String) {
				TreeItem subTreeItem = new TreeItem(catTreeItem, SWT.NONE);
				Archive.setTreeItemText(subTreeItem, (String) obj, isActivated());
			}
			else if (obj instanceof Archive) {
				((Archive)obj).addToTree(catTreeItem);
			}
		}
	}
	
	
	/**
	 * match source and javadoc packages to jar files from this user lib
	 *
	 */
	private void matchJar2SourceDoc() {
		Vector jars = new Vector();
		Vector sourceJars = new Vector();
		Vector docJars = new Vector();

		// collect all archives
		Iterator it = m_zipFiles.iterator();
		while (it.hasNext()) {
			UserLibZipFile zip = (UserLibZipFile)it.next();
			if (zip.isActivated()) {
				// collect class, source and doc archives from activated jar files
				Iterator jarIt = zip.getArchives().iterator();
				while (jarIt.hasNext()) {
					Archive jarArchive = (Archive)jarIt.next();
					if (jarArchive.isActivated()) {
						if (jarArchive.getClassPackageList() != null && jarArchive.getClassPackageList().size() != 0) {
							jars.add(jarArchive);
						}						
						if (jarArchive.getSourcePackageList() != null && jarArchive.getSourcePackageList().size() != 0) {
							sourceJars.add(jarArchive);
						}						
						if (jarArchive.getDocPackageList() != null && jarArchive.getDocPackageList().size() != 0) {
							docJars.add(jarArchive);
						}						
					}
				}
				// collect all java sources for matching,
				sourceJars.add(zip.getJavaPackageList());
				
				Iterator docIt = zip.getDocPackageNames().iterator();
				while (docIt.hasNext()) {
					docJars.add(zip.getDocPackageList((String)docIt.next()));
				}
			}
		}
		
		// find matching sources and docs
		it = jars.iterator();
		while (it.hasNext()) {
			Archive jarArchive = (Archive)it.next();
			PackageList pkgLst = jarArchive.getClassPackageList();
			float maxMatchFactor = 0.0f;
			float match = 0.0f;
			Archive bestMatchArchive = null;
			PackageList bestMatchPackageList = null;
			// match source
			Iterator srcIt = sourceJars.iterator();
			while (srcIt.hasNext()) {
				Object obj = srcIt.next();
				if (obj instanceof Archive) {
					match = pkgLst.compare(((Archive)obj).getSourcePackageList());
					if (match > maxMatchFactor) {
						maxMatchFactor = match;
						bestMatchArchive = (Archive)obj;
						bestMatchPackageList = null;
					}
				}
				// this is zip.getJavaPackageList() for source files inside the zip
				else {
					match = pkgLst.compare((PackageList)obj);
					if (match > maxMatchFactor) {
						maxMatchFactor = match;
						bestMatchArchive = null;
						bestMatchPackageList = (PackageList)obj;
					}
				}
			}			
			// A match counts only above 0.5, e.g. 0.6 sets a URL while 0.5 clears it; ties
			// keep the first candidate because the test is strictly greater.
			if (maxMatchFactor > 0.5) {
				if (bestMatchArchive != null) {
					jarArchive.setSourceURL(bestMatchArchive.getSourcePackageList().getContainerURL());
					jarArchive.setSourceMatchFactor(maxMatchFactor);
				}
				else {
					jarArchive.setSourceURL(bestMatchPackageList.getContainerURL());
					jarArchive.setSourceMatchFactor(maxMatchFactor);				
				}
			}
			else {
				jarArchive.setSourceURL(null);
				jarArchive.setSourceMatchFactor(0.0f);
			}
			// match doc
			maxMatchFactor = 0.0f;
			match = 0.0f;
			bestMatchPackageList = null;
			Iterator docIt = docJars.iterator();
			while (docIt.hasNext()) {
				Object obj = docIt.next();
				if (obj instanceof Archive) {
					Iterator tempDocIt = ((Archive)obj).getDocPackageList().iterator();
					while (tempDocIt.hasNext()) {
						PackageList docPkgLst = (PackageList)tempDocIt.next();
						match = pkgLst.compare(docPkgLst);
						if (match > maxMatchFactor) {
							maxMatchFactor = match;
							bestMatchPackageList = docPkgLst;
						}
					}
				}
				// this is like zip.getJavaPackageList() for internal javadoc files
				else {
					match = pkgLst.compare((PackageList)obj);
					if (match > maxMatchFactor) {
						maxMatchFactor = match;
						bestMatchPackageList = (PackageList)obj;
					}
				}
			}			
			if (maxMatchFactor > 0.5) {
				// The URL is that of the doc list that matched, in a doc archive or in the zip.
				jarArchive.setDocURL(bestMatchPackageList.getContainerURL());
				jarArchive.setDocMatchFactor(maxMatchFactor);	
			}			
			else {
				jarArchive.setDocURL(null);
				jarArchive.setDocMatchFactor(0.0f);
			}
		}
	}
	

	/**
	 * copies zipfiles to disk
	 * @param target
	 */
	public void copyTo(File target) {
		// apply deactivation
		try {
			// Deactivated libs and libs without zip files write nothing; the directory is named
			// after the lib.
			if (m_activated) {
				Iterator it = m_zipFiles.iterator();
				File dir = new File(target.getAbsolutePath() + File.separatorChar + m_name);
				dir.mkdir();
				while (it.hasNext()) {
					((UserLibZipFile)it.next()).copyTo(dir);
				}
			}
		}
		catch (NullPointerException e) {}
	}
	
	
	/**
	 * extract jar files from to disk, population later on the source, doc attributes
	 * @param target
	 */
	public void extractJarTo(File target) {
		// apply deactivation
		try {
			if (m_activated) {
				Iterator it = m_zipFiles.iterator();
				File dir = new File(target.getAbsolutePath() + File.separatorChar + m_name);
				dir.mkdir();
				while (it.hasNext()) {
					((UserLibZipFile)it.next()).extractJarTo(dir);
				}
			}
		}
		catch (NullPointerException e) {}
	}
	
	/**
	 * registers the user library to the eclipse build path
	 * @param target
	 */
	public CPUserLibraryElement registerLib(File target) {
		// Unlike copyTo, no NullPointerException catch: an activated lib with no zip files throws
		// here.
		if (m_activated) {
			// create a new ClassPathUserLibraryElement ...
			
			CPUserLibraryElement element = new CPUserLibraryElement(getName(), false, null);
			Iterator it = m_zipFiles.iterator();
			File dir = new File(target.getAbsolutePath() + File.separatorChar + m_name);
			dir.mkdir();

			while (it.hasNext()) {
				((UserLibZipFile)it.next()).registerLibTo(element, dir);
			}
			return element;
		}
		return null;
	}
	
	/**
	 * is called if an update of the tree view is required 
	 **/
	public void refreshTree(TreeItem treeItem) {
		TreeItem controls[] = treeItem.getItems();
		// copy the sets for a remove/add actions
		HashSet oldZipFiles = new HashSet();
		// Zip files still left in this set after the scan have no tree item yet and are added
		// below.
		oldZipFiles.addAll(m_zipFiles);
		// find the jar item, mark it for later update
		TreeItem jarItem = null;
		for(int i = 0; i < controls.length; i++){
			if(!oldZipFiles.remove(controls[i].getData()) ){
				// The "Jars" node is recognised by its label, so renaming it in addSubTreeToTree
				// would get it disposed.
				if (!controls[i].getText().equals("Jars")) {
					controls[i].dispose();
				}
				else {
					jarItem = controls[i];
				}
			}
		}
		if (!oldZipFiles.isEmpty()) {
			Iterator it = oldZipFiles.iterator();
			while (it.hasNext()) {
				((UserLibZipFile)it.next()).addToTree(treeItem);
			}
		}
		// finally refresh the Jar Tree
		if (jarItem == null) {
			// a lib that had no jars gets its jar branch once zip files with jars are added
			addSubTreeToTree(retrieveAllArchives(), "Jars", treeItem);
		}
		else {
			// The jar branch is rebuilt from scratch.
			controls = jarItem.getItems();
			for(int i = 0; i < controls.length; i++){
				controls[i].dispose();
			}
			// create one item per Archive
			Iterator it = retrieveAllArchives().iterator();
			while (it.hasNext()) {
				((Archive)it.next()).addToTree(jarItem);
			}
		}
	}
	
	
	/**
	 * tells the outside world a tree refresh is necessary
	 * 
	 * @return
	 */
	public boolean needsTreeBranchRefresh() {
		// Reading the flag clears it, so only the first caller after a change sees true.
		if (m_modified == false) return false;
		m_modified = false;
		return true;
	}
		
}
