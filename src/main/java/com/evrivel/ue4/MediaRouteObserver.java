/*
 * Tracks whether the selected media route is the device default, seeding the flag in the
 * constructor and updating it on each route selection, which is also forwarded to native code.
 */
package com.evrivel.ue4;

import android.app.Activity;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

class MediaRouteObserver extends MediaRouter.Callback {
	private MediaRouter router = null;
	private MediaRouteSelector selector = null;
	/**
	 * Read by isDefaultAudioRouteActive; stays false only until the constructor reads the selected
	 * route.
	 */
	private boolean isSelectedRouteDefault = false;
	public MediaRouteObserver(Activity activity) {	
		router = MediaRouter.getInstance(activity);
		selector = new MediaRouteSelector.Builder().addControlCategory("android.media.intent.category.LIVE_AUDIO").build();
		isSelectedRouteDefault = router.getSelectedRoute().isDefault();
		
		GameActivity.Log.debug("MediaRouteObserver: Registering MediaRouter callback");
		// Requesting discovery makes the router actively scan for routes matching the live-audio
		// selector.
		router.addCallback(selector, this, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
	}
	public boolean isDefaultAudioRouteActive() {
		return isSelectedRouteDefault;
	}

	@Override
	public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
		GameActivity.Log.debug("MediaRouteObserver: onRouteSelected - " + route + ", isDefault: " + route.isDefault());
		
		isSelectedRouteDefault = route.isDefault();
		mediaRouteChanged(route.isDefault());
	}
	private static native void mediaRouteChanged(boolean isDefault);	
}
