/*
 * Lists LangData entries as rows showing a name and a formatted count. Single selection is kept in
 * sync with the ListView through check_position. Flags chosen at construction hide the count in
 * both main steps, and in step 1 the checkbox as well.
 */
package com.android.gameduihua;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.List;

public class CustomLangAdapter extends ArrayAdapter<LangData> {
	
	private static final String TAG="CustomLangAdapter";
	
	private static final String BR = System.getProperty("line.separator");
	/**
	 * The position currently checked in the list, or -1 for none. The row click handler unchecks
	 * it before checking the new one.
	 */
	private int check_position = -1;
	private ListView list;
	private boolean isFromMainStep1 = false;
	private boolean isFromMainStep2 = false;
	private final Activity context;
	private final List<LangData> data;

	public CustomLangAdapter(Activity context, boolean isFromMainStep1, boolean isFromMainStep2, ListView list, List<LangData> data, int check_position) {
		super(context, R.layout.language_list_item, data);
		this.context = context;
		this.isFromMainStep1 = isFromMainStep1;
		this.isFromMainStep2 = isFromMainStep2;
		this.list = list;
		this.data = data;
		this.check_position = check_position;
	}

	String str_nc, str_vnc;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {

			rowView = context.getLayoutInflater().inflate(R.layout.language_list_item, null);
			
			ViewHolder viewHolder = new ViewHolder();
			
			viewHolder.layout = (CheckableRelativeLayout) rowView.findViewById(R.id.rl_lang);
			// The listener is attached once per inflated view, so it reads the row's current
			// position from the title tag rather than capturing position.
			viewHolder.layout.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		    		int pos = Integer.parseInt(v.findViewById(R.id.lang_title).getTag().toString());
					
					if (check_position>=0) {
						list.setItemChecked(check_position, false);
					}
					list.setItemChecked(pos, true);
					check_position = pos;
		        }
			});
			
			viewHolder.title = (TextView) rowView.findViewById(R.id.lang_title);
			viewHolder.cnt = (TextView) rowView.findViewById(R.id.lang_cnt);
			
			viewHolder.check_box = (CheckBox) rowView.findViewById(R.id.lang);
			
			rowView.setTag(viewHolder);
		}

		// fill data
		ViewHolder holder = (ViewHolder) rowView.getTag();
		
		if (isFromMainStep1 || isFromMainStep2) {
			holder.cnt.setVisibility(View.GONE);
			if (isFromMainStep1) {holder.check_box.setVisibility(View.GONE);}
		}
		
		holder.title.setText(data.get(position).getVnc().toString());
		if ( isFromMainStep1 ) {
			holder.title.setTextColor(Color.BLACK);
		}
		else {
			// Outside step 1, the first entry is drawn blue and all others black.
			if (position==0){
				holder.title.setTextColor(Color.BLUE);
			}
			else {
				holder.title.setTextColor(Color.BLACK);
			}
		}
		// Stored as a string so the click handler can parse the position of whatever item this
		// recycled view currently shows.
		holder.title.setTag(position+"");
		
		// Groups thousands with commas, so 1234567 becomes "(1,234,567)".
		DecimalFormat df3 = new DecimalFormat("###,###");
		long cnt = data.get(position).getDbcnt();
		String str_cnt = "(" + df3.format(cnt) + ")";
		
		holder.cnt.setText(str_cnt);
		
		return rowView;
	}

	static class ViewHolder {
		protected CheckableRelativeLayout layout;
		protected TextView title;
		protected TextView cnt;
		protected CheckBox check_box;
	}
}
