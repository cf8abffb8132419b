package com.dalvivo.actibook.entity;

/**
 * One entry of filelist.xml: a folder under system/ and, for a file entry, the file in it.
 */
public class FileList {

	private String foldername;
	private String file;

	public String getFoldername() {
		return foldername;
	}

	public void setFoldername(String foldername) {
		this.foldername = foldername;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

}
