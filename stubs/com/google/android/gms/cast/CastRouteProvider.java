// Stand-in for the cast device discovery of Google Play services (which can't be had here): a media
// route provider that, while the app asks to discover cast routes, publishes one route for each cast
// device a test has added, with the cast categories asked for and the device in the route's extras
// (CastDevice.getFromBundle reads it back). No device exists unless a test adds one.
package com.google.android.gms.cast;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import java.util.ArrayList;
import java.util.List;

public final class CastRouteProvider extends MediaRouteProvider {
    private static final String CATEGORY = "com.google.android.gms.cast.CATEGORY_CAST";
    private static CastRouteProvider instance;
    private final List<String> devices = new ArrayList<>();
    private final List<String> categories = new ArrayList<>();

    private CastRouteProvider(Context context) {
        super(context);
    }

    /** A cast device comes on the network (a test's call, on the main thread). */
    public static void addDevice(Context context, String name) {
        if (instance == null) {
            instance = new CastRouteProvider(context.getApplicationContext());
            MediaRouter.getInstance(context).addProvider(instance);
        }
        instance.devices.add(name);
        instance.publish();
    }

    @Override
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
        categories.clear();
        if (request != null) {
            for (String category : request.getSelector().getControlCategories()) {
                if (category.startsWith(CATEGORY)) categories.add(category);
            }
        }
        publish();
    }

    private void publish() {
        MediaRouteProviderDescriptor.Builder routes = new MediaRouteProviderDescriptor.Builder();
        for (String name : categories.isEmpty() ? new ArrayList<String>() : devices) {
            IntentFilter filter = new IntentFilter();
            for (String category : categories) filter.addCategory(category);
            Bundle extras = new Bundle();
            extras.putString("name", name);
            routes.addRoute(new MediaRouteDescriptor.Builder(name, name).addControlFilter(filter)
                    .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE).setExtras(extras).build());
        }
        setDescriptor(routes.build());
    }

    @Override
    public RouteController onCreateRouteController(String routeId) {
        return devices.contains(routeId) ? new RouteController() { } : null;
    }
}
