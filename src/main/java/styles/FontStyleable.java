package styles;

import com.samsung.samsungpssdplus.R;

/** The font widgets' styleable: the face name they read from their attributes. */
public final class FontStyleable {
    public static final int[] ATTRIBUTES = R.styleable.FontView;
    public static final int FONT_TYPE = R.styleable.FontView_fontFace;

    private FontStyleable() {
    }
}
