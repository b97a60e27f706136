/*
 * Wraps a user library's zip file. The superclass constructor first collects the package names of
 * the entries, then each jar entry found becomes an Archive kept in m_archiveVec. The zip shows in
 * an SWT tree with its activation state, and copyTo, extractJarTo and registerLibTo act only while
 * its own flag is set. isActivated also asks the parent UserLib, so setUserLib must be called
 * before any tree method.
 */
package de.selvovex.builduserlibs;

import de.selvovex.builduserlibs.packageanalyse.PackageCentricZipFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;

import org.apache.log4j.Logger;
import org.eclipse.jdt.internal.ui.wizards.buildpaths.CPUserLibraryElement;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Zip file of a <code>UserLib</code> that holds the jar archives of the
 * user library.
 */
public class UserLibZipFile extends PackageCentricZipFile implements UserLibTreeItem {
	private static final Logger logger= Logger.getLogger(UserLibZipFile.class);

    public static final String SUB_TYPE_SRC_PACKAGE        = "Source Packages";
    public static final String SUB_TYPE_CLASS_PACKAGE      = "Class Packages";
    public static final String SUB_TYPE_DOC_PACKAGE        = "Doc Packages";
    
    /** the zip file of the user lib */
    private File m_file;
    /** activated/deactivated filter flag */
    private boolean m_activated = true;
    /** the user lib this zip file belongs to */
	private UserLib m_parentUserLib;
    /** contains Archive objects */
	private Vector m_archiveVec;
    
    /**
     * super(file) opens the zip and collects package names first; m_archiveVec must exist before
     * scanForArchiveFiles adds to it.
     */
    public UserLibZipFile(File file) throws ZipException, IOException {
        super(file);
        m_file = file;
        m_archiveVec = new Vector();
        
        scanForArchiveFiles();
    }
    
    public String getFileNamePart() {
        return this.m_file.getName();
    }
    
    public File getFile() {
        return this.m_file;
    }
    
    public void setUserLib(UserLib userlib) {
        this.m_parentUserLib = userlib;
    }
    
    public UserLib getUserLib() {
        return this.m_parentUserLib;
    }
    
    /**
     * Returns the live vector, not a copy, so a caller's changes alter what extractJarTo and
     * registerLibTo iterate.
     */
    public Vector getArchives() {
    	
        return this.m_archiveVec;
    }

    /**
     * Scans the zip file for jar entries and registers each of them as an
     * <code>Archive</code>.
     */
    private void scanForArchiveFiles() {
    	
    	// An IOException while creating an Archive ends the scan at that entry and is only logged
    	// at debug level, so construction still succeeds with the archives found so far.
    	try {
        	Enumeration zipEnum = this.entries();
        	while (zipEnum.hasMoreElements()) {
        		ZipEntry zipEntry = (ZipEntry)zipEnum.nextElement();
        		if (!zipEntry.isDirectory()) {
            		// The name is lowercased first, so lib/Foo.JAR counts as a jar.
            		if (zipEntry.getName().toLowerCase().endsWith(".jar")) {
            			Archive archive = new Archive(this, zipEntry);
            			this.m_archiveVec.add(archive);
            		}
            	}
            }
    	}
		catch(IOException exc) {
			logger.debug("Process ZIP-File = " + m_file.getAbsolutePath() + " had an exception:", exc);
		}
    }
    
    public void addToTree(Tree tree) {
    	
    	TreeItem subTreeItem = new TreeItem(tree, SWT.NONE);
        Archive.setTreeItemText(subTreeItem, this.m_file.getName(), this.isActivated()); 
    }

    /**
     * Unlike the Tree variant, this attaches the object with setData, so a handler of a selected
     * item can get back to this zip.
     */
    public void addToTree(TreeItem treeItem) {
    	
    	TreeItem subTreeItem = new TreeItem(treeItem, SWT.NONE);
        Archive.setTreeItemText(subTreeItem, this.m_file.getName(), this.isActivated());
        subTreeItem.setData(this);
    }

    /**
     * Flips only the own flag and returns its new value, e.g. true becomes false and false is
     * returned.
     */
    public boolean toggleActivation() {
        return this.m_activated = !this.m_activated;
    }

    /**
     * True only when both this zip and its parent UserLib are active; a NullPointerException
     * follows if setUserLib was never called.
     */
    public boolean isActivated() {
        return m_activated && this.getUserLib().isActivated();
    }

    /**
     * Inserts sub tree items into the tree.
     *
     */
    private void addSubTreeToTree(Vector vec, String subTreeName, TreeItem treeItem) {
        
        if (vec == null || vec.isEmpty()) {
            return;
        }
        TreeItem catTreeItem = new TreeItem(treeItem, SWT.NONE);
        Archive.setTreeItemText(catTreeItem, subTreeName, this.isActivated());
        
        // String elements become plain leaves and Archive elements add their own subtree under the
        // category; other types are skipped.
        Iterator it = vec.iterator();
        while (it.hasNext()) {
            Object obj = it.next();
            if (obj instanceof String) {
                TreeItem subTreeItem = new TreeItem(catTreeItem, SWT.NONE);
                Archive.setTreeItemText(subTreeItem, (String)obj, this.isActivated());
            }
            else if (obj instanceof Archive) {
                Archive archive = (Archive)obj;
                archive.addToTree(catTreeItem);
            }
            
        }
    }
    
    public void copyTo(File target) {

    	try {
            // Only this zip's own flag is checked, not the parent library's, as also in
            // extractJarTo and registerLibTo.
            if (this.m_activated) {
            	// The copy keeps the source name, e.g. target /out and file a.zip give /out/a.zip.
            	File newFile = new File(target.getAbsolutePath() + File.separatorChar + this.getFileNamePart());
            	OutputStream out = new FileOutputStream(newFile);
            	InputStream in = new FileInputStream(this.m_file);
            	FileTools.copyFileContent(in, out);
            }
    	}
		catch(IOException exc) {
			logger.error("Zip file "+ m_file.getAbsolutePath()+ " not copied to "+ target.getAbsolutePath(), exc);
		}
    }
    
    public void extractJarTo(File target) {

    	// The try encloses the whole loop, so the first archive that fails stops the remaining
    	// ones, and the error is only logged.
    	try {
            if (this.m_activated) {
            	Iterator it = this.m_archiveVec.iterator();
            	while (it.hasNext()) {
    				Archive archive = (Archive)it.next();
    				archive.extractTo(target);
                }
            }
    	}
		catch(IOException exc) {
			logger.error("Can't extract from "+ m_file.getAbsolutePath()+ " a jar file to "+ target.getAbsolutePath(), exc);
		}
    }


    public void registerLibTo(CPUserLibraryElement userLibElement, File target) {

        if (this.m_activated) {
        	Iterator it = this.m_archiveVec.iterator();
        	while (it.hasNext()) {
				Archive archive = (Archive)it.next();
				archive.registerTo(userLibElement, target);
            }
        }
    }

}
