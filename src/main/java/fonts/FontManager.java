/*
 * Caches typefaces by face name in one shared instance: the first request for a name loads
 * fonts/<name>.ttf from the assets of the context AppConfig holds, and later requests return that
 * same Typeface.
 */
package fonts;

import android.graphics.Typeface;

import e2.AppConfig;

import java.util.HashMap;
import java.util.Map;

/** The font widgets' typefaces, each read once from assets/fonts/<face name>.ttf. */
public class FontManager {
    private static final FontManager INSTANCE = new FontManager();
    private final Map<String, Typeface> typefaces = new HashMap<>();

    public static FontManager getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized so that two threads asking for a new name do not both load it. AppConfig.init
     * must have run, or getContext() is null here.
     */
    public synchronized Typeface getTypeface(String faceName) {
        Typeface typeface = typefaces.get(faceName);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(AppConfig.getInstance().getContext().getAssets(),
                    "fonts/" + faceName + ".ttf");
            typefaces.put(faceName, typeface);
        }
        return typeface;
    }
}
