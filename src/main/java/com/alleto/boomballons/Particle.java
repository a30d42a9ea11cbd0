package com.alleto.boomballons;

import android.graphics.Canvas;

import app.game.Assets;

import java.io.Serializable;

/**
 * Spark that flies out and falls under gravity, in the 4096-unit space.
 */
public class Particle implements Serializable{
	private float x,y,velocityX,velocityY;
	private static float GRAVITY=3.6f;
	public int imageIndex;
	
	public Particle(int x2, int y2,int index)
	{
	    x=x2;
	    y=y2;
	    velocityX = (float)(Math.random()*30-15);//horizontal velocity randomly between -15 and 15
	    velocityY = (float)(-Math.random()*40);  //initial vertical velocity randomly between 0 and -40
	    imageIndex=index;
	}
	
	/**
	 * Moves by the current velocity, then applies gravity. With velocityY -40 it rises for 12
	 * updates (-40 + 3.6 * 11 = -0.4).
	 */
	public boolean update()
	{
	    x += velocityX;
	    y += velocityY;
	    velocityY += GRAVITY;//change in velocity depends on gravity
	  
	    //true once the particle has dropped past y = 4096
	    return y > 4096.0f;
	}
	
	public void draw(Canvas canvas,GameContext controller)
	{
		// imageIndex must index screen.tiles.
		canvas.drawBitmap(controller.screen.tiles[imageIndex],
				Assets.toPixelX(x),Assets.toPixelY(y),null);
	}
	
	
}
