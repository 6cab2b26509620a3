/*
 * Shows an animated splash, then after 1.5 seconds sends a version-check request built from the
 * installed versionName and waits for the server answer through the ActionListener callbacks. When
 * an R2 response has an INSTALLER entry newer than the installed version, a non-cancelable update
 * popup opens; any other response, or a parse failure, opens HomeScreen and finishes the splash.
 * The popup reads the two version texts that parseVersionInfo stores in fields, so those fields
 * must be filled before it is shown. Its later button continues to HomeScreen, and its update
 * button opens the store listing while the popup stays up.
 */
package com.samsung.samsungpssdplus.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.samsung.samsungpssdplus.R;

import app.backup.sync.UpdateCheckTask;
import app.storage.UpdateChecker;

import listener.ActionListener;

import r2.ReportBuilder;

import logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("CustomSplashScreen")
public class SplashScreen extends AppCompatActivity implements ActionListener {
    private LottieAnimationView splashAnimation;
    /**
     * Only parseVersionInfo sets this to true, and a failed parse of the response resets it to
     * false.
     */
    private boolean updateAvailable = false;

    /**
     * This field and the next are filled together by parseVersionInfo and read in
     * UpdatePopup.onCreate.
     */
    private String currentVersionText;
    private String newVersionText;
    private UpdatePopup updatePopup;
    /**
     * Holds the request in flight so that starting a new check cancels the previous one.
     */
    private UpdateCheckTask versionRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        splashAnimation = findViewById(R.id.splash_bg_img);
        splashAnimation.setAnimation(R.raw.splash);
        splashAnimation.playAnimation();

