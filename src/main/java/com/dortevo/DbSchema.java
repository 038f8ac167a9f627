/*
 * Defines the app's seven tables and creates them when missing. Each nested class holds a table
 * name, a create script and two index-aligned arrays of column names and type codes ("C" text, "N"
 * integer) that DbAdapter consumes. dbOpen builds one adapter per table and opens it so a missing
 * table gets created. It seeds optionset with one default row and speeddial with 100 empty rows
 * when each is empty, closing every adapter before the next. The public alias_ fields hold one
 * instance of each definition for callers that need names and columns.
 */
package com.dortevo;

import android.content.Context;
import android.util.Log;

///************************************************************ 
// *Database Table Schemas
// *callcontact : 사용자 전화번호부
// *callhistory : 사용자 통화이력
// *smshistory  : 사용자 단문서비스 이력
// *optionset   : 사용자 설정값
// *contactgroup : 그루핑해서 쓸 컨텍그룹...
// *
// ***************************************************************/
public class DbSchema {
	public _Contact alias_contact = new _Contact();
	public _Optionset alias_option = new _Optionset();
	public _Callhistory alias_callhistory = new _Callhistory();
	public _Smshistory alias_sms = new _Smshistory();
	public _Groups alias_groups = new _Groups();
	public _csvContacts alias_csv = new _csvContacts();	
	public _SpeedDial alias_speeddial = new _SpeedDial();	
	
	/**
	 * Existing tables are left as they are, and seeding only happens on an empty table. On a new
	 * database file, callcontact's adapter opens first, so its script is the one
	 * DatabaseHelper.onCreate runs.
	 */
	public void dbOpen(Context context)
	{
		// Indexes here must follow the order of the definition classes used below.
		String[] _table = { 
			  "callcontact",
			  "optionset",
			  "callhistory",
			  "smshistory",
			  "contactgroup",
			  "csvcontacts",
			  "speeddial"
		}; 
		
		// A single try covers every table, so an exception in any step logs one message and skips
		// all tables after it.
		try{
			_Contact cont1 = new _Contact();
			DbAdapter mdb1 = new DbAdapter(context,cont1.getScript(),_table[0],cont1.getField(),cont1.getFieldType());
		 	
			// mdb1 has not been opened yet, so mDb is null and isTableExist() returns false.
			// open() therefore always runs, and open() itself skips creation when the table
			// already exists.
			if(!mdb1.isTableExist())mdb1.open();		 		
			mdb1.close();
		 	
			_Optionset cont2 = new _Optionset();
			// open() below both creates a missing table and returns the adapter whose mDb feeds
			// queryNumEntries; the adapter stays open until close.
			DbAdapter mdb2 = new DbAdapter(context,cont2.getScript(),_table[1],cont2.getField(),cont2.getFieldType());
			
			// The default row is inserted only while optionset has no row yet.
			if(android.database.DatabaseUtils.queryNumEntries(mdb2.open().mDb, _table[1]) == 0){
		 	
				//Initial setting rawdata
				String[] _values = new String[24];
				
				// There is one string per optionset field, in getField() order. insertRecord
				// parses the "N" ones, so "1" for location_info becomes integer 1. Empty strings
				// appear only at text positions, where parseInt is never reached.
				_values[0]  = "";				//telno 
				_values[1]  = "No Name";		//display 
				_values[2]  = "203.0.113.10";	//auth_server_ip 
				_values[3]  = "1000";			//default_channel 
				_values[4]  = "Soft Button";	//ptt_key 
				_values[5]  = "G.729";			//audio_codec 
				_values[6]  = "H.264";			//video_codec 
				_values[7]  = "512 kbps";		//video_bitrate 
				_values[8]  = "0";				//aria_security 
				_values[9]  = "0";				//call_reject 
				_values[10] = "1";				//location_info 
				_values[11] = "0";				//service_paused 
				_values[12] = "0";				//ch_front_camera 
				_values[13] = "1";				//ch_bluetooth_mode 
				_values[14] = "1";				//ch_video_recv_mode 
				_values[15] = "1";				//ch_video_send_mode 
				_values[16] = "1";				//ch_video_large 
				_values[17] = "0";				//stop_channel
				_values[18] = "0";				//app_guide
				_values[19] = "0";				//lte_mode
				_values[20] = "0";				// proximity_mode
				_values[21] = "1";				// channel_sound_effect
				_values[22] = "1";				// pttkey_sound_effect 
				_values[23] = "";				// last_netinter_name
					
				// Field and value arrays both have 24 entries. Had they differed, insertRecord
				// would return false and leave the table empty, so the next dbOpen would seed
				// again.
				mdb2.insertRecord(cont2.getField(), _values);
			}
		 	
			mdb2.close();
		 	
			_Callhistory cont3 = new _Callhistory();
			DbAdapter mdb3 = new DbAdapter(context,cont3.getScript(),_table[2],cont3.getField(),cont3.getFieldType());	 	
			if(!mdb3.isTableExist())mdb3.open();
		 	
			mdb3.close();
		 	
			_Smshistory cont4 = new _Smshistory();
			DbAdapter mdb4 = new DbAdapter(context,cont4.getScript(),_table[3],cont4.getField(),cont4.getFieldType());
			if(!mdb4.isTableExist())mdb4.open();		 	
		 	
			mdb4.close();
		 	
			_Groups cont5 = new _Groups();
			DbAdapter mdb5 = new DbAdapter(context,cont5.getScript(),_table[4],cont5.getField(),cont5.getFieldType());
			if(!mdb5.isTableExist())mdb5.open();		 	
		 	
			mdb5.close();
		 	
			_csvContacts cont6 = new _csvContacts();
			DbAdapter mdb6 = new DbAdapter(context,cont6.getScript(),_table[5],cont6.getField(),cont6.getFieldType());
			if(!mdb6.isTableExist())mdb6.open();		 	
		 	
			mdb6.close();
			
			_SpeedDial cont7 = new _SpeedDial();
			// Each of the 100 inserts adds a row with empty name, number and position. On a table
			// that never held rows, autoincrement numbers them _id 1 to 100.
			DbAdapter mdb7 = new DbAdapter(context,cont7.getScript(),_table[6],cont7.getField(),cont7.getFieldType());
			// The 100 slots exist from the start, so a slot picked from the dialer can be updated too.
			if(android.database.DatabaseUtils.queryNumEntries(mdb7.open().mDb, _table[6]) == 0)
				for(int i = 1; i <= 100; i++) mdb7.insertRecord(cont7.getField(), new String[] {"", "", ""});
		 	
			mdb7.close();
			
	    }
		catch(Exception e){
			Log.e("ERROR","DATABASE OPEN ERROR!!");
		}
	 	
	}
	
