/*
 * A text field whose behavior depends on a menu_type read from a layout attribute. In chat mode it
 * marks the send button selected while the trimmed text is non-empty. In share mode it caps input
 * length and shows a character count, and in chat and teach modes back and enter re-show the tab
 * widget. A touch on the right compound drawable clears the text. The owner assigns the public
 * view fields, and share mode uses tv_chatshare without a null check.
 */
package com.android.gameduihua;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.gameduihua.util.Constants;

class CustomEditText extends EditText {
    private static final String TAG = "CustomEditText";
    public int menu_type = -1;
    public View tab_widget = null;
    public Button btn_chat_send = null;
    private Context _context;

    // chat share
	public TextView tv_chatshare = null;
	private int input_chatshare_max_cnt;
    
    public CustomEditText(Context context, AttributeSet attr) {
    	super(context,attr);
		Log.v(TAG, "Constructor");
		
		// menu_type stays -1 when the attribute is absent.
		final TypedArray cca = context.obtainStyledAttributes(attr,R.styleable.etCustomComponents);
		menu_type = cca.getInt(R.styleable.etCustomComponents_etCustomType, -1);
		cca.recycle();
    }

    public CustomEditText(Context context) {
        super(context);
        Log.v(TAG, "Constructor");
        _context = context;
    }   

    @Override
    protected void onTextChanged (CharSequence text, int start, int before, int after)
    {
    	String str = text.toString().trim();

    	switch (menu_type) {
			case Constants.IDX_CHAT : 
				if (btn_chat_send!=null) {
					if (str.length()>0) {
						btn_chat_send.setSelected(true);
					}
					else {
						btn_chat_send.setSelected(false);
					}
				}
				break;
			case Constants.IDX_CHAT_SHARE : 
				/* input max count */
				if (input_chatshare_max_cnt<=0) {
					try {
						input_chatshare_max_cnt = Integer.parseInt( getResources().getString(R.string.int_chat_share_input_max_cnt) );
					} catch (Exception e) {
						input_chatshare_max_cnt = 20;
					}
					InputFilter[] filterArray = new InputFilter[1]; 
					filterArray[0] = new InputFilter.LengthFilter(input_chatshare_max_cnt); 
					setFilters(filterArray);
				}
				
				// The count is of the trimmed text, so "  hi " shows 2 even though the field holds
				// five characters.
				tv_chatshare.setText(String.valueOf(str.length()));
				break;
		}
    }
    
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        boolean result = false;
        boolean isHandleTabWidget = false;
        
		switch (menu_type) {
			case Constants.IDX_CHAT : 
			case Constants.IDX_TEACH : 
				isHandleTabWidget = true;
				break;
		}
		
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // For chat and teach, back and enter only re-show the tab widget. The method returns
            // false without calling super, leaving the key unconsumed so it still reaches the
            // input method.
            if (isHandleTabWidget) {
            	if (tab_widget != null && tab_widget.getVisibility() != View.VISIBLE) {
            		tab_widget.setVisibility(View.VISIBLE);
            	}
            }
            else {
                result = super.dispatchKeyEventPreIme(event);            	
            }
        }else if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
            if (isHandleTabWidget) {
            	if (tab_widget != null && tab_widget.getVisibility() != View.VISIBLE) {
            		tab_widget.setVisibility(View.VISIBLE);
            	}
            }
            else {
                result = super.dispatchKeyEventPreIme(event);            	
            }
		}
		else {
            result = super.dispatchKeyEventPreIme(event);
		}

        return result;
    }
    
	private Drawable dRight;
	private Rect rBounds;

	@Override
	public void setCompoundDrawables(Drawable left, Drawable top,
			Drawable right, Drawable bottom) {
		// Only a non-null right drawable replaces dRight, so onTouchEvent keeps using the last one
		// that was set.
		if (right != null) {
			dRight = right;
		}
		super.setCompoundDrawables(left, top, right, bottom);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		final int x = (int) event.getX();
		final int y = (int) event.getY();

		if (event.getAction() == MotionEvent.ACTION_UP && dRight != null) {

			rBounds = dRight.getBounds();

			// touch on the right drawable clears the text
			if (x >= (this.getWidth() - rBounds.width())
					&& x <= (this.getWidth() - this.getPaddingRight())
					&& y >= this.getPaddingTop()
					&& y <= (this.getHeight() - this.getPaddingBottom())) {

				this.setText("");

				// Turning the release into a cancel keeps the superclass from treating the
				// clearing tap as a click or a cursor move.
				event.setAction(MotionEvent.ACTION_CANCEL);
			}
		}
		return super.onTouchEvent(event);
	}
}
