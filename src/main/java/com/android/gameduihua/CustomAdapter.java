/*
 * Binds a list of ChatData rows into chat-style views, each row showing a user sentence above a
 * reply sentence, both with badge icons. getView reuses row views through a ViewHolder and resets
 * every visibility on each bind, switching between a normal layout and a share layout that adds
 * checkboxes. In the normal layout, taps on the teach and report icons and touches on the user
 * icon become Messages posted to the supplied Handler. In the share layout, checkbox clicks write
 * the share flags straight back into the shared chatList, which the caller can then read.
 */
package com.android.gameduihua;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.gameduihua.util.Constants;

import java.util.ArrayList;
import java.util.Hashtable;

public class CustomAdapter extends ArrayAdapter {

	private static final String TAG="CustomAdapter";
	
	Context context;
	int resId;

	String sentence_request;
	String sentence_response;
	
	/**
	 * Badge drawables in badge-number order. getView reads entry n-1 for badge n, so badge 12
	 * shows badge_advanced_12_i, and only the values 1 to 42 have an entry.
	 */
	int[] icons_i = {
			 R.drawable.badge_basic_1_i,
			 R.drawable.badge_basic_2_i,
			 R.drawable.badge_basic_3_i,
			 R.drawable.badge_basic_4_i,
			 R.drawable.badge_basic_5_i
			,R.drawable.badge_basic_6_i
			,R.drawable.badge_basic_7_i
			,R.drawable.badge_basic_8_i
			,R.drawable.badge_basic_9_i
			,R.drawable.badge_basic_10_i
			,R.drawable.badge_basic_11_i
			,R.drawable.badge_advanced_12_i
			,R.drawable.badge_advanced_13_i
			,R.drawable.badge_advanced_14_i
			,R.drawable.badge_advanced_15_i
			,R.drawable.badge_advanced_16_i
			,R.drawable.badge_advanced_17_i
			,R.drawable.badge_advanced_18_i
			,R.drawable.badge_advanced_19_i
			,R.drawable.badge_advanced_20_i
			,R.drawable.badge_advanced_21_i
			,R.drawable.badge_advanced_22_i
			,R.drawable.badge_advanced_23_i
			,R.drawable.badge_advanced_24_i
			,R.drawable.badge_advanced_25_i
			,R.drawable.badge_advanced_26_i
			,R.drawable.badge_advanced_27_i
			,R.drawable.badge_advanced_28_i
			,R.drawable.badge_advanced_29_i
			,R.drawable.badge_advanced_30_i
			,R.drawable.badge_advanced_31_i
			,R.drawable.badge_maniac_32_i
			,R.drawable.badge_maniac_33_i
			,R.drawable.badge_maniac_34_i
			,R.drawable.badge_maniac_35_i
			,R.drawable.badge_maniac_36_i
			,R.drawable.badge_maniac_37_i
			,R.drawable.badge_maniac_38_i
			,R.drawable.badge_maniac_39_i
			,R.drawable.badge_maniac_40_i
			,R.drawable.badge_maniac_41_i
			,R.drawable.badge_maniac_42_i
	};
		
	boolean isCJLink = false;
			
	/**
	 * This is the same list passed to the ArrayAdapter superclass. cHandler changes its items in
	 * place, so the caller sees the share choices without any callback.
	 */
	ArrayList<ChatData> chatList;
	
	/**
	 * Set only by the constructors that take a Handler. iHandler and bHandler call it directly, so
	 * an adapter whose rows get those listeners must be built with one.
	 */
	Handler  handler;
	
	/* Chat Share */
	boolean isChatShare = false;
	/**
	 * While true, every shown checkbox is drawn checked. getView clears it once the last position
	 * is bound, and from then on the stored share flags decide.
	 */
	boolean setAllChecked = false;
	
	String cj_clip_id = null;

	public CustomAdapter(Context context, int textViewResourceId, ArrayList<ChatData> chatList) {
		super(context, textViewResourceId, chatList);
		this.context = context;
		this.resId = textViewResourceId;
		this.chatList = chatList;
	}

	public CustomAdapter(Context context, int textViewResourceId, ArrayList<ChatData> chatList, Handler handler) {
		super(context, textViewResourceId, chatList);
		this.context = context;
		this.resId = textViewResourceId;
		this.chatList = chatList;
		this.handler  = handler;
	}

	public CustomAdapter(Context context, int textViewResourceId, ArrayList<ChatData> chatList, Handler handler, boolean isCJLink) {
		super(context, textViewResourceId, chatList);
		this.context = context;
		this.resId = textViewResourceId;
		this.chatList = chatList;
		this.handler  = handler;
		this.isCJLink = isCJLink;
	}

