/*
 * Runs the Cocos2d-x JavaScript game activity and carries out the requests the game sends through
 * showDialog. A title of "command" picks actions by matching substrings in the message, and
 * "twitter", "facebook" and "weibo" all open the same plain-text share chooser. The banner
 * WebView, its layout, the progress dialog and the two banner flags are static and shared by every
 * call. showAd and hideAd post their view work to the UI thread but set adVisible at once on the
 * calling thread, and the page callbacks read both flags to decide whether a loaded banner is
 * shown.
 */
package com.privero.world.en;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLocalStorage;

public class World extends Cocos2dxActivity {
  static {
    // The static initializer runs when the class loads, so the native library is in place before
    // any activity code runs.
    System.loadLibrary("cocos2djs");
  }
  public final static int WC = LayoutParams.WRAP_CONTENT;
  public final static int FP = LayoutParams.FILL_PARENT;
  public final static String BANNER_URL = "https://deteruyo.appspot.com/ad/" + "banner_android";
  public final static String INFO_URL = "http://developer.example/world/" + "info_android";
  
  /**
   * Set in onCreate; the spinner, banner and pause methods reach the activity through it, so they
   * need onCreate to have run first.
   */
  private static World me = null;
  private static RelativeLayout   relativeLayout = null;        // 広告ビューを貼り付けるレイアウト。
  private static ProgressDialog dialog = null;
  private static WebView adView = null;                         // 広告ビュー。
  private static boolean adVisible = false;                     // 広告ビューの表示状態。
  private static boolean adViewError = false;                   // 広告ビューのレンダリングに失敗したか否か。
  
