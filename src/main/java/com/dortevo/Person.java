/*
 * Holds one person entry: row id, name, photo uri, phone numbers, position, mode, two codes and a
 * group name. Each of the four constructors fills a different subset of these, and the fields it
 * does not take stay null. After construction, only the group name, the first code and the preview
 * flag can change, through their setters.
 */
package com.dortevo;

public class Person {
	private int _id;
	private String name;
	private String photo_uri;
	private String telno;
	private String cellNo;
	private String interNo;
	private String position;
	private String mode;
	private String kcode;
	private String gcode;
	private String groupname;
	private String hangulFirstcode;
	/**
	 * This is a boxed Boolean and is null until setHangulPreview is called, so unboxing
	 * getHangulPreview() to a boolean before then throws NullPointerException.
	 */
	private Boolean hangulPreview;
	
	public Person(int id, String _name, String _uri, String _telno,String _mode, String _groupname) {
		_id = id;
		name = _name;
		photo_uri = _uri;
		telno = _telno;
		mode = _mode;
		groupname = _groupname;
	}
	public Person(int id, String _name, String _position, String _uri, String _telno,String _mode, String _groupname) {
		_id = id;
		name = _name;
		position = _position;
		photo_uri = _uri;
		telno = _telno;
		mode = _mode;
		groupname = _groupname;
	}
	public Person(int id, String _name, String _uri, String _telno, String _cellNo, String _interNo, String _mode, String _groupname) {
		_id = id;
		name = _name;
		photo_uri = _uri;
		telno = _telno;
		cellNo = _cellNo;
		interNo = _interNo;
		mode = _mode;
		groupname = _groupname;
	}
	/**
	 * kcode and gcode come before name here, so positional String arguments do not line up with
	 * the other constructors.
	 */
	public Person(int id, String _kcode, String _gcode, String _name,String _position, String _uri, String _telno,String _mode, String _groupname) {
		_id = id;
		kcode = _kcode;
		gcode = _gcode;
		name = _name;
		position = _position;
		photo_uri = _uri;
		telno = _telno;
		mode = _mode;
		groupname = _groupname;
	}
	
	/**
	 * Returns the id given to the constructor.
	 */
	public int getRowId(){
		return _id;
	}
	public String getKcode() {
		return kcode;
	}
	public String getGcode() {
		return gcode;
	}
	public String getName() {
		return name;
	}
	public String getPosition() {
		return position;
	}
	public String getUri() {
		return photo_uri;
	}
	public String getTelnumber(){
		return telno;
	}
	public String getCellNumber(){
		return cellNo;
	}
	public String getInterNumber(){
		return interNo;
	}
	public String getMode(){
		return mode;
	}
	public String getGroup(){
		return groupname;
	}
	public void setGroup(String group) {
		groupname = group;
	}
	public void setFirstCode(String code){
		hangulFirstcode = code;
	}
	public String getFirstCode() {
		return hangulFirstcode;
	}
	public void setHangulPreview(Boolean mode){
		hangulPreview = mode;
	}
	public Boolean getHangulPreview(){
		return hangulPreview;
	}
}
