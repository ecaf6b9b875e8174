package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Represents a car in the racing game.
 */
public final class RaceCar
{
	/**
	 * Set until the first acceleration, so the start sound plays only once.
	 */
	public boolean				firstFrame	= true;

	public int					level;

	public int					lapCounter;

	/**
	 * The current heading of the car in degrees.
	 */
	public int					heading;

	/**
	 * Speed targets per throttle level while in mode 1.
	 */
	public static final int[]	speedThresholds		= {0,4096,6144,8192,10240,12288};

	/**
	 * Speed targets per throttle level while not in mode 1.
	 */
	public static final int[]	speedThresholdsRoad		= {0,6144,11264};

	/**
	 * Speed steps per throttle level while in mode 1.
	 */
	public static final int[]	accelSteps	= {0,128,96,64,32,16};

	/**
	 * Speed steps per throttle level while not in mode 1 or when reversing.
	 */
	public static final int[]	brakeSteps	= {0,96,24};

	/**
	 * The current mode of the car; selects the speed tables and the throttle range.
	 */
	public int					mode;

	/**
	 * The current throttle level; -1 means reversing.
	 */
	public int					throttle;

	/**
	 * The number of throttle levels.
	 */
	public int					maxThrottle;

	/**
	 * The current speed of the car.
	 */
	public int					speed;

	/**
	 * The current phase of the car.
	 */
	public int					phase;

	/**
	 * The tick at which the current phase of the car ends.
	 */
	public int					phaseEndTick;

	/**
	 * The heading vector of the car.
	 */
	public int					cosHeading;
	public int					sinHeading;

	/**
	 * Amount added to maxSpeed per update.
	 */
	public int					accelRate;

	/**
	 * Amount removed from thrust per update.
	 */
	public int					brakeRate;

	/**
	 * Weight of the heading vector in the driving direction.
	 */
	public int					maxSpeed;

	/**
	 * Weight of the current velocity direction in the driving direction.
	 */
	public int					thrust;

	/**
	 * If the car is the ghost, which replays recorded moves.
	 */
	public boolean				isGhost;

	/**
	 * Time at which the skid effect started.
	 */
	private long				skidStartTime;

	/**
	 * Cleared on every physics update.
	 */
	public boolean				boosting;

	/**
	 * If the car has crashed.
	 */
	public boolean				crashed;

	/**
	 * Set while no corner of the car is on the track.
	 */
	public boolean				hitLatched;

	/**
	 * The tick at which the crash or off-track state ends.
	 */
	public int					hitEndTick;

	/**
	 * If the car is turning right.
	 */
	public boolean				turningRight;

	/**
	 * If the car is turning left.
	 */
	public boolean				turningLeft;

	/**
	 * State entered when hitting tiles 15 to 20; 1 or 2 depending on the heading.
	 */
	public byte					turnState;

	/**
	 * The time at which the current state started.
	 */
	public long					stateStartTime;

	/**
	 * Requests the shifted placement when the car is put back on the track.
	 */
	public boolean				flipRequested;

	/**
	 * The velocity to apply while in a collision phase.
	 */
	private int					targetVelocityX;
	private int					targetVelocityY;

	/**
	 * The course type for the car.
	 */
	public byte					courseType;

	public int					variant;

	/**
	 * Set while maxSpeed is still growing.
	 */
	public boolean				accelerating;

	/**
	 * Delay before the next checkpoint can be passed.
	 */
	public short				cooldown;

	/**
	 * Length of the camera lead in front of the car.
	 */
	public int					speedBoost;

	/**
	 * Counts down after touching a sign.
	 */
	public short				flashTimer;

	/**
	 * The X coordinate of the car on the screen.
	 */
	private int				screenX;

	/**
	 * The Y coordinate of the car on the screen.
	 */
	private int				screenY;

	/**
	 * Value of the last passed checkpoint.
	 */
	public int					checkpointBonus;

	/**
	 * Index of the last sign the car touched.
	 */
	public int					trackIndex				= 0;

	public static final int		PHASE_BOUNCE			= 0;
	public static final int		PHASE_ROTATE_SLOW		= 1;
	public static final int		PHASE_ROTATE_FAST		= 2;
	public static final int		PHASE_JUMP				= 3;
	/**
	 * Only in PHASE_IDLE does update() run the collision checks and physics.
	 */
	private static final int	PHASE_IDLE				= 4;

	/**
	 * Next slot in the 10-entry debris ring.
	 */
	private int				debrisIndex				= 0;

	/**
	 * Indexes into the skid trail buffers.
	 */
	private int				lastLeftIndex			= -1;
	private int				lastRightIndex			= -1;
	private int				leftIndex;
	private int				rightIndex;
	private int				prevLeftIndex;
	private int				prevRightIndex;

	/**
	 * The normalized driving direction.
	 */
	public int					normDirX;
	public int					normDirY;
	/**
	 * The velocity of the car.
	 */
	public int					velocityX;
	public int					velocityY;
	/**
	 * The normalized velocity of the car.
	 */
	public int					normVelocityX;
	public int					normVelocityY;

	/**
	 * Counter used to blink the car after a crash.
	 */
	public int					blinkTimer;

	/**
	 * Camera lead vector.
	 */
	public long				impulseX;
	public long				impulseY;

	/**
	 * Corner offsets relative to the car's position.
	 */
	private int				backLeftOffsetX, backLeftOffsetY;
	private int				backRightOffsetX, backRightOffsetY;
	private int				frontLeftOffsetX, frontLeftOffsetY;
	private int				frontRightOffsetX, frontRightOffsetY;

	/**
	 * Corner positions of the car.
	 */
	public int					backLeftX, backLeftY;
	public int					backRightX, backRightY;
	public int					frontLeftX, frontLeftY;
	public int					frontRightX, frontRightY;

	/**
	 * Effect events and flying debris, only used for the player's car.
	 */
	private int[]			eventType;
	private long[]			eventTime;
	private int[]			eventData;
	private int[]			debrisTile;
	private long[]			debrisExpire;
	private int[]			debrisAngle;

	/**
	 * Degrees turned per update while steering.
	 */
	public int					turnRate				= 15;

	/**
	 * Collision flags for the car's corners.
	 */
	private boolean			hitBackRight			= false;
	private boolean			hitFrontLeft			= false;
	private boolean			hitBackLeft				= false;
	private boolean			hitFrontRight			= false;

	/**
	 * If the car touches the next checkpoint line.
	 */
	private boolean			trackBlocked			= false;

	/**
	 * If the car touches a sign.
	 */
	private boolean			nearbyObstacle			= false;

	/**
	 * If the car touches the edges of the track segment it is on.
	 */
	private boolean			collided				= false;

	/**
	 * Set while the skid effect is shown.
	 */
	private boolean			effectActive			= false;

	/**
	 * If the car has passed the last checkpoint.
	 */
	public boolean				finished				= false;

	/**
	 * The position of the car.
	 * 
	 * Uses fixed point arithmetic.
	 */
	public int					posX;
	public int					posY;

	/**
	 * 1.0 in fixed point arithmetic.
	 */
	private static final int	ONE_PIXEL			= (1 << 10);

	private ScreenRenderer					world;

	/**
	 * Offset of the next checkpoint line in the road line data.
	 */
	private short				trackOffset			= 4;

	/**
	 * Tile of the last object tested; after a hit, the hit object's tile.
	 */
	private short				tileType;

	private int					hitTileIndex;

	/**
	 * Change to reverseSign direction on movement.
	 */
	public int					reverseSign;

	/**
	 * Movement applied in the last update.
	 */
	public int					deltaX;
	public int					deltaY;

	/**
	 * Debris/turn sound counter.
	 */
	public int					soundTick;

	/**
	 * Last track segment the car was on and the heading at that time.
	 */
	public int					hitSegment;
	public int					hitHeading;

	/**
	 * Skid trail rings of 80 values, four per entry.
	 */
	private int[]				leftEdges;
	private int[]				rightEdges;

	/**
	 * Creates the car at the specified position.
	 * 
	 * @param x
	 * @param y
	 * @param heading
	 * @param world
	 * @param isGhost
	 */
	public RaceCar( int x, int y, int heading, ScreenRenderer world, boolean isGhost )
	{
		// Fixed point with 10 fractional bits: x 100 is stored as 102400.
		posX = x << 10;
		posY = y << 10;

		centerCamera( posX, posY );

		this.heading = heading;
		this.world = world;
		mode = 1;
		throttle = 0;
		maxThrottle = 6;

		finished = false;
		phase = PHASE_IDLE;
		accelRate = 12;
		brakeRate = 12;
		// maxSpeed 1024 with thrust 0 lets the heading alone decide the direction until the first
		// turn.
		maxSpeed = 1024;
		thrust = 0;
		this.isGhost = isGhost;

		// Effect, debris and trail buffers exist only for the player's car, and every use of them
		// must be guarded the same way.
		if ( !isGhost )
		{
			eventData = new int[30];
			eventTime = new long[15];
			eventType = new int[15];
			debrisAngle = new int[10];
			debrisTile = new int[10];
			debrisExpire = new long[10];
			leftEdges = new int[80];
			rightEdges = new int[80];

			for ( int i = 0; i < 15; i++ )
			{
				eventTime[i] = -1;
				eventType[i] = 0;
			}
			for ( int i = 0; i < 10; i++ )
			{
				debrisTile[i] = -1;
				debrisExpire[i] = -1;
			}

			eventIndex = 0;
		}

		computeCornerOffsets();
		computeCornerPositions();
	}

	/**
	 * Resets the car to the starting position, values and state
	 * 
	 * @param x
	 * @param y
	 * @param heading
	 * @param world
	 * @param isGhost
	 */
	public void reset( int x, int y, int heading, ScreenRenderer world, boolean isGhost )
	{
		// crashed, hitLatched, cooldown, trackIndex, speedBoost and firstFrame are not reset here
		// and keep their values.
		posX = x << 10;
		posY = y << 10;

		centerCamera( posX, posY );
		speed = 0;
		velocityX = 0;
		velocityY = 0;
		impulseX = 0;
		impulseY = 0;
		trackOffset = 4;

		targetVelocityX = 0;
		targetVelocityY = 0;

		turnState = 0;

		debrisIndex = 0;

		eventIndex = 0;

		turningLeft = false;
		turningRight = false;

		maxSpeed = 1024;
		thrust = 0;

		this.heading = heading;
		this.world = world;
		mode = 1;
		throttle = 0;
		maxThrottle = 6;

		finished = false;
		phase = PHASE_IDLE;
		phaseEndTick = 0;
		accelRate = 12;

		brakeRate = 12;
		this.isGhost = isGhost;

		if ( !isGhost )
		{
			eventData = new int[30];
			eventTime = new long[15];
			eventType = new int[15];
			debrisAngle = new int[10];
			debrisTile = new int[10];
			debrisExpire = new long[10];
			leftEdges = new int[80];
			rightEdges = new int[80];


			for ( int i = 0; i < 15; i++ )
			{
				eventTime[i] = -1;
				eventType[i] = 0;
			}
			for ( int i = 0; i < 10; i++ )
			{
				debrisTile[i] = -1;
				debrisExpire[i] = -1;
			}

			eventIndex = 0;
		}

		computeCornerOffsets();
		computeCornerPositions();
	}

