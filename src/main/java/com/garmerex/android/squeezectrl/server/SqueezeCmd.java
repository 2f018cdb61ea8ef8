package com.garmerex.android.squeezectrl.server;

import android.content.Context;
import android.util.Log;

import com.garmerex.android.squeezectrl.R;
import com.garmerex.android.squeezectrl.SqueezeUtils;
import com.garmerex.android.squeezectrl.discovery.CometTransport;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.client.BayeuxClient;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.security.Realm;
import org.eclipse.jetty.client.security.SimpleRealmResolver;
import org.eclipse.jetty.http.HttpException;
import org.eclipse.jetty.http.HttpStatus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Two locks are used: the instance monitor guards cometClient, connecting and the subscribed flag,
 * and stateLock guards playerStatus.
 */
public class SqueezeCmd { 

	final static String TAG = SqueezeCmd.class.getSimpleName();
	private static boolean debug = false;
	/**
	 * Parses the timestamp field of server messages: day name, day, month name, year, time and
	 * zone, with US names.
	 */
	private static final DateFormat TIMESTAMP_FORMAT =
			new SimpleDateFormat("E, d MMM yyyy HH:mm:ss zzz", Locale.US);
	/**
	 * The index in this list is the case number in responseListener, and it matches the event
	 * constants: serverstatus is 0 (SERVER_STATUS), altplayerstatus is 8 (OTHER_PLAYER_STATUS),
	 * favorites is 9 and request is 10. Inserting an entry anywhere but the end shifts every later
	 * case.
	 */
	private static final List<String> messageTypes = Arrays.asList(
			"serverstatus", "playerstatus", "menustatus",
			"displaystatus", "connect", "position",
			"volume", "error", "altplayerstatus", "favorites", "request");

	/**
	 * onSuccess runs on commandExecutor with the reply data and the data stored by buildRequest.
	 * Returning true from onFailure marks the failure as handled: CometClient.onFailure then keeps
	 * the connection, and sendRequest then posts no ERROR_MSG.
	 */
	public static abstract class ResponseCallback {
		public abstract void onSuccess(Object data, Object callbackData);
		public abstract boolean onFailure(Object data, Object callbackData);
		public void release() {}
	}
	
	/**
	 * Receives handshake failures from handleHandshakeError as an HTTP status code and reason; a
	 * timeout arrives as 408.
	 */
	public static interface ErrorListener {
		void onError(SqueezeCmd server, int code, String message);
	}

	//when server status is received, data returned is ServerStatus
	public final static int SERVER_STATUS = 0;
	//when player status is received, data returned is PlayerStatus
	public final static int PLAYER_STATUS = 1;
	//when menu data is received, data returned is Object[]
	public final static int MENU_STATUS = 2;
	//when display status is received, data returned is DisplayMessage
	public final static int DISPLAY_MESSAGE = 3;
	//when the connection to the server changes state
	public final static int SERVER_CONNECT = 4;
	//when track position is updated, data returned is elapsed milliseconds
	public final static int POSITION_UPDATE = 5;
	//when mixer volume changes
	public final static int VOLUME_CHANGE = 6;
	//when an error occurs
	public final static int ERROR_MSG = 7;
	//when other player status is received, data returned is PlayerStatus
	public final static int OTHER_PLAYER_STATUS = 8;
	/**
	 * Posted with null data when the selected player's favorites change.
	 */
	public final static int FAVORITES_CHANGE = 9;
	/**
	 * Used only as a message type index; no listener list exists for it, and addListener rejects
	 * it.
	 */
	public final static int REQUEST_RESPONSE = 10;

	/**
	 * Builds the map published on /slim/request or /slim/subscribe; the server answers on the
	 * response channel. For example, buildRequestMap("/C/slim/serverstatus", "", "serverstatus",
	 * 0, 50) gives request = ["", ["serverstatus", 0, 50]]: params stays one nested array and is
	 * not flattened.
	 */
	static Map<String,Object> buildRequestMap( String response,
			String playerId, Object...params) {
		Map<String,Object> request = new HashMap<String, Object>();
		if( debug ) {
			Log.i(TAG, "building request: " + Arrays.deepToString( new Object[] {playerId, params}));
		}
		request.put("request", new Object[] {playerId, params});
		request.put("response", response );
		return request;
	}
	
	/**
	 * Scheduled by connect() on commandExecutor; it replaces httpClient and cometClient with new
	 * instances on each run.
	 */
	private Runnable connectTask = new Runnable() {
		@Override
		public void run() {
			try {
				httpClient = new HttpClient();
				httpClient.setConnectorType( HttpClient.CONNECTOR_SELECT_CHANNEL );
				httpClient.setMaxConnectionsPerAddress( 32768 );
				httpClient.setTimeout( connectTimeout );
				httpClient.start();
				// The realm getters return the username and password fields at the time of each
				// request, so changes to them made after connect still apply.
				if( useCredentials ) {
					Realm authProvider = new Realm() {
						@Override
						public String getPrincipal() {
							return username; 
						}
						@Override
						public String getCredentials() {
							return password;
						}
						// SimpleRealmResolver answers this realm for every request and never asks
						// for its id.
						@Override
						public String getId() {
							return null;
						}
					};
					httpClient.setRealmResolver( new SimpleRealmResolver( authProvider ) );
				} else {
					httpClient.setRealmResolver( null );
				}
				Map<String,Object> options = new HashMap<String, Object>();
				// Uses the same milliseconds as the HTTP timeout, 20000 by default.
				options.put("maxNetworkDelay", connectTimeout );
				// Only Chinese gets its country added: a zh-TW locale sends "zh_TW", while English
				// sends just "en".
				String userLang = Locale.getDefault().getLanguage();
				if( "zh".equals(userLang) ) {
					userLang += "_" + Locale.getDefault().getCountry();
				}
				String[] headers = new String[] {
					"Accept-Language", userLang,
					"User-Agent", userAgent
				};
				options.put("requestHeaders", headers);
				CometTransport transport = CometTransport.create(options, httpClient );
				cometClient = new CometClient( getBaseUrl() + "/cometd", transport );
				// The listeners are attached before the handshake so its first replies are seen;
				// resetState and both handshake-error paths detach these same four.
				cometClient.getChannel( "/meta/handshake" ).addListener( handshakeListener );
				cometClient.getChannel( "/meta/connect" ).addListener( connectListener );
				cometClient.getChannel( "/meta/disconnect" ).addListener( disconnectListener );
				cometClient.getChannel( "/meta/*" ).addListener( metaListener );

				// The handshake ext carries the player identity; connect() throws before
				// scheduling this task when mac, uuid or playerType is null.
				Map<String, Object> playerParams = new HashMap<String, Object>();
				playerParams.put("mac", macAddress);
				playerParams.put("type", playerType);
				playerParams.put("uuid", uuid);
				Map<String, Object> loginParams = new HashMap<String, Object>();
				loginParams.put("ext", playerParams);

				// handshake: apply backoff defaults, ensure a scheduler and negotiate the initial transport.
				// It throws if the negotiation yields no transport; the catch below then reports it as
				// connection_failed.
				cometClient.handshake( loginParams );
			} catch (InterruptedException ex) {
				// Clearing both fields lets a later connect() start again, because it returns
				// early while either one is set.
				synchronized(SqueezeCmd.this) {
					connecting = false;
					cometClient = null;
				}
				Log.d( "Comet Connect", "Thread interrupted", ex);
			} catch (Exception ex) {
				synchronized(SqueezeCmd.this) {
					connecting = false;
					cometClient = null;
				}
				Log.e( "Comet Connect", ex.toString());
				// "connection_failed" goes in the playerId slot of ERROR_MSG as the error kind,
				// and the exception text is appended to the message.
				notifyListeners(SqueezeCmd.ERROR_MSG, "connection_failed",
						context.getString(R.string.cannnot_connect_check_settings) + " (" + ex.toString() + ")" );
			}
		}
	};
	
	/**
	 * A one-time serverstatus request with no subscribe option; its answer arrives on
	 * /<clientId>/slim/serverstatus and is handled by case 0 of responseListener. With no client,
	 * the request is dropped and nothing is reported.
	 */
	private Runnable statusRequestTask = new Runnable() {
		@Override
		public void run() {
			try {
				Map<String,Object> request = buildRequestMap("/" + clientId +
						"/slim/serverstatus", "",
						"serverstatus", 0, 50, "prefs:jivealbumsort" );
				synchronized( SqueezeCmd.this ) {
					if( cometClient != null ) {
						cometClient.getChannel("/slim/request").publish(request);
					}
				}
			} catch (Exception e) {
				String errMsg = "Error requesting server status: " + e.toString();
				Log.e(TAG, "General Error: " + host + " " + errMsg);
				notifyListeners(ERROR_MSG, "generic", errMsg==null?"":errMsg );
			}
		}
	};

	/**
	 * One queue and one requestExecutor thread per registered listener, so each listener gets its
	 * events in order without blocking the Bayeux thread or the other listeners. An exception
	 * thrown by the listener is logged and the loop goes on.
	 */
	public final class NotifyQueue implements Runnable {
		private LinkedBlockingQueue<Object[]> queue = new LinkedBlockingQueue<Object[]>();
		private boolean stopped = false;
		public final SqueezeCmd server = SqueezeCmd.this;
		public final int type;
		/**
		 * Compared by identity in run(); cleanup puts it on the queue to wake a thread blocked in
		 * take().
		 */
		private Object[] sentinel = new Object[0];
		StateListener listener;
		private String tag;
		
		NotifyQueue( int type, StateListener listener, String tag ) {
			this.type = type;
			this.listener = listener;
			this.tag = tag;
			// A null tag becomes " NotifyQueue", and "Main" becomes "Main NotifyQueue".
			if( this.tag == null ) this.tag = "";
			this.tag += " NotifyQueue";
		}
		
