/*
 * Models a damped spring between two nodes that snaps once its length moves more than 7.5% from
 * rest in either direction. update applies the combined force to n2 and its opposite to n1. A
 * break spawns two fragment rods, each running from one end node to a new invisible node at the
 * midpoint. Fragments push only their loose node n2, fade out, and then remove themselves and that
 * node from the game lists.
 */
package com.obrilio.buildings;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;

public class Rod {
	Node n1;
	Node n2;
	float springConstant;
	float dampening;
	float sqdist;
	float newsqdist;
	float invnewdist;
	float startdist;
	float uppersqdistlim;
	float upperColourMult;
	float lowersqdistlim;
	float lowerColourMult;
	WobblyBuildings game;
	float frametime;
	float halfframetime;
	boolean dead;
	boolean fragment;
	float fadeAmount;
	boolean shortGirder;
	boolean vital;
	
	static Sound snap = Gdx.audio.newSound(Gdx.files.internal("data/break1.wav"));
		
	public Rod(Node N1, Node N2, float sC, float d, float f, WobblyBuildings g, boolean frag, boolean vit)
	{
		n1 = N1;
		n2 = N2;
		springConstant = sC;
		dampening = d;
		game = g;
		float xdiff = n1.position.x - n2.position.x;
		float ydiff = n1.position.y - n2.position.y;
		sqdist = (xdiff * xdiff) + (ydiff * ydiff);
		newsqdist = sqdist;
		startdist = (float) Math.sqrt(sqdist);
		
		// Example: a rest length of 40 gives a squared length of 1600 and break limits of 1849
		// (×1.075²) and 1369 (×0.925²). The colour multipliers 1/249 and 1/231 make the tint reach
		// full red exactly at each limit.
		float roomForError = 0.075f;
		uppersqdistlim = (startdist * startdist)
				* (1 + roomForError) * (1 + roomForError);
		lowersqdistlim = (startdist * startdist)
				* (1 - roomForError) * (1 - roomForError);
		upperColourMult = 1 / (uppersqdistlim - sqdist);
		lowerColourMult = 1 / (sqdist - lowersqdistlim);
		frametime = f;
		halfframetime = frametime * 0.5f;
		dead = false;
		fadeAmount = 1;
		fragment = frag;
		
		if(startdist < WobblyBuildings.spacing * 2)
		{
			shortGirder = true;
		}
		else
		{
			shortGirder = false;
		}
		
		vital = vit;
				
		// because spring constants are dependent on actual metre length
		// and this is all in pixels,
		// we scale by the length ratio
		springConstant *= 2 * WobblyBuildings.spacing / startdist;
		// Example: a rod 2 × spacing long keeps both values, while one spacing long gets double
		// stiffness and half damping.
		dampening *= 0.5f * startdist / WobblyBuildings.spacing;
				
		// Fragment rods also add to their surviving end node's count, and checkLooseRods reads
		// these counts.
		n1.rodCount++;
		n2.rodCount++;
	}
	
	/**
	 * Doubling changes only mass; invmass follows only once the node's setMass runs.
	 */
	public void checkLooseRods()
	{
		// if both connect to just this, add weight
		if(n1.rodCount == 1 && n2.rodCount == 1)
		{
			n1.mass *= 2;
			n2.mass *= 2;
		}
	}
	
	/**
	 * The last line is one Newton step that refines an estimate of 1/√x; getForceAt uses the
	 * result as the reciprocal of the current length.
	 */
	static float invSqrt(float x) {
	    float xhalf = 0.5f * x;
	    int i = Float.floatToIntBits(x);
	    i = 0x5f375a86 - (i >> 1);
	    x = Float.intBitsToFloat(i);
	    x *= (1.5f - xhalf * x * x);
	    return x;
	}
	
	public void update()
	{					
		float[] forces = getForceAt(n1.position.x, n1.position.y, n2.position.x, n2.position.y, n1.velocity.x,
				n1.velocity.y, n2.velocity.x, n2.velocity.y);
		
		// because, obviously, the force on n2 is the opposite of the force on n1
		// (subtract forces from n2 because getForceAt returns force on left);
		n2.force.x -= forces[0];
		n2.force.y -= forces[1];
		// A fragment's n1 belongs to the intact structure, so it receives no force and debris
		// cannot disturb the building.
		if(!fragment)
		{
			n1.force.x += forces[0];
			n1.force.y += forces[1];
		}
		else
		{
			// Example: with frametime 0.01 and a multiplier of 1, a fragment fades from 1 to 0
			// over 200 updates.
			fadeAmount -= frametime * game.crappySpeedMultiplier * 0.5f;
			if(fadeAmount < 0)
			{
				game.nodes.remove(n2);
				game.rods.remove(this);
			}
		}
	}
		