	/**
	 * Fourteen text columns, with one "C" per field. kcode, gcode and groupname are not null in
	 * the script, so an insert without them fails.
	 */
	class _csvContacts {
		
		private String table = "csvcontacts";
		private String script = "create table "+table+"(" +
								"_id integer primary key autoincrement,"+
								"kcode text not null,"+			// 키코드
								"gcode text not null,"+			// 그룹코드
								"groupname text not null,"+	// 그룹정보
								"fmc_number text,"+				//전화번호부 내 단말번호
								"position text,"+
								"name text,"+
								"cell_number text,"+
								"inter_number text,"+
								"email text,"+
								"photo_uri text,"+
								"mode text,"+
								"date text,"+
								"item01 text, desc01 text"+
								")";
			
		private String[] _field = {
									"kcode",
									"gcode",	
									"groupname",
									"fmc_number",															
									"position",
									"name",
									"cell_number",
									"inter_number",
									"email",
									"photo_uri",
									"mode",
									"date",
									"item01","desc01"};
			
		private String[] _type = { 
									"C","C","C","C","C","C","C","C","C","C","C","C","C","C"
			  
		}; 
		
		public String getTable(){			
			return table;
		}
		
		public String getScript(){			
			return script;
		}
		
		public String[] getField(){			
			return _field;
		}
		
		public String[] getFieldType(){			
			return _type;
		}
	}
	
	
	
	//전화이력
	class _Callhistory {
		private String table = "callhistory";
		private String script = "create table "+table+"("+				
									"_id integer primary key autoincrement,"+					// index		
									"stdate text not null, "+		
									"sttime text not null, "+		
									"type integer not null,"+			//착신/발신 구분
									"calltype integer not null,"+    //콜 타입(음성;0/영상;1)
									"ptt_mode integer, "+
									"called text not null,"+    		// 상대번호
									"dutime text not null"+   			// 통화시간
									")";	
		