	/**
	 * Centers the camera over the specified coordinates.
	 * 
	 * @param x
	 * @param y
	 */
	private static void centerCamera( int x, int y )
	{
		int px = x >> 10;
		int py = y >> 10;
		// Rounds the position down to a whole tile, then moves back one tile plus half the screen
		// rounded down to whole tiles. With a tileSize of 16 and px 500: 500 - 4 - 16 - 112 = 368.
		ScreenRenderer.cameraX = (short) ( px - px % ScreenRenderer.tileSize - ScreenRenderer.tileSize - ( 120 - 120 % ScreenRenderer.tileSize ) );
		ScreenRenderer.cameraY = (short) ( py - py % ScreenRenderer.tileSize - ScreenRenderer.tileSize - ( 160 - 160 % ScreenRenderer.tileSize ) );
		ScreenRenderer.scrollColumn = (short) ( ScreenRenderer.cameraX / ScreenRenderer.tileSize );
		ScreenRenderer.scrollRow = (short) ( ScreenRenderer.cameraY / ScreenRenderer.tileSize );
		// The sub-tile scroll accumulators restart because the view is rebuilt from whole tiles.
		ScreenRenderer.totalDistance = 0;
		ScreenRenderer.scrollBase = 0;
	}

	/**
	 * Returns the movement angle used on screen for the specified heading.
	 *
	 * @param angle
	 * @return
	 */
	private static int curveLookup( int angle )
	{
		// Headings without a case return 0.
		int value = 0;
		switch ( angle )
		{
			case 0:
				value = 26;
				break;
			case 15:
				value = 40;
				break;
			case 30:
				value = 62;
				break;
			case 45:
				value = 90;
				break;
			case 60:
				value = 119;
				break;
			case 75:
				value = 140;
				break;
			case 90:
				value = 154;
				break;
			case 105:
				value = 164;
				break;
			case 120:
				value = 173;
				break;
			case 135:
				value = 180;
				break;
			case 150:
				value = 188;
				break;
			case 165:
				value = 196;
				break;
			case 180:
				value = 206;
				break;
			case 195:
				value = 220;
				break;
			case 210:
				value = 241;
				break;
			case 225:
				value = 270;
				break;
			case 240:
				value = 298;
				break;
			case 255:
				value = 319;
				break;
			case 270:
				value = 334;
				break;
			case 285:
				value = 344;
				break;
			case 300:
				value = 352;
				break;
			case 330:
				value = 7;
				break;
			case 345:
				value = 15;
		}
		return value;
	}


	/**
	 * Returns the track segment at a specified point on the map, or -1.
	 * 
	 * @param x
	 * @param y
	 * @return
	 */
	private static int findSegment( int x, int y ) 
	{
		int i;
		if ( ScreenRenderer.axisMode == 1 )
		{
			// Searches by x when axisMode is 1, otherwise by y. lowerBound gives the first record
			// at or past the coordinate. The walk steps back one record of stride values, then
			// continues to earlier records while they start at or before the coordinate.
			i = GameState.lowerBound( ScreenRenderer.pathData, ScreenRenderer.xIndexOffset, ScreenRenderer.stride, x );
			i -= ScreenRenderer.stride;
			while ( ( i > 0 ) && ( ScreenRenderer.pathData[ScreenRenderer.xIndexOffset + i] <= x ) )
			{
				// The walk stops at the first earlier record whose shadowData extent ends before
				// the coordinate. The += stride below then returns to the last record that still
				// reaches it.
				if ( ScreenRenderer.shadowData[ScreenRenderer.pathData[i]] + ScreenRenderer.pathData[ScreenRenderer.xIndexOffset + i] < x )
					break;
				i -= ScreenRenderer.stride;
			}
			i += ScreenRenderer.stride;
		}
		else
		{
			i = GameState.lowerBound( ScreenRenderer.pathData, ScreenRenderer.yIndexOffset, ScreenRenderer.stride, y );
			i -= ScreenRenderer.stride;
			while ( ( i > 0 ) && ( ScreenRenderer.pathData[ScreenRenderer.yIndexOffset + i] <= y ) )
			{
				if ( ScreenRenderer.extraData[ScreenRenderer.pathData[i]] + ScreenRenderer.pathData[ScreenRenderer.yIndexOffset + i] < y )
					break;
				i -= ScreenRenderer.stride;
			}
			i += ScreenRenderer.stride;
		}
		// GameState.findTrack makes the final choice, starting from this record.
		return GameState.findTrack( ScreenRenderer.pathData, i, x, y );
	}

	/**
	 * Projects a vector onto the screen's horizontal axis.
	 * 
	 * @param x
	 * @param startingPoint
	 * @param direction
	 * @return
	 */
	private static int projectX( int x, int startingPoint, int direction )
	{
		// x uses the difference of the two inputs times cos 26 degrees, and y uses their sum times
		// sin 26 degrees. The trig values are scaled by 1024, hence the shift.
		return direction + ( ( x - startingPoint ) * ResourceUtil.cosDegrees( 26 ) >> 10 );
	}

	/**
	 * Projects a vector onto the screen's vertical axis.
	 * 
	 * @param x
	 * @param startingPoint
	 * @param direction
	 * @return
	 */
	private static int projectY( int x, int startingPoint, int direction )
	{
		return direction + ( ( x + startingPoint ) * ResourceUtil.sinDegrees( 26 ) >> 10 );
	}

	/**
	 * X coordinate of a point rotated by an angle around a pivot.
	 * 
	 * @param x
	 * @param y
	 * @param angle
	 * @param pivotX
	 * @param pivotY
	 * @return
	 */
	private static int rotateX( int x, int y, int angle, int pivotX, int pivotY )
	{
		return pivotX + ( ( (x - pivotX) * ResourceUtil.cosDegrees( angle ) - ( y - pivotY ) * ResourceUtil.sinDegrees( angle ) >> 10 ) );
	}

	/**
	 * Y coordinate of a point rotated by an angle around a pivot.
	 * 
	 * @param x
	 * @param y
	 * @param angle
	 * @param pivotX
	 * @param pivotY
	 * @return
	 */
	private static int rotateY( int x, int y, int angle, int pivotX, int pivotY )
	{
		return pivotY + ( ( (y - pivotY) * ResourceUtil.cosDegrees( angle ) + ( x - pivotX ) * ResourceUtil.sinDegrees( angle ) >> 10 ) );
	}

	/**
	 * Maps the index -4 to the last entry of the array.
	 * 
	 * @param index
	 * @param array
	 * @return
	 */
	private static int resolveIndex( int index, int[] array )
	{
		// Callers pass index - 4 for the entry before index. At index 0 this gives -4, which maps
		// to the last entry: 76 with 80 values.
		return index == -4 ? array.length - 4 : index;
	}

	/**
	 * Length of a fixed point vector.
	 * 
	 * @param xFilter
	 * @param yFilter
	 * @return
	 */
	private static int distanceApprox( long xFilter, long yFilter )
	{
		// Takes longs so the squares cannot overflow int. Each square is shifted back by 10 bits
		// to stay in fixed point. With 3072 and 4096 (3.0 and 4.0) the sum is 9216 + 16384 =
		// 25600, that is 25.0, whose root is 5.0.
		return (int) FixedMath.fixedSqrt( ( xFilter * xFilter >> 10 ) + ( yFilter * yFilter >> 10 ) );
	}

	/**
	 * Draws the skid lines stored in the trail buffer between two indexes.
	 * 
	 * @param g
	 * @param myIndex
	 * @param obstacleIndex
	 */
	private void drawSkidLines( Graphics g, int myIndex, int obstacleIndex )
	{
		int startX = leftEdges[myIndex] - ( ScreenRenderer.cameraX + ScreenRenderer.tileSize );
		int startY = leftEdges[myIndex + 1] - ( ScreenRenderer.cameraY + ScreenRenderer.tileSize );
		int endX = leftEdges[myIndex + 2] - ( ScreenRenderer.cameraX + ScreenRenderer.tileSize );
		int endY = leftEdges[myIndex + 3] - ( ScreenRenderer.cameraY + ScreenRenderer.tileSize );
		int x1 = 0;
		int y1 = 0;
		int x2 = 0;
		int y2 = 0;
		
		g.setColor( 0 );

		// Entries hold four values, two points, in an 80-value ring. The walk wraps at 80 and
		// stops at obstacleIndex, which must be a multiple of 4. Entries whose first x is not
		// positive are skipped, and the lines bridge over them.
		for ( int idx = ( myIndex + 4 ) % 80; idx != obstacleIndex; idx = ( idx + 4 ) % 80 )
		{
			if ( leftEdges[idx] > 0 )
			{
				x1 = leftEdges[idx] - ( ScreenRenderer.cameraX + ScreenRenderer.tileSize );
				y1 = leftEdges[idx + 1] - ( ScreenRenderer.cameraY + ScreenRenderer.tileSize );
				x2 = leftEdges[idx + 2] - ( ScreenRenderer.cameraX + ScreenRenderer.tileSize );
				y2 = leftEdges[idx + 3] - ( ScreenRenderer.cameraY + ScreenRenderer.tileSize );

				g.drawLine( startX, startY, x1, y1 );
				g.drawLine( endX, endY, x2, y2 );

				endX = x2;
				endY = y2;
				startX = x1;
				startY = y1;
			}
		}
	}

	/**
	 * Returns whether the specified tile is an obstacle the car can hit.
	 *
	 * @param tile
	 * @return
	 */
	public static boolean isObstacle( int tile )
	{
		// Same rule as canHit. The tiles -1, 6, 21 to 27 and everything from 46 up, which
		// includes the broken tiles 52 and 53, are never hit.
		return tile != -1 && tile != 6 && tile != 26 && ( tile < 21 || tile > 27 ) && tile < 46;
	}

