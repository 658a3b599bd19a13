/*
 * Stand-in for the MobFox ad SDK's banner view. There is no ad server here: once attached to a
 * window the view reports a loaded banner to its listener, and it shows as a blank banner.
 */
package com.mobfox.sdk;

import android.content.Context;
import android.view.View;

public class MobFoxView extends View {
	private BannerListener listener;
	private final Runnable loaded = () -> listener.bannerLoadSucceeded();

	public MobFoxView(Context context, String publisherId, Mode mode, boolean includeLocation, boolean animation) {
		super(context);
	}

	public void setBannerListener(BannerListener listener) {
		this.listener = listener;
	}

	/** A paused banner reports nothing more. */
	public void pause() {
		removeCallbacks(loaded);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		post(loaded);
	}
}
