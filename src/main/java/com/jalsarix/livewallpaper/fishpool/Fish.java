/*
 * Animates and draws one fish built from five bitmap parts: a head (part 0), two trailing body
 * segments (parts 1 and 2) and a pair of side fins (parts 3 and 4, the second a vertical mirror of
 * the first). Each call to update runs a fixed pipeline. limitTail and steer pick a target heading
 * and a turn. advanceSpeedPhase bends body and tail while turning the heading, and
 * advanceDeceleration straightens them again. updateEase swings the fins and updatePositions lays
 * out and rotates every part; updateMovement, clampToScreen and checkTargetReached then move the
 * fish and eat food. These steps share heading, bodyTurn, tailTurn, remainingTurn, the swimming,
 * tailTurning and reversing flags and the step tables chosen by resetDefaults, setStage or
 * setSpeedByDistance, while drawShadow and drawBody only read the positions and rotated bitmaps
 * that the constructor or the last update left behind.
 */
package com.jalsarix.livewallpaper.fishpool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Random;

public class Fish { 	

	/**
	 * Body bend in degrees for each speed-up step under the default tables; it is only read, never
	 * written, and every Fish shares it through applyDefaultTables.
	 */
	private static final int[] TURN_TABLE = new int [] {2, 4, 6, 8, 10, 13, 15, 18};
	/**
	 * Body bend for each slow-down step under the default tables; after its six entries
	 * advanceDeceleration holds the body at 1 degree.
	 */
	private static final int[] FINAL_TABLE = new int[] {15, 12, 9, 6, 3, 2};
	/**
	 * Tail bend for each speed-up step under the default tables; it is longer than TURN_TABLE, so
	 * the tail keeps growing after the body has reached maxBodyTurn.
	 */
	private static final int[] SPEED_UP_TABLE = new int [] {3, 6, 9, 12, 15, 19, 23, 29, 33, 37, 41};
	/**
	 * Tail bend for each slow-down step under the default tables; it ends at 2, the resting tail
	 * bend that advanceDeceleration settles on.
	 */
	private static final int[] SLOW_DOWN_TABLE = new int[] {37, 33, 29, 25, 21, 16, 10, 5, 2};
	/**
	 * Active tables read by advanceSpeedPhase and advanceDeceleration, swapped by
	 * applyDefaultTables, setStage and setSpeedByDistance; tailStepTable must be at least as long
	 * as bodyStepTable.
	 */
	private int[] tailStepTable, bodyStepTable, tailFinalTable, bodyFinalTable;	
	/** Resource IDs for the fish */
	private int[] bodyResIds = null;
	/**
	 * Decoded into shadowBitmaps; like bodyResIds it must hold four or five ids, since slot 3 is
	 * mirrored into slot 4 and any fifth image is replaced.
	 */
	private int[] shadowResIds = null;
	
	/** Bitmap Holders */
	Bitmap[] bodyBitmaps;      // Holds the loaded bitmaps
	/**
	 * Replaced by new bitmaps on every updatePositions, so drawing always shows the heading and
	 * bends of the last frame.
	 */
	Bitmap[] rotatedBodyBitmaps;      // Holds the rotated bitmaps
	Bitmap[] shadowBitmaps;      // Holds the loaded bitmaps
	Bitmap[] rotatedShadowBitmaps;      // Holds the rotated bitmaps
	
	/** Draw offset  - this is so the pointer position is the center */
	private int offsetX = 6;
	/**
	 * Both offsets are reset in loadBitmaps to half the height of part 0 before anything is drawn.
	 */
	private int offsetY = 6;
	private Random random = new Random();

	/** Velocity of the particle - used in physics calculations */
    private Vec2 velocity; 

	/**
	 * drag, speedFactor and accelFactor combine in updateMovement as accelFactor * speedFactor /
	 * drag; with these defaults 0.5 * 1.0 / 0.3 gives a forward push of about 1.67.
	 */
	private	double drag = 0.3;
	private double speedFactor = 1.0;
	private double accelFactor = 0.5;
	/**
	 * Margin handed to isNearEdge by computeTarget when deciding whether to add the edge push.
	 */
	private int edgeMargin = 10;
	
	/**
	 * One of IdleState, TurningState, GulpingStartState or GulpingStopState; it picks the branch
	 * in runStateMachine and gates steering and eating.
	 */
	private byte state;
	/**
	 * Counts runStateMachine calls in GulpingStopState; once past 3 the fish returns to idle.
	 */
	private int stateTicks;
	/**
	 * True while a heading change of more than 50 degrees is being worked off in 40 degree pieces
	 * by updateHeadingError.
	 */
	private boolean largeTurn;
	
	/**
	 * +1 while the fins move toward lowerBounds, -1 while they move back toward upperBounds.
	 */
	private double easeDirection = 1;
	/**
	 * Moves since the fins last turned around; it sets the size of each fin step.
	 */
	private int easeStep;
	/**
	 * True from runStateMachine until advanceSpeedPhase finishes the turn; while set the heading
	 * turns and updateMovement rebuilds the velocity.
	 */
	private boolean swimming;
	/**
	 * Set when a new turn opposes the bend still in the tail; advanceDeceleration then straightens
	 * toward the opposite side and starts the new turn only when done.
	 */
	private boolean reversing;
	/**
	 * True while advanceDeceleration is relaxing body and tail toward their resting bend.
	 */
	private boolean tailTurning;
	/**
	 * While set, updateMovement lowers forwardSpeed by 0.1 per swimming frame until it is no more
	 * than 2.5.
	 */
	private boolean decelerating;
	
	/**
	 * Food point; computeTarget steers toward it and checkTargetReached clears it once eaten.
	 */
	private Vec2 targetPoint;
	/**
	 * Takes priority over targetPoint when steering; this class sets it only through
	 * setSecondaryTarget and never clears it.
	 */
	private Vec2 secondaryTarget;
	/**
	 * Other fish used for grouping and spacing; the list is created on the first addNeighbor.
	 */
	private ArrayList<Fish> neighbors;
	
	/**
	 * Source of the resources decoded in loadBitmaps.
	 */
	private FishpoolWallpaperService service = null;
	/**
	 * Receives removeFood when this fish eats its targetPoint.
	 */
	private  FishpoolWallpaperEngine pool = null;
	private Paint paint = new Paint();
	/**
	 * Centers of the five parts for the current frame, relative to the center of part 0 at the
	 * origin; location is not added in.
	 */
	private int[] xPositions, yPositions;
	
	int x, y, marginX, marginY;
	/**
	 * Local positions of the five parts of the fish, relative to
	 * the center of part 0, before rotation.
	 */
	private int[] localX, localY;
	/**
	 * Sideways distances of fins 3 and 4 from the body line, moved by updateEase between
	 * lowerBounds and upperBounds.
	 */
	private double[] position;
	/**
	 * The rest spread of each fin as laid out in loadBitmaps.
	 */
	private double[] upperBounds;
	/**
	 * Three pixels inside upperBounds; the fins swing across that range.
	 */
	private double[] lowerBounds;
	private Vec2 startVelocity;
	/**
	 * Screen position, advanced by velocity in updateMovement and held inside the screen by
	 * clampToScreen.
	 */
	private Vec2 location;
	
	
	/**
	 * Turn chance, one in this many
	 */
	private int turnChance;
	
	/** Size or length of gap between part 0 and part 1 */
	private int gap1 = 3;
	
	/** Size or length of gap between part 1 and part 2 */
	private int gap2 = 3;
	
	/**
	 * Maximum body bend step while turning
	 */
	private int maxBodyTurn;
	
	/**
	 * Total degrees of rotation, starting from facing right.
	 * East is 0 degrees.
	 */
	private int heading;
	/**
	 * Degrees left between targetHeading and heading, less any 40 degree piece already handed to
	 * remainingTurn; its sign is compared with direction on the next call.
	 */
	private int headingError;
	/**
	 * Degrees still to turn in the current piece; advanceSpeedPhase subtracts tailStep from it on
	 * each step.
	 */
	private int remainingTurn;
	/**
	 * Upper limit on |tailTurn|, reached once the tail step table runs out.
	 */
	private int maxTailTurn;
	/**
	 * Bend of part 2 in degrees against heading; part 2 is drawn at heading - tailTurn.
	 */
	private int tailTurn;
	/**
	 * Body turn
	 */
	private int bodyTurn;
	