	/**
	 * Checks a segment against all four sides of the car and records a hit effect.
	 *
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 * @return
	 */
	private boolean collideFront( int x1, int y1, int x2, int y2 )
	{
		boolean retVal;

		// Positions are shifted into the 1024 scale that segmentsIntersect uses for its one-pixel
		// threshold. Only the first side hit records an effect: back and front hits mark the
		// side's middle, left and right hits the front corner.
		if ( segmentsIntersect( backLeftX << 10, backLeftY << 10, backRightX << 10, backRightY << 10, x1 << 10, y1 << 10, x2 << 10, y2 << 10 ) )
		{
			recordEvent( 9, ( backLeftX + backRightX ) / 2, ( backLeftY + backRightY ) / 2, GameState.now );
			retVal = true;
		}
		else if ( segmentsIntersect( backLeftX << 10, backLeftY << 10, frontLeftX << 10, frontLeftY << 10, x1 << 10, y1 << 10, x2 << 10, y2 << 10 ) )
		{
			recordEvent( 9, frontLeftX, frontLeftY, GameState.now );
			retVal = true;
		}
		else if ( segmentsIntersect( backRightX << 10, backRightY << 10, frontRightX << 10, frontRightY << 10, x1 << 10, y1 << 10, x2 << 10, y2 << 10 ) )
		{
			recordEvent( 9, frontRightX, frontRightY, GameState.now );
			retVal = true;
		}
		else if ( segmentsIntersect( frontLeftX << 10, frontLeftY << 10, frontRightX << 10, frontRightY << 10, x1 << 10, y1 << 10, x2 << 10, y2 << 10 ) )
		{
			recordEvent( 9, ( frontLeftX + frontRightX ) / 2, ( frontLeftY + frontRightY ) / 2, GameState.now );
			retVal = true;
		}
		else
		{
			retVal = false;
		}
		return retVal;
	}

	/**
	 * Returns whether a point is inside a rectangle.
	 * 
	 * @param px
	 * @param py
	 * @param rx
	 * @param ry
	 * @param rw
	 * @param rh
	 * @return
	 */
	private static boolean pointInRect( int px, int py, int rx, int ry, int rw, int rh )
	{
		return px >= rx && py >= ry && px <= rx + rw && py <= ry + rh;
	}

	/**
	 * Returns whether or not two segments (AB and CD) intersect.
	 * 
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 * @param x3
	 * @param y3
	 * @param x4
	 * @param y4
	 * @return
	 */
	private static boolean segmentsIntersect( int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4 )
	{
		boolean retVal;

		// Coordinates arrive scaled by 1024, so ONE_PIXEL is one pixel here. A segment less
		// than one pixel wide in x is treated as vertical, which avoids dividing by a near-zero
		// run.
		if ( ( Math.abs( x2 - x1 ) < ONE_PIXEL ) && ( Math.abs( x4 - x3 ) < ONE_PIXEL ) )
		{
			// Two near-vertical segments can only touch when they share about the same x. Their
			// bounding boxes are then compared through ScreenRenderer.rectsOverlap.
			if ( Math.abs( x4 - x1 ) < ONE_PIXEL )
			{
				int ax = Math.min( x1, x2 );
				int ay = Math.min( y1, y2 );
				int aw = Math.max( x1, x2 ) - ax;
				int ah = Math.max( y1, y2 ) - ay;
				int cx = Math.min( x3, x4 );
				int cy = Math.min( y3, y4 );
				int cw = Math.max( x3, x4 ) - cx;
				int ch = Math.max( y3, y4 ) - cy;

				retVal = ScreenRenderer.rectsOverlap( ax, ay, aw, ah, cx, cy, cw, ch );
			}
			else
			{
				retVal = false;
			}
		}
		else if ( Math.abs( x2 - x1 ) < ONE_PIXEL )
		{
			// Only CD has a slope here, so the crossing lies on the vertical line x = x1 and its y
			// is read off CD's line.
			long m2 = ( ( y4 - y3 << 10 ) / (x4 - x3) );
			long b2 = y3;
			long xx = x1;
			long yy = b2 + ( m2 * ( xx - x3 ) >> 10 );

			retVal = Math.min( x1, x2 ) <= xx && xx <= Math.max( x1, x2 ) && Math.min( y1, y2 ) <= yy && yy <= Math.max( y1, y2 ) && Math.min( x3, x4 ) <= xx && xx <= Math.max( x3, x4 )
					&& Math.min( y3, y4 ) <= yy && yy <= Math.max( y3, y4 );
		}
		else if ( Math.abs( x4 - x3 ) < ONE_PIXEL )
		{
			// Mirror of the case above, with CD vertical at x = x3.
			long m1 = ( ( y2 - y1 << 10 ) / (x2 - x1) );
			long b1 = y1;
			long xx = x3;
			long yy = b1 + ( m1 * ( xx - x1 ) >> 10 );

			retVal = Math.min( x1, x2 ) <= xx && xx <= Math.max( x1, x2 ) && Math.min( y1, y2 ) <= yy && yy <= Math.max( y1, y2 ) && Math.min( x3, x4 ) <= xx && xx <= Math.max( x3, x4 )
					&& Math.min( y3, y4 ) <= yy && yy <= Math.max( y3, y4 );
		}
		else
		{
			long m1 = ( ( y2 - y1 << 10 ) / (x2 - x1) );
			long m2 = ( ( y4 - y3 << 10 ) / (x4 - x3) );

			if ( m1 == m2 )
			{
				if ( y3 - y1 == m1 * ( x3 - x1 ) )
				{
					int ax = Math.min( x1, x2 );
					int ay = Math.min( y1, y2 );
					int aw = Math.max( x1, x2 ) - ax;
					int ah = Math.max( y1, y2 ) - ay;
					int cx = Math.min( x3, x4 );
					int cy = Math.min( y3, y4 );
					int cw = Math.max( x3, x4 ) - cx;
					int ch = Math.max( y3, y4 ) - cy;

					retVal = ScreenRenderer.rectsOverlap( ax, ay, aw, ah, cx, cy, cw, ch );
				}
				else
				{
					retVal = false;
				}
			}
			else
			{
				// Solves y1 + m1(x - x1) = y3 + m2(x - x3) for x. The slopes carry a factor of
				// 1024, so x1 * m1 and x3 * m2 are shifted back down, and the numerator is shifted
				// up before it is divided by the scaled slope difference.
				long xx = ( y3 - y1 + ( x1 * m1 >> 10 ) - ( x3 * m2 >> 10 ) << 10 ) / (m1 - m2);
				long yy = y1 + ( m1 * ( xx - x1 ) >> 10 );

				// The solved point counts only if it lies inside the bounding boxes of both
				// segments, which turns the line crossing into a segment test.
				retVal = Math.min( x1, x2 ) <= xx && xx <= Math.max( x1, x2 ) && Math.min( y1, y2 ) <= yy && yy <= Math.max( y1, y2 ) && Math.min( x3, x4 ) <= xx && xx <= Math.max( x3, x4 )
						&& Math.min( y3, y4 ) <= yy && yy <= Math.max( y3, y4 );
			}
		}

		return retVal;
	}

	/**
	 * Looks up the track segment under each corner and remembers the last one found.
	 * 
	 * @return
	 */
	private int[] updateHitSegments()
	{
		int[] segmentIDs = new int[] { findSegment( backLeftX, backLeftY ), findSegment( backRightX, backRightY ), findSegment( frontRightX, frontRightY ), findSegment( frontLeftX, frontLeftY ) };

		// The last corner found on a segment wins, in the order back left, back right, front
		// right, front left. During a turn state, any corner on the track requests the shifted
		// placement for the next reset.
		for ( int idx = 0; idx < segmentIDs.length; idx++ )
		{
			if ( segmentIDs[idx] != -1 )
			{
				hitSegment = segmentIDs[idx];
				hitHeading = heading;

				if ( turnState > 0 )
				{
					flipRequested = true;
				}
			}
		}
		return segmentIDs;
	}

	/**
	 * Detects collisions of the car with obstacles and the track edges, for the ghost.
	 */
	private void checkCollisionsGhost()
	{
		hitBackRight = false;
		hitBackLeft = false;
		hitFrontLeft = false;
		hitFrontRight = false;

		for ( int i = ScreenRenderer.rangeLo; i > ScreenRenderer.rangeHi; i -= ScreenRenderer.stride )
		{
			if ( hitBackRight || hitBackLeft || hitFrontLeft || hitFrontRight ) // stop at the first hit
				break;

			// The break comes before these assignments, so after a hit tileType and hitTileIndex
			// still hold the hit object, which handleCollisionEvent reads on the next update.
			tileType = ScreenRenderer.objectData[i];
			hitTileIndex = i;

			if ( !canHit( tileType ) )
				continue;

			short objectX = ScreenRenderer.objectData[ScreenRenderer.xIndexOffset + i];
			short objectY = ScreenRenderer.objectData[ScreenRenderer.yIndexOffset + i];
			if ( ( objectY - ScreenRenderer.cameraY ) <= ( -ScreenRenderer.spriteRadius ) || ( objectY - ScreenRenderer.cameraY ) >= ScreenRenderer.viewH ) // skip objects off the screen
				continue;

			int objectWidth = ScreenRenderer.getObjectWidth( ScreenRenderer.objectData[i] );
			int objectHeight = ScreenRenderer.getTileExtent( ScreenRenderer.objectData[i] );

			// A hit needs a car corner inside the object's rectangle. An object lying between the
			// corners is not detected.
			hitBackLeft = pointInRect( backLeftX, backLeftY, objectX, objectY, objectWidth, objectHeight );
			hitFrontLeft = pointInRect( frontLeftX, frontLeftY, objectX, objectY, objectWidth, objectHeight );
			hitBackRight = pointInRect( backRightX, backRightY, objectX, objectY, objectWidth, objectHeight );
			hitFrontRight = pointInRect( frontRightX, frontRightY, objectX, objectY, objectWidth, objectHeight );
		}

		int[] segmentIDs = updateHitSegments();
		collided = false;
		int nullValues = 0;

		// test the car against the edge shapes of each segment under it
		for ( int idx = 0; idx < segmentIDs.length; idx++ )
		{
			if ( segmentIDs[idx] == -1 )
			{
				nullValues++;
				continue;
			}

			short segID = ScreenRenderer.pathData[segmentIDs[idx]];
			short segX = ScreenRenderer.pathData[segmentIDs[idx] + ScreenRenderer.xIndexOffset];
			short segY = ScreenRenderer.pathData[segmentIDs[idx] + ScreenRenderer.yIndexOffset];

			// Each shape table is a list of x, y points relative to the segment, and consecutive
			// points form edges. Testing stops at the first edge hit.
			for ( int i = 0; i < GameState.routesA[ segID ].length - 2 && !collided; i += 2 )
			{
				collided = collideFront( GameState.routesA[segID][i] + segX, GameState.routesA[segID][i + 1] + segY, GameState.routesA[segID][i + 2] + segX,
						GameState.routesA[segID][i + 3] + segY );
			}
			for ( int i = 0; i < GameState.routesB[ segID ].length - 2 && !collided; i += 2 )
			{
				collided = collided || collideFront( GameState.routesB[segID][i] + segX, GameState.routesB[segID][i + 1] + segY, GameState.routesB[segID][i + 2] + segX,
						GameState.routesB[segID][i + 3] + segY );

			}
			for ( int i = 0; i < GameState.routesC[ segID ].length - 2 && !collided; i += 2 )
			{
				collided = collided || collideFront( GameState.routesC[segID][i] + segX, GameState.routesC[segID][i + 1] + segY, GameState.routesC[segID][i + 2] + segX,
						GameState.routesC[segID][i + 3] + segY );

			}
		}

		// no corner is on the track any more
		if ( nullValues == segmentIDs.length && !hitLatched )
		{
			// The 20-tick timer starts only on the first update with all four corners off the
			// track.
			hitEndTick = GameState.tick + 20;
			hitLatched = true;
		}
		else if ( nullValues < segmentIDs.length )
		{
			// Any corner back on a segment cancels the pending crash.
			hitLatched = false;
		}
	}

