/*
 * Indexes a package zip by collecting its non-directory entries whose names start with pics and
 * end in .jpg in any case. It then sorts them with ZipEntryNameComparator. The path, the file's
 * modification time and the open ZipFile are captured once, in the constructor.
 */
package org.drameria.puzzle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class PackageZipIndex
{
    final MyApp app;
    String path;
    long lastModified;
    private ZipFile zipFile;
    ArrayList picEntries;
    
    public PackageZipIndex(MyApp app, String file)
    {
        this.app = app;
        this.path = file;
        this.lastModified = app.getPuzzleFile(this.path).lastModified();
        this.zipFile = app.openZipFile(this.path);
        //zip file index
        picEntries = new ArrayList();
        
        Enumeration enumeration = zipFile.entries();
        ZipEntry zipEntry;
        while (enumeration.hasMoreElements())
        {
            zipEntry = (ZipEntry)enumeration.nextElement();
            if (!zipEntry.isDirectory() 
                  && zipEntry.getName().startsWith("pics") 
                  && zipEntry.getName().toLowerCase(Locale.getDefault()).endsWith(".jpg"))
            {
                picEntries.add(zipEntry);
            }  

        }

        Comparator comp = new ZipEntryNameComparator();
        Collections.sort(picEntries, comp);
    }
    
}
