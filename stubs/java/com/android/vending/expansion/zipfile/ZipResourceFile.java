/* Stand-in for the expansion zip-file library (not served), over java.util.zip. */
package com.android.vending.expansion.zipfile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile{

    /**
     * The library's entry also offers isUncompressed and getAssetFileDescriptor, which this stub
     * lacks.
     */
    public static final class ZipEntryRO{
        private final File mFile;
        public final String mFileName;
        public final long mCRC32;
        public final long mCompressedLength;
        public final long mUncompressedLength;

        ZipEntryRO(File file,ZipEntry entry){
            mFile=file;
            mFileName=entry.getName();
            mCRC32=entry.getCrc();
            mCompressedLength=entry.getCompressedSize();
            mUncompressedLength=entry.getSize();
        }

        public String getZipFileName(){
            return mFile.getPath();
        }
    }

    private final File file;
    private final ZipFile zip;

    /**
     * This stub opens only this one file, while the library's class also merges further zips
     * through addPatchFile.
     */
    public ZipResourceFile(String zipFileName) throws IOException{
        file=new File(zipFileName);
        zip=new ZipFile(file);
    }

    public ZipEntryRO[] getAllEntries(){
        ArrayList<ZipEntryRO> entries=new ArrayList<>();
        for(Enumeration<? extends ZipEntry> e=zip.entries();e.hasMoreElements();){
            entries.add(new ZipEntryRO(file,e.nextElement()));
        }
        return entries.toArray(new ZipEntryRO[0]);
    }

    /** The entry's content, or null when the file holds no such entry. */
    public InputStream getInputStream(String assetPath) throws IOException{
        ZipEntry entry=zip.getEntry(assetPath);
        return entry==null?null:zip.getInputStream(entry);
    }
}
