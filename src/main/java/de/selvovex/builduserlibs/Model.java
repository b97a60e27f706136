package de.selvovex.builduserlibs;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.ClasspathContainerInitializer;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.ui.util.ExceptionHandler;
import org.eclipse.jdt.internal.ui.wizards.buildpaths.CPUserLibraryElement;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;

public class Model {

	private final static Logger logger = Logger.getLogger(Model.class);
	
	/**
	 * Keyed user libs from the last scan; replaced wholesale by scanZipFiles, so earlier edits to
	 * the previous map are dropped.
	 */
	private HashMap m_userLibs = new HashMap();

	private Text m_zipRoot;
	private Text m_targetRoot;
	// convenience values calculated from the Text objects m_zipRoot / m_targetRoot
	private boolean m_locationPageCompleted;

	/**
	 * Built by registerUserLibs and read inside the progress runnable, which is why it is a field
	 * rather than a local.
	 */
	private LinkedList m_list;
	
	private Iterator getUserLibIterator() {
		return m_userLibs.values().iterator();
	}
	
	public Text getZipRoot() {
		return m_zipRoot;
	}
	public void setZipRoot(Text zipRoot) {
		this.m_zipRoot = zipRoot;
	}
	
	/**
	 * Needs setZipRoot(Text) first; m_zipRoot is dereferenced without a null check.
	 */
	public void setZipRoot(String dir) {
		m_zipRoot.setText(dir);
		checkDirectoryExistence();
	}

	public Text getTargetRoot() {
		return m_targetRoot;
	}
	public void setTargetRoot(Text targetRoot) {
		this.m_targetRoot = targetRoot;
	}
	
	public void setTargetRoot(String dir) {
		m_targetRoot.setText(dir);
		checkDirectoryExistence();
	}

