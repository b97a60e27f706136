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
	    
	    // The URL built from these parts has no scheme, so getContainerURL throws a
	    // RuntimeException wrapping MalformedURLException unless setPath supplies one.
	    this.m_path = FileTools.pathOf(file.getName());
	    this.m_fileName = FileTools.filenameOfPath(file.getName());
    }

	public URL getContainerURL() {

        try {
            return new URL(this.m_path + File.separatorChar + this.m_fileName);
	    }
	    catch(MalformedURLException exc2) {
	        throw new RuntimeException(exc2);
        }
    }
	
    public void setPath(String path) {
        this.m_path = path;
    }
}
