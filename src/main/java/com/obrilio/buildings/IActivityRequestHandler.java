/*
 * Contract the game uses to ask its host platform to toggle ads and the loading notice.
 */
package com.obrilio.buildings;

public interface IActivityRequestHandler {
	public void showAds(boolean show);

	public void doneLoading(boolean b); 
}
