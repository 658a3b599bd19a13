/*
 * Runs one level of a rod-building puzzle on a 64-unit grid. In EDIT mode the player drags between
 * snap points to add RodConstruct segments to rodConstructs, which are checked against forbidden
 * zones, rod limits and undo snapshots. changeGameMode turns every player and level-supplied
 * segment into shared Node objects joined by Rod springs. In TEST mode render then steps them
 * under gravity, wind or earthquake until the timer runs out, checks the height or width target,
 * and records unlocks and medal tiers. Designs, medals and settings persist as XML files in
 * external storage; create must run once before render or any input handler.
 */
package com.obrilio.buildings;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlWriter;
import com.obrilio.buildings.BitmapFont2.HAlignment;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.Vector;

/**
 * The owner calls create once, then render every frame, and forwards keyUp, touchDown,
 * touchDragged and touchUp to it; pause drops a running test back to EDIT.
 */
public class WobblyBuildings{
	
	
	/**
	 * Level captured at touch-down; touchUp compares it with level so that a touch begun before a
	 * level switch cannot delete a rod or press Continue afterwards.
	 */
	int touchDownLevel;
	/**
	 * Set by touchDown when a press lands on an overlay button; touchUp acts only if the matching
	 * flag is set and the release is in the same region, then clears all four. render draws the
	 * highlight from them.
	 */
	boolean pressingYes, pressingNo, pressingSecondLeft, pressingSecondRight;
	boolean soundEnabled;
	/**
	 * High-graphics flag: when true render draws the level's background picture, otherwise it only
	 * clears to dark blue.
	 */
	boolean background;
	/**
	 * Records that the end-of-game congratulations has been shown; saved and loaded with the
	 * settings.
	 */
	boolean finalMessage;

	/**
	 * Highest unlocked level; raised to level+1 on a successful test and then written with
	 * saveSettings.
	 */
	int levelWereOn;

	int backgroundSpriteCacheID;
	
	/**
	 * When set, render shakes fixed nodes (and the level 9 background) sideways each physics step.
	 */
	boolean EARTHQUAKE;
	
	/**
	 * True while the current touch began in a top-corner button square; it blocks both rod
	 * dragging and tap-to-delete until touchUp clears it.
	 */
	boolean draggingOverButtons;
	/**
	 * Seconds the fail marker has been expanding; render draws it only while below 4, so the reset
	 * value 5 hides it.
	 */
	float failtime;
	float failpointx;
	float failpointy;
	/**
	 * Physics step counter since the mode last changed; it sets the earthquake phase.
	 */
	int totalSteps;
	
	enum Gamemode{EDIT, TEST}
	Gamemode gamemode;
	/**
	 * Snapped end of the rod being released, written by validToMakeNewRod. drawDrag declares
	 * locals of the same name, so its preview never touches these fields.
	 */
	int endSnapx, endSnapy;
	
	/**
	 * Grid pitch in world units. All snapping rounds to multiples of it, and invspacing (1/64 =
	 * 0.015625) lets code multiply instead of divide.
	 */
	static int spacing = 64;
	public float invspacing = (float)1/spacing;
	
	/**
	 * Drag positions are raw screen pixels with y growing downward; the snap values are world
	 * coordinates on the grid.
	 */
	int startDragx, startDragy, endDragx, endDragy, startSnapx, startSnapy;
	
	/**
	 * Player-built segments, the only ones counted against maxRods, saved to disk and deletable.
	 */
	Vector<RodConstruct> rodConstructs;
	/**
	 * Level-supplied segments from setupLevel; drawn, turned into rods for tests, and matched
	 * against for duplicates and splits, but never deleted.
	 */
	Vector<RodConstruct> fixedRodConstructs;
	/**
	 * Physics rods and nodes exist only during TEST; changeGameMode fills them and clears them on
	 * the way back to EDIT.
	 */
	Vector<Rod> rods;
	Vector<Node> nodes;
	/**
	 * Rectangles in which no rod start, end or midpoint may lie strictly inside.
	 */
	Vector<ForbiddenZone> forbiddenZones;
	/**
	 * Anchor points; a node created at one of these positions is built as fixed.
	 */
	Vector<ConstructionNode> fixedConstructionNodes;
	/**
	 * Every grid point of the room with a type used by drawgrid: 0 buildable, 1 forbidden, 2
	 * anchor.
	 */
	Vector<ConstructionNode> constructionNodes;

	Vector<WindyPoint> windyPoints;
	/**
	 * Snapshot stack of rodConstructs; the last entry always mirrors the current design and the
	 * first is the floor that undoByOne will not pop.
	 */
	Vector<Vector<RodConstruct>> undoRodConstructs;
	
	/**
	 * Relative to the external-storage root used by Gdx.files.external.
	 */
	String filedirectory = "Android/data/com.obrilio.buildings/files/";
	
	int framerate = 60;
	/**
	 * One sixtieth of a second, about 0.0167 s; each physics step spends two of these.
	 */
	float frametime = (float)1/framerate;

	/**
	 * addCurrentStateToUndo drops the oldest snapshot only when more than this many exist, so up
	 * to 51 are kept.
	 */
	int maxUndos = 50;
	
	float bottomButtonSize = 0.15f;
	/**
	 * Top buttons are squares of bottomButtonSize*topButtonScale = 0.225 of the screen width;
	 * touchDown uses the same measure in pixels.
	 */
	float topButtonScale = 1.5f;
	boolean buttonsAtTop = true;
	
	String collapsedMessage = "Building collapsed!";
	String rodBrokeMessage;
	
	boolean winds;
	/**
	 * Constant leftward force added to every moving node each step in windy levels, and the speed
	 * scale of the drifting wind dots.
	 */
	float windforce;
	
	Color centralMessageColor;
	String centralMessage;
	/**
	 * Seconds of remaining visibility for the central message: fully opaque above 1, fading below,
	 * hidden at 0.01 or less. Setting it to 2 gives one solid second and one second of fade.
	 */
	float centralMessageFade;
	
	Texture texture, exitTexture, nodeTexture, darkTexture, selectTexture, settingsTexture;
	Texture level1BackgroundTexture, level2BackgroundTexture, level3BackgroundTexture, level4BackgroundTexture,
	level5BackgroundTexture, level6BackgroundTexture, level7BackgroundTexture;
	Texture shortGirderTexture, longGirderTexture, buildGirderTexture;
	Texture buildNodeTexture;
	Texture buildNodeConstTexture;
	Texture blueBackTexture;
	Texture messageBoxTexture, fadeTexture;
	Texture boxTexture;
	Texture greenDotTexture, redCrossTexture, undoTexture;
	Texture pauseMenuTexture;
	Texture failPointTexture;
	Texture gridTexture;
	Texture noisyOverlayTexture;
	Texture mutedTexture, unmutedTexture;
	
	SpriteBatch2 batch;
	OrthographicCamera camera;
	ShapeRenderer shapeRenderer;

	CameraController controller;
	GestureDetector gestureDetector;

	float timeLeft;
	/**
	 * timeLimit is the test length in seconds from setupLevel; timeLeft counts it down during
	 * TEST.
	 */
	int timeLimit;
	
	/**
	 * targetHeight and targetWidth of 0 mean that objective is absent: no green line is drawn and
	 * no node has to pass it.
	 */
	int roomWidth, roomHeight, targetHeight, targetWidth, maxRods;
	String objective, objective2, testMessage2, messageTitle, messageDesc, endMessage2, failedObjectiveMessage;
	boolean roundEnded, prevRoundEnded, success;
	
	/**
	 * Each physics step advances 2/60 s and is taken only every 2/60 s of real time; gravity and
	 * rod stiffness are scaled by the same factor.
	 */
	float crappySpeedMultiplier = 2;
	int numberOfLevels = 9;
	float currentframetime;
	/**
	 * 50 times the multiplier, so 100 per unit of node mass.
	 */
	float gravity = 50*crappySpeedMultiplier;
	/**
	 * Longest rod in grid spacings: 2.4 * 64 = 153.6 world units, enforced before the end point is
	 * snapped.
	 */
	float maxlength = 2.4f;
	/**
	 * A tap removes the nearest player rod only within 2.5 spacings, 160 world units (25600
	 * squared).
	 */
	static float deleteDist = spacing*2.5f;
	float dragProp; //proportion of screen taken up by the menu
	/**
	 * Becomes true once a touch has moved far enough to count as a drag; it routes touchUp between
	 * building and tap-to-delete.
	 */
	boolean dragging;
	BitmapFont2 arial;
	/**
	 * Set while drawDrag shows a snapped preview with two distinct ends; touchUp then will not
	 * treat the release as a delete tap.
	 */
	boolean showingDragHelpers;

	float aspectRatio;
	
	/**
	 * Rod-count cut-offs for the medal tiers: at most goldRods rods for gold, silverRods for silver
	 * and bronzeRods for bronze.
	 */
	int silverRods, bronzeRods, goldRods;
	/**
	 * Best tier per level, indexed level-1: 0 none, 1 passed, 2 bronze, 3 silver, 4 gold. render
	 * only ever raises an entry.
	 */
	int[] medals;

	/**
	 * Earthquake displacement, a sum of three sines and so within -3..3; scaled by spacing*0.2 it
	 * moves anchors up to 38.4 world units.
	 */
	float offset;

	int movieFrame;
	/**
	 * While recording, each physics step after the first writes a PNG of the frame, numbered by
	 * movieFrame.
	 */
	boolean recordingMovie;
	
	boolean menuEnabled;
	/**
	 * exitMenu shows a full-screen overlay and pauses camera control; pauseMenu chooses the
	 * settings menu over the plain message box.
	 */
	boolean exitMenu, pauseMenu;
	boolean changingFromTESTtoEDIT;
	/**
	 * With parent.ads, raises the bottom test message by 40 density-scaled units so it clears the
	 * ad.
	 */
	boolean adVisible;
	
	boolean isBackKeyDown;
	
	int level;
	
	/**
	 * Shared with the owner; create adds the gesture detector to it and installs it as the input
	 * processor.
	 */
	public InputMultiplexer inputMultiplexer;
	
	Sound snap;
	
	/**
	 * Supplies ads, dpi, the ad handler and the main menu used on back and on unlocks.
	 */
	Game parent;
	
	/**
	 * Written by validToMakeNewRod and read by touchUp right after; drawDrag keeps its own local
	 * copy for the preview colour.
	 */
	boolean notInForbiddenZone;
	
	/**
	 * Fixed seed, so wind dot heights follow the same sequence every run.
	 */
	Random windRandom;
	
	/**
	 * Stores references only; textures, camera, collections and level data are all built in
	 * create.
	 */
	public WobblyBuildings(int level, InputMultiplexer newMultiplexer, Game parent){
		this.level = level;
		inputMultiplexer = newMultiplexer;
		this.parent = parent;
	}
	
	/**
	 * Order matters: medals must be sized before loading, the zone and anchor lists must exist
	 * before setupLevel fills them, and the collections must exist before createConstructionNodes,
	 * loadLevel and the undo snapshot. It finishes by switching to level 1 through changeLevel.
	 */
	public void create() {
		
		medals = new int[numberOfLevels];
		
		loadMedals();
		
		loadSettings();
		
		// setupLevel adds to these three lists, so they are created just before it runs.
		forbiddenZones = new Vector<ForbiddenZone>();
		fixedRodConstructs = new Vector<RodConstruct>();
		fixedConstructionNodes = new Vector<ConstructionNode>();
		
		setupLevel();
		
		dragProp = 0.3f;
		
		totalSteps = 0;
		isBackKeyDown = true;
		changingFromTESTtoEDIT = false;
		adVisible = false;
		recordingMovie = false;
		
		endMessage2 = "";
		failedObjectiveMessage = "";
		// Any value of 4 or more keeps the fail marker hidden until something sets it lower.
		failtime = 5;
		
		offset = 0;
		
		boxTexture = new Texture("data/blueprint.png");
		exitTexture = new Texture("data/exitBox.png");
		fadeTexture = new Texture("data/fadeBox.png");
		
		selectTexture = new Texture("data/selectBox.png");
		settingsTexture = new Texture("data/settingsButton.png");
		darkTexture = new Texture("data/darkBox.png");
		
		greenDotTexture = new Texture("data/greenDot.png");
		redCrossTexture = new Texture("data/redCross.png");

		nodeTexture = new Texture("data/node.png");
		shortGirderTexture = new Texture("data/girder1.png");
		longGirderTexture = new Texture("data/girder2.png");
		buildGirderTexture = new Texture("data/buildGirder.png");
		buildNodeTexture = new Texture("data/buildNode.png");
		buildNodeConstTexture = new Texture("data/buildNodeConst.png");
		messageBoxTexture = new Texture("data/messageBox.png");
		undoTexture = new Texture("data/undoButton.png");
		pauseMenuTexture = new Texture("data/pauseMenu.png");
		failPointTexture = new Texture("data/failPoint.png");
		
		level1BackgroundTexture = new Texture("data/level1background.jpg");
		level2BackgroundTexture = new Texture("data/level2background.jpg");
		level3BackgroundTexture = new Texture("data/level3background.jpg");
		level4BackgroundTexture = new Texture("data/level4background.jpg");
		level5BackgroundTexture = new Texture("data/level5background.jpg");
		level6BackgroundTexture = new Texture("data/level6background.jpg");
		level7BackgroundTexture = new Texture("data/level7background.jpg");
		
		mutedTexture = new Texture("data/muted.png");
		unmutedTexture = new Texture("data/unmuted.png");
		
		batch = new SpriteBatch2();
		batch.enableBlending();      
		
		camera = new OrthographicCamera( Gdx.graphics.getWidth(), Gdx.graphics.getHeight());

		aspectRatio = (float)Gdx.graphics.getHeight()/Gdx.graphics.getWidth();

		// Screen-to-world conversions throughout use getWidth()*zoom as the visible world width;
		// changeLevel later replaces this zoom with the controller's fitted value.
		camera.zoom = camera.zoom * Gdx.graphics.getWidth();
		controller = new CameraController(this);
		
		// Tap square half-size 20 px, 0.5 s between taps of a double tap, 2 s long press and 0.15
		// s fling delay, with the controller receiving gestures.
		gestureDetector = new GestureDetector(20,0.5f,2,0.15f,controller);
		
		inputMultiplexer.addProcessor(gestureDetector);
		Gdx.input.setInputProcessor(inputMultiplexer);
		// Catching back lets keyUp return to the menu or leave TEST instead of the system closing
		// the app.
		Gdx.input.setCatchBackKey(true);
		
		currentframetime = 0;
		showingDragHelpers = false;
		
		exitMenu = false;
		
		pressingYes = pressingNo = false;
		
		
		roundEnded = false;
		prevRoundEnded = false;
		success = false;

		pressingSecondLeft = pressingSecondRight = false;

		arial = new BitmapFont2(Gdx.files.internal("data/arial.fnt"), Gdx.files.internal("data/arial_0.png"), false);
		arial.setUseIntegerPositions(false);

		gamemode = Gamemode.EDIT;
		shapeRenderer = new ShapeRenderer();
		nodes = new Vector<Node>();
		rods = new Vector<Rod>();
		
		rodConstructs = new Vector<RodConstruct>();
		constructionNodes = new Vector<ConstructionNode>();
		undoRodConstructs = new Vector<Vector<RodConstruct>>();
		windyPoints = new Vector<WindyPoint>();
		// Built before createConstructionNodes so the windy-point list exists; wind dots
		// themselves come from setupLevel in changeLevel.
		windRandom = new Random(3425);
		
		createConstructionNodes();
		
		dragging = false;
		menuEnabled = false;
		
		draggingOverButtons = false;
		
		centralMessage = "";
		centralMessageFade = 0;
		
		centralMessageColor = new Color(1,1,1,1);
		
		messageTitle = "";
		messageDesc = "";

		loadLevel();
		
		// Baseline snapshot so the first undo has a state to return to.
		addCurrentStateToUndo();

		changeLevel(1);
	}

