package media;

import android.media.MediaRouter;

/**
 * Stand-in for the media router library's route selector (see MediaRouteManager): the categories
 * it is built with, as the framework's route types.
 */
public class RouteSelector {
    private static final String CATEGORY_LIVE_AUDIO = "android.media.intent.category.LIVE_AUDIO";

    final int mRouteTypes;

    private RouteSelector(int routeTypes) {
        mRouteTypes = routeTypes;
    }

    public static final class Builder {
        private int mRouteTypes;

        public Builder addCategory(String category) {
            if (CATEGORY_LIVE_AUDIO.equals(category)) {
                mRouteTypes |= MediaRouter.ROUTE_TYPE_LIVE_AUDIO;
            }
            return this;
        }

        public RouteSelector build() {
            return new RouteSelector(mRouteTypes);
        }
    }
}