	/**
	 * Set by startTurn; runStateMachine applies setStage(turnStage) once and then clears it.
	 */
	private boolean pendingTurn;
	/**
	 * advanceDeceleration ends once |tailTurn| is at most turnThreshold / 2 + 1, which is 3 for
	 * the default of 5.
	 */
	private int turnThreshold;
	/**
	 * Stage from steerTowards, 270 / distance to the target; higher stages turn and swim faster.
	 */
	private int turnStage; 
	/**
	 * Top speed that updateMovement clamps velocity to.
	 */
	private double forwardSpeed;
	/**
	 * Starts at 0 and is not changed in this class; it is subtracted from part positions and from
	 * the head length used to find the front of the fish.
	 */
	private int baseOffset = 0;
	
	/**
	 * Degrees added to heading per speed-up step after the first, and the cap that startTurn and
	 * limitTail put on remainingTurn.
	 */
	private int tailStep;
	/**
	 * Direction of 1 or -1 used in calculations
	 */
	private int direction = 1;
	
	/**
	 * Desired heading
	 */
	private int targetHeading;
	
	/**
	 * Number of steps taken in the speed up phase
	 */
	private int stepCount;
	
	/**
	 * While wiggling, idle swimming uses setStage(2) instead of the distance-based speeds.
	 */
	private boolean wiggling;
	/**
	 * Number of idle runStateMachine calls a wiggle lasts, drawn from 4 to 9.
	 */
	private int wiggleDuration;
	private int wiggleTicks;
	
	/**
	 * Number of steps taken in the slow down phase
	 */
	private int finalStep;
	
	/**
	 * Frames spent paused at either end of the side fin swing
	 */
	private int stuckCount;
	/**
	 * Steering vector that computeTarget adds pushes to and steerTowards bends; updateMovement
	 * copies the velocity into it on each swimming frame.
	 */
	private Vec2 bodyPosition;
	
	/**
	 * Stores the inputs first and calls loadBitmaps last, because that method needs service, the
	 * resource ids, startVelocity and spacing already set.
	 */
	public Fish(FishpoolWallpaperService service, FishpoolWallpaperEngine pool, 
			int x, int y, int heading, 
			int[] bodyResIds, int[] shadowResIds,
			Vec2 startVelocity,  Vec2 location, int spacing) {

		this.service = service;
		this.pool = pool;
		
		this.x = x;
		this.y = y;
		this.marginX = 40;
		this.marginY = 40;
	
		this.heading = heading;
		this.targetHeading = heading;
		
		this.bodyResIds = bodyResIds;
		this.shadowResIds = shadowResIds;
		
		
		
		this.startVelocity = startVelocity;
		this.location = location;
		
		this.spacing = spacing;
		paint.setAntiAlias(true);


		loadBitmaps();

	}
	/**
	 * Extra pixels by which fin 4 sits closer to the body line than fin 3.
	 */
	private int spacing;
	/**
	 * Load the bitmaps;
	 */
	@SuppressWarnings("static-access")
	private void loadBitmaps()
	{
		// Both vectors start from startVelocity, so the very first frame already has a direction
		// and speed.
		bodyPosition = new Vec2(startVelocity);
		velocity = new Vec2(startVelocity);
		
		Matrix scaleMatrix = null;
		// Reads the service's static screen width; at 480 pixels or more every part is enlarged by
		// 1.2 before anything is measured, so all positions below use the scaled sizes.
		if (FishpoolWallpaperService.screenWidth >= 480) {
			scaleMatrix = new Matrix();
			scaleMatrix.postScale(1.2F, 1.2F);		
		}
		bodyBitmaps = new Bitmap[5];
		rotatedBodyBitmaps = new Bitmap[5];
		// Each decoded resource fills the slot of the same index; slot 4 is replaced below by the
		// mirror of slot 3.
		for (int cnt = 0; cnt < bodyResIds.length; cnt++) {
			bodyBitmaps[cnt] = BitmapFactory.decodeResource(service.getResources(), bodyResIds[cnt]);
			if (scaleMatrix != null) {
				bodyBitmaps[cnt] = Bitmap.createBitmap(bodyBitmaps[cnt], 0, 0, bodyBitmaps[cnt].getWidth(), bodyBitmaps[cnt].getHeight(), scaleMatrix, true);
			}				
		}

		shadowBitmaps = new Bitmap[5];
		rotatedShadowBitmaps = new Bitmap[5];
		for (int cnt = 0; cnt < shadowResIds.length; cnt++) {
			shadowBitmaps[cnt] = BitmapFactory.decodeResource(service.getResources(), shadowResIds[cnt]);
			if (scaleMatrix != null) {
				shadowBitmaps[cnt] = Bitmap.createBitmap(shadowBitmaps[cnt], 0, 0, shadowBitmaps[cnt].getWidth(), shadowBitmaps[cnt].getHeight(), scaleMatrix, true);
			}
		}
		
		// mirror the fourth part vertically to get the fifth
		Matrix matrix = new Matrix();
		matrix.setValues(new float[] {1,0,0,0,-1,0,0,0,1});
		bodyBitmaps[4] = Bitmap.createBitmap(bodyBitmaps[3], 0, 0, bodyBitmaps[3].getWidth(), bodyBitmaps[3].getHeight(), matrix, true );
		shadowBitmaps[4] = Bitmap.createBitmap(shadowBitmaps[3], 0, 0, bodyBitmaps[3].getWidth(), bodyBitmaps[3].getHeight(), matrix, true );

		
		
		// Filled by initPositions before the first draw and then by each updatePositions.
		xPositions = new int[5];
		yPositions = new int[5];
		// initialize body array here
		localX = new int[5];
		localY = new int[5];
		localX[0] = 0 - baseOffset;
		// Each segment sits behind the previous one by half of both widths, less a small overlap;
		// for widths 20 and 16 with gap1 3, localX[1] = 0 - 18 + 3 = -15.
		localX[1] = localX[0] - (bodyBitmaps[0].getWidth() + bodyBitmaps[1].getWidth()) / 2 + gap1 - baseOffset;
		localX[2] = localX[1] - (bodyBitmaps[1].getWidth() + bodyBitmaps[2].getWidth()) / 2 + gap2 - baseOffset;
		// Both fins sit a quarter of a fin width ahead of the head center.
		localX[4] = localX[3] = localX[0] + bodyBitmaps[3].getWidth() / 4;
		localY[0] = localY[1] = localY[2] = 0;
		// Fin 3 sits half a head height off the body line, one pixel in; for a head 12 high
		// localY[3] = -6 + 1 = -5, and with spacing 2, localY[4] = 5 - 2 = 3.
		localY[3] = -bodyBitmaps[0].getHeight() / 2 + 1;
		localY[4] = -localY[3] - spacing;
		
		position = new double[2];
		upperBounds = new double[2];
		lowerBounds = new double[2];
		
		// will be dependent on rotation
		position[0] = localY[0] - localY[3];  
		position[1] = localY[4] - localY[0];
		
		upperBounds[0] = position[0];
		upperBounds[1] = position[1];
		lowerBounds[0] = upperBounds[0] - 3;
		lowerBounds[1] = upperBounds[1] - 3;
		// Both draw offsets are half the height of part 0, so the shadow layer is shifted by the same
		// amount on each axis.
		offsetY = offsetX = bodyBitmaps[0].getHeight() / 2;
		
		
		// initPositions needs the local offsets and bitmaps above and fills the rotated bitmaps,
		// so the draw methods work before the first update.
		initPositions();
		resetDefaults();
		forwardSpeed = 2.5;
		pendingTurn = false;
		decelerating = false;		
		state = IdleState;	
	}
	
	
	/**
	 * Rotates every part by the same heading with no bend, as used for the first layout.
	 */
	private void rotateAllBitmaps()
	{
		for (int i = 0; i < bodyBitmaps.length; i++) {
			rotateBitmap(i, this.heading);
		}		
	}
	/**
	 * Rotate the Bitmap.  Relative to 0 where east is along x axis.
	 * 
	 * @param part index of the part to rotate
	 * @param degrees
	 */
	