	/**
	 * Each frame decides whether a physics step is due, steps the timer and evaluates the round,
	 * records medals, moves nodes, updates the camera, then draws background, room frame,
	 * objective lines and the mode's interface. The central message and the overlay come last so
	 * they sit on top.
	 */
	public void render() {
		
		batch.begin();
		
		
		if(Gdx.input.isKeyPressed(131)) Gdx.app.exit();
		
		boolean realadvance;
		// In TEST a step is due once 2/60 s has gathered; the counter is then zeroed rather than
		// reduced, so at 60 fps every second frame steps. EDIT always counts as a step.
		currentframetime += Gdx.graphics.getDeltaTime();
		if(currentframetime < frametime*crappySpeedMultiplier && gamemode == Gamemode.TEST) realadvance = false;
		else{
			realadvance = true;
			currentframetime = 0;
		}
		
		if(gamemode == Gamemode.TEST && realadvance){
			// The timer loses 2/60 per step, matching real time at the intended 30 steps per
			// second.
			if(!roundEnded && timeLeft > 0){
				timeLeft -= frametime*crappySpeedMultiplier;
			}
			else{
				// The objective is judged once, on the first step after the timer runs out, and
				// only if nothing else has ended the round. Success starts true and is cleared if
				// no node rises above targetHeight or reaches past targetWidth.
				if(!roundEnded){
					success = true;
					// Strictly above: for level 1 (352) a node must sit on the 384 row, since grid
					// rows are multiples of 64.
					if(targetHeight != 0){
						boolean areAnyHighEnough = false;
						for(int i = 0; i < nodes.size(); i++){
							if(nodes.get(i).position.y > targetHeight){
								areAnyHighEnough = true;
								break;
							}
						}
						if(!areAnyHighEnough){
							success = false;
							failReason = FailReason.FAILEDOBJECTIVE;
						}
					}
					if(targetWidth != 0){
						boolean areAnyWideEnough = false;
						for(int i = 0; i < nodes.size(); i++){
							if(nodes.get(i).position.x > targetWidth){
								areAnyWideEnough = true;
								break;
							}
						}
						if(!areAnyWideEnough){
							success = false;
							failReason = FailReason.FAILEDOBJECTIVE;
						}
					}
				}
				roundEnded = true;
				if(success){
					// Unlocks the next level only if there is one and it is not already unlocked,
					// so settings are saved once per new unlock.
					if(level < numberOfLevels){
						if(levelWereOn < level+1){
							levelWereOn = level+1;
							parent.mainMenu.updateButtonLevels();
							saveSettings();
						}
					}
				}
			}
		}
		
		// Re-run every frame while the ended round is a success; Math.max keeps the best tier.
		// Example for level 1 (gold 9, silver 12): 10 rods fails gold, passes silver, storing at
		// least 3.
		if(roundEnded && success){
			// The messages and the pause-menu table use the same thresholds.
			if(rodConstructs.size() <= goldRods){
				medals[level-1] = Math.max(4, medals[level-1]);
			}
			else if(rodConstructs.size() <= silverRods){
				medals[level-1] = Math.max(3, medals[level-1]);
			}
			else if(rodConstructs.size() <= bronzeRods){
				medals[level-1] = Math.max(2, medals[level-1]);
			}
			else{
				medals[level-1] = Math.max(1, medals[level-1]);
			}
		}

		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

		if(gamemode == Gamemode.EDIT){
			// Keeps anchors and the level 9 background unshaken while editing.
			offset = 0;
		}
		
		// Each live rod updates before any node is pushed or integrated in the same step.
		if(realadvance && gamemode == Gamemode.TEST){
			int times = 1;
			for(int times2 = 0; times2 < times; times2++){
				for(int i = 0; i < rods.size(); i++){
					if(!rods.get(i).dead) rods.get(i).update();
				}
				if(EARTHQUAKE){
					offset = (float)Math.sin((totalSteps)*frametime*2*crappySpeedMultiplier) +
							(float)Math.sin((totalSteps)*frametime*3.1f*crappySpeedMultiplier) +
							(float)Math.sin((totalSteps)*frametime*0.1f*crappySpeedMultiplier);
				}
				for(int i = 0; i < nodes.size(); i++){
					// Nodes created at x = 0, on the left wall, are skipped entirely and never
					// move; the level 3 and 7 wall fixtures rely on this.
					if(nodes.get(i).initx != 0){
						if(nodes.get(i).fixed){
							// Anchors are placed, not simulated: initial x plus the earthquake
							// offset, so without an earthquake they stay put.
							nodes.get(i).position.x =  nodes.get(i).initx + offset*spacing*0.2f;
						}
						else{
							// Gravity scales with node mass, while the wind force is the same for
							// every node whatever its mass.
							nodes.get(i).force.add(new Vector2(0, -gravity * nodes.get(i).mass));
							if(winds) nodes.get(i).force.add(new Vector2(-windforce, 0));
							nodes.get(i).updateNewton();
						}
					}
				}
				totalSteps++;
			}
		}

		// Camera movement is frozen while an overlay is open.
		if(!exitMenu) controller.update(frametime);
		camera.update();
		batch.setProjectionMatrix(camera.combined);
		shapeRenderer.setProjectionMatrix(camera.combined);

		if(background){
			// glClear already ran this frame, so this colour takes effect on the next frame's
			// clear.
			Gdx.gl.glClearColor(98f/255f, 87f/255f, 116f/255f, 1);
			// Backgrounds are drawn twice the room size starting half a room left and below, so
			// the picture extends past every wall; levels and pictures are not paired one-to-one.
			switch(level){
			case 1:
			default:
				batch.draw(level1BackgroundTexture,-roomWidth*0.5f,-roomHeight*0.5f,roomWidth*2,roomHeight*2);
				break;
			case 2:
				batch.draw(level2BackgroundTexture,-roomWidth*0.5f,-roomHeight*0.5f,roomWidth*2,roomHeight*2);
				break;
			case 3:
			case 7:
				batch.draw(level3BackgroundTexture,-roomWidth*0.5f,-roomHeight*0.5f,roomWidth*2,roomHeight*2);
				break;
			case 4:
				batch.draw(level5BackgroundTexture,-roomWidth*0.5f,-roomHeight*0.5f,roomWidth*2,roomHeight*2);
				break;
			case 5:
				batch.draw(level6BackgroundTexture,-roomWidth*0.5f,-roomHeight*0.5f,roomWidth*2,roomHeight*2);
				break;
			case 6:
				batch.draw(level7BackgroundTexture,-roomWidth*0.5f,-roomHeight*0.5f,roomWidth*2,roomHeight*2);
				break;
			case 8:
				batch.draw(level4BackgroundTexture,-roomWidth*0.5f,-roomHeight*0.5f,roomWidth*2,roomHeight*2);
				break;
			case 9:
				batch.draw(level1BackgroundTexture,-roomWidth*0.5f + offset*spacing*0.2f,-roomHeight*0.5f,roomWidth*2,roomHeight*2);
				break;
			}
		}
		else{
			Gdx.gl.glClearColor(0, 0, 0.3f, 1);
		}
		
		// Half-thickness of the wall bars: each wall is a quad 16 units thick centred on the room
		// edge.
		int width = 8;
		float color = Color.toFloatBits(0.55f,0.55f,0.55f,1);
		//draw bounding box
		batch.drawQuad(
				buildGirderTexture,
				0,width,0,-width,roomWidth,-width,roomWidth,width, color);
		batch.drawQuad(
				buildGirderTexture,
				0,roomHeight+width,0,roomHeight-width,roomWidth,roomHeight-width,roomWidth,roomHeight+width, color);
		batch.drawQuad(
				buildGirderTexture,
				width,0,-width,0,-width,roomHeight,width, roomHeight, color);
		batch.drawQuad(
				buildGirderTexture,
				roomWidth+width,0,roomWidth-width,0,roomWidth-width,roomHeight,roomWidth+width, roomHeight, color);

		//draw objective line
		if(targetHeight != 0){
			color = Color.toFloatBits(0.5f,1,0.5f,1);
			batch.drawQuad(
					buildGirderTexture,
					0,targetHeight+width,0,targetHeight-width,roomWidth,targetHeight-width,roomWidth,targetHeight+width, color);
		}
		if(targetWidth != 0){
			color = Color.toFloatBits(0.5f,1,0.5f,1);
			batch.drawQuad(
					buildGirderTexture,
					targetWidth+width,0,targetWidth-width,0,targetWidth-width,roomHeight,targetWidth+width, roomHeight, color);
		}
		// The drag preview comes before the grid so the snap points draw over it.
		if(dragging) drawDrag();
		if(gamemode == Gamemode.EDIT) drawgrid();

		// Both borders use 2% of the visible world width, keeping padding equal in x and y.
		float xborder = 0.02f*Gdx.graphics.getWidth()*camera.zoom;
		float yborder = 0.02f*Gdx.graphics.getWidth()*camera.zoom;

		// The actual game
		if (gamemode != Gamemode.EDIT){
			for (int i = 0; i < rods.size(); i++){
				if(!rods.get(i).dead) rods.get(i).render();
			}
			for (int i = 0; i < nodes.size(); i++){
				if(nodes.get(i).visible) nodes.get(i).render();
			}
			
			if(winds) drawWind();
			
			// The marker grows with size = failtime * visible width * 0.1 and fades as 1 -
			// failtime/4; at failtime 2 it is half opaque with a half-size of 20% of the view
			// width.
			if(failtime < 4){
				failtime += Gdx.graphics.getDeltaTime();
				batch.setColor(1, 0, 0, 1-failtime*0.25f > 0 ? 1-failtime*0.25f : 0);
				float size = failtime*camera.zoom*Gdx.graphics.getWidth()*0.1f;
				batch.draw(failPointTexture,failpointx-size,failpointy-size,size*2,size*2);
			}
			
			// The batch is flushed before reading pixels so the capture holds the world drawn so
			// far but none of the text drawn below; frame 0 is skipped.
			if(realadvance && recordingMovie){
				batch.end();
				if(movieFrame > 0){
					FileHandle file = Gdx.files.external("WobblyMovie/Screenshot" + movieFrame + ".png");
					saveScreenshot(file);
				}
				movieFrame++;
				batch.begin();
			}

			// Draw top left timer text on black
			batch.setColor(1, 1, 1, 1); // Make sure to stop it being gray on next render
			float timerScale = camera.zoom * 0.001f * Gdx.graphics.getWidth();
			arial.setScale(timerScale,timerScale);
			arial.setColor(0,0,0,1);
			// Rounds up to tenths (3.21 s shows 3.3 s); abs turns the -0.0 produced once the last
			// decrement takes the timer just below zero into 0.0.
			String rodMessage = "Time left: " + Math.abs((Math.ceil(timeLeft * 10) / 10.0)) + "s";
			// This first draw only supplies the bounds; the dark box drawn next covers it and the
			// white text goes on top.
			BitmapFont2.TextBounds timerBounds = arial.drawMultiLine(batch, rodMessage, camera.position.x-Gdx.graphics.getWidth()*camera.zoom*0.453f, camera.position.y + 0.48f*Gdx.graphics.getHeight()*camera.zoom);

			batch.draw(darkTexture,camera.position.x-Gdx.graphics.getWidth()*camera.zoom*0.453f-xborder,camera.position.y + 0.48f*Gdx.graphics.getHeight()*camera.zoom - timerBounds.height - 0.75f*yborder, timerBounds.width + 2*xborder, timerBounds.height + 2*xborder);
			arial.setColor(1,1,1,1);
			arial.drawMultiLine(batch, rodMessage, camera.position.x-Gdx.graphics.getWidth()*camera.zoom*0.453f, camera.position.y + 0.48f*Gdx.graphics.getHeight()*camera.zoom);

			if(roundEnded){
				arial.setColor(0,0,0,1);
				String endMessage;
				if (success) {
					endMessage = "Success!";
					if (level<numberOfLevels) {
						endMessage2 = "Double-tap to go to next level\nPress back to return";
					} else {
						endMessage2 = "Press back to return";
					}
					// Uses the same rod-count cut-offs as the medal stored above, so label and
					// saved tier agree.
					if(rodConstructs.size() <= goldRods){
						testMessage2 = "Gold medal!";
					}
					else if(rodConstructs.size() <= silverRods){
						testMessage2 = "Silver medal!";
					}
					else if(rodConstructs.size() <= bronzeRods){
						testMessage2 = "Bronze medal!";
					}
					else{
						testMessage2 = "Passed!";
					}
				} 
				else {
					endMessage = "Failed!";
					// Chooses the failure text by failReason, falling back to a generic line when
					// none of the three matches.
					if(failReason == FailReason.COLLAPSED) testMessage2 = collapsedMessage;
					else if(failReason == FailReason.FAILEDOBJECTIVE) testMessage2 = failedObjectiveMessage;
					else if(failReason == FailReason.RODBROKE) testMessage2 = rodBrokeMessage;
					else testMessage2 = "Level failed!";
					endMessage2 = "Press back to return";
				}
				arial.setColor(0, 0, 0, 1);
				BitmapFont2.TextBounds textBounds = arial.drawMultiLine(batch, endMessage, camera.position.x, camera.position.y + 0.045f*Gdx.graphics.getHeight()*camera.zoom,0,HAlignment.CENTER);
				batch.draw(darkTexture,camera.position.x-textBounds.width*0.5f-xborder,camera.position.y + 0.045f*Gdx.graphics.getHeight()*camera.zoom - textBounds.height - 0.75f*yborder, textBounds.width+2*xborder, textBounds.height+2*xborder);

				if(success){
					arial.setColor(0.5f, 1f, 0.5f, 1);
				}
				else{
					arial.setColor(1f, .5f, .5f, 1);
				}
				arial.drawMultiLine(batch, endMessage, camera.position.x, camera.position.y + 0.045f*Gdx.graphics.getHeight()*camera.zoom,0,HAlignment.CENTER);
			}

			arial.setColor(0,0,0,1);
			BitmapFont2.TextBounds testMessageBounds = arial.drawMultiLine(batch, testMessage2,camera.position.x + Gdx.graphics.getWidth()*camera.zoom*0.473f, camera.position.y + 0.48f*Gdx.graphics.getHeight()*camera.zoom,0,HAlignment.RIGHT);
			// A negative width makes the box extend leftward from the right edge, matching the
			// right-aligned text.
			batch.draw(darkTexture,camera.position.x + Gdx.graphics.getWidth()*camera.zoom*0.473f+xborder,camera.position.y + 0.48f*Gdx.graphics.getHeight()*camera.zoom - testMessageBounds.height - 0.75f*yborder, -testMessageBounds.width-2*xborder, testMessageBounds.height+2*xborder);
			if(!roundEnded){
				arial.setColor(1, 1, 1, 1);
			}
			else{
				if(success){
					// Colours the result line by tier: gold, silver-grey, bronze, or green for a
					// plain pass.
					if(rodConstructs.size() <= goldRods){
						arial.setColor(1f, 0.84f, 0f, 1);
					}
					else if(rodConstructs.size() <= silverRods){
						arial.setColor(0.79f, 0.75f, 0.73f, 1);
					}
					else if(rodConstructs.size() <= bronzeRods){
						arial.setColor(0.8f, 0.5f, 0.2f, 1);
					}
					else{
						arial.setColor(0.2f, 1f, 0.2f, 1);
					}
				}
				else{
					arial.setColor(1f, 0.5f, 0.5f, 1);
				}
			}
			arial.drawMultiLine(batch, testMessage2,camera.position.x + Gdx.graphics.getWidth()*camera.zoom*0.473f, camera.position.y + 0.48f*Gdx.graphics.getHeight()*camera.zoom,0,HAlignment.RIGHT);

			// Win or lose message
			arial.setColor(0,0,0,0);
			BitmapFont2.TextBounds endMessage2Bounds = arial.drawMultiLine(batch, endMessage2, camera.position.x, camera.position.y,0,HAlignment.CENTER);
			// Only the measured width and height are used; the box and the visible text are placed
			// near the bottom of the view.
			batch.draw(darkTexture,camera.position.x-endMessage2Bounds.width*0.5f-xborder,camera.position.y - Gdx.graphics.getHeight()*camera.zoom*0.455f-0.75f*yborder + (parent.ads && adVisible ? 40*camera.zoom*parent.dpi : 0), endMessage2Bounds.width+2*xborder, endMessage2Bounds.height+2*xborder);
			arial.setColor(1,1,1,1);
			arial.drawMultiLine(batch, endMessage2, camera.position.x, camera.position.y - Gdx.graphics.getHeight()*camera.zoom*0.455f + endMessage2Bounds.height + (parent.ads && adVisible ? 40*camera.zoom*parent.dpi : 0),0,HAlignment.CENTER);

		}
		else{
			drawRodConstructs();

			// Draw bottom "box" texture
			batch.draw(boxTexture, camera.position.x-Gdx.graphics.getWidth()*camera.zoom*0.5f, camera.position.y-0.5f*Gdx.graphics.getHeight()*camera.zoom,Gdx.graphics.getWidth()*camera.zoom,dragProp*Gdx.graphics.getHeight()*camera.zoom);
			// Draw top left and right text here on black
			float textScale = camera.zoom * 0.001f * Gdx.graphics.getWidth();
			arial.setScale(textScale, textScale);
			arial.setColor(0,0,0,1);
			BitmapFont2.TextBounds textBounds = arial.drawMultiLine(batch, objective, camera.position.x, camera.position.y + 0.48f*Gdx.graphics.getHeight()*camera.zoom,0,HAlignment.CENTER);
			batch.draw(darkTexture,camera.position.x-textBounds.width*0.5f-xborder,camera.position.y + 0.48f*Gdx.graphics.getHeight()*camera.zoom - textBounds.height - 0.75f*yborder, textBounds.width+2*xborder, textBounds.height+2*xborder);
			arial.setColor(0,0,0,1);
			String rodMessage = "Rods used: " + rodConstructs.size() + "/" + maxRods;
			// The rod counter goes left-aligned under the objective when buttons are at the
			// bottom, and centred under it when they are at the top.
			if(!buttonsAtTop){
				BitmapFont2.TextBounds rodMessageBounds = arial.drawMultiLine(batch, rodMessage, camera.position.x - Gdx.graphics.getWidth()*camera.zoom*0.453f, camera.position.y + 0.46f*Gdx.graphics.getHeight()*camera.zoom - textBounds.height);
				batch.draw(darkTexture,camera.position.x - Gdx.graphics.getWidth()*camera.zoom*0.453f-xborder,camera.position.y + 0.46f*Gdx.graphics.getHeight()*camera.zoom - textBounds.height - rodMessageBounds.height - 0.75f*yborder, rodMessageBounds.width+2*xborder, rodMessageBounds.height+2*xborder);
			}
			else{
				BitmapFont2.TextBounds rodMessageBounds = arial.drawMultiLine(batch, rodMessage, camera.position.x, camera.position.y + 0.46f*Gdx.graphics.getHeight()*camera.zoom - textBounds.height,0,HAlignment.CENTER);
				// The box drops further when the objective spans two lines, so it sits behind the
				// counter rather than the objective.
				batch.draw(darkTexture,camera.position.x-textBounds.width*0.5f-xborder,camera.position.y + 0.46f*Gdx.graphics.getHeight()*camera.zoom - (objective.contains("\n") ? 2.6f*textBounds.height : 1*textBounds.height) - rodMessageBounds.height - 0.75f*yborder, textBounds.width+2*xborder, textBounds.height+2*xborder);
			}
			
			// The secondary objective is drawn at the right only when it has text.
			if(!objective2.equals("")){
				arial.setColor(0,0,0,1);
				BitmapFont2.TextBounds objective2Bounds = arial.drawMultiLine(batch, objective2, camera.position.x + Gdx.graphics.getWidth()*camera.zoom*0.453f,camera.position.y + 0.46f*Gdx.graphics.getHeight()*camera.zoom - textBounds.height,0,HAlignment.RIGHT);
				batch.draw(darkTexture,camera.position.x + Gdx.graphics.getWidth()*camera.zoom*0.453f+xborder,camera.position.y + 0.46f*Gdx.graphics.getHeight()*camera.zoom - textBounds.height - objective2Bounds.height - 0.75f*yborder, -objective2Bounds.width-2*xborder, objective2Bounds.height+2*xborder);
				arial.setColor(1,1,1,1);
				arial.drawMultiLine(batch, objective2, camera.position.x + Gdx.graphics.getWidth()*camera.zoom*0.453f,camera.position.y + 0.46f*Gdx.graphics.getHeight()*camera.zoom - textBounds.height,0,HAlignment.RIGHT);
			}

			arial.setColor(1, 1, 1, 1);
			arial.drawMultiLine(batch, objective, camera.position.x, camera.position.y + 0.48f*Gdx.graphics.getHeight()*camera.zoom,0,HAlignment.CENTER);
			// The counter turns red once the limit is reached.
			if(rodConstructs.size() < maxRods){
				arial.setColor(1, 1, 1, 1);
			}
			else{
				arial.setColor(1f, 0.5f, 0.5f, 1);
			}
			if(!buttonsAtTop){
				arial.drawMultiLine(batch, rodMessage, camera.position.x-Gdx.graphics.getWidth()*camera.zoom*0.453f, camera.position.y + 0.46f*Gdx.graphics.getHeight()*camera.zoom - textBounds.height);
			}
			else{
				arial.drawMultiLine(batch, rodMessage, camera.position.x, camera.position.y + 0.46f*Gdx.graphics.getHeight()*camera.zoom - textBounds.height,0,HAlignment.CENTER);
			}
			// Draw bottom text
			arial.setColor(1,1,1,0.9f);
			// Scaled from the strip height rather than the view width so the instructions fit the
			// strip.
			textScale = Gdx.graphics.getHeight()*dragProp*camera.zoom * 0.0026f;
			arial.setScale(textScale, textScale);
			String lowerBoxInstructions = "Drag here to move the view\nPinch here to zoom";
			if(buttonsAtTop) lowerBoxInstructions += "\nDrag above to create rods\nTap rods to delete them";
			lowerBoxInstructions += "\nDouble-tap here to begin test";
			arial.drawMultiLine(batch, lowerBoxInstructions,
					camera.position.x,
					camera.position.y-(0.535f-dragProp)*Gdx.graphics.getHeight()*camera.zoom,0,HAlignment.CENTER);

			if(!buttonsAtTop){
				// With bottom buttons, they fade while the camera is being dragged or zoomed.
				if(controller.draggingOrZooming) batch.setColor(1, 1, 1, 0.2f);
				else batch.setColor(1, 1, 1, 1);
			}
			else{
				batch.setColor(1, 1, 1, 0.65f);
			}
			
			if(!buttonsAtTop){
				batch.draw(undoTexture, camera.position.x-Gdx.graphics.getWidth()*camera.zoom*0.5f, camera.position.y-Gdx.graphics.getHeight()*camera.zoom*0.5f,bottomButtonSize*Gdx.graphics.getHeight()*camera.zoom,bottomButtonSize*Gdx.graphics.getHeight()*camera.zoom);
				batch.draw(settingsTexture, camera.position.x+(Gdx.graphics.getWidth()*0.5f-bottomButtonSize*Gdx.graphics.getHeight())*camera.zoom, camera.position.y-Gdx.graphics.getHeight()*camera.zoom*0.5f,bottomButtonSize*Gdx.graphics.getHeight()*camera.zoom,bottomButtonSize*Gdx.graphics.getHeight()*camera.zoom);
			}
			else{
				// Top buttons are squares of 0.225 of the visible width in the top corners, the
				// same squares touchDown treats as button presses.
				batch.draw(undoTexture, camera.position.x-Gdx.graphics.getWidth()*camera.zoom*0.5f, camera.position.y+Gdx.graphics.getHeight()*camera.zoom*0.5f-bottomButtonSize*Gdx.graphics.getWidth()*camera.zoom*topButtonScale,bottomButtonSize*Gdx.graphics.getWidth()*camera.zoom*topButtonScale,bottomButtonSize*Gdx.graphics.getWidth()*camera.zoom*topButtonScale);
				batch.draw(settingsTexture, camera.position.x+(Gdx.graphics.getWidth()*0.5f-bottomButtonSize*Gdx.graphics.getWidth()*topButtonScale)*camera.zoom, camera.position.y+Gdx.graphics.getHeight()*camera.zoom*0.5f-bottomButtonSize*Gdx.graphics.getWidth()*camera.zoom*topButtonScale,bottomButtonSize*Gdx.graphics.getWidth()*camera.zoom*topButtonScale,bottomButtonSize*Gdx.graphics.getWidth()*camera.zoom*topButtonScale);
				batch.setColor(1, 1, 1, 1);
			}
		}


		if(centralMessageFade>0.01f){
			// Draw central text
			float textScale = camera.zoom * 0.001f * Gdx.graphics.getWidth();
			arial.setScale(textScale, textScale);
			// Invisible measuring pass; the real draw follows with the fade alpha.
			arial.setColor(0,0,0,0);
			BitmapFont2.TextBounds textBounds = arial.drawMultiLine(batch, centralMessage, camera.position.x, camera.position.y + dragProp*Gdx.graphics.getHeight()*camera.zoom*0.5f,0,HAlignment.CENTER);
			if(centralMessageFade > 1){
				batch.setColor(1,1,1,1);
			}
			else{
				batch.setColor(1,1,1,centralMessageFade);
			}
			batch.draw(darkTexture,camera.position.x-textBounds.width*0.5f-xborder,camera.position.y + dragProp*Gdx.graphics.getHeight()*camera.zoom*0.5f - textBounds.height - 0.75f*yborder, textBounds.width+2*xborder, textBounds.height+2*xborder);
			batch.setColor(1,1,1,1);
			if(centralMessageFade > 1){
				arial.setColor(centralMessageColor.r, centralMessageColor.g, centralMessageColor.b, 1);
			}
			else{
				arial.setColor(centralMessageColor.r, centralMessageColor.g, centralMessageColor.b, centralMessageFade);
			}
			arial.drawMultiLine(batch, centralMessage, camera.position.x, camera.position.y + dragProp*Gdx.graphics.getHeight()*camera.zoom*0.5f,0,HAlignment.CENTER);
			// The fade drains by real frame time, so it runs the same on any frame rate.
			centralMessageFade -= Gdx.graphics.getDeltaTime();
		}


		if(exitMenu){
			//Fade to black
			batch.setColor(1,1,1,0.9f);
			// Darkens the whole view behind the overlay.
			batch.draw(fadeTexture, camera.position.x-Gdx.graphics.getWidth()*camera.zoom*0.5f, camera.position.y-0.5f*Gdx.graphics.getHeight()*camera.zoom,Gdx.graphics.getWidth()*camera.zoom, Gdx.graphics.getHeight()*camera.zoom);
			batch.setColor(1,1,1,1);
			
			// The plain message box, used for level intros and the completion message, has only a
			// Continue button.
			if(!pauseMenu){
				batch.draw(messageBoxTexture, camera.position.x-Gdx.graphics.getWidth()*camera.zoom*0.5f, camera.position.y-Gdx.graphics.getWidth()*camera.zoom*0.5f,
						Gdx.graphics.getWidth()*camera.zoom, Gdx.graphics.getWidth()*camera.zoom);
				
				float scale = Gdx.graphics.getWidth()*camera.zoom * 0.0022f;
				arial.setColor(1,1,1,1);
				arial.setScale(scale,scale);
				arial.drawMultiLine(batch, messageTitle,
						camera.position.x,
						camera.position.y + Gdx.graphics.getWidth()*camera.zoom*0.435f,0,HAlignment.CENTER);

				scale = Gdx.graphics.getWidth()*camera.zoom * 0.0019f;
				arial.setScale(scale,scale);
				arial.draw(batch, "Continue", camera.position.x+Gdx.graphics.getWidth()*camera.zoom*0.034f, camera.position.y - Gdx.graphics.getWidth()*camera.zoom*0.32f);

				scale = Gdx.graphics.getWidth()*camera.zoom * 0.0016f;
				arial.setScale(scale,scale);

				arial.setColor(0,0,0,1);
				arial.drawMultiLine(batch, messageDesc,
						camera.position.x-Gdx.graphics.getWidth()*camera.zoom*0.435f,
						camera.position.y + Gdx.graphics.getWidth()*camera.zoom*0.26f,0,HAlignment.LEFT);
				arial.setColor(1,1,1,1);
				if(pressingNo){
					batch.draw(selectTexture, camera.position.x+Gdx.graphics.getWidth()*0.0625f, camera.position.y - Gdx.graphics.getWidth()*camera.zoom*0.475f, Gdx.graphics.getWidth()*camera.zoom*0.45f,0.2275f*Gdx.graphics.getWidth()*camera.zoom);
				}
			}
			else{
				// Pause menu: bottom row Clear All (left) and Continue (right), second row sound
				// (left) and graphics quality (right).
				batch.draw(pauseMenuTexture, camera.position.x-Gdx.graphics.getWidth()*camera.zoom*0.5f, camera.position.y-Gdx.graphics.getWidth()*camera.zoom*0.5f,
						Gdx.graphics.getWidth()*camera.zoom, Gdx.graphics.getWidth()*camera.zoom);
				
				float scale = Gdx.graphics.getWidth()*camera.zoom * 0.0022f;
				arial.setColor(1,1,1,1);
				arial.setScale(scale,scale);
				arial.drawMultiLine(batch, messageTitle,
						camera.position.x,
						camera.position.y + Gdx.graphics.getWidth()*camera.zoom*0.435f,0,HAlignment.CENTER);

				scale = Gdx.graphics.getWidth()*camera.zoom * 0.0014f;
				arial.setScale(scale*0.62f,scale*0.62f);
				arial.setColor(0,0,0,1);
				arial.drawMultiLine(batch, messageDesc,
						camera.position.x-Gdx.graphics.getWidth()*camera.zoom*0.47f,
						camera.position.y + Gdx.graphics.getWidth()*camera.zoom*0.26f,0,HAlignment.LEFT);

				
				arial.setScale(scale*0.75f,scale*0.75f);
				String descbig = "Pass\nBronze\nSilver\nGold";
				// The rows line up with descbig: Pass needs maxRods, Bronze bronzeRods, Silver
				// silverRods and Gold goldRods.
				String descbig2 = " - " + maxRods + " rods\n - " + bronzeRods + " rods\n - " + silverRods + " rods\n - " + goldRods + " rods\n";
				arial.drawMultiLine(batch, descbig,
						camera.position.x+Gdx.graphics.getWidth()*camera.zoom*0.025f,
						camera.position.y + Gdx.graphics.getWidth()*camera.zoom*0.26f,0,HAlignment.LEFT);
				arial.drawMultiLine(batch, descbig2,
						camera.position.x+Gdx.graphics.getWidth()*camera.zoom*0.215f,
						camera.position.y + Gdx.graphics.getWidth()*camera.zoom*0.26f,0,HAlignment.LEFT);

				arial.setColor(1,1,1,1);
				scale = Gdx.graphics.getWidth()*camera.zoom * 0.0019f;
				arial.setScale(scale,scale);
				arial.draw(batch, "Continue", camera.position.x+Gdx.graphics.getWidth()*camera.zoom*0.035f, camera.position.y - Gdx.graphics.getWidth()*camera.zoom*0.32f);
				arial.drawMultiLine(batch, "Clear All", camera.position.x-Gdx.graphics.getWidth()*camera.zoom*0.055f, camera.position.y - Gdx.graphics.getWidth()*camera.zoom*0.32f,0,HAlignment.RIGHT);

				arial.setScale(scale*0.6f,scale*0.6f);
				String descbig3;
				if(background) descbig3 = "Graphics: High"; else descbig3 = "Graphics: Low";
				arial.drawMultiLine(batch, descbig3, camera.position.x+Gdx.graphics.getWidth()*camera.zoom*0.037f, camera.position.y - Gdx.graphics.getWidth()*camera.zoom*0.12f,0,HAlignment.LEFT);
				
				if(soundEnabled) batch.draw(unmutedTexture, camera.position.x-Gdx.graphics.getWidth()*camera.zoom*0.34f, camera.position.y - Gdx.graphics.getWidth()*camera.zoom*0.25f, Gdx.graphics.getWidth()*camera.zoom*0.22f, Gdx.graphics.getWidth()*camera.zoom*0.22f);
				else batch.draw(mutedTexture, camera.position.x-Gdx.graphics.getWidth()*camera.zoom*0.34f, camera.position.y - Gdx.graphics.getWidth()*camera.zoom*0.25f, Gdx.graphics.getWidth()*camera.zoom*0.22f, Gdx.graphics.getWidth()*camera.zoom*0.22f);

				// A negative width flips the highlight left of centre, so the four flags map to
				// the four quadrants touchDown tests.
				if(pressingNo){
					batch.draw(selectTexture, camera.position.x, camera.position.y - Gdx.graphics.getWidth()*camera.zoom*0.47f, Gdx.graphics.getWidth()*camera.zoom*0.47f,0.22f*Gdx.graphics.getWidth()*camera.zoom);
				}
				else if(pressingYes){
					batch.draw(selectTexture, camera.position.x, camera.position.y - Gdx.graphics.getWidth()*camera.zoom*0.47f, -Gdx.graphics.getWidth()*camera.zoom*0.47f,0.22f*Gdx.graphics.getWidth()*camera.zoom);
				}
				else if(pressingSecondLeft){
					batch.draw(selectTexture, camera.position.x, camera.position.y - Gdx.graphics.getWidth()*camera.zoom*0.25f, -Gdx.graphics.getWidth()*camera.zoom*0.47f,0.22f*Gdx.graphics.getWidth()*camera.zoom);
				}
				else if(pressingSecondRight){
					batch.draw(selectTexture, camera.position.x, camera.position.y - Gdx.graphics.getWidth()*camera.zoom*0.25f, Gdx.graphics.getWidth()*camera.zoom*0.47f,0.22f*Gdx.graphics.getWidth()*camera.zoom);
				}
			}
		}

		batch.end();
	}
	
