/*
 * Sends a finished game's score to a remote score service in one of two ways. sendScoreRequest
 * builds form parameters and posts them through HttpRequester, returning the response or null.
 * postScoreInBackground builds a query string and hands the request to Random.fetch inside a
 * Runnable posted to the given Handler. Both methods set the shared failed flag when an exception
 * occurs.
 */
package com.alleto.boomballons;

import android.content.Context;
import android.os.Handler;

import app.util.HttpRequester;
import app.util.Random;

import java.util.HashMap;

public class ScoreSubmitter {
   /**
    * Set by either send path on an exception and never cleared here.
    */
   protected boolean failed;

   public ScoreSubmitter() {
      this.failed = false;
   }

   /**
    * Returns the installed package's version code as text, or "0" if the lookup throws.
    */
   protected static String getVersionCode(Context context) {
      String versionCode = "0";

      try {
         versionCode = "" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
      } catch (Exception e) {
      }

      return versionCode;
   }

   /**
    * Any exception returns null and sets failed, which nothing here resets.
    */
   public String sendScoreRequest(String name, long seed, long gameTimeMs, int score, String version, int type, Context context) {
      String result = null;

      try {
         // seed, gameTimeMs and score are sent as the random, timestamp and punkty parameters, and
         // type as typ.
         HashMap<String, String> params = new HashMap();
         params.put("key", "YOUR_API_KEY");
         params.put("random", "" + seed);
         params.put("timestamp", "" + gameTimeMs);
         params.put("punkty", "" + score);
         params.put("version", version);
         params.put("shop", LicenseUtil.getStoreName());
         params.put("typ", "" + type);
         params.put("lang", "" + context.getString(R.string.lang));
         params.put("verCode", "" + getVersionCode(context));
         params.put("name", name);
         HttpRequester request = new HttpRequester("https://scores.example/games/boom/boom.php", params);
         result = request.executePost();
      } catch (Exception e) {
         this.failed = true;
      }

      return result;
   }

   public void postScoreInBackground(
      final String name,
      final long seed,
      final long gameTimeMs,
      final String version,
      final String code,
      final int type,
      Handler handler,
      final Context context
   ) {
      // Nothing is sent unless both code and handler are non-null. code goes out as kod.
      if (code != null) {
         if (handler != null) {
            // handler.post runs the Runnable on the Handler's thread, so this method returns
            // before the request is made.
            handler.post(new Runnable() {
               @Override
               public void run() {
                  try {
                     String url = "https://scores.example/games/boom/boom.php?kod=" + code;
                     url = url + "&random=" + seed;
                     url = url + "&timestamp=" + gameTimeMs;
                     url = url + "&version=" + version;
                     // Only name is URL-encoded, as UTF-8; the other values are appended as they
                     // are.
                     url = url + "&name=" + java.net.URLEncoder.encode(name, "UTF-8");
                     url = url + "&shop=" + LicenseUtil.getStoreName();
                     url = url + "&typ=" + type;
                     url = url + "&verCode=" + ScoreSubmitter.getVersionCode(context);
                     url = url + "&lang=" + context.getString(R.string.lang);
                     // fb reports whether LicenseUtil.unlockedFlag is set.
                     if (LicenseUtil.unlockedFlag) {
                        url = url + "&fb=on";
                     } else {
                        url = url + "&fb=off";
                     }

                     Random.fetch(context, url);
                  } catch (Exception e) {
                     // Exceptions are caught inside the Runnable, so the caller never sees them;
                     // only failed and the printed exception record them.
                     ScoreSubmitter.this.failed = true;
                     System.out.println(e);
                  }
               }
            });
         }
      }
   }
}
