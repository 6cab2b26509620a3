/*
 * A text view that, when inflated from layout XML, reads a font-face name from its attributes and
 * applies the matching typeface from the shared font manager.
 */
package com.sec.pssdlib.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.samsung.samsungpssdplus.R;

import fonts.FontManager;

public class FontTextView extends AppCompatTextView {
  private void applyFontAttributes(AttributeSet attrs) {
    TypedArray typedArray;
    // With no attributes nothing is read, so the view keeps whatever typeface its superclass set.
    if (attrs == null) {
      typedArray = null;
    } else {
      typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.FontView);
    } 
    if (typedArray != null) {
      String fontName = typedArray.getString(R.styleable.FontView_fontFace);
      // Recycled right after reading the string, because the array must not be used afterward.
      typedArray.recycle();
      // Fall back to the default face when the attribute is not set
      if (fontName == null)
        fontName = "FONT_TYPE_FACE_600"; 
      setTypeface(FontManager.getInstance().getTypeface(fontName));
    } 
  }
  
  public FontTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Runs after super so the base setup finishes before the typeface is replaced.
    applyFontAttributes(attrs);
  }
}