	/**
	 * Returns whether the specified tile is an obstacle the car can hit.
	 *
	 * @param tile
	 * @return
	 */
	private static boolean canHit( int tile )
	{
		return !( tile == -1 || tile == 6 || tile == 26 || tile >= 21 && tile <= 27 || tile >= 46 );
	}

	/**
	 * Checks a segment against the left and right sides of the car and records a hit effect.
	 *
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 * @return
	 */
	private boolean collideRight( int x1, int y1, int x2, int y2 )
	{
		boolean retVal;

		// Only the two long sides are tested against checkpoint and sign lines.
		if ( segmentsIntersect( backLeftX << 10, backLeftY << 10, frontLeftX << 10, frontLeftY << 10, x1 << 10, y1 << 10, x2 << 10, y2 << 10 ) )
		{
			recordEvent( 9, frontLeftX, frontLeftY, GameState.now );
			retVal = true;
		}
		else if ( segmentsIntersect( backRightX << 10, backRightY << 10, frontRightX << 10, frontRightY << 10, x1 << 10, y1 << 10, x2 << 10, y2 << 10 ) )
		{
			recordEvent( 9, frontRightX, frontRightY, GameState.now );
			retVal = true;
		}
		else
		{
			retVal = false;
		}

		return retVal;
	}


	/**
	 * Clear collision flags.
	 */
	private void clearHits()
	{
		hitBackRight = false;
		hitBackLeft = false;
		hitFrontLeft = false;
		hitFrontRight = false;
	}

	/**
	 * Bounces the car back and sets it to normal phase.
	 */
	private void startPhaseBounce()
	{
		int roughness = 7;

		GameState.bounceCount++;
		// The reversed velocity is replayed by updateMovement for 7 ticks.
		targetVelocityX = -velocityX;
		targetVelocityY = -velocityY;

		speed = 0;
		phase = PHASE_BOUNCE;
		phaseEndTick = GameState.tick + roughness;
	}

	/**
	 * Bounces the car back and sets it to the rotating phase.
	 */
	private void startPhaseFast()
	{
		int roughness = 14;

		GameState.bounceCount++;
		GameState.spinCount++;
		targetVelocityX = -velocityX;
		targetVelocityY = -velocityY;

		speed = 0;
		phase = PHASE_ROTATE_FAST;
		phaseEndTick = GameState.tick + roughness;
	}

	/**
	 * Sets the car to jumping phase.
	 */
	private void startPhaseJump()
	{
		int fuse = 20;

		GameState.jumpCount++;

		targetVelocityX = velocityX;
		targetVelocityY = velocityY;

		phase = PHASE_JUMP;
		stateStartTime = GameState.now;
		phaseEndTick = GameState.tick + fuse;
	}

	/**
	 * Handles the behavior of the car after hitting an obstacle.
	 */
	private void handleCollisionEvent()
	{
		// Tile checks come before the corner checks, so special tiles never start a bounce or spin
		// through the corner branches.
		if ( tileType >= 15 && tileType <= 20 )
		{
			beginTurnState();
		}
		else if ( tileType == 12 && GameState.worldType == 3 )
		{
			collided = true;
		}
		else if ( tileType == 12 && ( GameState.worldType == 0 || GameState.worldType == 2 ) )
		{
			if ( !isGhost && !effectActive )
			{
				effectActive = true;
				skidStartTime = GameState.now;
			}
		}
		else if ( tileType == 12 || tileType == 13 || tileType == 14 )
		{
			if ( !isGhost )
			{
				recordEvent( 3, ( backRightX + backLeftX >> 1 ) + GameState.nextRandom( 15 ), ( backRightY + backLeftY >> 1 ) + GameState.nextRandom( 15 ), GameState.now );
			}
		}
		else if ( tileType == 45 )
		{
			if ( !isGhost )
			{
				// Tiles 44 and 45 become 52 and 53, which canHit rejects, so a broken object
				// is hit only once. Its slot goes into the 10-entry debris ring for 400 time
				// units.
				ScreenRenderer.objectData[hitTileIndex] = 53;
				debrisTile[debrisIndex] = hitTileIndex;
				debrisAngle[debrisIndex] = ( heading - 135 ) + GameState.nextRandom( 40 );
				debrisExpire[debrisIndex] = GameState.now + 400;
				debrisIndex++;

				if ( debrisIndex >= 10 )
				{
					// The eleventh piece reuses the oldest slot.
					debrisIndex = 0;
				}

				GameState.vibrate( 200 );
			}
		}
		else if ( tileType == 44 )
		{
			if ( !isGhost )
			{
				ScreenRenderer.objectData[hitTileIndex] = 52;
				debrisTile[debrisIndex] = hitTileIndex;
				debrisAngle[debrisIndex] = ( heading - 135 ) + GameState.nextRandom( 40 );
				debrisExpire[debrisIndex] = GameState.now + 400;
				debrisIndex++;

				if ( debrisIndex >= 10 )
				{
					debrisIndex = 0;
				}

				GameState.vibrate( 200 );
			}
		}
		else if ( hitBackRight && hitBackLeft )
		{
			// A hit on both rear corners while reversing starts nothing.
			if ( throttle >= 0 )
			{
				// Rear hits above speed 8000 start a jump, above 4000 a fast spin, otherwise a
				// bounce. Front hits never start a jump.
				if ( speed > 8000 )
				{
					startPhaseJump();
				}
				else if ( speed > 4000 )
				{
					startPhaseFast();
				}
				else
				{
					startPhaseBounce();
				}
			}
		}
		else if ( hitBackRight )
		{
			if ( speed > 8000 )
			{
				startPhaseJump();
			}
			else if ( speed > 4000 )
			{
				startPhaseFast();
			}
			else
			{
				startPhaseBounce();
			}
		}
		else if ( hitBackLeft )
		{
			if ( speed > 8000 )
			{
				startPhaseJump();
			}
			else if ( speed > 4000 )
			{
				startPhaseFast();
			}
			else
			{
				startPhaseBounce();
			}
		}
		else if ( hitFrontLeft && hitFrontRight )
		{
			if ( speed > 4000 )
			{
				startPhaseFast();
			}
			else
			{
				startPhaseBounce();
			}
		}
		else if ( hitFrontLeft )
		{
			if ( speed > 4000 )
			{
				startPhaseFast();
			}
			else
			{
				startPhaseBounce();
			}
		}
		else if ( hitFrontRight )
		{
			if ( speed > 4000 )
			{
				startPhaseFast();
			}
			else
			{
				startPhaseBounce();
			}
		}

		// Points and sound follow the phase left by the branches above. PHASE_IDLE gets neither.
		if ( phase == PHASE_BOUNCE )
		{
			if ( !isGhost )
				GameState.vibrate( 200 );

			if ( !isGhost )
				SoundPlayer.playWav( 3, 1 );
		}
		else if ( phase == PHASE_ROTATE_SLOW || phase == PHASE_ROTATE_FAST )
		{
			if ( !isGhost )
				GameState.vibrate( 500 );

			if ( !isGhost )
				SoundPlayer.playWav( 3, 1 );
		}
		else if ( phase == PHASE_JUMP )
		{
			if ( !isGhost )
				GameState.vibrate( 1000 );

			if ( !isGhost )
				SoundPlayer.playWav( 2, 1 );
		}

		// Clearing the flags makes each hit handled once.
		clearHits();
	}

	/**
	 * Halves the heading vector while the car touches the track edges.
	 */
	private void halveIfCollided()
	{
		if ( collided )
		{
			cosHeading /= 2;
			sinHeading /= 2;
		}
	}

	/**
	 * Updates the car during a collision phase or turn state and ends the phase when its time is up.
	 */
	private void updateMovement()
	{
		// The checkpoint test also runs during phases and turn states, so a line crossed while
		// spinning or jumping still counts.
		trackBlocked = collideRight( ScreenRenderer.roadLines[trackOffset], ScreenRenderer.roadLines[trackOffset + 1], ScreenRenderer.roadLines[trackOffset + 2], ScreenRenderer.roadLines[trackOffset + 3] );
		if ( trackBlocked )
		{
			if ( cooldown <= 0 )
			{
				if ( trackOffset == ScreenRenderer.roadLinesLength - 4 )
				{
					finished = true;
					GameState.computeSpacing( GameState.tick, trackOffset / 4 );
				}
				else
				{
					if ( !isGhost )
						SoundPlayer.playWav( 5, 1 );

					if ( GameState.difficulty == 0 )
					{
						GameState.timeRemaining += GameState.costTableA[GameState.slot][trackOffset / 4];
					}
					else
					{
						GameState.timeRemaining += GameState.costTableB[GameState.slot][trackOffset / 4];
					}

					GameState.computeSpacing( GameState.tick, trackOffset / 4 );

					if ( GameState.mode == 1 )
					{
						GameState.checkpointsPassed++;
						GameState.checkpointCount++;

						if ( GameState.checkpointCount > 1 )
						{
							GameState.achieved[22] = true;
						}

						if ( GameState.checkpointCount == ( ScreenRenderer.roadLinesLength ) / 4 - 2 )
						{
							GameState.achieved[23] = true;
						}
					}

					trackOffset += 4;
					cooldown = 35;
				}
			}
		}

		if ( phase == PHASE_BOUNCE )
		{
			// The reversed velocity stored by startPhaseBounce is applied for the whole phase,
			// pushing the car back.
			velocityX = targetVelocityX;
			velocityY = targetVelocityY;
		}
		else if ( phase == PHASE_ROTATE_SLOW )
		{
			velocityX = targetVelocityX / 2;
			velocityY = targetVelocityY / 2;
			heading -= 25;

			if ( heading < 0 )
			{
				heading += 360;
			}

			recordEvent( 3, frontRightX + GameState.nextRandom( 10 ), frontRightY + GameState.nextRandom( 10 ), GameState.now );
		}
		else if ( phase == PHASE_ROTATE_FAST )
		{
			velocityX = targetVelocityX / 2;
			velocityY = targetVelocityY / 2;
			heading = ( heading + 25 ) % 360;

			recordEvent( 3, frontLeftX + GameState.nextRandom( 10 ), frontLeftY + GameState.nextRandom( 10 ), GameState.now );
		}
		else if ( phase == PHASE_JUMP )
		{
			recordEvent( 3, backLeftX + GameState.nextRandom( 10 ), backLeftY + GameState.nextRandom( 10 ), GameState.now );
		}
		else if ( turnState > 0 )
		{
			// A turn state with no phase ends 1800 time units after it began.
			if ( stateStartTime + 1800L <= GameState.now )
			{
				turnState = 0;
			}
		}

		if ( phaseEndTick < GameState.tick )
		{
			// A jump always ends in crash(), which puts the car back on its last segment. For the
			// player's car it also switches to screen 10.
			if ( phase == PHASE_JUMP )
			{
				crash();

				if ( !isGhost )
					GameState.changeState( (byte) 10, false );
			}
			// PHASE_IDLE hands the car back to regular physics on the next update.
			phase = PHASE_IDLE;
		}
	}