		/**
		 * Sets stopped and queues the sentinel, retrying up to five times if the calling thread is
		 * interrupted.
		 */
		public final void cleanup() {
			if( debug ) Log.d(tag, "cleanup");
			stopped = true;
			int i = 0;
			while( i < 5 ) {
				try {
					queue.put(sentinel);
					break;
				} catch (InterruptedException e) {
					Thread.yield();
					i++;
				}
			}
		}
		
		/**
		 * Queues the pair (playerId, data). If the put is interrupted five times the event is
		 * dropped, and only the fifth interruption is logged (i > 3 holds only when i is 4).
		 */
		public final void enqueue( String playerId, Object data ) {
			int i = 0;
			while( i < 5 ) {
				try {
					queue.put(new Object[] {playerId, data});
					break;
				} catch (InterruptedException e) {
					if( i > 3 ) Log.d( tag, "", e);
					Thread.yield();
					i++;
				}
			}
		}

		@Override
		public void run() {
			try {
				while( !stopped ) {
					Object[] data = queue.take();
					if( data == sentinel ) break;
					try {
						listener.onEvent(type, (String)data[0], data[1], SqueezeCmd.this );
					} catch (Exception e) {
						Log.e(tag, "Exception notifying listener", e);
					}
				}
			} catch (InterruptedException e) {
				if( debug ) Log.d(tag, "run", e);
			} finally {
				// Drops any events still queued and the listener reference when the loop ends for
				// any reason.
				queue.clear();
				listener = null;
				if( debug ) Log.d( tag, "Stopping Queue" );
			}
		}
		
	}

	/**
	 * type is one of the event constants. The playerId slot carries either a player id or a kind
	 * string such as "generic", "connected" or "volume".
	 */
	public static interface StateListener {
		void onEvent( int type, String playerId, Object eventData, SqueezeCmd server );
	}
	
	/**
	 * Holds the last server timestamp and the local time it was parsed; when parsing fails, both
	 * keep their old values.
	 */
	static final class TimestampTracker {
		Date lastTimestamp = new Date();
		long lastUpdated = System.currentTimeMillis();
		
		final void updateTimestamp( String timestamp ) {
			try {
				lastTimestamp = TIMESTAMP_FORMAT.parse( timestamp );
				if( debug ) Log.i( TAG, "TimeStamp " + lastTimestamp.toString() );
				lastUpdated = System.currentTimeMillis();
			} catch (Exception ex) {
				Log.e( TAG, "Error parsing timestamp: " + timestamp , ex);
			}
		}
	}
	
	final class CometClient extends BayeuxClient {
		CometClient( String url, org.cometd.client.transport.ClientTransport primaryTransport,  org.cometd.client.transport.ClientTransport... transports ) {
			super( url, primaryTransport, transports );
		}
		
		/**
		 * When the client is disconnected, super is not called and true is returned, so no new
		 * handshake is scheduled from here.
		 */
		@Override
		protected final boolean scheduleHandshake( long count, long timeout ) {
			return isDisconnected()
					|| super.scheduleHandshake( count, timeout);
		}

		/**
		 * Three paths. A failed /meta/connect while connected posts "connection_broken". A failed
		 * /meta/connect before the connection is up counts retriesLeft down: from 2 to 1 to 0, and
		 * the third failure tears down. Any other failure sends handshake-time HTTP errors and
		 * timeouts to errorHandler, offers /slim/request failures to their callback, and otherwise
		 * tears down.
		 */
		@Override
		public final void onFailure(Throwable failure, Message[] failedMessages) {
			try {
				Log.e( "Meta Handler", "SqzCmdClient onFailure " + failure.toString() );
				// A client already replaced or torn down fails its own teardown; that concerns no
				// connection of now.
				if( this != cometClient ) {
					return;
				}
				if( failedMessages.length > 0 && "/meta/connect".equals( failedMessages[0].getChannel() ) ) {
					if( connected ) {
						Log.e( "SqzCmdClient.onFailure", "connection broke" );
						String errMsg;
						if( failure instanceof HttpException ) {
							HttpException ex = (HttpException)failure;
							// For example "401 Unauthorized".
							errMsg = ex.getStatus() + " " + ex.getReason();
						} else if (failure instanceof java.util.concurrent.TimeoutException) {
							errMsg = context.getString(R.string.connection_timeout);
						} else {
							errMsg = context.getString(R.string.connection_terminated_prematurely);
						}
						notifyListeners( ERROR_MSG, "connection_broken", errMsg );
					} else {
						Log.e( "SqzCmdClient.onFailure", "connection failure retry=" + retriesLeft );
						if( retriesLeft == 0 ) {
							if( cometClient != null ) {
								notifyListeners( ERROR_MSG, "connection_failed", "" );
								cometClient.abort();
							}
							// cometClient is nulled before resetState(true), so resetState finds
							// no client and posts SERVER_CONNECT "aborted".
							cometClient = null;
							// resetState stops no http client once cometClient is null.
							try {
								httpClient.stop();
							} catch (Exception ex) {
								Log.w(TAG, "Connect failure, http client stop exception: " + ex.toString() );
							}
							resetState( true );
						} else {
							retriesLeft--;
						}
					}
				} else {
					// The text starts as the network_error string, and the HTTP status or the
					// timeout text is appended below.
					String logMessage = context.getString(R.string.network_error);
					if( failure instanceof HttpException ) {
						HttpException ex = (HttpException)failure;
						// When cometClient.isHandshook() is false, the failure goes to errorHandler through
						// handleHandshakeError instead of to ERROR_MSG listeners.
						if( cometClient != null && !cometClient.isHandshook() ) {
							handleHandshakeError(ex.getStatus(), ex.getReason());
							return;
						}
						logMessage += " (" + ex.getStatus() + " " + ex.getReason() + ")";
					} else if ( failure instanceof TimeoutException ) {
						if( cometClient != null && !cometClient.isHandshook() ) {
							// The HTTP Request Timeout status, so errorHandler gets a timeout in
							// the same code form as other failures.
							handleHandshakeError(
									HttpStatus.REQUEST_TIMEOUT_408,
									context.getString(R.string.request_timeout) );
							return;
						} else {
							logMessage += " (" + context.getString(R.string.request_timeout) + ")";
						}
					}

					// The callback is looked up by the request's response channel and removed
					// either way. Returning true keeps the connection; false, or no callback,
					// falls through to the teardown.
					if( failedMessages.length > 0 && "/slim/request".equals(failedMessages[0].getChannel()) ) {
						Map<?, ?> msgData = failedMessages[0].getDataAsMap();
						if( msgData != null ) {
							String callbackIndex = (String) msgData.get("response");
							ResponseCallback callback = responseCallbacks.remove(callbackIndex);
							Object callbackData = responseData.remove(callbackIndex);
							if( callback != null ) {
								if( callback.onFailure(logMessage, callbackData) ) {
									return;
								}
							} 
						}
					}
					// As above, this teardown ends in SERVER_CONNECT "aborted".
					if( cometClient != null ) {
						cometClient.abort();
					}
					cometClient = null;
					try {
						httpClient.stop();
					} catch (Exception ex) {
						Log.w(TAG, "Network error, http client stop exception: " + ex.toString() );
					}
					resetState( true );
				}
			} catch (Exception ex) {
				Log.d( "Meta Handler", "onFailure Exception:", ex);
			}
		}

		/**
		 * Runs at most once per connect(): ignoreFailures is set here and cleared only by
		 * connect(), and while it is set, handshakeListener treats a failed handshake as a
		 * success. The meta listeners are detached before abort so the abort's own replies don't
		 * reach them. cometClient is nulled before resetState(true), so listeners get "aborted"
		 * before errorHandler hears the code.
		 */
		private void handleHandshakeError(int code, String status ) {
			Log.e( "SqzCmdClient.onFailure", "Handshake Error: " + code + " " + status + " ignore:" + ignoreFailures );
			if( ignoreFailures ) {
				return;
			}
			connecting = false;
			BayeuxClient client = cometClient;
			if( client != null ) {
				try {
					client.getChannel( "/meta/handshake" ).removeListener( handshakeListener );
				} catch (Exception ex) {}
				try {
					client.getChannel( "/meta/connect" ).removeListener( connectListener );
				} catch (Exception ex) {}
				try {
					client.getChannel( "/meta/disconnect" ).removeListener( disconnectListener );
				} catch (Exception ex) {}
				try {
					client.getChannel( "/meta/*" ).removeListener( metaListener );
				} catch (Exception ex) {}
			}
			ignoreFailures = true;
			if( cometClient != null ) {
				cometClient.abort();
			}
			cometClient = null;
			try {
				httpClient.stop();
			} catch (Exception ex) {
				Log.w(TAG, "Handshake Error, http client stop exception: " + ex.toString() );
			}
			resetState(true);
			connected = false;
			ErrorListener handler = errorHandler;
			if( handler != null ) {
				handler.onError(SqueezeCmd.this, code, status);
			}
		}
	}