	private void rotateBitmap(int part, double degrees)
	{ 
		/** A copy of each bitmap is rotated each time a new rotation 
		 * gets called. */
		Matrix matrix = new Matrix();
		// Each call builds new rotated copies; a rotated bitmap is sized to its rotated bounds, so
		// the draw methods center parts by the rotated width and height.
		matrix.postRotate((float)degrees);
		rotatedBodyBitmaps[part]  = Bitmap.createBitmap(bodyBitmaps[part], 0, 0, bodyBitmaps[part].getWidth(), bodyBitmaps[part].getHeight(), matrix, true);
		rotatedShadowBitmaps[part]  = Bitmap.createBitmap(shadowBitmaps[part], 0, 0, shadowBitmaps[part].getWidth(), shadowBitmaps[part].getHeight(), matrix, true);
	}
	
	
	 /**
     * Draw the shadow bitmaps with the draw offsets
     * @param c
     */
    public void drawShadow(Canvas c) {
         // Tail first, then the body segment, then the fins, so later parts cover earlier ones
         // where they overlap; each shadow is shifted right and down by half the head height.
         c.drawBitmap(rotatedShadowBitmaps[2], 
        		 xPositions[2] - (rotatedShadowBitmaps[2].getWidth() /2) + offsetX, 
        		 yPositions[2] - (rotatedShadowBitmaps[2].getHeight()/2) + offsetY, paint );
         
         c.drawBitmap(rotatedShadowBitmaps[1], 
        		 xPositions[1] - (rotatedShadowBitmaps[1].getWidth() /2) + offsetX, 
        		 yPositions[1] - (rotatedShadowBitmaps[1].getHeight()/2) + offsetY, paint );
         
         c.drawBitmap(rotatedShadowBitmaps[3], 
         		 xPositions[3] - (rotatedShadowBitmaps[3].getWidth() /2) + offsetX, 
         		 yPositions[3] - (rotatedShadowBitmaps[3].getHeight()/2) + offsetY, paint );

         c.drawBitmap(rotatedShadowBitmaps[4], 
        		 xPositions[4] - (rotatedShadowBitmaps[4].getWidth() /2) + offsetX, 
        		 yPositions[4] - (rotatedShadowBitmaps[4].getHeight()/2) + offsetY, paint );
                
         /** draw part 0 last so it will be at the top of the Z order */
		c.drawBitmap(rotatedShadowBitmaps[0], 
				xPositions[0] - (rotatedShadowBitmaps[0].getWidth() /2) + offsetX, 
				yPositions[0] - (rotatedShadowBitmaps[0].getHeight()/2) + offsetY, paint );
    }
    
    
    /**
     * Draw the body bitmaps without the draw offsets
     * @param c
     */
    public void drawBody(Canvas c) {
         // Same order and centering as drawShadow but without the shift, so the shadow shows
         // beside the body.
         c.drawBitmap(rotatedBodyBitmaps[2], 
        		 xPositions[2] - (rotatedBodyBitmaps[2].getWidth() /2),
        		 yPositions[2] - (rotatedBodyBitmaps[2].getHeight()/2), paint );
         
         c.drawBitmap(rotatedBodyBitmaps[1], 
        		 xPositions[1] - (rotatedBodyBitmaps[1].getWidth() /2) , 
        		 yPositions[1] - (rotatedBodyBitmaps[1].getHeight()/2), paint );
         
         c.drawBitmap(rotatedBodyBitmaps[3], 
         		 xPositions[3] - (rotatedBodyBitmaps[3].getWidth() /2), 
         		 yPositions[3] - (rotatedBodyBitmaps[3].getHeight()/2), paint );

         c.drawBitmap(rotatedBodyBitmaps[4], 
        		 xPositions[4] - (rotatedBodyBitmaps[4].getWidth() /2), 
        		 yPositions[4] - (rotatedBodyBitmaps[4].getHeight()/2), paint );
                
         /** draw part 0 last so it will be at the top of the Z order */
		c.drawBitmap(rotatedBodyBitmaps[0], 
				xPositions[0] - (rotatedBodyBitmaps[0].getWidth() /2), 
				yPositions[0] - (rotatedBodyBitmaps[0].getHeight()/2), paint );
    }
    /**
     * Axis selectors for getSideOffset.
     */
    private static final int X_AXIS = 0;
    private static final int Y_AXIS = 1;
    
    /**
     *<p>{@code getSideOffset} returns a half pixel correction for
     * the given axis depending on the heading, otherwise 0.</p>   
     * 
     * @param heading
     * @param axis
     */
    private double getSideOffset(int heading, byte axis)
    {
    	// A half pixel nudge whose sign follows the heading's quadrant: at heading 0, sin 0 gives
    	// X -0.5 and cos 1 gives Y 0.5; at heading 225 both are negative, giving X 0.5 and Y -0.5.
    	double result = 0.0;
    	switch (axis) {
    	case X_AXIS:
    		result = Math.sin(Math.toRadians(heading)) < 0 ? .5 : -0.5;
    		break;
    	case Y_AXIS:
    		result = Math.cos(Math.toRadians(heading)) > 0 ? .5 : -.5;
    		break;
    	}

    	return result;
    }
      
