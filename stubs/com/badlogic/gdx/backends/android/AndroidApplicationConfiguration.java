/*
 * Stand-in for libGDX's Android backend, which no registry serves for this libGDX: the settings
 * an app hands to AndroidApplication. Rendering here always goes through the GL20 stand-in.
 */
package com.badlogic.gdx.backends.android;

public class AndroidApplicationConfiguration {
	public boolean useGL20;
}