	/**
	 * Package-private because AltPlayerSubscribeTask reads it. It is null when there is no
	 * session; worker tasks copy it under the instance lock and use that copy.
	 */
	BayeuxClient cometClient;
	private HttpClient httpClient;
	/**
	 * Set when the server's disconnect reply arrives, so the next resetState skips its own
	 * "disconnected" notice once; resetState then clears it.
	 */
	private boolean disconnecting;
	/**
	 * The one-second position ticker; each path that restarts it cancels the previous one first.
	 */
	private ScheduledFuture<?> positionFuture;
	/**
	 * Handles the answer to subscribeStatus's one-time "status" request, with the same track logic
	 * as the playerstatus case of responseListener.
	 */
	private ResponseCallback playerStatusCallback = new ResponseCallback() {
		@Override
		public void onSuccess(Object data, Object cbData) {
			if( data != null ) {
				@SuppressWarnings("unchecked")
				PlayerStatus playerData = new PlayerStatus( (Map<String, Object>)data );
				latestResults[PLAYER_STATUS] = playerData;
				long trackCount = playerData.playlistTracks;
				boolean sendUpdate = false;
				synchronized( stateLock ) {
					// itemLoop[0] is the current track; an empty playlist or an empty loop goes to
					// the else branch below.
					if( trackCount > 0 && playerData.itemLoop.length > 0 ) {
						hasPlayerState = true;
						Map<String, Object> prevStatus = playerStatus;
						Map<String, Object> prevParams = prevStatus==null?null:
								(Map)prevStatus.get("params");
						playerStatus = (Map<String, Object>)playerData.itemLoop[0];
						if( playerStatus != null && playerStatus.containsKey("params") ) {
							// A different track_id triggers fetchTrackInfo and sends no update
							// yet, because songInfoListener notifies once the details arrive. The
							// same track copies into the new map any of the listed fields it lacks
							// from the previous one.
							if( prevStatus == null || prevParams == null
									|| !((Map)playerStatus.get( "params" )).get("track_id").equals( prevParams.get("track_id") ) ) {
								fetchTrackInfo();
							} else {
								mergeTrackInfo( playerStatus, prevStatus );
								sendUpdate = true;
							}
						} else {
							sendUpdate = true;
						}
						// Only a track of known length that is playing starts the ticker: a time
						// of 83.4 s gives elapsedMillis 83400.
						if( playerData.duration >= 0 && playerData.mode.equals( "play" ) ) {
							elapsedMillis = Math.round(playerData.time*1000);
							if( positionFuture != null ) {
								positionFuture.cancel(true);
							}
							positionFuture = timerExecutor.scheduleAtFixedRate( positionTick, 0, 1000, TimeUnit.MILLISECONDS );
						}
					} else {
						if( positionFuture != null ) {
							positionFuture.cancel(true);
						}
						positionFuture = null;
						hasPlayerState = false;
						elapsedMillis = 0;
						playerStatus = null;
						sendUpdate = true;
					}
				}
				if( sendUpdate ) {
					notifyListeners( PLAYER_STATUS, playerId, playerData);
				}
			}
		}
		@Override
		public boolean onFailure(Object errorData, Object cbData) {
			String errMsg = "Error updating player status: " + errorData.toString();
			Log.e( TAG, "General Error: " + host + " " + errMsg );
			notifyListeners( ERROR_MSG, "generic", errMsg==null?"":errMsg );
			return true;
		}
	};

	public String playerId;
	public Map<String, Object> playerStatus;
	public String username;
	public String password;
	public short state = 0;
	public int pendingCount = 0;
	/**
	 * Runs the NotifyQueue loops at minimum priority; each loop holds its thread until its queue
	 * is cleaned up.
	 */
	private final ExecutorService requestExecutor =
			Executors.newCachedThreadPool(new ThreadNameFactory(Thread.MIN_PRIORITY));
	/**
	 * Five threads, priority 3. It runs connectTask, every send and subscription, and the response
	 * callbacks, so callbacks never run on the Bayeux thread.
	 */
	public final ScheduledExecutorService commandExecutor =
			Executors.newScheduledThreadPool( 5, new ThreadNameFactory(3) );
	/**
	 * A single thread, used only by positionTick.
	 */
	private final ScheduledExecutorService timerExecutor =
			Executors.newScheduledThreadPool(1);
	/**
	 * Adds one second per tick and stops at the track length. With a duration of 200.0 s, an
	 * elapsed time of 199000 becomes 200000, the ticker is cancelled, and 200000 is still posted.
	 * An elapsed time of 200500 becomes 201500, is clamped to 200000 and is not posted.
	 */
	private Runnable positionTick = new Runnable() {
		@Override
		public void run() {
			PlayerStatus ps = getPlayerState();
			if( ps != null && positionFuture != null ) {
				elapsedMillis += 1000;
				long duration = Math.round(ps.duration*1000);
				if( elapsedMillis >= duration ) {
					positionFuture.cancel( true );
					if( elapsedMillis > duration ) {
						elapsedMillis = duration;
						return;
					}
				}
				notifyListeners( POSITION_UPDATE, playerId, elapsedMillis);
			}
		}

	};
	
	/**
	 * Set from the first successful connect reply; it is the first segment of every response
	 * channel, as in /<clientId>/slim/....
	 */
	String clientId = null;
	/**
	 * Numbers request response channels; resetState sets it back to 0.
	 */
	private final AtomicInteger requestSeq = new AtomicInteger();
	/**
	 * Keyed by response channel. Entries are removed when the answer or a failure arrives;
	 * resetState clears them without calling the callbacks.
	 */
	private Map<String,ResponseCallback> responseCallbacks = Collections.synchronizedMap(new HashMap<String, ResponseCallback>());
	private Map<String,Object> responseData = Collections.synchronizedMap(new HashMap<String, Object>());
	/**
	 * Last value for SERVER_STATUS through DISPLAY_MESSAGE (indexes 0 to 3), replayed to new
	 * listeners by sendCurrentState.
	 */
	private Object[] latestResults = new Object[4];
	public int serverId;
	public String host = "";
	public String port = "9000";
	public boolean secure = false;
	/**
	 * One list for each event type from 0 to 9, so FAVORITES_CHANGE has one but REQUEST_RESPONSE
	 * (10) does not. Copy-on-write lets notifyListeners iterate while listeners are added or
	 * removed.
	 */
	private CopyOnWriteArrayList<NotifyQueue> listeners[] = new CopyOnWriteArrayList[] {
				new CopyOnWriteArrayList<NotifyQueue>(), new CopyOnWriteArrayList<NotifyQueue>(), 
				new CopyOnWriteArrayList<NotifyQueue>(), new CopyOnWriteArrayList<NotifyQueue>(), 
				new CopyOnWriteArrayList<NotifyQueue>(), new CopyOnWriteArrayList<NotifyQueue>(), 
				new CopyOnWriteArrayList<NotifyQueue>(), new CopyOnWriteArrayList<NotifyQueue>(),
				new CopyOnWriteArrayList<NotifyQueue>(), new CopyOnWriteArrayList<NotifyQueue>()
		};
	/**
	 * Gate for the transport commands (play, seek, playlist move); it is set only when a status
	 * reply carries a non-empty playlist.
	 */
	public boolean hasPlayerState = false;
	public final Object stateLock = new Object();
	/**
	 * Volume step used when increaseVolume or decreaseVolume gets a step of 0 or less.
	 */
	private int defaultStep = 2;
	public long elapsedMillis = 0;

	public boolean connected = false;
	private Context context;
	private boolean connecting = false;
	/**
	 * Despite its name, it holds the first successful /meta/connect reply, which is replayed to
	 * new SERVER_CONNECT listeners.
	 */
	protected Message handshakeReply = null;
	boolean subscribed = false;
	private boolean ignoreFailures = false;
	private boolean useCredentials = false;
	public String uuid = null;
	public String macAddress = null;
	public int connectTimeout = 20000;
	public String playerType = "";
	public String userAgent = "";
	public ErrorListener errorHandler = null;
	/**
	 * Allowed /meta/connect failures before the connection is up; reset to 2 on each successful
	 * connect reply and by resetState.
	 */
	private int retriesLeft = 2;
	private final TimestampTracker timestamp = new TimestampTracker();

	public SqueezeCmd( int serverId, Context ctx ) {
		this.serverId = serverId;
		context = ctx;
		// Log.setLog is static, so each construction sets the logger for all Jetty logging in the
		// process.
		org.eclipse.jetty.util.log.Log.setLog( new LogcatLogger() );
	}

	/**
	 * Never blocks the caller: it only queues the pair. Every queue of the type receives the same
	 * data object.
	 */
	void notifyListeners( int type, String playerId, Object data ) {
		if( listeners[type] != null ) {
			for (NotifyQueue listener : listeners[type]) {
				listener.enqueue(playerId, data);
			}
		}
	}
	
	/**
	 * Copies twelve named fields from infoTarget into infoSource wherever infoSource has none. For
	 * example, a source artist of null and a target artist of X makes the source artist X, while a
	 * source album of A stays A even if the target's is B.
	 */
	private static void mergeTrackInfo( Map<String, Object> infoSource,
			Map<String, Object> infoTarget ) {
		synchronized( infoSource ) {
			Object recentInfo = infoTarget.get("album");
			if( recentInfo != null && infoSource.get("album") == null ) {
				infoSource.put("album", recentInfo);
			}
			recentInfo = infoTarget.get("artist");
			if( recentInfo != null && infoSource.get("artist") == null ) {
				infoSource.put("artist", recentInfo);
			}
			recentInfo = infoTarget.get("coverid");
			if( recentInfo != null && infoSource.get("coverid") == null ) {
				infoSource.put("coverid", recentInfo);
			}
			recentInfo = infoTarget.get("artwork_url");
			if( recentInfo != null && infoSource.get("artwork_url") == null ) {
				infoSource.put("artwork_url", recentInfo);
			}
			recentInfo = infoTarget.get("duration");
			if( recentInfo != null && infoSource.get("duration") == null ) {
				infoSource.put("duration", recentInfo);
			}
			recentInfo = infoTarget.get("remote");
			if( recentInfo != null && infoSource.get("remote") == null ) {
				infoSource.put("remote", recentInfo);
			}
			recentInfo = infoTarget.get("samplesize");
			if( recentInfo != null && infoSource.get("samplesize") == null ) {
				infoSource.put("samplesize", recentInfo);
			}
			recentInfo = infoTarget.get("bitrate");
			if( recentInfo != null && infoSource.get("bitrate") == null ) {
				infoSource.put("bitrate", recentInfo);
			}
			recentInfo = infoTarget.get("samplerate");
			if( recentInfo != null && infoSource.get("samplerate") == null ) {
				infoSource.put("samplerate", recentInfo);
			}
			recentInfo = infoTarget.get("album_replay_gain");
			if( recentInfo != null && infoSource.get("album_replay_gain") == null ) {
				infoSource.put("album_replay_gain", recentInfo);
			}
			recentInfo = infoTarget.get("replay_gain");
			if( recentInfo != null && infoSource.get("replay_gain") == null ) {
				infoSource.put("replay_gain", recentInfo);
			}
			recentInfo = infoTarget.get("trackRating");
			if( recentInfo != null && infoSource.get("trackRating") == null ) {
				infoSource.put("trackRating", recentInfo);
			}
		}
	}