    private void updatePositions()
    {
    	// Update rotation of body section by section,
    	// then the positions of all parts

    	double sideOffsetY = this.getSideOffset(heading, (byte)Y_AXIS);
    	// Computed once per frame and reused for every part; parts 1 and 2 multiply it by
    	// direction and fin 4 subtracts it.
    	double sideOffsetX = this.getSideOffset(heading, (byte)X_AXIS);
    	
    	// Part 0 and the fins follow heading exactly; part 1 is drawn turned back by bodyTurn and
    	// part 2 by tailTurn.
    	this.rotateBitmap(0, this.heading);
    	this.rotateBitmap(1, (this.heading - this.bodyTurn));
		this.rotateBitmap(2, (this.heading - this.tailTurn));
    	this.rotateBitmap(3, this.heading);
    	this.rotateBitmap(4, this.heading);
		 
		// Rotate the first three parts around the origin
		for (int i = 0; i < xPositions.length - 2; i++) {
			// Parts 0 to 2 are first placed as a straight rotated body; parts 1 and 2 are
			// overwritten below with bent positions, so only part 0 keeps this result.
			xPositions[i] = (int) (	  localX[i] * Math.cos(Math.toRadians(this.heading)) 
					                - localY[i] * Math.sin(Math.toRadians(this.heading)) 
					                + sideOffsetX);
			yPositions[i] = (int) (   localX[i] * Math.sin(Math.toRadians(this.heading))
			                        + localY[i] * Math.cos(Math.toRadians(this.heading)) 
			                        + sideOffsetY);
		}
		
		// Parts 1 and 2 are translated to the rotation point,
		// rotated by their own bend, then translated back.
		double u, v, x, y, x1, y1, x2, y2, u3, v3, x3, y3;

		
		// rotation point at the rear edge of part 0
		u = (localX[0] - bodyBitmaps[0].getWidth() / 2 );
		// (x1, y1) is the rear edge of the head after rotating by heading, the hinge both body
		// segments bend around.
		v = localY[0]; 
		x1 = u * Math.cos(Math.toRadians(this.heading)) - v * Math.sin(Math.toRadians(this.heading)); 
		y1 = u * Math.sin(Math.toRadians(this.heading)) + v * Math.cos(Math.toRadians(this.heading)); 

		// part 1
		u = localX[1];
		v = localY[1]; 
		x = u * Math.cos(Math.toRadians(this.heading)) - v * Math.sin(Math.toRadians(this.heading)); 
		y = u * Math.sin(Math.toRadians(this.heading)) + v * Math.cos(Math.toRadians(this.heading)); 

		// Moving to hinge-relative coordinates makes the bend by -bodyTurn turn the part around
		// the hinge, not around the head center.
		u = x - x1;	
		v = y - y1;	
		x = u * Math.cos(Math.toRadians(-this.bodyTurn)) - v * Math.sin(Math.toRadians(-this.bodyTurn));
		y = u * Math.sin(Math.toRadians(-this.bodyTurn)) + v * Math.cos(Math.toRadians(-this.bodyTurn));
		
		// Adding the hinge back gives the final center of part 1.
		xPositions[1] = (int) (x1 + x + this.direction * sideOffsetX);
		yPositions[1] = (int) (y1 + y + this.direction * sideOffsetY);


		// part 2
		u = localX[2];
		v = localY[2]; 
		x2 = u * Math.cos(Math.toRadians(this.heading)) - v * Math.sin(Math.toRadians(this.heading)); 
		y2 = u * Math.sin(Math.toRadians(this.heading)) + v * Math.cos(Math.toRadians(this.heading));
		
		// Part 2's center first swings with the body bend around the same hinge, like part 1.
		u = x2 - x1;	
		v = y2 - y1;	
		x2 = u * Math.cos(Math.toRadians(-this.bodyTurn)) - v * Math.sin(Math.toRadians(-this.bodyTurn)) + x1;
		y2 = u * Math.sin(Math.toRadians(-this.bodyTurn)) + v * Math.cos(Math.toRadians(-this.bodyTurn)) + y1;

		// Find the attach point of part 2
		u3 = (localX[2] + bodyBitmaps[2].getWidth() / 2 - 2);
		v3 = (localY[2]);  
		x3 = u3 * Math.cos(Math.toRadians(this.heading)) - v3 * Math.sin(Math.toRadians(this.heading)); 
		y3 = u3 * Math.sin(Math.toRadians(this.heading)) + v3 * Math.cos(Math.toRadians(this.heading));
		
		// Rotate the attach point with the body bend, then rotate part 2 around it
		u3 = (x3 - x1);
		v3 = (y3 - y1);
		x3 = u3 * Math.cos(Math.toRadians(-this.bodyTurn)) - v3 * Math.sin(Math.toRadians(-this.bodyTurn)) + x1; 
		y3 = u3 * Math.sin(Math.toRadians(-this.bodyTurn)) + v3 * Math.cos(Math.toRadians(-this.bodyTurn)) + y1;
		
		// Part 2 turns about its joint by bodyTurn - tailTurn, which added to the -bodyTurn
		// already applied gives -tailTurn, matching its bitmap; for bodyTurn 10 and tailTurn 30 it
		// turns -20 here and -30 in all.
		u = x2 - x3;		
		v = y2 - y3;
		x = u * Math.cos(Math.toRadians(this.bodyTurn - this.tailTurn)) - v * Math.sin(Math.toRadians(this.bodyTurn - this.tailTurn));
		y = u * Math.sin(Math.toRadians(this.bodyTurn - this.tailTurn)) + v * Math.cos(Math.toRadians(this.bodyTurn - this.tailTurn));
		xPositions[2] = (int) (x3 + x + this.direction * sideOffsetX);
		yPositions[2] = (int) (y3 + y + this.direction * sideOffsetY);
		
		// Parts 3 and 4, moved sideways by the swing positions
		
		double xX = localX[3];
		double yY = localY[0];
		double xR = xX * Math.cos(Math.toRadians(this.heading)) - yY * Math.sin(Math.toRadians(this.heading)); 
		double yR = xX * Math.sin(Math.toRadians(this.heading)) + yY * Math.cos(Math.toRadians(this.heading));
		
		// Fin 3 is pushed position[0] pixels toward heading - 90 and fin 4 position[1] pixels
		// toward heading + 90, putting them on opposite sides of the body; fin 4 subtracts the
		// side offsets because it is the mirror image.
		xPositions[3] = (int)(xR + position[0] * Math.cos(Math.toRadians(this.heading -90)) + sideOffsetX);
		yPositions[3] = (int)(yR + position[0] * Math.sin(Math.toRadians(this.heading - 90)) + sideOffsetY);
			
		xPositions[4] = (int)(xR + position[1] * Math.cos(Math.toRadians(this.heading +90)) - sideOffsetX);
		yPositions[4] = (int)(yR + position[1] * Math.sin(Math.toRadians(this.heading + 90)) - sideOffsetY);    
		
	} // end update			
	
	/**
	 * Lays out all five parts as a straight rotated body, including the fins at their local
	 * offsets, then rotates every bitmap; it is called once from loadBitmaps.
	 */
	private void initPositions()
	{
		double sideOffsetY = this.getSideOffset(heading, (byte)Y_AXIS);
		double sideOffsetX = this.getSideOffset(heading, (byte)X_AXIS);
			
		// Rotate all parts around the origin
		for (int i = 0; i < xPositions.length; i++) {
			xPositions[i] = (int) (	  localX[i] * Math.cos(Math.toRadians(this.heading)) 
					                - localY[i] * Math.sin(Math.toRadians(this.heading)) 
					                + sideOffsetX);
			yPositions[i] = (int) (   localX[i] * Math.sin(Math.toRadians(this.heading))
			                        + localY[i] * Math.cos(Math.toRadians(this.heading)) 
			                        + sideOffsetY);
		}
		this.rotateAllBitmaps();
    }
    
    /**
     * If the fish has no target
     * @return
     */
    public boolean isFree()    
    {
    	// Same test as isUntargeted: true only when neither targetPoint nor secondaryTarget is
    	// set.
    	return targetPoint == null && secondaryTarget == null;
    }
    
    public boolean isUntargeted()
    {
    	return targetPoint == null && secondaryTarget == null;
    }
    /**
     * Main entry point of target to swim towards.
     * 
     * @param target
     */
    public void setTarget(Vec2 target)
    {
    	// Only stores targetPoint; computeTarget picks it up on the next update.
    	setTargetPoint(target);
    }
    
    /**
     * Beyond 270 pixels the fish drops to idle and starts slowing, taking the default turn values
     * if not mid-turn. Within range and not busy, it bends bodyPosition toward targetLoc; a turn
     * in progress is not redirected here.
     */
    public void steerTowards(Vec2 targetLoc)
    {
    	Vec2 newTL = new Vec2(targetLoc).subtract(location);
    	double distance = newTL.length();
    	if (targetLoc == null || distance > 270) { // well beyond target
        	if (!isBusy()) {
        		resetDefaults();
        	}
        	
    		markDecelerating();
    		state = IdleState;		

        	return;
        }

    	if (!isBusy()) {
	    	if (pendingTurn) {
	        	// Closer targets give higher stages: 200 pixels gives 1, 90 gives 3, 30 gives 9;
	        	// at distance 0 the double division gives infinity, which casts to the largest int
	        	// and the fastest stage.
	        	turnStage = (int) (270 / distance);
	    	}
	    	
	    	// The direction to the target gets the length of bodyPosition so both weigh equally in
	    	// the sum.
	    	newTL.normalize();
	    	newTL.scale(bodyPosition.length());
	    	
	    	int angleTo = newTL.angleTo(bodyPosition);
	    	// At exactly 180 degrees the two equal vectors cancel to nothing, so a sideways push
	    	// of the same length toward heading + 90 is added to pick a side.
	    	if (Math.abs(angleTo) == 180) {
	    		// opposite directions would cancel out, so add a perpendicular push
	    		bodyPosition = bodyPosition.add(newTL);
	    		Vec2 perpTurn = new Vec2( newTL.length() * Math.cos(Math.toRadians(this.heading + 90)),
	    			  newTL.length() * Math.sin(Math.toRadians(this.heading + 90)));
	    		bodyPosition = bodyPosition.add(perpTurn );
	    	}
	    	else {
	    		bodyPosition = bodyPosition.add(newTL);
	    	}
    	}	
    }  
    
    /**
     * Marks a pending turn and switches to the turning state.
     */
    public void startTurn()
    {
    	// runStateMachine applies turnStage on its next call in TurningState.
    	pendingTurn = true;
    	state = TurningState;  
    	
    	// limit change by tail step
    	if (Math.abs(remainingTurn) > this.tailStep) {
    		// A turn piece longer than one tailStep is cut to one tailStep in the current
    		// direction, e.g. 40 becomes 3 with the default tailStep.
    		remainingTurn = direction * this.tailStep;
    	}
    }
    
    private void markDecelerating()
    {
       decelerating = true;
    }

