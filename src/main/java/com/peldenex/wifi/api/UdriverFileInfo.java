/*
 * Holds a file's name, path, length and creation value, which are fixed at construction, plus an
 * optional play time. getFilePlayTime returns 0 until one of the two setters has marked the play
 * time valid.
 */
package com.peldenex.wifi.api;

public class UdriverFileInfo {
private final String fileName;
    private final String filePath;
    private final long fileLength;
    private final long fileCreateDate;
    /**
     * Stays 0 unless setPlayTime stores a value.
     */
    private int filePlayTime = 0;
    private boolean isPlayTimeValid;
    
    public UdriverFileInfo(String fileName, String filePath, long fileLength, long fileCreateDate)
    {
        this.fileName = fileName;
        this.filePath = filePath;
        this.fileLength = fileLength;
        this.fileCreateDate = fileCreateDate;
        this.isPlayTimeValid = false;
    }
    
    public String getFileName() {
        return this.fileName;
    }
    
    public String getFilePath() {
        return this.filePath;
    }
    
    public long getFileLength() {
        return this.fileLength;
    }
    
    public long getFileCreateDate() {
        return this.fileCreateDate;
    }
    
    /**
     * For example, before any setter call a stored value is ignored and 0 is returned; after
     * setPlayTime(90) the result is 90.
     */
    public int getFilePlayTime() {
        if (this.isPlayTimeValid) {
            return this.filePlayTime;
        }
        return 0; // play time not valid
    }
    
    /**
     * Marks the play time valid without storing a time, so getFilePlayTime then returns the stored
     * value, which is 0 unless setPlayTime ran earlier.
     */
    public void setPlayTimeValid()
    {
        this.isPlayTimeValid = true;
    }
    
    public void setPlayTime(int time) {
        this.isPlayTimeValid = true;
        this.filePlayTime = time;
    }
    
    public boolean isPlayTimeValid() {
        return this.isPlayTimeValid;
    }
}
