/*
 * Wraps one SQLite table in the shared EveryTalk database file. A constructor records the table
 * name, an optional create script and parallel field-name and type-code arrays, where "C" means
 * text and any other code means integer. open() then gets a writable database and creates the
 * table if it is missing. The insert, update and delete methods work on that table by _id. Because
 * every adapter opens the same file, the nested helper's onCreate runs the script of whichever
 * adapter opens a new file first, and onUpgrade migrates older versions.
 */
package com.dortevo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

//모든 테이블 설정을 담당한다..생성자 다중..가변형으로 제작함...

public class DbAdapter { 
    
    /**
     * Prefix for where clauses: "_id=" plus a row id such as "5" gives "_id=5".
     */
    private static final String KEY_ROWID = "_id=";
    private static final String SQL_TYPE_CHARACTER = "C";
    
    private static final String DATABASE_NAME = "EveryTalk";
    private String DATABASE_TABLE;
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored old number on the next
     * open.
     */
    private static final int DATABASE_VERSION = 7;
    private String CREATE_TABLE;
    private String DROP_TABLE;
    
    private String[] fieldname;
    private String[] fieldtype;
    
    private Context mCtx = null;
    private DatabaseHelper mDbHelper;
    /**
     * Null until open(); public so callers such as DatabaseUtils.queryNumEntries can use the open
     * handle directly.
     */
    public SQLiteDatabase mDb;
 	 