	/**
	 * Share-mode constructor. setAllChecked is kept only when isChatShare is true, so an adapter
	 * that is not in share mode never starts in the check-all state.
	 */
	public CustomAdapter(Context context, int textViewResourceId, ArrayList<ChatData> chatList, boolean isChatShare, boolean setAllChecked) {
		super(context, textViewResourceId, chatList);
		this.context = context;
		this.resId = textViewResourceId;
		this.chatList = chatList;
		this.isChatShare = isChatShare;
		if (this.isChatShare) {
			this.setAllChecked = setAllChecked;
		}
	}
	
	@Override
	public View getView(int position, View currentView, ViewGroup parent) {

		ViewHolder holder;
		// With no recycled view, the row layout is inflated once and its child views are cached in
		// a holder stored as the view tag, so later binds skip findViewById.
		if (currentView == null) {
			currentView = View.inflate(context, resId, null);
			
			holder = new ViewHolder();
			/* request */
			holder.ll_chat_request            = (LinearLayout) currentView.findViewById(R.id.ll_chat_request);
			holder.icon_teach                 = (ImageView) currentView.findViewById(R.id.img_chat_teach_icon);
			holder.btn_request                = (Button) currentView.findViewById(R.id.btn_chat_request);
			holder.img_request                = (ImageView) currentView.findViewById(R.id.img_chat_user_icon);
			holder.checkbox_chat_request      = (CheckBox) currentView.findViewById(R.id.checkbox_chat_request);
			
			/* response */
			holder.rl_chat_response            = (RelativeLayout) currentView.findViewById(R.id.rl_chat_response);
			holder.img_response              = (ImageView) currentView.findViewById(R.id.img_chat_bot_icon);
			holder.btn_response              = (Button) currentView.findViewById(R.id.btn_chat_response);
			holder.icon_report                = (ImageView) currentView.findViewById(R.id.img_chat_report_icon);
			holder.checkbox_chat_response     = (CheckBox) currentView.findViewById(R.id.checkbox_chat_response);
			/* line */
			holder.request_line = (LinearLayout) currentView.findViewById(R.id.ll_chat_request_line);
			holder.response_line= (LinearLayout) currentView.findViewById(R.id.ll_chat_response_line);
			
			/* CJLink icon */
			holder.btn_cj_icon = (ImageButton) currentView.findViewById(R.id.img_btn_cj_icon);
			
			currentView.setTag(holder);
		} else {
			holder = (ViewHolder) currentView.getTag();
		}
		/* request */
		sentence_request = chatList.get(position).getSentence_request().toString();
		holder.btn_request.setClickable(false);
		holder.btn_request.setText(sentence_request);
		// A badge value above zero indexes icons_i one-based, so 3 picks badge_basic_3_i. Zero or
		// less falls back to the default gray figure.
		if (chatList.get(position).getImg_icon_hu()>0) {
			holder.img_request.setBackgroundResource(icons_i[chatList.get(position).getImg_icon_hu()-1]);
		}
		else {
		    holder.img_request.setBackgroundResource(R.drawable.default_grayman);
		}
		
		/* response */
		sentence_response = chatList.get(position).getSentence_response().toString();
		holder.btn_response.setClickable(false);
		holder.btn_response.setText(sentence_response);
		if (chatList.get(position).getImg_icon_sim()>0) {
			holder.img_response.setBackgroundResource(icons_i[chatList.get(position).getImg_icon_sim()-1]);
		} else {
		    holder.img_response.setBackgroundResource(R.drawable.default_simsimi);
		}
		
		/* Init CJLink Icon */
		holder.btn_cj_icon.setVisibility(View.GONE);
		holder.btn_cj_icon.setTag(null);

		if (isChatShare) {
			holder.checkbox_chat_request.setVisibility(View.VISIBLE);
			holder.checkbox_chat_response.setVisibility(View.VISIBLE);
			holder.request_line.setVisibility(View.VISIBLE);
			holder.response_line.setVisibility(View.VISIBLE);
			
			// In share mode, a row with index 0 has both halves and both divider lines hidden.
			if (chatList.get(position).getIndex()==0 ) {
				holder.ll_chat_request.setVisibility(View.GONE);
				holder.rl_chat_response.setVisibility(View.GONE);
				holder.request_line.setVisibility(View.GONE);
				holder.response_line.setVisibility(View.GONE);
				
				holder.btn_cj_icon.setVisibility(View.GONE);
			} else {
				holder.icon_teach.setVisibility(View.GONE);
				
				// Rows whose push flag is "Y" hide the user half, leaving only the reply
				// selectable.
				if ("Y".equals(chatList.get(position).getPushYN())) {
					holder.ll_chat_request.setVisibility(View.GONE);
					holder.request_line.setVisibility(View.GONE);
				}
				else {
					// Visibilities are set back explicitly because a recycled view may still carry
					// the hidden state of a push row.
					holder.ll_chat_request.setVisibility(View.VISIBLE);
					holder.btn_request.setVisibility(View.VISIBLE);
					holder.img_request.setVisibility(View.VISIBLE);
					holder.icon_report.setVisibility(View.GONE);
					
					// The tag holds the row's getIndex value as a string. cHandler parses it and
					// uses it as the position into chatList.
					holder.checkbox_chat_request.setTag(String.valueOf(chatList.get(position).getIndex()));
					holder.checkbox_chat_request.setOnClickListener(cHandler);
					holder.checkbox_chat_request.setButtonDrawable(R.drawable.checkbox_bg);
					holder.request_line.setVisibility(View.VISIBLE);
				}
				
				/* response */
				holder.rl_chat_response.setVisibility(View.VISIBLE);
				holder.img_response.setVisibility(View.VISIBLE);
				holder.btn_response.setVisibility(View.VISIBLE);
				holder.checkbox_chat_response.setVisibility(View.VISIBLE);
				
				holder.checkbox_chat_response.setTag(String.valueOf(chatList.get(position).getIndex()));
				holder.checkbox_chat_response.setOnClickListener(cHandler);
				holder.checkbox_chat_response.setButtonDrawable(R.drawable.checkbox_bg);
				
				// Checking the boxes here changes only the views. share_request and share_response
				// keep their values until the user clicks a box.
				if (setAllChecked) {
					holder.checkbox_chat_request.setChecked(true);
					holder.checkbox_chat_response.setChecked(true);
					// Binding the last position ends the check-all pass, so a later scroll shows
					// each row's stored flags.
					if (position == chatList.size()-1) {
						setAllChecked = false;
					}
				} else {
					
					if (chatList.get(position).getShare_request()==1) {
						holder.checkbox_chat_request.setChecked(true);
					} else {
						holder.checkbox_chat_request.setChecked(false);
					}
					
					if (chatList.get(position).getShare_response()==1) {
						holder.checkbox_chat_response.setChecked(true);
					} else {
						holder.checkbox_chat_response.setChecked(false);
					}
				}
			}
		} else {

			holder.checkbox_chat_request.setVisibility(View.GONE);
			holder.checkbox_chat_response.setVisibility(View.GONE);
			holder.request_line.setVisibility(View.GONE);
			holder.response_line.setVisibility(View.GONE);
			
			// Outside share mode, index 0 rows and push rows hide the request half and the report
			// icon and do not set up the teach icon.
			if (chatList.get(position).getIndex()==0 || "Y".equals(chatList.get(position).getPushYN())) {
				holder.ll_chat_request.setVisibility(View.GONE);
				holder.img_response.setVisibility(View.VISIBLE);
				holder.btn_response.setVisibility(View.VISIBLE);
				holder.icon_report.setVisibility(View.GONE);
			} 
			else {
				
				holder.ll_chat_request.setVisibility(View.VISIBLE);
				
				// The teach icon carries the request sentence as its tag, and iHandler forwards
				// that tag as msg.obj.
				holder.icon_teach.setVisibility(View.VISIBLE);
				holder.icon_teach.setOnClickListener(iHandler);
				holder.icon_teach.setTag(chatList.get(position).getSentence_request().toString());

				holder.btn_request.setVisibility(View.VISIBLE);
		
				holder.img_request.setVisibility(View.VISIBLE);
				holder.img_request.setOnTouchListener(bHandler);
				// The tag is "talk_" plus the row index, for example "talk_7", and bHandler passes
				// it on when the badge is touched.
				holder.img_request.setTag("talk_"+String.valueOf(chatList.get(position).getIndex()));
				
				/* response */
				holder.rl_chat_response.setVisibility(View.VISIBLE);
				holder.img_response.setVisibility(View.VISIBLE);
				holder.btn_response.setVisibility(View.VISIBLE);
				holder.icon_report.setVisibility(View.VISIBLE);
				
				if(chatList.get(position).isAvailable_report()){
					// toString on a null link id or language throws. The catch then leaves the
					// icon untagged.
					try {
						Hashtable<String, String> ht = new Hashtable<String, String>();
						ht.put("sentence_link_id", chatList.get(position).getSentence_link_id().toString());
						ht.put("language_nc", chatList.get(position).getLanguage_nc().toString());
						holder.icon_report.setTag(ht);
						holder.icon_report.setOnClickListener(iHandler);
					} catch (Exception e) {
						holder.icon_report.setTag(null);
					}
				}

				// A null link id hides the report icon even when isAvailable_report() is true, and so
				// does a row that cannot be reported.
				if (chatList.get(position).getSentence_link_id()==null || !chatList.get(position).isAvailable_report()) {
					holder.icon_report.setTag(null);
					holder.icon_report.setVisibility(View.GONE);
				}
			}
		}
		
		return currentView;
	}

