package de.selvovex.builduserlibs.packageanalyse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.bcel.classfile.ClassFormatException;
import org.apache.log4j.Logger;

/**
 * <code>ZipFile</code> that collects the package names of its java, class
 * and javadoc package-list entries.
 */
public class PackageCentricZipFile extends ZipFile {
	private static final Logger logger= Logger.getLogger(PackageCentricZipFile.class);

    /** names of the packages that are in this zip file */
    private PackageList m_classPackageNames;
    /** package lists of the javadoc package-list files, keyed by entry name */
    private HashMap m_docPackageNames = new HashMap();
    /** names of the packages that are in this zip file */
    private PackageList m_javaPackageNames;
   
    public PackageCentricZipFile(File file) throws ZipException, IOException {
        // ZipFile is opened first because the package lists read this instance's name.
        super(file);
        
        this.m_classPackageNames = new ClassPackageList(this);
        this.m_javaPackageNames = new SourcePackageList(this);
        
        this.retrievePackageNames();
    }
    
    public PackageCentricZipFile(File file, int mode) throws IOException {
        super(file, mode);

        this.m_classPackageNames = new ClassPackageList(this);
        this.m_javaPackageNames = new SourcePackageList(this);

        this.retrievePackageNames();
	}

    public PackageCentricZipFile(String name) throws IOException {
            super(name);
            
            this.m_classPackageNames = new ClassPackageList(this);
            this.m_javaPackageNames = new SourcePackageList(this);

            this.retrievePackageNames();
	}

    public Vector getClassPackageNames() {

        return this.m_classPackageNames.toVector();
    }
    public PackageList getClassPackageList() {

        return this.m_classPackageNames;
    }
    
	public Vector getDocPackageNames() {
    
	    return new Vector(Arrays.asList(this.m_docPackageNames.keySet().toArray()));
    }

	public PackageList getDocPackageList(String key) {
	    
	    return (PackageList)this.m_docPackageNames.get(key);
    }
	
    public Vector getJavaPackageNames() {

        return this.m_javaPackageNames.toVector();
    }
    public PackageList getJavaPackageList() {

        return this.m_javaPackageNames;
    }
    
    /**
     * Opens the zip file and scans the package names of all java, class and
     * package-list files.
     * A package name then looks like this: "java.lang"
     */
    private void retrievePackageNames() {

        Vector vec = new Vector();
        
        // check if it is either a Java or a class file
    	Enumeration zipEnum = this.entries();
    	while (zipEnum.hasMoreElements()) {
    		ZipEntry zipEntry = (ZipEntry)zipEnum.nextElement();
    		if (!zipEntry.isDirectory()) {
                String packageName = null; 
                // The name is lowercased before the suffix checks, so ".JAVA" and ".CLASS" also
                // match, and doc-list keys are lowercased names.
                String entryName = zipEntry.getName().toLowerCase();
                try (InputStream in = this.getInputStream(zipEntry)) {
                    // All three checks share one stream, so only the first check whose suffix
                    // matches reads it. The suffixes exclude each other.
                    packageName = CheckPackage.asJavaFile(in, entryName);
                    if (packageName != null) {
                        this.m_javaPackageNames.addPackage(packageName);
                        continue;
                    } 
                    packageName = CheckPackage.asClassFile(in, entryName);
                    if (packageName != null) {
                        this.m_classPackageNames.addPackage(packageName);
                        continue;
                    } 

                    // Reusing vec is harmless because each call replaces it.
                    vec = CheckPackage.asPackageList(in, entryName);
                    if (vec != null) {
                        // package definition
                        PackageList pkg = new DocPackageList(this, zipEntry);
                        
                        Iterator it = vec.iterator();
                        // The first element is the entry name from asPackageList and becomes the
                        // map key, not a package.
                        String name = (String)it.next();
                        // add the listed packages
                        while (it.hasNext()) {
                            pkg.addPackage((String)it.next());
                        }
                        // ... and finally add it to the map
                        this.m_docPackageNames.put(name, pkg);
                    }
    
                }
				catch(IOException exc) {
					logger.error("Failed to analyse package name of "+ entryName + " from stream as java file.", exc);
				}
				catch(ClassFormatException exc) {
					logger.error("Failed to analyse package name of "+ entryName + " as class file.", exc);
				}
    		}
        }
    }
}