	/**
	 * Updates car's physics
	 */
	private void updatePhysics()
	{
		// Left takes priority when both turn flags are set. A car at speed 0 does not turn at all.
		if ( ( !turningLeft ) || ( speed <= 0 ) )
		{
			if ( ( !turningRight ) || ( speed <= 0 ) )
			{
				soundTick = 0;
			}
			else
			{
				heading = ( heading + turnRate ) % 360;
				// Each turning update costs 128 of speed, never going below 0.
				speed -= 128;

				if ( speed < 0 )
				{
					speed = 0;
				}

				soundTick++;

				// The turn sound starts only on the fifth consecutive turning update, because
				// soundTick is reset as soon as turning stops.
				if ( soundTick == 5 )
				{
					if ( !isGhost )
						SoundPlayer.playWav( 4, 1 );
				}
			}
		}
		else
		{
			heading -= turnRate;
			if ( heading < 0 )
			{
				heading += 360;

			}
			speed -= 128;

			if ( speed < 0 )
			{
				speed = 0;
			}

			soundTick++;

			if ( soundTick == 5 )
			{
				if ( !isGhost )
					SoundPlayer.playWav( 4, 1 );
			}

		}
		// Multiplying by 1024 and then shifting by 10 leaves the Trig scale unchanged, so the
		// heading vector has the same 1024 scale the rotations use.
		cosHeading = ( ResourceUtil.cosDegrees( heading ) * 1024 ) >> 10;
		sinHeading = ( ResourceUtil.sinDegrees( heading ) * 1024 ) >> 10;

		int xFilter = velocityX;
		int yFilter = velocityY;
		int approx = distanceApprox( xFilter, yFilter );

		// A zero-length velocity cannot be normalized, so it is copied as is and the thrust term
		// stays zero.
		if ( approx > 0 )
		{
			normVelocityX = ( xFilter << 10 ) / approx;
			normVelocityY = ( yFilter << 10 ) / approx;
		}
		else
		{
			normVelocityX = xFilter;
			normVelocityY = yFilter;
		}

		// Halving the heading vector while a track edge is touched lets the velocity term dominate
		// the blend below.
		halveIfCollided();
		// The driving direction blends the heading, weighted by maxSpeed, with the current
		// velocity direction, weighted by thrust, both out of 1024. With 1024 and 0 the car
		// follows its heading exactly. Right after a turn starts, 112 and 812 make it mostly keep
		// sliding the way it was moving.
		normDirX = maxSpeed * cosHeading + thrust * normVelocityX >> 10;
		normDirY = maxSpeed * sinHeading + thrust * normVelocityY >> 10;

		int thrustLimit;
		int maxThrust;

		if ( courseType == 2 )
		{
			thrustLimit = 612;
			maxThrust = 412;
		}
		else if ( GameState.worldType == 3 )
		{
			thrustLimit = 512;
			maxThrust = 512;
		}
		else if ( GameState.worldType != 2 && GameState.worldType != 1 )
		{
			thrustLimit = 300;
			maxThrust = 700;
		}
		else
		{
			thrustLimit = 400;
			maxThrust = 600;
		}

		// After a turn starts, thrust falls by brakeRate and maxSpeed rises by accelRate on each
		// update until they reach the course limits. With limits of 300 and 700 and rates of 12,
		// thrust goes from 812 to 296 in 43 updates and maxSpeed from 112 to 700 in 49, so the
		// slide fades over that span.
		if ( thrust > thrustLimit )
		{
			thrust -= brakeRate;
		}

		// The starting maxSpeed of 1024 is above every limit, so accelerating stays false until
		// the first turn.
		if ( maxSpeed < maxThrust )
		{
			maxSpeed += accelRate;
			accelerating = true;
		}
		else
		{
			accelerating = false;
			if ( !isGhost )
				SoundPlayer.stopWav( 4 );
		}

		int xFilter2 = normDirX;
		int yFilter2 = normDirY;
		int approx2 = distanceApprox( xFilter2, yFilter2 );

		if ( approx2 > 0 )
		{
			normDirX = ( xFilter2 << 10 ) / approx2;
			normDirY = ( yFilter2 << 10 ) / approx2;
		}
		else
		{
			// When the blend has zero length the direction becomes zero, and the car does not move
			// on this update.
			normDirX = approx2;
			normDirY = approx2;
		}

		boosting = false;

		// Reversing drives speed toward 4096 in steps of 96 from either side.
		if ( throttle == -1 )
		{
			if ( speed > 4096 )
			{
				speed -= brakeSteps[1];
			}
			else
			{
				speed += brakeSteps[1];
			}
		}
		else
		{
			if ( mode == 1 )
			{
				// In mode 1, speed moves toward speedThresholds[throttle]. Below the target it
				// grows by the current level's step; above it, it shrinks by the next level's
				// step, or by 16 at the top level. At throttle 2, for example, the target 6144 is
				// reached in steps of 96 from below and 64 from above.
				if ( speed > speedThresholds[throttle] )
				{
					if ( throttle < 5 )
					{
						speed -= accelSteps[( throttle + 1 )];
					}
					else
					{
						speed -= accelSteps[5];
					}
				}
				else
				{
					speed += accelSteps[throttle];
				}
			}
			else if ( speed > speedThresholdsRoad[throttle] )
			{
				if ( throttle < 2 )
				{
					speed -= brakeSteps[( throttle + 1 )];
				}
				else
				{
					speed -= brakeSteps[2];

				}
			}
			else
			{
				speed += brakeSteps[throttle];
			}

		}
		// Velocity is the unit driving direction, of length 1024, times speed, shifted back by 10
		// bits.
		velocityX = normDirX * speed >> 10;
		velocityY = normDirY * speed >> 10;
	}

	/**
	 * Updates camera pos
	 */
	private void updateCamera()
	{
		short prevCameraX = ScreenRenderer.cameraX;
		short prevCameraY = ScreenRenderer.cameraY;
		// impulse holds the previous camera lead in position units. Shifting it up first keeps
		// small leads precise when they are normalized.
		impulseX <<= 10;
		impulseY <<= 10;

		long xFilter = impulseX;
		long yFilter = impulseY;
		int approx = distanceApprox( xFilter, yFilter );

		if ( approx > 0 )
		{
			impulseX = ( impulseX << 10 ) / approx;
			impulseY = ( impulseY << 10 ) / approx;
		}

		// The new lead direction is 916/1024 of the old one plus 108/1024 of the direction heading
		// - 135 degrees (916 + 108 = 1024). The camera therefore swings toward a new heading
		// gradually.
		impulseX = 916 * impulseX + ( ( ResourceUtil.cosDegrees( heading - 135 ) ) * ( 108 ) ) >> 10;
		impulseY = 916 * impulseY + ( ( ResourceUtil.sinDegrees( heading - 135 ) ) * ( 108 ) ) >> 10;

		long xFilter2 = impulseX;
		long yFilter2 = impulseY;
		int approx2 = distanceApprox( xFilter2, yFilter2 );

		if ( approx2 > 0 )
		{
			impulseX = ( impulseX << 10 ) / approx2;
			impulseY = ( impulseY << 10 ) / approx2;
		}

		// speedBoost is the lead length in position units. It grows by 1000 per update up to
		// 80000, about 78 pixels, and shrinks by 2000 when throttle is 0. Full lead builds in 80
		// updates and vanishes in 40.
		if ( boosting || ( throttle == 0 ) )
		{
			speedBoost -= 2000;

			if ( speedBoost < 0 )
			{
				speedBoost = 0;
			}
		}
		else
		{
			speedBoost += 1000;

			if ( speedBoost > 80000 )
			{
				speedBoost = 80000;
			}
		}

		impulseX = impulseX * speedBoost >> 10;
		impulseY = impulseY * speedBoost >> 10;

		int offsetX = (int) ( posX + impulseX >> 10 );
		int offsetY = (int) ( posY + impulseY >> 10 );

		// Places the lead point at the screen center, as centerCamera does but shifted by 20
		// pixels in x. 120 and 160 are half of the 240 by 320 clip, rounded down to whole tiles.
		ScreenRenderer.cameraX = (short) ( offsetX - 20 - ScreenRenderer.tileSize - ( 120 - 120 % ScreenRenderer.tileSize ) );
		ScreenRenderer.cameraY = (short) ( offsetY - ScreenRenderer.tileSize - ( 160 - 160 % ScreenRenderer.tileSize ) );

		int prevDist = ScreenRenderer.totalDistance;
		// totalDistance and scrollBase accumulate camera movement since the last tile scroll.
		ScreenRenderer.totalDistance = ( ScreenRenderer.cameraX - prevCameraX ) + prevDist;
		ScreenRenderer.scrollBase += ScreenRenderer.cameraY - prevCameraY;

		// At the map edge the camera is clamped and the scroll state reset, so the clamped
		// movement triggers no scroll.
		if ( ScreenRenderer.cameraY < 0 )
		{
			ScreenRenderer.cameraY = 0;
			ScreenRenderer.scrollRow = 0;
			ScreenRenderer.scrollBase = 0;
		}

		if ( ScreenRenderer.cameraX < 0 )
		{
			ScreenRenderer.cameraX = 0;
			ScreenRenderer.scrollColumn = 0;
			ScreenRenderer.totalDistance = 0;
		}
		// At most one tile is scrolled per axis per update. A larger jump leaves the accumulator
		// out of range, and the rest is scrolled on later updates.
		if ( ScreenRenderer.scrollBase < 0 )
		{
			ScreenRenderer.scrollUp();
			ScreenRenderer.scrollBase += ScreenRenderer.tileSize;
		}
		else if ( ScreenRenderer.scrollBase >= ScreenRenderer.tileSize )
		{
			ScreenRenderer.scrollDown();
			ScreenRenderer.scrollBase -= ScreenRenderer.tileSize;
		}

		if ( ScreenRenderer.totalDistance < 0 )
		{
			ScreenRenderer.scrollLeft();
			ScreenRenderer.totalDistance += ScreenRenderer.tileSize;
		}
		else if ( ScreenRenderer.totalDistance >= ScreenRenderer.tileSize )
		{
			ScreenRenderer.scrollRight();
			ScreenRenderer.totalDistance -= ScreenRenderer.tileSize;
		}
	}

