/*
 * Package list of class packages whose container URL is the zip file itself, rebuilt from a
 * directory and file name split off at construction. setPath swaps the directory but keeps the
 * file name.
 */
package de.selvovex.builduserlibs.packageanalyse;

import de.selvovex.builduserlibs.FileTools;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipFile;

public class ClassPackageList extends PackageList {

    private String m_path;
    private String m_fileName;
    
	public ClassPackageList(ZipFile file) {
	    
	    this.m_path = FileTools.pathOf(file.getName());
	    this.m_fileName = FileTools.filenameOfPath(file.getName());
    }

	public URL getContainerURL() {

        try {
            // Overrides the base getter and ignores m_container; a MalformedURLException is
            // wrapped so callers need no checked handling.
            return new File(this.m_path + File.separatorChar + this.m_fileName).toURL();
	    }
	    catch(MalformedURLException exc) {
	        throw new RuntimeException(exc);
        }
    }
	
    public void setPath(String path) {
        this.m_path = path;
    }
}
