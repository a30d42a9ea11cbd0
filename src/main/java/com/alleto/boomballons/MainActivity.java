/*
 * Hosts the game as an Android activity that sizes the screen, owns the GameContext, the GameView
 * with its game thread, the ad objects and toasts. onCreate builds the context, ad coordinator and
 * interstitial ads; onGameStarted later creates the GameView, attaches the banner and creates the
 * TspAds object. Pause stops and joins the game thread and resume restarts it, while onStop saves
 * the board. Toasts and URL launches are posted to the handler, and lastToastAt, set by most toast
 * methods, lets focus loss skip its sound right after a toast.
 */
package com.alleto.boomballons;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import ads.AdBase;
import ads.AdCoordinator;
import ads.InterstitialAds;
import ads.TspAds;
import base.HostActivity;
import app.game.Assets;
import app.game.RankBadge;
import util.NetworkMonitor;
import app.util.PlayTimeTracker;
import app.util.Random;
import video.IntentHelper;

public class MainActivity extends HostActivity implements NetworkMonitor.Listener, AdCoordinator.Listener, PositionReporter.PositionListener, Thread.UncaughtExceptionHandler {
	
	private GameContext gameState;
	private float density;
	private RelativeLayout rootLayout;
	public GameView gameView;
	private AudioManager audioManager;
	static boolean appStarted=false;
	private NetworkMonitor networkMonitor;
	/**
	 * Time of the last focus loss in ms; 0 means focus has not been lost yet.
	 */
	private long focusLostAt = 0;
	
	public PositionReporter positionReporter;
	public PlayTimeTracker playTime;
	public RankBadge rankBadge;
	
	public TspAds interstitialAd;
	public AdBase fullScreenAds;
	public AdCoordinator adCoordinator;
	
	/**
	 * Takes the display metrics size when width is negative, otherwise the given size, then forces
	 * portrait by putting the shorter side in screenWidth, e.g. 1920x1080 becomes screenWidth
	 * 1080, screenHeight 1920.
	 */
	private void applyScreenSize(int width, int height) {
		WindowManager wm = (WindowManager)this.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density=metrics.density;
		if (width<0) {
			Assets.screenWidth = metrics.widthPixels;
			Assets.screenHeight = metrics.heightPixels;
		} else {
			Assets.screenWidth = width;
			Assets.screenHeight = height;
		}
        // Both sides are reused just below.
        Assets.shortSide=Math.min( Assets.screenWidth,  Assets.screenHeight);
         Assets.longSide=Math.max( Assets.screenWidth,  Assets.screenHeight);
        // always keep portrait orientation: width is the shorter side
        Assets.screenWidth=Assets.shortSide;
        Assets.screenHeight=Assets.longSide;
        
	}

	/**
	 * Set true at the end of onResume and false in onStop; onPause does not change it.
	 */
	public boolean resumed = false;
	
	/**
	 * Read by onWindowFocusChanged to skip the focus-loss sound within 3000 ms of a toast.
	 */
	private long lastToastAt = 0;
	
	/**
	 * Tries the app intent, then the web intent, then opening the watch URL through
	 * Random.openUri; each stage swallows its exceptions, so the result is false when nothing
	 * started.
	 */
	public boolean playVideo(String videoId) {
		boolean launched = false;
		try {
			if (IntentHelper.isAppInstalled(this)) {
				startActivity(IntentHelper.youtubeIntent(this, videoId, true, true));
				launched=true;
			} else if (IntentHelper.canOpenWeb(this)) {
				startActivity(IntentHelper.webIntent(this, videoId));
				launched=true;
			}
		} catch (Exception ex) {
		}
		try {
			if (!launched && Random.openUri(this, Uri.parse(
				"https://www.youtube.com/watch?v=" + videoId))) {
			launched=true;
			} 
		} catch (Exception ex) {
		}
		return launched;
	}
	
	/**
	 * TspAds gets the first chance, using remotePrefs thresholds that default to 100 and 5. If it
	 * shows, the method returns true without the InterstitialAds result.
	 */
	public boolean showInterstitial() {
		if (this.interstitialAd != null && this.interstitialAd.tryShow(
			this.gameState.remotePrefs.getRemoteLong("fullScreenTSPAdsDTs", 100), 
			this.gameState.remotePrefs.getRemoteInt("fullScreenTSPProb", 5))) {
			if (this.fullScreenAds!=null) {
				this.fullScreenAds.close();
			}
			return true;
		}
		// The cast relies on fullScreenAds being the InterstitialAds built in onCreate.
		boolean result=((InterstitialAds)this.fullScreenAds).show(this.gameState.soundOn, this.gameState.remotePrefs.getRemoteBoolean("muteSoundInAds", false));
		if (result) {
			if (this.interstitialAd!=null) {
				this.interstitialAd.close();
			}
		}
		// A shown ad clears musicStarted on the current screen.
		if (result && gameState.screen!=null) {
			gameState.screen.musicStarted = false;
		}
		return result;
	}
	