    /**
     * Three tiers: stages below 3 give the gentlest turn and speed 3.75, stages 3 to 6 give 6.25,
     * and 7 or more give 7.5; the two upper tiers share their tables and differ only in speed and
     * accelFactor.
     */
    private void setStage(int stage)
    {  
    	if (stage < 3) {
    		turnChance = 2;
        	this.maxBodyTurn = 15;
        	this.maxTailTurn = 35;
    		forwardSpeed = 3.75;
    		this.accelFactor = 1.0;
    		this.speedFactor = 2.0;
    		this.tailStep = 5;
    		tailStepTable = new int [] {8, 15, 27, 32, 35};
    		bodyStepTable = new int[] {4, 10, 15};
 	       	tailFinalTable = new int[] {28, 21, 14, 7, 2};
 	       	bodyFinalTable = new int[] {10, 5};

    	}
    	else if (stage < 7) {
    		turnChance = 1;
        	this.maxBodyTurn = 20;  
        	this.maxTailTurn = 45;
    		forwardSpeed = 6.25;
    		this.accelFactor = 1.5;
    		this.speedFactor = 2.0; 
    		
    		tailStepTable = new int [] {15, 27, 36, 45};   
    		bodyStepTable = new int[] {8, 14, 20};
    		
	       	tailFinalTable = new int[] {38, 24, 12, 2};
	       	bodyFinalTable = new int[] {16, 9, 2};
	       	this.tailStep = 7;
    	}
    	else {
    		turnChance = 1; 
    		this.maxBodyTurn = 20;  
    		this.maxTailTurn = 45;
    		forwardSpeed = 7.5;
    		this.accelFactor = 2.0;
    		this.speedFactor = 2.0; 
    		
    		tailStepTable = new int [] {15, 27, 36, 45};   
    		bodyStepTable = new int[] {8, 14, 20};
    		this.tailStep = 7;
		
	       	tailFinalTable = new int[] {38, 24, 12, 2};
	       	bodyFinalTable = new int[] {16, 9, 2};
    	}
    }
  
    /**
     * Resets to default state of just starting
     * from idle
     */
    private void resetDefaults()
    {
    	
    	// One chance in four per eligible steer call to start a random wander turn.
    	turnChance = 4;
    	this.applyDefaultTables();
    	speedFactor = 1.0;
    	accelFactor = 0.5;
    	
    }
    
    /**
     * Just the stable values for large width turns
     */
    private void applyDefaultTables()
    {
	   	// Wide, gentle turns: 3 degrees of heading per step, with the slow-down ending once
	   	// |tailTurn| is 3 or less.
	   	this.maxBodyTurn = 18;
    	this.maxTailTurn = 41;
    	
    	this.turnThreshold = 5;
    	this.tailStep = 3;   	
    	tailStepTable = SPEED_UP_TABLE;
	   	tailFinalTable = SLOW_DOWN_TABLE;
	   	bodyStepTable = TURN_TABLE;
	   	bodyFinalTable = FINAL_TABLE;
    }
     
    /**
     * If the fish is still turning or bent
     * @return
     */
    private boolean isBusy()
    {
    	// advanceDeceleration leaves bodyTurn at ±1, under this limit of 2, so a finished turn
    	// lets steering run again.
    	return swimming || reversing || Math.abs(this.bodyTurn) > 2;
    }
    
    /**
     * GulpingStartState is entered while pushing away from neighbors and GulpingStopState after
     * eating.
     */
    private static final byte  IdleState = 0;
    private static final byte  TurningState = 1;
    private static final byte  GulpingStartState = 2;
    private static final byte  GulpingStopState = 3;
    
    private boolean isTurning()
    {
    	return state == TurningState;
    }
    
    private boolean isRecovering()
    {
    	return state == GulpingStartState;
    }
    
    /**
     * Does nothing while busy. A large turn continues with its next 40 degree piece; otherwise the
     * angle between velocity and the computed steering vector either triggers a random wander turn
     * or moves targetHeading to close that angle.
     */
    private void steer(int screenWidth, int screenHeight)
    {
    	if (!isBusy()) {
  	    	if (largeTurn) {
  	    		updateHeadingError();
	    	} 
	    	else {
		    	Vec2 newTL = computeTarget(screenWidth, screenHeight);
		
				// check vector for angle to velocity with sign
				int angleBtwn = this.velocity.angleTo(newTL);
				int absAngle = Math.abs(angleBtwn);
				// Folds the angle into -180 to 180: 270 becomes -90 and -200 becomes 160; absAngle
				// keeps the unfolded value.
				angleBtwn = Math.abs(angleBtwn) > 180 ? angleBtwn > 0 ? angleBtwn - 360 : angleBtwn + 360: angleBtwn;
				// Wander only when no target is set and the fish is within 6 degrees of course, or
				// when turning with the error at most 20 degrees.
				if ( this.isUntargeted() && (absAngle <= 6 || this.isTurning()) && !(absAngle > 20 & this.isTurning()) ) {
					// With turnChance 4 this fires on one call in four on average; setStage lowers
					// it to 2 or 1.
					if (this.random.nextInt(turnChance) == 0) {
						int side = this.random.nextInt(2);
						
						// degreeTurn starts at 0 to 9; in TurningState it is fixed at 40.
						int degreeTurn = this.random.nextInt(10);
						if (this.isTurning()) {
							degreeTurn = 40;
						}
						else {
							// One value in eight adds 5 (5 to 14 degrees), one adds 10 (10 to 19),
							// and the other six replace it with 20 to 59.
							int degreeIncrement = this.random.nextInt(8);
							if  ( degreeIncrement == 1 || !isUntargeted() ) {
								degreeTurn += 5;
							} 
							else if (degreeIncrement == 0) {
								degreeTurn += 10;
							}
							else {
								degreeTurn = this.random.nextInt(40) + 20;
							}
						}
					    
				        // side picks either way with equal odds; the sign then tells
				        // chooseDirection which way to bend.
				        if (side == 1) { 
				            this.targetHeading -= degreeTurn;
				        } 
				        else  {
				        	this.targetHeading += degreeTurn;
				        }
					        
				        chooseDirection();	
					}					
				}
		    	else {
		    		// while recovering turn at least 40 degrees
		    		if (this.isRecovering() && absAngle < 40 && absAngle != 0) {
		    			// While recovering from neighbors a small correction is raised to 40
		    			// degrees, keeping its sign: -12 becomes -12 / 12 * 40 = -40.
		    			angleBtwn = (angleBtwn / absAngle) * 40;
		    		}
		    		// Here the whole angle, not a random amount, is applied to targetHeading.
		    		this.targetHeading -= angleBtwn;
			        chooseDirection();	
		    	}
	    	}		
    	}
    }
    
    /**
     * Works out the next turn piece toward targetHeading. multipleRotate compares the previous
     * headingError with the current direction; when they disagree and the tail is still bent past
     * 1 degree, the fish first straightens with reversing set and advanceDeceleration calls
     * runStateMachine afterwards, otherwise swimming starts at once. A 130 degree error is handed
     * out as 40, then about 40 again on later calls while largeTurn stays set, then the remaining
     * 50 or so in one piece.
     */
    private void updateHeadingError()
    {
    	// Opposite directions
		boolean multipleRotate = headingError * direction < 0;
    	
    	headingError = this.targetHeading - this.heading;
    	int sign = headingError < 0 ? -1 : 1;
        // Errors over 50 degrees are split; the reduced headingError stored here only feeds the
        // sign check on the next call, because that call recomputes it first.
        if ( Math.abs(headingError) > 50  ) {
    	   	remainingTurn = sign * 40; // split large turns into 40 degree parts
    		headingError = headingError - sign * 40;
    		largeTurn = true;
    	}
    	else {
			remainingTurn = headingError;
    		largeTurn = false;
    	}
        
		if (Math.abs(this.tailTurn) > 1 && multipleRotate) {
			tailTurning = true;
			reversing = true;
		}
		else {
	    	// runStateMachine picks tables and speed from remainingTurn, so remainingTurn must be
	    	// set before it runs.
	    	runStateMachine();			
			tailTurning = false;
			finalStep = 0;
		}	        
    }
  
