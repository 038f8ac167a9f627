/*
 * Holds one row of a contact directory as plain fields, filled once through one of three
 * constructors and read back through getters. Fields a constructor doesn't take stay null, and
 * mode stays 0. Only the Hangul first code and the Hangul preview flag can change later, through
 * their setters, and no constructor sets either of them.
 */
package com.dortevo;

public class CsvContacts {
    /**
     * Every constructor assigns this, so getRowId never returns the -1 default.
     */
    private int _rowid            = -1;
    /**
     * Only the full constructor sets this; objects from the other two report 0.
     */
    private int mode;
    
    private String date           = null;        // 현재 Date
    private String k_code         = null;        // 조직 코드
    private String g_code         = null;        // 그룹 코드
    private String groupname      = null;        // 그룹 이름
    private String position       = null;        // 직위
    private String name           = null;        // 이름
    private String fmc_number     = null;        // FMC Number
    private String cell_number    = null;        // Cell Number
    private String inter_number   = null;        // Inter Number
    private String email          = null;        // Email
    private String photo_uri      = null;        // 포토주소
    
    /**
     * Stays null until setFirstCode is called; nothing in this class derives it from the name.
     */
    private String hangulFirstcode = null;

    /**
     * Boxed so that null can mean never set; anything that unboxes the result of getHangulPreview
     * has to handle null first.
     */
    private Boolean hangulPreview = null;


    /**
     * Fills only the row id, the two codes, the group name and the FMC number; position, name, the
     * other numbers, email, photo and date stay null.
     */
    public CsvContacts(int _id, String _kcode, String _gcode, String _groupname, String _fmc_number) {
        this._rowid           = _id;
        this.k_code           = _kcode;
        this.g_code           = _gcode;
        this.groupname        = _groupname;
        this.fmc_number       = _fmc_number;
    }
    
    /**
     * Carries only a row id and the date string that getCurrDate returns; every contact field
     * stays null.
     */
    public CsvContacts(int _id, String _date) {
        this._rowid           = _id;
        this.date             = _date;
    }
    
    /**
     * Sets every contact field and the mode but leaves date null; CsvContactsInfo builds one from
     * a cursor row in this argument order.
     */
    public CsvContacts (int _id, String _kcode, String _gcode, String _groupname, String _fmc_number, String _position, String _name, 
            String _cell_number, String _inter_number, String _email, String _photo_uri, int _mode) {
        this._rowid           = _id;
        this.k_code           = _kcode;
        this.g_code           = _gcode;
        this.groupname        = _groupname;
        this.fmc_number       = _fmc_number;
        this.position         = _position;
        this.name             = _name;
        this.cell_number      = _cell_number;
        this.inter_number     = _inter_number;
        this.email            = _email;
        this.photo_uri        = _photo_uri;
        this.mode             = _mode;
    }

    public int getRowId() {
        return _rowid;
    }
    
    public String getKCode() {
        return k_code;
    }
    
    public String getGCode() {
        return g_code;
    }
    
    public String getGroupName() {
        return groupname;
    }
    
    public String getName() {
        return name; 
    }

    public String getPosition() {
        return position;
    }

    public String getFmcNumber() {
        return fmc_number; 
    }
    
    public String getCellNumber() {
        return cell_number; 
    }
    
    public String getInterNumber() {
        return inter_number;
    }
    
    public String getEmail() {
        return email;
    }
    
    public String getPhotoUri() {
        return photo_uri;
    }
    
    public int getMode() {
        return mode;
    }
    
    public String getCurrDate() {
        return date; 
    }
    
    public void setFirstCode(String code) {
        hangulFirstcode = code;
    }
    
    public String getFirstCode() {
        return hangulFirstcode;
    }
    
    public void setHangulPreview(Boolean mode) {
        hangulPreview = mode;
    }
    
    public Boolean getHangulPreview() {
        return hangulPreview;
    }

}
