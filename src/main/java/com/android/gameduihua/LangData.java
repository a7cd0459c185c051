/*
 * Holds one record: a count, two string values, a database id and a date, plus two boolean flags.
 * Each constructor sets a different subset of these fields, and the rest keep their declared
 * defaults.
 */
package com.android.gameduihua;

public class LangData {
	
	private long dbcnt=0;
	private String nc;
	private String vnc;
	/**
	 * Every constructor leaves this at -1, so only setDb_id gives it another value.
	 */
	private int db_id=-1;
	/**
	 * Empty unless a constructor that takes a date is used or setDb_date is called.
	 */
	private String db_date="";
	private boolean isChecked;
	private boolean isOverMill;
	
	/**
	 * Leaves nc and vnc null and both flags false.
	 */
	public LangData() {
	}	
	
	public LangData(long dbcnt, String nc, String vnc) {
		this.dbcnt = dbcnt;
		this.nc = nc;
		this.vnc = vnc;
		isChecked = false;
		isOverMill = false;
	}
	
	public LangData(String dbcnt, String nc, String vnc, String date) {
		// Parses the text as a decimal long, so "42" gives 42. Non-numeric text or null throws
		// NumberFormatException.
		this.dbcnt = new Long(dbcnt);
		this.nc = nc;
		this.vnc = vnc;
		db_date = date;
		isChecked = false;
		isOverMill = false;
	}
	
	public LangData(long dbcnt, String nc, String vnc, String date) {
		this.dbcnt = dbcnt;
		this.nc = nc;
		this.vnc = vnc;
		db_date = date;
		isChecked = false;
		isOverMill = false;
	}

	public LangData(long dbcnt, String nc, String vnc, boolean isChecked) {
		this.dbcnt = dbcnt;
		this.nc = nc;
		this.vnc = vnc;
		this.isChecked = isChecked;
		this.isOverMill = false;
	}
	
	/**
	 * This is the only constructor that can set isOverMill to true.
	 */
	public LangData(long dbcnt, String nc, String vnc, boolean isChecked, boolean isOverMill) {
		this.dbcnt = dbcnt;
		this.nc = nc;
		this.vnc = vnc;
		this.isChecked = isChecked;
		this.isOverMill = isOverMill;
	}
	
	public long getDbcnt() {
		return dbcnt;
	}
	public void setDbcnt(long dbcnt) {
		this.dbcnt = dbcnt;
	}
	public String getNc() {
		return nc;
	}
	public void setNc(String nc) {
		this.nc = nc;
	}
	public String getVnc() {
		return vnc;
	}
	public void setVnc(String vnc) {
		this.vnc = vnc;
	}
	public int getDb_id() {
		return db_id;
	}
	public void setDb_id(int db_id) {
		this.db_id = db_id;
	}
	public String getDb_date() {
		return db_date;
	}
	public void setDb_date(String db_date) {
		this.db_date = db_date;
	}
	public boolean isChecked() {
		return isChecked;
	}
	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}
	public boolean isOverMill() {
		return isOverMill;
	}
	public void setOverMill(boolean isOverMill) {
		this.isOverMill = isOverMill;
	}

}
