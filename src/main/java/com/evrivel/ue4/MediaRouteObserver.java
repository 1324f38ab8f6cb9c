package com.evrivel.ue4;

import android.app.Activity;

import media.MediaRouteManager;
import media.RouteSelector;

class MediaRouteObserver extends MediaRouteManager.RouteCallback {
	private MediaRouteManager router = null;
	private RouteSelector selector = null;
	private boolean isSelectedRouteDefault = false;
	public MediaRouteObserver(Activity activity) {	
		router = MediaRouteManager.getInstance(activity);
		selector = new RouteSelector.Builder().addCategory("android.media.intent.category.LIVE_AUDIO").build();
		// Seeds the flag from the current route so queries made before any selection callback
		// still get an answer.
		isSelectedRouteDefault = router.getSelectedRoute().isDefault();
		
		GameActivity.Log.debug("MediaRouteObserver: Registering MediaRouter callback");
		router.addCallback(selector, this, 4);
	}
	public boolean isDefaultAudioRouteActive() {
		return isSelectedRouteDefault;
	}

	@Override
	public void onRouteSelected(MediaRouteManager router, MediaRouteManager.RouteInfo route) {
		GameActivity.Log.debug("MediaRouteObserver: onRouteSelected - " + route + ", isDefault: " + route.isDefault());
		
		// Updated before notifying native code, so isDefaultAudioRouteActive already reflects this
		// route during that call.
		isSelectedRouteDefault = route.isDefault();
		mediaRouteChanged(route.isDefault());
	}
	private static native void mediaRouteChanged(boolean isDefault);	
}
