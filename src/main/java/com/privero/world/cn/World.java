/*
 * Same command bridge as the other World activity: the script side calls showDialog with a
 * "command" title or a sharing network's name, and the matching handlers open links, toggle a
 * spinner or banner, rate the app, or go to the home screen. The banner has no error tracking. It
 * loads its page once, when it is created, and later show and hide commands only change its
 * visibility. It also hands every navigation inside the banner to an outside viewer. The activity,
 * banner and spinner are kept in static fields, so onCreate must set the activity before any
 * command is handled.
 */
package com.privero.world.cn;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLocalStorage;

public class World extends Cocos2dxActivity{
    static {
        System.loadLibrary("cocos2djs");
    }
    /**
     * Set in onCreate and used by every posted runnable, so commands that arrive before onCreate
     * would find it null.
     */
    private static World me = null;
    public static final int FP = RelativeLayout.LayoutParams.FILL_PARENT;
    public static final int WC = RelativeLayout.LayoutParams.WRAP_CONTENT;
    public static final String BANNER_URL = "http://banner.example/ad/banner_android";
    public static final String INFO_URL = "http://info.example/world/info_android";
    private static RelativeLayout relativeLayout = null;
    private static WebView adView = null;
    private static ProgressDialog dialog = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        me = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the static banner and spinner, which would otherwise outlive this activity; a
        // later showAd then rebuilds the overlay.
        if(adView != null) {
            adView.destroy();
            adView = null;
            relativeLayout = null;
        }
        if (null != dialog) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(event.getAction() == KeyEvent.ACTION_UP) {
            int keyCode = event.getKeyCode();
            if( keyCode == KeyEvent.KEYCODE_BACK) {
                // The flag is written on key release only, and super still handles the event.
                Cocos2dxLocalStorage.setItem("backPressed", "pressed");
            }
        }
        return super.dispatchKeyEvent (event);
    }
    
    @Override 
    public void showDialog(final String pTitle, final String pMessage) {
        // Each keyword is tested on its own, so messages such as "showAdIcon" or "hideAdIcon" also
        // match "showAd" or "hideAd" and trigger those too.
        if(pTitle.equals("command")) {
            Log.i(pTitle, pMessage);
            if(pMessage.indexOf("wiki") >= 0) { showWikipedia(pMessage); }
            if(pMessage.indexOf("info") >= 0) { showInfo(pMessage); }
            if(pMessage.indexOf("showAd") >= 0) { showAd(); }
            if(pMessage.indexOf("hideAd") >= 0) { hideAd(); }
            if(pMessage.indexOf("showAdIcon") >= 0) { showAdIcon(); }
            if(pMessage.indexOf("hideAdIcon") >= 0) { hideAdIcon(); }
            if(pMessage.indexOf("showSpinner") >= 0) { showSpinner(); }
            if(pMessage.indexOf("hideSpinner") >= 0) { hideSpinner(); }
            if(pMessage.indexOf("target") >= 0) { setTarget(pMessage); }
            if(pMessage.indexOf("rateThisApp") >= 0) { rateThisApp(); }
            if(pMessage.indexOf("pauseApp") >= 0) { pauseApp(); }
        }
        if(pTitle.equals("twitter")) {
            shareWithTwitter(pMessage);
        }
        if(pTitle.equals("facebook")) {
            shareWithFacebook(pMessage);
        }
        if(pTitle.equals("weibo")) {
            shareWithWeibo(pMessage);
        }
    }
    void showWikipedia(String message) {
        Log.i(message, "showWikipedia");
        // For "wiki@url" the URL is a[1]; a message without "@" opens nothing.
        String[] a = message.split("@");
        if(a.length >= 2) {
            Uri uri = Uri.parse(a[1]);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
        }
    }
    void showInfo(String message) {
        Log.i(message, "showInfo");
        Uri uri = Uri.parse(INFO_URL);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(i);
    }
    void showSpinner() {
        Log.d(me.getPackageName(), "showSpinner");
        // show loading animation
        me.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null == dialog) {
                    // Guarded so at most one spinner dialog exists at a time.
                    dialog = ProgressDialog.show(me, "", "Loading...");
                }
            }
        });
    }
    void hideSpinner() {
        Log.d(me.getPackageName(), "hideSpinner");
        // hide loading animation
        me.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != dialog) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        });
    }
    void setTarget(String message) {
    }
    void showAd() {
        // show ad
        me.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DisplayMetrics dm = new DisplayMetrics();
                WindowManager wm = (WindowManager) me.getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getMetrics(dm);
                // Built once; later calls go straight to the visibility change below.
                if(adView == null) {
                    adView = new WebView(me);
                    adView.setBackgroundColor(Color.TRANSPARENT); 
                    adView.setVerticalScrollBarEnabled(false);
                    adView.setHorizontalScrollBarEnabled(false);
                    adView.setPadding(0, 0, 0, 0);
                    // The cast truncates: on a 1080-pixel-wide display 108000 / 320.0 = 337.5,
                    // which becomes 337 percent.
                    adView.setInitialScale((int)((dm.widthPixels * 100) / 320.0));
                    // The only load of the banner page, so hiding and showing again shows the same
                    // page without reloading it.
                    adView.loadUrl(BANNER_URL); 
                    adView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // すべてブラウザで処理
                            me.startActivity(new Intent(Intent.ACTION_VIEW, 
                            Uri.parse(url)));
                            // Returning true stops the WebView from loading any followed link
                            // itself; the banner page stays as it is and the link opens outside.
                            return true;
                        }
                    });                   
                    WebSettings ws = adView.getSettings();
                    ws.setSupportZoom(false);
                    ws.setBuiltInZoomControls(false);
                    ws.setUseWideViewPort(true);
                    ws.setLoadWithOverviewMode(true);
                    ws.setJavaScriptEnabled(true);
                    // Height follows the 320:50 banner ratio, so a 720-pixel-wide screen gives 112
                    // pixels.
                    int adViewHeight = (int)(50*dm.widthPixels/320.0f);
                    RelativeLayout.LayoutParams lp;
                        lp = new RelativeLayout.LayoutParams(WC, adViewHeight);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    
                    relativeLayout = new RelativeLayout(me);
                    relativeLayout.addView(adView, lp);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(FP, FP);
                    // Stacked over the existing content view, so the banner sits over the bottom
                    // of the game.
                    me.addContentView(relativeLayout, params);
                }
                if(adView != null) {
                    // The banner is made visible as soon as showAd runs, even if its page is still
                    // loading.
                    adView.setVisibility(View.VISIBLE); 
                }
            }
        });
    }
    void hideAd() {
        // hide ad
        me.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(adView != null) {
                    adView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }
    void showAdIcon() {
    }
    void hideAdIcon() {
    }
    void rateThisApp() {
        // Uses the running app's package name to open its own store page.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(i);
    }
    void pauseApp() {
        Log.d("pause", "pause");
        // pause app
        me.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                // Sends the user to the home screen; the activity stays alive in the background.
                homeIntent.addCategory(Intent.CATEGORY_HOME);
                me.startActivity(homeIntent);
            }
        });
    }
    void shareWithTwitter(String message) {
        share(message);
    }
    void shareWithFacebook(String message) {
        share(message);
    }
    void shareWithWeibo(String message) {
        share(message);
    }
    void share(String message) {
        // All three share entry points build this one plain-text intent and let the system chooser
        // pick the app.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(i, "Share scores on..."));
    }

}
