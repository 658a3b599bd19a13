/*
 * Stand-in for the MobFox ad SDK, which cannot be had here: the ad mode the banner is requested in.
 */
package com.mobfox.sdk;

public enum Mode {
	LIVE
}
