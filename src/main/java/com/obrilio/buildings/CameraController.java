/*
 * Turns touch gestures into camera moves and game actions, then keeps the camera inside the room
 * once per frame. Gesture callbacks only record intent in fields (dragCam, flinging with
 * velX/velY, initialScale, changeGameModeNextStep), and update() applies it: fling decay, a queued
 * mode change, zoom limits, then position limits. The limits come from calculateOutZoom(), which
 * the constructor runs, so innerMaxZoom, maxHeightZoom and outZoom are set before the first
 * update(). Every callback returns false, so no gesture is marked as handled.
 */
package com.obrilio.buildings;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Vector2;

class CameraController implements GestureDetector.GestureListener {
	float velX, velY;
	boolean flinging = false;
	float initialScale = 1;
	WobblyBuildings game;
	boolean draggingOrZooming;
	float dragProp;
	boolean dragCam;
	boolean changeGameModeNextStep;
	boolean freezeNextFrame;
	float innerMaxZoom, maxHeightZoom, outZoom, minZoom;
	
	
	public CameraController(WobblyBuildings wobblyGame) {
		game = wobblyGame;
		draggingOrZooming = false;
		dragProp = game.dragProp;
		dragCam = true;
		changeGameModeNextStep = false;
		freezeNextFrame = false;
		
		// Zoom 1000 is far out; the first update() clamps it down to outZoom, so the level opens
		// showing the whole room.
		calculateOutZoom();
		game.camera.zoom = 1000;
	}
	
	/**
	 * innerMaxZoom is the zoom at which the room width just fills the screen width, e.g. roomWidth
	 * 2000 on a 1000 px screen gives 2. maxHeightZoom fits roomHeight into the pixels left between
	 * the top button strip and the bottom drag strip. outZoom takes the larger, so the whole room
	 * fits both ways.
	 */
	public void calculateOutZoom(){
		innerMaxZoom = (float) game.roomWidth/Gdx.graphics.getWidth();
		maxHeightZoom = game.roomHeight/(Gdx.graphics.getWidth()*game.bottomButtonSize*game.topButtonScale + Gdx.graphics.getHeight()*game.dragProp);
		outZoom = Math.max(maxHeightZoom, innerMaxZoom);
	}

	@Override
	public boolean touchDown(float x, float y, int pointer, int button) {
		if(!game.parent.inMenu){
			// Outside test mode the camera is only dragged from the bottom strip of the screen
			if (game.gamemode == WobblyBuildings.Gamemode.TEST || y > Gdx.graphics.getHeight()*(1 - dragProp)) {
				dragCam = true;
			} else {
				dragCam = false;
			}
			flinging = false;
			// Saved so zoom() scales from the zoom the pinch began at, not from the changing
			// current value.
			initialScale = game.camera.zoom;
		}
		return false;
	}

