/*
 * Static helpers for byte-wise stream and file comparison, stream copying, extracting a zip entry
 * into a folder, turning package names into paths and back, splitting paths and reading text
 * lines. The comparison and copy methods share the static buffers. compareFiles and
 * copyFileContent close the streams they are given, while compareFile leaves them open.
 */
package de.selvovex.builduserlibs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileTools {
	private static Log log = LogFactory.getLog(FileTools.class);
	/**
	 * Each buffer holds 65535 bytes; copyFileContent uses buffer1 too.
	 */
	private static byte[] buffer1 = new byte[64 * 1024 - 1];
	private static byte[] buffer2 = new byte[64 * 1024 - 1];

	/**
	 * Closes the given stream as well, even when the comparison throws; true means equal content.
	 */
	public static boolean compareFiles(File firstFile,
			InputStream inputStream) throws IOException {
		InputStream i1 = null;
		try {
			i1 = new FileInputStream(firstFile);
			return compareFile(i1, inputStream);
		} finally {
			if (i1 != null) {
				i1.close();
			}
			inputStream.close();
		}
	}
	
	public static boolean compareFiles(File firstFile, File secondFile)
			throws IOException {
		// Files of different length are unequal without being opened.
		if (firstFile.length() != secondFile.length()) {
			return false;
		}
		InputStream i1 = null;
		InputStream i2 = null;
		try {
			i1 = new FileInputStream(firstFile);
			i2 = new FileInputStream(secondFile);
			return compareFile(i1,i2);
		} finally {
			if (i1 != null) {
				i1.close();
			}
			if (i2 != null) {
				i2.close();
			}
		}
	}
	
	public static boolean compareFile(InputStream inputStream1, InputStream inputStream2)
			throws IOException {

		int b1, b2;
		long startTime = System.currentTimeMillis();
		try {
			// Each pass fills both buffers up to the end of the stream, so the counts differ only
			// when the lengths do; only the bytes read take part in the comparison.
			while ((b1 = inputStream1.readNBytes(buffer1, 0, buffer1.length)) == (b2 = inputStream2
					.readNBytes(buffer2, 0, buffer2.length))
					&& b1 != 0
					&& Arrays.equals(buffer1, 0, b1, buffer2, 0, b2)) {

			}
			// True only if both streams ended together after equal blocks: two 70000-byte streams
			// read 65535 and 4465 bytes per pass, then 0 and 0; empty streams give true at once.
			return b1 == 0 && b2 == 0;
		} finally {
			long endTime = System.currentTimeMillis();
			if ((endTime - startTime) > 50) {
				log.info(new StringBuffer("Compare needed ").append(
						endTime - startTime).append(" milliseconds.").toString());
			}
		}
	}

	/**
	 * E.g. "org.apache" becomes "org/apache" where the separator is '/'.
	 */
	public static String packageName2Path(String packageName) {
		return packageName.replace('.', File.separatorChar);
	}

	/**
	 * Extensions are kept, so "a/B.class" becomes "a.B.class".
	 */
	public static String path2PackageName(String path) {
		String ret = path.replace('\\', '.');
		ret = ret.replace('/', '.');
		return ret;
	}

	/**
	 * liefert vom Ende her den rechten Teil nach dem letzten / oder \
	 */
	public static String filenameOfPath(String path) {
		// Uses whichever of '/' and '\' comes last: "lib\sub/a.jar" and "c:/x\y.jar" give "a.jar"
		// and "y.jar", a path with neither is returned whole, and a trailing separator gives "".
		int pos = path.lastIndexOf('/');
		if (pos == -1) {
			pos = path.lastIndexOf('\\');
		}
		if (pos < path.lastIndexOf('\\')) {
			pos = path.lastIndexOf('\\');
		}
		return path.substring(pos + 1, path.length());
	}

	public static String pathOf(ZipEntry zipEntry) {
		return pathOf(zipEntry.getName());
	}

	public static String pathOf(String path) {
		// Any backslash wins over slashes, even an earlier one: "a\b/c.jar" gives "a"; no
		// separator gives "".
		int lastSlash = path.lastIndexOf("\\");
		lastSlash = lastSlash == -1 ? path.lastIndexOf("/") : lastSlash;
		if (lastSlash != -1) {
			return path.substring(0, lastSlash);
		}
		return "";
	}

	public static void copyFileContent(InputStream in, OutputStream out)
			throws IOException {
		long startTime = System.currentTimeMillis();
		try {
			int len;

			// Copies until read reports the end and then closes out and in, even after an error.
			while ((len = in.read(buffer1)) > 0) {
				out.write(buffer1, 0, len);
			}
		} finally {
			long endTime = System.currentTimeMillis();
			if ((endTime - startTime) > 50) {
				log.info(new StringBuffer("Copy needed ").append(
						endTime - startTime).append(" milliseconds.").toString());
			}
			out.close();
			in.close();
		}
	}

	public static File extractToTempFile(ZipFile zipFile, ZipEntry zipEntry)
			throws IOException {

		// The copy keeps the entry's file name, in a temp folder of its own; the caller owns both
		// and has to delete them.
		return extractToDir(zipFile, zipEntry, Files.createTempDirectory("USR").toFile());
	}

	public static File extractToDir(ZipFile zipFile, ZipEntry zipEntry, File dir)
			throws IOException {

		// An existing file of that name is overwritten; both streams are closed by
		// copyFileContent.
		InputStream in = zipFile.getInputStream(zipEntry);

		if (!dir.exists()) {
			dir.mkdirs();
		}

		File newFile = new File(new StringBuffer(dir.getAbsolutePath()).append(
				File.separatorChar).append(
				FileTools.filenameOfPath(zipEntry.getName())).toString());
		OutputStream out = new FileOutputStream(newFile);
		FileTools.copyFileContent(in, out);

		return newFile;
	}

	/**
	 * Reads with the platform's default charset and drops line terminators; an empty file gives an
	 * empty vector.
	 */
	public static Vector readFileIntoStringVector(File file) throws IOException {
		BufferedReader br = null;
		Vector vec = new Vector();
		try {
			br = new BufferedReader(new FileReader(file));
			String line;
			while ((line = br.readLine()) != null) {
				vec.add(line);
			}
		} finally {
			if (br != null) {
				br.close();
			}
		}
		return vec;
	}
}
