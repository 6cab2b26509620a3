/*
 * Static helpers for the older screens: dp-to-pixel conversion using the system display density,
 * hiding the soft keyboard, and building the T2 report JSON with an optional SSD entry and a
 * SYSTEM block that names the app version and OS level.
 */
package r2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** What the older screens need beside CommonUtils' builders. */
public final class ReportBuilder {
    private ReportBuilder() {
    }

    public static float dpToPx(int dp) {
        // Uses the system resources' density, not an activity's; for example, 16 dp at density
        // 2.75 gives 44.0 px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static void hideKeyboard(Activity activity, View view) {
        // A null view does nothing, because the keyboard is dismissed through the view's window
        // token.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The T2 report from the given values, as CommonUtils.buildDiskReportJson makes it from a
     * drive: with no firmware version SSDLIST stays empty and only SYSTEM is sent.
     */
    public static JSONObject build(String model, String firmware, String serial, String appVersion, int region) {
        JSONObject report = new JSONObject();
        JSONArray ssdList = new JSONArray();
        JSONObject system = new JSONObject();

        try {
            // firmware must be non-null; an empty string skips the SSD entry, so SSDLIST goes out
            // as an empty array.
            if (!firmware.isEmpty()) {
                JSONObject ssd = new JSONObject();
                ssd.put("FW", firmware);
                ssd.put("MODEL", model);
                ssd.put("RB", region);
                ssd.put("SN", serial);
                ssdList.put(ssd);
            }
            system.put("LANGUAGE", "ENG");
            system.put("MAGVER", appVersion);
            // OS carries the API level as text, for example "33".
            system.put("OS", String.valueOf(Build.VERSION.SDK_INT));
            system.put("MAGOS", "android");

            report.put("MSG", "T2");
            report.put("SSDLIST", ssdList);
            report.put("SYSTEM", system);
        } catch (JSONException e) {
            Logger.getInstance().error("ReportBuilder", "Unable to create report " + e.getMessage());
        }
        return report;
    }
}
