package media;

import android.content.Context;
import android.media.MediaRouter;

/**
 * Stand-in for the media router library that MediaRouteObserver was written against, which no
 * registry here serves: the members it calls, handed on to the framework's android.media.MediaRouter.
 */
public class MediaRouteManager {
    private final MediaRouter mRouter;

    private MediaRouteManager(MediaRouter router) {
        mRouter = router;
    }

    public static MediaRouteManager getInstance(Context context) {
        return new MediaRouteManager((MediaRouter) context.getSystemService(Context.MEDIA_ROUTER_SERVICE));
    }

    public RouteInfo getSelectedRoute() {
        return new RouteInfo(mRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO));
    }

    public void addCallback(RouteSelector selector, final RouteCallback callback, int flags) {
        mRouter.addCallback(selector.mRouteTypes, new MediaRouter.SimpleCallback() {
            @Override
            public void onRouteSelected(MediaRouter router, int type, MediaRouter.RouteInfo info) {
                callback.onRouteSelected(MediaRouteManager.this, new RouteInfo(info));
            }
        }, flags);
    }

    public abstract static class RouteCallback {
        public void onRouteSelected(MediaRouteManager router, RouteInfo route) {
        }
    }

    public class RouteInfo {
        private final MediaRouter.RouteInfo mRoute;

        RouteInfo(MediaRouter.RouteInfo route) {
            mRoute = route;
        }

        public boolean isDefault() {
            return mRoute == mRouter.getDefaultRoute();
        }

        @Override
        public String toString() {
            return String.valueOf(mRoute.getName());
        }
    }
}
