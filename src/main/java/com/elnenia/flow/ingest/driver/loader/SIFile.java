/*
 * Holds the state every loader file shares: per-operation counters, source and destination table
 * names, the current file id, the file and directory names, the data-only flag and a running size.
 * Subclasses fill these fields and implement the abstract naming and table accessors.
 */
package com.elnenia.flow.ingest.driver.loader;

import com.elnenia.flow.ingest.driver.extractor.MDTable;

/**
 * Generic Warehouse Loader file 
 *
 */
public abstract class SIFile {
    /**
     * Public so callers read them directly; SIAvroFile raises the four source counters, one per
     * written record by op.
     */
    public long tabAppCount = 0;        // Append count
    public long tabInsCount = 0;        // Insert count
    public long tabUpdCount = 0;        // Update count
    public long tabDelCount = 0;        // Delete count
    public long tabDstAppCount = 0;     // Destination append count
    public long tabDstInsCount = 0;     // Destination insert count
    public long tabDstUpdCount = 0;     // Destination update count
    public long tabDstDelCount = 0;     // Destination delete count

    public abstract String getFullFileName();                    // Full generated file name 
    public abstract String getDestFullTable();                   // database.table_name  (dest table name)
    public abstract void removeFile(); 
    public abstract MDTable getMDTable();
    public abstract String getDestTable();       
    public abstract boolean isLoadXferPkeyHist();

    protected String srcTab;
    protected String dstTab;
    protected int currFileId = 0;
    protected String fileName;
    protected String dirName;
    protected boolean dataOnly = false;
    /**
     * Running size that subclasses add to as records are written; getBytes() returns it.
     */
    protected long size = 0;
    
    /**
     * Retrieve file ID
     * 
     * @return file ID
     */
    public int getFileId() { 
        return currFileId; 
    }
    
    public String getSourceTable() {   // Table Name (TEST_TABLE)
        return(srcTab);
    }

    public void setFileName(String fName) {
        // Keeps only the part after the last '/', so "dir/t.dat" gives "t.dat"; a null name throws
        // NullPointerException.
        int inx = fName.lastIndexOf("/");
        if (inx == -1) {
            fileName = fName;
        }
        else {
            fileName = fName.substring(inx + 1);
        }
    }
    

    public boolean isDataOnly() {
        return dataOnly;
    }
    
    public long getBytes() {
       return size;
    } // getBytes     
    
    public String getFileName() {
        return fileName;
    }
    
    public String getDirName() {
        return dirName;
    }

 } // class SIFile
