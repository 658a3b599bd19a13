/*
 * Stand-in for the MobFox ad SDK, which cannot be had here: what a banner tells its listener.
 */
package com.mobfox.sdk;

public interface BannerListener {
	void noAdFound();

	void bannerLoadSucceeded();

	void bannerLoadFailed(RequestException e);

	void adClicked();
}