        // Created on the UI thread in onCreate, so the handler posts to the main looper and the
        // request starts after the animation has played for 1.5 seconds.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                sendVersionRequest();
            }
        }, 1500);
    }

    /**
     * Sets updateAvailable and both popup texts only when the server's INSTALLER version is above
     * the installed versionName.
     */
    private void parseVersionInfo(JSONObject pVerInfo)
    {
        try {
            // Each COMMON entry needs FUNCNAME and VER; a missing key throws into the outer catch
            // and leaves updateAvailable unchanged.
            JSONArray arrInfo = pVerInfo.getJSONArray("COMMON");

            String version = "";
            String funcName = "";
            // When several entries are INSTALLER the last one wins, and when none is, version
            // stays empty.
            for(int i = 0; i < arrInfo.length(); i++)
            {
                JSONObject obj = arrInfo.getJSONObject(i);

                funcName = obj.getString("FUNCNAME");
                if(funcName.equals("INSTALLER"))
                    version = obj.getString("VER");
            }

            String currentVersion = "";
            try {
                currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (Exception e) {
                Logger.getInstance().log(this.getClass().getSimpleName(), "Package info unavailable  " + e);
                return;
            }

            // An empty server version never counts as newer: "" against "1.2.0" compares "" with
            // "1", which is not numeric on both sides, and "".compareTo("1") is negative.
            if(compareVersions(version, currentVersion) > 0)
            {
                currentVersionText = getResources().getString(R.string.string_cur_version, currentVersion);
                newVersionText = getResources().getString(R.string.string_new_version, version);

                updateAvailable = true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // Compares dotted versions part by part, numeric parts as numbers: 1.0.10 is above 1.0.9.
    private static int compareVersions(String a, String b)
    {
        // The dot is escaped because split takes a regular expression.
        String[] x = a.split("\\."), y = b.split("\\.");
        for(int i = 0; i < Math.max(x.length, y.length); i++)
        {
            // A missing part compares as empty, so 1.2 against 1.2.0 compares "" with "0" and
            // gives a negative result, making 1.2 the lower version.
            String p = i < x.length ? x[i] : "", q = i < y.length ? y[i] : "";
            // Two numeric parts compare as longs, and anything else falls back to string order:
            // "3a" against "10" gives '3' minus '1', which is 2. A numeric part too long for a
            // long throws NumberFormatException, which the catch in parseVersionInfo absorbs.
            int d = p.matches("\\d+") && q.matches("\\d+") ? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareTo(q);
            if(d != 0)
                return d;
        }
        return 0;
    }

    private void sendVersionRequest()
    {
        String apkVersion = "";
        try {
            apkVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            Logger.getInstance().log(this.getClass().getSimpleName(), "Package info unavailable  " + e);
        }

        JSONObject request = ReportBuilder.build("", "",
                "", apkVersion, -1);
        startVersionCheck(request.toString());
    }

    private void startVersionCheck(String pRequest)
    {
        String versionCheckUrl = new UpdateChecker(this).getPolicy();

        // Cancels any earlier request so that only the newest one can deliver a callback.
        if(versionRequest != null)
            versionRequest.cancel();
        versionRequest = new UpdateCheckTask(versionCheckUrl, this);

        versionRequest.setRequestJson(pRequest);
        versionRequest.setListener(this);

        // The request is executed only when the request string is not empty.
        if(!pRequest.equalsIgnoreCase(""))
            versionRequest.execute();
    }

    @Override
    public void onServerResponse(String pResponse)
    {
        try
        {
            // Any other MSG, or a parse failure, goes on to HomeScreen as if no update was found.
            JSONObject jStringData = new JSONObject(pResponse);
            // Only an R2 response carries the version info
            if(jStringData.getString("MSG").equalsIgnoreCase("R2"))
            {
                // Afterwards updateAvailable is false both when no newer version exists and when
                // parsing failed inside the call.
                parseVersionInfo(jStringData);
                if(updateAvailable)
                {
                    showUpdatePopup();
                }
                else
                {
                    onNoUpdate(pResponse);
                }
            }
            else
            {
                onNoUpdate(pResponse);
            }
        }
        catch (Exception e)
        {
            Logger.getInstance().log(this.getClass().getSimpleName(), "Parsing R2 data from server failed! " + e);
            updateAvailable = false;
            onNoUpdate(pResponse);
        }
    }

    @Override
    public void onNoUpdate(String pResponse)
    {
        // With CLEAR_TOP, an existing HomeScreen in the task has the activities above it closed;
        // finish then removes the splash so that back from HomeScreen does not return to it.
        Intent mainScreen = new Intent(SplashScreen.this, HomeScreen.class);
        mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainScreen);
        finish();
    }

    private void showUpdatePopup()
    {
        // Not cancelable, so the only ways out are the later and update buttons.
        updatePopup = new UpdatePopup(SplashScreen.this);
        updatePopup.setCancelable(false);
        updatePopup.show();

        // The width is set after show(), once the dialog's onCreate has run, and equals the screen
        // width minus 24 dp on each side; if dpToPx(24) returned 72, a 1080 px screen would give
        // 936.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float width = metrics.widthPixels;
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(updatePopup.getWindow().getAttributes());
        lp.width = (int) ((width) - (ReportBuilder.dpToPx(24) * 2));
        updatePopup.getWindow().setAttributes(lp);
    }

    /**
     * An inner class rather than a static one, so it can read the outer activity's version-text
     * fields and call onNoUpdate.
     */
    public class UpdatePopup extends Dialog {
        public UpdatePopup(Context context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.update_available_popup);

            TextView currentVer = findViewById(R.id.splash_popup_update_current_version);
            TextView newVer = findViewById(R.id.splash_popup_update_new_version);

            currentVer.setText(currentVersionText);
            newVer.setText(newVersionText);

            findViewById(R.id.splash_popup_later).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // null is passed because onNoUpdate never reads its argument.
                    onNoUpdate(null);
                }
            });

            findViewById(R.id.splash_popup_update).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String playStorePackageUrl = getPackageName();

                    try {
                        // getPackageInfo throws when the Play Store app is not installed, so the
                        // catch switches to the web URL.
                        getPackageManager().getPackageInfo("com.android.vending", 0);
                        playStorePackageUrl = "market://details?id=" + playStorePackageUrl;
                    } catch (Exception e) {
                        playStorePackageUrl = "https://play.google.com/store/apps/details?id=" + playStorePackageUrl;
                    }

                    Intent openStore = new Intent(Intent.ACTION_VIEW, Uri.parse(playStorePackageUrl));
                    // The popup is not dismissed, so it is still showing when the user returns
                    // from the store.
                    openStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    startActivity(openStore);
                }
            });
        }
    }
}