	private float[] getForceAt(float x1, float y1, float x2, float y2, float xv1, float yv1, float xv2, float yv2)
	{		
		float[] forces = new float[2];
		
		// spring force
		float xdiff = n2.position.x - n1.position.x;
		float ydiff = n2.position.y - n1.position.y;
		newsqdist = (xdiff * xdiff) + (ydiff * ydiff);
					
		invnewdist = invSqrt(newsqdist);
		// spring force, just proportional to extension away from start distance
		float springforce = 1 - (startdist * invnewdist);
		// The force points along n1→n2, scaled by (1 − rest/current): positive when stretched,
		// pulling n1 towards n2, and negative when compressed.
		float springxforce = springConstant * springforce * xdiff;
		float springyforce = springConstant * springforce * ydiff;
		
		// damping force
		float xveldiff = n2.velocity.x - n1.velocity.x;
		float yveldiff = n2.velocity.y - n1.velocity.y;
		// The relative velocity is projected onto the unit direction, giving the rate of length
		// change, which is then multiplied by the unscaled separation.
		float dampforce = (xveldiff * xdiff + yveldiff * ydiff) * invnewdist;
		float dampxforce = dampening * dampforce * xdiff;
		float dampyforce = dampening * dampforce * ydiff;
		
		forces[0] = springxforce + dampxforce;
		forces[1] = springyforce + dampyforce;
		
		boolean stretchtodeath = false;
		if(newsqdist > uppersqdistlim)
		{
			stretchtodeath = true;
		}
		if(stretchtodeath || newsqdist < lowersqdistlim)
		{
			dead = true;
			if(game.soundEnabled)
			{
				snap.play();
			}
			if(!game.roundEnded && vital)
			{
				game.roundEnded = true;
				game.success = false;
				game.failReason = WobblyBuildings.FailReason.RODBROKE;
				game.failtime = 0;
				game.failpointx = (n1.position.x + n2.position.x) * 0.5f;
				game.failpointy = (n1.position.y + n2.position.y) * 0.5f;
			}
			if(!fragment)
			{		
				// create fragments
				Node newnode1 = new Node((int)((n1.position.x + n2.position.x) * 0.5f), (int)((n1.position.y + n2.position.y) * 0.5f),
						n1.velocity.cpy().add(n2.velocity).scl(2f), game.roomWidth, game.roomHeight, this.frametime, game, false, false, false);
				Node newnode2 = new Node((int)((n1.position.x + n2.position.x) * 0.5f), (int)((n1.position.y + n2.position.y) * 0.5f),
						n1.velocity.cpy().add(n2.velocity).scl(2f), game.roomWidth, game.roomHeight, this.frametime, game, false, false, false);
				
				Rod newrod1 = new Rod(n1, newnode1, game.crappySpeedMultiplier * 150, 0.1f, this.frametime, game, true, false);
				Rod newrod2 = new Rod(n2, newnode2, game.crappySpeedMultiplier * 150, 0.1f, this.frametime, game, true, false);
				
				// Fragment mass is proportional to rest length, and setMass derives invmass before
				// the nodes join the simulation.
				newnode1.mass = newrod1.startdist * 0.15f * game.invspacing;
				newnode2.mass = newrod2.startdist * 0.15f * game.invspacing;
				newnode1.setMass();
				newnode2.setMass();
				game.nodes.add(newnode1);
				game.nodes.add(newnode2);
				game.rods.add(newrod1);
				game.rods.add(newrod2);
			}
			else
			{
				// a fragment that breaks again loses its loose node
				game.nodes.remove(n2);
			}
		}
		return forces;
	}
	
	public void render()
	{
		float color;
		if(!fragment)
		{
			float reddishness;
			if(newsqdist > sqdist)
			{
				reddishness = 1 - (newsqdist - sqdist) * upperColourMult;
			}
			else
			{
				reddishness = 1 - (sqdist - newsqdist) * lowerColourMult;
			}		
			color = Color.toFloatBits(1, reddishness, reddishness, 1);
		}
		else
		{
			color = Color.toFloatBits(1, 0, 0.5f, fadeAmount);
		}
		
		// This is the unit direction from n2 to n1 times 8; its perpendicular offsets the corners
		// to make a 16-unit-wide quad, using invnewdist from the last getForceAt call.
		float xoffset = (n1.position.x - n2.position.x) * invnewdist * 8;
		float yoffset = (n1.position.y - n2.position.y) * invnewdist * 8;
		Texture myTex;
		if(!fragment)
		{
			if(shortGirder)
			{
				myTex = game.shortGirderTexture;
			}
			else
			{
				myTex = game.longGirderTexture;
			}
		}
		else
		{
			myTex = game.shortGirderTexture;
		}
		
		game.batch.drawQuad(myTex,
				n1.position.x + yoffset,  n1.position.y - xoffset,
				n1.position.x - yoffset,  n1.position.y + xoffset,				
				n2.position.x - yoffset, n2.position.y + xoffset,
				n2.position.x + yoffset, n2.position.y - xoffset,
			   color);
	}
}
