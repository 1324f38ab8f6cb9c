/*
 * Runs when a notification is clicked, acts on the click intent's extras, then closes itself from
 * onCreate without showing any UI. The intent goes to Manager first. A button click, marked by
 * both the id and button-index extras, schedules hiding that notification on the main thread. An
 * open-url extra starts a browser view and ends the handling there; otherwise the app's own
 * launcher activity is started. Any throwable is printed and logged, so finish still runs.
 */
package com.meldelix.messaging;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class NotificationTrampolineActivity extends Activity {
    private static final String LOG_TAG = "ZdkNotif_Trampoline";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.i(LOG_TAG, "TrampolineActivity oncreate");
        
        onHandleIntent(getIntent());
        
        Log.i(LOG_TAG, "Done launching the launcher application");
        Log.i(LOG_TAG, "Finishing the Trampoline activity");
        
        // Finishing here, after a hide may have been posted, means the posted hide runs later on
        // the main looper, after this activity has already closed.
        finish();
    }
   
    /**
     * Handles a notification click: hides the notification for button clicks,
     * opens the attached URL if present, otherwise relaunches the app.
     */
    private void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		try {	
			Log.d(LOG_TAG, "Processing PN click intent");
			final Context context = getApplicationContext();
			Manager.setIntent(intent);
			
			if(intent.hasExtra("meldelix.messaging.notifications.__id") &&
					intent.hasExtra("meldelix.messaging.notifications.__button_index")) {
				final int id = intent.getIntExtra("meldelix.messaging.notifications.__id", 0);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
				    	Manager.hideNotification(context, id);
				    }
				});
			}
		    
	    	if(intent.getExtras() != null && intent.getExtras().containsKey("meldelix.messaging.notifications.__open_url")) {
	    		try {
	    			String url = intent.getExtras().getString("meldelix.messaging.notifications.__open_url");
	    			if(!url.startsWith("http://") && !url.startsWith("https://")){
	    	            url = "http://" + url;
	    	        }
	    			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    			browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(browserIntent);
					// Returning skips the app launch; if the browser start throws, the inner catch
					// falls through to launching the app instead.
					return;
	    		} catch (Throwable e) {
					e.printStackTrace();
				}
	    	}
		    
	        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |	Intent.FLAG_ACTIVITY_NEW_TASK);
	        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	        startActivity(launchIntent);
		} catch (Throwable e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "Exception in handling PN intent" + e.getMessage());
		}
    }

}
