/*
 * Holds one badge's energy-related values as a plain mutable bean with no logic. These include
 * counts, bottle, title, message, collection and theme markers, icon values, a sort key and a
 * time. Each constructor fills a different subset of fields. Any field a constructor skips keeps
 * its declared default, such as "N" for collect and theme, or -1 for the icons, sort and
 * bottle_toast.
 */
package com.android.gameduihua;

/**
 *  에너지 관련 데이터를 담고 있는 뱃지 아이템
 *  
 */
public class BadgeData {
	private int num;
	private int category;
	private int type;
	private int cnt;
	private int bottle;
	private String title;
	private String msg;
	/**
	 * Starts as "N" and keeps that value unless a constructor that takes collect, or setCollect,
	 * replaces it.
	 */
	private String collect = "N"; // 수집과정에서 해당 항목이 어떤 상태인지를 알려준다.
	private String theme = "N"; // 뱃지에 대한 테마 정보
	/**
	 * The three icon fields start at -1. Only the constructors that take icons, or the icon
	 * setters, replace that value.
	 */
	private int icon_i = -1; // 아이콘 정보
	private int icon_f = -1; // 아이콘 정보
	private int icon_n = -1; // 아이콘 정보
	
	/**
	 * No constructor sets sort or time. They stay -1 and the empty string until setSort or setTime
	 * is called.
	 */
	private int sort = -1; // 정렬필드
	private String time = ""; // 시간 정보
	
	/**
	 * Set only through setBottle_toast; otherwise it stays -1.
	 */
	private int bottle_toast = -1;
	
	public BadgeData() {}
	
	/**
	 * Leaves collect and theme at "N", sort at -1, time empty and bottle_toast at -1.
	 */
	public BadgeData(int num, int category, int type, int cnt, int bottle, String title, String msg, int icon_i, int icon_f, int icon_n) {
		super();
		this.num = num;
		this.category = category;
		this.type = type;
		this.cnt = cnt;
		this.bottle = bottle;
		this.title = title;
		this.msg = msg;
		this.icon_i = icon_i;
		this.icon_f = icon_f;
		this.icon_n = icon_n;
	}
	
	/**
	 * Sets collect but leaves theme at "N" and all three icon fields at -1.
	 */
	public BadgeData(int num, int category, int type, int cnt, int bottle, String title, String msg, String collect) {
		super();
		this.num = num;
		this.category = category;
		this.type = type;
		this.cnt = cnt;
		this.bottle = bottle;
		this.title = title;
		this.msg = msg;
		this.collect = collect;
	}
	
	/**
	 * Fills every field except sort, time and bottle_toast, which keep their defaults.
	 */
	public BadgeData(int num, int category, int type, int cnt, int bottle, String title, String msg, String collect, String theme, int icon_i, int icon_f, int icon_n) {
		super();
		this.num = num;
		this.category = category;
		this.type = type;
		this.cnt = cnt;
		this.bottle = bottle;
		this.title = title;
		this.msg = msg;
		this.collect = collect;
		this.theme = theme;
		this.icon_i = icon_i;
		this.icon_f = icon_f;
		this.icon_n = icon_n;
	}
	/**
	 * Fills only num and theme. The other ints become 0, title and msg stay null, collect stays
	 * "N" and the icons stay -1.
	 */
	public BadgeData(int num, String theme) {
		super();
		this.num = num;
		this.theme = theme;
	}
	
	//setter and getter
	public int getNum() {
		return num;
	}
	public void setNum(int num) {
		this.num = num;
	}
	public int getCategory() {
		return category;
	}
	public void setCategory(int category) {
		this.category = category;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getCnt() {
		return cnt;
	}
	public void setCnt(int cnt) {
		this.cnt = cnt;
	}
	public int getBottle() {
		return bottle;
	}
	public void setBottle(int bottle) {
		this.bottle = bottle;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	public String getCollect() {
		return collect;
	}
	public void setCollect(String collect) {
		this.collect = collect;
	}

	public String getTheme() {
		return theme;
	}

	public void setTheme(String theme) {
		this.theme = theme;
	}

	public int getIcon_i() {
		return icon_i;
	}

	public void setIcon_i(int icon_i) {
		this.icon_i = icon_i;
	}

	public int getIcon_f() {
		return icon_f;
	}

	public void setIcon_f(int icon_f) {
		this.icon_f = icon_f;
	}

	public int getIcon_n() {
		return icon_n;
	}

	public void setIcon_n(int icon_n) {
		this.icon_n = icon_n;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getBottle_toast() {
		return bottle_toast;
	}

	public void setBottle_toast(int bottle_toast) {
		this.bottle_toast = bottle_toast;
	}
	
	
	
	
}