	/**
	 * Rotates the corner offsets of the car by its heading.
	 */
	private void computeCornerOffsets()
	{
		// The outline is 35 pixels long, front at +15 and back at -20, and 20 wide at ±10, rotated
		// about the center by heading.
		frontLeftOffsetX = rotateX( 15, -10, heading, 0, 0 );
		frontLeftOffsetY = rotateY( 15, -10, heading, 0, 0 );
		frontRightOffsetX = rotateX( 15, 10, heading, 0, 0 );
		frontRightOffsetY = rotateY( 15, 10, heading, 0, 0 );
		backRightOffsetX = rotateX( -20, 10, heading, 0, 0 );
		backRightOffsetY = rotateY( -20, 10, heading, 0, 0 );
		backLeftOffsetX = rotateX( -20, -10, heading, 0, 0 );
		backLeftOffsetY = rotateY( -20, -10, heading, 0, 0 );
	}

	/**
	 * Computes the corner positions from the corner offsets and the car's position.
	 */
	private void computeCornerPositions()
	{
		// For the front-left offset (15, -10) at heading 0, x becomes 25 * cos 26 ≈ 22 and y
		// becomes 5 * sin 26 ≈ 2, before the car position is added.
		backLeftX = projectX( backLeftOffsetX, backLeftOffsetY, 0 ) + ( posX >> 10 );
		backLeftY = projectY( backLeftOffsetX, backLeftOffsetY, 0 ) + ( posY >> 10 );
		backRightX = projectX( backRightOffsetX, backRightOffsetY, 0 ) + ( posX >> 10 );
		backRightY = projectY( backRightOffsetX, backRightOffsetY, 0 ) + ( posY >> 10 );
		frontLeftX = projectX( frontLeftOffsetX, frontLeftOffsetY, 0 ) + ( posX >> 10 );
		frontLeftY = projectY( frontLeftOffsetX, frontLeftOffsetY, 0 ) + ( posY >> 10 );
		frontRightX = projectX( frontRightOffsetX, frontRightOffsetY, 0 ) + ( posX >> 10 );
		frontRightY = projectY( frontRightOffsetX, frontRightOffsetY, 0 ) + ( posY >> 10 );
	}

	/**
	 * Enters a turn state depending on the heading, or jumps.
	 */
	private void beginTurnState()
	{
		// Only while not steering, headings strictly between 40 and 120 give turn state 1, and
		// headings above 300 or below 40 give state 2. Steering or any other heading turns the
		// tile into a jump that uses the shifted placement.
		if ( !turningLeft && !turningRight && ( heading < 120 && heading > 40 ) )
		{
			turnState = 1;
			stateStartTime = GameState.now;
		}
		else if ( !turningLeft && !turningRight && ( heading > 300 || heading < 40 ) )
		{
			turnState = 2;
			stateStartTime = GameState.now;
		}
		else
		{
			flipRequested = true;
			startPhaseJump();
		}
	}

	/**
	 * Checks for collisions, checkpoints and signs, reacting accordingly.
	 */
	private void checkCollisionsPlayer()
	{
		hitBackRight = false;
		hitBackLeft = false;
		hitFrontLeft = false;
		hitFrontRight = false;

		// Same scan as checkCollisionsGhost, but from visibleHi down to visibleLo.
		for ( int i = ScreenRenderer.visibleHi; i > ScreenRenderer.visibleLo; i -= ScreenRenderer.stride )
		{
			if ( hitBackRight || hitBackLeft || hitFrontLeft || hitFrontRight ) // stop at the first hit
				break;

			tileType = ScreenRenderer.objectData[i];
			hitTileIndex = i;

			if ( !canHit( tileType ) )
				continue;

			short objectX = ScreenRenderer.objectData[ScreenRenderer.xIndexOffset + i];
			short objectY = ScreenRenderer.objectData[ScreenRenderer.yIndexOffset + i];
			if ( ( objectY - ScreenRenderer.cameraY ) <= ( -ScreenRenderer.spriteRadius ) || ( objectY - ScreenRenderer.cameraY ) >= ScreenRenderer.viewH ) // skip objects off the screen
				continue;

			int objectWidth = ScreenRenderer.getObjectWidth( ScreenRenderer.objectData[i] );
			int objectHeight = ScreenRenderer.getTileExtent( ScreenRenderer.objectData[i] );

			hitBackLeft = pointInRect( backLeftX, backLeftY, objectX, objectY, objectWidth, objectHeight );
			hitFrontLeft = pointInRect( frontLeftX, frontLeftY, objectX, objectY, objectWidth, objectHeight );
			hitBackRight = pointInRect( backRightX, backRightY, objectX, objectY, objectWidth, objectHeight );
			hitFrontRight = pointInRect( frontRightX, frontRightY, objectX, objectY, objectWidth, objectHeight );
		}

		// Checkpoint lines are four values each in roadLines. trackOffset starts at 4, so the line
		// at offset 0 is never tested, and the line at roadLinesLength - 4 finishes the race.
		trackBlocked = collideRight( ScreenRenderer.roadLines[trackOffset], ScreenRenderer.roadLines[trackOffset + 1], ScreenRenderer.roadLines[trackOffset + 2], ScreenRenderer.roadLines[trackOffset + 3] );

		if ( trackBlocked )
		{
			// The cooldown of 35 set after each pass keeps the same line from counting again on
			// the following updates.
			if ( cooldown <= 0 )
			{
				if ( trackOffset == ScreenRenderer.roadLinesLength - 4 )
				{
					finished = true;
					GameState.computeSpacing( GameState.tick, trackOffset / 4 );
				}
				else
				{
					if ( !isGhost )
						SoundPlayer.playWav( 5, 1 );

					if ( GameState.difficulty == 0 )
					{
						// A checkpoint's score comes from the course table at trackOffset / 4. The
						// offset advances only after this.
						GameState.timeRemaining += GameState.costTableA[GameState.slot][trackOffset / 4];
					}
					else
					{
						GameState.timeRemaining += GameState.costTableB[GameState.slot][trackOffset / 4];
					}

					GameState.computeSpacing( GameState.tick, trackOffset / 4 );

					if ( GameState.mode == 1 )
					{
						GameState.checkpointsPassed++;
						GameState.checkpointCount++;

						if ( GameState.checkpointCount > 1 )
						{
							GameState.achieved[22] = true;
						}

						if ( GameState.checkpointCount == ( GameState.costTableA[GameState.slot].length ) - 1 )
						{
							GameState.achieved[23] = true;
						}
					}

					trackOffset += 4;
					cooldown = 35;
				}
			}
		}

		// look for the next sign the car touches
		if ( trackIndex <= ( ScreenRenderer.signData.length - 5 ) )
		{
			nearbyObstacle = false;

			// Signs are five values each: a type, then the two end points of the line. The search
			// starts one record past the last touched sign, so signs fire in order, each once, and
			// the record at 0 is never tested.
			for ( int i = trackIndex + 5; i < ScreenRenderer.signData.length - 5 && !nearbyObstacle; i += 5 )
			{
				nearbyObstacle = collideRight( ScreenRenderer.signData[i + 1], ScreenRenderer.signData[i + 2], ScreenRenderer.signData[i + 3], ScreenRenderer.signData[i + 4] );

				if ( nearbyObstacle )
				{
					trackIndex = i;
				}
			}
		}

		if ( nearbyObstacle )
		{
			if ( GameState.mode == 2 )
			{
				// In stage 2, type 72 shows the next message from texts, counting from 151,
				// and stops steering. Type 73 starts a jump, and any other type flashes as in
				// other stages.
				if ( ScreenRenderer.signData[trackIndex] == 72 )
				{
					ScreenRenderer.title = GameState.texts[52];
					ScreenRenderer.lastMessage = GameState.texts[( 151 + GameState.stagesDone )];

					GameState.changeState( (byte) 12, false );
					GameState.stagesDone++;
					turningLeft = false;
					turningRight = false;
				}
				else if ( ScreenRenderer.signData[trackIndex] == 73 )
				{
					startPhaseJump();
					flipRequested = true;
				}
				else
				{
					flashTimer = 15;
				}
			}
			else
			{
				flashTimer = 15;
			}
		}

		int[] segmentIDs = updateHitSegments();
		collided = false;
		int nullValues = 0;

		// test the car against the edge shapes of each segment under it
		for ( int idx = 0; idx < segmentIDs.length; idx++ )
		{
			if ( segmentIDs[idx] == -1 )
			{
				nullValues++;
				continue;
			}

			short segID = ScreenRenderer.pathData[segmentIDs[idx]];
			short segX = ScreenRenderer.pathData[segmentIDs[idx] + ScreenRenderer.xIndexOffset];
			short segY = ScreenRenderer.pathData[segmentIDs[idx] + ScreenRenderer.yIndexOffset];

			for ( int i = 0; i < GameState.routesA[ segID ].length - 2 && !collided; i += 2 )
			{
				collided = collideFront( GameState.routesA[segID][i] + segX, GameState.routesA[segID][i + 1] + segY, GameState.routesA[segID][i + 2] + segX,
						GameState.routesA[segID][i + 3] + segY );
			}
			for ( int i = 0; i < GameState.routesB[ segID ].length - 2 && !collided; i += 2 )
			{
				collided = collided || collideFront( GameState.routesB[segID][i] + segX, GameState.routesB[segID][i + 1] + segY, GameState.routesB[segID][i + 2] + segX,
						GameState.routesB[segID][i + 3] + segY );

			}
			for ( int i = 0; i < GameState.routesC[ segID ].length - 2 && !collided; i += 2 )
			{
				collided = collided || collideFront( GameState.routesC[segID][i] + segX, GameState.routesC[segID][i + 1] + segY, GameState.routesC[segID][i + 2] + segX,
						GameState.routesC[segID][i + 3] + segY );

			}
		}

		// no corner is on the track any more
		if ( nullValues == segmentIDs.length && !hitLatched )
		{
			hitEndTick = GameState.tick + 20;
			hitLatched = true;
		}
		else if ( nullValues < segmentIDs.length )
		{
			hitLatched = false;
		}
	}