  @Override
  protected void onCreate(Bundle savedInstanceState){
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
    if (adView != null) {
      adView.destroy();
      adView = null;
      // The layout is dropped together with the view, so the next showAd builds both again and
      // attaches them to the new activity.
      relativeLayout = null;
    }
    if (dialog != null) {
      dialog.dismiss();
      dialog = null;
    }
  }
  
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      // Records the back press in Cocos2dx local storage for the script side to read; the event
      // still goes to super, so default handling goes on.
      Cocos2dxLocalStorage.setItem("backPressed", "pressed");
    }
    return super.dispatchKeyEvent(event);
  }
  
  @Override
  public void showDialog (final String pTitle, final String pMessage) {
    // pTitle must not be null. The checks are independent, so one message can start several
    // actions; "showAdIcon" contains "showAd", so it calls both showAd and showAdIcon.
    if (pTitle.equals("command")) {
      Log.i(pTitle, pMessage);
      if (pMessage.indexOf("wiki") >= 0) {
        showWikipedia(pMessage);
      }
      if (pMessage.indexOf("info") >= 0) {
        showInfo(pMessage);
      }
      if (pMessage.indexOf("showAd") >= 0) {
        showAd();
      }
      if (pMessage.indexOf("hideAd") >= 0) {
        hideAd();
      }
      if (pMessage.indexOf("showAdIcon") >= 0) {
        showAdIcon();
      }
      if (pMessage.indexOf("hideAdIcon") >= 0) {
        hideAdIcon();
      }
      if (pMessage.indexOf("showSpinner") >= 0) {
        showSpinner();
      }
      if (pMessage.indexOf("hideSpinner") >= 0) {
        hideSpinner();
      }
      if (pMessage.indexOf("target") >= 0) {
        setTarget(pMessage);
      }
      if (pMessage.indexOf("rateThisApp") >= 0) {
        rateThisApp();
      } 
      if (pMessage.indexOf("pauseApp") >= 0) {
        pauseApp();
      } 
    }
    if (pTitle.equals("twitter")) {
      shareWithTwitter(pMessage);
    }
    if (pTitle.equals("facebook")) {
      shareWithFacebook(pMessage);
    }
    if (pTitle.equals("weibo")) {
      shareWithWeibo(pMessage);
    }
  }
  
  void showWikipedia (String message) {
    Log.i (message, "showWikipedia");
    // Expects "prefix@uri", and only the text after the first "@" is opened; for "wiki@X" it opens
    // "X". Without an "@" nothing happens.
    String[] array = message.split("@");
    if (array.length >= 2) {
      Uri wikiUri = Uri.parse(array[1]);
      Intent intent = new Intent(Intent.ACTION_VIEW, wikiUri);
      startActivity(intent);
    }
  }
  
  void showInfo (String message) {
    Log.i (message, "showInfo");
    // The message is only logged; the page opened is always INFO_URL.
    Uri infoUri = Uri.parse(INFO_URL);
    Intent intent = new Intent(Intent.ACTION_VIEW, infoUri);
    startActivity(intent);
  }
  
  void showSpinner () {
    Log.d(me.getPackageName(), "showSpinner");
    me.runOnUiThread(new Runnable() {
      public void run() {
        // The null check keeps a single dialog when showSpinner is called again before
        // hideSpinner.
        if (dialog == null) {
          dialog = ProgressDialog.show(me, "", "Loading...");
        }
      }
    } );
  }
  
  void hideSpinner () {
    Log.d(me.getPackageName(), "hideSpinner");
    me.runOnUiThread(new Runnable() {
      public void run() {
        if (dialog != null) {
          dialog.dismiss();
          dialog = null;
        }
      }
    });
  }

  void setTarget (String message) {
  }
  
  void showAd () {
    me.runOnUiThread(new Runnable() {
      public void run() {
        // 端末の解像度を取得。
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager)me.getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics) ;
        // The view and its layout are created and attached once for each activity (onDestroy
        // releases them). Later calls only reload the banner.
        if (adView == null) {
          adView = new WebView (me);
          adView.setBackgroundColor(Color.TRANSPARENT);
          adView.setVerticalScrollBarEnabled(false);
          adView.setHorizontalScrollBarEnabled(false);
          adView.setPadding(0, 0, 0, 0);
          // Scale is in percent so that a page 320 units wide fills the screen; a width of 1080 px
          // gives 108000 / 320.0 = 337.5, rounded up to 338.
          adView.setInitialScale((int)Math.ceil(metrics.widthPixels * 100 / 320.0)); // initialScale 最小表示幅;
          adView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
              // URLがデテルヨの場合は広告ビュー内で読み込む。
              if (url.startsWith("https://deteruyo.appspot.com/")) {
                // Returning false lets the WebView load the page itself.
                return false;
              }
              if (url.startsWith("http://deteruyo.appspot.com/")) {
                view.loadUrl("https://" + url.substring("http://".length()));
                return true;
              }
              // それ以外の場合は外部ブラウザを起動させる。
              me.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
              return true;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
              // The banner appears only if the current load had no error and hideAd has not run
              // since showAd.
              if (!adViewError) {
                if (adVisible) {
                  adView.setVisibility(View.VISIBLE);
                }
              }
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
              Log.d(me.getPackageName(), "[adview received error..]");
              // The flag stays set until the next showAd clears it, so a page that finishes after
              // an error stays hidden.
              adViewError = true;
              adView.setVisibility(View.INVISIBLE);
            }
          });
          // 各種設定を追加。
          WebSettings adSettings = adView.getSettings();
          adSettings.setSupportZoom(false);
          adSettings.setBuiltInZoomControls(false);
          adSettings.setUseWideViewPort(true);
          adSettings.setLoadWithOverviewMode(true);
          adSettings.setJavaScriptEnabled(true);
          // Keeps the 320:50 banner ratio at full width; 1080 px gives 50 × 1080 / 320 = 168.75,
          // truncated to 168.
          int adHeight = (int)(50.0F * metrics.widthPixels / 320.0F); // スケーリングに従う。
          RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(WC, adHeight);
          adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
          // 広告ビューをUIに貼り付けるためのレイアウトを作成。
          relativeLayout = new RelativeLayout (me);
          relativeLayout.addView(adView, adParams);
          // アクティビティへレイアウトを追加。
          RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(FP, FP);
          // The full-size layout is added over the existing content, and the banner sits at its
          // bottom.
          me.addContentView(relativeLayout, rl);
        }
        if (adView != null) {
          Log.d(me.getPackageName(), "[adview load url!!]");
          // Cleared before each load so that an error from the previous load does not hide this
          // one.
          adViewError = false;
          adView.loadUrl(BANNER_URL);
        }
      }
    } );
    // Set before the posted runnable runs, so onPageFinished for this load already sees it as
    // true.
    adVisible = true;
  }
  
  void hideAd () {
    me.runOnUiThread(new Runnable() {
      public void run() {
        if (adView != null) {
            adView.setVisibility(View.INVISIBLE);
        }
      }
    } );
    // Cleared at once, so a page that finishes later will not make the banner visible again.
    adVisible = false;
  }
  
  void showAdIcon () {
  }
  
  void hideAdIcon () {
  }
  
  void rateThisApp () {
    // A market: URI for this package opens the app's store listing in whichever app handles that
    // scheme.
    Uri marketUri = Uri.parse("market://details?id=" + getPackageName());
    Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
    startActivity(intent);
  }
  
  void pauseApp () {
    Log.d("pause","pause");
    me.runOnUiThread(new Runnable() {
      public void run() {
        // Starting the home screen sends the app to the background without finishing the activity.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        me.startActivity(intent);
      }
    } );
  }
  
  void shareWithTwitter (String message) {
    share(message);
  }
  void shareWithFacebook (String message) {
    share(message);
  }
  void shareWithWeibo (String message) {
    share(message);
  }
  void share (String message) {
    Intent intent = new Intent(Intent.ACTION_SEND); 
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, message);
    // All three share methods end here, so the service named in the title does not choose the app;
    // the user picks any app that accepts text/plain.
    startActivity(Intent.createChooser(intent, "Share scores on..."));
  }
}