	/**
	 * Synchronized with the other uses of the subscribed flag. A null or blank clientId skips the
	 * unsubscribe but still clears the flag.
	 */
	private synchronized void unsubscribeResponses( BayeuxClient client, String clientId ) {
		if( subscribed ) {
			if( clientId != null && !clientId.trim().isEmpty() ) {
				ClientSessionChannel channel = client.getChannel( "/" + clientId + "/**" );
				if( channel != null ) {
					channel.unsubscribe( responseListener );
				}
			}
			subscribed = false;
		}
	}

	/**
	 * When message.isSuccessful() is true, or a handshake error was already handled, it only drops the
	 * response subscription; connectListener then subscribes again under the new clientId.
	 * Otherwise it tears down fully and posts ERROR_MSG "handshake".
	 */
	private ClientSessionChannel.MessageListener handshakeListener = new ClientSessionChannel.MessageListener() {
		@Override
		public void onMessage(ClientSessionChannel sessionChannel, Message message) {
			if( debug )	Log.i( "Meta Handler", "handshakeListener" );
			if( message.isSuccessful() || ignoreFailures ) {
				if( cometClient != null && clientId != null ) {
					unsubscribeResponses( cometClient, clientId );
				}
			} else {
				BayeuxClient client = cometClient;
				if( client != null ) {
					try {
						client.getChannel( "/meta/handshake" ).removeListener( handshakeListener );
					} catch (Exception ex) {}
					try {
						client.getChannel( "/meta/connect" ).removeListener( connectListener );
					} catch (Exception ex) {}
					try {
						client.getChannel( "/meta/disconnect" ).removeListener( disconnectListener );
					} catch (Exception ex) {}
					try {
						client.getChannel( "/meta/*" ).removeListener( metaListener );
					} catch (Exception ex) {}
				}
				if( cometClient != null ) {
					cometClient.abort();
				}
				// Nulling before resetState(true) makes it post "aborted" and skip the background
				// disconnect.
				cometClient = null;
				resetState(true);
				String logMessage = "";
				if( message.getData() != null ) {
					logMessage += message.getData().toString();
				}
				Log.e( "Meta Handler", "Handshake Error: " + logMessage );
				notifyListeners(ERROR_MSG, "handshake", logMessage );
			}
		}
	};

	/**
	 * connected follows message.isSuccessful(). Going from false to true records the reply, clientId and
	 * timestamp, and posts SERVER_CONNECT "connected". Every true reply re-subscribes responses,
	 * server status (subscribe:60) and the selected player, and resets retriesLeft.
	 */
	private ClientSessionChannel.MessageListener connectListener = new ClientSessionChannel.MessageListener() {
		@Override
		public void onMessage(ClientSessionChannel sessionChannel, Message message) {
			boolean oldConnect;
			synchronized( SqueezeCmd.this ) {
				// A reply that comes while resetState takes the client out marks no connection.
				if( cometClient == null ) {
					return;
				}
				oldConnect = connected;
				connected = message.isSuccessful();
			}
			// A reply of either kind ends the connecting phase, so connect() can run again only
			// after resetState has also cleared cometClient.
			connecting = false;
			if( debug ) Log.i( "connectListener", "connected " + connected );
			if( connected ) {
				if( !oldConnect ) {
					handshakeReply = message;
					clientId = message.getClientId();
					// The timestamp can be missing; then the tracker keeps its last value.
					Object recoveryTime = message.get("timestamp");
					if( recoveryTime != null ) {
						timestamp.updateTimestamp( recoveryTime.toString() );
					}
					if( debug ) {
						Log.i( "connectListener", "connected " + clientId );
					}
					BayeuxClient client = cometClient;
					if( client != null ) {
						client.batch( 
							new Runnable() {
								@Override
								public void run() {
									// Subscribes at most once per clientId; unsubscribeResponses
									// clears the flag when a new handshake succeeds.
									synchronized( SqueezeCmd.this ) {
										if( !subscribed ) {
											cometClient.getChannel( "/" + clientId + "/**" ).subscribe(responseListener);
										}
										subscribed = true;
									}
									ClientSessionChannel subscribeChannel = cometClient.getChannel( "/slim/subscribe" );
									subscribeChannel.publish(
											buildRequestMap( "/" + clientId + "/slim/serverstatus", "",
													"serverstatus", 0, 50, "prefs:jivealbumsort", "subscribe:60") );
								}
							}
						);
					}
					// After a reconnect, the player selected before it is subscribed again.
					if( playerId != null ) {
						subscribePlayer(playerId);
					}
					notifyListeners(SERVER_CONNECT, "connected", message.getData() );
				} else {
					BayeuxClient client = cometClient;
					if( client != null ) {
						client.batch( 
							new Runnable() {
								@Override
								public void run() {
									synchronized( SqueezeCmd.this ) {
										if( !subscribed ) {
											cometClient.getChannel( "/" + clientId + "/**" ).subscribe(responseListener);
										}
										subscribed = true;
									}
									ClientSessionChannel subscribeChannel = cometClient.getChannel( "/slim/subscribe" );
									subscribeChannel.publish(
											buildRequestMap( "/" + clientId + "/slim/serverstatus", "",
													"serverstatus", 0, 50, "prefs:jivealbumsort", "subscribe:60") );
								}
							}
						);
					}
					if( playerId != null ) {
						subscribePlayer(playerId);
					}
				}
				retriesLeft = 2;
			}
		}
	};

	/**
	 * Marks the disconnect as already reported, so the next resetState does not post
	 * "disconnected" a second time.
	 */
	private ClientSessionChannel.MessageListener disconnectListener = new ClientSessionChannel.MessageListener() {
		@Override
		public void onMessage(ClientSessionChannel sessionChannel, Message message) {
			if( debug ) Log.i( "disconnectListener", "disconnected" );
			disconnecting = true;
			notifyListeners(SERVER_CONNECT, "disconnected", message.getData() );
		}
	};

	private ClientSessionChannel.MessageListener metaListener = new ClientSessionChannel.MessageListener() {
		@Override
		public void onMessage(ClientSessionChannel sessionChannel, Message message) {
			String channel = message.getChannel();
			// Reports only channels other than handshake, connect, disconnect and the two
			// unsubscribe channels, and only when unsuccessful or /meta/unsuccessful. A failed
			// /meta/subscribe posts ERROR_MSG "generic"; a successful one posts nothing.
			if( !channel.equals("/meta/handshake") && !channel.equals("/meta/connect")
					&& !channel.equals("/meta/disconnect") && ( channel.equals( "/meta/unsuccessful")
					|| !message.isSuccessful() ) && !channel.equals("/slim/unsubscribe") && !channel.equals("/meta/unsubscribe") ) {
				Log.e( "Meta Handler", "Error: " + channel );
				String errMessage = context.getString(R.string.network_error);
				if( message.containsKey( "error" ) ) {
					errMessage += ": " + message.get("error");
				}
				if( message.getData() != null ) {
					errMessage += ": " + message.getData().toString();
				}
				// After teardown there is no client, and such errors are not posted.
				if( cometClient != null ) {
					Log.e( TAG, "General Error: " + host + " " + errMessage );
					notifyListeners(ERROR_MSG, "generic", errMessage==null?"":errMessage );
				}
			}
		}
	};