	/**
	 * Turns teach-icon and report-icon clicks into Messages. arg1 is 1 and obj holds the tag only
	 * when the tag has the expected type (a String for teach, a Hashtable for report); otherwise
	 * arg1 is 0 and obj is null. Any other view id posts what -1.
	 */
	View.OnClickListener iHandler = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			Message msg = handler.obtainMessage();
			
			switch (v.getId()) {
			
				case R.id.img_chat_teach_icon : 
					msg.what = Constants.CHAT_REQUEST_TEACH;
					
					if (v.getTag()==null) {
						msg.arg1 = 0; msg.obj = null;
					}
					else {
						if (v.getTag() instanceof String) {
							msg.arg1 = 1; msg.obj = v.getTag().toString();
						}
						else {
							msg.arg1 = 0; msg.obj = null;
						}
					}
					break;
				case R.id.img_chat_report_icon :
					msg.what = Constants.CHAT_RESPONSE_REPORT;
					
					if (v.getTag()==null) {
						msg.arg1 = 0; msg.obj = null;
					}
					else {
						if (v.getTag() instanceof Hashtable) {
							msg.arg1 = 1; msg.obj = v.getTag();
						}
						else {
							msg.arg1 = 0; msg.obj = null;
						}
					}
					
					break;
				default : 
					msg.what = -1;
					msg.arg1 = 0;
					break;
			}
			// Posting at the front of the queue makes the handler process this click before any
			// messages already waiting.
			handler.sendMessageAtFrontOfQueue(msg);
		}
	};
	

	/*
	 * 1. User icon touch
	 */
	View.OnTouchListener bHandler = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only ACTION_DOWN posts a message, so one touch sends one nudge. Returning true
			// consumes the whole gesture, so no click follows it.
			if (event.getAction()==MotionEvent.ACTION_DOWN) {
				
				Message msg = handler.obtainMessage();
				
				switch (v.getId()) {
					case R.id.img_chat_user_icon : 
						msg.what = Constants.MANIAC_BADGE_NUDGER;
						if (v.getTag()==null) {
							msg.arg1 = 0; msg.obj = null;
						}
						else {
							if (v.getTag() instanceof String) {
								msg.arg1 = 1; msg.obj = v.getTag().toString();
							}
							else {
								msg.arg1 = 0; msg.obj = null;
							}
						}
						break;
					default : 
						msg.what = -1;
						msg.arg1 = 0;
						break;
				}
				handler.sendMessageAtFrontOfQueue(msg);
			}
			return true;
		}
	};
	
	
	/*
	 * 2. Chat Share Click
	 */
	View.OnClickListener cHandler = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// The tag was set in getView as String.valueOf(getIndex()). A box without a tag would
			// fail here, because toString is called on a null tag.
			int ck_position = Integer.parseInt(v.getTag().toString());
			
			if (v.getId() == R.id.checkbox_chat_request) {
				// isChecked already reflects the toggle when onClick runs, so the flag mirrors the
				// new box state as 1 or 0.
				if (((CheckBox)v).isChecked()) {
					chatList.get(ck_position).setShare_request(1);
				} else {
					chatList.get(ck_position).setShare_request(0);
				}
			}

			else if (v.getId() == R.id.checkbox_chat_response) {
				if (((CheckBox)v).isChecked()) {
					chatList.get(ck_position).setShare_response(1);
				} else {
					chatList.get(ck_position).setShare_response(0);
				}
			}
		}
	};
	
	/**
	 * Caches a row's child views. The fields are filled once at inflation and reused for every
	 * later bind of that view.
	 */
	private class ViewHolder{
		LinearLayout ll_chat_request, request_line, response_line;
		ImageView img_request, img_response, icon_teach, icon_report;
		Button btn_request, btn_response;
		CheckBox checkbox_chat_request, checkbox_chat_response;
		RelativeLayout rl_chat_response;
		ImageButton btn_cj_icon;
	}
}