	/**
	 * Builds the drawable grid for the current room; setupLevel must have filled forbiddenZones
	 * and fixedConstructionNodes first.
	 */
	public void createConstructionNodes(){
		//number of grid points across and up the room
		int imax = roomWidth/spacing;
		// Columns run from 1 to imax-1, leaving out both side walls, and rows from 0 to jmax-1,
		// including the floor but not the ceiling. Level 1 (512 by 512) gets 7 columns by 8 rows,
		// 56 points.
		int jmax = roomHeight/spacing;
		
		//place all the nodes as construction nodes
		for(int i=1; i<imax; i++){
			for(int j=0; j<jmax; j++){
				boolean allowed = true;
				for(int k = 0; k < forbiddenZones.size(); k++){
					// Strict bounds: a point on a zone edge stays buildable. Level 2's zone
					// (224,-32,192,192) covers x 256, 320, 384 and y 0, 64, 128, nine points.
					if(i*spacing > forbiddenZones.get(k).x &&
							i*spacing < forbiddenZones.get(k).x+forbiddenZones.get(k).width &&
							j*spacing > forbiddenZones.get(k).y &&
							j*spacing < forbiddenZones.get(k).y+forbiddenZones.get(k).height){
						allowed = false;
						break;
					}
				}
				int type = 0;
				for(int k = 0; k < fixedConstructionNodes.size(); k++){
					if(fixedConstructionNodes.get(k).x == spacing*i && fixedConstructionNodes.get(k).y == spacing*j){
						type = 2;
						break;
					}
				}
				// Forbidden wins over anchor when a point is both.
				if(allowed == false) type = 1;
				constructionNodes.add(new ConstructionNode(i*spacing,j*spacing,type));
			}
		}
	}
	
