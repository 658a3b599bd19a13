/*
 * Represents a point mass in the structure simulation. Rods add spring forces into force, and
 * updateNewton turns that force into one semi-implicit Euler step, bounces the node off the room
 * walls, plays hit sounds, and ends the round when a visible node reaches the floor. update
 * instead combines the RK4 slopes in the k vectors and then clears them. Mass starts at 0, so
 * setMass must run after mass is assigned.
 */
package com.obrilio.buildings;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.math.Vector2;

public class Node {
	Vector2 position;
	Vector2 velocity;
	Vector2 force;
	Vector2 k1r;
	Vector2 k1v;
	Vector2 k2r;
	Vector2 k2v;
	Vector2 k3r;
	Vector2 k3v;
	Vector2 k4r;
	Vector2 k4v;
	int initx;
	int inity;	
	int roomWidth;
	int roomHeight;
	int radius;
	float frametime;
	float timeMult;
	float oneSixth;
	float mass;
	float invmass;
	WobblyBuildings game;	
	boolean fixed;
	boolean cable;
	boolean visible;
	int rodCount;
	
	/**
	 * The sound is loaded once, when the class is first used, so the audio backend must be ready
	 * by then.
	 */
	static Sound hit = Gdx.audio.newSound(Gdx.files.internal("data/hit1.wav"));
	
	public Node(int x, int y, Vector2 v, int rW, int rH, float f, WobblyBuildings w, boolean fix, boolean vis, boolean cab)
	{
		initx = x;
		inity = y;
		position = new Vector2(initx, inity);
		// The passed vector is kept as it is, so changing it later also moves this node.
		velocity = v;
		force = new Vector2();
		roomWidth = rW;
		roomHeight = rH;
		radius = 8;
		mass = 0;
		oneSixth = 1f / 6f;
		frametime = f;
		// The RK4 weights 1, 2, 2 and 1 sum to 6, so the frame time is divided by 6 once, here.
		timeMult = oneSixth * frametime;
		game = w;
		fixed = fix;
		visible = vis;
		
		resetKs();
		rodCount = 0;
		cable = cab;
		
		if(!cable)
		{
			radius = 8;
		}
		else
		{
			radius = 24;
		}
	}
	
	public void setMass()
	{
		// A mass still at 0 gives an infinite float rather than an exception.
		invmass = 1/mass;
	}
	
	public void update()
	{
		velocity.x += timeMult * (k1v.x + 2 * k2v.x + 2 * k3v.x + k4v.x);
		velocity.y += timeMult * (k1v.y + 2 * k2v.y + 2 * k3v.y + k4v.y);
		position.x += timeMult * (k1r.x + 2 * k2r.x + 2 * k3r.x + k4r.x);
		position.y += timeMult * (k1r.y + 2 * k2r.y + 2 * k3r.y + k4r.y);
		resetKs();
	}
	
	public void updateNewton()
	{
		// Velocity is updated first, and the new velocity then moves the position.
		velocity.add(force.x * frametime * invmass, force.y * frametime * invmass);
		// Invisible nodes, such as fragment ends, lose 2% of their speed on each step.
		if(!visible)
		{
			velocity.x *= 0.98;
			velocity.y *= 0.98;
		}
			
		position.add(velocity.x * frametime, velocity.y * frametime);
		
		// The force is reset to zero so the next step sums rod forces from scratch.
		force = new Vector2();
		
		float soundMin = 50f;
		float soundMult = 0.0075f;
		
		// if you have hit one of the walls
		if(position.x < radius)
		{
			// The bounce is elastic: the velocity component flips and the node is put back at
			// radius from the wall. Volume is speed times 0.0075, capped at 1, so it is 0.375 at
			// the 50 threshold and full from about 133.
			velocity.x = -velocity.x;
			position.x = radius;
			if(Math.abs(velocity.x) > soundMin && visible && game.soundEnabled)
			{
				hit.play(Math.min(Math.abs(velocity.x) * soundMult, 1));
			}
		}
		else if(position.x > roomWidth - radius)
		{
			velocity.x = -velocity.x;
			position.x = roomWidth - radius;
			if(Math.abs(velocity.x) > soundMin && visible && game.soundEnabled)
			{
				hit.play(Math.min(Math.abs(velocity.x) * soundMult, 1));
			}
		}
		// hit the floor
		if(position.y < radius)
		{
			velocity.y = -velocity.y;
			position.y = radius;
			// only a visible node ends the round as a collapse
			if(!game.roundEnded && visible)
			{
				game.roundEnded = true;
				game.success = false;
				game.failReason = WobblyBuildings.FailReason.COLLAPSED;
				game.failtime = 0;
				game.failpointx = position.x - radius;
				game.failpointy = position.y;				
			}
			if(Math.abs(velocity.y) > soundMin && visible && game.soundEnabled)
			{
				hit.play(Math.min(Math.abs(velocity.y) * soundMult, 1));
			}
		}
		else if(position.y > roomHeight - radius)
		{
			velocity.y = -velocity.y;
			position.y = roomHeight - radius;
			if(Math.abs(velocity.y) > soundMin && visible && game.soundEnabled)
			{
				hit.play(Math.min(Math.abs(velocity.y) * soundMult, 1));
			}
		}
	}
	
	public void render()
	{
		if(!cable)
		{
			game.batch.draw(game.nodeTexture, position.x - 8, position.y - 8, 16, 16);
		}
		else
		{
			game.batch.draw(game.buildNodeTexture, position.x - 24, position.y - 24, 48, 48);
		}
	}
	
	private void resetKs()
	{
		k1v = new Vector2();
		k2v = new Vector2();
		k3v = new Vector2();
		k4v = new Vector2();
		k1r = new Vector2();
		k2r = new Vector2();
		k3r = new Vector2();
		k4r = new Vector2();
	}
}
