/*
 * Shared compile-time constants: names for the SQLite databases, tables and columns that
 * DatabaseBadgeHandler reads and writes, plus integer codes grouped by feature (review, teach,
 * chat, quotes, energy, badges, share, tabs, activities) and a few boolean switches. The code here
 * only declares values, so any meaning beyond the numbers rests on the classes that read them.
 * Codes within one group are kept distinct from each other, and most groups use their own hundreds
 * band (1xx chat, 2xx teach, 3xx review, 4xx quotes, 7xx energy and badges).
 */
package com.android.gameduihua.util;

public class Constants {



	/**
	 * Compile-time boolean switches; code guarded by them is compiled either in or out.
	 */
	public static final boolean DEBUG = false;
	public static final boolean ANALYTICS = true;
	public static final boolean LOCALYTICS = false;

	// DB Table
	public static final String DB_TABLE_LANG_LIST = "language_list";
	/**
	 * Table name used in every query, insert, update and delete in DatabaseBadgeHandler.
	 */
	public static final String DB_TABLE_BADGE_LIST = "badge_list";

	// package
	public static final String PACKAGE_NAME = "com.android.gameduihua";

	


	/**
	 * Version passed to the badge SQLiteOpenHelper; raising it makes onUpgrade drop and recreate
	 * the badge table, losing its rows. DB_VERSION below is not the version the badge helper uses.
	 */
	public static final int DB_TABLE_BADGE_VERSION = 4;
	public static final String DB_NAME_LANG = "simsimi_language";
	public static final String DB_NAME_BADGE = "simsimi_badge";
	public static final int DB_VERSION = 2;


	/**
	 * Column names for the language table; they are independent of the badge columns even where
	 * the text ("id") is the same.
	 */
	public static final String C_LANG_ID = "id";
	public static final String C_LANG_NC = "nc";
	public static final String C_LANG_VNC = "vnc";
	public static final String C_LANG_CNT = "dbcnt";
	public static final String C_LANG_DATE = "insert_date";
	
	
	/**
	 * Badge table column names; DatabaseBadgeHandler builds its CREATE statement, projections and
	 * WHERE clauses from these, so renaming one changes the stored schema.
	 */
	public static final String C_BADGE_ID = "id";
	public static final String C_BADGE_NUM = "num";
	public static final String C_BADGE_CATEGORY = "category";
	public static final String C_BADGE_TYPE = "type";
	public static final String C_BADGE_CNT = "cnt";
	public static final String C_BADGE_TITLE = "title";
	public static final String C_BADGE_MSG = "msg";
	public static final String C_BADGE_COLLECT = "collect";
	public static final String C_BADGE_THEME = "theme";
	public static final String C_BADGE_ICON_I = "icon_i";
	public static final String C_BADGE_ICON_N = "icon_n";
	public static final String C_BADGE_BOTTLE = "bottle";
	public static final String C_BADGE_ICON_F = "icon_f";
	public static final String C_BADGE_SORT = "sort";
	public static final String C_BADGE_TIME = "time";


	
	

	// cord
	public static final int REVIEW_HANDLE_BUTTON = 301;
	/**
	 * Declared out of numeric order: 303 comes before 302.
	 */
	public static final int REVIEW_REPORT = 303;
	public static final int REVIEW_DATA_RESULT = 302;
	public static final int REVIEW_REPORT_RESULT = 304;


	public static final int TEACH_SEND = 201;
	public static final int TEACH_SEND_RESULT = 202;
	public static final int TEACH_DETECT = 203;
	public static final int TEACH_DETECT_RESULT = 204;


	public static final int CHAT_CLEAR = 101;
	/**
	 * Four-digit codes in the 101x band, separate from CHAT_CLEAR (101).
	 */
	public static final int CHAT_CHAT_REQUEST_RESULT = 1011;
	public static final int CHAT_REQUEST_TEACH = 1012;
	public static final int CHAT_RESPONSE_REPORT = 1013;
	public static final int CHAT_RESPONSE_REPORT_RESULT = 1014;

	public static final int CHAT_VENDOR_FOR_REVIEW = 1019;





	public static final int QUOTES_SNS_SHARE = 401;
	public static final int QUOTES_SNS_SHARE_RESULT_SUCCESS = 402;
	public static final int QUOTES_SNS_SHARE_RESULT_FAIL = 403;

	// Energy
	public static final int ENERGY_MINUS_VALUE_REVIEW = 2;
	public static final int ENERGY_MINUS_VALUE_TEACH = 5;
	public static final int ENERGY_BOTTLE_MAXIMUM = 195;
	public static final int ENERGY_PLUS_VALUE_TIMER = 4;