    private void chooseDirection()
    {
    	// direction is 1 when targetHeading is above heading and -1 otherwise, including when they
    	// are equal.
    	if (this.targetHeading > this.heading) {
    		direction = 1;
    	}
    	else {
    		direction = -1;
    	}    	    

    	updateHeadingError();		
    }
    
    /**
     * Starts swimming and picks the turn values for the current state.
     */
    private void runStateMachine()
    {
    	// Every call starts swimming; the state picks the step tables and speed for the turn about
    	// to run.
    	swimming = true;
    	switch (state) {
    		case IdleState:
    			// A wiggle starts on about one idle call in twelve when none is running.
    			if ( !wiggling && 3 == this.random.nextInt(12)) {
    				wiggling = true;
    				wiggleDuration = this.random.nextInt(6) + 4;
    			}
    			
    			if (wiggling) {
    				this.wiggleTicks++;		
    				// wiggleTicks counts idle calls during the wiggle and is reset when the wiggle
    				// ends.
    				if (this.wiggleTicks >= this.wiggleDuration) {
    					this.wiggleTicks = 0;
    					this.wiggling = false;
    				}
    				setStage(2);
    			}
    			else {
    				// Idle turns take their tables from the size of the turn piece.
    				setSpeedByDistance(Math.abs(remainingTurn));
    			}
				break;
    		case TurningState:
        		// The stage from steerTowards is applied only once per startTurn.
        		if (pendingTurn) {
    				setStage(turnStage);
    				pendingTurn = false;
    			}
    			break;
    		case GulpingStartState:
       			setStage(2);
       			// Set after setStage, so it replaces the 3.75 that setStage(2) writes.
       			forwardSpeed = 2.75; // override
    			break;
    			
    		case GulpingStopState:
        		this.stateTicks++;
       			setStage(2);
       			forwardSpeed = 4.5; // override
       			// On the fourth call in this state the fish returns to idle with the counter
       			// reset.
       			if (this.stateTicks > 3) {
       				state = IdleState;
       				this.stateTicks = 0;
       			}
    			break;
    	}
    }
    
    private double jitter(double coefficient)
    {
     	int randInt = this.random.nextInt(5);
    	double result = coefficient * 10;
    	// Shifts the coefficient by -0.2 to +0.2 in steps of 0.1, so 2.5 gives 2.3 to 2.7.
    	result = (result - 2 + randInt) / 10;
    	return result;
    }
    
    /**
     * Small pieces get small bends and fine heading steps: up to 10 degrees turns 1 degree per
     * step, under 20 turns 2, and larger pieces use the defaults of 3. With a target the speed is
     * 4.5 on small pieces and 2.25 otherwise, and the step grows by 1 on the two larger sizes;
     * without a target the speed is a jittered 2.5.
     */
    private void setSpeedByDistance(int remaining)
    {
    	if (remaining <= 10) {
        	this.maxBodyTurn = 6;  
        	this.maxTailTurn = 15;
        	this.turnThreshold = 2;
        	this.tailStep = 1;
            tailStepTable = new int [] {3, 6, 9, 12, 15};
        	bodyStepTable = new int[] {2, 4, 6};
    	   	tailFinalTable = new int[] {12, 8, 5, 2};
    	   	bodyFinalTable = new int[] {4, 2};	
    	   	
    	   	if (!this.isUntargeted()) {
       			forwardSpeed = 4.5;// Food in reach!
       		}
    	   	else {
        		forwardSpeed = jitter(2.5);
    	   	}
    	}
    	else if (remaining < 20) {
        	this.maxBodyTurn = 10;  
        	this.maxTailTurn = 25; 
        	this.turnThreshold = 3;
        	this.tailStep = 2;
            tailStepTable = new int [] {4, 8, 12, 16, 19, 22, 25};
        	bodyStepTable = new int[] {2, 4, 6, 8, 10};
    	   	tailFinalTable = new int[] {21, 17, 13, 9, 5, 2};
    	   	bodyFinalTable = new int[] {8, 5, 2};	
    	   	
    	   	if (!this.isUntargeted()) {
    	   		tailStep += 1;
    	   		forwardSpeed = 2.25;
    	   	}
    	   	else {
        		forwardSpeed = jitter(2.5);
    	   	}
    	}
    	else {
        	resetDefaults();		
        	if (!this.isUntargeted()) {
        		tailStep += 1;
        		forwardSpeed = 2.25;
        	}
        	else {
        		forwardSpeed = jitter(2.5);
        	}
    	}
    }
    
    /**
     * Builds the new steering vector from bodyPosition plus pushes: from the screen edges when
     * outside the inner area and, when not turning, either toward the target or toward neighbors
     * and away from crowding. It also switches state between idle and GulpingStartState from the
     * crowding push.
     */
    private Vec2 computeTarget(int screenWidth, int screenHeight)
    {
    	Vec2 newTL = new Vec2(bodyPosition);
    	Vec2 steerForce = null;
		// The edge push is added only when isNearEdge is false, e.g. with a margin of 10 when x is
		// below 50.
		if (!isNearEdge(edgeMargin)) {
			// push away from the screen edges
		    steerForce = this.computeAvoidance(screenWidth, screenHeight);
		    steerForce.normalize();
		    // The edge push gets the length of forwardSpeed.
		    this.scaleVector(steerForce, forwardSpeed);
		    newTL = newTL.add(steerForce);
		}
  	    
  	    if (!this.isTurning()) {
	    	if (!this.isUntargeted()) {
		       	// toCenter points along the velocity for half a head width, so the front of the
		       	// head, not its center, is aimed at the target.
		       	Vec2 toCenter = new Vec2(this.velocity);
		       	toCenter.normalize();
		       	toCenter.scale(bodyBitmaps[0].getWidth() / 2 - baseOffset);
		       	
			   	// secondaryTarget wins when both targets are set.
			   	if ( null != this.secondaryTarget ) {
			   		steerForce = this.secondaryTarget.subtract(this.location);
			    	steerForce = steerForce.subtract(toCenter);
			    } else if (null != this.targetPoint) {
			    	steerForce = this.targetPoint.subtract(this.location);
					steerForce = steerForce.subtract(toCenter);
			    } 
			    steerForce.normalize();
			    // The target pull has a fixed length of 10, longer than the edge push at any speed
			    // set in this class, 7.5 at most.
			    this.scaleVector(steerForce, 10.0);
			    newTL = newTL.add(steerForce);
			} 
	    	else {
	    		// When no target proceed.
	            Vec2 perceivedCenter = this.averageNeighborLocation();
	            // The pull toward the neighbors' center is kept tiny at 0.05.
	            perceivedCenter.normalize();
	            perceivedCenter.scale(0.05f);
	            newTL = newTL.add(perceivedCenter);
	            
	            // Sum of pushes away from each neighbor; any push at all puts the fish in
	            // GulpingStartState, which isRecovering reports.
	            Vec2 preferredDirection = this.averageNeighborAttraction();
	    		if (preferredDirection.length() > 0.0) {
		                preferredDirection.normalize();
		                // The push takes the current speed as its length.
		                preferredDirection.scale(velocity.length());
		                newTL = newTL.add(preferredDirection);
		            this.state = GulpingStartState;
		    	} else {
					// With no push GulpingStopState is kept so its counter can finish; any other
					// state becomes idle.
					this.state = state == GulpingStopState 
						? GulpingStopState : IdleState ;
				}
		    }			
		}
		return newTL;
    }

