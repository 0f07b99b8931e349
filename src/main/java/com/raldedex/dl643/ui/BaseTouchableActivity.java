/*
 * Walks a view tree recursively and gives every view except EditTexts a touch listener that hides
 * the soft keyboard from the touched view's window; returning false leaves the touch unconsumed,
 * so the view's own clicks and scrolling still work.
 */
package com.raldedex.dl643.ui;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * An activity whose views, all but its EditTexts, hide the soft keyboard when touched.
 */
public class BaseTouchableActivity extends Activity {

	public void setupParent(View view) {
		if (!(view instanceof EditText)) {
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					return false;
				}
			});
		}
		// The recursion reaches nested children, so one call on the root view covers the whole
		// layout.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				setupParent(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
