/*
 * Holds one group row: its row id, its group name and an optional kcode. The two-argument
 * constructor leaves kcode null, and only the name can change after construction.
 */
package com.dortevo;

public class Group {
	private int _rowid;
	private String kcode;
	private String groupname;
	
	public Group(int _id, String _groupname) {
		_rowid = _id;
		groupname = _groupname;
	}
	
	public Group(int _id, String _kcode, String _groupname) {
		_rowid = _id;
		kcode = _kcode;
		groupname = _groupname;
	}
	
	public int getRowId() {
		return _rowid;
	}
	
	public String getKcode() {
		return kcode;
	}
	
	public String getGroup() {
		return groupname;
	}
	
	public void setGroup(String str) {
		groupname = str;
	}
}