		private String[] _field = {									 
									"stdate",
									"sttime",
									"type",									
									"calltype",	
									"ptt_mode",	
									"called",									
									"dutime"									
		};
		
		private String[] _type = { 
				  					"C",
				  					"C", 				  	
				  					"N",
				  					"N",
				  					"N",
				  					"C",
				  					"C"
		}; 
		
		public String getTable(){			
			return table;
		}
		
		public String getScript(){			
			return script;
		}
		
		public String[] getField(){			
			return _field;
		}
		
		public String[] getFieldType(){			
			return _type;
		}
	}
	
	
	
	
	/**
	 * Thirty-one fields: thirty text, with ptt_status as the one integer. name, base_no and mode
	 * are not null, so an insert missing any of them fails.
	 */
	class _Contact {
		private String table = "callcontact";
		private String script = "create table "+table+"("+
								"_id integer primary key autoincrement,"+
								"name text not null, photo_uri text, voip text, mobile text,"+
								"company text, home text, base_no text not null,"+
								"email text, addr text,"+
								"groupname text, desc01 text,"+
								"item02 text, desc02 text,item03 text, desc03 text,"+
								"item04 text, desc04 text,item05 text, desc05 text,"+
								"item06 text, desc06 text,item07 text, desc07 text,"+
								"item08 text, desc08 text,item09 text, desc09 text,"+
								"item10 text, desc10 text,"+
								"mode text not null, ptt_status integer"+
								")";
		private String[] _field = {"name", "photo_uri", "voip","mobile",
									"company","home","base_no",
									"email","addr",
									"groupname","desc01",
									"item02","desc02",
									"item03","desc03",
									"item04","desc04",
									"item05","desc05",
									"item06","desc06",
									"item07","desc07",
									"item08","desc08",
									"item09","desc09",
									"item10","desc10",
									"mode", "ptt_status"
								};
		
		/**
		 * Six rows of five "C" plus a final "N" give 31 codes, matching the 31 names in _field.
		 */
		private String[] _type = { 	"C","C","C","C","C",
									"C","C","C","C","C",
									"C","C","C","C","C",
									"C","C","C","C","C",
									"C","C","C","C","C",
									"C","C","C","C","C",
									"N"
		}; 
		
		public String getTable(){			
			return table;
		}
		
		public String getScript(){			
			return script;
		}
		
		public String[] getField(){			
			return _field;
		}
		
		public String[] getFieldType(){			
			return _type;
		}
	}
	
	/**
	 * Twenty-four settings columns: eight text, fifteen integer and last_netinter_name text,
	 * matching dbOpen's default row index for index. The script already holds the columns that
	 * DbAdapter.onUpgrade adds with alter table, so a table created by this script gets them
	 * without those steps.
	 */
	class _Optionset {
		private String table = "optionset";
		private String script = "create table "+table+"("+
								"_id integer primary key autoincrement,"+
								"telno text,"+
								"display text not null,"+			//로긴정보 사용자
								"auth_server_ip text not null,"+			
								"default_channel text not null,"+	//기본PTT채널
							    
								"ptt_key text not null,"+			//PTT버튼타입
								"audio_codec text not null,"+			//음성
								"video_codec text not null,"+			//영상
								"video_bitrate text not null,"+        //전송비트
								"aria_security integer not null,"+			//암호화여부
							    //추가분
								"call_reject integer not null,"+			//자동콜거절
								"location_info integer not null,"+
								"service_paused integer not null,"+			//일시정지 상태
								"ch_front_camera integer not null,"+			//영상채널에 보이는 전면카메라 상태
								"ch_bluetooth_mode integer not null,"+			//영상채널에 보이는 블루투스 상태
								"ch_video_recv_mode integer not null,"+			//영상채널에 영상수신상태
								"ch_video_send_mode integer not null,"+			//영상채널에 영상송신상태
								"ch_video_large integer not null,"+				//영상채널에 영상사이즈상태
								"stop_channel integer not null,"+				//영상채널에 정지상태
								"app_guide integer not null,"+
								"lte_mode integer not null,"+ 				//LTE MODE
								"proximity_mode integer not null,"+
								"channel_sound_effect integer not null,"+
								"pttkey_sound_effect integer not null,"+
								"last_netinter_name text not null"+
								")";
		private String[] _field = {
									"telno",								
									"display",
									"auth_server_ip",
									"default_channel",									
									"ptt_key",
									"audio_codec",										
									"video_codec"	,							
									"video_bitrate" ,									
									"aria_security" ,
									
									
									"call_reject",
									"location_info",
									"service_paused",
									"ch_front_camera", 
									"ch_bluetooth_mode",
									"ch_video_recv_mode",
									"ch_video_send_mode",
									"ch_video_large",
									"stop_channel",									
									"app_guide",
									"lte_mode",
									"proximity_mode",
									"channel_sound_effect",
									"pttkey_sound_effect",
									"last_netinter_name"
								};
		