	@Override
	public boolean tap(float x, float y, int count, int button) {
		if(!game.parent.inMenu && !game.exitMenu){
		
			Gdx.app.log("GestureDetectorTest", "tap at " + x + ", " + y + ", count: " + count);
	
			boolean doubleTapTest = (count == 2 && game.gamemode == WobblyBuildings.Gamemode.TEST);
			
			// The button layout depends on buttonsAtTop: bottom corner squares of side
			// bottomButtonSize*height, or top corner squares of side
			// bottomButtonSize*topButtonScale*width.
			if(!game.buttonsAtTop){
				
				// Bottom-right button, an edit-mode double tap or a test-mode double tap advances
				// to the next level, but only after a successful round that is not the last level.
				if(doubleTapTest || (game.gamemode == WobblyBuildings.Gamemode.EDIT && y > Gdx.graphics.getHeight()*(1-game.bottomButtonSize) 
						&& x > Gdx.graphics.getWidth()-game.bottomButtonSize*Gdx.graphics.getHeight()) || (game.gamemode == WobblyBuildings.Gamemode.EDIT && count == 2)){
					if(game.roundEnded){
						if(game.success && game.level < game.numberOfLevels){
							
							game.saveLevel();
							game.changeLevel(game.level+1);
							game.pauseMenu = false;
						}
					}
				}
				if (game.gamemode == WobblyBuildings.Gamemode.EDIT && y > Gdx.graphics.getHeight()*(1-game.bottomButtonSize)
						&& x < game.bottomButtonSize*Gdx.graphics.getHeight()){
					
					game.undoByOne();
				}
			} else{
				if(doubleTapTest || (game.gamemode == WobblyBuildings.Gamemode.EDIT &&  y < game.bottomButtonSize*game.topButtonScale*Gdx.graphics.getWidth() 
						&& x > Gdx.graphics.getWidth()-game.bottomButtonSize*game.topButtonScale*Gdx.graphics.getWidth())){
					// A test-mode double tap during a round or after a failure queues a switch
					// back. A finished, successful round advances the level. Otherwise the
					// top-right button opens the exit/pause menu.
					if(doubleTapTest && (!game.roundEnded || !game.success)){
						changeGameModeNextStep = true;
					} else if(game.roundEnded && game.success && (game.level < game.numberOfLevels)){
						game.saveLevel();
						game.changeLevel(game.level+1);
						game.pauseMenu = false;
					} else if(!doubleTapTest){
						game.exitMenu = true;
						game.pauseMenu = true;
						
						if(game.gamemode == WobblyBuildings.Gamemode.EDIT){
							Gdx.input.vibrate(50);
						}
					}
				}
				if (game.gamemode == WobblyBuildings.Gamemode.EDIT &&  y < game.bottomButtonSize*game.topButtonScale*Gdx.graphics.getWidth() 
						&& x < game.bottomButtonSize*game.topButtonScale*Gdx.graphics.getWidth()){
					game.undoByOne();
				}
				// An edit-mode double tap in the bottom drag strip starts a test. The switch
				// happens in update(), not inside this callback.
				if (game.gamemode == WobblyBuildings.Gamemode.EDIT && y > Gdx.graphics.getHeight()*(1-game.dragProp) && count == 2 && !game.exitMenu){
					changeGameModeNextStep = true;
					Gdx.input.vibrate(50);
					Gdx.app.log("Beginning test",  "count:  " + count);
				}
			}
		}
		return false;
	}

	@Override
	public boolean longPress(float x, float y) {
		if(game.parent.inMenu){
			
		}
		return false;
	}

	@Override
	public boolean fling(float velocityX, float velocityY, int button) {
		if(!game.parent.inMenu){
			if (dragCam) {
				flinging = true;
				// Scaled by zoom so the fling speed is in world units, halved to soften it.
				velX = game.camera.zoom * velocityX * 0.5f;
				velY = game.camera.zoom * velocityY * 0.5f;
			}
		}
		return false;
	}

	@Override
	public boolean pan(float x, float y, float deltaX, float deltaY) {
		if(!game.parent.inMenu){
			if (dragCam && !game.exitMenu) {
				// Touch y grows downward while world y grows upward, so x is negated and y is not.
				// Multiplying by zoom turns screen pixels into world units.
				game.camera.position.add(-deltaX * game.camera.zoom, (deltaY) * game.camera.zoom, 0);
			}
			
			if(!game.exitMenu){
				draggingOrZooming = true;
			}
		}
		return false;
	}

	@Override
	public boolean panStop(float x, float y, int pointer, int button) {
		return false;
	}
	
	@Override
	public boolean zoom(float originalDistance, float currentDistance) {
		if(!game.parent.inMenu){
			if (dragCam && !game.exitMenu) {
				// Spreading the fingers makes currentDistance larger and ratio below 1, which
				// zooms in; e.g. initialScale 2 with 100→200 px gives zoom 1.
				float ratio = originalDistance / currentDistance;
				game.camera.zoom = initialScale * ratio;
				System.out.println(game.camera.zoom);
			}
		}
		return false;
	}

