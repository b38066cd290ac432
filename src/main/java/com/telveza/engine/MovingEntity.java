package com.telveza.engine;

import com.telveza.texture.Texture;
import com.telveza.utils.math.Matrix44f;
import com.telveza.utils.math.OrientedPoint3D;
import com.telveza.utils.math.Vec3f;

import javax.microedition.khronos.opengles.GL11;

/**
 * A ball rolling on the track: the player's or an opponent driven by the AI. It stands on a
 * TrackPosition of its portion and goes speed x dt along mDisplacementDirection, which keeps its
 * angle to the track's tangent: with no steering the ball follows the curve.
 */
public class MovingEntity
{
	public static final float ENTITY_RADIUS = 1.0f;		// the Sphere is of radius 1
	public static final float TIME_TO_FALL = 1.6f;		// longer than the 0.7 s fade Game plays
	private static final float GRAVITY = 30.0f;
	private static final float ACCELERATION = 30.0f;	// speed units a second, to speed up
	private static final float DECELERATION = 60.0f;	// and to slow down
	private static final float MAX_BOUNCE_ANGLE = 0.6f;	// turn from the track's way after a bounce
	private static final float MIN_BOUNCE_SIDE_SPEED = 0.3f;

	public MovingEntity 	nextMovingEntity = null;
	public Texture			mEntityTexture = null;
	public boolean			mIsIA = false;
	public float			mIAInitialSpeedToReach = 0;
	public float			mIACurrentSpeedToReach = 0;
	public float			mEntitySpeed = 0;
	public float			mEntitySpeedToReach = 0;
	public float			mTotalDistanceTravelledOnTheTrack = 0;	// portions passed plus the coeff in the current one
	public int				mAction = 0;							// 0 on the track, 1 falling
	public float			mTimeToFall = 0;
	public Vec3f			mDisplacementDirection = new Vec3f();	// unit
	public OrientedPoint3D	mOrientedPosition = new OrientedPoint3D();
	public TrackPosition	mTrackPosition = new TrackPosition();

	private Game			game;
	private TrackPortion	mTrackPortion;
	private int				mCountTrackPortionPassed = 0;	// negative when gone back past the start
	private boolean			mTouchingCylinder = false;
	private float			mDirectionAngle = 0;			// from the tangent, positive to the right
	private float			mRollAngle = 0;
	private float			mLaneCoeff;						// part of the half width, positive to the left
	private TrackPortion	mStartTrackPortion;
	private float			mStartCoeff;
	private TrackPortion	mFallTrackPortion;				// where the ball left the track
	private float			mFallCoeff;
	private Vec3f			mFallVelocity = new Vec3f();
	private TrackPosition	mTmpPosition = new TrackPosition();
	private Vec3f			mTmpVector = new Vec3f();
	private Vec3f			mTmpVector2 = new Vec3f();
	private Matrix44f		mTmpMatrix = new Matrix44f();

	public MovingEntity(MainMenu aMainMenu, Game aGame, boolean isPlayer, TrackPortion aTrackPortion, float startCoeff)
	{
		game = aGame;
		mStartTrackPortion = aTrackPortion;
		mStartCoeff = startCoeff;
		// The player starts in the middle, an opponent in a lane of its own
		mLaneCoeff = isPlayer ? 0 : ((float)Math.random() * 2.0f - 1.0f) * 0.5f;
		ResetEntity();
	}

	public void SetIA(boolean isIA, float speed)
	{
		mIsIA = isIA;
		mIAInitialSpeedToReach = speed;
		mIACurrentSpeedToReach = speed;
		mEntitySpeedToReach = speed;
	}

	// Back at its start, still, on the track
	public void ResetEntity()
	{
		mTrackPortion = mStartTrackPortion;
		mCountTrackPortionPassed = 0;
		mRollAngle = 0;
		PutOnTrack(mStartCoeff);
		mEntitySpeedToReach = mIAInitialSpeedToReach;
		mIACurrentSpeedToReach = mIAInitialSpeedToReach;
	}

	// Back on the track where it left it, in its lane, still
	public void RepositionEntityOnTrackBeforeFalling()
	{
		mTrackPortion = mFallTrackPortion;
		PutOnTrack(mFallCoeff);
	}

	private void PutOnTrack(float coeff)
	{
		mTrackPosition.SetPositionOnTrack(mTrackPortion, coeff, 0);
		mTrackPosition.SetTransversalCoeff(mLaneCoeff * mTrackPosition.m_trackTransversalLength);
		mDirectionAngle = 0;
		mEntitySpeed = 0;
		mAction = 0;
		mTimeToFall = 0;
		SetDisplacementDirection();
		UpdateEntityPosition();
		Roll(0);
	}