    /**
     * On each swimming frame step 1 only sets the bend; later steps also turn heading by tailStep.
     * Under the default tables with direction 1, step 1 gives body 2 and tail 3, and step 9 gives
     * body 18 and tail 33.
     */
    private void advanceSpeedPhase() {
		if ( swimming ) {
			stepCount++;
			// The first bodyStepTable.length steps bend the body from bodyStepTable. After that the body
			// holds at maxBodyTurn and only the tail keeps growing.
			if (stepCount > bodyStepTable.length) {
				bodyTurn = maxBodyTurn * direction;								
				if (stepCount <= this.tailStepTable.length) {
					int localTailStep = this.tailStepTable[stepCount - 1] * this.direction; 
					// Bends only grow in this phase, so a smaller table entry never undoes a
					// larger bend left from before.
					if (Math.abs(localTailStep) > Math.abs(this.tailTurn)) { // set only if non-decreasing
						this.tailTurn = localTailStep;
					}
				}
				else {
					// Past the end of the tail table the tail holds at maxTailTurn.
					this.tailTurn = this.maxTailTurn * this.direction;
				}
				if (Math.abs(tailTurn) > maxTailTurn) {
					tailTurn = maxTailTurn * direction;
				}			
			}
			else {
				int localBodyStep = this.maxBodyTurn * this.direction;
				if (stepCount <= bodyStepTable.length) {
					localBodyStep = this.bodyStepTable[stepCount - 1] * this.direction;	
				}
				// The index here relies on tailStepTable being at least as long as bodyStepTable, which
				// every table set in this class is.
				int localTailStep = this.tailStepTable[stepCount - 1] * this.direction;
				if (Math.abs(localBodyStep) > Math.abs(this.bodyTurn)) { // set only if non-decreasing
					this.bodyTurn = localBodyStep;	
				}
				if (Math.abs(localTailStep) > Math.abs(this.tailTurn)) { // set only if non-decreasing
					this.tailTurn = localTailStep;
				}
			}

			if (stepCount > 1 ) {
				this.heading += this.direction * this.tailStep;
				remainingTurn -= this.direction * this.tailStep;
				// The turn ends after 20 steps or once what is left is within half a tailStep plus
				// 1; with tailStep 3 and remainingTurn 10, steps 2, 3 and 4 leave 7, 4 and 1, and
				// step 4 stops. tailTurning then lets advanceDeceleration start within the same
				// update.
				if (stepCount >= 20 || Math.abs(remainingTurn) <= this.tailStep / 2 + 1) {
					// stop - the tail slows down on its own
					swimming = false;
					tailTurning = true;	
					stepCount = 0;
				}
			}
		}
    }

    private void advanceDeceleration() {
      	if (tailTurning) {
      		int localDirection = direction;
      		// When reversing, body and tail settle with the sign opposite to direction.
      		if (reversing) {
      			localDirection = -direction;
      		}
    	  	
      		finalStep++;
			// Each step lowers the bends from the final tables and they only shrink; under the
			// default tables the body reads 15, 12, 9, 6, 3, 2 and then stays at 1, while the tail
			// reads 37 down to 2 over nine steps.
			if ( finalStep <= this.bodyFinalTable.length) {
		    	// set only if decreasing
				int landBodyStep = this.bodyFinalTable[finalStep -1] * localDirection; 
				int landTailStep = this.tailFinalTable[finalStep -1] * localDirection; 
				if (Math.abs(landBodyStep) < Math.abs(this.bodyTurn)) {
		    		this.bodyTurn = landBodyStep;	
		    	}				
				if (Math.abs(landTailStep) < Math.abs(this.tailTurn)) {
			    	this.tailTurn = landTailStep;
		    	}
			}
			else {
				// once the body step reaches 1 it stays there
				this.bodyTurn = 1 * localDirection;
				if (finalStep <= this.tailFinalTable.length) {
					int localTailStep = this.tailFinalTable[finalStep -1] * localDirection; 
					if (Math.abs(localTailStep) < Math.abs(this.tailTurn)) { // set only if decreasing
				    	this.tailTurn = localTailStep;
			    	}					
				}
				else {
					// once the tail step reaches 2 it stays there
					this.tailTurn = 2 * localDirection;
				}
			}
			
			// With the default threshold 5 this ends once |tailTurn| is 3 or less, reached on step
			// 9 after 10 and 5; the resting bend is body 1 and tail 2 on the current side.
			if (Math.abs(this.tailTurn) <= this.turnThreshold / 2 + 1) {
				this.bodyTurn = 1 * localDirection;
				this.tailTurn = 2 * localDirection;
				finalStep = 0;
				tailTurning = false; 
				// A reversing straighten hands over to runStateMachine only now, so the new turn
				// starts from a nearly straight body.
				if (reversing) {
					this.runStateMachine();
					reversing = false;
				}
			}
      	}	  	
    }
    
    /**
     * Swings the fins in and out between the bounds, about ten moves each way, pausing at each
     * end. The pauses test for position exactly equal to a bound, which only the snapping at the
     * end of this method produces.
     */
    private void updateEase() {
		// pause for a few frames at either end of the swing
		if ( position[0] == lowerBounds[0] || position[1] == lowerBounds[1] ) {
			// At the inner end the fins hold for 6 frames and move on the 7th.
			stuckCount++;
			if (stuckCount <= 6) {
				return;
			}
			stuckCount = 0;
		}
		// At the outer end, including right after construction, they hold for 5 frames and move on
		// the 6th.
		if ( position[0] == upperBounds[0] || position[1] == upperBounds[1] ) {
			stuckCount++;
			if (stuckCount <= 5) {
				return;
			}
			stuckCount = 0;
		}
		
		easeStep++;
		if (easeDirection > 0) {
			// Moving inward the step grows, 0.185 on the first move and 0.215 on the second, so
			// the 3 pixel range is crossed on about the tenth move.
			position[0] -= easeDirection * (0.14 + 0.03 * (easeStep * 2 + 1) / 2.0);
			position[1] -= easeDirection * (0.14 + 0.03 * (easeStep * 2 + 1) / 2.0);
		}
		else {
			// Moving outward the step shrinks, 0.39 on the first move and 0.37 on the second,
			// easing into the outer end after about ten moves.
			position[0] -= easeDirection * (0.14 * 3 - 0.02 * (easeStep * 2 + 1) / 2.0);
			position[1] -= easeDirection * (0.14 * 3 - 0.02 * (easeStep * 2 + 1) / 2.0);
		}
		
		// for ease in and ease out of the fins when outside of bounds
		if ( position[0] < lowerBounds[0] || position[1] < lowerBounds[1] ) {
			// Both fins snap to their bounds together and the swing turns around with easeStep
			// reset.
			position[0] = lowerBounds[0];
			position[1] = lowerBounds[1];
			easeDirection = -1;
			easeStep = 0;
		}
		else if ( position[0] > upperBounds[0] || position[1] > upperBounds[1] ) {
			position[0] = upperBounds[0];
			position[1] = upperBounds[1];
			easeDirection = 1;
			easeStep = 0;
		}	
    }
    
    private void updateMovement() { 	
		if (swimming) {
			// With the defaults this is about 1.67; the setStage tiers give about 6.67, 10 and
			// 13.3.
			double force = (this.accelFactor * this.speedFactor) / this.drag;
			Vec2 rotBasis = new Vec2( Math.cos(Math.toRadians(this.heading)), 
	    			  Math.sin(Math.toRadians(this.heading)));
			// baseProduct is the part of the current velocity that already points along heading.
			double baseProduct = this.velocity.length() * Math.cos(Math.toRadians(velocity.angleTo(rotBasis)));
			
			// The push shrinks with the cosine of remainingTurn, so a large piece still to turn
			// adds less forward push, and at 90 degrees nearly none.
			double len = force * Math.cos(Math.toRadians(remainingTurn)) + baseProduct;
			// The new velocity always points along heading and is at least 2.5 long before the
			// clamp; at speed 2 on course with remainingTurn 0 and the default force, 1.67 + 2 +
			// 2.5 gives about 6.17, which is then clamped to forwardSpeed.
			rotBasis.scale(Math.abs(len) + 2.5);
			this.setFrom(velocity, rotBasis);
			
			// From 7.5 this takes about 50 swimming frames to reach 2.5.
			if ( decelerating  && this.forwardSpeed > 2.5) {
				forwardSpeed -= 0.1;				
			}
			else {
				decelerating = false;
			}
			
			double  maxMagnitude = forwardSpeed;
			double currentLength = velocity.length();
			if (currentLength > maxMagnitude) {
				velocity.normalize();
				velocity.scale(maxMagnitude);
			} 
	    	// bodyPosition follows the velocity so the next steer starts from the actual motion.
	    	setFrom(this.bodyPosition, velocity);
			 	 	 
		}
    	// Runs every frame, so a fish that is not swimming keeps drifting with its last velocity.
    	location = location.add(getVelocity());	    	
    }
    
