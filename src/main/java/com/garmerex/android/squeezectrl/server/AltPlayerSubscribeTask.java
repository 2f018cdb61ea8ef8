/*
 * Subscribes the owner's connection to status updates for a list of other players, one subscribe
 * request per player, all sent in one client.batch(...) call. It reads the owner's current Bayeux
 * client under the owner's lock and does nothing when there is none. Each request names the
 * response channel /<clientId>/slim/altplayerstatus/<player>, so SqueezeCmd's response listener
 * passes the replies to OTHER_PLAYER_STATUS listeners. Any exception is logged and then reported.
 */
package com.garmerex.android.squeezectrl.server;

import android.util.Log;

import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.client.BayeuxClient;

public final class AltPlayerSubscribeTask implements Runnable {
	final SqueezeCmd owner;
	final String[] playerIds;
	final Object status;
	final int showMode;
	final SqueezeCmd.ResponseCallback callback;

	public AltPlayerSubscribeTask( SqueezeCmd owner, String[] playerIds, Object status ) {
		this.owner = owner;
		this.playerIds = playerIds;
		this.status = status;
		this.showMode = 1;
		this.callback = null;
	}

	@Override
	public void run() {
		try {
			final BayeuxClient client;
			// The client is read under the same lock that resetState uses to null it, so the batch
			// runs on one fixed client even if the connection is torn down meanwhile.
			synchronized( owner ) {
				if( owner.cometClient == null ) {
					return;
				}
				client = owner.cometClient;
			}
			client.batch( new Runnable() {
				@Override
				public void run() {
					for (String player : playerIds) {
						ClientSessionChannel subscribeChannel = client.getChannel( "/slim/subscribe" );
						subscribeChannel.publish( SqueezeCmd.buildRequestMap( "/" + owner.clientId + "/slim/altplayerstatus/" + player,
										player, "status", status, showMode, "menu:menu", "useContextMenu:1", "subscribe:30" ) );
					}
				}
			});
		} catch( Exception ex ) {
			Log.e("subscribePlayerStatus", "subscribe player error: ", ex);
			// With no callback, the error reaches the owner's ERROR_MSG listeners with the kind
			// "generic".
			if( callback != null ) {
				callback.onFailure("subscribe player error: " + ex.toString(),  ex);
			} else {
				String errMsg = "subscribe player error: " + ex.toString();
				Log.e( SqueezeCmd.TAG, "General Error: " + owner.host + " " + errMsg );
				owner.notifyListeners(SqueezeCmd.ERROR_MSG, "generic", errMsg==null?"":errMsg );
			}
		}
	}
}