	// Turns the direction from the track's way, positive to the right
	public void RotateSphereDisplacementDirectionOnTrack(float angle)
	{
		mDirectionAngle += angle;
		if( mDirectionAngle > Math.PI )
		{
			mDirectionAngle -= 2.0f * (float)Math.PI;
		}
		else if( mDirectionAngle < -Math.PI )
		{
			mDirectionAngle += 2.0f * (float)Math.PI;
		}
		SetDisplacementDirection();
	}

	private void SetDisplacementDirection()
	{
		float cos = (float)Math.cos(mDirectionAngle);
		float sin = (float)Math.sin(mDirectionAngle);
		mDisplacementDirection.setScaledVector(cos, mTrackPosition.m_curveTang);
		mDisplacementDirection.addScaledVector(-sin, mTrackPosition.m_curveTransversal);
	}

	// The speed, the AI's steering, and the return of a fallen AI ball
	public void Update(float dt)
	{
		if( mAction == 1 )
		{
			// Game counts the player's fall down and puts it back
			if( mIsIA )
			{
				mTimeToFall -= dt;
				if( mTimeToFall <= 0 )
				{
					RepositionEntityOnTrackBeforeFalling();
				}
			}
			return;
		}

		float speedToReach = mEntitySpeedToReach;
		if( mIsIA )
		{
			speedToReach = UpdateIA(dt);
		}
		if( mEntitySpeed < speedToReach )
		{
			mEntitySpeed = Math.min(speedToReach, mEntitySpeed + ACCELERATION * dt);
		}
		else
		{
			mEntitySpeed = Math.max(speedToReach, mEntitySpeed - DECELERATION * dt);
		}
	}

	// The AI keeps to its lane, goes round the cylinders ahead and eases off before sharp bends
	private float UpdateIA(float dt)
	{
		float halfWidth = mTrackPosition.m_trackTransversalLength;
		float limit = halfWidth - ENTITY_RADIUS - 0.5f;
		float target = mLaneCoeff * halfWidth;
		float lookAhead = 12.0f + mEntitySpeed * 0.8f;
		float distance = 0;
		float bend = 0;
		TrackQuadArea quad = mTrackPortion.GetQuadAreaForCurveCoeff(mTrackPosition.m_curveCoeff);
		boolean currentQuad = true;
		while( distance < lookAhead )
		{
			int countCylinder = quad.mListTrackCylinder.size();
			for( int n = 0; n < countCylinder; n++ )
			{
				TrackCylinder aCylinder = quad.mListTrackCylinder.get(n);
				if( currentQuad && aCylinder.mTrackPosition.m_curveCoeff < mTrackPosition.m_curveCoeff )
				{
					continue;	// behind
				}
				float cylinderTransversal = aCylinder.mTrackPosition.m_transversalPositionFactor;
				float gap = aCylinder.mCylinderRadius + ENTITY_RADIUS + 1.2f;
				if( Math.abs(target - cylinderTransversal) < gap )
				{
					// Pass on the side it is on, unless the track ends there
					float left = cylinderTransversal + gap;
					float right = cylinderTransversal - gap;
					if( left > limit )
					{
						target = right;
					}
					else if( right < -limit )
					{
						target = left;
					}
					else
					{
						target = (target > cylinderTransversal) ? left : right;
					}
				}
			}
			bend += quad.m_angleToNextQuadArea;
			distance += quad.m_quadCurvePositionDistance;
			quad = NextQuadArea(quad);
			currentQuad = false;
		}

		// The angle that gives the sideways speed bringing the ball to its target
		float lateral = (target - mTrackPosition.m_transversalPositionFactor) * 1.5f;
		float maxLateral = mEntitySpeed * 0.4f;
		lateral = Math.max(-maxLateral, Math.min(maxLateral, lateral));
		float wantedAngle = mEntitySpeed > 0.1f ? -(float)Math.asin(lateral / mEntitySpeed) : 0;
		RotateSphereDisplacementDirectionOnTrack((wantedAngle - mDirectionAngle) * Math.min(1.0f, 8.0f * dt));

		return mIACurrentSpeedToReach * (1.0f - Math.min(0.2f, bend * 0.25f));
	}

	// The quad after this one, across the portal where the portions do not meet
	private static TrackQuadArea NextQuadArea(TrackQuadArea aQuad)
	{
		if( aQuad.m_nextQuadArea != null )
		{
			return aQuad.m_nextQuadArea;
		}
		return aQuad.trackPortion.mNextTrackPortion.m_quadList[0];
	}

