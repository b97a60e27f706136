/*
 * Builds the user libraries from the zip files below a root folder. run collects the .zip files,
 * opens each as a UserLibZipFile and strips configured regex patterns from its file name part. It
 * then groups all zips with the same remaining name into one UserLib, kept in a map that
 * getUserLibs hands out. Cancelling stops early and leaves the map as filled so far.
 */
package de.selvovex.builduserlibs;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.ZipException;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class InitialUserLibScanner implements IRunnableWithProgress {
	private final static Logger logger = Logger
			.getLogger(InitialUserLibScanner.class);

	/**
	 * Keyed by the purged name; run only adds, so a second run adds to the first result.
	 */
	private HashMap m_userLibs;

	private File m_rootPath;

	private Vector m_purgePatternsList;

	public InitialUserLibScanner(File rootPath) {
		m_rootPath = rootPath;
		m_userLibs = new HashMap();
	}

	/**
	 * Durchsucht das Wurzelverzeichnis nach .zip-Dateien und ordnet sie
	 * UserLibs zu.
	 */
	public void run(IProgressMonitor monitor) throws InvocationTargetException,
			InterruptedException {
		if (logger.isDebugEnabled()) {
			logger.debug("populate(File) - start");
		}

		DirectoryScanner dirScan = new DirectoryScanner(".zip", monitor);
		dirScan.processDir(m_rootPath);
		Iterator it = dirScan.iterator();
		// The total is only known after the whole tree has been scanned, so cancellation is
		// checked for the first time here.
		monitor.beginTask("Zip file scanning", dirScan.numberOfFiles());
		monitor.subTask("Scanning directories for zip files ...");
		if (monitor.isCanceled()) {
			return;
		}
		int i = 1;
		int max = dirScan.numberOfFiles();
		while (it.hasNext()) {
			File file = (File) it.next();
			updateMonitorTask(monitor, max, i, file.getName());
			try {
				UserLibZipFile libZipFile = new UserLibZipFile(file);
				String name = removeRedundantFileNameParts(libZipFile
						.getFileNamePart());

				// With a pattern "-src", the name parts "foo-src" and "foo" both map to the
				// UserLib "foo".
				UserLib userLib = (UserLib) m_userLibs.get(name);
				if (userLib == null) {
					logger.info(new StringBuffer("New UserLib = ").append(name).toString());
					userLib = new UserLib(name);
					m_userLibs.put(name, userLib);
				}
				userLib.addZipFile(libZipFile);

			} catch (ZipException e) {
				logger.error(new StringBuffer("Can't process ").append(
						file.getAbsolutePath()).toString(), e);
			} catch (IOException e) {
				logger.error(new StringBuffer("Can't process ").append(
						file.getAbsolutePath()).toString(), e);
			}
			// Failed files count as worked too, so the progress still reaches the total.
			monitor.worked(1);
			if (monitor.isCanceled()) {
				return;
			}
			i++;
		}
		monitor.done();

		if (logger.isDebugEnabled()) {
			logger.debug("populate(File) - end");
		}
	}

	/**
	 * Baut den Statustext für den Fortschrittsmonitor auf; er wird nicht
	 * angezeigt.
	 */
	private void updateMonitorTask(IProgressMonitor monitor, int max, int i,
			String name) {
		// E.g. "Found 3 zip files. Nowscanning them ... a.zip (1/3)".
		StringBuffer buf = new StringBuffer(256);
		buf.append("Found ");
		buf.append(max);
		buf.append(" zip files. Nowscanning them ... ");
		buf.append(name);
		buf.append(" (");
		buf.append(i);
		buf.append("/");
		buf.append(max);
		buf.append(")");
	}

	private String removeRedundantFileNameParts(String name) {
		String[] patterns = readFilenamePurgePatterns();
		for (int i = 0; patterns != null && i < patterns.length; i++) {
			// Patterns are applied as regexes in order, each to the output of the one before.
			name = name.replaceAll(patterns[i], "");
		}
		return name;
	}

	public HashMap getUserLibs() {
		return m_userLibs;
	}

	private String[] readFilenamePurgePatterns() {
		if (m_purgePatternsList == null) {
			m_purgePatternsList = new Vector();

			// A size that is no integer makes this call return null, and since the list is already
			// set, later calls return an empty array; both mean nothing is purged.
			int size = 0;
			String sizeStr = BuildUserLibsPlugin
					.getResourceString("filenamepurgepattern.size");
			try {
				size = Integer.parseInt(sizeStr);
			} catch (RuntimeException e) {
				return null;
			}
			// Keys run from filenamepurgepattern.text0 to text(size-1); a size of 0 or less gives
			// an empty array.
			for (int i = 0; i < size; i++) {
				m_purgePatternsList.add(BuildUserLibsPlugin
						.getResourceString(new StringBuffer(
								"filenamepurgepattern.text").append(i)
								.toString()));
			}
		}
		return (String[]) m_purgePatternsList.toArray(new String[m_purgePatternsList.size()]);
	}
}