	private void drawgrid(){
		for(int i=0; i < constructionNodes.size(); i++){
			if(constructionNodes.get(i).type == 0){
				batch.draw(buildNodeConstTexture, constructionNodes.get(i).x-4, constructionNodes.get(i).y-4, 8, 8);
			}
			else if(constructionNodes.get(i).type == 1){
				batch.draw(redCrossTexture, constructionNodes.get(i).x-6, constructionNodes.get(i).y-6, 12, 12);
			}
			else if(constructionNodes.get(i).type == 2){
				batch.draw(greenDotTexture, constructionNodes.get(i).x-6, constructionNodes.get(i).y-6, 12, 12);
			}
		}
	}
	
	/**
	 * Converts the drag from screen to world as worldX = camX - width*zoom/2 + px*zoom and worldY
	 * = camY + height*zoom/2 - py*zoom (screen y runs down). It snaps both ends to the grid and
	 * draws a green or red preview with guide lines and circles. The start snap it stores is
	 * reused by validToMakeNewRod.
	 */
	private void drawDrag(){
		// Snapping start
		startSnapx = spacing * Math.round((camera.position.x-Gdx.graphics.getWidth()*camera.zoom*0.5f + startDragx*camera.zoom)*invspacing);
		startSnapy = spacing * Math.round((camera.position.y+Gdx.graphics.getHeight()*camera.zoom*0.5f - startDragy*camera.zoom)*invspacing);
		// Clamps the start to the construction grid's range: x from 64 to roomWidth-64, y from 0
		// to roomHeight-64.
		if(startSnapx > roomWidth-spacing) startSnapx = roomWidth-spacing;
		else if(startSnapx < spacing) startSnapx = spacing;
		if(startSnapy > roomHeight-spacing) startSnapy = roomHeight-spacing;
		else if(startSnapy < 0) startSnapy = 0;

		// Snapping end
		float endPreSnapx = camera.position.x-Gdx.graphics.getWidth()*camera.zoom*0.5f + endDragx*camera.zoom;
		float endPreSnapy = camera.position.y+Gdx.graphics.getHeight()*camera.zoom*0.5f - endDragy*camera.zoom;
		float xdiff = (endPreSnapx - startSnapx);
		float ydiff = (endPreSnapy - startSnapy);
		float distsq = (xdiff*xdiff + ydiff*ydiff);
		// Over-long drags are pulled back along their direction to 153.6 units before snapping.
		// Example: start (64,0), raw end (364,0), distance 300, gives 217 after the int cast,
		// which snaps to 192, a 128-unit rod.
		if(distsq > (maxlength*maxlength*spacing*spacing)){
			float dist = (float)Math.sqrt(distsq);
			endPreSnapx = (int) (startSnapx + (maxlength*spacing / dist)*(endPreSnapx - startSnapx));
			endPreSnapy = (int) (startSnapy + (maxlength*spacing / dist)*(endPreSnapy - startSnapy));
		}		
		int endSnapx = spacing * Math.round(invspacing*(endPreSnapx));
		int endSnapy = spacing * Math.round(invspacing*(endPreSnapy));


		// The preview with guides appears only once the snapped ends differ.
		if(startSnapx != endSnapx || startSnapy != endSnapy){

			showingDragHelpers = true;
			if(endSnapx > roomWidth-spacing) endSnapx = roomWidth-spacing; //keep it in bounds!
			else if(endSnapx < spacing) endSnapx = spacing;
			if(endSnapy > roomHeight-spacing) endSnapy = roomHeight-spacing;
			else if(endSnapy < 0) endSnapy = 0;

			// Local copy, so drawing the preview never changes the field touchUp reads.
			boolean notInForbiddenZone = true;

			// Blocked if the start, the end or the midpoint lies strictly inside any zone.
			for(int i = 0; i < forbiddenZones.size(); i++){
				if((startSnapx > forbiddenZones.get(i).x &&
						startSnapx < forbiddenZones.get(i).x+forbiddenZones.get(i).width &&
						startSnapy > forbiddenZones.get(i).y &&
						startSnapy < forbiddenZones.get(i).y+forbiddenZones.get(i).height)
						||
						(endSnapx > forbiddenZones.get(i).x &&
								endSnapx < forbiddenZones.get(i).x+forbiddenZones.get(i).width &&
								endSnapy > forbiddenZones.get(i).y &&
								endSnapy < forbiddenZones.get(i).y+forbiddenZones.get(i).height)
								||
								((startSnapx+endSnapx)*0.5 > forbiddenZones.get(i).x &&
										(startSnapx+endSnapx)*0.5  < forbiddenZones.get(i).x+forbiddenZones.get(i).width &&
										(startSnapy+endSnapy)*0.5 > forbiddenZones.get(i).y &&
										(startSnapy+endSnapy)*0.5  < forbiddenZones.get(i).y+forbiddenZones.get(i).height)){
					notInForbiddenZone = false;
					break;
				}
			}
			//draw the rod being dragged
			batch.end();
			shapeRenderer.begin(ShapeType.Line);
			if(rodConstructs.size() < maxRods && notInForbiddenZone){
				shapeRenderer.setColor(0.5f,1,0.5f,1);
			}
			else{
				shapeRenderer.setColor(1,0.5f,0.5f,1);
			}
			shapeRenderer.line(startSnapx,startSnapy,endSnapx,endSnapy);

			int[][] helperDir = new int[4][];
			helperDir[0] = new int[]{-1,0};
			helperDir[1] = new int[]{0,1};
			helperDir[2] = new int[]{1,0};
			helperDir[3] = new int[]{0,-1};

			for(int i=0; i < 4; i++){
				// Guide arms reach 0.3 of the visible width in the four grid directions from each
				// end.
				shapeRenderer.line(startSnapx, startSnapy, startSnapx + Gdx.graphics.getWidth()*helperDir[i][0]*camera.zoom*0.3f, startSnapy + Gdx.graphics.getWidth()*helperDir[i][1]*camera.zoom*0.3f);
			}
			for(int i=0; i < 4; i++){
				shapeRenderer.line(endSnapx, endSnapy, endSnapx + Gdx.graphics.getWidth()*helperDir[i][0]*camera.zoom*0.3f, endSnapy + Gdx.graphics.getWidth()*helperDir[i][1]*camera.zoom*0.3f);
			}
			shapeRenderer.end();
			shapeRenderer.begin(ShapeType.Line);
			shapeRenderer.circle(startSnapx, startSnapy, Gdx.graphics.getWidth()*camera.zoom*0.15f);
			shapeRenderer.circle(endSnapx, endSnapy, Gdx.graphics.getWidth()*camera.zoom*0.15f);
			shapeRenderer.end();    
			batch.begin();
			return;
		}
		// Drag too short to snap: draw the raw drag line
		shapeRenderer.begin(ShapeType.Line);
		shapeRenderer.setColor(0.5f,1,0.5f,1);
		shapeRenderer.line(endPreSnapx,endPreSnapy,camera.position.x-Gdx.graphics.getWidth()*camera.zoom*0.5f + startDragx*camera.zoom, camera.position.y+Gdx.graphics.getHeight()*camera.zoom*0.5f - startDragy*camera.zoom);
		shapeRenderer.end();
	}
	
