/*
 * Copies zip entries to disk and stamps each copy with the entry's time. One method writes into a
 * given folder and decides by flag, content and age whether an existing file is replaced. The
 * other two always write into a folder below the base directory named after the zip file without
 * its extension.
 */
package de.selvovex.builduserlibs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ArchiveExtractor {

	private static final Log log = LogFactory.getLog(ArchiveExtractor.class);

	/**
	 * Used via String.valueOf, so a null base directory becomes the text "null" in every path.
	 */
	private String m_libBaseDir;

	public ArchiveExtractor(String libBaseDir) {
		m_libBaseDir = libBaseDir;
	}

	/**
	 * Extrahiert den Eintrag nach destination. Ohne overwrite bleibt eine
	 * vorhandene Datei erhalten, wenn sie abweicht und nicht älter als der
	 * Eintrag ist.
	 */
	public File extractZipEntryToDestination(File destination,
			ZipFile zipFile, ZipEntry zipEntry, boolean overwrite)
			throws IOException {

		InputStream in = zipFile.getInputStream(zipEntry);

		// Only the bare file name is kept, so entries with the same name in different folders end
		// up in the same file.
		String fileName = FileTools.filenameOfPath(zipEntry.getName());
		File newFile = new File(
				new StringBuffer(destination.getAbsolutePath()).append(
						File.separator).append(fileName).toString());
		// When nothing is written, all four tests were false, so compareFiles ran and has already
		// closed the stream.
		if (overwrite || !newFile.exists()
				|| FileTools.compareFiles(newFile, in) || newFile.lastModified() < zipEntry.getTime()) {
			// compareFiles schließt den Stream, daher neu öffnen
			in.close();
			in = zipFile.getInputStream(zipEntry);
			OutputStream out = new FileOutputStream(newFile);
			FileTools.copyFileContent(in, out);

			// With the time equal to the entry's, a later call no longer finds the file older.
			newFile.setLastModified(zipEntry.getTime());
		}

		return newFile;
	}

	public File extractZipEntry(ZipFile jarFile, ZipEntry zipEntry) {

		File newJarFile = null;
		try {
			InputStream in = jarFile.getInputStream(zipEntry);
			// The separator is escaped for the regex, so splitting works for '/' and '\'; e.g.
			// "/libs/commons.zip" with base "/out" gives the folder "/out/commons". The zip's file
			// name must contain a '.', else substring throws.
			String[] dirNameParts = jarFile.getName().split(
					new StringBuffer("\\").append(File.separator).toString());
			String dirName = new StringBuffer(String.valueOf(m_libBaseDir)).append(
					File.separator).append(
					dirNameParts[dirNameParts.length - 1].substring(0,
							dirNameParts[dirNameParts.length - 1]
									.lastIndexOf('.'))).toString();

			String fileName = FileTools.filenameOfPath(zipEntry.getName());
			log.debug(new StringBuffer("Extrahiere neue Datei nach ")
					.append(dirName).append(File.separator).append(fileName).toString());
			// mkdir creates only the last level and also fails when the folder exists; the failure
			// is just logged, and a missing folder then surfaces as an IOException when the file
			// is opened.
			if (!new File(dirName).mkdir()) {
				log.info(new StringBuffer("Directory ").append(dirName).append(
						" couldn't be created.").toString());
			}

			newJarFile = new File(new StringBuffer(dirName).append(
					File.separator).append(fileName).toString());
			OutputStream out = new FileOutputStream(newJarFile);
			FileTools.copyFileContent(in, out);

			newJarFile.setLastModified(zipEntry.getTime());

		} catch (IOException e) {
			log.error(new StringBuffer("Can't extract ").append(zipEntry.getName()).append(
					" from ").append(jarFile.getName()).toString(), e);
			// Any IOException is logged and reported to the caller as a null result.
			newJarFile = null;
		}
		return newJarFile;
	}

	/**
	 * Like extractZipEntry, this writes the entry's bare file name under the folder named after
	 * the zip file and returns null after logging an IOException.
	 */
	public File extractZipEntryWithPath(ZipFile jarFile, ZipEntry zipEntry) {

		File newJarFile = null;
		try {
			InputStream in = jarFile.getInputStream(zipEntry);
			String[] dirNameParts = jarFile.getName().split(
					new StringBuffer("\\").append(File.separator).toString());
			String dirName = new StringBuffer(String.valueOf(m_libBaseDir)).append(
					File.separator).append(
					dirNameParts[dirNameParts.length - 1].substring(0,
							dirNameParts[dirNameParts.length - 1]
									.lastIndexOf('.'))).toString();

			String fileName = FileTools.filenameOfPath(zipEntry.getName());
			log.debug(new StringBuffer("Extrahiere neue Datei nach ")
					.append(dirName).append(File.separator).append(fileName).toString());
			if (!new File(dirName).mkdir()) {
				log.info(new StringBuffer("Directory ").append(dirName).append(
						" couldn't be created.").toString());
			}

			newJarFile = new File(new StringBuffer(dirName).append(
					File.separator).append(fileName).toString());
			OutputStream out = new FileOutputStream(newJarFile);
			FileTools.copyFileContent(in, out);

			newJarFile.setLastModified(zipEntry.getTime());

		} catch (IOException e) {
			log.error(new StringBuffer("Can't extract ").append(zipEntry.getName()).append(
					" from ").append(jarFile.getName()).toString(), e);
			newJarFile = null;
		}
		return newJarFile;
	}
}