	ClientSessionChannel.MessageListener responseListener = new ClientSessionChannel.MessageListener() {
		@Override
		public void onMessage(ClientSessionChannel sessionChannel, Message message) {
			// "/C/slim/playerstatus/P" splits into ["", "C", "slim", "playerstatus", "P"]: index 3
			// is the type, and the last element is the player whenever there are more than four
			// parts.
			String[] channelPath = message.getChannel().split("/");

if( debug ) Log.i( "Response Listener", Arrays.toString(channelPath) );

			String type = channelPath[3];
			// An unknown type gives -1 and goes to the default case.
			int pathInt = messageTypes.indexOf(type);
			Object recoveryTime = message.get("timestamp");
			if( recoveryTime != null ) {
				timestamp.updateTimestamp( recoveryTime.toString() );
			}
			String player = "";
			if( channelPath.length > 4 ) {
				player = channelPath[channelPath.length-1];
			}
			switch( pathInt ) {
			case 0: {
				if( debug ) Log.i( "Response Listener",
						host + " serverstatus received id: " + message.getId() );
				@SuppressWarnings("unchecked")
				ServerStatus status = new ServerStatus( message.getDataAsMap());
				// A server reporting no players drops the selected player and its cached data.
				if( status.playerCount == 0 ) {
					clearPlayer();
				}
				notifyListeners( SERVER_STATUS, "", status);
				latestResults[SERVER_STATUS] = status;
				break;
			} case 1: {
				// Replies for a player other than the selected one are ignored, such as those
				// still arriving after a switch.
				if( !player.equals(playerId) ) {
					return;
				}
				if( debug ) Log.i( "Response Listener",
						host + " playerstatus received" );
				@SuppressWarnings("unchecked")
				PlayerStatus playerData = new PlayerStatus( message.getDataAsMap());
				Map<String, Object> prevStatus;
				boolean sendUpdate = false;
				boolean checkTrackInfo = false;
				synchronized( stateLock ) {
					prevStatus = playerStatus;
					// Cleared first so that an empty playlist leaves playerStatus null; it is
					// replaced only when the loop has a current track.
					playerStatus = null;
					latestResults[PLAYER_STATUS] = playerData;
					if( playerData.playlistTracks > 0 && playerData.itemLoop.length > 0 ) {
						hasPlayerState = true;
						Map<String, Object> prevParams = prevStatus==null?null:
							(Map<String, Object>)prevStatus.get("params");
						playerStatus = (Map<String, Object>)playerData.itemLoop[0];
						if( playerStatus != null && playerStatus.containsKey("params") ) {
							Map<String, Object> params = (Map<String, Object>)playerStatus.get("params");
							Object trackId = null;
							if( params != null ) trackId = params.get("track_id");
							Object prevTrackId = null;
							if( prevStatus != null && prevParams != null ) prevTrackId = prevParams.get("track_id");
							// A missing track_id also goes to fetchTrackInfo, which then sends
							// nothing; the update waits for a later reply.
							if( trackId == null || !trackId.equals(prevTrackId) ) {
								fetchTrackInfo();
							} else {
								mergeTrackInfo( playerStatus, prevStatus );
								sendUpdate = true;
							}
						} else {
							sendUpdate = true;
						}
						// A negative duration means the length is unknown; the position is then
						// kept at 0 and no ticker is started.
						if( playerData.duration >= 0 ) {
							elapsedMillis = Math.round(playerData.time*1000);
							checkTrackInfo = true;
						} else {
							elapsedMillis = 0;
						}
					} else {
						hasPlayerState = false;
						elapsedMillis = 0;
						sendUpdate = true;
					}
				}
				if( sendUpdate ) {
					notifyListeners( PLAYER_STATUS, playerId, playerData);
				}
				// The volume is posted with every playerstatus reply, whether or not PLAYER_STATUS
				// was.
				notifyListeners( VOLUME_CHANGE, player, playerData.mixerVolume);
				// In play mode the ticker restarts with a one-second delay. Stop and pause both
				// stop it, but only stop resets the position to 0.
				if( playerData.mode.equals("play") ) {
					if( positionFuture != null ) {
						positionFuture.cancel(true);
					}
					if( checkTrackInfo ) {
						positionFuture = timerExecutor.scheduleAtFixedRate(
								positionTick, 1000, 1000, TimeUnit.MILLISECONDS );
					}
				} else if( playerData.mode.equals("stop") || playerData.mode.equals("pause") ) {
					if( positionFuture != null ) {
						positionFuture.cancel(true);
						positionFuture = null;
					}
					if( playerData.mode.equals("stop") ) {
						elapsedMillis = 0;
					}
				}
				// Posted after every playerstatus reply, whatever the mode.
				notifyListeners( POSITION_UPDATE, player, elapsedMillis);
				break;
			} case 2: {
				if( !player.equals(playerId) ) {
					return;
				}
				if( debug ) Log.i( "Response Listener",
						host + " menustatus received" );
				// The data must be an array. One longer than three entries is accepted only when
				// its last entry equals playerId: a four-entry array ending in P2 is dropped while
				// P1 is selected.
				Object err = message.getData();
				if( !(err instanceof Object [] ) ) {
					Log.d( "Response Listener", "Invalid menustatus data" );
					return;
				}
				Object[] menuData = (Object[]) err;
				boolean accept = menuData.length <= 3;
				if( !accept ) {
					accept = menuData[menuData.length-1].equals(playerId);
				}
				if( !accept ) {
					Log.d( "Response Listener", "menustatus player mismatch" );
					return;
				}
				latestResults[MENU_STATUS] = menuData;
				notifyListeners( MENU_STATUS, playerId, menuData);
				break;
			} case 3: {
				if( !player.equals(playerId) ) {
					return;
				}
				if( debug ) Log.i( "Response Listener",
						host + " displaystatus received" );
				@SuppressWarnings("unchecked")
				Map<String, Object> status = message.getDataAsMap();
				DisplayMessage sMsg = null;
				if( status != null ) {
					sMsg = new DisplayMessage(status);
					// A display reply whose play mode is not "play" stops the ticker; the position
					// itself is kept.
					if( sMsg.display != null && !sMsg.display.playMode.equals( "play" ) ) {
						if( positionFuture != null ) {
							positionFuture.cancel(true);
						}
						positionFuture = null;
					}
				}
				latestResults[DISPLAY_MESSAGE] = sMsg;
				notifyListeners( DISPLAY_MESSAGE, playerId, sMsg);
				break;
			} case 8: {
				// Not filtered by playerId: every subscribed player's status is posted, keyed by
				// the player taken from the channel.
				if( debug ) Log.i( "Response Listener", player + " altplayerstatus received" );
				PlayerStatus playerData = new PlayerStatus( message.getDataAsMap());
				notifyListeners(OTHER_PLAYER_STATUS, player, playerData);
				break;
			} 
			case 9: {
				if( !player.equals(playerId) ) {
					return;
				}
				if( debug ) Log.i( "Response Listener", host + " favorites changed" );
				notifyListeners( FAVORITES_CHANGE, playerId, null );
				break;
			}
			case 10: {
				if( debug ) Log.i( "Response Listener", host + " request response received" );
				// The key is rebuilt as in buildRequest: "/C/slim/request/7" finds the callback
				// stored under that channel. The callback then runs on commandExecutor; a reply
				// with no callback is simply dropped.
				if( channelPath.length > 4 ) {
					if( debug ) Log.i("Response Listener", "/"+channelPath[1]+"/"+channelPath[2]+"/"+channelPath[3]+"/"+channelPath[4]);
					String callbackIndex = "/"+channelPath[1]+"/"+channelPath[2]+"/"+channelPath[3]+"/"+channelPath[4];
					final ResponseCallback callback = responseCallbacks.remove(callbackIndex);
					final Object callbackData = responseData.remove(callbackIndex);
					if( callback != null ) {
						try {
							commandExecutor.submit( new Runnable() {
								@Override
								public void run() {
									callback.onSuccess(message.getData(), callbackData);
								}
							});
						} catch( Exception ex ) {
							Log.e( "Response Listener", "Error in request callback: ", ex);
						}
						return;
					}
				}
				break;
			} default: {
				if( debug ) Log.d( "Response Listener", "Subcription response: unknown type");
			}
			}
		}
	};

	/**
	 * Rejects a null listener and REQUEST_RESPONSE. Adding the same listener object again for the
	 * same type returns its existing queue. The cached state is queued before the queue joins the
	 * list, so the replay reaches the listener before any live event; then the queue's thread is
	 * started.
	 */
	public final synchronized NotifyQueue addListener( int type, StateListener listener, String tag ) {
		if( listener == null )
			throw new IllegalArgumentException( "Listener is undefined" );
		if( type == REQUEST_RESPONSE )
			throw new IllegalArgumentException( "Illegal listener type" );
		List<NotifyQueue> listeners = this.listeners[type];
		if( listeners == null )
			throw new IllegalArgumentException( "Illegal listener type" );
		for (NotifyQueue observer : listeners) {
			if( observer.listener == listener ) {
				return observer;
			}
		}
		NotifyQueue queue = new NotifyQueue(type, listener, tag);
		sendCurrentState(type, queue);
		listeners.add(queue); 
		requestExecutor.submit( queue );
		return queue;
	}

	/**
	 * Stops the queue's thread after removing it, so no later event is queued to a dead loop.
	 */
	public final synchronized void removeListener( int type, NotifyQueue listener ) {
		if( listeners[type] != null && listener != null ) {
			listeners[type].remove(listener);
			listener.cleanup();
		}
	}

	/**
	 * Stops and removes the queues of each type from SERVER_STATUS through OTHER_PLAYER_STATUS.
	 */
	private synchronized void clearListeners() {
		for (NotifyQueue listener : listeners[SERVER_STATUS]) {
			listener.cleanup();
		}
		listeners[SERVER_STATUS].clear();
		for (NotifyQueue listener : listeners[PLAYER_STATUS]) {
			listener.cleanup();
		}
		listeners[PLAYER_STATUS].clear();
		for (NotifyQueue listener : listeners[MENU_STATUS]) {
			listener.cleanup();
		}
		listeners[MENU_STATUS].clear();
		for (NotifyQueue listener : listeners[DISPLAY_MESSAGE]) {
			listener.cleanup();
		}
		listeners[DISPLAY_MESSAGE].clear();
		for (NotifyQueue listener : listeners[SERVER_CONNECT]) {
			listener.cleanup();
		}
		listeners[SERVER_CONNECT].clear();
		for (NotifyQueue listener : listeners[POSITION_UPDATE]) {
			listener.cleanup();
		}
		listeners[POSITION_UPDATE].clear();
		for (NotifyQueue listener : listeners[VOLUME_CHANGE]) {
			listener.cleanup();
		}
		listeners[VOLUME_CHANGE].clear();
		for (NotifyQueue listener : listeners[ERROR_MSG]) {
			listener.cleanup();
		}
		listeners[ERROR_MSG].clear();
		for (NotifyQueue listener : listeners[OTHER_PLAYER_STATUS]) {
			listener.cleanup();
		}
		listeners[OTHER_PLAYER_STATUS].clear();
	}

	public final String getBaseUrl() {
        String result = (secure?"https":"http") + "://" + host +
        		(port.isEmpty()?"":":" + port);
        return result;
	}
	
	/**
	 * position is in milliseconds but is sent in seconds: 83500 is sent as "83.5". The local
	 * position and ticker restart at once, without waiting for the server.
	 */
	public final void seekTo( double position ){
		if( hasPlayerState && playerId != null ) {
			if( positionFuture != null ) {
				positionFuture.cancel(true);
			}
			elapsedMillis = (long)position;
			sendCommand( null, "time", "" + (position/1000) );
			positionFuture = timerExecutor.scheduleAtFixedRate(
					positionTick, 0, 1000, TimeUnit.MILLISECONDS );
		}
	}

	public final void seekForward( int seconds ) {
		if( hasPlayerState && playerId != null ) {
			// Relative seeks are sent as signed seconds, such as "+10" or "-10".
			sendCommand( null, "time", "+" + seconds );
		}
	}

	public final void seekBackward( int seconds ) {
		if( hasPlayerState && playerId != null ) {
			sendCommand( null, "time", "-" + seconds );
		}
	}

	public final void movePlaylistItem( int fromIndex, int toIndex ) {
		if( hasPlayerState && playerId != null ) {
			sendCommand( null, "playlist", "move", fromIndex, toIndex );
		}
	}