	/**
	 * Crashes the car and puts it back on the last track segment.
	 */
	public final void crash()
	{
		crashed = true;
		phase = PHASE_IDLE;
		// The car stays crashed for 15 ticks, and recover() clears the flag after that.
		hitEndTick = GameState.tick + 15;
		speed = 0;
		throttle = 0;

		resetToCheckpoint();
		computeCornerPositions();

		if ( !isGhost )
		{
			// The camera jumps to the car and the tiles are redrawn, because the new position can
			// be far from the old view.
			centerCamera( posX, posY );
			ScreenRenderer.redrawTiles();
			ScreenRenderer.updateVisibleRange();
		}
	}


	/**
	 * The recover function for the car.
	 */
	public final void recover()
	{
		if ( !isGhost )
		{
			updateCamera();
		}

		if ( crashed && hitEndTick < GameState.tick )
		{
			crashed = false;
		}

		// A crashed car stays in place, since velocity is zeroed on every update until the flag
		// clears.
		velocityX = 0;
		velocityY = 0;
	}

	/**
	 * Update function for the car.
	 * 
	 * On each frame call the car's position on the screen is calculated accordingly.
	 */
	public final void update()
	{
		// The order sets priority. A crashed car only recovers, a pending corner hit is handled
		// before any timed phase, and collision checks and physics run only with no phase and no
		// turn state.
		boolean recovering = crashed;
		if ( crashed )
		{
			recover();
		}
		else if ( hitBackRight || hitFrontLeft || hitFrontRight || hitBackLeft )
		{
			handleCollisionEvent();
		}
		else if ( phase != PHASE_IDLE || turnState != 0 )
		{
			updateMovement();
		}
		else
		{
			// The off-track latch set by the collision checks crashes the car once its 20 ticks
			// pass with no corner back on the track.
			if ( hitLatched && hitEndTick < GameState.tick )
			{
				hitLatched = false;
				crash();
			}

			if ( isGhost )
			{
				checkCollisionsGhost();
			}
			else
			{
				checkCollisionsPlayer();
			}
			updatePhysics();
		}

		// reverseSign keeps the last non-zero throttle direction, so at throttle 0 the car keeps
		// moving the way it last drove. Forward throttle gives -1 and reversing gives +1.
		if ( throttle != 0 )
		{
			if ( throttle == -1 )
			{
				reverseSign = 1;
			}
			else
			{
				reverseSign = -1;
			}
		}

		deltaX = projectX( reverseSign * velocityX, reverseSign * velocityY, 0 );
		// Vertical screen movement is doubled relative to the projection.
		deltaY = projectY( reverseSign * velocityX, reverseSign * velocityY, 0 ) * 2;

		// With no phase timer running and maxSpeed above 250, the movement keeps its length but
		// takes the screen angle from curveLookup, so the car moves along its drawn heading. A
		// turn drops maxSpeed to 112, which keeps this off for 12 updates (112 + 12 * 12 = 256).
		if ( maxSpeed > 250 && phaseEndTick < GameState.tick )
		{
			int xFilter = deltaX;
			int yFilter = deltaY;

			int approx = distanceApprox( xFilter, yFilter );
			int tileOffset = curveLookup( heading );
			deltaX = ResourceUtil.cosDegrees( tileOffset ) * approx >> 10;
			deltaX *= reverseSign;

			deltaY = approx * ResourceUtil.sinDegrees( tileOffset ) >> 10;
			deltaY *= reverseSign;
		}

		posX += deltaX;
		posY += deltaY;

		computeCornerOffsets();
		computeCornerPositions();

		// Sparks at the front while accelerating in a turn with forward throttle.
		if ( accelerating && ( turningLeft || turningRight ) )
		{
			if ( throttle > 0 )
			{
				recordEvent( 3, ( frontRightX + frontLeftX >> 1 ) + GameState.nextRandom( 15 ), ( frontRightY + frontLeftY >> 1 ) + GameState.nextRandom( 15 ), GameState.now );
			}
		}

		// move or remove the debris of broken objects
		if ( debrisIndex > 0 )
		{
			for ( int i = 0; i < 10; i++ )
			{
				if ( debrisTile[i] == -1 )
					continue;

				int tileIndex = debrisTile[i];
				if ( debrisExpire[i] <= GameState.now )
				{
					// -1 marks an empty object slot, which both collision scans skip.
					ScreenRenderer.objectData[tileIndex] = -1;
				}
				else
				{
					ScreenRenderer.objectData[( tileIndex + 1 )] = (short) ( ScreenRenderer.objectData[tileIndex + 1] + ( ( speed >> 10 ) * ResourceUtil.cosDegrees( debrisAngle[i] ) >> 10 ) );
					ScreenRenderer.objectData[tileIndex + 2] = (short) ( ScreenRenderer.objectData[tileIndex + 2] + ( ( speed >> 10 ) * ResourceUtil.sinDegrees( debrisAngle[i] ) >> 10 ) );
				}
			}
		}

		// recover() has already moved the camera of a crashed car this frame.
		if ( !isGhost && !recovering )
		{
			updateCamera();
		}
	}

	/**
	 * Puts the car on the last track segment it was on.
	 */
	private void resetToCheckpoint()
	{
		short segmentType = ScreenRenderer.pathData[hitSegment];
		// Places the car at the middle of its last segment: the origin plus half of shadowData and
		// extraData for the segment type, converted to fixed point.
		posX = ScreenRenderer.pathData[( hitSegment + ScreenRenderer.xIndexOffset )] + ( ScreenRenderer.shadowData[segmentType] / 2 ) << 10;
		posY = ( ScreenRenderer.extraData[segmentType] / 2 ) + ScreenRenderer.pathData[( hitSegment + ScreenRenderer.yIndexOffset )] << 10;
		heading = hitHeading;

		if ( ( turnState == 1 ) || ( flipRequested ) )
		{
			// ONE_PIXEL is 1024, so this moves the car +90 pixels in x and -80 in y. State 2
			// below uses -90 in x instead.
			posX += 90 * ONE_PIXEL;
			posY -= 80 * ONE_PIXEL;
			turnState = 0;
			flipRequested = false;
		}
		else if ( turnState == 2 )
		{
			posX -= 90 * ONE_PIXEL;
			posY -= 80 * ONE_PIXEL;
			turnState = 0;
			flipRequested = false;
		}
	}
	
	/**
	 * Raises the throttle level by one.
	 */
	public final void accelerate()
	{
		if ( firstFrame )
		{
			firstFrame = false;
			if ( !isGhost )
				SoundPlayer.playWav( 0, 1 );
		}
		// Throttle stops at maxThrottle - 1: 5 in mode 1, 2 in mode 0. Neither accelerate nor
		// decelerate reaches -1.
		if ( throttle < maxThrottle - 1 )
		{
			throttle++;
		}
	}

	/**
	 * Lowers the throttle level by one.
	 */
	public final void decelerate()
	{
		if ( throttle > 0 )
		{
			throttle--;
		}
	}

	/**
	 * Set the current car mode.
	 *
	 * @param mode
	 */
	public final void setMode( int mode )
	{
		this.mode = mode;

		if ( mode == 0 )
		{
			maxThrottle = 3;
		}
		else
		{
			maxThrottle = 6;
		}
	}

	/**
	 * Starts turning the car right.
	 */
	public final void startTurningRight()
	{
		// Resetting the blend weights makes the car slide along its current velocity and regain
		// its heading over later updates. On course type 2 and in worldType 3 it starts as a pure slide.
		if ( courseType == 2 || GameState.worldType == 3 )
		{
			maxSpeed = 0;
			thrust = 1024;
		}
		else if ( GameState.worldType != 2 && GameState.worldType != 1 )
		{
			maxSpeed = 112;
			thrust = 812;
		}
		else
		{
			maxSpeed = 112;
			thrust = 812;
		}

		turningRight = true;
	}

	/**
	 * Starts turning the car left.
	 */
	public final void startTurningLeft()
	{
		if ( courseType == 2 )
		{
			maxSpeed = 0;
			thrust = 1024;
		}
		else if ( GameState.worldType == 3 )
		{
			maxSpeed = 0;
			thrust = 1024;
		}
		else if ( GameState.worldType != 2 && GameState.worldType != 1 )
		{
			maxSpeed = 112;
			thrust = 812;
		}
		else
		{
			maxSpeed = 112;
			thrust = 812;
		}

		turningLeft = true;
	}

	/**
	 * Runs when the user stops turning the car.
	 */
	public final void stopTurning()
	{
		turningLeft = false;
		turningRight = false;
	}

	/**
	 * Next slot of the circular effect event buffer.
	 */
	private int	eventIndex;

	/**
	 * Adds an effect event to the circular event buffer.
	 * 
	 * @param type
	 * @param x
	 * @param y
	 * @param time
	 */
	private void recordEvent( int type, int x, int y, long time )
	{
		// The event arrays exist only for the player's car, so this return keeps ghost
		// callers away from them.
		if ( isGhost )
			return;

		// Ring of 15 entries; x and y take a pair of slots in eventData, and the oldest entry is
		// overwritten.
		eventType[eventIndex] = type;
		eventData[eventIndex * 2] = x;
		eventData[eventIndex * 2 + 1] = y;
		eventTime[eventIndex] = time;

		eventIndex++;

		if ( eventIndex >= 15 )
		{
			eventIndex = 0;
		}
	}

	/**
	 * Renders the car on the canvas in the correct frame.
	 *
	 * @param g
	 */
	public final void render( Graphics g )
	{
		if ( isGhost )
		{
			drawGhost( g );
		}
		else
		{
			renderFrame( g );
		}
	}

