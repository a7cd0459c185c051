/*
 * A list-row layout that can be checked: Android's list choice modes call setChecked on it, and it
 * passes that state down to its Checkable children. The checkable flag comes from the layout XML
 * and is fixed at construction. When the flag is false, the row still records its own state but
 * leaves its children alone.
 */
package com.android.gameduihua;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

// A list row that is Checkable: when its checkable attribute is true, its checked state goes to its Checkable children.
public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

	/**
	 * checkable defaults to true when the XML attribute is absent; checked starts false.
	 */
	private boolean checkable, checked;

	public CheckableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CheckableRealtiveLayout);
		checkable = a.getBoolean(R.styleable.CheckableRealtiveLayout_checkable, true);
		// The TypedArray must be recycled after use; checkable is read before this point.
		a.recycle();
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		// The row's own state is stored even when checkable is false, so isChecked still reports
		// what the list set.
		this.checked = checked;
		// Only direct children are reached; a Checkable nested deeper inside a child is not
		// updated.
		for (int i = 0; checkable && i < getChildCount(); i++) {
			if (getChildAt(i) instanceof Checkable) ((Checkable) getChildAt(i)).setChecked(checked);
		}
	}

	public void toggle() {
		setChecked(!checked);
	}
}