	public boolean isLocationPageCompleted() {
		return m_locationPageCompleted;
	}

	
	/**
	 * method used by a WizardPage to remove a zip file from an user lib
	 * @param element
	 */
	public void removeZipFromUserLib(UserLibZipFile element) {
		UserLib userLib = element.getUserLib();
		userLib.removeZipFile(element);
	}

	
	/**
	 * method used by a WizardPage to add a zip file to an user lib
	 * @param target
	 * @param element
	 */
	public void addZipToUserLib(UserLib target, UserLibZipFile element) {
		target.addZipFile(element);
	}

	
	/**
	 * toggles activation of a UserLib related Tree Items
	 * 
	 * @param item the TreeItem (group) to be toggled
	 * @return the new activation state
	 */
	public boolean toggleActivation(TreeItem item) {
		// Dispatches on the object stored with setData; items carrying anything else report true
		// and change nothing.
		if (item.getData() instanceof UserLib) {
			return ((UserLib)item.getData()).toggleActivation();
		}
		else if (item.getData() instanceof Archive) {
			return ((Archive)item.getData()).toggleActivation();
		}
		else if (item.getData() instanceof UserLibZipFile) {
			return ((UserLibZipFile)item.getData()).toggleActivation();
		}
		return true;
	}

	
	/**
	* method checks if target and zip location are existing, needs to be recalled to updated the completed status.
	*/
	public void checkDirectoryExistence() {
		// Reset first so any early return leaves the page incomplete; both texts must be non-empty
		// paths that exist on disk.
		m_locationPageCompleted = false;
		if (m_targetRoot == null || m_zipRoot == null) return;
		String data = m_targetRoot.getText();
		if (data != null && !"".equals(data) && new File(data).exists()) {
			data = m_zipRoot.getText();
			if (data != null && !"".equals(data) && new File(data).exists()) {
				m_locationPageCompleted = true;
			}
		}
	}

	
	/**
	 * scans the 'zip root' for zip files and poulate an treeview
	 * @param tree
	 */
	public void scanZipFiles(Tree tree) {
		// Runs forked and cancelable; on failure or cancel the stack trace is printed and whatever
		// the scanner collected is still used.
		InitialUserLibScanner op = new InitialUserLibScanner(new File(m_zipRoot.getText()));
		try {
			new ProgressMonitorDialog(tree.getShell()).run(true, true, op);
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		m_userLibs = op.getUserLibs();
		tree.removeAll();
		Iterator it = getUserLibIterator();
		while (it.hasNext()) {
			((UserLib)it.next()).addToTree(tree);
		}
	}
	
	/**
	 * tests the availability of zip files an to a target root location
	 * @return
	 */
	public boolean canFinish() {
		// Needs both locations to exist and at least one user lib found by the last scan.
		if (isLocationPageCompleted() && m_userLibs.size() != 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * executes the unpack of the jar files
	 *
	 */
	public void extractJarFiles() {
		File target = new File(m_targetRoot.getText());
		Iterator it = getUserLibIterator();
		while (it.hasNext()) {
			((UserLib)it.next()).extractJarTo(target);
		}
	}
	
	/**
	 * executes the copying of the zipfiles
	 *
	 */
	public void copyZipFiles() {
		File target = new File(m_targetRoot.getText());
		Iterator it = getUserLibIterator();
		while (it.hasNext()) {
			((UserLib)it.next()).copyTo(target);
		}
	}
	
	/**
	 * add all the extract userlibs to the eclipse build path
	 *
	 */
	public void registerUserLibs() {
		// create a list of all created userlib elements
		m_list = new LinkedList();
		File target = new File(m_targetRoot.getText());
		Iterator it = getUserLibIterator();
		while (it.hasNext()) {
			// Deactivated libs return null and are left out of the list, so updateUserLibraries
			// treats their existing registrations as stale.
			Object obj = ((UserLib)it.next()).registerLib(target);
			if (obj != null) m_list.add(obj);
		}
		// then modify the build path in a thread save manner
		try {
			// Forked and cancelable; a CoreException inside is wrapped in
			// InvocationTargetException so it reaches the error dialog below.
			PlatformUI.getWorkbench().getProgressService().run(true, true, new IRunnableWithProgress() {


				public void run(IProgressMonitor monitor) throws InvocationTargetException {
					try {
						// Guards against a null monitor so done() in finally always has a target.
						if (monitor == null) monitor = new NullProgressMonitor();
						updateUserLibraries(m_list, monitor);
					} catch (CoreException e) {
						throw new InvocationTargetException(e);
					} finally {
						monitor.done();
					}
				}
				
			});
		} catch (InterruptedException e) {
			// wizard has been aborted
		} catch (InvocationTargetException e) {
			String title= "Registering user libraries";
			String message= "Registration failed.";
			ExceptionHandler.handle(e, m_targetRoot.getParent().getShell(), title, message);		
		}
	}

	/**
	 * registers the given user library elements and removes user libraries
	 * that are no longer part of the list
	 */
	private void updateUserLibraries(List list, IProgressMonitor monitor) throws CoreException {
		// get all names of already registered user libraries
		HashSet oldNames= new HashSet(Arrays.asList(JavaCore.getUserLibraryNames()));
		// Each name in the list is removed from oldNames; whatever remains afterwards is
		// registered but not in the list and gets unregistered.
		int nExisting= list.size();
		HashSet newEntries= new HashSet(list.size());
			
		for (int i= 0; i < nExisting; i++) {
			CPUserLibraryElement element= (CPUserLibraryElement) list.get(i);
			boolean contained= oldNames.remove(element.getName());
			if (!contained) {
				newEntries.add(element);
			}
		}
		// One work unit per element plus one per removed library, matching the worked(1) calls in
		// both loops.
		int len= nExisting + oldNames.size();
		monitor.beginTask("Registering userlibs", len);
		// Failures are collected per library and thrown together at the end, so one bad container
		// does not stop the rest.
		MultiStatus multiStatus= new MultiStatus(JavaUI.ID_PLUGIN, IStatus.OK, "Error while registering userlib", null); //NON-NLS-1$
		ClasspathContainerInitializer initializer= JavaCore.getClasspathContainerInitializer(JavaCore.USER_LIBRARY_CONTAINER_ID);
		IJavaProject jproject= getPlaceholderProject();
		IJavaProject[] projectInit= new IJavaProject[] { jproject };
		IClasspathContainer[] containerInit= new IClasspathContainer[1];				
	
		for (int i= 0; i < nExisting; i++) {
			CPUserLibraryElement element= (CPUserLibraryElement) list.get(i);
			IPath path= element.getPath();
			// Only new or changed containers are pushed; the javadoc location travels with each
			// entry as its JAVADOC attribute.
			if (newEntries.contains(element) || element.hasChanges(JavaCore.getClasspathContainer(path, jproject))) {
				IClasspathContainer updatedContainer= element.getUpdatedContainer();
				try {
					initializer.requestClasspathContainerUpdate(path, jproject, updatedContainer);
					containerInit[0]= updatedContainer;
					JavaCore.setClasspathContainer(path, projectInit, containerInit, null); 
				} catch (CoreException e) {
					multiStatus.add(e.getStatus());
				}
			}
			monitor.worked(1);
		}
		// A null container unregisters the library in the loop below.
		containerInit[0]= null;
		Iterator iter= oldNames.iterator();
		while (iter.hasNext()) {
			String name= (String) iter.next();
			IPath path= new Path(JavaCore.USER_LIBRARY_CONTAINER_ID).append(name);
			try {
				initializer.requestClasspathContainerUpdate(path, jproject, null);
				JavaCore.setClasspathContainer(path, projectInit, containerInit, null); 
			} catch (CoreException e) {
				multiStatus.add(e.getStatus());
			}
			monitor.worked(1);
		}	
	
		if (!multiStatus.isOK()) {
			throw new CoreException(multiStatus);
		}
	}
	
	public static IJavaProject getPlaceholderProject() {
		// Appends '1' until the name is free, e.g. "####internal", then "####internal1"; the
		// project is never created in the workspace.
		String name= "####internal"; //NON-NLS-1$
		while (true) {
			IProject project= ResourcesPlugin.getWorkspace().getRoot().getProject(name);
			if (!project.exists()) {
				return JavaCore.create(project);
			}
			name+= '1';
		}		
	}	
	

	/**
	 * updates the lib entries for the treeview 
	 * 
	 * @param tree
	 */
	public void updateLibEntries(Tree tree) {
		// refresh the tree lib items, this is done lazily.
		Iterator it = getUserLibIterator();
		// Only top-level items are searched; a lib is matched by identity with the item data, and
		// needsTreeBranchRefresh clears its flag on the call.
		TreeItem controls[] = tree.getItems();
		while (it.hasNext()) {
			UserLib ul = (UserLib)it.next();
			if (ul.needsTreeBranchRefresh()) {
				for (int i=0; i<controls.length; i++) {
					if (ul == controls[i].getData()) {
						ul.refreshTree(controls[i]);
						break;
					}
				}
			}
		}
	}
}