	/**
	 * Renders the player's car, its trails and effects.
	 * 
	 * @param g
	 */
	private void renderFrame( Graphics g )
	{
		screenX = ( posX >> 10 ) - ScreenRenderer.cameraX - ScreenRenderer.tileSize;
		screenY = ( posY >> 10 ) - ScreenRenderer.cameraY - ScreenRenderer.tileSize;

		g.setClip( 0, 0, 240, 320 );

		drawTrails( g );

		// blinkTimer cycles 0 to 9, so a crashed car is drawn on 4 of every 10 frames.
		if ( !crashed || ( crashed && blinkTimer > 5 ) )
		{
			ScreenRenderer.sprites[3].playSequence( g, heading / 15, GameState.now, screenX, screenY, true, 0 );
		}

		drawCollisionEffects( g );

		int frame;

		if ( GameState.state == 10 && GameState.phase == 0 )
		{
			frame = 80;
		}
		else if ( GameState.state == 10 && GameState.phase == 1 )
		{
			if ( ( GameState.phaseStart + 800 ) < GameState.now )
			{
				ScreenRenderer.sprites[0].playSequence( g, 82, GameState.phaseStart + 800 - GameState.now, screenX, screenY, false, 0 );
				frame = 81;
			}
			else
			{
				frame = 81;
			}
		}
		else if ( phase == 3 )
		{
			frame = 76;
		}
		else if ( turnState > 0 )
		{
			if ( heading > 40 && heading < 120 )
			{
				frame = 2;
			}
			else if ( heading >= 40 && heading <= 300 )
			{
				frame = 0;
			}
			else
			{
				frame = 83;
			}
		}
		else if ( turningLeft )
		{
			if ( !crashed || ( crashed && blinkTimer > 5 ) )
			{
				// Three banks of 24 frames, one per 15 degrees: 4 to 27 driving straight, 28 to 51
				// turning left and 52 to 75 turning right. 76 and up are special frames.
				frame = 28 + ( heading / 15 );
			}
			else
			{
				frame = -1;
			}
		}
		else if ( turningRight )
		{
			if ( !crashed || ( crashed && blinkTimer > 5 ) )
			{
				frame = 52 + ( heading / 15 );
			}
			else
			{
				frame = -1;
			}
		}
		else
		{
			if ( !crashed || ( crashed && blinkTimer > 5 ) )
			{
				frame = 4 + ( heading / 15 );
			}
			else
			{
				frame = -1;
			}
		}

		if ( ( frame == 2 ) || ( frame == 83 ) )
		{
			// These animations run from the moment their state began instead of looping on the
			// global clock.
			ScreenRenderer.sprites[0].playSequence( g, frame, GameState.now - stateStartTime, screenX, screenY, false, 0 );
		}
		else if ( ( frame == 81 ) )
		{
			ScreenRenderer.sprites[0].playSequence( g, frame, GameState.now - GameState.phaseStart, screenX, screenY, false, 0 );
		}
		else if ( frame != -1 )
		{
			ScreenRenderer.sprites[0].playSequence( g, frame, GameState.now, screenX, screenY, true, 0 );
		}

		for ( int i = 0; i < 15; i++ )
		{
			if ( ( eventTime[i] != -1 ) && ( eventType[i] == 3 ) )
			{
				// Effects show for 450 time units. The event type doubles as the sequence number.
				// Type 3 is drawn here after the car, and type 9 in drawCollisionEffects.
				if ( GameState.now <= eventTime[i] + 450 )
				{
					ScreenRenderer.sprites[9].playSequence( g, eventType[i], GameState.now - eventTime[i], eventData[i * 2] - ( ScreenRenderer.cameraX + ScreenRenderer.tileSize ),
							eventData[i * 2 + 1] - ( ScreenRenderer.cameraY + ScreenRenderer.tileSize ), false, 0 );
				}
			}
		}

		if ( effectActive )
		{
			// The skid effect lasts 650 time units and clears itself here.
			if ( GameState.now < skidStartTime + 650 )
			{
				if ( heading <= 270 && heading >= 90 )
				{
					ScreenRenderer.sprites[9].playSequence( g, 7, GameState.now - skidStartTime, screenX, screenY, false, 0 );
				}
				else
				{
					ScreenRenderer.sprites[9].playSequence( g, 6, GameState.now - skidStartTime, screenX, screenY, false, 0 );
				}
			}
			else
			{
				effectActive = false;
			}
		}

		blinkTimer = ( blinkTimer + 1 ) % 10;

		if ( cooldown > 0 )
		{
			if ( GameState.difficulty == 0 )
			{
				// trackOffset has already advanced, so the checkpoint just passed is at
				// (trackOffset - 4) / 4.
				checkpointBonus = GameState.costTableA[GameState.slot][( trackOffset - 4 ) / 4];
			}
			else
			{
				checkpointBonus = GameState.costTableB[GameState.slot][( trackOffset - 4 ) / 4];
			}
		}

		if ( flashTimer > 0 )
		{
			flashTimer--;
		}

		if ( GameState.debugMode )
		{
			ScreenRenderer.drawSignLines( g );

			g.setColor( 255 );
			g.drawLine( backLeftX - ScreenRenderer.cameraX - ScreenRenderer.tileSize, backLeftY - ScreenRenderer.cameraY - ScreenRenderer.tileSize,
					backRightX - ScreenRenderer.cameraX - ScreenRenderer.tileSize, backRightY - ScreenRenderer.cameraY - ScreenRenderer.tileSize );

			g.setColor( 255 );
			g.drawLine( backRightX - ScreenRenderer.cameraX - ScreenRenderer.tileSize, backRightY - ScreenRenderer.cameraY - ScreenRenderer.tileSize,
					frontRightX - ScreenRenderer.cameraX - ScreenRenderer.tileSize, frontRightY - ScreenRenderer.cameraY - ScreenRenderer.tileSize );

			g.setColor( 255 );
			g.drawLine( frontRightX - ScreenRenderer.cameraX - ScreenRenderer.tileSize, frontRightY - ScreenRenderer.cameraY - ScreenRenderer.tileSize,
					frontLeftX - ScreenRenderer.cameraX - ScreenRenderer.tileSize, frontLeftY - ScreenRenderer.cameraY - ScreenRenderer.tileSize );

			g.setColor( 255 );
			g.drawLine( backLeftX - ScreenRenderer.cameraX - ScreenRenderer.tileSize, backLeftY - ScreenRenderer.cameraY - ScreenRenderer.tileSize,
					frontLeftX - ScreenRenderer.cameraX - ScreenRenderer.tileSize, frontLeftY - ScreenRenderer.cameraY - ScreenRenderer.tileSize );
		}

		if ( GameState.debugMode )
		{
			for ( int i = ScreenRenderer.visibleHi; i > ScreenRenderer.visibleLo; i -= ScreenRenderer.stride )
			{
				short objectX = ScreenRenderer.objectData[ScreenRenderer.xIndexOffset + i];
				short objectY = ScreenRenderer.objectData[ScreenRenderer.yIndexOffset + i];

				if ( ScreenRenderer.objectData[i] != -1 )
				{
					int objectWidth = ScreenRenderer.getObjectWidth( ScreenRenderer.objectData[i] );
					int objectHeight = ScreenRenderer.getTileExtent( ScreenRenderer.objectData[i] );

					g.fillRect( objectX - ScreenRenderer.cameraX - ScreenRenderer.tileSize, objectY - ScreenRenderer.cameraY - ScreenRenderer.tileSize, objectWidth, objectHeight );
				}
			}
		}
	}

	/**
	 * Draws the hit effects of the car.
	 * 
	 * @param g
	 */
	private void drawCollisionEffects( Graphics g )
	{
		g.setColor( 255 );

		for ( int i = 0; i < 15; i++ )
		{
			if ( ( eventTime[i] != -1 ) && ( eventType[i] == 9 ) )
			{
				if ( GameState.now <= eventTime[i] + 450 )
				{
					ScreenRenderer.sprites[9].playSequence( g, eventType[i], GameState.now - eventTime[i], eventData[i * 2] - ( ScreenRenderer.cameraX + ScreenRenderer.tileSize ),
							eventData[i * 2 + 1] - ( ScreenRenderer.cameraY + ScreenRenderer.tileSize ), false, 0 );
				}
			}
		}
	}

	/**
	 * Renders the ghost car.
	 * 
	 * @param g
	 */
	private void drawGhost( Graphics g )
	{
		screenX = ( posX >> 10 ) - ScreenRenderer.cameraX - ScreenRenderer.tileSize;
		screenY = ( posY >> 10 ) - ScreenRenderer.cameraY - ScreenRenderer.tileSize;

		g.setClip( 0, 0, 240, 320 );

		int frame;

		if ( ( GameState.state == 10 ) && ( GameState.phase == 0 ) && !isGhost )
		{
			frame = 80;
		}
		else if ( ( GameState.state == 10 ) && ( GameState.phase == 1 ) && !isGhost )
		{
			if ( ( GameState.phaseStart + 800 ) < GameState.now )
			{
				ScreenRenderer.sprites[0].playSequence( g, 82, GameState.phaseStart + 800 - GameState.now, screenX, screenY, false, 0 );
				frame = 81;
			}
			else
			{
				frame = 81;
			}
		}
		else if ( phase == 3 )
		{
			frame = 76;
		}
		else if ( turnState > 0 )
		{
			if ( heading > 50 && heading < 100 )
			{
				frame = 2;
			}
			else if ( heading >= 50 && heading <= 320 )
			{
				frame = 0;
			}
			else
			{
				frame = 83;
			}
		}
		else if ( turningLeft )
		{
			if ( !crashed || ( crashed && blinkTimer > 5 ) )
			{
				frame = 28 + ( heading / 15 );
			}
			else
			{
				frame = -1;
			}
		}
		else if ( turningRight )
		{
			if ( !crashed || ( crashed && blinkTimer > 5 ) )
			{
				frame = 52 + ( heading / 15 );
			}
			else
			{
				frame = -1;
			}
		}
		else
		{
			if ( !crashed || ( crashed && blinkTimer > 5 ) )
			{
				frame = 4 + ( heading / 15 );
			}
			else
			{
				frame = -1;
			}
		}

		if ( ( frame == 2 ) || ( frame == 83 ) )
		{
			ScreenRenderer.sprites[6].playSequence( g, frame, GameState.now - stateStartTime, screenX, screenY, false, 0 );
		}
		else if ( frame != -1 )
		{
			ScreenRenderer.sprites[6].playSequence( g, frame, GameState.now, screenX, screenY, true, 0 );
		}

		blinkTimer = ( blinkTimer + 1 ) % 10;
	}

	/**
	 * Draws the car's skid trails on the screen.
	 * 
	 * @param g
	 */
	private void drawTrails( Graphics g )
	{
		if ( lastLeftIndex == -1 )
		{
			if ( leftIndex != prevLeftIndex )
			{
				drawSkidLines( g, resolveIndex( prevLeftIndex, leftEdges ), resolveIndex( leftIndex - 4, leftEdges ) );
			}
		}
		else
		{
			if ( lastLeftIndex != prevLeftIndex )
			{
				drawSkidLines( g, resolveIndex( prevLeftIndex, leftEdges ), resolveIndex( lastLeftIndex - 4, leftEdges ) );
			}

			if ( leftIndex != lastLeftIndex )
			{
				drawSkidLines( g, resolveIndex( lastLeftIndex, leftEdges ), resolveIndex( leftIndex - 4, leftEdges ) );
			}
		}

		if ( lastRightIndex == -1 )
		{
			if ( rightIndex != prevRightIndex )
			{
				drawSkidLines( g, resolveIndex( prevRightIndex, rightEdges ), resolveIndex( rightIndex - 4, leftEdges ) );
			}
			return;
		}

		if ( lastRightIndex != prevRightIndex )
		{
			drawSkidLines( g, resolveIndex( prevRightIndex, rightEdges ), resolveIndex( lastRightIndex - 4, leftEdges ) );
		}

		if ( rightIndex != lastRightIndex )
		{
			drawSkidLines( g, resolveIndex( lastRightIndex, rightEdges ), resolveIndex( rightIndex - 4, leftEdges ) );
		}
	}


}
