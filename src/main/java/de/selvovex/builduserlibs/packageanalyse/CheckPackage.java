package de.selvovex.builduserlibs.packageanalyse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import org.apache.bcel.classfile.ClassFormatException;
import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.JavaClass;
import org.apache.log4j.Logger;

public class CheckPackage {
	private static final Logger logger = Logger.getLogger(CheckPackage.class);
	
    /**
     * Returns the package name of the given corresponding java file.
     *
     */
    public static String asJavaFile(InputStream in, String name) throws IOException {
        
    	if (name.endsWith(".java")) {
        	BufferedReader br = new BufferedReader(new InputStreamReader(in));

        	String line;
            String packageName = null;
            while ((line = br.readLine()) != null) {
                // The line must both contain "package " and, once trimmed, start with it, with a
                // ';' after it. For example, "  package a.b;" gives "a.b". Text between the
                // keyword and ';' is kept as it is.
                int pos = line.indexOf("package ");
                if (pos != -1) {
                	int posSemi = line.indexOf(';');
                	if (posSemi > pos) {
                		line = line.trim();
                        if (line.indexOf("package ") == 0) {
                        	packageName = line.substring("package ".length(), line.indexOf(';'));
                        	break;
                        }
                    }
                }
            }
            // Closing the reader also closes the caller's stream, so the same stream cannot be
            // read again by a later check.
            br.close();
        	// Null when no package line is found, for example in the default package.
        	return packageName;
        }
    	return null;
    }
    			
    /**
     * Returns the package name of the given corresponding class file.
     * 
     * class code file format
     * =======================
     * 
     *      ClassFile {
     *          u4 magic;
     *          u2 minor_version;
     *          u2 major_version;
     *          u2 constant_pool_count;
     *          cp_info constant_pool[constant_pool_count-1];
     *          u2 access_flags;
     *          u2 this_class;
     *          u2 super_class;
     *          u2 interfaces_count;
     *          u2 interfaces[interfaces_count];
     *          u2 fields_count;
     *          field_info fields[fields_count];
     *          u2 methods_count;
     *          method_info methods[methods_count];
     *          u2 attributes_count;
     *          attribute_info attributes[attributes_count];
     *      }
     * 
     *          
     */
    public static String asClassFile(InputStream in, String name) throws ClassFormatException, IOException {
        
    	if (name.endsWith(".class")) {
          // Parses the whole class with BCEL. Malformed bytes raise ClassFormatException.
          ClassParser cp = new ClassParser(in, name);
          JavaClass clazz = cp.parse();
          return clazz.getPackageName();
    	}
        return null;
    }
    
    /**
     * Check if this file is a package-list file from javadoc.
     * 
     * @param in input stream of a given file
     * @param name name of the file
     * @return vector of the package names of the contained packages (filename
     *         included as the first element); null if not a package-list file
     * @throws IOException
     */
    public static Vector asPackageList(InputStream in, String name) throws IOException {
        
    	Vector vec = null;
        // Any name ending in "package-list" matches, including a path such as
        // "docs/api/package-list".
        if (name.endsWith("package-list")) {

        	BufferedReader br = new BufferedReader(new InputStreamReader(in));

        	vec = new Vector();
            String line;
        	// The first element is the file name, and every following line is a package, empty
        	// lines included.
        	vec.add(name);
            while ((line = br.readLine()) != null) {
                vec.add(line);
            }
            br.close();
        	return vec;
        }
    	return vec;
    }
}
