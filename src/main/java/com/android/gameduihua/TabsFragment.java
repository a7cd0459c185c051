/*
 * Hosts the app's bottom tab bar. It builds five tabs in a TabHost, places the matching content
 * fragment into each tab's placeholder when that tab is chosen, and sets the activity's top title
 * to the tab's tag. On each resume it reloads the banner ad, checks again whether a stored
 * Facebook or Renren session is still valid, refreshes the Setting badge, and can jump to a tab
 * named in a push notification's intent extras. The tag strings ("Talk", "Teach", "Review",
 * "Quotes", "Setting") tie the parts together: they choose the indicator styling, the fragment
 * transaction tag, the index kept in mCurrentTab and the option-menu group that is shown.
 * onCreateView must run before onActivityCreated, which uses the tab host, inflater and preference
 * keys that onCreateView stores.
 */
package com.android.gameduihua;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.android.gameduihua.auth.AuthSNSLoginActivity;
import com.android.gameduihua.util.Commons;
import com.android.gameduihua.util.Constants;
import com.facebook.android.Facebook;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.renren.api.connect.android.Renren;

import java.util.HashSet;
import java.util.Set;

/**
 * Serves as its own tab-change listener and ad listener, and also as a TabContentFactory, although
 * every tab takes its content from a layout id.
 */
public class TabsFragment extends Fragment implements AdListener, TabHost.OnTabChangeListener, TabHost.TabContentFactory {
	private static final String TAG = "TabsFragment";
	private LayoutInflater inflater;

	private SharedPreferences pref;
	/**
	 * Preference keys read from string resources in onCreateView; onTabChanged clears both on
	 * every tab change.
	 */
	private String pref_key_badge_nudger_key, pref_key_badge_nudger_cnt;
	/**
	 * Last result of Commons.isConfigBadgeVisibility. onTabChanged re-checks the badge only while
	 * this is true, so once it is false only onResume evaluates it again.
	 */
	private boolean isBadge;
	private View mRoot;
	/**
	 * tv_setting_badge is assigned only when the "Setting" indicator is built in newTab; every use
	 * checks it for null first.
	 */
	private TextView tv_setting_badge, tv_title;
	private TabHost mTabHost;
	private String [] arr_bottom_menus;
	private Fragment chat_cont;
	/**
	 * Both hold Constants.IDX_* values. mCurrentTab starts at the chat index and decides which
	 * option-menu group onPrepareOptionsMenu shows.
	 */
	private int iTabTouched, mCurrentTab=Constants.IDX_CHAT;

	/**
	 * Tab index parsed from push extras, where -1 means none; onResume uses it once and then
	 * resets it.
	 */
	private int int_c2dm_menu=-1;
	private String c2dm_div, c2dm_menu, c2dm_title, c2dm_msg, c2dm_pop_url;
	/**
	 * The activity intent seen at the previous resume. A different object on a later resume means
	 * a new push intent has arrived.
	 */
	private Intent push_intent;
	Intent new_push_intent; // the push tapped while Main runs: the tab fragments look at it on each resume
	private boolean isAuthUser=false;
	
	/**
	 * Argument key that holds the signed-in SNS type (fb_st or rn_st), or null when there is none.
	 */
	private final String key_sns_type = "auth_sns";
	private String val_sns_type=null, fb_st, pref_key_fb_access_token, pref_key_fb_access_expires, rn_st, pref_key_rn_access_token, pref_key_rn_access_expires; 
	private String pref_val_fb_access_token, pref_val_rn_access_token, pref_val_rn_access_expires;
	/**
	 * -1L stands for "no stored expiry" in the checks and in the clearing code.
	 */
	private long pref_val_fb_access_expires;
	
	private GoogleAnalyticsTracker tracker;
    private AdView adView;
    private AdRequest adRequest;
    private LinearLayout ll_ads;
    /**
     * Filled in onActivityCreated and attached to every ad request made by setAdvertising.
     */
    private Set<String> testDevices;
    private Facebook facebook=null; 
    private Renren renren = null;
    