	boolean focusLost = false;
	
	/**
	 * Screen size is recomputed from the given size before resources and the new GameView are built.
	 * interstitialAd stays null until this runs, so showInterstitial skips TspAds before the first
	 * game start.
	 */
	@Override
	public void onGameStarted(int format, int w, int h) {
		applyScreenSize(w, h);
		Assets.initResources(this.getApplicationContext(), density);
			
			gameView = null;
			gameView = new GameView(this,gameState, format);
		
		rootLayout = new RelativeLayout(this);
		rootLayout.addView(gameView);
		setContentView(rootLayout);
		
		// Banner attaches to the new root layout, so it must follow the layout creation above.
		adCoordinator.attachBanner(rootLayout);
		if (!Assets.enabled) {
			// The ad frame height is taken only when Assets.enabled is false. Menu layouts
			// subtract adFrameHeight from the screen height.
			Assets.adFrameHeight = adCoordinator.getFrameCount(this);
		}	
		this.interstitialAd = new TspAds(this, gameState.prefs, super.handler, adCoordinator);
	}

	@Override
	public void onPosition(int gameMode, int position) {
		String modeTitle = BalloonBoard.getModeTitle(this, gameMode);
		try {
			if (gameState!=null && gameState.currentState!=null && !(gameState.currentState instanceof ClassicGameScreen)) {
				if (this.gameState.soundManager!=null && this.gameState.soundOn) {
					this.gameState.soundManager.playEffect(7);
				}
				this.showSimpleToast(String.format(this.getString(R.string.txt_position_info), modeTitle, position), R.drawable.ic_launcher);
			}
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Opens the URL from LicenseUtil.getProAppUrl on the handler thread; failures are ignored.
	 */
	public void openPublisherPage() {
		if (handler!=null) {
			handler.post(new Runnable() {
				@Override 
				public void run() {
					try {
						Random.openUri(MainActivity.this, Uri.parse(LicenseUtil.getProAppUrl()));
					} catch (Exception e) {}
				}
			});
		}
	}
	
	/**
	 * lastToastAt is set at call time, before the posted view work runs; nothing is shown when
	 * handler is null, and the toast is kept in currentToast so cancelToast can reach it.
	 */
	public void showToast(final String message, final int duration) {
		lastToastAt = System.currentTimeMillis();
		if (handler!=null) {
			handler.post(new Runnable() {
				@Override 
				public void run() {
					LayoutInflater inflater = getLayoutInflater();
	
					View layout = inflater.inflate(R.layout.toast_layout,
	 			                               (ViewGroup) findViewById(R.id.toast_layout_root));
					
					TextView textV = (TextView)layout.findViewById(R.id.textToast);
					textV.setText(message);
	
					currentToast = new Toast(getApplicationContext());
					currentToast.setDuration(duration);
					currentToast.setView(layout);
			    
					currentToast.show();
				}
			});
		}
	}

	Toast currentToast = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.configure(true, true, true);
		super.handler = new Handler();
		// Any uncaught exception on any thread is routed to uncaughtException, which finishes the
		// activity.
		Thread.setDefaultUncaughtExceptionHandler(this);
		PrivacyDialog.clearConsent();
		
		audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		
		// Assets.enabled is decided before the ad objects below are built, since each receives it
		// as a flag.
		Assets.enabled = LicenseUtil.isUnlocked(Assets.enabled, this);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// -1 makes applyScreenSize use the display metrics size.
		applyScreenSize(-1, -1);
		Assets.initResources(getApplicationContext(), density);
		AdCoordinator.setEnabled(true);
		
		// Android requires window features to be requested before content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	    WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setWindowAnimations(android.R.style.Animation_Toast);
		
		if (gameView!=null && gameView.gameThread!=null) {
			gameView.gameThread.setRunning(false);
			try {
				gameView.gameThread.join();
				gameView.gameThread = null;
			}
			catch (Exception e) {}
		}
		if (gameState!=null) {
			gameState = null;
			gameView = null;
			System.gc();
		}
		if (gameState==null) {			
			gameState=new GameContext(this, this.getApplicationContext());
		}
		this.positionReporter=new PositionReporter(gameState.remotePrefs, this);
		this.rankBadge=new RankBadge(gameState.remotePrefs, this);
		this.networkMonitor= new NetworkMonitor(this, new Handler(), Assets.screenWidth, this);
		// The LAUNCHES count read here excludes this launch, since it is incremented below, so the
		// first three launches (counts 0..2) pass 4 minutes (240000 ms) and later ones pass 40000
		// ms.
		long fullScreenAdsTimeNR=gameState.prefs.getInt("LAUNCHES")<=2 ? 4*60*1000: 40*1000;
		
		
		// The remote delay is in seconds and scaled to ms, so the default 210 becomes 210000.
		this.fullScreenAds = new InterstitialAds(this, new Handler(), Assets.enabled, false, 
			gameState.remotePrefs.getRemoteString("a_id_full", "AD_UNIT_ID_FULL"), 
			30000, 1000 * gameState.remotePrefs.getRemoteLong("fullScreenAdsDTs", 3 * 60 + 30), fullScreenAdsTimeNR, 
			null);

		adCoordinator = new AdCoordinator(this, new Handler(), Assets.enabled, false, 
        		gameState.remotePrefs.getRemoteString("a_id_menu", "AD_UNIT_ID_MENU"), 
        		gameState.remotePrefs.getRemoteString("a_id_game", "AD_UNIT_ID_GAME"),    		         		
        		this);
		
		gameState.prefs.incrementInt("LAUNCHES");
		AdBase.initialize();
	}
	
	@Override
	protected void onStop() {
		resumed = false;
        super.onStop();
		if (gameState!=null) {
			BalloonBoard.save(gameState, gameState.board);
		}
        if (gameState!=null && gameState.activity!=null && gameState.activity.fullScreenAds!=null) {
        	gameState.activity.fullScreenAds.stop();
        }
		if (this.interstitialAd!=null) {
			this.interstitialAd.stop();
		}
	}
	
	/**
	 * Returns early when currentToast is unset; the cancel is posted to the same handler as the
	 * show calls, so it runs after any show posted before it.
	 */
	public void cancelToast() {
		if (this.currentToast==null) {
			return;
		}
		if (handler!=null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						if (currentToast!=null) {
							currentToast.cancel();
						}
						currentToast = null;
					} catch (Exception e) {
					}
				}
			});
		}
	}
	
	 @Override  
	 public void uncaughtException(Thread thread, Throwable ex) {
		 finish();
	 }

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (gameState==null) {
			return;
		}
		if (hasFocus) {
			if (gameState.board!=null && focusLostAt!=0) {
				gameState.board.setPauseStart(System.currentTimeMillis() - focusLostAt);
			}
			focusLost = false;
		} else {
			focusLost = true;
			focusLostAt = System.currentTimeMillis();
			// The sound call is skipped within 3000 ms of a recorded toast.
			if (gameView!=null && System.currentTimeMillis() - this.lastToastAt > 3000) {
				gameView.playRandomSoundAsync(null);
			}
		}
	}
    
	/**
	 * Text is parsed as HTML, and a parse failure leaves the text view empty; the toast sits at
	 * the top centre, shortSide/16 down, e.g. 67 px on a 1080 px width.
	 */
	public void showImageToast(final String text, final int imageResourceId, final int duration) {
		this.lastToastAt = System.currentTimeMillis();
		if (handler!=null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					LayoutInflater inflater = getLayoutInflater();
	
					View layout = inflater.inflate(R.layout.toast_layout,
	 			                               (ViewGroup) findViewById(R.id.toast_layout_root));
					
					
					ImageView image = (ImageView) layout.findViewById(R.id.imageToast);
					if (image!=null) {
						image.setImageResource(imageResourceId);
					}
					
					TextView textV = (TextView)layout.findViewById(R.id.textToast);
					if (textV!=null) {
						try {
							CharSequence sequence=android.text.Html.fromHtml(text);
							textV.setText(sequence);
						} catch (Exception ex) {
							
						}
					}
	
					currentToast = new Toast(getApplicationContext());
					currentToast.setDuration(duration);
					currentToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, Math.min(Assets.screenWidth, Assets.screenHeight) / 16);
					currentToast.setView(layout);
			    
					currentToast.show();
				}
			});
		}
	}
	
	/**
	 * Uses its own layout and a local Toast, so neither currentToast nor lastToastAt changes and
	 * cancelToast cannot cancel it.
	 */
	public void showRateToast(final int duration) {
		if (handler!=null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					LayoutInflater inflater = getLayoutInflater();
	
					View layout = inflater.inflate(R.layout.toast_layout_rate,
	 			                               (ViewGroup) findViewById(R.id.toast_layout_root));
					
					TextView textV = (TextView)layout.findViewById(R.id.textToast);
					textV.setText(getString(R.string.scroll_to_rate));
	
					Toast tt = new Toast(getApplicationContext());
					tt.setDuration(duration);
					tt.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, Math.min(Assets.screenWidth, Assets.screenHeight) / 16);
					tt.setView(layout);
			    
					tt.show();
				}
			});
		}
	}
	
	/**
	 * Same top-centre placement as showImageToast, but with plain text and no image.
	 */
	public void showCenteredToast(final String text, final int duration) {
		this.lastToastAt = System.currentTimeMillis();
		if (handler!=null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					LayoutInflater inflater = getLayoutInflater();
	
					View layout = inflater.inflate(R.layout.toast_layout,
	 			                               (ViewGroup) findViewById(R.id.toast_layout_root));
					
					TextView textV = (TextView)layout.findViewById(R.id.textToast);
					textV.setText(text);
	
					currentToast = new Toast(getApplicationContext());
					currentToast.setDuration(duration);
					currentToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, Math.min(Assets.screenWidth, Assets.screenHeight) / 16);
					currentToast.setView(layout);
			    
					currentToast.show();
				}
			});
		}
	}
	
	public void showSimpleToast(final String text, final int imageResourceId) {
		
		showImageToast(text, imageResourceId, Toast.LENGTH_LONG);
		
	}
	
	@Override
	public void onDestroy() { 
		if (this.networkMonitor!=null) {
			this.networkMonitor.stop();
		}
    	if (this.adCoordinator != null) {
			this.adCoordinator.destroy();
		}
		
    	super.onDestroy();
		if (this.gameState!=null && gameState.soundManager!=null) {
			gameState.soundManager.release();
		}
		if (this.handler!=null) {
			try {
				handler.removeCallbacksAndMessages(null);
			} catch (Exception ex) {
			}
		}
    }

	@Override
	public void onAdsReady() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	if (audioManager!=null) {
	    if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
    	    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
        	        AudioManager.FLAG_SHOW_UI); 
	        return true;
    	} else if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
        	audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
            	    AudioManager.FLAG_SHOW_UI); 
        	return true;
	    }
	}
	    if (keyCode == KeyEvent.KEYCODE_BACK && gameState.currentState.onBack()) {
    		return true;
	    }
    	return super.onKeyDown(keyCode, event);
    }	
    
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    }
    
	@Override
	public void onPause() {
		super.onPause();
		if (adCoordinator!=null) {
			adCoordinator.pause();
		}
		if (this.positionReporter!=null) {
			this.positionReporter.disable();
		}
		if (this.rankBadge!=null) {
			this.rankBadge.hide();
		}
		if (this.playTime!=null) {
			this.playTime.save();
		}
		if (gameView!=null) {
			gameView.playRandomSoundAsync(null);
			if (gameView.gameThread != null) {
				gameView.gameThread.setRunning(false);
				try {
					gameView.gameThread.join();
				}
				catch (Exception ex) {}
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (this.positionReporter!=null) {
			this.positionReporter.enable();
		}
		if (this.rankBadge!=null) {
			this.rankBadge.show();
		}
		if (adCoordinator!=null) {
			adCoordinator.resume();
		}
		// The board is restored only when none exists yet.
		if (gameState!=null && gameState.board==null) {
			gameState.board = BalloonBoard.restore(gameState);
		}
		
		if (gameView!=null && !gameView.destroyed) {
			gameView.startGameThread();
		}
		if (this.playTime!=null) {
			this.playTime.load();
		}
		resumed = true;
	}
	
	/**
	 * Opens the URL from LicenseUtil.getPublisherUrl on the handler thread; failures are ignored.
	 */
	public void openMoreApps() {
		if (handler!=null) {
		handler.post(new Runnable() {
			@Override 
			public void run() {
				try {
					Random.openUri(MainActivity.this, Uri.parse(LicenseUtil.getPublisherUrl()));
				} catch (Exception e) {
				}
			}
		});
		}
	}
	
	public void openRatePage() {
		if (handler!=null) {
		handler.post(new Runnable() {
			@Override 
			public void run() {
				Random.openRateApp(MainActivity.this);
			}
		});
		}
	}

	/**
	 * Opens the store listing for a fixed package id through HostActivity.openStoreListing.
	 */
	public void launchPackageSettings() {
		super.openStoreListing("com.example.boomballons");
	}
    
	
}
