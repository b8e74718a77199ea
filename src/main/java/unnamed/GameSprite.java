package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameSprite
	extends Edge
{
	public final  Point2 position      = new Point2();
	private       Point2 nextPosition  = new Point2();
	
	/**
	 * The product MathUtil.ONE * 950 is formed before dividing by 1000, so it must fit in an
	 * int.
	 */
	private static int maxSpeed = MathUtil.ONE * 950/1000;
	
	public  final   Point2 velocity = new Point2();
	
	private int mass,    maxVelocity,      radiusSq, damping;
	public  int radius;
	private boolean bouncy;
	private int bounceDivisor = 2;
	
	public int refOffset;
	
	public GameSprite(
		int     x,
		int     y,
		Image   image,
		int     width,
		int     height,
		int     distance,
		int     mass,
		int     radius,
		int     maxVelocity,
		int     damping,
		boolean bouncy
	) {
		super( x, y, x, y );
		
		new Point2();
		this.mass = mass;
		this.radius = radius;
		radiusSq = MathUtil.mul( radius, radius );
		// The radius in screen pixels. It is used as both reference-pixel coordinates so the
		// sprite is placed by its centre.
		refOffset = MathUtil.toInt(MathUtil.mul( radius, GameScreen.unitScale ));
		this.maxVelocity = maxVelocity;
		this.damping = damping;
		this.bouncy = bouncy;
		
		// Set up the sprites
		if ( image != null ) {
			sprite = new Sprite( image, width, height );
			sprite.defineReferencePixel( refOffset, refOffset );
		}
		
		updateSprite();
	}
	
	public final void makeInelastic( final int divisor ) {
		bounceDivisor = divisor;
	}
	
	
	public final void setMass( final int mass ) {
		this.mass = mass;
	}
	
	
	public final void setMaxVelocity( int velocity ) {
		maxVelocity = velocity;
	}
	
	
	/**
	 * Resolves a collision with the given sprite.
	 * 
	 * @param obstacle
	 * @return True if a collision was detected, and resolved, and false otherwise
	 */
	public final boolean resolveCollision( GameSprite obstacle ) {
		Point2 Temp = new Point2();
		Point2 distance = new Point2( obstacle.end );
		distance.subtract( end );
		
		int inRange = distance.lengthSquared();
		
		if ( MathUtil.mul( (radius + obstacle.radius), (radius + obstacle.radius) ) < inRange ) {
			return false;
		} else {
			inRange = MathUtil.sqrt( inRange );
			
			Point2 unitNormal = new Point2( distance );
			unitNormal.scaleUp( inRange );
			
			int penetrationDepth = (radius + obstacle.radius) - inRange;
			
			//	Determine if the objects have valid mass
			int  mA,    mB;
			
			// A non-positive mass becomes 0 for this collision.
			mA = mass > 0 ? MathUtil.div( MathUtil.ONE, mass ) : 0;
			mB = obstacle.mass > 0 ? MathUtil.div( MathUtil.ONE, obstacle.mass ) : 0;
			
			//	Compute the correctional displacement for collision
			Point2 Shift; 
			
			Shift          = new Point2( unitNormal );
			// The overlap is shared out: this sprite moves back against the normal and the
			// obstacle moves along it.
			Shift.scaleDown( MathUtil.div( penetrationDepth, (mA + mB) ) );
			
			Temp.set( Shift );
			Temp.scaleDown(mA);
			end.subtract( Temp );
			
			Temp.set( Shift );
			Temp.scaleDown( mB );
			obstacle.end.add( Temp );
			
			Point2 relativeVelocity;
			
			relativeVelocity           = new Point2( obstacle.delta );
			relativeVelocity.subtract(delta);
			
			Temp.set( relativeVelocity );
			int normalLength = Temp.dot(unitNormal);
			
			// A positive dot product means the obstacle is already moving away along the normal.
			// Only the position correction is applied and velocities are left as they are.
			if ( normalLength > 0 ) {
				return true;
			} 
			
			int SeparationMomentum = MathUtil.div(
				MathUtil.mul( - (MathUtil.ONE + maxSpeed), normalLength ), 
				(mA + mB)
			);
			
			Point2 Vshift;
			Vshift       = new Point2( unitNormal );
			Vshift.scaleDown( SeparationMomentum );
			
			Temp.set( Vshift );
			Temp.scaleDown( mA );
			delta.subtract( Temp );
			
			Temp.set( Vshift );
			Temp.scaleDown( mB );
			obstacle.delta.add( Temp );
			
			// Both velocities are clamped after the impulse so neither exceeds maxVelocity.
			clampVelocity( delta );
			obstacle.clampVelocity( obstacle.delta );
		}
		return true;
	}
	
	
	
	/**
	 * Tests whether the motion of this sprite from its start to its end
	 * position crosses the segment between the positions of two sprites.
	 * @param g0 the sprite at the first end of the segment.
	 * @param g1 the sprite at the second end of the segment.
	 * @return true if the motion of the sprite crosses the segment
	 *         defined by the two segment endpoints.
	 */
	public final boolean collides( GameSprite g0, GameSprite g1 ) {
		// Because the tests use <= 0, a zero product (an endpoint touching or colinear with the
		// other segment) counts as crossing.
		int x0 = start.x;
		int y0 = start.y;
		int x1 = end.x;
		int y1 = end.y;
		
		int sx0 = g0.end.x;
		int sy0 = g0.end.y;
		int sx1 = g1.end.x;
		int sy1 = g1.end.y;
		
		// The dividing line formed by the orientation function gives points
		// on either side that are consistent, ie. negative on one side and
		// positive on the other.  Since we are looking for cases where the
		// endpoints of the interval of motion lie on either side of the line,
		// we have to check if the endpoint orientations are opposite signs
		return ((orientation( x0, y0, x1, y1, sx0, sy0 ) 
		         * orientation( x0, y0, x1, y1, sx1, sy1 ) 
		         <= 0) &&
		        (orientation( sx0, sy0, sx1, sy1, x0, y0 )
		         * orientation( sx0, sy0, sx1, sy1, x1, y1 ) 
		         <= 0));
	}
	
	
	/**
	 * Traverses the triangle of the line segment, and returns a consistent
	 * value on either side.
	 * @param Ax initial point x
	 * @param Ay initial point y
	 * @param Bx terminal point x
	 * @param By terminal point y
	 * @param Cx off-line point x
	 * @param Cy off-line point y
	 * @return negative for one side, positive for the other.
	 */
	private static int orientation( 
		int Ax,
		int Ay,
		int Bx,
		int By,
		int Cx,
		int Cy
	) {
		int ret;
		// Cross product of C−A and B−A; its sign tells which side of line AB point C lies on.
		ret = MathUtil.mul(Cx - Ax,By - Ay) - MathUtil.mul(Cy - Ay,Bx - Ax);
		if (ret == 0) {
			// Colinear points, so check if C is on AB.
			ret = MathUtil.mul(Cx - Ax,Bx - Ax) + MathUtil.mul(Cy - Ay,By - Ay);
			if ((ret > 0) &&
				((ret = ((MathUtil.mul(Cx - Ax - Bx + Ax,Bx - Ax)) + 
						 (MathUtil.mul(Cy - Ay - By + Ay,By - Ay)))) < 0)) {
				return 0;
			}
		}
		
		if (ret < 0) {
			return -1;
		} else if (ret > 0) {
			return 1;
		} else {
			return 0;
		}
	}
	
	
	public final void update(
		int time_delta
	) {
		int expDamping    = 30;
		int verlet_fields = 30;
		int velocity_limit;
		
		// Holds the next delta: the current delta plus velocity times verlet_fields (30).
		nextPosition.x = delta.x + velocity.x  * verlet_fields;
		nextPosition.y = delta.y + velocity.y  * verlet_fields;
		
		// Damping
		velocity_limit = damping * expDamping;
		if (nextPosition.x >= velocity_limit) {
			nextPosition.x -= velocity_limit;
		} else if (nextPosition.x <= -velocity_limit) {
			nextPosition.x += velocity_limit;
		} else {
			nextPosition.x = 0;
		}
		if (nextPosition.y >= velocity_limit) {
			nextPosition.y -= velocity_limit;
		} else if (nextPosition.y <= -velocity_limit) {
			nextPosition.y += velocity_limit;
		} else {
			nextPosition.y = 0;
		}
		
		clampVelocity( nextPosition );
		
		int shiftX, shiftY;
		
		// The position advances by the average of old and new delta times 30. Old 10 and new 20
		// give 15*30 = 450; the integer division truncates toward zero.
		shiftX = (delta.x + nextPosition.x) / 2;
		shiftY = (delta.y + nextPosition.y) / 2;
		
		shiftX *= verlet_fields;
		shiftY *= verlet_fields;
		
		end.x += shiftX;
		end.y += shiftY;
		
		delta.x = nextPosition.x;
		delta.y = nextPosition.y;
	}
	
	
	public final boolean isInside(
		int px,
		int py
	) {
		int dX, dY;
		dX = end.x - px;
		dY = end.y - py;
		// Squared distances are compared to avoid a square root. The test is strict, so a point
		// exactly on the rim is outside.
		if ((MathUtil.mul( dX, dX ) + MathUtil.mul( dY, dY )) < radiusSq) {
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * Make the sprite bounce off the boundaries.
	 * 
	 * @param x0
	 * @param y0
	 * @param x1
	 * @param y1
	 * @return true if the sprite hit the boundary.
	 */
	public final boolean bounceOffBounds(
		final int x0,
		final int y0,
		final int x1,
		final int y1
	) {
		boolean flag = false;
		if( (end.x - radius) < x0 ) {
			end.x = radius + x0;
			// The sprite is pushed back inside, and the velocity is reversed and divided by
			// bounceDivisor or zeroed if not bouncy. With divisor 2, -40 becomes 20. Only one wall
			// per axis is handled per call.
			delta.x = bouncy ? -(int)(delta.x/bounceDivisor) : 0;
			flag = true;
		} else if( ( end.x  + radius ) > x1 ) {
			end.x = x1 - radius;
			delta.x = bouncy ? -(int)(delta.x/bounceDivisor) : 0;
			flag = true;
		}
		
		if( (end.y - radius) < y0 ) {
			end.y = radius + y0;
			delta.y = bouncy ? -(int)(delta.y/bounceDivisor) : 0;
			flag = true;
		} else if( ( end.y  + radius ) > y1 ) {
			end.y = y1 - radius;
			delta.y = bouncy ? -(int)(delta.y/bounceDivisor) : 0;
			flag = true;
		}
		
		return flag;
	}
	
	
	/**
	 * Determines if the given point and radius is within a certain range of this
	 * sprite, useful for CD
	 */
	public final boolean withinRange(
		final int rx,
		final int ry,
		final int r
	) {
		int dX, dY;
		dX = rx - end.x;
		dY = ry - end.y;
		
		if ((MathUtil.mul( dX, dX ) + MathUtil.mul( dY, dY )) > (r - radiusSq) ) {
			return false;
		} else {
			return true;
		}
	}
	
	
	public final int getX()    { return end.x; }
	public final int getY()    { return end.y; }
	public final int getPosX() { return position.x; }
	public final int getPosY() { return position.y; }
	
	public Sprite sprite;
	
	
	/**
	 * This should be overridden to use an animation map if needed, but in
	 * general should determine the matrix offset and then call the 
	 * setRefPixelPosition method on the sprite.
	 */
	public void updateSprite() {
		// end is scaled into screen units and then converted by toScreen before moving the
		// reference pixel.
		position.setToScaled( end, GameScreen.unitScale );
		
		position.x = MathUtil.toInt( position.x );
		position.y = MathUtil.toInt( position.y );
		
		// A sprite made without an image has no Sprite to place.
		if ( sprite != null ) {
			sprite.setRefPixelPosition( position.x, position.y );
		}
	}
	
	
	/**
	 * paint method.
	 */
	protected void paint( Graphics g ) {
		if ( sprite != null ) {
			sprite.paint( g );
		}
	}
	
	
	/**
	 * Clamps the components to the maximum velocity.
	 * @param vel the vector to clamp.
	 */
	private void clampVelocity(
		Point2 vel
	) {
		// Each axis is clamped on its own, so diagonal speed can reach about 1.41 times
		// maxVelocity.
		if (vel.x < -maxVelocity) vel.x = -maxVelocity;
		else if (vel.x > maxVelocity) vel.x = maxVelocity;
		
		if (vel.y < -maxVelocity) vel.y =  -maxVelocity;
		else if (vel.y > maxVelocity) vel.y = maxVelocity;
	}
	   
	public final void mirror( int x, int y ) {
		end.reflect( x,y );
	}
	   
	/**
	 * Write the current position to the given buffer
	 * @param buffer
	 * @param index
	 * @return
	 */
	public final int writeState( byte[] buffer, int index ) {
		return end.write( buffer, index );
	}
	
	
	/**
	 * Read the state from a given data buffer at position index.
	 * @param buffer
	 * @param index
	 * @return the number of bytes read
	 */
	public final int readState( byte[] buffer, int index ) {
		return end.read( buffer, index );
	}
}