		/**
		 * Codes by index: 0 to 7 "C", 8 to 22 "N", 23 "C". A shift here would make insertRecord
		 * parse a text value as a number, or store a number as text.
		 */
		private String[] _type = { 
				  					"C",
				  					"C",			//데이터타입으로 설정한다!!"C"
				  					"C",
				  					"C",
				  					"C",				  					
				  					"C",				  					
				  					"C",
				  					"C",
				  					"N",
				  					"N",
				  					"N",
				  					"N",				  				
				  					"N",
				  					"N",
				  					"N",
				  					"N",
				  					"N",
				  					"N",		
				  					"N",
				  					"N",
				  					"N",				  			
				  					"N",
				  					"N",
				  					"C"
				  					
		}; 
		
		public String getTable(){			
			return table;
		}
		
		public String getScript(){			
			return script;
		}
		
		public String[] getField(){			
			return _field;
		}
		
		public String[] getFieldType(){			
			return _type;
		}
	}
	
	/**
	 * Eight fields; type, attach and confirm are integers, and confirm is the only column without
	 * not null.
	 */
	class _Smshistory {
		private String table = "smshistory";
		private String script = "create table "+table+"("+
									"_id integer primary key autoincrement,"+
									"telno text not null, stdate text not null, sttime text not null,"+ 
									"type integer not null, "+
									"details text not null,"+
									"attach integer not null, addfile text not null, confirm integer"+
									")";	
		String[] _field = {"telno",
						   "stdate",
						   "sttime",
						   "type",
						   "details",
						   "attach",
						   "addfile",
						   "confirm"
						  };
		
		String[] _type = {
						  "C",
						  "C",	  					
						  "C",	  					
						  "N",
						  "C",
						  "N",
						  "C",
						  "N"
				}; 
		
		public String getTable(){			
			return table;
		}
		
		public String getScript(){			
			return script;
		}
		
		public String[] getField(){			
			return _field;
		}
		
		public String[] getFieldType(){			
			return _type;
		}
	}
	
	/**
	 * Three text columns, of which only groupname is required.
	 */
	class _Groups {
		private String table = "contactgroup";
		private String script = "create table "+table+"("+
								"_id integer primary key autoincrement,"+
								"groupname text not null,"+
								"item01 text, desc01 text"+
								")";
		
		private String[] _field = {"groupname", "item01","desc01"};
		
		private String[] _type = { "C","C","C"}; 
		
		public String getTable(){			
			return table;
		}
		
		public String getScript(){			
			return script;
		}
		
		public String[] getField(){			
			return _field;
		}
		
		public String[] getFieldType(){			
			return _type;
		}
		
	}
	
	/**
	 * Three text columns with no not null constraint; dbOpen fills 100 rows with empty strings.
	 */
	class _SpeedDial {
		
		private String table = "speeddial";
		
		private String script = "create table "+table+"("+
								"_id integer primary key autoincrement,"+
								"name text,"+
								"number text,"+
								"position text"+
								")";
		
		private String[] _field = {"name", "number", "position"};
		
		private String[] _type = { "C","C","C"}; 
		
		public String getTable(){			
			return table;
		}
		
		public String getScript(){			
			return script;
		}
		
		public String[] getField(){			
			return _field;
		}
		
		public String[] getFieldType(){			
			return _type;
		}
		
	}
		
}
