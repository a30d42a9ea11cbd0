/*
 * Sends a position and game number to a remote endpoint on a background thread, at most once per
 * interval, and passes the position from the reply to a PositionListener while enabled. The
 * interval comes first from a remote preference and is replaced by the value in each accepted
 * reply. The requesting flag allows one request in flight at a time, and it and the reply fields
 * are written from the worker thread.
 */
package com.alleto.boomballons;

import app.util.HttpRequester;
import app.util.RemotePreferences;
import java.util.HashMap;

public class PositionReporter {

	public interface PositionListener {
		void onPosition(int game, int position);
	}

	private boolean requesting = false;
	private PositionListener listener;
	/**
	 * Last position parsed from a reply; -1 until one arrives.
	 */
	public int boardPosition = -1;
	/**
	 * Starts at 0, so the first report is not throttled. It is set after every attempt, so a
	 * failed request also waits a full interval.
	 */
	private long lastSentMillis;
	private int currentGame;
	private boolean enabled = false;
	private long intervalMinutes = 0;

	public PositionReporter (RemotePreferences remotePrefs, PositionListener listener){
		this.listener = listener;
		intervalMinutes = remotePrefs.getRemoteLong( "positionObserverDTm", 6);
	}

	// response format: "o;position;interval"
	private void parseResponse( String page) {
		try {
			// For example, "o;12;10" sets boardPosition to 12 and the interval to 10 minutes. A
			// bad number leaves any field parsed before it changed.
			String [] parts = page.split( ";");
			if ( parts.length != 3) {
				return;
			}
			if ( parts[ 0].compareTo( "o") == 0) {
				try {
					boardPosition = Integer.parseInt( parts[ 1]);
					intervalMinutes = Integer.parseInt( parts[ 2]);

				} catch ( Exception e){
				}
			}
		} catch ( Exception e){
			return;
		}
		// Runs for any three-part reply, so a reply not starting with "o" passes the last stored
		// position to the listener again.
		if ( listener != null && boardPosition >= 1 && enabled){
			listener.onPosition( currentGame, boardPosition);
		}
	}

	public void reportPosition( int position, int game)
	{
		if ( requesting) {
			return;
		}
		// With the default of 6 minutes, sends are at least 360000 ms apart.
		if ( System.currentTimeMillis() - lastSentMillis < intervalMinutes * 60 * 1000) {
			return;
		}
		// Positions below 10 are never sent.
		if ( position < 10){
			return;
		}
		currentGame = game;
		requesting = true;
		new Thread(){
			public void run(){
				String page = null;
				try {
					HashMap< String, String> params = new HashMap< String, String>();
					params.put( "s", "" + position);
					params.put( "g", "" + game);
					params.put( "v", "1");
					HttpRequester requester = new HttpRequester( "http://gamestudio.example/games/boom/p.php", params);
					page = requester.executeGet();
				} catch ( Exception e){
				}
				if ( page != null) {
					parseResponse( page);
				}
				lastSentMillis = System.currentTimeMillis();
				requesting = false;
			}
		}.start();
	}

	public void disable() {
		enabled = false;
	}

	public void enable() {
		enabled = true;
	}

}
