/*
 * Wraps a ServerSearchTask so callers can run server discovery as a Runnable and get results
 * through a DiscoveryListener. run blocks while the search runs, and stop cuts it short.
 */
package com.garmerex.android.squeezectrl.discovery;

import com.garmerex.android.squeezectrl.ServerInfo;

import java.net.InetAddress;
import java.util.List;

public final class ServerDiscoverer implements Runnable {

    public interface DiscoveryListener {
        void onServersFound(List<ServerInfo> servers);
        void onError(String message);
    }

    /**
     * This is read each time a callback fires, not captured, so it can be set or cleared after
     * construction; while it is null, results and errors are dropped.
     */
    public DiscoveryListener listener;
    protected final ServerSearchTask searchTask;

    protected final InetAddress[] addresses;
    protected final long timeout;

    public ServerDiscoverer(InetAddress[] addresses,int timeout) {
        this.timeout = timeout;
	    this.addresses = addresses;
        searchTask = new ServerSearchTask(this.addresses, timeout, new ServerSearchTask.ServerSearchListener() {
		    public void onServersFound(List<ServerInfo> servers) {
			    if (listener != null) {
					listener.onServersFound(servers);
			    }
		    }

            public void onError(final String message) {
                if (listener != null) {
                    listener.onError(message);
                }
            }
        });
    }

    public void stop() {
        searchTask.stop();
    }

    public void run() {
        searchTask.run();
    }
}
