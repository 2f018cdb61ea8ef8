// Replacement of the short name androidx.mediarouter.a.g (the media router), handing on to
// androidx.mediarouter.media.MediaRouter.
package androidx.mediarouter.a;

import android.content.Context;
import android.os.Bundle;

import androidx.mediarouter.media.MediaRouter;

public final class g {
    private static MediaRouter router;

    /** getInstance */
    public static MediaRouter a(Context context) {
        return router = MediaRouter.getInstance(context);
    }

    /** isRouteAvailable */
    public static boolean b(f selector) {
        return router.isRouteAvailable(selector.selector, 0);
    }

    /** updateSelectedRoute */
    public static Route a(f selector) {
        return new Route(router.updateSelectedRoute(selector.selector));
    }

    /** a route */
    public static final class Route {
        /** getExtras */
        public final Bundle q;

        Route(MediaRouter.RouteInfo route) {
            q = route.getExtras();
        }
    }
}