	/**
	 * Replays the cached value for types 0 to 3. SERVER_CONNECT gets the stored connect reply
	 * under "connected", POSITION_UPDATE gets the current position if a player is selected, and
	 * VOLUME_CHANGE gets the volume unless it is -1. Other types get nothing.
	 */
	public final void sendCurrentState( int type, NotifyQueue listener ) {
		Object cached = null;
		if( type < latestResults.length ) {
			cached = latestResults[type];
		}
		switch( type ) {
			case SERVER_STATUS: {
				if( cached != null ) {
					listener.enqueue("", cached);
				}
				break;
			} case PLAYER_STATUS: {
				if( cached != null ) {
					listener.enqueue(playerId, cached);
				}
				break;
			} case MENU_STATUS: {
				if( cached != null ) {
					listener.enqueue(playerId, cached);
				}
				break;
			} case DISPLAY_MESSAGE: {
				if( cached != null ) {
					listener.enqueue(playerId, cached);
				}
				break;			
			} case SERVER_CONNECT: {
				if( handshakeReply != null ) {
					listener.enqueue("connected", handshakeReply);
				}
				break;
			} case POSITION_UPDATE: {
				if( playerId != null  ) {
					listener.enqueue(playerId, elapsedMillis);
				}
				break;
			} case VOLUME_CHANGE: {
				long vol = getVolume();
				if( vol != -1 ) {
					listener.enqueue( "volume", vol );
				}
				break;
			}
		}
	}
	
	/**
	 * Aimed at the selected player; with none selected the command is dropped and the callback is
	 * never called.
	 */
	public final void sendCommand( ResponseCallback response, Object... params ) {
		if( playerId != null ) {
			sendRequest( playerId, null, response, params);
		}
	}
	
	/**
	 * data is handed back to the callback, as ratingListener receives the track id.
	 */
	public final void sendCommandTo( Object data, ResponseCallback response,
			Object... params ) {
		if( playerId != null ) {
			sendRequest( playerId, data, response, params);
		}
	}

	/**
	 * With clientId C and a sequence of 5, the response channel is "/C/slim/request/5", and the
	 * next call uses 6. The data is stored only when there is a callback.
	 */
	public final Map<String, Object> buildRequest(String target, Object data,
			ResponseCallback callback, Object... params ) {
		String response = "/" + clientId + "/slim/request/" + requestSeq.getAndIncrement();
		if( callback != null ) {
			responseCallbacks.put(response, callback);
			if( data != null ) {
				responseData.put(response, data);
			}
		}
		return buildRequestMap(response, target, params );
	}

	public final void setHost( String host ) {
		// A null host becomes "", and connect() then throws.
		this.host = host != null ? host.trim() : "";
	}

	public final void setPort( String port ) {
		// An empty port is left out of the base URL.
		this.port = port != null ? port.trim() : "";
	}
	
	/**
	 * Sent asynchronously on commandExecutor. With no client, it returns before buildRequest, so
	 * no callback entry is made and the callback is never called. An exception is first offered to
	 * the callback; if that returns false, it is posted as ERROR_MSG.
	 */
	public final void sendRequest( final String target, final Object data,
			final ResponseCallback callback, final Object... params ) {
		commandExecutor.submit( new Runnable() {
			@Override
			public void run() {
				try {
					final BayeuxClient client;
					synchronized(SqueezeCmd.this) {
						if( cometClient == null ) {
							return;
						}
						client = cometClient;
					}
					// Inside the same client.batch(...) call, the sort setting is followed by a
					// serverstatus request with prefs:jivealbumsort.
					if( params != null && params.length > 0 && "jivesetalbumsort".equals(params[0]) ) {
						client.batch(
								new Runnable() {
									@Override
									public void run() {
										ClientSessionChannel sendQueue = client.getChannel( "/slim/request" );
										sendQueue.publish( buildRequest(target, data, callback, params) );
										sendQueue.publish( buildRequestMap( "/" + clientId + "/slim/serverstatus", "",
													"serverstatus", 0, 50, "prefs:jivealbumsort" ) );
									}
								}
						);
					} else {
						client.getChannel( "/slim/request" ).publish(
								buildRequest( target, data, callback, params )
						);
					}
				} catch ( Exception e ) {
					Log.e( "sendCmd", "Error sending request:", e );
					boolean handled = false;
					if( callback != null ) {
						handled = callback.onFailure(e.toString(), data);
					}
					if( !handled ) {
						String errMsg = context.getString(R.string.error_sending_request) + ": " + e.toString();
						Log.e( TAG, "General Error: " + host + " " + errMsg );
						notifyListeners(ERROR_MSG, "generic", errMsg==null?"":errMsg );
					}
				}
			}
		});
	}

	/**
	 * The empty target sends a server-wide command with no player.
	 */
	public final void sendSimpleCommand( ResponseCallback callback, Object... params ) {
		sendRequest( "", null, callback, params );
	}
	
	public final void sendCommandWithData( Object data, ResponseCallback callback, Object... params ) {
		sendRequest( "", data, callback, params );
	}
	
	public final void setPower( boolean powerOn ) {
		if( playerId != null ) {
			sendCommand( null, "power", powerOn?1:0);
		}
	}
	
	/**
	 * "play" becomes ["playlistcontrol", "cmd:load", "play_index:0", ...params], and "add" becomes
	 * ["playlistcontrol", "cmd:add", ...params].
	 */
	public final void sendPlaylistControl( String func, Object...params ) {
		if( playerId != null ) {
			List<Object> fields = new ArrayList<Object>();
			fields.add("playlistcontrol");
			if( func.equals("play") ) {
				fields.add( "cmd:load" );
				func = "play_index:0";
			} else {
				func = "cmd:" + func;
			}
			fields.add(func);
			fields.addAll(Arrays.asList(params));
			sendCommand( null, fields.toArray() );
		}
	}
	
	public final void sendRaw( String request, Object...params ) {
		sendRequest( request, null, null, params );
	}

	/**
	 * Items must be request maps that are already built, e.g. by buildRequest. All are published
	 * inside one client.batch(...) call.
	 */
	public final void sendBatch( final List<Object> batch ) {
		commandExecutor.submit( new Runnable() {
			@Override
			public void run() {
				try {
					final BayeuxClient client;
					synchronized(SqueezeCmd.this) {
						if( cometClient == null ) {
							return;
						}
						client = cometClient;
					}
					client.batch( new Runnable() {
						public void run() {
							for (Object request : batch) {
								client.getChannel( "/slim/request" ).publish(request);
							}
						}
					});
				} catch ( Exception e ) {
					Log.e( "sendCmd", "Error sending request:", e );
					String errMsg = context.getString(R.string.error_sending_request) + ": " + e.toString();
					Log.e( TAG, "General Error: " + host + " " + errMsg );
					notifyListeners(ERROR_MSG, "generic", errMsg==null?"":errMsg );
				}
			}
		});
	}

	/**
	 * volume is an absolute level such as "40" or a relative one such as "+2" or "-2".
	 */
	private void sendVolume( String volume ) {
		if( playerId != null ) {
			sendCommand( null, "mixer", "volume", volume );
		}
	}

	public final void setMuting( boolean isMuting ) {
		if( playerId != null ) {
			sendCommand( null, "mixer", "muting", isMuting?1:0 );
		}
	}

	/**
	 * A shallow copy taken under stateLock; nested maps such as params are still shared with
	 * playerStatus.
	 */
	public final Map<String, Object> getStatusCopy() {
		synchronized( stateLock ) {
			if( playerStatus == null ) {
				return null;
			}
			return new HashMap<String, Object>( playerStatus );
		}
	}

	/**
	 * The next track: a copy of itemLoop entry 1 (entry 0 is the current track), null when there
	 * is none.
	 */
	public final Map<String, Object> getTrackInfo() {
		PlayerStatus ps = getPlayerState();
		if( ps != null && ps.itemLoop != null && ps.itemLoop.length > 1 && ps.itemLoop[1] != null ) {
			return new HashMap<String, Object>((Map<String, Object>)ps.itemLoop[1]);
		}
		return null;
	}

	/**
	 * True while there is a current track map; hasPlayerData is true whenever any PlayerStatus is
	 * cached, even one with an empty playlist.
	 */
	public final boolean hasStatusData() {
		synchronized( stateLock ) {
			return playerStatus != null;
		}
	}

	public final boolean hasPlayerData() {
		return latestResults[PLAYER_STATUS] != null;
	}

	public final ServerStatus getServerStatus() {
		return (ServerStatus)latestResults[SERVER_STATUS];
	}

	public final PlayerStatus getPlayerState() {
		if( hasPlayerData() ) {
			return (PlayerStatus)latestResults[PLAYER_STATUS];
		}
		return null;
	}

	/**
	 * Only while connected. Choosing the selected player again when its state is already known
	 * does nothing. Otherwise the old player is unsubscribed, the new one subscribed, and a
	 * one-time status request fetches its state at once.
	 */
	public final void selectPlayer( String targetId ) {
		if( connected ) {
			if( !hasPlayerState || targetId == null || !targetId.equals(playerId) ) {
				if( playerId != null ) {
					unsubscribePlayer( playerId );
				}
				playerId = targetId;
				subscribePlayer( playerId );
				subscribeStatus();
			}
		}
	}

	private void unsubscribePlayer( final String player ) {
		// Cleared at once, so transport commands stop before the asynchronous unsubscribe is sent.
		hasPlayerState = false;
		commandExecutor.submit( new Runnable() {
			@Override
			public void run() {
				final BayeuxClient client;
				synchronized(SqueezeCmd.this) {
					if( cometClient == null ) {
						return;
					}
					client = cometClient;
				}
				client.batch( new Runnable() {
					@Override
					public void run() {
						ClientSessionChannel unsubscribe = client.getChannel( "/slim/unsubscribe" );
						Map<String,Object> unsubReq = new HashMap<String, Object>();
						// The same four channels that subscribePlayer subscribes; each publish
						// sends a copy, because the map is reused for the next channel.
						unsubReq.put( "unsubscribe", "/slim/menustatus/" + player );
						unsubscribe.publish( new HashMap<String, Object>( unsubReq ) );
						unsubReq.put( "unsubscribe", "/slim/playerstatus/" + player );
						unsubscribe.publish( new HashMap<String, Object>( unsubReq ) );
						unsubReq.put( "unsubscribe", "/slim/displaystatus/" + player );
						unsubscribe.publish( new HashMap<String, Object>( unsubReq ) );
						unsubReq.put( "unsubscribe", "/slim/favorites/" + player );
						unsubscribe.publish( new HashMap<String, Object>( unsubReq ) );
					}
				});
			}
		});
	}