    private void clampToScreen(int screenWidth, int screenHeight)
    {
    	// Keep from crashing through the ceiling or the floor
    	if (this.location.getX() < 2.0) {
    		// Holds location between 2 and the screen size minus 2 on each axis.
    		this.location.setX(2.0);
    	}
    	else if (this.location.getX() > screenWidth - 2) {
    		this.location.setX(screenWidth - 2);
    	}
    	if (this.location.getY() < 2.0) {
    		this.location.setY(2.0);
    	}
    	else if (this.location.getY() > screenHeight - 2) {
    		this.location.setY(screenHeight - 2);
    	}	    	
    }
    
    /**
     * With neighbors, and not while pushing away from them, each turn piece is cut to one tailStep
     * before steering.
     */
    private void limitTail() {
    	if (hasNeighbors() && Math.abs(remainingTurn) > tailStep) {
    		remainingTurn = this.direction * this.tailStep;
    	}    	
    }
    
    /**
     * Advances the fish by one frame.
     * @param screenWidth
     * @param screenHeight
     */
    public void update(int screenWidth, int screenHeight) {
		// The order matters: steering sets the turn before the bends advance, straightening
		// follows in the same frame a turn ends, updatePositions needs this frame's bends and fins
		// before drawing, and the eat check uses the location just moved.
		limitTail();
    	steer(screenWidth, screenHeight);	
 		advanceSpeedPhase();
    	advanceDeceleration();
 	    updateEase();
 	    updatePositions();
    	updateMovement();
  	    clampToScreen(screenWidth, screenHeight);    	
    	checkTargetReached();			
    } // end update
    
    
    /** 
     * When the front of the fish reaches the food target the food
     * is removed and the fish switches to the gulping stop state.
     */
    private void checkTargetReached()
    {
       	// Eating is not checked while turning.
       	if (null != targetPoint && !this.isTurning()) {
       		
       		// As in computeTarget, the front of the head is location plus half a head width along
       		// the velocity.
       		Vec2 toCenter = new Vec2(this.velocity);
  	       	toCenter.normalize();
  	       	toCenter.scale(bodyBitmaps[0].getWidth() / 2  - baseOffset);
  	       	
    		Vec2 difference = this.targetPoint.subtract(this.location);
    		difference = difference.subtract(toCenter);
    		// The food must lie within a quarter head width of that front, e.g. 5 pixels for a
    		// head 20 wide.
    		if (difference.length() < bodyBitmaps[0].getWidth() / 4 ) {
    			// In food position!	
    			state = GulpingStopState; 
    			// The pool removes the food and targetPoint is cleared; secondaryTarget is left as
    			// it is.
    			pool.removeFood(this.targetPoint);
    			this.targetPoint = null;            				
    		}
    	}
    }
    
    /**
     * Creates the list of neighbor fish when needed
     */
    private void ensureNeighbors()
    {
    	// The list is made on first use; clearNeighbors empties it but keeps it.
    	if (neighbors == null) {
    		neighbors = new ArrayList<Fish>();
    	}   	
    }
    
    public void addNeighbor(Fish neighbor) {
    	ensureNeighbors();
    	// Duplicates are kept, so a fish added twice counts twice in the neighbor sums.
    	neighbors.add(neighbor);
    }
    
    public void clearNeighbors() {
    	if (this.neighbors != null){
    		this.neighbors.clear();
	    }    	
    }
    
    public Vec2 getVelocity() {
    	// Returns the field itself, so changes made by the caller alter this fish's motion.
    	return this.velocity;
    }
    
    private boolean hasNeighbors()
    {
    	// A fish pushing away from neighbors counts as having none, so limitTail lets it turn
    	// freely.
    	return neighbors != null && neighbors.size() > 0 && this.state != GulpingStartState;
    }
    
    public Vec2 getLocation() {
        return this.location;
    }
    
    /**
     * Copies the coordinates of source into target
     * @param target
     * @param source
     */
    private void setFrom(Vec2 target, Vec2 source)
    {
    	// Copies in place so velocity and bodyPosition keep their objects; holders of getVelocity
    	// see the new values.
    	target.setX(source.getX());
    	target.setY(source.getY());
    }
    
    /**
     * Returns a vector toward the neighbors' mean location with length 1 / distance; a mean 10
     * pixels to the right gives (0.1, 0). With no neighbors the plain new Vec2 is returned.
     */
    private Vec2 averageNeighborLocation() {
    	
    	Vec2 center = new Vec2();
    	if (neighbors != null){
    		int totalNeighbor = neighbors.size();
    		if (totalNeighbor > 0) {
    		
    			setFrom(center, neighbors.get(0).getLocation());
	    		for (int i = 1; i < totalNeighbor; i++) {    			
	    			center = center.add(neighbors.get(i).getLocation());
	    		}
	    		scaleVector(center, 1.0 / totalNeighbor);    	
	    		center = scaledDifference(center, this.location);
    		}
    	}  	
    	return center;
    }
    
    private Vec2 scaledDifference(Vec2 v1, Vec2 v2)
    {
    	Vec2 result = null;
    	if (v1 != null) {
    		result = v1.subtract(v2);    	    		
			// Dividing by the squared length leaves a vector of length 1 / distance, so nearer
			// points give bigger vectors; a null v1 gives null.
			scaleVector(result, 1.0 / (result.length() * result.length()));
    	}
    	return result;
    }
    
    /**
     * Avoid crowding neighbors
     */
    private Vec2 averageNeighborAttraction() {
     	
    	// Adds a push of length 1 / distance away from each neighbor; neighbors 5 and 10 pixels
    	// away on the same side sum to 0.3.
    	Vec2 c = new Vec2();
    	if (neighbors != null){
    		int totalNeighbor = neighbors.size();
    		if (totalNeighbor > 0) {
	     		setFrom(c, scaledDifference(this.location, neighbors.get(0).getLocation()));
	    		for (int i = 1; i < totalNeighbor; i++) { 
	    			c = c.add(scaledDifference(this.location, neighbors.get(i).getLocation()));
	    		}
    		}
    	}  	
    	
    	return c;
    }
    
    /**
     * Scales the vector if it is not null
     * @param v
     * @param scalar
     */
    private void scaleVector(Vec2  v, double scalar)
    {
    	if (v != null) {
    		v.scale(scalar);
    	}
    }
  
    public void setTargetPoint(Vec2 targetPoint)
 {
	this.targetPoint = targetPoint;
 }
    
    public boolean isWithinReach(Vec2 targetPt) {
    	// True when targetPt is closer than 140 pixels to this fish's location.
    	return getLocation().subtract(targetPt).length() < 140;
    }
    
	public void setSecondaryTarget(Vec2 target)
    {
    	this.secondaryTarget  = target;    	
    }
    
    private boolean isNearEdge(int margin)
    {
    	// Returns true when location minus 40 on each axis lies between margin and the static
    	// screen size plus 80 minus margin; for margin 10 that is x from 50 to width + 70.
    	double x = this.location.getX() - 40 ;
    	double y = this.location.getY() - 40;
        return (x >= margin && x <= (FishpoolWallpaperService.screenWidth  + 40 + 40 ) - margin && 
        		y >= margin && y <= (FishpoolWallpaperService.screenHeight + 40 + 40 ) - margin);
    }

    
    /**
     * Sums four pushes, each along one axis away from one edge with length 1 / distance to it, so
     * the nearest edge dominates; at x 10 on a screen 480 wide it is 0.1 right against about 0.002
     * left.
     */
    private Vec2 computeAvoidance(int screenWidth, int screenHeight)
    {
        // Inverse square push away from each of the four edges
    	Vec2 rtV = scaledDifference(this.location, new Vec2(0.0, this.location.getY()));
    	Vec2 botV = scaledDifference(this.location, new Vec2(this.location.getX(), 0.0));
    	Vec2 leftV = scaledDifference(this.location, new Vec2(screenWidth, this.location.getY()));
    	Vec2 topV = scaledDifference(this.location, new Vec2(this.location.getX(), screenHeight));	    
    	
        return topV.add(botV).add(leftV).add(rtV);    	
    }
}
