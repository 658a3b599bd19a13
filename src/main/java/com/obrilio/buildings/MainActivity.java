/*
 * Android host activity. It stacks the libGDX game view, a centred loading label and, when asked,
 * an ad banner in one RelativeLayout. The game calls showAds and doneLoading from its own thread.
 * These only post message codes to the Handler, which changes the views on the thread that created
 * it, the activity's main thread. The banner reports its state back through
 * game.MainMode.adVisible.
 */
package com.obrilio.buildings;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.mobfox.sdk.BannerListener;
import com.mobfox.sdk.MobFoxView;
import com.mobfox.sdk.Mode;
import com.mobfox.sdk.RequestException;

public class MainActivity extends AndroidApplication implements IActivityRequestHandler {
	Game game;
	RelativeLayout layout;
	private final int STARTED_LOADING = 3;
	private final int FINISHED_LOADING = 2;
	private final int SHOW_ADS = 1;
	private final int HIDE_ADS = 0;
	private MobFoxView mobfoxView;
	TextView tv;
	
	@SuppressLint("HandlerLeak")
	protected Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			RelativeLayout.LayoutParams lp;
			switch (msg.what)
			{
				case SHOW_ADS:
				{
					String publisherId = "YOUR_MOBFOX_PUBLISHER_ID";
					boolean includeLocation = false;
					boolean animation = false;
					Mode mode = Mode.LIVE;
					
					
					mobfoxView = new MobFoxView(MainActivity.this, publisherId, mode,
							includeLocation, animation);
					
					DisplayMetrics metrics = new DisplayMetrics();
					MainActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
					
					// Banner height is 50 px per whole multiple of 120 dpi, in integer steps: 240
					// dpi gives 100 px, 160 dpi gives 50 px.
					lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, metrics.densityDpi / 120 * 50);
					lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, mobfoxView.getId()); 
					mobfoxView.setBannerListener(new BannerListener()
					{
						@Override
						public void noAdFound()
						{

						}
	
						@Override
						public void bannerLoadSucceeded()
						{
							// The flag is set only once a banner has actually loaded, not when the
							// view is added.
							game.MainMode.adVisible = true;
						}
	
						@Override
						public void bannerLoadFailed(RequestException e)
						{

						}
	
						@Override
						public void adClicked()
						{
						}
					});
	
					layout.addView(mobfoxView, lp);
					
					break;
				}
				case HIDE_ADS:
				{
					// The null check makes a hide with no banner shown do nothing; the banner is
					// dropped and a new one is built on the next SHOW_ADS.
					if (mobfoxView != null)
					{
						mobfoxView.pause();
						mobfoxView.setVisibility(View.INVISIBLE);
						layout.removeView(mobfoxView);
						mobfoxView = null;
						
						game.MainMode.adVisible = false;
					}
					
					break;
				}
				case FINISHED_LOADING:
				{
					tv.setText("");
					
					break;
				}
				case STARTED_LOADING:
				{
					tv.setText("Loading...");
					
					break;
				}
			}
		}
	};

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		layout = new RelativeLayout(this);

		// Requested before setContentView, which Android needs for window features to take effect.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		
		AndroidApplicationConfiguration cfg = new AndroidApplicationConfiguration();
		cfg.useGL20 = false;
		
		DisplayMetrics metrics = new DisplayMetrics();
		MainActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Passes densityDpi over 120 as a floating ratio, e.g. 240 dpi gives 2.0.
		game = new Game(this, (float) (metrics.densityDpi/120.0));
		View gameView = initializeForView(game, cfg);
		
		layout.addView(gameView);
		
		tv = new TextView(this);
		tv.setText("Loading...");
		
		tv.setTextAppearance(this, android.R.style.TextAppearance_Large);
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		tv.setLayoutParams(lp);
		
		// Added after the game view, so the label draws on top of it until FINISHED_LOADING clears
		// its text.
		layout.addView(tv);
		
		setContentView(layout);
	}		

	@Override
	public void showAds(boolean show)
	{
		handler.sendEmptyMessage(show ? SHOW_ADS : HIDE_ADS);
	}

	@Override
	public void doneLoading(boolean done) {
		handler.sendEmptyMessage(done ? FINISHED_LOADING : STARTED_LOADING);
	}
	


}
