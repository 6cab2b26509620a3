/*
 * An edit text that reports a release of the Back key to an optional listener before the input
 * method sees it. Its copy, paste and cut context-menu actions are reported as unhandled.
 */
package com.sec.pssdlib.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class BackAwareEditText extends AppCompatEditText {

  /**
   * Optional; while null, Back releases are still dispatched but nobody is told.
   */
  private BackKeyListener backKeyListener;

  public BackAwareEditText(final Context context, final AttributeSet attrs) {
    super(context, attrs);

  }

  @Override
  public boolean onKeyPreIme(final int keyCode, final KeyEvent event) {
    // Only the release counts, so each Back press notifies the listener once; the press-down goes
    // through the normal pre-IME path.
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
      if (this.backKeyListener != null) {
        this.backKeyListener.onBackPressed(this);
      }
      // The Back release is dispatched to the view itself, and that dispatch's result is returned.
      return super.dispatchKeyEvent(event);
    }
    return super.onKeyPreIme(keyCode, event);
  }

  @Override
  public boolean onTextContextMenuItem(final int id) {
    switch (id) {
      // Copy, paste and cut are reported as unhandled without calling super; the rest go to super.
      case android.R.id.copy:
      case android.R.id.paste:
      case android.R.id.cut:
        return false;
      default:
        return super.onTextContextMenuItem(id);
    }
  }

  public interface BackKeyListener {

    void onBackPressed(BackAwareEditText editText);
  }
}
