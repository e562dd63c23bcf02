package com.pellevio.sport;

/**
 * A file shown in a list with its size; selected is 1 or 0.
 */
public class FileData {
	public long fileID;
	public String fileName;
	public long fileSize;
	public int selected;
}
