/*
 * Shows the level-select screen in world units. create loads textures, the font and nine level
 * buttons, and registers a gesture detector fed by the inner camera controller; it must run before
 * render or tap. Each render lets the controller apply fling momentum and clamp the camera, then
 * draws the background, buttons, edge fades and logos. Taps reach tap through the controller only
 * while the parent is in the menu, and a hit on an unlocked button starts that level.
 */
package com.obrilio.buildings;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Vector2;
import com.obrilio.buildings.BitmapFont2.HAlignment;

import java.util.Vector;

public class MainMenu {
	Texture texture;
	Texture fadeDownTexture;
	Texture libGdxTexture;
	Texture greenButtonTexture;
	Texture yellowButtonTexture;
	Texture redButtonTexture;
	Texture bronzeMedalTexture;
	Texture silverMedalTexture;
	Texture goldMedalTexture;
	Texture titleTexture;
	SpriteBatch batch;
	BitmapFont2 arial;
	OrthographicCamera camera;
	MenuCameraController controller;
	GestureDetector gestureDetector;
	/**
	 * The room size in world units; camera zoom makes roomWidth fill the screen width, and the
	 * buttons, hit tests and clamping all use these units.
	 */
	int roomWidth = 100;
	int roomHeight = 280;
	int buttonWidth = 80;
	int buttonHeight = 20;
	Vector<Button> buttons;
	InputMultiplexer inputMultiplexer;
	Game parent;
	
	boolean backKeyReleasedWhileMenuOpen;
			
	MainMenu(InputMultiplexer i, Game p)
	{
		inputMultiplexer = i;
		parent = p;
	}
	
	public void create () {			
		texture = new Texture("data/menuBackground.png");
		fadeDownTexture = new Texture("data/fadeDown.png");
		libGdxTexture = new Texture("data/libGDXlogo.png");
		greenButtonTexture = new Texture("data/greenButton.png");
		yellowButtonTexture = new Texture("data/yellowButton.png");
		redButtonTexture = new Texture("data/redButton.png");
		
		titleTexture = new Texture("data/title.png");
		
		bronzeMedalTexture = new Texture("data/bronzeMedal.png");
		silverMedalTexture = new Texture("data/silverMedal.png");
		goldMedalTexture = new Texture("data/goldMedal.png");
		arial = new BitmapFont2(Gdx.files.internal("data/arial.fnt"), Gdx.files.internal("data/arial_0.png"), false);
		arial.setUseIntegerPositions(false);
					
		batch = new SpriteBatch();
		
		camera = new OrthographicCamera(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		
		// Built after the camera because its constructor writes camera.zoom; it also arms
		// freezeNextFrame so the first update cancels any fling.
		controller = new MenuCameraController();
		// The camera starts at the room top, and the controller's clamp then pulls it down to
		// roomHeight minus half the visible height, so the menu opens on the title.
		camera.position.y = roomHeight;
		
		gestureDetector = new GestureDetector(20, 0.5f, 2, 0.15f, controller);
		inputMultiplexer.addProcessor(gestureDetector);
		backKeyReleasedWhileMenuOpen = true;
		
		buttons = new Vector<Button>();
		// Button centres run from 200 down to 40 in steps of 20, equal to buttonHeight, so hit
		// bands touch without overlapping; targetLevel is index plus one, which updateButtonLevels
		// relies on when it copies medals[i] into button i.
		buttons.add(new Button(roomHeight - 80, "Level 1: Build a tower", 1));
		buttons.add(new Button(roomHeight - 80 - 20, "Level 2: Support the box", 2));
		buttons.add(new Button(roomHeight - 80 - 40, "Level 3: Build a platform", 3));
		buttons.add(new Button(roomHeight - 80 - 60, "Level 4: Wind-proof tower", 4));
		buttons.add(new Button(roomHeight - 80 - 80, "Level 5: Make a pylon", 5));
		buttons.add(new Button(roomHeight - 80 - 100, "Level 6: Support the box", 6));
		buttons.add(new Button(roomHeight - 80 - 120, "Level 7: Make a platform", 7));
		buttons.add(new Button(roomHeight - 80 - 140, "Level 8: Rocket support", 8));
		buttons.add(new Button(roomHeight - 80 - 160, "Level 9: Earthquake!", 9));
		updateButtonLevels();
	}

	public void render () {
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);					
			
		controller.update();
		camera.update();
		
		batch.setProjectionMatrix(camera.combined);
		batch.begin();
		
		batch.draw(texture, -0.5f * roomWidth, 0, roomWidth, roomHeight);
		
		drawButtons();
				
		// Visible height is screen height times zoom, so these strips sit on the bottom and top
		// screen edges; the second has a negative height, so it is drawn flipped and hangs 20
		// units down from the top edge.
		batch.draw(fadeDownTexture, -roomWidth * 0.5f, camera.position.y - Gdx.graphics.getHeight() * camera.zoom * 0.5f, roomWidth, 40);
		batch.draw(fadeDownTexture, -roomWidth * 0.5f, camera.position.y + Gdx.graphics.getHeight() * camera.zoom * 0.5f, roomWidth, -20);
		
		// The logo is drawn at 90% opacity, and the tint is reset to opaque before the title is
		// drawn.
		batch.setColor(1, 1, 1, 0.9f);
		
		batch.draw(libGdxTexture, -roomWidth * 0.5f, 0, roomWidth, roomWidth * 0.25f);
		
		batch.setColor(1, 1, 1, 1);
		
		batch.draw(titleTexture, -roomWidth * 0.5f, roomHeight - roomWidth * 0.5f - 12, roomWidth, roomWidth * 0.5f);
		
		batch.end();	
	}
	