	public final void clearPlayer() {
		if( connected ) {
			if( playerId != null ) {
				unsubscribePlayer( playerId );
			}
			latestResults[PLAYER_STATUS] = null;
			latestResults[DISPLAY_MESSAGE] = null;
			latestResults[MENU_STATUS] = null;
			playerId = null;
		}
	}

	/**
	 * Clears the cached menu and display so new listeners aren't given the old player's data. The
	 * answer goes to playerStatusCallback.
	 */
	public final void subscribeStatus() {
		if( connected ) {
			latestResults[MENU_STATUS] = null;
			latestResults[DISPLAY_MESSAGE] = null;
			sendCommand( playerStatusCallback, "status", "-", 4, "menu:menu", "useContextMenu:1" );
		}
	}

	/**
	 * Four subscriptions whose replies come back on /<clientId>/slim/<type>/<player>, handled by
	 * responseListener cases 2, 1, 3 and 9. The favorites request puts "favorites" in the player
	 * slot, giving request ["favorites", ["changed"]].
	 */
	private void subscribePlayer( final String player ) {
		commandExecutor.submit( new Runnable() {
			@Override
			public void run() {
				try {
					final BayeuxClient client;
					synchronized( SqueezeCmd.this ) {
						if( cometClient == null ) {
							return;
						}
						client = cometClient;
					}
					client.batch( new Runnable() {
						@Override
						public void run() {
							ClientSessionChannel subscribeChannel = client.getChannel( "/slim/subscribe" );
							subscribeChannel.publish( buildRequestMap( "/" + clientId + "/slim/menustatus/" +
												player, player, "menustatus" ) );
							subscribeChannel.publish( buildRequestMap( "/" + clientId + "/slim/playerstatus/" + player, player,
													"status", "-", 4, "menu:menu", "useContextMenu:1", "subscribe:30" ) );
							subscribeChannel.publish( buildRequestMap( "/" + clientId + "/slim/displaystatus/" + player,
													player, "displaystatus", "subscribe:showbriefly" ) );
							subscribeChannel.publish( buildRequestMap( "/" + clientId + "/slim/favorites/" + player, "favorites", "changed" ) );
						}
					});
				} catch( Exception ex ) {
					String errMsg = "subscribe player error: " + ex.toString();
					Log.e( TAG, "General Error: " + host + " " + errMsg );
					notifyListeners(ERROR_MSG, "generic", errMsg==null?"":errMsg );
				}
			}
		});
	}

	/**
	 * resetState(false) runs first, so listeners still registered hear "disconnected" before their
	 * queues are stopped. After shutdownNow the executors reject new tasks, so this instance
	 * cannot connect again.
	 */
	public final void shutdown() {
		resetState(false);
		clearListeners();
		commandExecutor.shutdownNow();
		requestExecutor.shutdownNow();
		timerExecutor.shutdownNow();
	}
	
	/**
	 * The client is taken and nulled under the instance lock, so worker tasks and connectListener
	 * see null from then on. With a client, a background thread disconnects it, stops its
	 * HttpClient and posts "disconnected" unless the server already did. Without a client,
	 * sendError posts "aborted", and otherwise "disconnected" is posted.
	 */
	private void resetState( boolean sendError ) {
		if( debug ) {
			Log.i( TAG, "reset" );
		}
		handshakeReply = null;
		if( positionFuture != null ) {
			positionFuture.cancel(true);
		}
		positionFuture = null;
		responseCallbacks.clear();
		responseData.clear();
		BayeuxClient disconnect;
		HttpClient client;
		synchronized( this ) {
			if( cometClient != null ) {
				disconnect = cometClient;
				client = httpClient;
				cometClient = null;
			} else {
				disconnect = null;
				client = null;
			}
			connecting = false;
		}
		// connect() sets this again from its own argument.
		useCredentials = false;
		connected = false;
		hasPlayerState = false;
		playerId = null;
		synchronized( stateLock ) {
			playerStatus = null;
		}
		elapsedMillis = 0;
		retriesLeft = 2;
		requestSeq.set(0);
		latestResults[SERVER_STATUS] = null;
		latestResults[PLAYER_STATUS] = null;
		latestResults[MENU_STATUS] = null;
		latestResults[DISPLAY_MESSAGE] = null;
		String oldClientId = clientId;
		clientId = null;
		if( disconnect != null ) {
			unsubscribeResponses( disconnect, oldClientId );
			// Detached before the disconnect, so that the old client's late replies can't mark the
			// next connection's state.
			try {
				disconnect.getChannel( "/meta/handshake" ).removeListener( handshakeListener );
			} catch (Exception ex) {}
			try {
				disconnect.getChannel( "/meta/connect" ).removeListener( connectListener );
			} catch (Exception ex) {}
			try {
				disconnect.getChannel( "/meta/disconnect" ).removeListener( disconnectListener );
			} catch (Exception ex) {}
			try {
				disconnect.getChannel( "/meta/*" ).removeListener( metaListener );
			} catch (Exception ex) {}
			// The disconnect and HttpClient stop may block, so they run on their own thread rather
			// than on the caller's.
			Thread thread = new Thread() {
				public void run() {
					try {
						if( !disconnect.isDisconnected() ) { 
							disconnect.disconnect();
						}
						client.stop();
					} catch (Exception ex2) {
						Log.e( "Comet Disconnect", "disconnecting", ex2);
					}
					if( !disconnecting ) {
						notifyListeners(SERVER_CONNECT, "disconnected", "");
					}
					disconnecting = false;
				}
			};
			thread.start();
		} else if( sendError ) {
			if( debug ) Log.i( TAG, "reset abort" );
			notifyListeners(SERVER_CONNECT, "aborted", "");
		} else {
			if( !disconnecting ) {
				notifyListeners(SERVER_CONNECT, "disconnected", "");
			}
			disconnecting = false;
		}
	}

	public final void onDisconnected() {
		if( debug ) {
			Log.i( "SqueezeCmd", "disconnected " + host );
		}
		resetState(false);
	}

	public final void play() {
		if( hasPlayerState && playerId != null ) {
			sendCommand( null, "play" );
		}
	}

	public final void pause() {
		if( hasPlayerState && playerId != null ) {
			sendCommand( null, "pause" );
		}
	}


	public final void pauseWithDelay() {
		if( hasPlayerState && playerId != null ) {
			sendCommand( null, "pause", 1 );
		}
	}

	public final void rewind() {
		if( hasPlayerState && playerId != null ) {
			sendCommand( null, "button", "jump_rew" );
		}
	}

	public final void fastForward() {
		if( hasPlayerState && playerId != null ) {
			sendCommand( null, "button", "jump_fwd" );
		}
	}

	/**
	 * Unknown when the cached duration is negative; with no cached status, false.
	 */
	public final boolean isTimeUnknown() {
		PlayerStatus ps = getPlayerState();
		if( ps != null ) {
			return ps.duration < 0;
		}
		return false;
	}

	/**
	 * Uses whichever of the player status and the display message started later; on equal times
	 * the display wins. For example, a status startTime of 1000 and a display startTime of 1500
	 * take the display's play mode.
	 */
	public final boolean isPlaying() {
		if( hasPlayerState && playerId != null ) {
			PlayerStatus ps = (PlayerStatus) latestResults[PLAYER_STATUS];
			DisplayMessage msg = (DisplayMessage) latestResults[DISPLAY_MESSAGE];
			String playerMode = null;
			if( ps != null && msg != null && msg.display != null ) {
				if( ps.startTime <= msg.startTime ) {
					playerMode = msg.display.playMode; 
				} else {
					playerMode = ps.mode;
				}
			} else if( ps == null ) {
				if( msg != null && msg.display != null ) playerMode = msg.display.playMode; 
			} else {
				playerMode = ps.mode;
			}
			return "play".equals(playerMode);
		}
		return false;
	}
	
	/**
	 * -1 means there is no cached player status; sendCurrentState then sends no volume.
	 */
	public final long getVolume() {
		PlayerStatus ps = getPlayerState();
		if( ps != null ) {
			return ps.mixerVolume;
		}
		return -1;
	}

	/**
	 * Changes only the cached status, clamped to 0 to 100: 99 + 2 gives 100, and 1 - 2 gives 0.
	 */
	private void adjustLocalVolume( int delta ) {
		PlayerStatus ps = getPlayerState();
		if( ps != null ) {
			long value = ps.mixerVolume + delta;
			if( value > 100 ) {
				value = 100;
			} else if( value < 0 ) {
				value = 0;
			}
			ps.mixerVolume = value;
		}
	}

	/**
	 * Sets the cached value without clamping, sends it, and posts the cached value under "volume";
	 * with no cached status, -1 is posted.
	 */
	public final void setVolume( int volume ) {
		if( hasPlayerData() ) {
			PlayerStatus ps = getPlayerState();
			ps.mixerVolume = volume;
		}
		sendVolume(String.valueOf(volume));
		notifyListeners( VOLUME_CHANGE, "volume", getVolume() );
	}

	/**
	 * A step of 0 or less uses defaultStep: increaseVolume(0) sends "+2".
	 */
	public final void increaseVolume( int step ) {
		if( step <= 0 ) {
			step = this.defaultStep;
		}
		adjustLocalVolume(step);
		sendVolume("+" + step);
		notifyListeners( VOLUME_CHANGE, "volume", getVolume() );
	}

	public final void decreaseVolume( int step ) { 
		if( step <= 0 ) {
			step = this.defaultStep;
		}
		adjustLocalVolume(-step);
		sendVolume("-" + step);
		notifyListeners( VOLUME_CHANGE, "volume", getVolume() );
	}