    /**
     * As an inner class, the helper's onCreate reads CREATE_TABLE from the enclosing adapter
     * instance.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
    
        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }    
        
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE);
        }
        
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // No case ends with break, so each case also runs every later one. A database at
            // version 3 gets app_guide, then lte_mode, then the four version-5 columns, then the
            // speeddial table.
            switch (oldVersion){
            	case 1:
            	case 2:
            		db.execSQL("create table csvcontacts("+"_id integer primary key , "+           		            	
        		            	"kcode text,"+
        		            	"gcode text,"+
        		            	"groupname text,"+        		            	
        		            	"fmc_number text,"+
        		            	"position text,"+
        		            	"name text,"+
        		            	"cell_number text,"+
        		            	"inter_number text,"+
        		            	"email text,"+
        		            	"photo_uri text,"+
        		            	"mode text,"+
        		            	"date text,"+
        		            	"desc01 text);");        			            			            	
            	case 3:
            		db.execSQL("alter table optionset add column app_guide integer");            	   
            	case 4:
            		db.execSQL("alter table optionset add column lte_mode integer"); 
            	case 5:
            		db.execSQL("alter table optionset add column proximity_mode integer default 0");
            		db.execSQL("alter table optionset add column channel_sound_effect integer default 1");
            		db.execSQL("alter table optionset add column pttkey_sound_effect integer default 1");
            		db.execSQL("alter table optionset add column last_netinter_name text");
            	case 6: 
            		db.execSQL("create table speeddial("+"_id integer primary key , "+           		            	
		            	"name text,"+
		            	"number text,"+
		            	"position text);");
            		            		
            }           
        }
    }

    
    public DbAdapter(Context ctx) {
        mCtx = ctx;    
     }
    
    //다중 생성자 2개   테이블이 있고 없고를 따져서 ..
    public DbAdapter(Context ctx,String dbscript,String table,String[] _field, String[] _type) {
        mCtx = ctx;    
        CREATE_TABLE = dbscript;
        DATABASE_TABLE = table;    
        fieldname = _field;
        fieldtype = _type;
        DROP_TABLE="DROP TABLE IF EXISTS "+table;
     }
    
    //다중 생성자 2개   테이블이 있고 없고를 따져서 ..
    public DbAdapter(Context ctx,String table,String[] _field, String[] _type) {
        mCtx = ctx;    
        // Example: fields {"name","age"} with types {"C","N"} build "create table t(_id integer
        // primary key autoincrement,name text not null,age integer not null)".
        CREATE_TABLE = "create table "+table+"(_id integer primary key autoincrement";
        DATABASE_TABLE = table;    
        fieldname = _field;
        fieldtype = _type;
        DROP_TABLE="DROP TABLE IF EXISTS "+table;
       
        for(int i=0;i<_field.length;i++){
        	CREATE_TABLE+=",";
        	if(_type[i].equals(SQL_TYPE_CHARACTER)){
        		CREATE_TABLE+=_field[i]+" text not null";
        	}
        	else {
        		CREATE_TABLE+=_field[i]+" integer not null";
        	}        	    
        }
        CREATE_TABLE+=")";
     }
    
    
    //생성자3
    //이미 구상된 디비 테이블에 컨트롤 할때...(임시..)
    public DbAdapter(Context ctx,String table) {
        // CREATE_TABLE and the field arrays stay null, so open() never creates the table and the
        // array-based insert and update cannot look up types.
        mCtx = ctx;    
        DATABASE_TABLE = table; 
        
    }
    
    
    //데이터베이스 열기...
    public DbAdapter open() throws SQLException {
    	
        mDbHelper = new DatabaseHelper(mCtx);
       
        // This must come before the table check, because isTableExist() returns false while mDb is
        // null. When onCreate has just made the table, the check stops a second create.
        mDb = mDbHelper.getWritableDatabase();
        
        //테이블이 없고 생성 쿼리가 있을 때만 테이블을 생성함..
        if(!isTableExist()&&CREATE_TABLE!=null&&CREATE_TABLE.length()>0) mDb.execSQL(CREATE_TABLE);
        
        return this;
    }
    
    //테이블이 존재 하는지 하지 않는지 판단...
    public Boolean isTableExist(){
    	
    	// Scans every table name in sqlite_master for an exact, case-sensitive match with
    	// DATABASE_TABLE; before open() it returns false without querying.
    	Boolean bRet = false; 
    	String tablename = null;
    	
    	if(mDb != null){
    		Cursor mCur = mDb.rawQuery("SELECT name FROM sqlite_master where type='table'", null);
    		if(mCur.getCount() > 0){    			
    			mCur.moveToFirst();
    			
    	    	while(!mCur.isAfterLast()){
    	    		int idx  = mCur.getColumnIndex("name");
    	    		tablename = mCur.getString(idx);
    	    		if(tablename.equals(DATABASE_TABLE)){
    	    			bRet = true;
    	    			break;
    	    		}
    	    		mCur.moveToNext();
    	    	}
    		}
    		mCur.close();
    	}    	
    	
    	return bRet;    	
    }
    
    //테이블명을 변경시킨다..
    public void setTable(String _table){
    	// Only later insert, update and delete calls see the new name; CREATE_TABLE, DROP_TABLE
    	// and the field arrays keep the old table's values.
    	DATABASE_TABLE = _table;
    }
    
    //디비에서 쿼리를 강제로 실행 시킨다...(리턴값 없을때만)
    public void execute(String _sql){
    	mDb.execSQL(_sql);
    }
    
    //테이블을 신규로 만듬
    public void DbNew(){
    	// There is no existence check; SQLite rejects a plain create table script when the table
    	// is already there.
    	mDb.execSQL(CREATE_TABLE);
    }
    
    //기존에 구성된 테이블을 삭제한다..
    public void DbDrop(){
    	mDb.execSQL(DROP_TABLE);
    }
    
    //디비 닫기.
    public void close() {
        // Closes the helper's database while mDb keeps its reference, so open() is needed before
        // any further query.
        if (mDbHelper != null) {
            mDbHelper.close();
        }
    }
    
    //쿼리를 보냄....
    public Cursor fetchData(String sql){    
    	
    	// The caller owns the returned cursor and must close it.
    	return mDb.rawQuery(sql, null);
    }
    
    //데이터 신규 삽입
    public boolean insertRecord(String[] _fieldname,String[] _values) {
    	boolean mRet = false;
    	long insert_cnt = 0 ;
    	
    	// Mismatched lengths return false before the database is touched.
    	if(_values.length != _fieldname.length)return false;
    	
        ContentValues initialValues = new ContentValues();
    
        
        for(int i=0;i<_fieldname.length;i++){
        	// Names absent from the adapter's field list are skipped silently. For non-"C" fields
        	// Integer.parseInt runs, so "" or "12a" throws NumberFormatException out of this
        	// method.
        	int totlen = fieldname.length;
        	
        	for(int j=0;j<totlen;j++){
        		if(fieldname[j].equals(_fieldname[i])){
        			if(fieldtype[j].equals(SQL_TYPE_CHARACTER)){
        				initialValues.put(_fieldname[i], _values[i]);
        			}
        			else {
        				initialValues.put(_fieldname[i], Integer.parseInt(_values[i]));
        			}
        			
        			break;
        		}
        	}
        }
        
        // insert returns the new row id, or -1 on failure, so a positive id counts as success.
        insert_cnt = mDb.insert(DATABASE_TABLE, null, initialValues);
        
        if(insert_cnt > 0){
        	mRet = true;
        }
        
       
        return mRet;
    }
    
    
    
    //레코드 업데이트 ID값을 기준으로 수정한다..
    public boolean updateRecord(String _fieldname,String _values,String _rowid) {
        ContentValues args = new ContentValues();
      
        // The value is stored as the given string with no conversion, whatever the field's type
        // code.
        args.put(_fieldname, _values);
      
        // The row id is concatenated into the where clause, so "7" gives "_id=7"; the result is
        // true when at least one row changed.
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + _rowid, null) > 0;
    }
    
    //여러 필드의 레코드 업데이트
    public boolean updateRecord(String[] _fieldname,String[] _values,String _rowid) {
    	boolean mRet = false;
    	int update_cnt = 0;
    	int i = 0;
    	int j = 0;
    	
    	if(_values.length != _fieldname.length)
        	return mRet;
    	
        ContentValues args = new ContentValues();
      
        for(i=0;i<_fieldname.length;i++){
        	
        	// This scan has no break; a name repeated in _fieldname keeps its last value, since
        	// ContentValues.put overwrites the key.
        	for(j=0;j<fieldname.length;j++){
        		
        		if(fieldname[j].equals(_fieldname[i])){
        			if(fieldtype[j].equals(SQL_TYPE_CHARACTER)){
        				args.put(_fieldname[i], _values[i]);
        				
        			}
        			else {
        				args.put(_fieldname[i], Integer.parseInt(_values[i]));
        			}
        			
        		}
        	}
        }
      
        update_cnt = mDb.update(DATABASE_TABLE, args, KEY_ROWID + _rowid, null) ;
        
        if(update_cnt > 0) mRet = true;
        
        return mRet;
    }
   
  //레코드 삭제
    public boolean deleteRecord(String _rowid) {
        // Returns true when a row with that _id existed and was removed.
        return mDb.delete(DATABASE_TABLE, KEY_ROWID + _rowid, null) > 0;
    }
    
    

    public void deleteTable() {
    	// Empties csvcontacts whatever table this adapter targets; the table itself stays.
    	mDb.execSQL("DELETE FROM " + "csvcontacts");
    }    

}