	/**
	 * Levels below parent.MainMode.levelWereOn are green, and the current level is yellow unless
	 * the last level's medal is at least 1, in which case it is green too; the rest are red. For
	 * example, with levelWereOn 3 and no final medal, buttons 1 and 2 are green, 3 is yellow, and
	 * 4 to 9 are red.
	 */
	private void drawButtons()
	{
		Texture thisButtonTexture;
		arial.setScale(0.1f,  0.1f);

		for(int i = 0; i < buttons.size(); i++)
		{
			thisButtonTexture = redButtonTexture;
			if(buttons.get(i).targetLevel < parent.MainMode.levelWereOn ||
					(buttons.get(i).targetLevel == parent.MainMode.levelWereOn
					&& parent.MainMode.medals[parent.MainMode.numberOfLevels - 1] >= 1))
			{
				thisButtonTexture = greenButtonTexture;
			}
			else if(buttons.get(i).targetLevel == parent.MainMode.levelWereOn)
			{
				thisButtonTexture = yellowButtonTexture;
			}
			
			// Each button is drawn 16 units tall, from y-8 to y+8, which leaves a 2-unit gap
			// inside each 20-unit band.
			batch.draw(thisButtonTexture, -buttonWidth * 0.5f, buttons.get(i).y - buttonHeight * 0.5f + 2, buttonWidth, buttonHeight - 4);
			if(buttons.get(i).targetLevel <= parent.MainMode.levelWereOn)
			{
				arial.setColor(1f, 1f, 1f, 1f);
			}
			else
			{
				arial.setColor(1f, 1f, 1f, 0.75f);
			}
			arial.drawMultiLine(batch, buttons.get(i).text, -buttonWidth * 0.5f + 4, buttons.get(i).y + 2.5f, 0, HAlignment.LEFT);
			Texture myMedalTexture = null;
			// Medal codes 2, 3 and 4 pick bronze, silver and gold; any other value, including the
			// default 0, draws no icon.
			switch(buttons.get(i).myMedal)
			{
				case 2: myMedalTexture = bronzeMedalTexture; break;
				case 3: myMedalTexture = silverMedalTexture; break;
				case 4: myMedalTexture = goldMedalTexture; break;
			}
			if(myMedalTexture != null)
			{
				batch.draw(myMedalTexture, 25, buttons.get(i).y - 9.5f, 20, 20);
			}
		}
	}
				
	public boolean keyDown (int keycode) {
		// This is how back button is handled
		if(keycode == Keys.BACK || keycode == Keys.DEL)
		{
			parent.exit();
		}
		
		return false;
	}
	public boolean keyUp (int keycode) {
		if(keycode == Keys.BACK || keycode == Keys.DEL)
		{
			backKeyReleasedWhileMenuOpen = true;
		}
				
		return false;
	}
	
	/**
	 * Maps screen coordinates, whose y grows downward, to world coordinates. Example: a 480 by 800
	 * screen gives zoom 100/480 ≈ 0.208 and a visible height of about 166.7. At the top clamp the
	 * camera y is about 196.7, so with camera x at 0 a tap at (240, 400) maps to (0, 196.7),
	 * inside the band 190 to 210 of level 1.
	 */
	public boolean tap (float x,  float y,  int count)
	{
		Gdx.app.log("GestureDetectorTest", "TAPTAPTAPTAPTAP");
		
		float realx = camera.position.x - Gdx.graphics.getWidth() * camera.zoom * 0.5f + x * camera.zoom;
		float realy = camera.position.y + Gdx.graphics.getHeight() * camera.zoom * 0.5f - y * camera.zoom;
					
		if(realx > -buttonWidth * 0.5f && realx < buttonWidth * 0.5f)
		{
			for(int i = 0; i < buttons.size(); i++)
			{
				if(realy > buttons.get(i).y - buttonHeight * 0.5f
					&& realy < buttons.get(i).y + buttonHeight * 0.5f)
				{
					// The first band that holds the tap decides the result; a locked button takes
					// the tap and does nothing.
					if(buttons.get(i).targetLevel <= parent.MainMode.levelWereOn)
					{
						parent.MainMode.pauseMenu = false;
						parent.MainMode.changeLevel(buttons.get(i).targetLevel);
						parent.changeWhetherInMenu(false);
						parent.MainMode.controller.freezeNextFrame = true;
					}
					return false;
				}
			}
		}
		
		return false;
	}
	