	/**
	 * Subscribes the status of other players (altplayerstatus), one request per player; their
	 * replies and changes reach the OTHER_PLAYER_STATUS listeners.
	 */
	public final void subscribeAltPlayers( final String[] players, final Object status ) {
		commandExecutor.submit( new AltPlayerSubscribeTask( this, players, status ) );
	}

	/**
	 * One unsubscribe per player in one batch; each publish sends a copy of the reused map.
	 */
	public final void unsubscribeAltPlayers( final String[] players ) {
		commandExecutor.submit( new Runnable() {
			@Override
			public void run() {
				try {
					final BayeuxClient client;
					synchronized(SqueezeCmd.this) {
						if( cometClient == null ) {
							return;
						}
						client = cometClient;
					}
					client.batch( new Runnable() {
						public void run() {
							Map<String,Object> data = new HashMap<String, Object>();
							for (String player : players) {
								data.put("unsubscribe", "/slim/altplayerstatus/" + player );
								ClientSessionChannel subscribeChannel = client.getChannel( "/slim/unsubscribe" );
								subscribeChannel.publish( new HashMap<String, Object>( data ) );
							}
						}
					});
				} catch(Exception ex) {
					Log.e("unsubscribePlayerStatus", "unsubscribe player error: ", ex);
					String errMsg = "unsubscribe player error: " + ex.toString();
					Log.e( TAG, "General Error: " + host + " " + errMsg );
					notifyListeners(ERROR_MSG, "generic", errMsg==null?"":errMsg );
				}
			}
		});
	}

	/**
	 * Threads are named sqzcmd-pool-<pool>-thread-<n>. The pool counter is static, so each factory
	 * created in the process gets the next number. Threads are made non-daemon and given the
	 * priority passed in.
	 */
	static final class ThreadNameFactory implements ThreadFactory {
		private static final AtomicInteger poolSeq = new AtomicInteger(1);
		private final ThreadGroup group;
		private final AtomicInteger threadSeq = new AtomicInteger(1);
		private final String namePrefix;
		private final int priority;
		ThreadNameFactory( int priority ) {
			this.priority = priority;
			SecurityManager s = System.getSecurityManager();
		    group = (s != null)? s.getThreadGroup() :
		                         Thread.currentThread().getThreadGroup();
		    namePrefix = "sqzcmd-pool-" +
		                  poolSeq.getAndIncrement() +
		                 "-thread-";
		}
		@Override
		public final Thread newThread(Runnable r) {
			Thread t = new Thread(group, r,
                    namePrefix + threadSeq.getAndIncrement(), 0);
			if (t.isDaemon())
				t.setDaemon(false);
			t.setPriority(priority);
			return t;
		}
	}

	public final void requestServerStatus() {
		commandExecutor.submit( statusRequestTask );
	}

	/**
	 * Only while connected. The options array is nested as one element: rescan(false, "a") sends
	 * ["rescan", ["a"]].
	 */
	public final void rescan( boolean full, String...options ) {
		if( connected ) {
			if( full ) {
				sendSimpleCommand( null, new Object[] {"wipecache"} );
			} else {
				sendSimpleCommand( null, new Object[] {"rescan", options} );
			}
		}
	}
	
	/**
	 * useCredentials is set even when the call then throws or returns early. A second call returns
	 * early while a session exists or a connect is pending. delay is in milliseconds.
	 */
	public final void connect( boolean authRequired, int delay ) {
		useCredentials = authRequired;
		if( macAddress == null || uuid == null || playerType == null
				|| (host.isEmpty()) ) throw new IllegalArgumentException();
		synchronized( this ) {
			if( ( cometClient != null ) || connecting ) {
				return;
			}
			connecting = true;
		}
		handshakeReply = null;
		ignoreFailures = false;
		commandExecutor.schedule( connectTask, delay, TimeUnit.MILLISECONDS );
	}

	// requests song info and rating for the current track
	private void fetchTrackInfo() {
		if( connected ) {
			synchronized( stateLock ) {
				if( playerStatus != null ) {
					Map<String, Object> params = (Map<String, Object>)playerStatus.get("params");
					if( params != null ) {
						Object trackIdValue = params.get("track_id");
						if( trackIdValue != null ) {
							String trackId = trackIdValue.toString();
							// The track id is passed as callback data so ratingListener can check
							// that the rating still belongs to the current track.
							sendCommand( songInfoListener, "songinfo", 0, 14,
									"track_id:" + trackId, "tags:AlcKdIrTXxY" );
							sendCommandTo( trackId, ratingListener, "trackstat", "getrating", trackId );
						}
					}
				}
			}
		}
	}

	public int getPendingCount() {
		return pendingCount;
	}

	/**
	 * songinfo_loop holds one-key maps, and each is sorted by the first key it matches.
	 * trackartist is preferred over artist. The result is merged only when its id equals the
	 * current track_id as a string, so a late reply for an earlier track is dropped, and the merge
	 * fills only fields the status lacks.
	 */
	private ResponseCallback songInfoListener = new ResponseCallback() {
		@Override
		public void onSuccess(Object data, Object callbackData) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> track = (HashMap<String, Object>)data;
			if( track != null && track.containsKey("songinfo_loop") ) {
				Object[] trackInfo = (Object[]) track.get("songinfo_loop");
				HashMap<String, Object> trackArray = new HashMap<String, Object>();
				Object tempArtist = null;
				Object extraArtist = null;
				if( trackInfo != null ) {
					for (Object object : trackInfo) {
						@SuppressWarnings("unchecked")
						HashMap<String,Object> trackPart = (HashMap<String,Object>)object;
						if( trackPart.get("id") != null ) {
							trackArray.put("id", trackPart.get("id") );
							continue;
						} else if( trackPart.get("samplesize") != null ) {
							trackArray.put("samplesize", trackPart.get("samplesize") );
							continue;
						} else if( trackPart.get("artist") != null ) {
							extraArtist = trackPart.get("artist");
							continue;
						} else if( trackPart.get("trackartist") != null ) {
							tempArtist = trackPart.get("trackartist");
							continue;
						} else if( trackPart.get("album") != null ) {
							trackArray.put("album", trackPart.get("album") );
							continue;
						} else if( trackPart.get("coverid") != null ) {
							trackArray.put("coverid", trackPart.get("coverid"));
							continue;
						} else if( trackPart.get("artwork_url") != null ) {
							trackArray.put("artwork_url", trackPart.get("artwork_url"));
							continue;
						} else if( trackPart.get("duration") != null ) {
							// The numeric duration is stored formatted; a value that can't be read
							// counts as 0.0.
							trackArray.put("duration", SqueezeUtils.formatDuration( SqueezeUtils.asDouble(
									trackPart.get("duration"), 0.0) ) );
							continue;
						} else if( trackPart.get("remote") != null ) {
							trackArray.put("remote", trackPart.get("remote") );
							continue;
						} else if( trackPart.get("bitrate") != null ) {
							trackArray.put("bitrate", trackPart.get("bitrate") );
							continue;
						} else if( trackPart.get("samplerate") != null ) {
							trackArray.put("samplerate", trackPart.get("samplerate") );
							continue;
						} else if( trackPart.get("album_replay_gain") != null ) {
							trackArray.put("album_replay_gain", trackPart.get("album_replay_gain") );
							continue;
						} else if( trackPart.get("replay_gain") != null ) {
							trackArray.put("replay_gain", trackPart.get("replay_gain") );
							continue;
						}
					}
				}
				if( tempArtist != null ) {
					trackArray.put("artist", tempArtist);
				} else if( extraArtist != null ) {
					trackArray.put("artist", extraArtist);
				}
				synchronized( stateLock ) {
					if( playerStatus != null ) {
						Map<?, ?> params = (Map<?, ?>)playerStatus.get("params");
						if( params != null ) {
							Object temp = params.get("track_id");
							Object infoTemp = trackArray.get("id");
							if( temp != null && infoTemp != null
									&& temp.toString().equals(infoTemp.toString()) ) {
								mergeTrackInfo( playerStatus, trackArray );
								if( latestResults[PLAYER_STATUS] != null ) {
									notifyListeners( PLAYER_STATUS, playerId, latestResults[PLAYER_STATUS]);
								}
							}
						}
					}
				}
			}
		}
		@Override
		public boolean onFailure(Object errorData, Object callbackData) {
			// Returning true ignores the failure without posting an error or dropping the
			// connection.
			return true;
		}
	};

	/**
	 * Accepts only an integer rating whose callback data equals the current track_id, then
	 * overwrites trackRating and posts the cached status again. A rating that doesn't parse is
	 * logged and ignored.
	 */
	public ResponseCallback ratingListener = new ResponseCallback() {
		
		@Override
		public void onSuccess(Object data, Object callbackData) {
			if( data == null )
				return;
			try {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> responseData = (HashMap<String, Object>)data;
				Object temp = responseData.get("rating");
				if( temp != null ) {
					try {
						int rating = Integer.parseInt( temp.toString() );
						synchronized( stateLock ) {
							if( playerStatus == null ) {
								return;
							}
							@SuppressWarnings("unchecked")
							Map<String, Object> params = (Map<String, Object>)playerStatus.get("params");
							if( params == null ) {
								return;
							}
							temp = params.get("track_id");
							if( temp != null && temp.toString().equals(callbackData) ) {
								playerStatus.put("trackRating", rating );
								if( latestResults[PLAYER_STATUS] != null ) {
									notifyListeners( PLAYER_STATUS, playerId, latestResults[PLAYER_STATUS]);
								}
							}
						}
					} catch (Exception e3) {
						Log.e( TAG, "track rating error",  e3);
					}
				}
			} catch (Exception e4) {
				Log.e( TAG, "track rating receive error", e4);
			}
		}

		@Override
		public boolean onFailure(Object errorData, Object callbackData) {
			Log.e( TAG, "track rating receive failed" );
			return true;
		}
	};


}
