/*
 * Decides when to ask the user to rate the app and shows that request as a dialog. app_launched
 * counts launches and records the first launch time in the "apprater" preferences, and returns
 * true once at least 10 launches and 4 days have passed. The caller then opens showRateDialog.
 * Both methods share the static prefs and editor, so the dialog can store "dontshowagain" only
 * after app_launched has created the editor in the same process.
 */
package com.jaldabex;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

public class AppRater {
	private final static int DAYS_UNTIL_PROMPT = 4;//Min number of days
    private final static int LAUNCHES_UNTIL_PROMPT = 10;//Min number of launches

    private static SharedPreferences prefs = null;
    private static SharedPreferences.Editor editor = null;
    
    
    public static boolean app_launched(Context mContext) {
    	prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		
        // Once the user has rated or declined, nothing more is counted and the prompt never
        // returns.
        if (prefs.getBoolean("dontshowagain", false)) { return false; }

        boolean result =false;
        editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // Zero means no launch has been recorded yet, so the current time becomes the start of the
        // waiting period.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // The wait is 4 × 24 × 60 × 60 × 1000 = 345,600,000 ms, so with a first launch at T
            // the 10th or a later launch prompts only from T + 345,600,000 on. The count keeps
            // growing past 10, so each later launch prompts until the flag is set.
            if (System.currentTimeMillis() >= date_firstLaunch + 
                    (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                result=true;
            }
        }

        // Commits on every call, even when no prompt is due, so the count and first-launch time
        // survive restarts.
        editor.commit();
        return result;
    }
    
    public static void showRateDialog(final Context mContext, final ImageView view) { 
        final Dialog dialog = new Dialog(mContext);
        dialog.setTitle(R.string.r_title);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.app_rater);
        
        Button btRate= (Button) dialog.findViewById(R.id.btRate);
        Button btRemindMe= (Button) dialog.findViewById(R.id.btRemindMe);
        Button btDontShowAgain= (Button) dialog.findViewById(R.id.btDontShowAgain);
        
        btRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
            	String appPackageName = mContext.getPackageName();
            	try {
            	    // Tries the store app's market scheme first; when no activity handles it, the
            	    // store web page opens instead.
            	    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
           	    } catch (ActivityNotFoundException anfe) {
            	    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
            	}
            	// Hides the passed view so the rating entry point goes away once the user has
            	// chosen.
            	view.setVisibility(View.INVISIBLE);
          		dialog.dismiss();
            }
        });
        
        btRemindMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Stores nothing, so the next launch prompts again.
            	dialog.dismiss();
            }
         });
        
        
        btDontShowAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if (editor != null) {
                   editor.putBoolean("dontshowagain", true);
                   editor.commit();
               }
               view.setVisibility(View.INVISIBLE);
          	   dialog.dismiss();
           }
        });
    
       dialog.show();
   } 
  
}
