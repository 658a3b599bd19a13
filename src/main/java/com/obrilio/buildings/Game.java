/*
 * The application listener that owns both the game mode and the main menu, and sends lifecycle
 * calls and input to one of them depending on inMenu. create() builds the shared InputMultiplexer
 * and both screens. The first render() reports loading as done through the request handler. Touch
 * events reach only the game; key events go to whichever screen is active.
 */
package com.obrilio.buildings;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;

public class Game extends InputAdapter implements ApplicationListener {
	WobblyBuildings MainMode;
	MainMenu mainMenu;
	public InputMultiplexer inputMultiplexer;
	
	/**
	 * Set to true and not read anywhere here.
	 */
	boolean ads = true;
	
	public IActivityRequestHandler myRequestHandler;
	
	/**
	 * Density scale received from the platform layer.
	 */
	float dpi;
	
	boolean splashed, inMenu;
	
	Game(IActivityRequestHandler handler, float dpi){
		myRequestHandler = handler;
		this.dpi = dpi;
    }

	@Override
	public void create() {
		inMenu = true;
		loadStuff();
		
		splashed = false;
	}
	
	private void loadStuff(){
		inputMultiplexer = new InputMultiplexer();
		
		MainMode = new WobblyBuildings(
    			1, inputMultiplexer, this);
    	
    	MainMode.create();
    	
    	// Added after the game screen's create() and before the menu is built, so this listener
    	// gets the multiplexer's events from then on.
    	inputMultiplexer.addProcessor(this);
    	
    	mainMenu = new MainMenu(inputMultiplexer, this);
    	
    	mainMenu.create();
    	
    	
	}

	@Override
	public void resize(int width, int height) {
		if(!inMenu){
			MainMode.resize(width, height);
		}
	}

	@Override
	public void render() {
		// Runs on the first frame only: hides the loading text and starts the menu camera at the
		// menu's roomHeight.
		if (!splashed){
			splashed = true;
			myRequestHandler.doneLoading(true);
			mainMenu.camera.position.y = mainMenu.roomHeight;
		}
		if(!inMenu){
			MainMode.render();
		}else{
			mainMenu.render();
		}
	}

	@Override
	public boolean keyDown(int keyCode) {
		if(!inMenu){
			MainMode.keyDown(keyCode);
		}else{
			mainMenu.keyDown(keyCode);
		}
		return false;
	}

	@Override
	public boolean keyUp(int keyCode) {
		if(!inMenu){
			MainMode.keyUp(keyCode);
		}else{
			mainMenu.keyUp(keyCode);
		}
		return false;
	}

	@Override
	public boolean touchDown(int x, int y, int pointer, int button) {
		if(!inMenu){
			MainMode.touchDown(x, y, pointer, button);
		} 
		return false;
	}

	@Override
	public boolean touchDragged(int x, int y, int pointer) {
		if(!inMenu){
			MainMode.touchDragged(x, y, pointer);
		}
		return false;
	}

	@Override
	public boolean touchUp(int x, int y, int pointer, int button) {
		if(!inMenu){
			MainMode.touchUp(x, y, pointer, button);
		}
		return false;
	}

	@Override
	public void pause() {
		// Ads are hidden on every pause; resume() shows them again only when returning to a game
		// in test mode.
		myRequestHandler.showAds(false);
		if(!inMenu){
			MainMode.pause();
		}
	}

	@Override
	public void resume() {
		if(!inMenu){
			MainMode.resume();
			if(MainMode.gamemode == WobblyBuildings.Gamemode.TEST){
				myRequestHandler.showAds(true);
			}
		}
	}

	@Override
	public void dispose() {
		MainMode.dispose();
		mainMenu.dispose();
	}
	
	/**
	 * Level, medals and settings are saved before the app is ended.
	 */
	public void exit(){
		MainMode.saveLevel();
		MainMode.saveMedals();
		MainMode.saveSettings();
		Gdx.app.exit();
		System.exit(0);
	}
	
	public void changeWhetherInMenu(boolean inMenu){
		this.inMenu = inMenu;
		
		// Entering the menu refreshes the level buttons, saves progress and stops any menu fling
		// still running.
		if(inMenu == true){
			mainMenu.updateButtonLevels();
			MainMode.saveLevel();
			MainMode.saveMedals();
			MainMode.saveSettings();
			mainMenu.controller.freezeNextFrame = true;
		}
		
	}
}
