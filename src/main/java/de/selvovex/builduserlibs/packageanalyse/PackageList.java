package de.selvovex.builduserlibs.packageanalyse;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

/**
 * <code>PackageList</code> holds a set of package names that can be compared
 * to another package list.
 * 
 */
public class PackageList {
	protected URL m_container;
    /**
     * The TreeSet drops duplicates and keeps names sorted, so toVector returns them in ascending
     * order.
     */
    private TreeSet m_set = new TreeSet();

    public URL getContainerURL() {
        return this.m_container;
    }

    public void setContainerURL(URL url) {
        this.m_container = url;
    }
    
	public Vector toVector() {
	    
	    return new Vector(Arrays.asList(m_set.toArray()));
    }
	
    public void addPackage(String packageName) {
        
        m_set.add(toPackageNotation(packageName));
    }

    /**
     * The <code>packageName</code> suffix is cut off if it is a file.
     * @param packageName
     */
    public void addPackageWithFile(String packageName) {
        
        m_set.add(stripFilenamePart(toPackageNotation(packageName)));
    }

    /**
     * 
     * @param packageName File of either a package name (in a JAR) or a normal
     *        File (from java.io)
     */
    public void addPackage(File packageName) {
        
        String pkg = toPackageNotation(packageName.getAbsolutePath());
        // cut off file name / suffix
        if (packageName.isFile()) {
            pkg = stripFilenamePart(pkg);        
        }
        m_set.add(pkg);
    }
    
	/**
	 * Gives the share of this list's packages also found in packageList, from 0 to 1. For example,
	 * 3 of 4 present gives 0.75. An empty list gives 0.
	 */
	public float compare(PackageList packageList) {

        Iterator it = this.m_set.iterator();
        if (this.size() == 0) {
            return 0;
        }
        
        int inCounter = 0;
        while(it.hasNext()) {
            if (packageList.m_set.contains(it.next())) {
                inCounter++;
            }
        }
	    return (float)inCounter/this.size();
    }

    public int size() {
        
        return m_set.size();
    }
    
    /**
     * From e.g "commons-net-1.3.0.zip" strip ".zip"
     * @param path
     * @return path without the filename part
     */
    private String stripFilenamePart(String path) {

        // Cuts at the last dot after separators have become dots, so "java/lang/String.java" gives
        // "java.lang.String", and a name without a dot gives "".
        int lastDot = path.lastIndexOf('.');
        if (lastDot == -1) {
            return "";
        }
        else {
            return path.substring(0, lastDot);
        }
    }
    
    /**
     * Converts the given path to "package" notation:
     * e.g. 'java/lang' as 'java.lang', with '.' instead of the path separators
     * 
     * @param path
     * @return the package name in the "package" notation
     */
    private String toPackageNotation(String path) {
        
        String ret = path;
        // Both '/' and '\\' become '.', so zip paths and Windows paths match.
        if (path.indexOf('/') != -1) {
            ret = ret.replace('/', '.');
        }
        if (path.indexOf('\\') != -1) {
            ret = ret.replace('\\', '.');
        }
        return ret;
    }

}
