package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class PreferenceStore {
  /** Set when a drive with firmware the app can't use was met; the older home screen shows it once. */
  public static boolean invalidFwHandled = false;

  /**
   * Reads key from the private file "PSSDPreferences" using the getter that matches type.
   * defaultValue is in text form and is parsed for that type, e.g. getPreference(ctx, k,
   * Integer.class, "0"). A default that does not parse throws NumberFormatException, and any
   * unlisted type returns null.
   */
  public static <T> T getPreference(Context context, String key, Class<T> type, String defaultValue) {
    SharedPreferences sharedPref = context.getSharedPreferences(
        "PSSDPreferences", Context.MODE_PRIVATE);

    Object result = null;
    if (type.getSimpleName().equalsIgnoreCase("String")) {
      result = sharedPref.getString(key, defaultValue);
    } else if (type.getSimpleName().equalsIgnoreCase("Boolean")) {
      result = sharedPref.getBoolean(key, Boolean.parseBoolean(defaultValue));
    } else if (type.getSimpleName().equalsIgnoreCase("Integer")) {
      result = sharedPref.getInt(key, Integer.parseInt(defaultValue));
    } else if (type.getSimpleName().equalsIgnoreCase("Float")) {
      result = sharedPref.getFloat(key, Float.parseFloat(defaultValue));
    } else if (type.getSimpleName().equalsIgnoreCase("Long")) {
      result = sharedPref.getLong(key, Long.parseLong(defaultValue));
    }
    return type.cast(result);
  }

  /**
   * Values of any type other than the five handled are skipped without error. apply() returns
   * before the write reaches disk.
   */
  public static void setPreference(Context context, String key, Object value) {
    SharedPreferences sharedPref = context.getSharedPreferences(
        "PSSDPreferences", Context.MODE_PRIVATE);

    SharedPreferences.Editor editor = sharedPref.edit();

    if (value instanceof String) {
      editor.putString(key, (String)value);
    } else if (value instanceof Boolean) {
      editor.putBoolean(key, (Boolean)value);
    } else if (value instanceof Integer) {
      editor.putInt(key, (Integer)value);
    } else if (value instanceof Float) {
      editor.putFloat(key, (Float)value);
    } else if (value instanceof Long) {
      editor.putLong(key, (Long)value);
    }
    editor.apply();
  }
}
