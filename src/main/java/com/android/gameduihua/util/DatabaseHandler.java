/*
 * Stores and reads rows of the language_list SQLite table, each holding dbcnt, nc, vnc and
 * insert_date under an autoincrement id, and maps them to and from LangData objects. A private
 * SQLiteOpenHelper subclass creates the table and recreates it on a version change, while the
 * outer class only runs queries through it. Each query or update method opens the database itself
 * and closes the cursor and the database in a finally block, so no connection is held between
 * calls. getLangDataToRemove trims the newest rows by calling deleteLangDataById once for each id
 * it reads.
 */
package com.android.gameduihua.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.android.gameduihua.LangData;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler {

	private static final String TAG = "DatabaseHandler";
	/**
	 * One helper serves every method; each method gets its own database from it and closes that
	 * database when done.
	 */
	private final DBHelper dbHelper;
	
	public DatabaseHandler(Context context) {
		dbHelper = new DBHelper(context);
	}
	
	public void close() {
		dbHelper.close();
	}
	
	/**
	 * Counts all rows by selecting only the id column and taking the cursor's row count; returns 0
	 * if the query yields no cursor.
	 */
	public int getLangListTotalCnt() {
    	
		final String TABLE_NAME = "language_list";
		final String[] COLUMNS = {"id"};

		int total_cnt=0;
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor=null;

		try {		
			cursor= db.query(TABLE_NAME, COLUMNS, null, null, null, null, null);
						   
			if(cursor!=null){
			   total_cnt = cursor.getCount();
			   Log.i(TAG, "getLangListTotCnt => cnt:" +
					   total_cnt );
			}		 

		} finally {
	        if( (cursor != null) && !cursor.isClosed() ) {
	        	cursor.close();
	        }		
			db.close();
		}
		return total_cnt;
	}
	
	
    /**
     * Returns every row as a LangData in ascending id order, or an empty list when the table has
     * no rows. The id is read as a string and parsed with Integer.parseInt, and dbcnt is read with
     * getLong even though its column is declared text, relying on SQLite's type conversion.
     */
    public List<LangData> getLangAllData() {
    	List<LangData> arr = new ArrayList<LangData>();
    	final String WHERE = null;
    	final String  [] WHERE_ARGS=null;   	
    	final String TABLE_NAME = "language_list";
    	final String ORDER_BY="id asc";
    	final String [] COLUMNS = {"id", "dbcnt", "nc", "vnc"};
    	
    	SQLiteDatabase db = dbHelper.getReadableDatabase();
    	 Cursor cursor=null;

         try {	
        	 cursor = db.query(TABLE_NAME, COLUMNS, 
            		WHERE, WHERE_ARGS, null, null, ORDER_BY );

            if (cursor.moveToFirst()) {       	          
            	do{
            		LangData uInitLangData = new LangData();	
            		
	    				   uInitLangData.setDb_id(Integer.parseInt(cursor.getString(0)));
	    				   uInitLangData.setDbcnt(cursor.getLong(1));
	    				   uInitLangData.setNc(cursor.getString(2));
	    				   uInitLangData.setVnc(cursor.getString(3));
	    				   arr.add(uInitLangData);
                  
                       }while(cursor.moveToNext());                  		           	              	
         			
                       cursor.close();
               } 
         } finally {
    
	        if( (cursor != null) && !cursor.isClosed() ) {
	        	cursor.close();
	        }
            db.close();
         }
         

         return arr;

     }     

	
	
	/**
	 * Adds one row and returns the id that SQLite assigns, cast from long to int. The id column is
	 * left out so autoincrement picks it; insertOrThrow throws an SQLException on failure instead
	 * of returning -1, and the finally block still closes the database.
	 */
	public int insertLangData(LangData langData) throws Exception {
		final String TABLE_NAME = "language_list";
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		long result = -1;

	    try {
		    values.put("dbcnt", langData.getDbcnt());
		    values.put("nc", langData.getNc());
		    values.put("vnc", langData.getVnc());
		    values.put("insert_date",langData.getDb_date());	    
	    	result = db.insertOrThrow(TABLE_NAME, null, values);
	    	
        } finally {    	
           db.close();
        }
	    

		return (int)result;
	}
	
	/**
	 * Deletes the cntToRemove rows with the highest ids and returns true only when that many rows
	 * were found. With ids 1 to 10 and cntToRemove 3, the query yields 10, 9 and 8 and each is
	 * deleted; with only 2 rows the count check returns false before any delete. Exceptions are
	 * printed and reported as false.
	 */
	public boolean getLangDataToRemove(int cntToRemove){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor cursor=null;
		boolean removed=false;
		int cnt_for_remove = cntToRemove; 
    	final String TABLE_NAME = "language_list";
    	String [] COLUMNS = {"id"};
    	// The limit is appended to the ORDER BY text because this query overload has no separate
    	// limit argument.
    	final String ORDER_BY="id desc limit "+ cntToRemove;
    	
        try {	
        	cursor = db.query(TABLE_NAME,COLUMNS, null, null, null, null,  ORDER_BY  );
	    	
	        if(cursor!=null){
               if (cursor.moveToFirst()) {
            	   
            	   int row_cnt = cursor.getCount();
            	   
            	   if(row_cnt!=cntToRemove){
            		   return false ;
            	   }
            	   
            	   do{
            		
            		// cnt_for_remove counts down, so the loop stops after cntToRemove deletes.
            		if(cnt_for_remove>0){
            			String deleteId = cursor.getString(0);
					    deleteLangDataById(new String[] {deleteId});
            		}
            		else{
            			break;
            		}
            		   cnt_for_remove--;
            	
                  }while(cursor.moveToNext());   
            	
                cursor.close();
                removed = true;
               }            
              
            } 
            
        	}catch(Exception e){
        		e.printStackTrace();
        	} finally {
        		
	        if( (cursor != null) && !cursor.isClosed() ) {
	        	cursor.close();
	        }
            db.close();
            
		}
        return removed;
	}	
	
	/**
	 * Deletes the row whose id equals the single value in WHERE_ARGS and returns how many rows
	 * were removed, 0 when none match.
	 */
	public int deleteLangDataById(String[] WHERE_ARGS) throws Exception {
		final String TABLE_NAME = "language_list";
		final String WHERE ="id = ?";		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int result =0;
			
		try {
			result = db.delete(TABLE_NAME, WHERE, WHERE_ARGS);

		} finally {
			db.close();
		}
		
		return result;
	}
	
	/**
	 * Returns the insert_date text of the row with the given id, or null when no such row exists.
	 */
	public String getLangDateValueById(int id){
   
    	final String TABLE_NAME = "language_list";
		final String[] COLUMNS = {"insert_date"};
		final String WHERE="id = ?";
		final String LIMIT= String.valueOf(1);		
		final String[] args = {String.valueOf(id)};
        
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor=null;
		String insert_timestamp=null;

        try {  
	        	  
			cursor= db.query(TABLE_NAME, COLUMNS, WHERE, args, null, null,  null, LIMIT);
            
            if (cursor.moveToFirst()) {
            	   insert_timestamp=cursor.getString(cursor.getColumnIndex("insert_date"));
            }
   
         
         } finally {

	        if( (cursor != null) && !cursor.isClosed() ) {
	        	cursor.close();
	        }   	  
            db.close();
         }
         return insert_timestamp;
     }
 
   
    /**
     * Returns the highest id in the table, or -1 when it is empty; because ids are autoincrement,
     * this is the row inserted most recently among those still present.
     */
    public int getLangLastId(){
  	 
    	final String TABLE_NAME = "language_list";
		final String[] COLUMNS = {"id"};
		final String ORDER_BY = "id desc limit 1";	   
		int lang_row_id=-1;
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor=null;
		
        try {	      
        	
			cursor= db.query(TABLE_NAME, COLUMNS, null, null, null, null,  ORDER_BY);
            
            if (cursor.moveToFirst()) {
            	 lang_row_id = cursor.getInt(cursor.getColumnIndex("id"));       	  
            } 	            	
            
        	
        }finally{
            if( (cursor != null) && !cursor.isClosed() ) {
            	cursor.close();
            }            
            db.close();
        }
        
        return lang_row_id;
    }  

	
    private static class DBHelper extends SQLiteOpenHelper {
    	
	    /**
	     * Raising DB_VERSION makes onUpgrade drop the table, so all stored rows are lost.
	     */
	    private static final String DB_NAME = "simsimi_language";	    
	    private static final int DB_VERSION = 2;
	
		public DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);		
		}
	
	
	    @Override
	    public void onCreate(SQLiteDatabase db) {
	        // With autoincrement, ids of deleted rows are not handed out again to later inserts.
	        final String SQL = "create table if not exists language_list(" +
	        		"id Integer primary key autoincrement, " +
	        		"dbcnt text, " +
	        		"nc text, " +
	        		"vnc text, " +
	        		"insert_date text" +
	        		")";
	        
	        db.execSQL(SQL);
	        
	        Log.d(TAG, "onCreated sql: " + SQL);
	    }
	
	    // Any version change drops the table and recreates it.
	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	      if (oldVersion != newVersion){
	
	        final String SQL = "drop table if exists language_list";
	        db.execSQL(SQL);
	        Log.d(TAG, "onUpdated");
	
	        onCreate(db);
	
	      }        

	    }
	}
}