    /**
     * Seeds the arguments with a null SNS type so that getArguments() is non-null when
     * clearSNSAuthSession and checkSNSAuthValid write to it.
     */
    public TabsFragment() {
 		Log.d(TAG, "Constructor");
        Bundle arg = new Bundle();
        arg.putString(key_sns_type, null);
        setArguments(arg);
	}
    
 	@Override    
 	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
 		Log.v(TAG, "3.onCreateView invoked...");
		this.inflater = inflater;
 		// MODE_MULTI_PROCESS makes the platform reload the file, so values written by another
 		// process are seen.
 		pref = getActivity().getSharedPreferences(getActivity().getApplication().getResources().getString(R.string.str_shared_pref_name), Context.MODE_MULTI_PROCESS); 
 		arr_bottom_menus = getActivity().getResources().getStringArray(R.array.bottom_menus); 	
 		fb_st = getActivity().getApplication().getResources().getString(R.string.fb_str_st);
 		pref_key_fb_access_token = getActivity().getApplication().getResources().getString(R.string.fb_access_token);
 		pref_key_fb_access_expires = getActivity().getApplication().getResources().getString(R.string.fb_access_expires);
 		rn_st = getActivity().getApplication().getResources().getString(R.string.rn_str_st);
 		pref_key_rn_access_token = getActivity().getApplication().getResources().getString(R.string.rn_access_token);
 		pref_key_rn_access_expires = getActivity().getApplication().getResources().getString(R.string.rn_access_expires);
		pref_key_badge_nudger_key = getActivity().getApplication().getResources().getString(R.string.badge_nudger_key);
		pref_key_badge_nudger_cnt = getActivity().getResources().getString(R.string.badge_nudger_cnt);
		
		// The view is inflated without a parent and returned as-is as the fragment's root.
		mRoot = inflater.inflate(R.layout.tabs_fragment, null);
		mTabHost = (TabHost) mRoot.findViewById(android.R.id.tabhost);

 		// setupTabs reads arr_bottom_menus[0] to [4], so it must run after the array is loaded; an
 		// array with fewer than five entries throws here.
 		setupTabs();
		
