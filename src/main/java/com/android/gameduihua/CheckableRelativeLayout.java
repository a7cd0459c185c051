package com.android.gameduihua;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

// A list row that is Checkable: its checked state goes to the child that the checkable attribute names.
public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

	private int checkableId;
	private boolean checked;

	public CheckableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CheckableRealtiveLayout);
		checkableId = a.getResourceId(R.styleable.CheckableRealtiveLayout_checkable, 0);
		a.recycle();
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		Checkable child = (Checkable) findViewById(checkableId);
		if (child != null) child.setChecked(checked);
	}

	public void toggle() {
		setChecked(!checked);
	}
}
