/*
 * Runs an Eclipse import wizard for user libraries around one shared Model. Both pages receive
 * that same Model, and Finish is enabled only while the Model reports existing locations and
 * scanned libraries. Finishing then copies zips, extracts jars and registers the libraries.
 */
package de.selvovex.builduserlibs;

import de.selvovex.builduserlibs.page.ZipFileRootLocationPage;
import de.selvovex.builduserlibs.page.ZipFileSelectionPage;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;

public class UserLibImportWizard extends Wizard implements IImportWizard {

	private final static Logger log = Logger.getLogger(UserLibImportWizard.class);
	
	private Model m_userLibModel;
	
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		log.debug("--> init()");
		// The pages built in addPages receive this model, so it must exist before they are
		// created.
		m_userLibModel = new Model();
		setWindowTitle("Import user libraries");
		log.debug("<-- init()");
	}
	
	public boolean performFinish() {
		log.debug("--> performFinish()");
		// Copying and extraction write into the target root before registration reads from it;
		// registration shows its own error dialog, so finishing always returns true.
		m_userLibModel.copyZipFiles();
		m_userLibModel.extractJarFiles();
		m_userLibModel.registerUserLibs();
		log.debug("<-- performFinish()");
		return true;
	}

	
	/**
	 * True only when both directories exist and a zip scan has produced at least one user lib.
	 */
	public boolean canFinish() {
		return m_userLibModel.canFinish();
	}
	public void addPages() {
		ZipFileRootLocationPage zipFileRootLocationPage = new ZipFileRootLocationPage("Location selection", m_userLibModel);
		zipFileRootLocationPage.setTitle("Location selection");
		zipFileRootLocationPage.setDescription("Please select the location of the zip files from where user libraries are extracted and define the target location where the resulting user library files are placed.");
		addPage(zipFileRootLocationPage);
		ZipFileSelectionPage zipFileSelectionPage = new ZipFileSelectionPage("File Selection", m_userLibModel);
		zipFileSelectionPage.setTitle("File selection/association");
		zipFileSelectionPage.setDescription("Please use drag and drop and the context menu to rearranged and deselect user libraries and zip files.");
		addPage(zipFileSelectionPage);
	}
}
