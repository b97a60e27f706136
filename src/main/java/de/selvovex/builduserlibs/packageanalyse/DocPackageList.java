/*
 * Package list of a javadoc package-list entry whose container URL points inside the zip with a
 * jar: URL. The zip's directory, its file name and the entry's directory are captured at
 * construction, and setPath can move the zip to another directory.
 */
package de.selvovex.builduserlibs.packageanalyse;

import de.selvovex.builduserlibs.FileTools;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DocPackageList extends PackageList {

    private String m_path;
    private String m_fileName;
    private String m_zipPath;
    
	public DocPackageList(ZipFile file, ZipEntry entry) {
	    
	    this.m_path = FileTools.pathOf(file.getName());
	    this.m_fileName = FileTools.filenameOfPath(file.getName());
	    // The entry's directory inside the zip, as FileTools.pathOf gives it, becomes the part
	    // after "!/" in the container URL.
	    this.m_zipPath = FileTools.pathOf(entry);
    }

	public URL getContainerURL() {

        try {
            URL tempUrl = new File(this.m_path + File.separatorChar + this.m_fileName).toURL();
            String tempUrlStr = "jar:" + tempUrl.toExternalForm() + "!/" +
                                this.m_zipPath; 
            return new URL(tempUrlStr);
	    }
	    catch(MalformedURLException exc) {
	        throw new RuntimeException(exc);
        }
    }
	
    public void setPath(String path) {
        this.m_path = path;
    }
    
    /**
     * Prints the container URL once for a zip on disk and once after setPath moved its directory,
     * showing that only the part before "!/" changes.
     */
    public static void main(String[] args) {
        try {
            ZipFile zipFile = new ZipFile("R:/lib/commons-net-1.3.0.zip");
        	ZipEntry zipEntry = zipFile.getEntry("commons-net-1.3.0/docs/api/package-list");
        
        	DocPackageList docPkgLst = new DocPackageList(zipFile, zipEntry);
        	System.out.println(docPkgLst.getContainerURL().toExternalForm());
        	
        	docPkgLst.setPath("C:\\SAMPLE");
        	System.out.println(docPkgLst.getContainerURL().toExternalForm());
        }
			catch(IOException exc) {
		}
    }
}
