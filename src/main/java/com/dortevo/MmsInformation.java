/*
 * Holds one MMS attachment's local path, file name, remote file name and size; init resets them
 * all to empty or zero.
 */
package com.dortevo;

class MmsInformation {
	
	private String 	localFullPath;
	private String	remoteFileName;
	private String 	fileName;
	private float	fileSize;
	
	public MmsInformation(){
		init();
	}
	
	private void init(){
		localFullPath = "";
		remoteFileName = "";
		fileName = "";
		fileSize = 0;
	}
	
	/**
	 * Resets every field first, so setFileSize must come after. "dir/a.jpg" gives the name a.jpg
	 * and keeps the full path. A slash only at index 0 keeps the whole string as the name, and a
	 * null path leaves everything empty.
	 */
	public void setAttachFile(String _fullpath){
		init();
		try{
			if(_fullpath.lastIndexOf("/")>0){
				localFullPath = _fullpath;				
				fileName = _fullpath.substring(_fullpath.lastIndexOf("/")+1);				
			}else{				
				fileName = _fullpath;
			}
			
			setRemoteFileName(fileName);
		}catch(Exception _ex){}
		
	}
	public void setFileSize(float _size){
		fileSize = _size;
	}
	
	public String getAttachFileName(){
		return fileName;
	}
	
	public String getAttachFileFullName(){
		return localFullPath;
	}
	public float getAttachFileSize(){
		return fileSize;
	}
	
	
	private void setRemoteFileName(String _name){
		remoteFileName = _name;
	}
	public String getRemoteFileName(){
		return remoteFileName;
	}
}
