/*
 * A button that takes its typeface from the fontFace styleable attribute in its layout and looks
 * it up through FontManager's shared instance.
 */
package com.sec.pssdlib.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.samsung.samsungpssdplus.R;

import fonts.FontManager;

public class FontButton extends AppCompatButton {

  public FontButton(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    this.applyFontAttributes(attrs);
  }

  private void applyFontAttributes(final AttributeSet attrs) {
    // Stays null when no attributes are given, and then the typeface is left unchanged.
    TypedArray typedArray = null;
    if (attrs != null) {
      typedArray = this.getContext().obtainStyledAttributes(attrs, R.styleable.FontView);
    }

    if (typedArray != null) {
      String fontName = typedArray.getString(R.styleable.FontView_fontFace);
      // The font name is already copied out, so the array can be recycled before the lookup.
      typedArray.recycle();

      // Falls back to the default font face when none is given
      if (fontName == null) {
        fontName = "FONT_TYPE_FACE_600";
      }
      this.setTypeface(FontManager.getInstance().getTypeface(fontName));
    }
  }
}