	@Override
	public boolean pinch(Vector2 initialFirstPointer, Vector2 initialSecondPointer, Vector2 firstPointer, Vector2 secondPointer) {
		if(!game.parent.inMenu){
			if (!game.exitMenu){
				draggingOrZooming = true;
			}
		}
		return false;
	}

	@Override
	public void pinchStop() {
	}
	
	/**
	 * Must run once per frame with the frame time in seconds. Steps run in order: apply flags,
	 * move by fling, clamp zoom, then clamp position using the clamped zoom.
	 */
	public void update(float frametime){
		// The closest zoom-in: 30% of the room width across the screen.
		minZoom = 0.3f*game.roomWidth/Gdx.graphics.getWidth();
		if (freezeNextFrame){
			flinging = false;
			// Set when the menu is entered, so a fling still running does not carry over.
			freezeNextFrame = false;
		}
		if (changeGameModeNextStep){
			changeGameModeNextStep = false;
			game.changeGameMode();
		}
		if (flinging) {
			// Velocity decays by 8% per call, and the fling coasts until both axes fall below
			// 0.01.
			velX *= 0.92f;
			velY *= 0.92f;
			game.camera.position.add(-velX * frametime, (velY) * frametime, 0);
			if (Math.abs(velX) < 0.01f)
				velX = 0;
			if (Math.abs(velY) < 0.01f)
				velY = 0;
		}
		if(Gdx.input.isKeyPressed(Keys.A)){
			game.camera.zoom += 0.02d;
		}
		
		if(Gdx.input.isKeyPressed(Keys.Q)){
			game.camera.zoom -= 0.02d;
		}
		
		if (game.camera.zoom < minZoom){
			game.camera.zoom = minZoom;
		} else if (game.camera.zoom > outZoom){
			game.camera.zoom = outZoom;
		} 
		
		// When the view is narrower than the room, x is kept so both view edges stay inside [0,
		// roomWidth], e.g. width 1000, zoom 1, room 2000 gives x in [500, 1500]. Otherwise the
		// room is centred.
		if (game.camera.zoom < innerMaxZoom){
			if (game.camera.position.x < Gdx.graphics.getWidth()*0.5f*game.camera.zoom ){
				game.camera.position.x = Gdx.graphics.getWidth()*0.5f*game.camera.zoom;
			} else if (game.camera.position.x > game.roomWidth - Gdx.graphics.getWidth()*0.5f*game.camera.zoom ){
				game.camera.position.x = game.roomWidth - Gdx.graphics.getWidth()*0.5f*game.camera.zoom;
			}
		} else{
			game.camera.position.x = game.roomWidth * 0.5f;
		}
		// Same rule vertically, except the lower edge is offset by the top button strip and the
		// upper edge by the bottom drag strip; past maxHeightZoom the camera sits midway between
		// the two limits.
		if (game.camera.zoom < maxHeightZoom){
			if (game.camera.position.y < game.bottomButtonSize * Gdx.graphics.getWidth()*game.camera.zoom*game.topButtonScale){
				game.camera.position.y = game.bottomButtonSize * Gdx.graphics.getWidth()*game.camera.zoom*game.topButtonScale;
			} else if (game.camera.position.y > game.roomHeight - Gdx.graphics.getHeight()*dragProp*game.camera.zoom){
				game.camera.position.y = game.roomHeight - Gdx.graphics.getHeight()*dragProp*game.camera.zoom;
			}
		} else{
			game.camera.position.y = (game.bottomButtonSize * Gdx.graphics.getWidth()*game.camera.zoom*game.topButtonScale + game.roomHeight - Gdx.graphics.getHeight()*dragProp*game.camera.zoom)*0.5f;
		}
	}

}