	// Energy cord
	public static final int ENERGY_HANDLE_VALUE = 701;
	public static final int ENERGY_HANDLE_TIMER = 702;
	public static final int ENERGY_HANDLE_TOAST = 703;

	public static final int ENERGY_PLUS = 710;
	public static final int ENERGY_MINUS = 711;
	public static final int BOTTLE_PLUS = 712;
	public static final int BOTTLE_MINUS = 713;

	public static final int ENERGY_POPUP_ENERGY_FULL = 730;
	public static final int ENERGY_POPUP_ENERGY_RECOVERY = 731;
	public static final int ENERGY_POPUP_LACK_OF_ENERGY = 732;

	public static final int ENERGY_HANDLE_PLUS = 720;
	public static final int ENERGY_HANDLE_MINUS = 721;

	public static final int ENERGY_TOAST_DURATION = 3;
	public static final int BOTTLE_TOAST_DURATION = 3;

	public static final int ENERGY_DEFAULT = 50;

	public static final int ENERGY_SIMSIMI_ICON_DECREASED = 0;
	public static final int ENERGY_SIMSIMI_ICON_LACK = -1;
	public static final int ENERGY_SIMSIMI_ICON_OK = 1;


// + 보관함 통신 cord
	public static final int BADGE_HANDLE_LIST_SUCCESS = 761;
	/**
	 * Badge codes in the 750-767 band; they sit beside the energy codes (701-732) without
	 * overlapping them.
	 */
	public static final int BADGE_HANDLE_LIST_FAIL = 760;
	public static final int BADGE_HANDLE_FIRST = 750;

	public static final int BADGE_HANDLE_LIST_POPUP = 762;
	public static final int BADGE_HANDLE_REVIEW_OK = 751;
	public static final int BADGE_HANDLE_KING = 752;
	public static final int BADGE_HANDLE_ATTENDANCE = 753;

	public static final int BADGE_HANDLE_LIST_ICON_COMPLETE = 763;
	public static final int BADGE_HANDLE_LIST_ICON_COMPLETE_POPUP = 764;
	
	public static final int BADGE_HANDLE_LIST_ICON_TO_SHARE = 765;
	public static final int BADGE_HANDLE_LIST_ICON_TO_SHARE_SUCCESS = 766;
	public static final int BADGE_HANDLE_LIST_ICON_TO_SHARE_FAIL = 767;
	
	// [CHATSHARE]
	public static final int CHATSHARE_SHARE_SEND = 1091;
	/**
	 * Chat-share result codes, in the 109x band and clear of the chat codes 1011-1019.
	 */
	public static final int CHATSHARE_SHARE_RESULT_SUCCESS = 1092;
	public static final int CHATSHARE_SHARE_RESULT_FAIL = 1093;
	
	// COLLECT CATEGORY
	public static final int BADGE_CATEGORY_MANIAC = 3;
	/**
	 * Category values are ordered 1 < 2 < 3, so the handler's "category >= ? and category <= ?"
	 * filters can select one category or a contiguous range, e.g. ("1","3") for all three.
	 */
	public static final int BADGE_CATEGORY_ADVANCED = 2;
	public static final int BADGE_CATEGORY_BASIC = 1;

	/**
	 * Per-category totals: 10 + 20 + 11 = 41 badges over the three categories.
	 */
	public static final int BADGE_CATEGORY_MANIAC_CNT = 10;
	public static final int BADGE_CATEGORY_ADVANCED_CNT = 20;
	public static final int BADGE_CATEGORY_BASIC_CNT = 11;

	// simsimi cnt
	// for BADGE_CATEGORY_MANIAC
	public static final int MANIAC_BADGE_NUDGER_COUNT = 15;
	// for BADGE_CATEGORY_ADVANCED
	public static final int VENDOR_REVIEW_COUNT = 25;

