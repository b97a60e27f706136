/*
 * Builds test archives in memory and writes them to disk. zip turns name and content pairs into
 * zip bytes, and classBytes makes a minimal class file with BCEL. create nests both into three
 * zips under root/zips. Every jar is itself a zip made by the same helper, so nested entries hold
 * real archive bytes.
 */
package de.selvovex.builduserlibs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.bcel.Const;
import org.apache.bcel.generic.ClassGen;

/**
 * Writes the zip files the tests scan: commons-foo-1.0.zip (a jar of org.foo and org.foo.bar plus
 * docs/api/package-list), commons-foo-1.0-src.zip (the .java files) and sub/bar-2.0.zip (bar.jar,
 * bar-sources.jar and bar-javadoc.jar at its top level).
 */
public class TestZips {

	static final String FOO_SRC = "package org.foo;\npublic class Foo {}\n";
	static final String BAR_SRC = "package org.foo.bar;\npublic class Bar {}\n";
	static final String PACKAGE_LIST = "org.foo\norg.foo.bar\n";

	public static File create(File root) throws IOException {
		File zips = new File(root, "zips");
		// mkdirs creates both zips and zips/sub, which write needs before sub/bar-2.0.zip can be
		// written.
		new File(zips, "sub").mkdirs();
		byte[] classes = zip(new Object[] { "org/foo/Foo.class", classBytes("org.foo.Foo"),
				"org/foo/bar/Bar.class", classBytes("org.foo.bar.Bar") });
		byte[] sources = zip(new Object[] { "org/foo/Foo.java", FOO_SRC, "org/foo/bar/Bar.java", BAR_SRC });
		write(new File(zips, "commons-foo-1.0.zip"), zip(new Object[] {
				"commons-foo-1.0/commons-foo-1.0.jar", classes,
				"commons-foo-1.0/docs/api/package-list", PACKAGE_LIST }));
		write(new File(zips, "commons-foo-1.0-src.zip"), sources);
		write(new File(zips, "sub/bar-2.0.zip"), zip(new Object[] { "bar.jar", classes,
				"bar-sources.jar", sources, "bar-javadoc.jar", zip(new Object[] { "package-list", PACKAGE_LIST }) }));
		return zips;
	}

	public static byte[] classBytes(String className) {
		// The result is a public class extending Object with no interfaces; its package is
		// className without the last segment, e.g. org.foo.bar for org.foo.bar.Bar.
		return new ClassGen(className, "java.lang.Object", className + ".java", Const.ACC_PUBLIC, null).getJavaClass().getBytes();
	}

	/** Pairs of entry name and content, a String or a byte[]. */
	public static byte[] zip(Object[] entries) throws IOException {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(bytes);
		// Steps by two; an odd-length array throws ArrayIndexOutOfBoundsException at its last
		// name.
		for (int i = 0; i < entries.length; i += 2) {
			out.putNextEntry(new ZipEntry((String) entries[i]));
			Object content = entries[i + 1];
			// Strings are encoded as UTF-8, and any other content must be a byte[] or the cast
			// fails.
			out.write(content instanceof String ? ((String) content).getBytes(StandardCharsets.UTF_8) : (byte[]) content);
			out.closeEntry();
		}
		// close writes the zip's central directory, so the bytes are complete only after it.
		out.close();
		return bytes.toByteArray();
	}

	public static void write(File file, byte[] content) throws IOException {
		// Overwrites any existing file; the parent folder must already exist.
		OutputStream out = new FileOutputStream(file);
		out.write(content);
		out.close();
	}
}