	/**
	 * Draws each segment as a girder quad offset sideways by invdist*8 along the perpendicular.
	 * For a horizontal rod from x=0 to x=64 with invdist 1/64, xoffset is -8, yoffset is 0, and
	 * the corners lie at y±8.
	 */
	private void drawRodConstructs(){
		for(int i = 0; i < rodConstructs.size(); i++){
			float dx = rodConstructs.get(i).x1 - rodConstructs.get(i).x2;
			float xoffset = rodConstructs.get(i).invdist * dx * 8;
			float dy = rodConstructs.get(i).y1 - rodConstructs.get(i).y2;
			float yoffset = rodConstructs.get(i).invdist * dy * 8;
			batch.drawQuad(
					buildGirderTexture,
					rodConstructs.get(i).x1+yoffset,rodConstructs.get(i).y1-xoffset,
					rodConstructs.get(i).x1-yoffset,rodConstructs.get(i).y1+xoffset,
					rodConstructs.get(i).x2-yoffset,rodConstructs.get(i).y2+xoffset,
					rodConstructs.get(i).x2+yoffset,rodConstructs.get(i).y2-xoffset,
					Color.WHITE.toFloatBits());

		}
		for(int i = 0; i < fixedRodConstructs.size(); i++){
			float dx = fixedRodConstructs.get(i).x1 - fixedRodConstructs.get(i).x2;
			float xoffset = fixedRodConstructs.get(i).invdist * dx * 8;
			float dy = fixedRodConstructs.get(i).y1 - fixedRodConstructs.get(i).y2;
			float yoffset = fixedRodConstructs.get(i).invdist * dy * 8;
			float color;
			// Fixed girders are red when forbidden and not a cable, green otherwise.
			if(fixedRodConstructs.get(i).forbidden && !fixedRodConstructs.get(i).cable){
				color = Color.toFloatBits(1,0.5f,0.5f,1);
			}
			else{
				color = Color.toFloatBits(0.5f,1,0.5f,1);
			}
			batch.drawQuad(
					buildGirderTexture,
					fixedRodConstructs.get(i).x1+yoffset,fixedRodConstructs.get(i).y1-xoffset,
					fixedRodConstructs.get(i).x1-yoffset,fixedRodConstructs.get(i).y1+xoffset,
					fixedRodConstructs.get(i).x2-yoffset,fixedRodConstructs.get(i).y2+xoffset,
					fixedRodConstructs.get(i).x2+yoffset,fixedRodConstructs.get(i).y2-xoffset,
					color);
					

		}
		// Joint markers are drawn after all girders so they sit on top of rod ends.
		for(int i = 0; i < rodConstructs.size(); i++){
			batch.draw(buildNodeTexture, rodConstructs.get(i).x1-14, rodConstructs.get(i).y1-14, 28, 28);
			batch.draw(buildNodeTexture, rodConstructs.get(i).x2-14, rodConstructs.get(i).y2-14, 28, 28);
		}
		for(int i = 0; i < fixedRodConstructs.size(); i++){
			// A cable shows a small green marker at its first end and a double-size red marker at
			// its second, the end changeGameMode makes heavy.
			if(fixedRodConstructs.get(i).cable){
				batch.setColor(0.5f,1,0.5f,1);
				batch.draw(buildNodeTexture, fixedRodConstructs.get(i).x1-14, fixedRodConstructs.get(i).y1-14, 28, 28);
				batch.setColor(1,0.5f,0.5f,1);
				batch.draw(buildNodeTexture, fixedRodConstructs.get(i).x2-28, fixedRodConstructs.get(i).y2-28, 56, 56);
			}
			else{
				if(!fixedRodConstructs.get(i).forbidden){
					batch.setColor(0.5f,1,0.5f,1);
				}
				else{
					batch.setColor(1,0.5f,0.5f,1);
				}
				batch.draw(buildNodeTexture, fixedRodConstructs.get(i).x1-14, fixedRodConstructs.get(i).y1-14, 28, 28);
				batch.draw(buildNodeTexture, fixedRodConstructs.get(i).x2-14, fixedRodConstructs.get(i).y2-14, 28, 28);
			}
		}
		// Restores white so later sprites are not tinted.
		batch.setColor(Color.WHITE);
	}
	
	/**
	 * Moves each dot left by windforce*2*frametime every rendered frame (about 3.3 units at force
	 * 100). A dot that passes x = 0 jumps back to the right wall at a new random height.
	 */
	private void drawWind(){
		for(int i = 0; i < windyPoints.size(); i++){
			windyPoints.get(i).x -= windforce*2*frametime;
			if(windyPoints.get(i).x < 0){
				windyPoints.get(i).x = roomWidth;
				windyPoints.get(i).y = windRandom.nextFloat()*roomHeight;
			}
			batch.setColor(1,1,1,0.5f);
			batch.draw(buildNodeConstTexture, windyPoints.get(i).x - 4, windyPoints.get(i).y - 4, 8, 8);
			batch.setColor(1,1,1,1);
		}
	}

	public boolean keyDown(int keyCode) {
		return false;
	}

	/**
	 * Returns false so key events continue to any other processors.
	 */
	public boolean keyUp(int keyCode) {
		//Start movie capture
		if (keyCode==Keys.S)
		{
			recordingMovie = true;
			movieFrame = 0;
		}
		//Stop movie capture
		if (keyCode==Keys.D)
		{
		    recordingMovie = false;
		}
		
		// In EDIT, menu or enter opens the pause menu, or closes whatever overlay is open.
		if((keyCode == Keys.MENU || keyCode==Keys.ENTER) && gamemode == Gamemode.EDIT){
			if(!exitMenu){
				pauseMenu = true;
				exitMenu = true;
			}
			else{
				exitMenu = false;
			}
		}
		// Back or delete in EDIT hands control to the main menu, or just closes an open overlay;
		// in TEST it returns to EDIT and reopens the round.
		if(keyCode == Keys.BACK || keyCode==Keys.DEL){
			if(gamemode == Gamemode.EDIT){
				if(!exitMenu){
					if(parent.ads) parent.myRequestHandler.showAds(false);
					parent.changeWhetherInMenu(true);
					parent.mainMenu.backKeyReleasedWhileMenuOpen = false;

				}else{
					exitMenu = false;
				}
				dragging = false;
			}
			else{
				changeGameMode();
				roundEnded = false;
				isBackKeyDown = false;
			}
			isBackKeyDown = true;
		}
		
		return false;
		
	}

	/**
	 * Appends the saved design for the current level to rodConstructs without clearing it first;
	 * changeLevel clears beforehand and create runs it on an empty list.
	 */
	public void loadLevel(){
		if(Gdx.files.external(filedirectory + "WobblyBuildingsSaves.xml").exists()){
			FileHandle file = Gdx.files.external(filedirectory + "WobblyBuildingsSaves.xml");
			XmlReader xml = new XmlReader();
			// The file holds several top-level elements written one after another, so it is
			// wrapped in one root before parsing.
			XmlReader.Element root = xml.parse("<parent>" + file.readString() + "</parent>");
			int i;
			XmlReader.Element design = null;
			for(i = 0; i < root.getChildCount(); i++){
				// Takes the first design whose level attribute matches; a design missing that
				// attribute makes parseInt throw.
				if(Integer.parseInt(root.getChild(i).getAttribute("level")) == level){
					design = root.getChild(i);
					break;
				}
			}
			if(design != null){
				for(i = 0; i < design.getChildCount(); i++){
					int x1 = Integer.parseInt(design.getChild(i).getAttribute("x1"));
					int y1 = Integer.parseInt(design.getChild(i).getAttribute("y1"));
					int x2 = Integer.parseInt(design.getChild(i).getAttribute("x2"));
					int y2 = Integer.parseInt(design.getChild(i).getAttribute("y2"));
					rodConstructs.add(new RodConstruct(x1,y1,x2,y2));
				}
			}
		}
	}

