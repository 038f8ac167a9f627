/*
 * Holds one PTT group's number, name and status as strings; the constructor replaces the defaults
 * and the getters return them unchanged.
 */
package com.dortevo;

class PttGroup {

	String groupNo = "";
	String groupName = "";
	String status = "0";
	
	public PttGroup(String _group, String _name, String _status){
		groupNo = _group;
		groupName = _name;
		status = _status;
	}
	
	public String getGroup(){
		return groupNo;
	}
	
	public String getName(){
		return groupName;
	}
	
	public String getStatus(){
		return status;
	}
}
