/*
 * Read-only holder returned by calculateFileUseSize, carrying entryCnt, fileClusterCnt and
 * entryCntPerCluster, set once in the constructor, without setters.
 */
package com.peldenex.wifi.api;

public class FileSizeInfo {

	private int entryCnt;
	private int fileClusterCnt;
	private int entryCntPerCluster;

	public FileSizeInfo(int entryCnt, int fileClusterCnt,
			int entryCntPerCluster) {
		this.entryCnt = entryCnt;
		this.fileClusterCnt = fileClusterCnt;
		this.entryCntPerCluster = entryCntPerCluster;
	}

	public int getEntryCnt() {
		return entryCnt;
	}

	public int getFileClusterCnt() {
		return fileClusterCnt;
	}

	public int getEntryCntPerCluster() {
		return entryCntPerCluster;
	}

}
