package de.selvovex.builduserlibs.inspectors;

import de.selvovex.builduserlibs.ArchiveExtractor;
import de.selvovex.builduserlibs.FileTools;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

/**
 * The <code>JarInspector</code> is able to:
 * 
 * a) browse the jar files inside a zip file and return a list of them
 * b) extract the given jar files to a folder
 * 
 */
public class JarInspector {
    private static final Logger logger = Logger.getLogger(JarInspector.class);
    /** maps the jar file name to its ZipEntry */
    private HashMap m_jar2ZipEntryMap;
    /** ZipFile instance that's been scanned */
    private ZipFile m_zipFile;

    /**
     * Searches all entries of a ZipFile for ZipEntries that represent a
     * jar file.
     * Scanned zip entries -- if they are a jar -- are registered in this
     * instance as entries in the jar2ZipEntry HashMap.
     * 
     * @param zipFile the zip file to scan
     */
    public void scan(ZipFile zipFile) {
    	
    	m_zipFile = zipFile;
    	// Each scan starts a new map, so results of an earlier scan are dropped.
    	m_jar2ZipEntryMap = new HashMap();
    	
    	Enumeration zipEnum = zipFile.entries();
    	while (zipEnum.hasMoreElements()) {
    		ZipEntry zipEntry = (ZipEntry)zipEnum.nextElement();
    		if (!zipEntry.isDirectory()) {
        		if (zipEntry.getName().toLowerCase().endsWith(".jar")) {
            		// The key is only the file name, so two jars with the same name in different
            		// folders keep just the entry seen last.
            		this.m_jar2ZipEntryMap.put(FileTools.filenameOfPath(zipEntry.getName()), zipEntry);
            	}
        	}
        }
        
    }
    
    /**
     * Extracts the scanned jar files into <code>rootDir</code>.
     */
    public void extract(File rootDir) throws IOException {
        
        // Creates missing parent directories. An existing directory is no error.
        rootDir.mkdirs();
        
		Iterator jarIt = this.m_jar2ZipEntryMap.values().iterator();
		ArchiveExtractor ae = new ArchiveExtractor(rootDir.getAbsolutePath());
		while (jarIt.hasNext()) {
            ZipEntry zipEntry = (ZipEntry)jarIt.next();
            // The map gives no order guarantee, so jars are extracted in no fixed order.
            ae.extractZipEntryToDestination(rootDir, m_zipFile, zipEntry, false);
        }
    }
    
    /**
     * Null until scan has run. The same applies to getJarNameIterator, whose call then throws.
     */
    public HashMap getJar2ZipEntryMap() {
        return this.m_jar2ZipEntryMap;
    }
    
    /**
     * @see java.util.Map#keySet() 
     */
    public Iterator getJarNameIterator() {
        return this.m_jar2ZipEntryMap.keySet().iterator();
    }
    
    /**
     * 
     * @return the ZipFile instance that has been scanned
     */
    public ZipFile getZipFile() {
        return this.m_zipFile;
    }
}