	// COLLECT TYPE -> badgeNum
	// MANIAC
	public static final int MANIAC_BADGE_BROKEN_RECORD = 32;
	/**
	 * Maniac badge numbers 32 through 42 span eleven values; getBadgeList drops num 40, which
	 * leaves ten, the same as BADGE_CATEGORY_MANIAC_CNT.
	 */
	public static final int MANIAC_BADGE_TIRESOME_TEACHER = 33;
	public static final int MANIAC_BADGE_GASBAG = 34;
	public static final int MANIAC_BADGE_FOUL_MOUTHED = 35;
	public static final int MANIAC_BADGE_GOOD_FRIEND = 36;
	public static final int MANIAC_BADGE_FILE_BONER = 37;
	public static final int MANIAC_BADGE_FAITHFUL_FRIEND = 38;
	public static final int MANIAC_BADGE_NUDGER = 39;
	public static final int MANIAC_BADGE_SHOPPER = 40;
	public static final int MANIAC_BADGE_ONLINE_BUDDY = 41;
	public static final int MANIAC_BADGE_KING_OF_SIMSIMI = 42;
	// ADVANCED
	public static final int BADGE_ADVANCED_KING_OF_TALK = 28;
	/**
	 * Advanced badge numbers 28-31 fall between the review-ok numbers (up to 26) and the maniac
	 * range (from 32).
	 */
	public static final int BADGE_ADVANCED_KING_OF_TEACH = 29;
	public static final int BADGE_ADVANCED_KING_OF_REVIEW = 30;
	public static final int BADGE_ADVANCED_KING_OF_REVIEW_OK = 31;

	public static final int BADGE_TALK_BADGE_FINAL = 24;
	public static final int BADGE_REVIEW_BADGE_FINAL = 25;
	public static final int BADGE_TEACH_BADGE_FINAL = 27;
	/**
	 * Review-ok thresholds step by 5 once (5 to 10), then by 4 (10, 14, 18, 22, 26).
	 */
	public static final int BADGE_REVIEW_OK_1 = 5;
	public static final int BADGE_REVIEW_OK_2 = 10;
	public static final int BADGE_REVIEW_OK_3 = 14;
	public static final int BADGE_REVIEW_OK_4 = 18;
	public static final int BADGE_REVIEW_OK_5 = 22;
	public static final int BADGE_REVIEW_OK_6 = 26;
	/**
	 * Alias of BADGE_REVIEW_OK_6, so the final review-ok badge is number 26.
	 */
	public static final int BADGE_REVIEW_OK_BADGE_FINAL = BADGE_REVIEW_OK_6;
	/**
	 * Popup codes 790-799 are separate from the badge handle codes 750-767.
	 */
	public static final int BADGE_POPUP_COMMON = 790;
	public static final int BADGE_POPUP_KING_TALK = 791;
	public static final int BADGE_POPUP_KING_TEACH = 792;
	public static final int BADGE_POPUP_KING_REVIEW = 793;
	public static final int BADGE_POPUP_KING_REVIEW_OK = 794;
	public static final int BADGE_POPUP_KING_OF_SIMSIMI = 799;
	
	
	
	/**
	 * Column count for the badge list layout.
	 */
	public static final int BADGE_LIST_COLS = 3;
	


	public static final int SIMSIMI_NOTI_ID = 332;

	public static final String LABLE_MAIN_CONT = "MAIN_CONT";


	public static final boolean CJ_HELLOVISION = false;


	// tab idx

	public static final int IDX_CHAT = 0;
	/**
	 * Tab indexes 0-4 are contiguous; IDX_CHAT_SHARE (9) lies outside that run.
	 */
	public static final int IDX_TEACH = 1;
	public static final int IDX_REVIEW = 2;

	public static final int IDX_QUOTES = 3;
	public static final int IDX_SETTING = 4;


	public static final int IDX_CHAT_SHARE = 9;


	// label
	public static final String LABLE_CHAT = "Talk";
	/**
	 * Tab labels, one for each of the indexes 0-4 above.
	 */
	public static final String LABLE_TEACH = "Teach";
	public static final String LABLE_REVIEW = "Review";
	public static final String LABLE_QUOTES = "Quotes";
	public static final String LABLE_SETTING = "Setting";


	/**
	 * Negative status codes (-7, -8, -9), apart from the positive message codes.
	 */
	public static final int AUTH_REQUIRED = -8;

	public static final int IS_RENREN_LOGIN_RENREN = -7;

	public static final int QUIT = -9;


	public static final int C2DM_SDK = 8;


	// activity number
	public static final int SPLASH_ACTIVITY = 111;
	/**
	 * Activity codes 111-115; the language codes below use the 401x band instead.
	 */
	public static final int VIEWFLIPPER_ACTIVITY = 112;
	
	public static final int WARNING_ACTIVITY = 113;
	public static final int TUTORIAL_ACTIVITY = 114;
	
	public static final int POPUP_ACTIVITY = 115;
	
	public static final int LANGUAGE_ACTIVITY = 4011;
	public static final int LANGUAGE_RESTART_STEP1 = 4012;
	public static final int LANGUAGE_RESTART_STEP2 = 4013;
	
	public static final boolean DEBUG_BADGE = false;
	public static final boolean DEBUG_TOCAYA = false;
	
	public static final boolean DEBUG_QA = false;
}
