// Replacement of the short name androidx.mediarouter.a.f (a media route selector) and its builder
// f.a_2, handing on to androidx.mediarouter.media.MediaRouteSelector(.Builder).
package androidx.mediarouter.a;

import androidx.mediarouter.media.MediaRouteSelector;

public final class f {
    final MediaRouteSelector selector;

    f(MediaRouteSelector selector) {
        this.selector = selector;
    }

    public static final class a_2 {
        private final MediaRouteSelector.Builder builder = new MediaRouteSelector.Builder();

        /** addControlCategory */
        public a_2 a(String category) {
            builder.addControlCategory(category);
            return this;
        }

        /** build */
        public f a() {
            return new f(builder.build());
        }
    }
}