	// Moves the ball: along the track, off its edge, against the cylinders
	public void MoveEntity(float dt)
	{
		float length = mEntitySpeed * dt;
		if( mAction == 1 )
		{
			// Falling: it flies on, pulled down
			mFallVelocity.Y -= GRAVITY * dt;
			mOrientedPosition.mPosition.addScaledVector(dt, mFallVelocity);
			Roll(length);
			return;
		}

		// Steps short enough for the track's frame to be followed in the curves
		int countStep = 1 + (int)(length * 0.5f);
		float stepLength = length / countStep;
		for( int n = 0; n < countStep; n++ )
		{
			SetDisplacementDirection();
			MoveOnTrack(mDisplacementDirection.X * stepLength, mDisplacementDirection.Y * stepLength, mDisplacementDirection.Z * stepLength);
		}
		SetDisplacementDirection();

		if( Math.abs(mTrackPosition.m_transversalPositionFactor) > mTrackPosition.m_trackTransversalLength )
		{
			// Past the edge: it leaves the track
			UpdateEntityPosition();
			mAction = 1;
			mTimeToFall = TIME_TO_FALL;
			mFallTrackPortion = mTrackPortion;
			mFallCoeff = mTrackPosition.m_curveCoeff;
			mFallVelocity.setScaledVector(mEntitySpeed, mDisplacementDirection);
			return;
		}

		TrackQuadArea quad = mTrackPortion.GetQuadAreaForCurveCoeff(mTrackPosition.m_curveCoeff);
		boolean touching = CollideWithCylinders(quad.m_previousQuadArea);
		touching |= CollideWithCylinders(quad);
		touching |= CollideWithCylinders(quad.m_nextQuadArea);
		mTouchingCylinder = touching;

		UpdateEntityPosition();
		Roll(length);
	}

	// Moves the track position by a world vector; past the end of the portion it goes on in the
	// next one (through the portal where they do not meet), past the start in the previous one
	private void MoveOnTrack(float vx, float vy, float vz)
	{
		// The sideways move is taken along the track's transversal: a straight step would drift to
		// the outside of the curves
		TrackPosition from = mTrackPosition;
		float transversal = from.m_transversalPositionFactor + from.m_curveTransversal.X * vx + from.m_curveTransversal.Y * vy + from.m_curveTransversal.Z * vz;
		mTrackPortion.GetNewPositionOnTheTrack(mTrackPosition, vx, vy, vz, mTmpPosition);
		mTmpPosition.SetTransversalCoeff(transversal);
		float coeff = mTmpPosition.m_curveCoeff;
		if( coeff > 1.0f )
		{
			TrackQuadArea last = mTrackPortion.m_quadList[mTrackPortion.m_countSampling - 1];
			float distance = (coeff - 1.0f) * last.m_quadCurvePositionDistance / last.m_quadCurveCoeffDiff;
			mTrackPortion = mTrackPortion.mNextTrackPortion;
			TrackQuadArea first = mTrackPortion.m_quadList[0];
			mTmpPosition.SetPositionOnTrack(mTrackPortion, distance * first.m_quadCurveCoeffDiff / first.m_quadCurvePositionDistance, mTmpPosition.m_transversalPositionFactor);
			mCountTrackPortionPassed++;
		}
		else if( coeff < 0.0f )
		{
			TrackQuadArea first = mTrackPortion.m_quadList[0];
			float distance = -coeff * first.m_quadCurvePositionDistance / first.m_quadCurveCoeffDiff;
			mTrackPortion = mTrackPortion.mPreviousTrackPortion;
			TrackQuadArea last = mTrackPortion.m_quadList[mTrackPortion.m_countSampling - 1];
			mTmpPosition.SetPositionOnTrack(mTrackPortion, 1.0f - distance * last.m_quadCurveCoeffDiff / last.m_quadCurvePositionDistance, mTmpPosition.m_transversalPositionFactor);
			mCountTrackPortionPassed--;
		}
		mTrackPosition.Set(mTmpPosition);
	}