		// A new chat fragment is created on each view creation and is added later by updateTab.
		chat_cont = new ChatContentFragment();
		return mRoot;
 	}

	@Override
  	public void onActivityCreated(Bundle savedInstanceState) {
  		super.onActivityCreated(savedInstanceState);
  		Log.v(TAG, "4.onActivityCreated invoked...");
		// A retained instance keeps its fields when the activity is recreated, which is why an
		// existing adView from the earlier view is destroyed below before it is replaced.
		setRetainInstance(true);
 		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
 			// The result is not used; the call only stores int_c2dm_menu, which onResume applies.
 			if(getReceivePushMsg());
 		}
 		
 		//Advertising
		ll_ads = (LinearLayout) mRoot.findViewById(R.id.ll_tab_ads);
 		// Inflates the banner layout into the ads container so that the AdView can be found by id
 		// just below.
 		inflater.inflate(R.layout.ad_admob, ll_ads);
 	    if (adView != null) adView.destroy(); // the banner of the view this one replaces
 	    adView = (AdView)ll_ads.findViewById(R.id.adView);
 	    testDevices = new HashSet<String>();
		testDevices.add(AdRequest.TEST_EMULATOR);	      
		// Device ids from resources are added to the emulator id, so ads on those devices are
		// requested as test ads.
		String [] admob_test_devices = getActivity().getApplication().getResources().getStringArray(R.array.admob_test_devices);
		if(admob_test_devices.length>0) {
			for(int i=0; i<admob_test_devices.length; i++) {
				testDevices.add(admob_test_devices[i]);
			}		
		}

		//Load the title
		tv_title = (TextView) getActivity().findViewById(R.id.tv_top_title);

		// The listener is set only after adView and tv_title exist, because onTabChanged uses
		// both. updateTab then adds the Talk fragment directly, because selecting the tab that is
		// already current raises no change event.
		mTabHost.setOnTabChangedListener(this);
		mTabHost.setCurrentTab(mCurrentTab);
		updateTab("Talk", R.id.tab_chat, chat_cont);

	}

	private void setupTabs() {
		// setup() must run before addTab when a TabHost is found by id rather than provided by a
		// TabActivity.
		mTabHost.setup();
		mTabHost.addTab(newTab("Talk", arr_bottom_menus[0], R.id.tab_chat));
		mTabHost.addTab(newTab("Teach", arr_bottom_menus[1], R.id.tab_teach));
		mTabHost.addTab(newTab("Review", arr_bottom_menus[2], R.id.tab_review));
		mTabHost.addTab(newTab("Quotes", arr_bottom_menus[3], R.id.tab_quotes));
		mTabHost.addTab(newTab("Setting", arr_bottom_menus[4], R.id.tab_setting));

	}
	
	/**
	 * Builds one tab indicator from R.layout.tab. The tabs widget is passed as the parent only for
	 * layout params, with attach set to false, because addTab attaches the indicator itself.
	 */
	private TabHost.TabSpec newTab(String str_tag, String label, int tabContentId) {
		View indicator = LayoutInflater.from(getActivity()).inflate(
				R.layout.tab,
				(ViewGroup) mRoot.findViewById(android.R.id.tabs), false);

		FrameLayout fl_tab = ((FrameLayout) indicator.findViewById(R.id.fl_badge));
		// A weight of 1f makes the five indicators share the bar width equally.
		fl_tab.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1f
		));
		
		// Each tag gets its own padding; a tag outside the five gets no padding and no background
		// below.
		if("Talk".equals(str_tag)) {  //대화
			fl_tab.setPadding(1, 10, 0, 0);
		}else if("Teach".equals(str_tag)) { //가르치기 
			fl_tab.setPadding(0, 10, 1, 0);
		}else if("Review".equals(str_tag)) { //복습
			fl_tab.setPadding(3, 10, 1, 0);
		}else if("Quotes".equals(str_tag)) { //어록
			fl_tab.setPadding(2, 10, 1, 0);
		}else if("Setting".equals(str_tag)) {  //설정 
			fl_tab.setPadding(4, 10, 3, 0);
		}
		
		ImageView tab = ((ImageView)indicator.findViewById(R.id.mv_tab));

		if("Talk".equals(str_tag)) {  //대화
			tab.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.btn_tab_talks));
		}else if("Teach".equals(str_tag)) { //가르치기 
			tab.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.btn_tab_teachs));
		}else if("Review".equals(str_tag)) { //복습
			tab.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.btn_tab_reviews));
		}else if("Quotes".equals(str_tag)) { //어록
			tab.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.btn_tab_quotes));
		}else if("Setting".equals(str_tag)) {  //설정 
			tab.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.btn_tab_settings));
		}	

		
		// Only the Setting indicator's badge view is kept, because only that badge is shown or
		// hidden.
		if("Setting".equals(str_tag)) { 
			tv_setting_badge = (TextView) indicator.findViewById(R.id.tv_badge);
		}

		
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(str_tag).setIndicator(indicator);
		// The content is an existing view id; updateTab later places the fragment into that same
		// id.
		tabSpec.setContent(tabContentId);
		return tabSpec;
	}

	/**
	 * Returns null. It is never reached by the tabs built here, since setContent is given view
	 * ids.
	 */
	@Override
	public View createTabContent(String tag) {
		Log.v(TAG, "createTabContent invoked...");
		return null;
	}

	/**
	 * This only acts for a tab other than Setting: it shows the badge when the config says there
	 * is something new, and hides it otherwise.
	 */
	private void badgeStatus(String tab_title) {
		Log.v(TAG, "badgeStatus invoked...");
		if(tab_title!=null && !"Setting".equals(tab_title) && tv_setting_badge!=null) {

			// Stores the result so onTabChanged can decide whether to re-check. Because onResume
			// passes "Talk", each resume evaluates the config.
			isBadge = Commons.isConfigBadgeVisibility(getActivity(), pref);
			
			if(isBadge) {
				tv_setting_badge.setVisibility(View.VISIBLE);
			}else {
				tv_setting_badge.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	@Override
	public void onTabChanged(String tabId) {
		Log.v(TAG, "onTabChanged invoked...");
		// Requests a banner again on every tab switch, subject to the ready/refreshing test in
		// setAdvertising.
		setAdvertising();
		
		//변경된 값들 clear
		clearPreferences(pref_key_badge_nudger_key);
		clearPreferences(pref_key_badge_nudger_cnt);
		
		// The title is the tag string itself, for example "Review".
		tv_title.setText(tabId); //=>탭메뉴 이용에 따른 업 타이틀 변경 (문자열 직접 할당)
		
		if("Talk".equals(tabId) ) { //대화 
			updateTab(tabId, R.id.tab_chat, chat_cont);
			mCurrentTab = Constants.IDX_CHAT;
			// Re-checks only while the badge was last shown; if it was hidden, it stays hidden
			// until the next onResume.
			if(isBadge)	badgeStatus(tabId);

		}else if("Teach".equals(tabId)) {  //Teach
			// Content fragments other than chat come from static getInstance() accessors, so the
			// same instance is reused on each visit.
			updateTab(tabId, R.id.tab_teach, TeachContentFragment.getInstance());
			mCurrentTab = Constants.IDX_TEACH;
			if(isBadge)	badgeStatus(tabId);

		}else if("Review".equals(tabId)) {  //Review
			updateTab(tabId, R.id.tab_review, ReviewContentFragment.getInstance());
			mCurrentTab = Constants.IDX_REVIEW;
			if(isBadge)	badgeStatus(tabId);
		}else if("Quotes".equals(tabId)) {  
			updateTab(tabId, R.id.tab_quotes, QuotesContentFragment.getInstance());
			mCurrentTab = Constants.IDX_QUOTES;
			if(isBadge)	badgeStatus(tabId);
		}else if("Setting".equals(tabId)) {  
			updateTab(tabId, R.id.tab_setting, SettingContentFragment.getInstance());
			mCurrentTab = Constants.IDX_SETTING;
			// Visiting Setting hides the badge but leaves isBadge true, so the next switch to
			// another tab reads the config again.
			if(tv_setting_badge != null && tv_setting_badge.getVisibility() == View.VISIBLE) {
				tv_setting_badge.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Maps the tag to an IDX_* value and publishes it as the TabHost tag. It then adds the
	 * fragment under the tag if no fragment with that tag exists yet; otherwise it restarts loader
	 * 0 of the existing fragment to refresh its data. An unknown tag leaves iTabTouched at its
	 * previous value.
	 */
	private void updateTab(String tabId, int placeholder, Fragment fragment) {
		FragmentManager fm = getFragmentManager();
		
		if("Talk".equals(tabId)) { //대화
			iTabTouched = Constants.IDX_CHAT;
		}else if("Teach".equals(tabId)) { //가르치기
			iTabTouched = Constants.IDX_TEACH;
		}else if("Review".equals(tabId)) { //복습
			iTabTouched = Constants.IDX_REVIEW;
		}else if("Quotes".equals(tabId)) { //어록
			iTabTouched = Constants.IDX_QUOTES;
		}else if("Setting".equals(tabId)) { //설정
			iTabTouched = Constants.IDX_SETTING;
		}
		
		// Stored as a String; for example, "Teach" becomes String.valueOf(Constants.IDX_TEACH).
		mTabHost.setTag(String.valueOf(iTabTouched)); 
		// Fragments are added with tabId as their tag, so this lookup finds a fragment placed on
		// an earlier visit.
		if (fm.findFragmentByTag(tabId) == null) {
			FragmentTransaction ft = fm.beginTransaction();
			// A fragment that is already added is not placed again, so the transaction committed
			// below is empty.
			if(!fragment.isAdded()) {
				ft.replace(placeholder, fragment, tabId);

				// The target fragment lets the content fragment reach this one through
				// getTargetFragment().
				fragment.setTargetFragment(TabsFragment.this, 0);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			}
			ft.commit();
		} else {

			// Refresh path for a fragment already present. Talk is not reloaded, and each other
			// tab checks that its instance is attached (getActivity() non-null) before using its
			// LoaderManager.
			switch(iTabTouched) {
			case Constants.IDX_CHAT:
				break;
			case Constants.IDX_TEACH: 
				if( (fm.findFragmentByTag(tabId) instanceof TeachContentFragment ) 
				   && (TeachContentFragment.getInstance() != null )
				   && (TeachContentFragment.getInstance().getActivity()!=null) ){
					TeachContentFragment.getInstance().getLoaderManager().restartLoader(0, null, TeachContentFragment.getInstance());
				}	
				break;
			case Constants.IDX_REVIEW: 
				if( (fm.findFragmentByTag(tabId) instanceof ReviewContentFragment ) 
						&& (ReviewContentFragment.getInstance() != null )
						&& (ReviewContentFragment.getInstance().getActivity()!=null) ){
						ReviewContentFragment.getInstance().getLoaderManager().restartLoader(0, null, ReviewContentFragment.getInstance());
				}
				break;
		    case Constants.IDX_QUOTES:
				if( (fm.findFragmentByTag(tabId) instanceof QuotesContentFragment ) 
						   && (QuotesContentFragment.getInstance() != null )
						   && (QuotesContentFragment.getInstance().getActivity()!=null) ){
							QuotesContentFragment.getInstance().getLoaderManager().restartLoader(0, null, QuotesContentFragment.getInstance());
				}
				break;
		    case Constants.IDX_SETTING: 
				if( (fm.findFragmentByTag(tabId) instanceof SettingContentFragment ) 
						   && (SettingContentFragment.getInstance() != null )
						   && (SettingContentFragment.getInstance().getActivity()!=null) ){
							SettingContentFragment.getInstance().getLoaderManager().restartLoader(0, null, SettingContentFragment.getInstance());
				}		
				break;
			}
			
		}
	}

	/**
	 * Clears the argument first, so the SNS type reads null even if the later steps fail. It then
	 * resets the SDK session and the stored token and expiry for the given type, but only when
	 * that SDK object exists.
	 */
	private void clearSNSAuthSession(String sns_type){
		getArguments().putString(key_sns_type, null);
		try {
			if(sns_type.equals(fb_st)) {
				if(facebook!=null) {
					facebook.setAccessToken(null);
					facebook.setAccessExpires(-1L);
					
					//clear preference data
					pref_val_fb_access_token = null;
					// -1L matches the default that checkSNSAuthValid treats as no stored expiry.
					pref_val_fb_access_expires = -1L;
					setPreferences(pref_key_fb_access_token, pref_val_fb_access_token);  //clear facebook preference data
					setPreferences(pref_key_fb_access_expires, pref_val_fb_access_expires);	
				}
			}else if(sns_type.equals(rn_st)) {
				if(renren!=null) {
					// The Renren SDK's own logout is used here, instead of clearing token fields
					// as is done for Facebook.
					renren.logout(getActivity());
					
					//clear preference data	
					pref_val_rn_access_token = null;
					pref_val_rn_access_expires = null;
					setPreferences(pref_key_rn_access_token, pref_val_rn_access_token);  //clear renren preference data
					setPreferences(pref_key_rn_access_expires, pref_val_rn_access_expires);
				}
			}
		}catch(Exception e) {
			// Any exception is logged at verbose level and swallowed, so callers go on with the
			// session possibly half cleared.
			Log.v(TAG, "clearAuthSession=> Exception :"+e.getMessage());
		}
	}
	
	
	/**
	 * Decides whether the user is signed in, checking Facebook first and Renren only when Facebook
	 * did not succeed; the result goes to isAuthUser and the key_sns_type argument. Example: the
	 * Facebook SDK has no session, but preferences hold token "abc" with expiry 123; both are
	 * loaded into the SDK and checked again, and if the session is still invalid they are cleared.
	 */
	private void checkSNSAuthValid() {
		isAuthUser = false;  //default value
		val_sns_type = null;  //default value
		
		//FaceBook Connect API
		if(AuthSNSLoginActivity.getFaceBookAppId() != null) {
			// The Facebook object is created once and reused on later resumes, and only when an
			// app id is available.
			if(facebook==null) facebook = new Facebook(getActivity(), AuthSNSLoginActivity.getFaceBookAppId());
		    if(facebook!=null) {
		    	pref_val_fb_access_token = getPreferences(pref_key_fb_access_token, null);
		    	pref_val_fb_access_expires = getPreferences(pref_key_fb_access_expires, -1L);
				if (facebook.isSessionValid() ) {
					// A live SDK session with no stored token or expiry is treated as stale, and
					// the session is cleared.
					if(pref_val_fb_access_token !=null && pref_val_fb_access_expires != -1L) {
						isAuthUser = true;
						val_sns_type = fb_st;
					}else  clearSNSAuthSession(fb_st);  //clear session
				}else { 
					// A missing token, an empty token or the literal "IsLogOut" all count as
					// signed out, and in these cases nothing is restored or cleared.
					if(pref_val_fb_access_token !=null 
					   && !"".equals(pref_val_fb_access_token)
					   && !"IsLogOut".equals(pref_val_fb_access_token) 
					   && pref_val_fb_access_expires != -1L) {
						facebook.setAccessToken(pref_val_fb_access_token);
						facebook.setAccessExpires(pref_val_fb_access_expires); 
						if(facebook.isSessionValid()) {
							isAuthUser = true;
							val_sns_type = fb_st;
						}else clearSNSAuthSession(fb_st);  //clear session
					}
				}
			}
		}
		
		//RenRen Connect API
		if(isAuthUser==false) {
			// Unlike Facebook, the Renren object is created without first checking that its keys
			// are non-null.
			if(renren==null) renren = new Renren(AuthSNSLoginActivity.getRenRenApiKey(), AuthSNSLoginActivity.getRenRenSecretKey(), AuthSNSLoginActivity.getRenRenAppId(),
					getActivity());
			if(renren!=null) {
				if(renren.isSessionKeyValid()) {   //render api에서 세션키가 유효하다면 바로 등록 
					isAuthUser = true;
					val_sns_type = rn_st;

				}else clearSNSAuthSession(rn_st);  //clear session 
			}
		}
		
		if(isAuthUser==true) {
			// Only the two known type strings are written to the arguments; any other value turns
			// isAuthUser back to false.
			if(val_sns_type!=null && (val_sns_type.equals(fb_st) || val_sns_type.equals(rn_st))) getArguments().putString(key_sns_type, val_sns_type);
			else isAuthUser=false;
		}else getArguments().putString(key_sns_type, null);
		
	}	
	
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		Log.v(TAG, "onPrepareOptionsMenu invoked...");
		// Hides and disables all four groups first, then re-enables only the group for the current
		// tab. Quotes and Setting show none of them, and the share/select-all group is never
		// re-enabled here.
		setMenuAllDisabled(menu);
		
		//항상 탭별 메뉴는 비활성화 시킨 후에 처리 
		switch(mCurrentTab) {
		case Constants.IDX_CHAT: 
			// Visibility is set per group, so every item that shares this item's group id is shown
			// with it.
			menu.setGroupVisible(menu.findItem(R.id.hdw_menu_chat_clear).getGroupId(), true);
			menu.setGroupEnabled(menu.findItem(R.id.hdw_menu_chat_clear).getGroupId(), true);
			break;
		case Constants.IDX_TEACH: 	
			menu.setGroupVisible(menu.findItem(R.id.hdw_menu_teach_clear).getGroupId(), true);
			menu.setGroupEnabled(menu.findItem(R.id.hdw_menu_teach_clear).getGroupId(), true);
			break;
			
		case Constants.IDX_REVIEW: 
			menu.setGroupVisible(menu.findItem(R.id.hdw_menu_review_tutorial).getGroupId(), true);
			menu.setGroupEnabled(menu.findItem(R.id.hdw_menu_review_tutorial).getGroupId(), true);
			break;
		}
	}
	
	/**
	 * All four item ids must exist in the menu, because getGroupId is called on each findItem
	 * result.
	 */
	public void setMenuAllDisabled(Menu menu) {
		menu.setGroupVisible(menu.findItem(R.id.hdw_menu_chat_clear).getGroupId(), false);
		menu.setGroupVisible(menu.findItem(R.id.hdw_menu_teach_clear).getGroupId(), false);
		menu.setGroupVisible(menu.findItem(R.id.hdw_menu_review_tutorial).getGroupId(), false);
		menu.setGroupVisible(menu.findItem(R.id.hdw_menu_chat_share_select_all).getGroupId(), false);
		
		menu.setGroupEnabled(menu.findItem(R.id.hdw_menu_chat_clear).getGroupId(), false);
		menu.setGroupEnabled(menu.findItem(R.id.hdw_menu_teach_clear).getGroupId(), false);
		menu.setGroupEnabled(menu.findItem(R.id.hdw_menu_review_tutorial).getGroupId(), false);
		menu.setGroupEnabled(menu.findItem(R.id.hdw_menu_chat_share_select_all).getGroupId(), false);
	}
	
	/**
	 * 공통 함수
	 */
	
	//네트워크 연결 확인 
	private boolean isNetwork() {
 		return Commons.isNetwork(getActivity().getApplication());
	} 
	
	//setting shared preference data
	private boolean setPreferences(String key, String val) {
		// These wrappers pass this fragment's multi-process preferences to the Commons helpers.
		return Commons.setPreferences(pref, key, val);
	}
	
	private boolean setPreferences(String key, long defLongValue) {
		return Commons.setPreferences(pref, key, defLongValue);
	}
	
	//get shared preference data
	private String getPreferences(String key, String defValue) {
		return Commons.getPreferences(pref, key, defValue);
	}
	
	/**
	 * Returns a boxed Long; the caller at the Facebook check unboxes it into a primitive long.
	 */
	private Long getPreferences(String key, long defLongValue) {
		return Commons.getPreferences(pref, key, defLongValue);
	}
	
	//clear shared preference data
	private boolean clearPreferences(String key) {
		return Commons.clearPreferences(pref, key);
	}

	private boolean isPreferencesYN(String key) {
		return Commons.isPreferencesYN(pref, key);
	}
	
	private void showToast(Toast toast, int gravity, int x, int y) {
		Commons.showToast(toast, gravity, x, y);
	}

	@Override
 	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.v(TAG, "1.onAttach invoked...");
	}
	
 	@Override
 	public void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
 		// Without this, the fragment would receive no onPrepareOptionsMenu callbacks.
 		setHasOptionsMenu(true);
 		Log.v(TAG, "2.onCreate invoked...");
 	}
 	 	
 	@Override
 	public void onStart() {
 		super.onStart();
 		Log.v(TAG, "5.onStart invoked...");
 	}

 	
 	/**
 	 * Loads a fresh AdRequest, carrying the test device set, when the banner is either not ready
 	 * or not refreshing. It needs the adView found in onActivityCreated.
 	 */
 	private void setAdvertising() {
 	 	if(!adView.isReady() || !adView.isRefreshing()) {
 	 		adRequest = new AdRequest();
 		    adRequest.setTestDevices(testDevices);	       
 		    adView.loadAd(adRequest);  
 	 	} 		
 	}
 	
 	
 	@Override
 	public void onResume() {
 		super.onResume();
 		Log.v(TAG, "6.onResume invoked...");

 		setAdvertising();
 		// All listener callbacks below have empty bodies.
 		adView.setAdListener(this);

 		// Checks the SNS session again on every resume; the badge is then evaluated through the
 		// Talk path.
 		checkSNSAuthValid();

		//badge 
		badgeStatus("Talk");  //=> default Talk tab
		
		//C2DM 메시지에 의한 처리
		// A push tapped while Main runs comes as a new intent (Main.onNewIntent): its extras are read here.
		if(push_intent != null && push_intent != getActivity().getIntent()) { getReceivePushMsg(); new_push_intent = getActivity().getIntent(); }
		// On the first resume push_intent is null, so the extras are not read again here
		// (onActivityCreated already read them). Later resumes read them only when the activity
		// holds a different Intent object.
		push_intent = getActivity().getIntent();
		// Indexes 0 to 4 match the five tabs. Selecting a different tab fires onTabChanged, and
		// resetting to -1 makes the jump happen only once.
		if(int_c2dm_menu!=-1 && int_c2dm_menu>=0 && int_c2dm_menu<=4) {
			mTabHost.setCurrentTab(int_c2dm_menu);
			int_c2dm_menu=-1; //clear data
		}

	}
 	
 	@Override
 	public void onPause() {
 		super.onPause();
 		Log.v(TAG, "7.onPause invoked...");
 	}
 	
 	@Override
	public void onStop() {
 		super.onStop();
 		Log.v(TAG, "8.onStop invoked...");
 	}
  
 	@Override
 	public void onDestroyView() {
 		super.onDestroyView();
 		Log.v(TAG, "9.onDestroyView invoked...");
 	}
 	
 	@Override
 	public void onDestroy() {
 		super.onDestroy();
 		Log.v(TAG, "10.onDestroy invoked...");
 		if(tracker!=null) {
			tracker.stopSession();
		}
		
 		//Admob View destroy
 	    if (adView != null) {
 	    	// Releases the banner when the fragment itself is destroyed, which a retained instance
 	    	// does not do on every activity recreation.
 	    	adView.destroy();
 	    }
 	}
 	
 	@Override
 	public void onDetach() {
 		super.onDetach();
 		Log.v(TAG, "11.onDetach invoked...");
 	}
 	
 	/**
 	 * Writes nothing to the bundle and does not call super; state stays in the fields of the
 	 * retained instance.
 	 */
 	@Override
   	public void onSaveInstanceState(Bundle savedInstanceState) {
   	}
 	
 	@Override
	public void setRetainInstance(boolean retain) {
		super.setRetainInstance(retain);
		Log.v(TAG, "setRetainInstance invoked...");
	}
	
	@Override
	public void setTargetFragment(Fragment fragment, int requestCode) {
		super.setTargetFragment(fragment, requestCode);
		Log.v(TAG, "setTargetFragment invoked...");
	}
	 
	 
	/**
	 * Reads the push extras from the activity intent. The menu value is removed from
	 * "c2dm_tab_menu" and written back under "c2dm_menu", so a later read of "c2dm_tab_menu" gets
	 * null. Parsing: "2" gives 2, while "x" or "-3" give -1; values above 4 are kept here but
	 * ignored by onResume.
	 */
	private boolean getReceivePushMsg() {
		boolean is_push = false;
		c2dm_div = getActivity().getIntent().getStringExtra("c2dm_div");
		c2dm_menu = getActivity().getIntent().getStringExtra("c2dm_tab_menu");
		getActivity().getIntent().removeExtra("c2dm_tab_menu"); // read once: a recreated view does not select the push tab again
		c2dm_title = getActivity().getIntent().getStringExtra("c2dm_title");
		c2dm_msg = getActivity().getIntent().getStringExtra("c2dm_msg");
		c2dm_pop_url = getActivity().getIntent().getStringExtra("c2dm_pop_url");
		
		//초기화 후 다시 재설정 
		getActivity().getIntent().putExtra("c2dm_div", c2dm_div);	
		getActivity().getIntent().putExtra("c2dm_menu", c2dm_menu);	
		getActivity().getIntent().putExtra("c2dm_title", c2dm_title);	
		getActivity().getIntent().putExtra("c2dm_msg", c2dm_msg);	
		getActivity().getIntent().putExtra("c2dm_pop_url", c2dm_pop_url);	

		if(c2dm_menu!=null) {  //받아온 데이타가 존재하면 
			is_push = true; 
			int_c2dm_menu = -1;
			try {
				int_c2dm_menu = Integer.parseInt(c2dm_menu);
			}catch(Exception e) {
				int_c2dm_menu = -1;
			}
			
			if(int_c2dm_menu<0) int_c2dm_menu = -1;
		}
		return is_push;
	}

	
	/**
	 * The ad listener methods do nothing; they exist only to satisfy AdListener.
	 */
	@Override
	public void onDismissScreen(Ad ad) {
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
	}

	@Override
	public void onLeaveApplication(Ad ad) {
	}

	
	@Override
	public void onPresentScreen(Ad ad) {
	}

	@Override
	public void onReceiveAd(Ad ad) {
	}

}