	public void dispose () {
		texture.dispose();
		batch.dispose();
	}
	
	public boolean needsGL20()
	{
		return false;
	}
	
	/**
	 * Only indices below numberOfLevels are copied, so any later buttons keep their current medal
	 * value.
	 */
	public void updateButtonLevels()
	{
		for(int i = 0; i < buttons.size(); i++)
		{
			if(i < parent.MainMode.numberOfLevels)
			{
				buttons.get(i).setMedal(parent.MainMode.medals[i]);
			}
		}
	}
	
	class Button
	{
		int y;
		String text;
		String text2;
		int targetLevel;
		int myMedal;
		
		Button(int inity, String inittext, int inittargetLevel)
		{
			y = inity;
			text = inittext;
			text2 = inittext;
			targetLevel = inittargetLevel;
		}
		
		void setMedal(int medalStatus)
		{
			myMedal = medalStatus;
		}
	}
	
	class MenuCameraController implements GestureDetector.GestureListener {
		float velX, velY;
		boolean flinging = false;
		float initialScale = 1;
		float zoom = (float)roomWidth / Gdx.graphics.getWidth();
		boolean freezeNextFrame;

		MenuCameraController()
		{
			camera.zoom = zoom;
			freezeNextFrame = true;
		}
		
		@Override
		public boolean touchDown (float x, float y, int pointer, int button) {
			flinging = false;
			initialScale = camera.zoom;
			Gdx.app.log("MainMenu", "touch down at " + x + ", " + y);
			return false;
		}

		@Override
		public boolean tap (float x, float y, int count, int button) {
			Gdx.app.log("GestureDetectorTest", "tap at " + x + ", " + y + ", count: " + count);
			// The detector stays in the multiplexer, so taps are forwarded only while the parent
			// reports that it is in the menu.
			if(parent.inMenu)
			{
				parent.mainMenu.tap(x, y, count);
			}
			return false;
		}

		@Override
		public boolean longPress (float x, float y) {
			Gdx.app.log("GestureDetectorTest", "long press at " + x + ", " + y);
			return false;
		}

		@Override
		public boolean fling (float velocityX, float velocityY, int button) {
			flinging = true;
			velY = camera.zoom * velocityY * 0.5f;
			return false;
		}

		@Override
		public boolean pan (float x, float y, float deltaX, float deltaY) {
			// Screen y grows downward, so adding deltaY scaled by zoom makes the content follow
			// the finger.
			camera.position.add(0, camera.zoom * deltaY, 0);
			return false;
		}

		@Override
		public boolean panStop (float x, float y, int pointer, int button) {
			return false;
		}
		
		@Override
		public boolean zoom (float originalDistance, float currentDistance) 
		{			
			return false;
		}

		@Override
		public boolean pinch (Vector2 initialFirstPointer, Vector2 initialSecondPointer, Vector2 firstPointer,
			Vector2 secondPointer) {
			
			return false;
		}

		@Override
		public void pinchStop () {
		}
		
		public void update () {
			// freezeNextFrame cancels a fling once, on the first update after it is set, and then
			// clears itself.
			if(freezeNextFrame)
			{
				flinging = false;
				freezeNextFrame = false;
			}
			if (flinging) {
				// Speed drops 2% each frame, to about 30% after 60 frames, and becomes zero once
				// it is below 0.01.
				velY *= 0.98f;
				camera.position.add(-velX * Gdx.graphics.getDeltaTime(), velY * Gdx.graphics.getDeltaTime(), 0);
				if (Math.abs(velX) < 0.01f) velX = 0;
				if (Math.abs(velY) < 0.01f) velY = 0;
			}
			
			// Keeps the view inside the room: camera y stays between half the visible height and
			// roomHeight minus that, about 83.3 to 196.7 in the 480 by 800 example. If the view
			// were taller than the room, the later upper clamp would win.
			if(camera.position.y < Gdx.graphics.getHeight() * camera.zoom * 0.5f)
			{
				camera.position.y = Gdx.graphics.getHeight() * camera.zoom * 0.5f;
			}
			if(camera.position.y > roomHeight - Gdx.graphics.getHeight() * camera.zoom * 0.5f)
			{
				camera.position.y = roomHeight - Gdx.graphics.getHeight() * camera.zoom * 0.5f;
			}
		}
	}
}
