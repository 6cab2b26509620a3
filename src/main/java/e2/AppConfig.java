package e2;

import android.content.Context;

/** The program's application context, kept for what runs outside a screen (fonts, usage upload). */
public class AppConfig {
    private static final AppConfig INSTANCE = new AppConfig();
    private Context context;

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