	// A cylinder touched pushes the ball out, and on the first touch the ball bounces off it,
	// slower, in a puff of dust; it then slides round it. True if one is touched.
	private boolean CollideWithCylinders(TrackQuadArea aQuad)
	{
		boolean touching = false;
		if( aQuad == null )
		{
			return false;
		}
		int countCylinder = aQuad.mListTrackCylinder.size();
		for( int n = 0; n < countCylinder; n++ )
		{
			TrackCylinder aCylinder = aQuad.mListTrackCylinder.get(n);
			TrackPosition cylinderPosition = aCylinder.mTrackPosition;
			// From the cylinder's axis to the ball, across the axis
			Vec3f away = mTmpVector;
			away.setV0MinusV1(mTrackPosition.m_position, cylinderPosition.m_position);
			away.addScaledVector(-away.dot(cylinderPosition.m_curveNormal), cylinderPosition.m_curveNormal);
			float distance = away.length();
			float minDistance = aCylinder.mCylinderRadius + ENTITY_RADIUS;
			if( distance >= minDistance || distance < 0.0001f )
			{
				continue;
			}
			away.scale(1.0f / distance);
			float push = minDistance - distance + 0.01f;
			MoveOnTrack(away.X * push, away.Y * push, away.Z * push);
			touching = true;

			float into = mDisplacementDirection.dot(away);
			if( into < 0 && !mTouchingCylinder )
			{
				// Reflected off the cylinder, the ball keeps rolling the way it went along the
				// track, turned from it at most MAX_BOUNCE_ANGLE
				float forward = mDisplacementDirection.dot(mTrackPosition.m_curveTang);
				Vec3f bounce = mTmpVector2;
				bounce.setV0PlusScaledV1(mDisplacementDirection, -2.0f * into, away);
				float alongTrack = bounce.dot(mTrackPosition.m_curveTang);
				float toTheRight = -bounce.dot(mTrackPosition.m_curveTransversal);
				if( alongTrack * forward < 0 )
				{
					alongTrack = -alongTrack;
				}
				// Straight at it, the ball is sent to the side the cylinder pushes it to
				float awayToTheRight = -away.dot(mTrackPosition.m_curveTransversal);
				if( Math.abs(toTheRight) < MIN_BOUNCE_SIDE_SPEED )
				{
					toTheRight = awayToTheRight < 0 ? -MIN_BOUNCE_SIDE_SPEED : MIN_BOUNCE_SIDE_SPEED;
				}
				float angle = (float)Math.atan2(toTheRight, alongTrack);
				if( forward >= 0 )
				{
					angle = Math.max(-MAX_BOUNCE_ANGLE, Math.min(MAX_BOUNCE_ANGLE, angle));
				}
				else if( Math.abs(angle) < Math.PI - MAX_BOUNCE_ANGLE )
				{
					angle = Math.signum(angle) * ((float)Math.PI - MAX_BOUNCE_ANGLE);
				}
				mDirectionAngle = angle;
				SetDisplacementDirection();

				// The dust flies from the contact point, at the ball's height
				Vec3f contact = mTmpVector2;
				contact.setV0PlusScaledV1(cylinderPosition.m_position, aCylinder.mCylinderRadius, away);
				contact.addScaledVector(ENTITY_RADIUS, cylinderPosition.m_curveNormal);
				game.GenerateRandomParticles(mTrackPosition, contact, mDisplacementDirection, mEntitySpeed * 0.1f);
				mEntitySpeed *= 0.5f;
			}
		}
		return touching;
	}

	// The ball a radius above the track, and its distance along the track
	private void UpdateEntityPosition()
	{
		mOrientedPosition.mPosition.setV0PlusScaledV1(mTrackPosition.m_position, ENTITY_RADIUS, mTrackPosition.m_curveNormal);
		mTotalDistanceTravelledOnTheTrack = mCountTrackPortionPassed + mTrackPosition.m_curveCoeff;
	}

	// Turns the ball by the distance rolled, around normal x direction
	private void Roll(float distance)
	{
		mRollAngle = (mRollAngle + distance / ENTITY_RADIUS) % (2.0f * (float)Math.PI);
		Vec3f axis = mTmpVector;
		axis.cross(mTrackPosition.m_curveNormal, mDisplacementDirection);
		// The frame (axis, normal, direction), then the roll around the axis
		float[] m = mTmpMatrix.mat;
		m[0] = axis.X;								m[1] = axis.Y;								m[2] = axis.Z;
		m[4] = mTrackPosition.m_curveNormal.X;		m[5] = mTrackPosition.m_curveNormal.Y;		m[6] = mTrackPosition.m_curveNormal.Z;
		m[8] = mDisplacementDirection.X;			m[9] = mDisplacementDirection.Y;			m[10] = mDisplacementDirection.Z;
		mTmpMatrix.postRotationRadians(mRollAngle, axis);
		mOrientedPosition.MakeRotationMatrix(mTmpMatrix);
	}

	public void Render(GL11 gl)
	{
		mEntityTexture.BindTexture(gl);
		gl.glPushMatrix();
		gl.glTranslatef(mOrientedPosition.mPosition.X, mOrientedPosition.mPosition.Y, mOrientedPosition.mPosition.Z);
		gl.glMultMatrixf(mOrientedPosition.mMatrixRotation.mat, 0);
		Sphere.Render(gl, true);
		gl.glPopMatrix();
	}
}