	/**
	 * A missing file gives every level tier 0; otherwise each medal element fills medals[level-1]
	 * with its number.
	 */
	public void loadMedals(){
		if(!Gdx.files.external(filedirectory + "WobblyBuildingsMedals.xml").exists()){
			for(int i = 0; i < medals.length; i++){
				medals[i] = 0;
			}
		}
		else{
			FileHandle file = Gdx.files.external(filedirectory + "WobblyBuildingsMedals.xml");
			XmlReader xml = new XmlReader();
			XmlReader.Element root = xml.parse("<parent>" + file.readString() + "</parent>");
			for(int i = 0; i < root.getChildCount(); i++){
				medals[Integer.parseInt(root.getChild(i).getAttribute("level"))-1] = Integer.parseInt(root.getChild(i).getAttribute("number"));
			}
		}
	}

	
	/**
	 * Appends to xml every design from the existing file whose level differs from the current one,
	 * then closes the writer. saveLevel therefore keeps other levels and replaces this level's
	 * entry. The medal and settings files hold no design elements, so for them nothing is copied.
	 */
	public void resaveXml(FileHandle file, XmlWriter xml){
		try {

			// Re-save all other levels we have that aren't this one
			if(file.exists()){
				XmlReader xmlReader = new XmlReader();
				XmlReader.Element parent = xmlReader.parse("<parent>" + file.readString() + "</parent>");
				for(int i = 0; i < parent.getChildCount(); i++){
					if(parent.getChild(i).getName().equals("design")){
						if(Integer.parseInt(parent.getChild(i).getAttribute("level")) != level){
							xml.element("design").attribute("level",parent.getChild(i).getAttribute("level"));
							for(int j = 0; j < parent.getChild(i).getChildCount(); j++){
								xml.element("rod").attribute("x1",parent.getChild(i).getChild(j).getAttribute("x1"))
								.attribute("y1",parent.getChild(i).getChild(j).getAttribute("y1"))
								.attribute("x2",parent.getChild(i).getChild(j).getAttribute("x2"))
								.attribute("y2",parent.getChild(i).getChild(j).getAttribute("y2")).pop();
							}
							xml.pop();
						}
					}
				}
				xml.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Writes every level's tier, then overwrites the whole file with the result.
	 */
	public void saveMedals(){
		FileHandle file = Gdx.files.external(filedirectory + "WobblyBuildingsMedals.xml");
		StringWriter writer = new StringWriter();
		XmlWriter xml = new XmlWriter(writer);
		try {
			for(int i = 0; i < medals.length; i++){
				xml.element("medal").attribute("level", i+1).attribute("number",medals[i]);
				xml.pop();
			}
			resaveXml(file, xml);
			file.writeString(writer.toString(), false);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * The current design goes first, then resaveXml appends the other levels' designs; the file is
	 * then overwritten.
	 */
	public void saveLevel(){
		FileHandle file = Gdx.files.external(filedirectory + "WobblyBuildingsSaves.xml");
		StringWriter writer = new StringWriter();
		XmlWriter xml = new XmlWriter(writer);
		try {
			xml.element("design").attribute("level", level);
			for(int i = 0; i < rodConstructs.size(); i++){
				xml.element("rod").attribute("x1",rodConstructs.get(i).x1).attribute("y1",rodConstructs.get(i).y1).attribute("x2",rodConstructs.get(i).x2).attribute("y2",rodConstructs.get(i).y2).pop();
			}
			xml.pop();	
			resaveXml(file, xml);
			file.writeString(writer.toString(), false);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * A missing file gives level 1 unlocked, sound on, final message unseen, and high graphics if
	 * getCpuSpeed is at least 1000. Otherwise the attributes of the first element are read.
	 */
	public void loadSettings(){
		if(!Gdx.files.external(filedirectory + "WobblyBuildingsSettings.xml").exists()){
			levelWereOn = 1;
			soundEnabled = true;
			if(getCpuSpeed() < 1000){
				background = false;
			}
			else{
				background = true;
			}
			finalMessage = false;
		}
		else{
			FileHandle file = Gdx.files.external(filedirectory + "WobblyBuildingsSettings.xml");
			XmlReader xml = new XmlReader();
			XmlReader.Element root = xml.parse("<parent>" + file.readString() + "</parent>");
			levelWereOn = Integer.parseInt(root.getChild(0).getAttribute("levelWereOn"));
			soundEnabled = root.getChild(0).getAttribute("sound").equals("true");
			background = root.getChild(0).getAttribute("background").equals("true");
			finalMessage = root.getChild(0).getAttribute("finalMessage").equals("true");
		}
	}

	
	/**
	 * One settings element with four attributes, overwriting the file; called on unlock.
	 */
	public void saveSettings(){
		FileHandle file = Gdx.files.external(filedirectory + "WobblyBuildingsSettings.xml");
		StringWriter writer = new StringWriter();
		XmlWriter xml = new XmlWriter(writer);
		try {
			xml.element("settings").attribute("sound", soundEnabled ? "true" : "false").attribute("background", background ? "true" : "false").attribute("levelWereOn", Integer.toString(levelWereOn)).attribute("finalMessage", finalMessage ? "true" : "false");
			xml.pop();
			resaveXml(file, xml);
			file.writeString(writer.toString(), false);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Always 9999, so the first-run default in loadSettings is high graphics.
	 */
	public int getCpuSpeed(){
		return 9999;
	}

	enum FailReason{FAILEDOBJECTIVE, COLLAPSED, RODBROKE}
	FailReason failReason;

	public void addCurrentStateToUndo(){

		// Keeps at most 51 snapshots: at 51 the oldest is dropped before the new one is added.
		if(undoRodConstructs.size() > maxUndos){
			undoRodConstructs.remove(0);
		}

		// Vector.clone copies the list but not the RodConstruct objects, so snapshots share them.
		// This code only adds and removes rods, never edits one in place.
		@SuppressWarnings("unchecked")
		Vector<RodConstruct> copyOfStateOfRodConstructs = (Vector<RodConstruct>) rodConstructs.clone();
		undoRodConstructs.add(copyOfStateOfRodConstructs);
	}

	@SuppressWarnings("unchecked")
	public void undoByOne(){
		if(undoRodConstructs.size() <= 1){
			centralMessage = "Can't undo further";
			centralMessageColor = new Color(1,1,1,1);
			centralMessageFade = 2;
		}
		else{
			// A clone, so later edits to rodConstructs never alter the stored snapshot.
			rodConstructs = (Vector<RodConstruct> )undoRodConstructs.get(undoRodConstructs.size()-2).clone();
			undoRodConstructs.remove(undoRodConstructs.size()-1);
			Gdx.input.vibrate(50);
		}
	}

	public void dispose() {
		if(texture != null) texture.dispose();
		batch.dispose();
		shapeRenderer.dispose();
		arial.dispose();
	}

	/**
	 * Hit-tests the touch-down point, converted to world, against every player rod by squared
	 * distance to its segment. It removes the nearest only if within deleteDist; fixed rods are
	 * never considered. An empty design does nothing.
	 */
	public void deleteClosestRod(){
		if(rodConstructs.size() != 0){
			float x = camera.position.x-Gdx.graphics.getWidth()*camera.zoom*0.5f + startDragx*camera.zoom;
			float y = camera.position.y+Gdx.graphics.getHeight()*camera.zoom*0.5f - startDragy*camera.zoom;
			RodConstruct closestRod = rodConstructs.get(0);
			float smallestDistSq = (float) ptSegDistSq(rodConstructs.get(0).x1,rodConstructs.get(0).y1,rodConstructs.get(0).x2,rodConstructs.get(0).y2, x, y);
			for(int i=1; i < rodConstructs.size(); i++){
				float distSq = (float) ptSegDistSq(rodConstructs.get(i).x1,rodConstructs.get(i).y1,rodConstructs.get(i).x2,rodConstructs.get(i).y2, x, y);
				if(distSq < smallestDistSq){
					smallestDistSq = distSq;
					closestRod = rodConstructs.get(i);
				}
			}
			if(!(smallestDistSq > deleteDist*deleteDist)){
				rodConstructs.removeElement(closestRod);
				Gdx.input.vibrate(50);
			}
		}
	}

	/**
	 * Squared distance from (px,py) to the segment. Example: segment (0,0)-(10,0), point (5,3)
	 * gives 25+9-25 = 9. Point (-4,3) lies behind the first end and gives 16+9 = 25. A zero-length
	 * segment yields distance to that point, with no division.
	 */
	public static double ptSegDistSq(double x1, double y1, double x2, double y2, double px, double py) {
		double dx = x2 - x1;
		double dy = y2 - y1;
		double pdx = px - x1;
		double pdy = py - y1;
		double projlenSq;

		if (pdx * dx + pdy * dy <= 0) {
			// Point lies behind the first end point
			projlenSq = 0;
		} else {
			// Measure from the second end point instead
			pdx = dx - pdx;
			pdy = dy - pdy;
			double dotprod = pdx * dx + pdy * dy;
			if (dotprod <= 0) {
				projlenSq = 0;
			} else {
				// Squared length of the projection onto the segment, removed from the squared
				// distance by Pythagoras.
				projlenSq = dotprod * dotprod / (dx * dx + dy * dy);
			}
		}

		double lenSq = pdx * pdx + pdy * pdy - projlenSq;
		// Rounding can push the difference slightly negative; it is clamped to 0.
		if (lenSq < 0) lenSq = 0;

		return lenSq;
	}

	/**
	 * Toggles modes and resets the step counter. Entering TEST saves the design, then builds the
	 * physics in an order later steps rely on: nodes, rods, rod mass on nodes, loose-rod checks,
	 * cable weights, then setMass. Leaving TEST discards all nodes and rods.
	 */
	public void changeGameMode(){
		totalSteps = 0;
		if(gamemode == Gamemode.EDIT){
			if(parent.ads) parent.myRequestHandler.showAds(true);
			gamemode = Gamemode.TEST;
			saveLevel();
			endMessage2 = "Drag/pinch to move/zoom view";
			testMessage2 = "Test in progress...";
			timeLeft = timeLimit;
			roundEnded = false;
			// Fixed seed, so the same design gets the same starting jitter on every test.
			Random random = new Random(1234);
			Node node;
			Rod rod;
			// Each node gets a random horizontal vector in ±2.5, or ±10 on level 5.
			float randMult = 5;
			if(level == 5) randMult = 20;
			float rodSpringConst = 180;
			float rodDamp = 0.1f;
			for(int i = 0; i < rodConstructs.size(); i++){
				// One node per distinct grid position: isNodeAt checks initial coordinates, so
				// rods sharing an end share a node. Positions on an anchor become fixed nodes.
				if(!isNodeAt(rodConstructs.get(i).x1, rodConstructs.get(i).y1)){
					node = new Node(rodConstructs.get(i).x1, rodConstructs.get(i).y1,new Vector2((random.nextFloat()-0.5f)*randMult,0),roomWidth, roomHeight, frametime, this, isThereAFixedNodeHere(rodConstructs.get(i).x1, rodConstructs.get(i).y1), true, false);
					nodes.add(node);
				}
				if(!isNodeAt(rodConstructs.get(i).x2, rodConstructs.get(i).y2)){
					node = new Node(rodConstructs.get(i).x2, rodConstructs.get(i).y2,new Vector2((random.nextFloat()-0.5f)*randMult,0),roomWidth, roomHeight, frametime, this, isThereAFixedNodeHere(rodConstructs.get(i).x2, rodConstructs.get(i).y2), true, false);
					nodes.add(node);
				}
			}
			for(int i = 0; i < fixedRodConstructs.size(); i++){
				if(!isNodeAt(fixedRodConstructs.get(i).x1, fixedRodConstructs.get(i).y1)){
					node = new Node(fixedRodConstructs.get(i).x1, fixedRodConstructs.get(i).y1,new Vector2((random.nextFloat()-0.5f)*randMult,0),roomWidth, roomHeight, frametime, this, isThereAFixedNodeHere(fixedRodConstructs.get(i).x1, fixedRodConstructs.get(i).y1), true, false);
					nodes.add(node);
				}
				if(!isNodeAt(fixedRodConstructs.get(i).x2, fixedRodConstructs.get(i).y2)){
					node = new Node(fixedRodConstructs.get(i).x2, fixedRodConstructs.get(i).y2,new Vector2((random.nextFloat()-0.5f)*randMult,0),roomWidth, roomHeight, frametime, this, isThereAFixedNodeHere(fixedRodConstructs.get(i).x2, fixedRodConstructs.get(i).y2), true, false);
					nodes.add(node);
				}
			}
			// getNodeAt cannot return null here because every endpoint got a node above. Stiffness
			// is 180*2 = 360 and damping 0.1.
			for(int i = 0; i < rodConstructs.size(); i++){
				rod = new Rod(getNodeAt(rodConstructs.get(i).x1, rodConstructs.get(i).y1), getNodeAt(rodConstructs.get(i).x2, rodConstructs.get(i).y2), crappySpeedMultiplier*rodSpringConst, rodDamp, frametime, this, false, false);
				rods.add(rod);
			}
			for(int i = 0; i < fixedRodConstructs.size(); i++){
				// Only level-supplied rods pass their vital flag on to the physics rod.
				rod = new Rod(getNodeAt(fixedRodConstructs.get(i).x1, fixedRodConstructs.get(i).y1), getNodeAt(fixedRodConstructs.get(i).x2, fixedRodConstructs.get(i).y2), crappySpeedMultiplier*rodSpringConst, rodDamp, frametime, this, false, fixedRodConstructs.get(i).vital);
				rods.add(rod);
			}
			for(int i = 0; i < rods.size(); i++){
				// Each rod adds length*0.15/64 to both end nodes; a 64-unit rod adds 0.15 to each.
				rods.get(i).n1.mass += rods.get(i).startdist*0.15*invspacing;
				rods.get(i).n2.mass += rods.get(i).startdist*0.15*invspacing;
			}
			for(int i = 0; i < rods.size(); i++){
				rods.get(i).checkLooseRods();
			}
			for(int i = 0; i < fixedRodConstructs.size(); i++){
				// Runs after the mass loop so the factor 55 multiplies the node's full accumulated
				// mass.
				if(fixedRodConstructs.get(i).cable){
					getNodeAt(fixedRodConstructs.get(i).x2, fixedRodConstructs.get(i).y2).mass *= 55;
					getNodeAt(fixedRodConstructs.get(i).x2, fixedRodConstructs.get(i).y2).cable = true;
					getNodeAt(fixedRodConstructs.get(i).x2, fixedRodConstructs.get(i).y2).radius = 24;
				}
			}
			for(int i = 0; i < nodes.size(); i++){
				nodes.get(i).setMass();
			}
		}
		else{
			gamemode = Gamemode.EDIT;
			if(parent.ads) parent.myRequestHandler.showAds(false);
			nodes.clear();
			rods.clear();
			failtime = 5;
			// On the final level, the first successful test shows the completion message when
			// returning to EDIT, and finalMessage stops it appearing again.
			if(level == numberOfLevels){
				if(success == true && finalMessage == false){
					exitMenu = true;
					messageTitle = "Congratulations!";
					messageDesc = "You have completed\nthe game.\nNow get a gold medal\non every level!";
					finalMessage = true;
					pauseMenu = false;
				}
			}
		}
	}

	/**
	 * Exact integer match against the level's anchor positions.
	 */
	private boolean isThereAFixedNodeHere(int x, int y) {
		for(int i = 0; i < fixedConstructionNodes.size(); i++){
			if(fixedConstructionNodes.get(i).x == x && fixedConstructionNodes.get(i).y == y){
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches on initial coordinates, so lookups still work after nodes have moved.
	 */
	private boolean isNodeAt(int x, int y) {
		for(int i = 0; i < nodes.size(); i++){
			if(nodes.get(i).initx == x && nodes.get(i).inity == y){
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null when no node was created at that position.
	 */
	private Node getNodeAt(int x, int y) {
		for(int i = 0; i < nodes.size(); i++){
			if(nodes.get(i).initx == x && nodes.get(i).inity == y){
				return nodes.get(i);
			}
		}
		return null;
	}

	/**
	 * Touches never build directly here. Outside overlays a press in a top-corner square is
	 * flagged as a button press; any other press records the drag start. Inside an overlay the
	 * press arms one button flag for touchUp.
	 */
	public boolean touchDown (int x, int y, int pointer, int button) {
		showingDragHelpers = false;
		touchDownLevel = level;

		if(!exitMenu){
			// The press counts as a button when it is in the top 0.225*width pixels and outside
			// the middle band; on a 1080-px screen these are 243-px corner squares.
			if(!((y>bottomButtonSize*topButtonScale*Gdx.graphics.getWidth())||(x>bottomButtonSize*topButtonScale*Gdx.graphics.getWidth() && x<(1-bottomButtonSize*topButtonScale)*Gdx.graphics.getWidth()))){
				draggingOverButtons = true;
			}
			else{
				startDragx = x;
				startDragy = y;
				touchDownLevel = level;
			}
		}
		else{
			if(pauseMenu){
				// Check for restart
				if(y>Gdx.graphics.getHeight()*0.5f+Gdx.graphics.getWidth()*0.25f&&y<Gdx.graphics.getHeight()*0.5f+Gdx.graphics.getWidth()*0.5f){
					// Restart
					if(x<Gdx.graphics.getWidth()*0.5f){
						pressingYes = true;
					}
					// Return
					else{
						pressingNo = true;
					}
				}
				else if(y>Gdx.graphics.getHeight()*0.5f+Gdx.graphics.getWidth()*0.0f&&y<Gdx.graphics.getHeight()*0.5f+Gdx.graphics.getWidth()*0.25f){
					if(x<Gdx.graphics.getWidth()*0.5f){
						pressingSecondLeft = true;
					}
					else{
						pressingSecondRight = true;
					}
				}
			}
			else{
				// The message box has only the right-hand Continue button.
				if(y>Gdx.graphics.getHeight()*0.5f+Gdx.graphics.getWidth()*0.25f&&y<Gdx.graphics.getHeight()*0.5f+Gdx.graphics.getWidth()*0.5f){
					if(x>Gdx.graphics.getWidth()*0.5f){
						pressingNo = true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Ignored while an overlay is open, while the camera controller is dragging, or when the touch
	 * began on a button.
	 */
	public boolean touchDragged (int x, int y, int pointer) {
		if(!exitMenu && !controller.dragCam && !draggingOverButtons){
			if(!dragging){
				// Compares a squared pixel distance against zoom*spacing*0.5; at zoom 2 the
				// threshold is 64, about 8 px of movement.
				if((x-startDragx)*(x-startDragx) + (y-startDragy)*(y-startDragy) > camera.zoom*spacing*0.5f) dragging = true;
			}
			endDragx = x;
			endDragy = y;
		}
		return false;
	}
	
	/**
	 * Recomputes the release end the same way drawDrag does and stores it in the endSnap fields.
	 * It clamps the start snap left by drawDrag and sets notInForbiddenZone. It returns true when
	 * the snapped ends differ, so it depends on drawDrag having run during the drag.
	 */
	public boolean validToMakeNewRod(){
		float endPreSnapx = camera.position.x-Gdx.graphics.getWidth()*camera.zoom*0.5f + endDragx*camera.zoom;
		float endPreSnapy = camera.position.y+Gdx.graphics.getHeight()*camera.zoom*0.5f - endDragy*camera.zoom;
		float xdiff = (endPreSnapx - startSnapx);
		float ydiff = (endPreSnapy - startSnapy);
		float distsq = (xdiff*xdiff + ydiff*ydiff);
		if(distsq > (maxlength*maxlength*spacing*spacing)){
			float dist = (float)Math.sqrt(distsq);
			endPreSnapx = (int) (startSnapx + (maxlength*spacing / dist)*(endPreSnapx - startSnapx));
			endPreSnapy = (int) (startSnapy + (maxlength*spacing / dist)*(endPreSnapy - startSnapy));
		}		
		endSnapx = spacing * Math.round(invspacing*(endPreSnapx));
		endSnapy = spacing * Math.round(invspacing*(endPreSnapy));
		if(startSnapx > roomWidth-spacing) startSnapx = roomWidth-spacing; //keep it in bounds!
		else if(startSnapx < spacing) startSnapx = spacing;
		if(startSnapy > roomHeight-spacing) startSnapy = roomHeight-spacing;
		else if(startSnapy < 0) startSnapy = 0;
		if(endSnapx > roomWidth-spacing) endSnapx = roomWidth-spacing; //keep it in bounds!
		else if(endSnapx < spacing) endSnapx = spacing;
		if(endSnapy > roomHeight-spacing) endSnapy = roomHeight-spacing;
		else if(endSnapy < 0) endSnapy = 0;     		

		notInForbiddenZone = true;

		for(int i = 0; i < forbiddenZones.size(); i++){
			if((startSnapx > forbiddenZones.get(i).x &&
					startSnapx < forbiddenZones.get(i).x+forbiddenZones.get(i).width &&
					startSnapy > forbiddenZones.get(i).y &&
					startSnapy < forbiddenZones.get(i).y+forbiddenZones.get(i).height)
					||
					(endSnapx > forbiddenZones.get(i).x &&
							endSnapx < forbiddenZones.get(i).x+forbiddenZones.get(i).width &&
							endSnapy > forbiddenZones.get(i).y &&
							endSnapy < forbiddenZones.get(i).y+forbiddenZones.get(i).height)
							||
							((startSnapx+endSnapx)*0.5 > forbiddenZones.get(i).x &&
									(startSnapx+endSnapx)*0.5  < forbiddenZones.get(i).x+forbiddenZones.get(i).width &&
									(startSnapy+endSnapy)*0.5 > forbiddenZones.get(i).y &&
									(startSnapy+endSnapy)*0.5  < forbiddenZones.get(i).y+forbiddenZones.get(i).height)){
				notInForbiddenZone = false;
				break;
			}
		}
		
		if(startSnapx != endSnapx || startSnapy != endSnapy){
			return true;
		}
		return false;
	}


	/**
	 * Releases drive most edits: a finished drag adds a rod after checks and splits, a still tap
	 * deletes the nearest rod, and in an overlay a release completes an armed button. Every change
	 * to rodConstructs is followed by a new undo snapshot.
	 */
	public boolean touchUp (int x, int y, int pointer, int button) {

		// Kept before clearing because the tap-to-delete test below still needs it.
		boolean wellIWasDraggingOverButtonsWasntI = draggingOverButtons;
		draggingOverButtons = false;
		
		if(!exitMenu){
			controller.draggingOrZooming = false;
			if(dragging){
				dragging = false;
				if(rodConstructs.size() >= maxRods){
					centralMessageColor = new Color(1,0.5f,0.5f,1);
					centralMessageFade = 2;
					centralMessage = "Out of rods";
					dragging = false;
				}
				else{
					boolean validToMakeNewRod = validToMakeNewRod();
					
					boolean alreadyExists = false;
					if(validToMakeNewRod) alreadyExists = rodAlreadyExists(startSnapx, startSnapy, endSnapx, endSnapy);
					
					// A rejected drag (zero length, duplicate or forbidden) released above the
					// strip with no preview shown is treated as a delete tap. Otherwise it shows
					// an error, except for zero-length drags.
					if(!(alreadyExists == false && validToMakeNewRod && notInForbiddenZone)){
						if(gamemode == Gamemode.EDIT && !showingDragHelpers && y < (1-dragProp)*Gdx.graphics.getHeight()){
							deleteClosestRod();
							addCurrentStateToUndo();
						}
						else if(alreadyExists == false){
							if(startSnapx == endSnapx && startSnapy == endSnapy){
								//too small to bother!
							}
							else{
								centralMessageColor = new Color(1,0.5f,0.5f,1);
								centralMessageFade = 2;
								centralMessage = "You can't build there!";
							}
						}
					}
					else{

						// Player rods whose midpoint, truncated to int, is the new start or end
						// will be split there, letting the new rod join their middle. Only rods
						// whose midpoint lands on a grid point, such as a 128-unit span, can
						// match.
						Vector<RodConstruct> rodsCrossingTheStart = new Vector<RodConstruct>();
						for(int i=0; i < rodConstructs.size(); i++){
							if((int)((rodConstructs.get(i).x1 + rodConstructs.get(i).x2)*0.5) == startSnapx &&
									(int)((rodConstructs.get(i).y1 + rodConstructs.get(i).y2)*0.5) == startSnapy){
								rodsCrossingTheStart.addElement(rodConstructs.get(i));
							}
						}
						Vector<RodConstruct> rodsCrossingTheEnd = new Vector<RodConstruct>();
						for(int i=0; i < rodConstructs.size(); i++){
							if((int)((rodConstructs.get(i).x1 + rodConstructs.get(i).x2)*0.5) == endSnapx &&
									(int)((rodConstructs.get(i).y1 + rodConstructs.get(i).y2)*0.5) == endSnapy){
								rodsCrossingTheEnd.addElement(rodConstructs.get(i));
							}
						}
						int myAveragex = (int)((startSnapx+endSnapx)*0.5);
						int myAveragey = (int)((startSnapy+endSnapy)*0.5);

						// Set when the new rod's own midpoint is already an endpoint of any rod;
						// the new rod is then built as two halves meeting there.
						int splitMe = 0;
						for(int i = 0; i < rodConstructs.size(); i++){
							if(rodConstructs.get(i).x1 == myAveragex && rodConstructs.get(i).y1 == myAveragey){
								splitMe = 1;
								break;
							}
							else if(rodConstructs.get(i).x2 == myAveragex && rodConstructs.get(i).y2 == myAveragey){
								splitMe = 1;
								break;
							}
						}
						for(int i = 0; i < fixedRodConstructs.size(); i++){
							if(fixedRodConstructs.get(i).x1 == myAveragex && fixedRodConstructs.get(i).y1 == myAveragey){
								splitMe = 1;
								break;
							}
							else if(fixedRodConstructs.get(i).x2 == myAveragex && fixedRodConstructs.get(i).y2 == myAveragey){
								splitMe = 1;
								break;
							}
						}

						// Every split adds one rod net. Example: limit 25, 23 rods, new rod from
						// another rod's middle: 23+1+1 = 25 is allowed and leaves 25 rods.
						if(rodConstructs.size()+1+rodsCrossingTheStart.size()+rodsCrossingTheEnd.size()+splitMe > maxRods){
							centralMessageColor = new Color(1,0.5f,0.5f,1);
							centralMessageFade = 2;
							centralMessage = "Not enough rods";
							return false;
						}

						for(int i = 0; i < rodsCrossingTheStart.size(); i++){
							rodConstructs.add(new RodConstruct(startSnapx, startSnapy, rodsCrossingTheStart.get(i).x1, rodsCrossingTheStart.get(i).y1));
							rodConstructs.add(new RodConstruct(startSnapx, startSnapy, rodsCrossingTheStart.get(i).x2, rodsCrossingTheStart.get(i).y2));
							rodConstructs.remove(rodsCrossingTheStart.get(i));
						}     	        	
						for(int i = 0; i < rodsCrossingTheEnd.size(); i++){
							rodConstructs.add(new RodConstruct(endSnapx, endSnapy, rodsCrossingTheEnd.get(i).x1, rodsCrossingTheEnd.get(i).y1));
							rodConstructs.add(new RodConstruct(endSnapx, endSnapy, rodsCrossingTheEnd.get(i).x2, rodsCrossingTheEnd.get(i).y2));
							rodConstructs.remove(rodsCrossingTheEnd.get(i));
						}
						if(splitMe == 0){
							rodConstructs.add(new RodConstruct(startSnapx, startSnapy, endSnapx, endSnapy));
						}
						else{
							// Halves that already exist are not added twice.
							if(!rodAlreadyExists(startSnapx, startSnapy, myAveragex, myAveragey)){
								rodConstructs.add(new RodConstruct(startSnapx, startSnapy, myAveragex, myAveragey));
							}
							if(!rodAlreadyExists(myAveragex, myAveragey, endSnapx, endSnapy)){
								rodConstructs.add(new RodConstruct(myAveragex, myAveragey, endSnapx, endSnapy));
							}
						}
						addCurrentStateToUndo();
					}
				}
			}
			else{
				// A tap deletes only in EDIT, with no preview shown, pressed and released above
				// the bottom strip, on the same level, away from the corner buttons and not begun
				// on them.
				if(gamemode == Gamemode.EDIT && !showingDragHelpers && y < (1-dragProp)*Gdx.graphics.getHeight()){
					if(startDragy < (1-dragProp)*Gdx.graphics.getHeight() && touchDownLevel == level &&
							(!buttonsAtTop || y > bottomButtonSize*topButtonScale*Gdx.graphics.getWidth() || (x > bottomButtonSize*topButtonScale*Gdx.graphics.getWidth() && x < (1-bottomButtonSize*topButtonScale)*Gdx.graphics.getWidth())) && wellIWasDraggingOverButtonsWasntI == false){
						deleteClosestRod();
						addCurrentStateToUndo();
					}
				}
			}
		}  

		else{
			// Check for restart
			if(y>Gdx.graphics.getHeight()*0.5f+Gdx.graphics.getWidth()*0.25f&&y<Gdx.graphics.getHeight()*0.5f+Gdx.graphics.getWidth()*0.5f){
				// Restart
				if(x<Gdx.graphics.getWidth()*0.5f && pressingYes){
					// The current design is snapshotted before Clear All empties it.
					addCurrentStateToUndo();
					rodConstructs.clear();
					exitMenu = false;
				}
				// Return
				else if(pressingNo && touchDownLevel == level){
					// Continue needs the press to have started on this level, so the touch that
					// switched levels cannot close the new intro box.
					exitMenu = false;
				}
			}
			else if(y>Gdx.graphics.getHeight()*0.5f+Gdx.graphics.getWidth()*0.0f&&y<Gdx.graphics.getHeight()*0.5f+Gdx.graphics.getWidth()*0.25f){
				if(x<Gdx.graphics.getWidth()*0.5f && pressingSecondLeft){
					// The toggles change only the fields here; they are not written to the
					// settings file in this method.
					soundEnabled = !soundEnabled;
				}
				else if(x>=Gdx.graphics.getWidth()*0.5f && pressingSecondRight){
					background = !background;
				}
			}
			pressingYes = false;
			pressingNo = false;
			pressingSecondLeft = false;
			pressingSecondRight = false;
		}     	
		return false;
	}

	/**
	 * Matches in either direction, against player and fixed rods.
	 */
	private boolean rodAlreadyExists(int x1, int y1, int x2, int y2) {
		for(int i = 0; i < rodConstructs.size(); i++){
			if((rodConstructs.get(i).x1 == x1 && rodConstructs.get(i).y1 == y1 && rodConstructs.get(i).x2 == x2 && rodConstructs.get(i).y2 == y2)
					||
					(rodConstructs.get(i).x1 == x2 && rodConstructs.get(i).y1 == y2 && rodConstructs.get(i).x2 == x1 && rodConstructs.get(i).y2 == y1)){
				return true;
			}
		}
		for(int i = 0; i < fixedRodConstructs.size(); i++){
			if((fixedRodConstructs.get(i).x1 == x1 && fixedRodConstructs.get(i).y1 == y1 && fixedRodConstructs.get(i).x2 == x2 && fixedRodConstructs.get(i).y2 == y2)
					||
					(fixedRodConstructs.get(i).x1 == x2 && fixedRodConstructs.get(i).y1 == y2 && fixedRodConstructs.get(i).x2 == x1 && fixedRodConstructs.get(i).y2 == y1)){
				return true;
			}
		}
		return false;
	}

	public void resize(int width, int height){

	}

	/**
	 * Leaving the app during a test discards the physics state and reopens the round.
	 */
	public void pause()
	{
		// If exiting while in test mode, go back to editor
		if(gamemode == Gamemode.TEST){
			changeGameMode();
			roundEnded = false;
		}
	}

	public void resume()
	{

	}

	/**
	 * Configures the level named by level. Each case sets only the fields it uses, so changeLevel
	 * must first reset the target lines, wind, earthquake and lists. Every level opens its intro
	 * message box by setting exitMenu.
	 */
	private void setupLevel(){
		switch(level){
		case 1:
			maxRods = 25;
			timeLimit = 15;
			targetHeight = 352;
			objective = "Make a tower";
			objective2 = "";
			roomWidth = 512;
			roomHeight = 512;
			// Seven floor anchors from x=64 to 448.
			for(int i = 1; i <= 7; i++) fixedConstructionNodes.add(new ConstructionNode(i*64,0,2));

			exitMenu = true;
			messageTitle = "Build a tower";
			messageDesc = "Build a tower which\nstands taller than the\ngreen line, and lasts\nfor 15 seconds.";
			failedObjectiveMessage = "Building must be taller\nthan the green line!";
			// Lower counts earn better medals.
			bronzeRods = 17;
			silverRods = 12;
			goldRods = 9;
			break;
		case 2:
			maxRods = 35;
			timeLimit = 10;
			objective = "Keep the box\noff the ground";
			objective2 = "";
			roomWidth = 640;
			roomHeight = 448;
			for(int i = 1; i <= 3; i++) fixedConstructionNodes.add(new ConstructionNode(i*64,0,2));
			for(int i = 7; i <= 9; i++) fixedConstructionNodes.add(new ConstructionNode(i*64,0,2));
			// Zone edges sit half a spacing off the grid, so every grid point is either clearly
			// inside or clearly outside.
			forbiddenZones.add(new ForbiddenZone(224, -32, 192, 192));
			fixedRodConstructs.add(new RodConstruct(320, 128, 320, 192));
			fixedRodConstructs.add(new RodConstruct(320, 64, 320, 128,true));
			fixedRodConstructs.add(new RodConstruct(256, 64, 256, 128, true));
			fixedRodConstructs.add(new RodConstruct(384, 64, 384, 128,true));
			fixedRodConstructs.add(new RodConstruct(256, 64, 320, 64,true));
			fixedRodConstructs.add(new RodConstruct(320, 64, 384, 64,true));
			fixedRodConstructs.add(new RodConstruct(256, 128, 320, 128,true));
			fixedRodConstructs.add(new RodConstruct(320, 128, 384, 128,true));
			fixedRodConstructs.add(new RodConstruct(256, 64, 320, 128,true));
			fixedRodConstructs.add(new RodConstruct(384, 64, 320, 128,true));
			exitMenu = true;
			messageTitle = "Support the box";
			messageDesc = "Build a structure which\nkeeps the box off the\nground, and lasts\nfor 10 seconds.";
			failedObjectiveMessage = "Building must extend\nbeyond the green line!";
			bronzeRods = 22;
			silverRods = 15;
			goldRods = 7;
			break;
		case 3:
			maxRods = 25;
			timeLimit = 10;
			targetWidth = 480;
			objective = "Make a platform";
			objective2 = "";
			roomWidth = 640;
			roomHeight = 448;
			for(int i = 3; i <= 6; i++) fixedConstructionNodes.add(new ConstructionNode(1*64,i*64,2));
			forbiddenZones.add(new ForbiddenZone(32, -32, 448, 64));
			// The endpoints at x = 0 become nodes that render never moves, so this lattice hangs
			// from the left wall.
			for(int i = 3; i < 7; i++) fixedRodConstructs.add(new RodConstruct(1*64,i*64,0,(i+1)*64,true));
			for(int i = 3; i < 6; i++) fixedRodConstructs.add(new RodConstruct(0,i*64,1*64,(i+1)*64,true));
			for(int i = 3; i < 7; i++) fixedRodConstructs.add(new RodConstruct(1*64,i*64,0,i*64,true));
			fixedRodConstructs.add(new RodConstruct(64, 192, 0, 128, true));
			fixedRodConstructs.add(new RodConstruct(64, 192, 64, 256));
			fixedRodConstructs.add(new RodConstruct(64, 256, 64, 320));
			fixedRodConstructs.add(new RodConstruct(64, 320, 64, 384));
			exitMenu = true;
			messageTitle = "Build a platform";
			messageDesc = "Build a platform which\nextends further than\nthe green line, and\nlasts for 10 seconds.";
			failedObjectiveMessage = "Building must extend\nbeyond the green line!";
			bronzeRods = 17;
			silverRods = 14;
			goldRods = 12;
			break;
		case 4:
			maxRods = 40;
			timeLimit = 15;
			targetHeight = 608;
			objective = "Buid a wind-\nproof tower";
			objective2 = "";
			roomWidth = 832;
			roomHeight = 768;
			winds = true;
			windforce = 100;
			for(int i = 4; i <= 9; i++) fixedConstructionNodes.add(new ConstructionNode(i*64,0,2));
			forbiddenZones.add(new ForbiddenZone(32, -32, 192, 64));
			forbiddenZones.add(new ForbiddenZone(608, -32, 192, 64));
			exitMenu = true;
			// Ten wind dots start evenly spaced across the room at random heights.
			for(int i = 0; i < 10; i++){
				windyPoints.add(new WindyPoint(i*0.1f*roomWidth,windRandom.nextFloat()*roomHeight));
			}
			messageTitle = "Wind-proof tower";
			messageDesc = "Build a tower which\nstands taller than the\ngreen line, and can\nsurvive high winds for\n15 seconds.";
			failedObjectiveMessage = "Building must be taller\nthan the green line!";
			bronzeRods = 26;
			silverRods = 18;
			goldRods = 15;
			break;
		case 5:
			maxRods = 50;
			timeLimit = 20;
			objective = "Make a Pylon";
			objective2 = "";
			messageTitle = "Make a Pylon";
			messageDesc = "Build a pylon which can\nsupport all 4 cables,\nlasting for 20 seconds.";
			roomWidth = 640;
			roomHeight = 640;
			exitMenu = true;
			bronzeRods = 35;
			silverRods = 30;
			goldRods = 25;
			for(int i = 4; i <= 6; i++){
				fixedConstructionNodes.add(new ConstructionNode(i*64, 0, 2));
			}
			forbiddenZones.add(new ForbiddenZone(32, -32, 192, 64));
			forbiddenZones.add(new ForbiddenZone(416, -32, 192, 64));
			forbiddenZones.add(new ForbiddenZone(96, 96, 64, 64));
			forbiddenZones.add(new ForbiddenZone(480, 96, 64, 64));
			forbiddenZones.add(new ForbiddenZone(96, 352, 64, 64));
			forbiddenZones.add(new ForbiddenZone(480, 352, 64, 64));
			fixedRodConstructs.add(new RodConstruct(2*64, 64*3, 2*64, 64*2, true, false, true));
			fixedRodConstructs.add(new RodConstruct(8*64, 64*3, 8*64, 64*2, true, false, true));
			fixedRodConstructs.add(new RodConstruct(2*64, 64*7, 2*64, 64*6, true, false, true));
			fixedRodConstructs.add(new RodConstruct(8*64, 64*7, 8*64, 64*6, true, false, true));
			break;
		case 6:
			maxRods = 75;
			timeLimit = 20;
			objective = "Keep the box\noff the ground";
			objective2 = "";
			roomWidth = 1024;
			roomHeight = 832;
			exitMenu = true;
			messageTitle = "Support the box";
			messageDesc = "Build a structure which\nkeeps the box off the\nground for 20 seconds.";
			fixedRodConstructs.add(new RodConstruct(832, 256, 832, 384));
			fixedRodConstructs.add(new RodConstruct(768, 256, 832, 256,true));
			fixedRodConstructs.add(new RodConstruct(832, 256, 896, 256,true));
			fixedRodConstructs.add(new RodConstruct(768, 192, 832, 192,true));
			fixedRodConstructs.add(new RodConstruct(832, 192, 896, 192,true));
			fixedRodConstructs.add(new RodConstruct(768, 192, 768, 256,true));
			fixedRodConstructs.add(new RodConstruct(832, 192, 832, 256,true));
			fixedRodConstructs.add(new RodConstruct(896, 192, 896, 256,true));
			fixedRodConstructs.add(new RodConstruct(768, 256, 832, 192,true));
			fixedRodConstructs.add(new RodConstruct(832, 192, 896, 256,true));
			forbiddenZones.add(new ForbiddenZone(544, -32, 512, 384));
			for(int i = 1; i <= 8; i++){
				fixedConstructionNodes.add(new ConstructionNode(i*64, 0, 2));
			}
			bronzeRods = 43;
			silverRods = 35;
			goldRods = 28;
			break;
		case 7:
			maxRods = 50;
			timeLimit = 15;
			// 928 of a 1088-wide room, with the room 832 high.
			targetWidth = 29 * 32;
			objective = "Make a platform";
			objective2 = "";
			roomWidth = 34 * 32;
			roomHeight = 26 * 32;
			exitMenu = true;
			messageTitle = "Build a platform";
			messageDesc = "Build a platform which\nextends further than\nthe green line, and\nlasts for 15 seconds.";
			failedObjectiveMessage = "Building must extend\nbeyond the green line!";
			// Anchors fill the three columns x = 64, 128 and 192 at every row from 0 to 768.
			for(int i = 0; i <= 12; i++){
				for(int j = 1; j <= 3; j++){
					fixedConstructionNodes.add(new ConstructionNode(j*64,i*64,2));
				}
			}
			for(int i = 0; i < 3; i++){
				fixedRodConstructs.add(new RodConstruct(3*64,i*64*2,3*64,(i+1)*64*2,true));
			}
			for(int i = 0; i < 6; i++){
				fixedRodConstructs.add(new RodConstruct(1*64,i*64*2,1*64,(i+1)*64*2,true));
			}
			for(int i = 0; i < 6; i++){
				fixedRodConstructs.add(new RodConstruct(1*64,i*64*2,3*64,(i+1)*64*2,true));
			}
			for(int i = 1; i < 7; i++){
				fixedRodConstructs.add(new RodConstruct(1*64,i*64*2,3*64,i*64*2,true));
			}
			for(int i = 1; i < 7; i++){
				fixedRodConstructs.add(new RodConstruct(0,i*64*2,1*64,i*64*2,true));
			}
			fixedRodConstructs.add(new RodConstruct(3*64, 10*64, 3*64, 12*64,true));
			for(int i = 6; i <= 9; i++){
				fixedRodConstructs.add(new RodConstruct(3*64, i*64, 3*64, (i+1)*64));
			}
			forbiddenZones.add(new ForbiddenZone(160, -32, 64, 384));
			forbiddenZones.add(new ForbiddenZone(160, 672, 64, 128));
			forbiddenZones.add(new ForbiddenZone(32, -32, 128, 832));
			forbiddenZones.add(new ForbiddenZone(32, -32, 1024, 64));
			bronzeRods = 38;
			silverRods = 32;
			goldRods = 26;
			break;
		case 8:
			maxRods = 40;
			timeLimit = 15;
			objective = "Support the rocket\nthrough high winds!";
			objective2 = "";
			roomWidth = 28 * 32;
			roomHeight = 768;
			winds = true;
			windforce = 300;
			rodBrokeMessage = "The rocket broke!";
			for(int i = 1; i <= 13; i++) fixedConstructionNodes.add(new ConstructionNode(i*64,0,2));
			// The tower is built as seven 64-unit cells between x = 576 and 640, each with two
			// diagonals, a top, and right and left sides. Only the two lowest left sides use the
			// first flag set to true.
			int height = 7;
			fixedRodConstructs.add(new RodConstruct(576, 448, 608, 512, true, true));
			fixedRodConstructs.add(new RodConstruct(640, 448, 608, 512, true, true));
			fixedRodConstructs.add(new RodConstruct(512, 0, 576, 64, true, true));
			fixedRodConstructs.add(new RodConstruct(704, 0, 640, 64, true, true));
			fixedRodConstructs.add(new RodConstruct(704, 0, 704, 64, true, true));
			fixedRodConstructs.add(new RodConstruct(704, 64, 640, 128, true, true));
			fixedRodConstructs.add(new RodConstruct(512, 64, 576, 64, true, true));
			fixedRodConstructs.add(new RodConstruct(704, 64, 640, 64, true, true));
			fixedRodConstructs.add(new RodConstruct(512, 0, 512, 64, false, true));
			fixedRodConstructs.add(new RodConstruct(512, 64, 576, 128, false, true));
			for(int i=0; i < height; i++){
				fixedRodConstructs.add(new RodConstruct(9*64,i*64,10*64,(i+1)*64, true, true));
				fixedRodConstructs.add(new RodConstruct(9*64,(i+1)*64,10*64,i*64, true, true));
				fixedRodConstructs.add(new RodConstruct(9*64,(i+1)*64,10*64,(i+1)*64, true, true));
				fixedRodConstructs.add(new RodConstruct(10*64,(i+1)*64,10*64,i*64, true, true));
				fixedRodConstructs.add(new RodConstruct(9*64,(i+1)*64,9*64,i*64, i < 2, true));
			}
			// The first zone spans x 608 to 864 and y -32 to 736.
			forbiddenZones.add(new ForbiddenZone(19*32, -32, 8*32, 24*32));
			forbiddenZones.add(new ForbiddenZone(17*32, 14*32, 2*32, 16*32));
			forbiddenZones.add(new ForbiddenZone(17*32, -32, 2*32, 4*32));
			exitMenu = true;
			for(int i = 0; i < 10; i++){
				windyPoints.add(new WindyPoint(i*0.1f*roomWidth,windRandom.nextFloat()*roomHeight));
			}
			messageTitle = "Rocket support";
			messageDesc = "Build a structure which\nsupports the rocket,\nkeeping it upright for\n15 seconds through\nhigh winds.";
			bronzeRods = 28;
			silverRods = 22;
			goldRods = 16;
			break;
		case 9:
			EARTHQUAKE = true;
			maxRods = 65;
			targetHeight = 864;
			timeLimit = 20;
			objective = "Survive the\nearthquake!";
			objective2 = "";
			roomWidth = 1024;
			roomHeight = 1024;
			exitMenu = true;
			messageTitle = "Earthquake!";
			messageDesc = "Build a tower which\nstands taller than the\ngreen line, and can\nsurvive the earthquake\nfor 15 seconds.";
			failedObjectiveMessage = "Building must be taller\nthan the green line!";
			for(int i = 1; i <= 15; i++) fixedConstructionNodes.add(new ConstructionNode(i*64,0,2));
			bronzeRods = 45;
			silverRods = 40;
			goldRods = 35;
			break;
		}
	}
	
	
	/**
	 * Clears all per-level state, resets the fields setupLevel sets only for some levels, then
	 * rebuilds the level, grid and saved design. Undo history survives re-entering the same level
	 * and is reset when the level changes.
	 */
	public void changeLevel(int level){
		if(parent.ads) parent.myRequestHandler.showAds(false);
		
		nodes.clear();
		rods.clear();
		rodConstructs.clear();
		forbiddenZones.clear();
		fixedRodConstructs.clear();
		fixedConstructionNodes.clear();
		constructionNodes.clear();

		EARTHQUAKE = false;
		
		maxRods = 0;
		targetHeight = 0;
		targetWidth = 0;
		timeLimit = 0;
		timeLeft = 0;
		
		winds = false;
		windyPoints.clear();
		
		boolean levelChanged = (this.level != level);
		this.level = level;
		
		setupLevel();

		totalSteps = 0;
		currentframetime = 0;
		showingDragHelpers = false;

		pressingYes = pressingNo = false;

		roundEnded = false;
		prevRoundEnded = false;
		success = false;

		gamemode = Gamemode.EDIT;
		dragging = false;
		menuEnabled = false;

		createConstructionNodes();
		
		loadLevel();
		if(levelChanged == true){
			undoRodConstructs.clear();
			addCurrentStateToUndo();
		}
		
		// Centres the camera on the room; calculateOutZoom runs only after setupLevel has set the
		// room size, and its zoom replaces the old one.
		camera.position.x = roomWidth*0.5f;
		camera.position.y = (0.5f-dragProp)*camera.zoom*Gdx.graphics.getHeight();
		controller.calculateOutZoom();
		camera.zoom = controller.outZoom;
	}
	
	/**
	 * Captures the whole back buffer flipped upright, encodes it with PNG.toPNG and overwrites the
	 * file. The pixmap is disposed even when encoding fails, in which case nothing is written.
	 */
	public void saveScreenshot(FileHandle file){
		Pixmap pixmap = getScreenshot(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), true);
		byte[] bytes;
		try {
			bytes = PNG.toPNG(pixmap);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		} finally {
			pixmap.dispose();
		}
		file.writeBytes(bytes, false);
	}
	
	public Pixmap getScreenshot(int x, int y, int w, int h, boolean yDown){
		// Pack alignment 1 makes rows exactly w*4 bytes, which the row copy below assumes.
		Gdx.gl.glPixelStorei(GL20.GL_PACK_ALIGNMENT, 1);

		final Pixmap pixmap = new Pixmap(w, h, Pixmap.Format.RGBA8888);
		ByteBuffer pixels = pixmap.getPixels();
		Gdx.gl.glReadPixels(x, y, w, h, GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, pixels);

		int numBytes = w * h * 4;
		byte[] lines = new byte[numBytes];
		// GL returns rows bottom-up, so output row i comes from row h-1-i; with h = 3, row 0 takes
		// row 2. The reordered bytes are written back into the pixmap buffer.
		if (yDown) {
			// Flip the pixmap upside down
			int numBytesPerLine = w * 4;
			for (int i = 0; i < h; i++) {
				pixels.position((h - i - 1) * numBytesPerLine);
				pixels.get(lines, i * numBytesPerLine, numBytesPerLine);
			}
			pixels.clear();
			pixels.put(lines);
		}
		else {
			pixels.clear();
			pixels.get(lines);
		}

		return pixmap;
	}
	
	/**
	 * Position of one drifting wind dot, moved and wrapped by drawWind.
	 */
	class WindyPoint{
		float x, y;
		WindyPoint(float x, float y){
			this.x = x;
			this.y = y;
		}
	}
	
}
