/*
 * Walks a directory tree depth first and collects every file whose lowercased name ends with the
 * extension. Results pile up across processDir calls until reset, and iterator and numberOfFiles
 * read what has been gathered so far. Each visited subdirectory is reported to the optional
 * monitor.
 */
package de.selvovex.builduserlibs;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Diese Klasse scannt ein Verzeichnis nach bestimmten Datei-Typen und füllt
 * eine Liste damit; per Iterator kann anschließend auf die Liste zugegriffen
 * werden.
 * 
 */
public class DirectoryScanner {
	private final static Logger logger = Logger
			.getLogger(DirectoryScanner.class);

	private Vector m_vec;
	/**
	 * Compared against lowercased names only, so an extension with capitals never matches.
	 */
	private String m_extension;
	private IProgressMonitor m_monitor;

	/**
	 * 
	 * @param extension
	 *            muss lowercase sein!
	 */
	public DirectoryScanner(String extension, IProgressMonitor monitor) {
		logger.debug("--> DirectoryScanner(String extension)");
		m_vec = new Vector();
		m_extension = extension;
		m_monitor = monitor;
	}

	public void reset() {
		m_vec.removeAllElements();
	}

	public Iterator iterator() {
		return m_vec.iterator();
	}

	public void processDir(File rootDir) {
		scanDir(rootDir, new FilenameFilter() {
			// Directories must also pass the filter so scan can descend into them; a directory
			// whose name ends with the extension is accepted by the first test and then recursed
			// into, not collected.
			public boolean accept(File dir, String name) {
				if (name.toLowerCase().endsWith(m_extension)) {
					return true;
				} else {
					StringBuffer speculativeDir = new StringBuffer(dir
							.getAbsolutePath());
					speculativeDir.append(File.separatorChar);
					speculativeDir.append(name);
					File myFile = new File(speculativeDir.toString());
					return myFile.isDirectory();
				}
			}
		});
	}

	/**
	 * A missing root or a plain file yields nothing.
	 */
	private void scanDir(File directory, FilenameFilter filenameFilter) {
		if (!directory.isDirectory()) {
			return;
		}
		scan(directory, filenameFilter);
	}

	private void scan(File directory, FilenameFilter filenameFilter) {
		File[] zipFiles = directory.listFiles(filenameFilter);
		// nicht lesbare Verzeichnisse liefern null
		if (zipFiles == null) {
			return;
		}
		int len = zipFiles.length;
		for (int i = 0; i < len; i++) {
			File file = zipFiles[i];
			if (file.isDirectory()) {
				if (m_monitor != null) {
					m_monitor.subTask(new StringBuffer().append(
							"Scan directory : ").append(
							file.getAbsolutePath()).toString());
				}
				scan(file, filenameFilter);
			} else {
				logger.debug(new StringBuffer().append("added ").append(
						file.getAbsolutePath()).toString());
				m_vec.addElement(file);
			}
		}
	}

	/**
	 * Counts files gathered since the last reset, over all processDir calls.
	 */
	public int numberOfFiles() {
		return m_vec == null ? 0 : m_vec.size();
	}

}
