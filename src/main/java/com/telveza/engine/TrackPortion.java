/*
 * Turns four control points into a cubic Bézier stretch of track and samples it at m_countSampling
 * + 1 evenly spaced coefficients. Pairs of samples bound quads that serve both as physics cells
 * and as the source of a solid mesh with top, bottom, side faces and end caps. LinkTrackPortion
 * chains portions and their boundary quads. GetNewPositionOnTheTrack turns world-space velocity
 * into a new curve coefficient. Diamonds, cylinders and banners are kept in lists here and also
 * registered on the quad they fall in. The expected order is: set control points,
 * BuildTrackPortion, link, BuildPortals, FinalizeBuilding, GenerateHardwareBuffers, and then
 * Render.
 */
package com.telveza.engine;

import android.util.Log;

import com.telveza.utils.math.Common;
import com.telveza.utils.math.Geometry;
import com.telveza.utils.math.Vec2f;
import com.telveza.utils.math.Vec3f;
import com.telveza.primitives.Primitive;
import com.telveza.primitives.PrimitiveData;
import com.telveza.primitives.VertexInfo;
import com.telveza.texture.Texture;
import com.telveza.utils.BoundingBox;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * One sampled track segment. Its quads are built once, later linked to neighbours, and then drawn
 * from GL11 buffer objects.
 */
public class TrackPortion
{
	/**
	 * Owning track; the constructor reads mainMenu and game from it, so they must already be set
	 * on the track.
	 */
	public	Track mMainTrack;
	/**
	 * Set by this portion's LinkTrackPortion.
	 */
	public	TrackPortion mNextTrackPortion;
	/**
	 * Set by the previous portion when it calls LinkTrackPortion with this one.
	 */
	public 	TrackPortion mPreviousTrackPortion;
	public 	Texture trackTexture;
	/**
	 * Copied from the next portion's share flag by LinkTrackPortion. When false, BuildTrackPortion
	 * adds an end cap and BuildPortals builds an end portal.
	 */
	public boolean 				mConnectedWithNextTrack;
	/**
	 * Written by the previous portion's LinkTrackPortion. When false, a start cap and a start
	 * portal are produced.
	 */
	public boolean 				mConnectedWithPreviousTrack; // true if the previous track shared the same start control point
	/**
	 * Fixed at construction and read only by the previous portion's LinkTrackPortion, which uses
	 * it to decide whether the two quad chains are joined.
	 */
	public boolean 				mShareControlPointWithPreviousTrack;
	/**
	 * Control points P0..P3, in Bézier order. The constructor nulls them, so the TrackControlPoint
	 * overload of SetControlPoints must run before any setter that writes into them.
	 */
	public TrackControlPoint []	m_controlPoints = new TrackControlPoint[4];
	/**
	 * Number of quads; m_quadList holds this many entries and m_trackPositionList one more,
	 * because neighbouring quads share their boundary sample.
	 */
	public int					m_countSampling = 0;
	
	/**
	 * Null until BuildTrackPortion; quad n spans samples n and n+1.
	 */
	public 		TrackQuadArea []	m_quadList = null;
	/**
	 * Sample k lies at curve coefficient k / m_countSampling.
	 */
	public 		TrackPosition []	m_trackPositionList = null;
	public 		Texture 			trackTexture2 = null;
	/**
	 * Render converts this quad count into indices as count * 24, because each sample writes four
	 * faces of six indices.
	 */
	public 		int 				trackTexture2CountQuad = 0;

	// Portal data
	public static VertexBuffer 	mVertexBufferPortalTextCoord = null;
	/**
	 * Shared angle in radians, so every portion's portal spins in step. It is advanced by
	 * RotatePortalsRotationAngle and read by UpdatePortalsCommonVertexBuffer.
	 */
	public static float			mPortalAngleRotation = 0;
	/**
	 * Set by BuildPortals when at least one end of the portion is unconnected.
	 */
	public boolean				mHasSomePortalToRender;

	// Portal to next track
	public 		VertexBuffer 	mVertexBufferPortalNextTrack 	= null;

	// Portal to previous track
	public 		VertexBuffer 	mVertexBufferPortalPreviousTrack = null;

	
	// List of banner
	public boolean tmpIsDraw;
	/**
	 * Created lazily by the first AddBanner; every method that reads it checks for null first.
	 */
	public ArrayList<TrackBanner> mListTrackBanner = null;
	
	/**
	 * Main mesh filled by BuildTrackPortion: four faces per sample plus up to two caps.
	 */
	private 	VertexBuffer 	mVertexBuffer = new VertexBuffer();
	/**
	 * All cylinders merged into one mesh; null when there are no cylinders, so Render skips them.
	 */
	private 	VertexBuffer	mVertexBufferCylinders = null;
	private 	ArrayList<TrackCylinder> listTrackCylinder = new ArrayList<TrackCylinder>();
	/**
	 * Kept grouped by type, because PutTrackDiamondOnTrack inserts each diamond next to others of
	 * its type.
	 */
	private 	ArrayList<TrackDiamond> listTrackDiamonds = new ArrayList<TrackDiamond>();
	/**
	 * Diamonds taken off by RemoveTrackDiamond that wait for RepositionTrackElements to put them
	 * back.
	 */
	private 	ArrayList<TrackDiamond> listRemovedTrackDiamond = new ArrayList<TrackDiamond>();
	/**
	 * Filled by CalculateBoundingBox during FinalizeBuilding.
	 */
	protected 	BoundingBox	boundingBox = new BoundingBox();
	protected 	MainMenu 	mainMenu;
	protected 	Game 		game;
	
	/**
	 * Only stores references and defaults. Nothing is sampled until the control points are set and
	 * BuildTrackPortion runs.
	 */
	public TrackPortion(Track aTrack, boolean shareControlPointWithPreviousTrack)
	{
		//data & settings
		mMainTrack	= aTrack;
		// Needed before any LinkTrackPortion call made by the previous portion.
		mShareControlPointWithPreviousTrack = shareControlPointWithPreviousTrack;
		// Passed later to every diamond and cylinder created here.
		mainMenu = mMainTrack.mainMenu;
		game = mMainTrack.game;
		
		//reset init
		m_countSampling = 54;
		m_quadList = null; 
		m_trackPositionList = null;
		// Left null so that only the TrackControlPoint overload of SetControlPoints can supply the
		// objects.
		for( int n = 0; n < 4; n++ )
		{
			m_controlPoints[n] = null;
		}
	}
	
	// The second texture is used to render the first "countQuad" quads of the track.
	public void SetTrackTexture2( Texture aTexture, int countQuad )
	{
		trackTexture2 = aTexture;
		trackTexture2CountQuad = countQuad;
	}
	
	/**
	 * Puts back every diamond removed since the last call. Each goes into the quad stored on the
	 * diamond itself, so it reappears where it was. PutTrackDiamondOnTrack never touches the
	 * pending list, so the loop count stays valid.
	 */
	void RepositionTrackElements()
	{
		int countTrackDiamond = listRemovedTrackDiamond.size();
		for( int n = 0; n < countTrackDiamond; n++ )
		{
			TrackDiamond aTrackDiamond  = listRemovedTrackDiamond.get( n );
			PutTrackDiamondOnTrack( aTrackDiamond );
		}
		// Cleared after the loop; otherwise a second call would insert the same diamonds again as
		// duplicates.
		listRemovedTrackDiamond.clear();
	}
	
	/**
	 * Returns null when n is past the end. A negative n still reaches ArrayList.get, which throws.
	 */
	public TrackCylinder GetCylinder( int n )
	{
		if( listTrackCylinder != null && n < listTrackCylinder.size() )
		{
			return listTrackCylinder.get( n );
		}
		return null;
	}
	
	/**
	 * Both portions must already be built, because this dereferences the two m_quadList arrays.
	 * BuildTrackPortion reads the connection flags when it runs, so flags changed here do not
	 * alter caps that were already generated.
	 */
	public void LinkTrackPortion( TrackPortion aTrack )
	{
		//link
		mNextTrackPortion = aTrack;
		mNextTrackPortion.mPreviousTrackPortion = this;
	
		//setup
		if( aTrack.mShareControlPointWithPreviousTrack )
		{
			// A shared control point means the curves meet. This portion's last quad (index
			// m_countSampling - 1) and the next portion's quad 0 point at each other, so quad
			// walks cross the boundary.
			mNextTrackPortion.mConnectedWithPreviousTrack = true;
			mConnectedWithNextTrack = true; 
			m_quadList[m_countSampling-1].m_nextQuadArea = mNextTrackPortion.m_quadList[0];
			mNextTrackPortion.m_quadList[0].m_previousQuadArea  = m_quadList[m_countSampling-1];
		}
		else
		{
			// Cutting both links leaves the boundary quads with null neighbours, as they had right
			// after building.
			mNextTrackPortion.mConnectedWithPreviousTrack = false;
			mConnectedWithNextTrack = false; 
			m_quadList[m_countSampling-1].m_nextQuadArea = null;
			mNextTrackPortion.m_quadList[0].m_previousQuadArea  = null;			
		}
	}
	
	/**
	 * Builds a double-sided rectangle stretched between two cylinders and adds it to the banner
	 * list; it is drawn by RenderElements.
	 */
	public void AddBanner(TrackCylinder aCylinderLeft, TrackCylinder aCylinderRight, Texture aTexture, float coeffSize, float coeffTexStart, float coeffTexEnd)
	{
		TrackBanner aTrackBanner = new TrackBanner(aTexture);
		TrackPosition leftPos = aCylinderLeft.mTrackPosition;
		TrackPosition rightPos = aCylinderRight.mTrackPosition;
		// The banner's width is the world distance between the two cylinders, and its height is
		// that width times coeffSize.
		float ABLen = leftPos.m_position.distance(rightPos.m_position); 		
		float bannerHeight = ABLen * coeffSize;
		float floatHeight = aCylinderLeft.mCylinderHeight;
		// The shorter cylinder bounds the banner, so it never rises above either post.
		if( floatHeight > aCylinderRight.mCylinderHeight )
		{
			floatHeight = aCylinderRight.mCylinderHeight;
		}		
		// The bottom edge is placed so the top edge sits one unit below the shorter cylinder's
		// top. Example: posts 10 apart, coeffSize 0.2 and heights 6 and 5 give bannerHeight 2 and
		// floatHeight 5 - 3 = 2, so the banner spans heights 2 to 4.
		floatHeight -= 1.0f + bannerHeight;

		aTrackBanner.mVertexBuffer = new VertexBuffer();
		// The buffer holds 8 vertices and 12 indices: one front copy and one back copy of the four
		// corners.
		aTrackBanner.mVertexBuffer.AllocateVertexBuffer(8, 12, true, false, 0);
		Vec3f P1 = new Vec3f();
		Vec3f P2 = new Vec3f();
		Vec3f P3 = new Vec3f();
		Vec3f P4 = new Vec3f();		
		// The corners rise along each cylinder's own curve normal, so the banner follows the
		// track's roll at each end.
		P1.setV0PlusScaledV1(leftPos.m_position, floatHeight, leftPos.m_curveNormal);
		P3.setV0PlusScaledV1(leftPos.m_position, floatHeight + bannerHeight, leftPos.m_curveNormal);
		P2.setV0PlusScaledV1(rightPos.m_position, floatHeight, rightPos.m_curveNormal);
		P4.setV0PlusScaledV1(rightPos.m_position, floatHeight + bannerHeight, rightPos.m_curveNormal);
		// Vertices 0-3 are the front: P1/P2 form the bottom edge and P3/P4 the top.
		aTrackBanner.mVertexBuffer.SetVertexBufferData(0, P1);
		aTrackBanner.mVertexBuffer.SetVertexBufferData(1, P2);
		aTrackBanner.mVertexBuffer.SetVertexBufferData(2, P3);
		aTrackBanner.mVertexBuffer.SetVertexBufferData(3, P4);
		// Vertices 4-7 repeat the same corners for the back face, so they can carry mirrored
		// texture coordinates.
		aTrackBanner.mVertexBuffer.SetVertexBufferData(4, P1);
		aTrackBanner.mVertexBuffer.SetVertexBufferData(5, P2);
		aTrackBanner.mVertexBuffer.SetVertexBufferData(6, P3);
		aTrackBanner.mVertexBuffer.SetVertexBufferData(7, P4);
		// V runs from coeffTexEnd at the bottom to coeffTexStart at the top, so the two
		// coefficients choose a vertical slice of the texture.
		aTrackBanner.mVertexBuffer.SetTexCoordBufferData(0, 0, coeffTexEnd);
		aTrackBanner.mVertexBuffer.SetTexCoordBufferData(1, 1, coeffTexEnd);
		aTrackBanner.mVertexBuffer.SetTexCoordBufferData(2, 0, coeffTexStart);
		aTrackBanner.mVertexBuffer.SetTexCoordBufferData(3, 1, coeffTexStart);
		// U is swapped on the back copy, so text does not appear mirrored when the banner is seen
		// from behind.
		aTrackBanner.mVertexBuffer.SetTexCoordBufferData(4, 1, coeffTexEnd);
		aTrackBanner.mVertexBuffer.SetTexCoordBufferData(5, 0, coeffTexEnd);
		aTrackBanner.mVertexBuffer.SetTexCoordBufferData(6, 1, coeffTexStart);
		aTrackBanner.mVertexBuffer.SetTexCoordBufferData(7, 0, coeffTexStart);
		// Front triangles (0,1,2) and (1,3,2).
		aTrackBanner.mVertexBuffer.mIndexBuffer.put( 0, (char)0 ); 
		aTrackBanner.mVertexBuffer.mIndexBuffer.put( 1, (char)1 ); 
		aTrackBanner.mVertexBuffer.mIndexBuffer.put( 2, (char)2 ); 
		aTrackBanner.mVertexBuffer.mIndexBuffer.put( 3, (char)1 ); 
		aTrackBanner.mVertexBuffer.mIndexBuffer.put( 4, (char)3 ); 
		aTrackBanner.mVertexBuffer.mIndexBuffer.put( 5, (char)2 ); 
		// Back triangles (4,6,5) and (5,6,7) use the opposite winding, so with face culling only
		// one copy shows from any side.
		aTrackBanner.mVertexBuffer.mIndexBuffer.put( 6, (char)4 ); 
		aTrackBanner.mVertexBuffer.mIndexBuffer.put( 7, (char)6 ); 
		aTrackBanner.mVertexBuffer.mIndexBuffer.put( 8, (char)5 ); 
		aTrackBanner.mVertexBuffer.mIndexBuffer.put( 9, (char)5 ); 
		aTrackBanner.mVertexBuffer.mIndexBuffer.put( 10, (char)6 ); 
		aTrackBanner.mVertexBuffer.mIndexBuffer.put( 11, (char)7 ); 
		
		// The list is created on first use.
		if( mListTrackBanner == null )
		{
			mListTrackBanner = new ArrayList<TrackBanner>();
		}
		
		mListTrackBanner.add( aTrackBanner );
	}

	/**
	 * Stores the references as given. A TrackControlPoint passed to two portions is therefore
	 * changed for both by the setters below.
	 */
	public void SetControlPoints(TrackControlPoint aControlPoint0,
							 	 TrackControlPoint aControlPoint1,
							 	 TrackControlPoint aControlPoint2,
							 	 TrackControlPoint aControlPoint3)
	 {
		 	m_controlPoints[0] = aControlPoint0;
			m_controlPoints[1] = aControlPoint1;
			m_controlPoints[2] = aControlPoint2;
			m_controlPoints[3] = aControlPoint3;
	}
	
	/**
	 * Writes into the existing control point objects, so it throws if the object overload has not
	 * run. The Vec3f references are stored, not copied here.
	 */
	public void SetControlPoints(Vec3f aControlPoint0,
		 	 Vec3f aControlPoint1,
		 	 Vec3f aControlPoint2,
		 	 Vec3f aControlPoint3)
	{
		m_controlPoints[0].m_controlPoint = aControlPoint0;
		m_controlPoints[1].m_controlPoint = aControlPoint1;
		m_controlPoints[2].m_controlPoint = aControlPoint2;
		m_controlPoints[3].m_controlPoint = aControlPoint3;
	}
	
	/**
	 * The per-point roll that GetCurveData interpolates and uses as an angle in radians around the
	 * tangent.
	 */
	public void SetTrackOrientationCoeff(float aCoeff0, float aCoeff1, float aCoeff2, float aCoeff3)
	{
		m_controlPoints[0].m_trackOrientationCoeff = aCoeff0;
		m_controlPoints[1].m_trackOrientationCoeff = aCoeff1;
		m_controlPoints[2].m_trackOrientationCoeff = aCoeff2;
		m_controlPoints[3].m_trackOrientationCoeff = aCoeff3;
	}
	
	/**
	 * Half-widths: BuildTrackPortion offsets the edges by plus and minus this value, so the track
	 * is twice as wide.
	 */
	public void SetTrackTransversalLengthCoeff(float coeff0, float coeff1, float coeff2, float coeff3)
	{
		m_controlPoints[0].m_trackTransversalLengthCoeff = coeff0;
		m_controlPoints[1].m_trackTransversalLengthCoeff = coeff1;
		m_controlPoints[2].m_trackTransversalLengthCoeff = coeff2;
		m_controlPoints[3].m_trackTransversalLengthCoeff = coeff3;
	}
	
	/**
	 * Evaluates every interpolated property at coefficient aCoeff (0 = P0, 1 = P3) and writes them
	 * into the caller's TrackPosition. It builds a frame of tangent, transversal and normal, then
	 * rolls that frame around the tangent.
	 */
	public void GetCurveData(float aCoeff, TrackPosition aTrackPosition)
	{
		// No new object is made; the caller's instance is filled in place.
		TrackPosition curveData = aTrackPosition;
		
		//position & fwd:
		curveData.m_trackSpeed = Geometry.CubicBezier(aCoeff, m_controlPoints[0].m_trackSpeed,
															   m_controlPoints[1].m_trackSpeed,
															   m_controlPoints[2].m_trackSpeed,
															   m_controlPoints[3].m_trackSpeed);
		// Fills both the curve position and the tangent at aCoeff.
		Geometry.CubicBezierNormal( 	aCoeff, m_controlPoints[0].m_controlPoint,
												m_controlPoints[1].m_controlPoint,
												m_controlPoints[2].m_controlPoint,
												m_controlPoints[3].m_controlPoint,
												curveData.m_curvePosition,
												curveData.m_curveTang );
		
		//transversal & normal
		float tx = curveData.m_curveTang.Z;
		// (tang.Z, 0, -tang.X) is horizontal and perpendicular to the tangent. Example: tangent
		// (1,0,0) gives the transversal (0,0,-1).
		float tz = -curveData.m_curveTang.X;
		// The tangent must not be vertical: tx and tz would both be zero and this length would be
		// zero.
		float invSqrtTXTZ = 1.0f/(float)Math.sqrt(tx*tx+tz*tz);
		tx *= invSqrtTXTZ;
		tz *= invSqrtTXTZ;
		// n = tangent × transversal. For tangent (1,0,0) and transversal (0,0,-1) this gives
		// (0,1,0), an up vector, before normalisation.
		float nx = curveData.m_curveTang.Y *tz;
		float ny = curveData.m_curveTang.Z*tx - curveData.m_curveTang.X * tz;
		float nz = -curveData.m_curveTang.Y * tx;
		float invLenMN = 1.0f/(float)Math.sqrt(nx*nx + ny*ny + nz*nz);
		nx *= invLenMN;		ny *= invLenMN;		nz *= invLenMN;
		// Half-width at this point, read by BuildTrackPortion to place the quad edges.
		curveData.m_trackTransversalLength = Geometry.CubicBezier(	aCoeff, 
																		m_controlPoints[0].m_trackTransversalLengthCoeff,
																		m_controlPoints[1].m_trackTransversalLengthCoeff, 
																		m_controlPoints[2].m_trackTransversalLengthCoeff,
																		m_controlPoints[3].m_trackTransversalLengthCoeff);
		
		//height
		curveData.m_height = Geometry.CubicBezier(aCoeff, m_controlPoints[0].m_trackHeight,
														    m_controlPoints[1].m_trackHeight,
														    m_controlPoints[2].m_trackHeight,
														    m_controlPoints[3].m_trackHeight);
		
		//rotate transversal/up by track orientation value:
		double trackOrientationRadianValue = Geometry.CubicBezier(aCoeff, m_controlPoints[0].m_trackOrientationCoeff,
																	m_controlPoints[1].m_trackOrientationCoeff,
																	m_controlPoints[2].m_trackOrientationCoeff,
																	m_controlPoints[3].m_trackOrientationCoeff);
		// The roll angle, interpolated like the other properties. Zero keeps the unrolled frame.
		float trackOrientationCos = (float) Math.cos( trackOrientationRadianValue );
		float trackOrientationSin = (float)Math.sin( trackOrientationRadianValue );
		// Rotates the transversal toward the normal by the roll angle. Its Y comes only from n,
		// because the unrolled transversal has no Y. A roll of π/2 turns the transversal into the
		// normal.
		curveData.m_curveTransversal.X = tx * trackOrientationCos + nx * trackOrientationSin;
		curveData.m_curveTransversal.Y = ny * trackOrientationSin;
		curveData.m_curveTransversal.Z = tz * trackOrientationCos + nz * trackOrientationSin;

		// Rotates the normal the same way so the frame stays orthogonal; at π/2 the normal becomes
		// minus the old transversal.
		curveData.m_curveNormal.X = nx * trackOrientationCos - tx * trackOrientationSin;
		curveData.m_curveNormal.Y = ny * trackOrientationCos;
		curveData.m_curveNormal.Z = nz * trackOrientationCos - tz * trackOrientationSin;
	}
	
	/**
	 * Index m_countSampling is the last valid entry, the sample at coefficient 1; it needs
	 * BuildTrackPortion to have run.
	 */
	public TrackPosition GetLastTrackPosition()
	{
		return m_trackPositionList[m_countSampling];
	}

	public TrackPosition GetFirstTrackPosition()
	{
		return m_trackPositionList[0];
	}

	public TrackPosition GetTrackPosition(int n)
	{
		return m_trackPositionList[n];
	}
	
	/**
	 * Moves a position by a world-space velocity. The part of the velocity along the tangent
	 * advances the curve coefficient, and the sideways part changes the transversal coefficient.
	 */
	protected void GetNewPositionOnTheTrack(TrackPosition aCurrentPosition, float aVelX, float aVelY, float aVelZ, TrackPosition aNewPosition )
	{	
		// The new position if we don't move along the curve
		float theoricalNewPositionX = aCurrentPosition.m_position.X + aVelX;
		// The free-space target, later used to derive the transversal coefficient once the new
		// curve point is known.
		float theoricalNewPositionY = aCurrentPosition.m_position.Y + aVelY;
		float theoricalNewPositionZ = aCurrentPosition.m_position.Z + aVelZ;
		
		//-Rotate the velocity to put it relative to the curve coeff
		float distCrossedOnCurve = (aCurrentPosition.m_curveTang.X * aVelX + 
									aCurrentPosition.m_curveTang.Y * aVelY + 
									aCurrentPosition.m_curveTang.Z * aVelZ);
		
		//-If we're not moving along the curve, calculate the new transversal pos
		float absDist = distCrossedOnCurve > 0 ? distCrossedOnCurve : 0 - distCrossedOnCurve;
		// A component along the tangent below 5e-7 counts as no movement along the curve, which
		// avoids re-sampling the curve for sideways moves.
		if( absDist < 0.0000005f )
		{
			// Same curve point; only the transversal factor shifts, by the velocity's projection
			// on the transversal.
			aNewPosition.Set( aCurrentPosition );
			float transversalFactorInc = (aCurrentPosition.m_curveTransversal.X * aVelX + 
										  aCurrentPosition.m_curveTransversal.Y * aVelY + 
										  aCurrentPosition.m_curveTransversal.Z * aVelZ);
			aNewPosition.SetTransversalCoeff( aCurrentPosition.m_transversalPositionFactor + transversalFactorInc );			
		}
		else
		{
			// The quad under the current coefficient gives the rate used to convert distance into
			// coefficient. Example: a quad with a coefficient difference of 1/54 (about 0.0185)
			// and a length of 2 gives about 0.00926 per world unit.
			TrackQuadArea aQuadArea = GetQuadAreaForCurveCoeff( aCurrentPosition.m_curveCoeff );

			//-Else, move along the curve
			//-Get the average distance on curve coeff for a world position 
			float quadCoeffDistFactor = aQuadArea.m_quadCurveCoeffDiff / aQuadArea.m_quadCurvePositionDistance;
			float quadCoeffDistFactorPrevious;
			if( aQuadArea.m_previousQuadArea  == null )
			{
				quadCoeffDistFactorPrevious = quadCoeffDistFactor;
			}
			else
			{
				quadCoeffDistFactorPrevious = aQuadArea.m_previousQuadArea.m_quadCurveCoeffDiff / aQuadArea.m_previousQuadArea.m_quadCurvePositionDistance;
			}
			float averageFactorCurrentPrevious = (quadCoeffDistFactor + quadCoeffDistFactorPrevious) * 0.5f;
		
			float quadCoeffDistFactorNext;
			if( aQuadArea.m_nextQuadArea == null )
			{
				quadCoeffDistFactorNext  = quadCoeffDistFactor;
			}
			else
			{
				quadCoeffDistFactorNext = aQuadArea.m_nextQuadArea.m_quadCurveCoeffDiff / aQuadArea.m_nextQuadArea.m_quadCurvePositionDistance;
			}
			float averageFactorCurrentNext = (quadCoeffDistFactor + quadCoeffDistFactorNext) * 0.5f;
			
			//-Adjust this value depending of the current position along the track
			float factor = (aCurrentPosition.m_curveCoeff - aQuadArea.trackPositionStart.m_curveCoeff) / aQuadArea. m_quadCurveCoeffDiff; 
			float distCoeffFactor = distCrossedOnCurve * ((1.0f - factor) * averageFactorCurrentPrevious + averageFactorCurrentNext * factor);
													 
			//-calculate the new position on the curve
			float curveCoeffInc = distCrossedOnCurve * quadCoeffDistFactor;
			// Continuing the example, moving 0.5 along the tangent adds about 0.00463 to the
			// coefficient.
			float curveNewCoeff = aCurrentPosition.m_curveCoeff + curveCoeffInc;
			
			// Re-samples the curve at the new coefficient with a zero transversal. The next call
			// then recomputes the transversal coefficient from the free-space target.
			aNewPosition.SetPositionOnTrack(this, curveNewCoeff, 0);
			
			//-simply adjust the transversal coeff
			aNewPosition.SetTransversalCoeff( theoricalNewPositionX, theoricalNewPositionY,theoricalNewPositionZ);
		}
	}
		
	/**
	 * Expands the box over each quad's top start edge and the same edge pushed down by the track
	 * height along the normal.
	 */
	private void CalculateBoundingBox()
	{
		// Starts from inverted extremes so that the first point sets both minimum and maximum.
		boundingBox.setMinMaxXYZ(Float.MAX_VALUE,  -Float.MAX_VALUE, Float.MAX_VALUE,  -Float.MAX_VALUE, Float.MAX_VALUE,  -Float.MAX_VALUE);
		Vec3f A_under = new Vec3f();
		Vec3f B_under = new Vec3f();
				
		for( int n = 0; n < m_countSampling; n++ )
		{
			TrackQuadArea aQuadArea = m_quadList[n];
			// The under-points match the bottom face that BuildTrackPortion generates.
			A_under.setV0PlusScaledV1(aQuadArea.A, -aQuadArea.trackPositionStart.m_height, aQuadArea.trackPositionStart.m_curveNormal);
			B_under.setV0PlusScaledV1(aQuadArea.B, -aQuadArea.trackPositionStart.m_height, aQuadArea.trackPositionStart.m_curveNormal);

			// Each quad adds only its A/B edge, because its C/D edge is the next quad's A/B.
			boundingBox.updateMinMax(aQuadArea.A);
			boundingBox.updateMinMax(aQuadArea.B);
			boundingBox.updateMinMax(A_under);
			boundingBox.updateMinMax(B_under);
		}
		
		// The last quad's C/D edge closes the box, since no later quad supplies it.
		TrackQuadArea aQuadArea = m_quadList[m_countSampling-1];		
		A_under.setV0PlusScaledV1(aQuadArea.C, -aQuadArea.trackPositionEnd.m_height, aQuadArea.trackPositionEnd.m_curveNormal);
		B_under.setV0PlusScaledV1(aQuadArea.D, -aQuadArea.trackPositionEnd.m_height, aQuadArea.trackPositionEnd.m_curveNormal);
		
		boundingBox.updateMinMax(aQuadArea.C);
		boundingBox.updateMinMax(aQuadArea.D);
		boundingBox.updateMinMax(A_under);
		boundingBox.updateMinMax(B_under);
	}
	
	/**
	 * Must follow BuildTrackPortion. Cylinders added afterwards are not in the merged mesh until
	 * this runs again.
	 */
	public void FinalizeBuilding()
	{
		CalculateBoundingBox();
		CreateVertexBufferForAllCylinders();
	}
	
	/**
	 * Samples the curve into quads and fills mVertexBuffer. The texture coordinate V continues
	 * from textureCoordY. Reassigning the boxed parameter does not change the caller's Float, so
	 * the running V is left in the last quad's maxTexCoordY.
	 */
	public void BuildTrackPortion(Float textureCoordY)
	{
		float curveCoeff = 0.0f;
		int countQuad = 0;
		// With the default 54 samples, each step is about 0.0185 of the curve.
		float oneSamplePortionLength = 1.0f / m_countSampling;
		// Both arrays are replaced on every call, so earlier quads and positions are dropped.
		m_quadList = new TrackQuadArea[m_countSampling];
		m_trackPositionList = new TrackPosition[m_countSampling + 1];
		
		//
		// Part I: Generate the list of quadrilaterals used for physic calculation
		//
		
		// Generate the first position
		m_trackPositionList[0] = new TrackPosition();
		// The start sample, at coefficient 0 and transversal 0.
		m_trackPositionList[0].SetPositionOnTrack( this,curveCoeff, 0.0f);

		// Create an array of quadrilateral along the curve.
		Vec3f A = new Vec3f();		Vec3f B = new Vec3f();
		Vec3f C = new Vec3f();		Vec3f D = new Vec3f();
		Vec3f plane3rdPoint = new Vec3f();
		// A is the edge along +transversal and B the edge along -transversal, each half-width from
		// the centre line.
		A.setV0PlusScaledV1(	m_trackPositionList[0].m_curvePosition,
								  m_trackPositionList[0].m_trackTransversalLength, 
								  m_trackPositionList[0].m_curveTransversal );
		B.setV0PlusScaledV1(	m_trackPositionList[0].m_curvePosition,
								 -m_trackPositionList[0].m_trackTransversalLength, 
								 m_trackPositionList[0].m_curveTransversal );

		// Each pass samples the end of quad n and builds it from the start edge carried over from
		// the previous pass.
		for (int n = 0; n < m_countSampling; n++)
		{
			plane3rdPoint.setV0PlusV1(A, m_trackPositionList[n].m_curveTang);
			
			// The coefficient is summed by float addition, so the final sample lands at 1 only to
			// within rounding.
			curveCoeff += oneSamplePortionLength;
			m_trackPositionList[n + 1] = new TrackPosition();
			m_trackPositionList[n + 1].SetPositionOnTrack( this, curveCoeff, 0.0f);

			// C/D follow the same side convention as A/B, so A–C and B–D are the two long sides.
			C.setV0PlusScaledV1(	m_trackPositionList[n + 1].m_curvePosition,
											  m_trackPositionList[n + 1].m_trackTransversalLength, 
											  m_trackPositionList[n + 1].m_curveTransversal );
			D.setV0PlusScaledV1(	m_trackPositionList[n + 1].m_curvePosition,
											 -m_trackPositionList[n + 1].m_trackTransversalLength, 
											 m_trackPositionList[n + 1].m_curveTransversal );
			
			// Neighbour links start out null. Internal links are added below, and links to other
			// portions are made only by LinkTrackPortion.
			m_quadList[n] = new TrackQuadArea();
			m_quadList[n].m_id = n;
			m_quadList[n].m_previousQuadArea = null;
			m_quadList[n].m_nextQuadArea = null;
			m_quadList[n].trackPortion = this;
			m_quadList[n].SetQuadArea( A, B, C, D );
			m_quadList[n].trackPositionStart = m_trackPositionList[n];
			m_quadList[n].trackPositionEnd = m_trackPositionList[n + 1];

			// The chord length between the sample points, not the arc length;
			// GetNewPositionOnTheTrack divides by it.
			m_quadList[n].m_quadCurvePositionDistance = m_quadList[n].trackPositionStart.m_curvePosition.distance( m_quadList[n].trackPositionEnd.m_curvePosition );
			m_quadList[n].m_quadCurveCoeffDiff = m_quadList[n].trackPositionEnd.m_curveCoeff - m_quadList[n].trackPositionStart.m_curveCoeff;

			m_quadList[n].CalculateAngleToNextQuadArea();
			
			// Make sure the texture increase linearly, with a half-factor.
			float ratioWidthToHeight = m_quadList[n].m_quadCurvePositionDistance / (m_trackPositionList[n + 1].m_trackTransversalLength * 2.0f);
			// V grows by length / (2 × full width). Example: a length of 2 and a half-width of 2
			// give ratio 0.5 and an increment of 0.25. The texture repeats over twice the track
			// width, so V advances at the same speed for any sample spacing.
			float textureCoordIncrement = ratioWidthToHeight * 0.5f;
			m_quadList[n].minTexCoordY = textureCoordY;
			m_quadList[n].maxTexCoordY = textureCoordY + textureCoordIncrement;
			textureCoordY = (textureCoordY + textureCoordIncrement);
			
			// Quad 0 has no earlier quad in this portion, so its previous link stays null here.
			if( n > 0 )
			{
				m_quadList[n].m_previousQuadArea = m_quadList[n-1];
				m_quadList[n-1].m_nextQuadArea = m_quadList[n];
			}
			
			//next
			A.set(C);
			// With the copy into A above, the end edge becomes the next quad's start edge, so
			// neighbouring quads share exact points and leave no gaps.
			B.set(D);
		}
			
		//
		// Part II: create the index & vertex buffer, for rendering purpose
		//
		{
			// Each sample writes four faces of 4 vertices and 6 indices. Each unconnected end
			// reserves one more sample's worth of space for its cap. Example: both ends open gives
			// 56 × 16 = 896 vertex slots and 1344 index slots.
			countQuad = m_countSampling;
			if (this.mConnectedWithNextTrack == false)
			{
				countQuad++;
			}
			if (this.mConnectedWithPreviousTrack == false)
			{
				countQuad++;
			}
	
			//Generate it
			mVertexBuffer.AllocateVertexBuffer(countQuad * 4 * 4, countQuad * 6 * 4, true, true, 0);	
			// Vertex, normal and texture coordinate positions advance together, one entry per
			// vertex. currentIndiceVertexPos is the first vertex of the current face.
			int currentVertexBufferPos = 0;
			int currentNormalBufferPos = 0;
			int currentTextCoordBufferPos = 0;
			int currentIndexBufferPos = 0;
			int currentIndiceVertexPos = 0;
			Vec3f N = new Vec3f();
			TrackPosition curvePosition = new TrackPosition();						
			for (int n = 0; n < m_countSampling; n++)
			{
				//-Check which one of the curve correspond the middle of a quad area
				TrackQuadArea aQuad = m_quadList[n];
				// The midpoints of the A–D and B–C diagonals, used to choose how to split the
				// quad, which may not be flat.
				Vec3f tmpA = new Vec3f();
				Vec3f tmpB = new Vec3f();
				tmpA.setCenter(aQuad.A, aQuad.D);
				tmpB.setCenter(aQuad.B, aQuad.C);

				// The curve frame at the middle of the quad gives the reference for measuring the
				// diagonals' height.
				float middleCoeff = (aQuad.trackPositionStart.m_curveCoeff + aQuad.trackPositionEnd.m_curveCoeff) * 0.5f;
				GetCurveData( middleCoeff, curvePosition );
				tmpA.subtract( curvePosition.m_curvePosition );
				tmpB.subtract( curvePosition.m_curvePosition );
				float ADDist = curvePosition.m_curveNormal.dot(tmpA);
				float BDist = curvePosition.m_curveNormal.dot(tmpB);
				// Each midpoint's height is its offset along the normal. The quad is split along
				// the lower diagonal. Example: if the B–C midpoint is 0.02 below and the A–D
				// midpoint 0.01 above, ABDist is true and the split runs along B–C.
				boolean ABDist = BDist < ADDist;
				
				// Points under the track surface
				Vec3f A_under = new Vec3f();
				// The bottom corners sit the interpolated track height below each edge, along that
				// sample's normal.
				Vec3f B_under = new Vec3f();		
				Vec3f C_under = new Vec3f();
				Vec3f D_under = new Vec3f();
				A_under.setV0PlusScaledV1(aQuad.A, -aQuad.trackPositionStart.m_height, aQuad.trackPositionStart.m_curveNormal);
				B_under.setV0PlusScaledV1(aQuad.B, -aQuad.trackPositionStart.m_height, aQuad.trackPositionStart.m_curveNormal);
				C_under.setV0PlusScaledV1(aQuad.C, -aQuad.trackPositionEnd.m_height, aQuad.trackPositionEnd.m_curveNormal);
				D_under.setV0PlusScaledV1(aQuad.D, -aQuad.trackPositionEnd.m_height, aQuad.trackPositionEnd.m_curveNormal);
				
				//Top face
				mVertexBuffer.SetVertexBufferData(currentVertexBufferPos++, aQuad.A);
				// The top face's vertices are A, B, C, D; U is 0 on the A side and 1 on the B
				// side.
				mVertexBuffer.SetVertexBufferData(currentVertexBufferPos++, aQuad.B);
				mVertexBuffer.SetVertexBufferData(currentVertexBufferPos++, aQuad.C);
				mVertexBuffer.SetVertexBufferData(currentVertexBufferPos++, aQuad.D);
		
				// V comes from the range computed in part I, so the top texture continues across
				// quads.
				mVertexBuffer.SetTexCoordBufferData(currentTextCoordBufferPos++, 0 ,aQuad.minTexCoordY);
				mVertexBuffer.SetTexCoordBufferData(currentTextCoordBufferPos++, 1 ,aQuad.minTexCoordY);
				mVertexBuffer.SetTexCoordBufferData(currentTextCoordBufferPos++, 0 ,aQuad.maxTexCoordY);
				mVertexBuffer.SetTexCoordBufferData(currentTextCoordBufferPos++, 1 ,aQuad.maxTexCoordY);
		
				// Each edge takes the normal of its own sample, so lighting blends along the
				// curve.
				mVertexBuffer.SetNormalBufferData(currentNormalBufferPos++, aQuad.trackPositionStart.m_curveNormal);
				mVertexBuffer.SetNormalBufferData(currentNormalBufferPos++, aQuad.trackPositionStart.m_curveNormal);
				mVertexBuffer.SetNormalBufferData(currentNormalBufferPos++, aQuad.trackPositionEnd.m_curveNormal);
				mVertexBuffer.SetNormalBufferData(currentNormalBufferPos++, aQuad.trackPositionEnd.m_curveNormal);
				
				// The triangles (A,B,C) and (B,D,C) share edge B–C; the other branch uses (A,D,C)
				// and (A,B,D), sharing A–D.
				if( ABDist )
				{
					mVertexBuffer.mIndexBuffer.put(currentIndexBufferPos++, (char) (0 + currentIndiceVertexPos));
					mVertexBuffer.mIndexBuffer.put(currentIndexBufferPos++, (char) (1 + currentIndiceVertexPos));
					mVertexBuffer.mIndexBuffer.put(currentIndexBufferPos++, (char) (2 + currentIndiceVertexPos));
					
					mVertexBuffer.mIndexBuffer.put(currentIndexBufferPos++, (char) (1 + currentIndiceVertexPos));
					mVertexBuffer.mIndexBuffer.put(currentIndexBufferPos++, (char) (3 + currentIndiceVertexPos));
					mVertexBuffer.mIndexBuffer.put(currentIndexBufferPos++, (char) (2 + currentIndiceVertexPos));
				}
				else
				{
					mVertexBuffer.mIndexBuffer.put(currentIndexBufferPos++, (char) (0 + currentIndiceVertexPos));
					mVertexBuffer.mIndexBuffer.put(currentIndexBufferPos++, (char) (3 + currentIndiceVertexPos));
					mVertexBuffer.mIndexBuffer.put(currentIndexBufferPos++, (char) (2 + currentIndiceVertexPos));
					
					mVertexBuffer.mIndexBuffer.put(currentIndexBufferPos++, (char) (0 + currentIndiceVertexPos));
					mVertexBuffer.mIndexBuffer.put(currentIndexBufferPos++, (char) (1 + currentIndiceVertexPos));
					mVertexBuffer.mIndexBuffer.put(currentIndexBufferPos++, (char) (3 + currentIndiceVertexPos));
				}

				// Moves on to the next face's four vertices.
				currentIndiceVertexPos += 4;
				
				//Bottom face
				mVertexBuffer.SetVertexBufferData(currentVertexBufferPos++, A_under);
				// The bottom face uses the same corner order, moved down by the height.
				mVertexBuffer.SetVertexBufferData(currentVertexBufferPos++, B_under);
				mVertexBuffer.SetVertexBufferData(currentVertexBufferPos++, C_under);
				mVertexBuffer.SetVertexBufferData(currentVertexBufferPos++, D_under);

				mVertexBuffer.SetTexCoordBufferData(currentTextCoordBufferPos++, 0 ,aQuad.minTexCoordY);
				mVertexBuffer.SetTexCoordBufferData(currentTextCoordBufferPos++, 1 ,aQuad.minTexCoordY);
				mVertexBuffer.SetTexCoordBufferData(currentTextCoordBufferPos++, 0 ,aQuad.maxTexCoordY);
				mVertexBuffer.SetTexCoordBufferData(currentTextCoordBufferPos++, 1 ,aQuad.maxTexCoordY);

				// The normals are flipped to point away from the underside.
				N.negate(aQuad.trackPositionStart.m_curveNormal);
				mVertexBuffer.SetNormalBufferData(currentNormalBufferPos++, N);			
				mVertexBuffer.SetNormalBufferData(currentNormalBufferPos++, N);	
				N.negate(aQuad.trackPositionEnd.m_curveNormal);
				mVertexBuffer.SetNormalBufferData(currentNormalBufferPos++, N);			
				mVertexBuffer.SetNormalBufferData(currentNormalBufferPos++, N);				
				
				// The winding is reversed relative to the top, so the bottom faces downward; the
				// diagonal choice is the same as on the top.
				if( ABDist )
				{
					mVertexBuffer.mIndexBuffer.put(currentIndexBufferPos++, (char) (0 + currentIndiceVertexPos));
					mVertexBuffer.mIndexBuffer.put(currentIndexBufferPos++, (char) (2 + currentIndiceVertexPos)); 
					mVertexBuffer.mIndexBuffer.put(currentIndexBufferPos++, (char) (1 + currentIndiceVertexPos)); 
					mVertexBuffer.mIndexBuffer.put(currentIndexBufferPos++, (char) (1 + currentIndiceVertexPos)); 
					mVertexBuffer.mIndexBuffer.put(currentIndexBufferPos++, (char) (2 + currentIndiceVertexPos)); 
					mVertexBuffer.mIndexBuffer.put(currentIndexBufferPos++, (char) (3 + currentIndiceVertexPos)); 
				}
				else
				{
					mVertexBuffer.mIndexBuffer.put(currentIndexBufferPos++, (char) (0 + currentIndiceVertexPos)); 
					mVertexBuffer.mIndexBuffer.put(currentIndexBufferPos++, (char) (2 + currentIndiceVertexPos));
					mVertexBuffer.mIndexBuffer.put(currentIndexBufferPos++, (char) (3 + currentIndiceVertexPos));
					mVertexBuffer.mIndexBuffer.put(currentIndexBufferPos++, (char) (3 + currentIndiceVertexPos));
					mVertexBuffer.mIndexBuffer.put(currentIndexBufferPos++, (char) (1 + currentIndiceVertexPos));
					mVertexBuffer.mIndexBuffer.put(currentIndexBufferPos++, (char) (0 + currentIndiceVertexPos));					
				}
				
				currentIndiceVertexPos += 4;
				
				// U on the side faces is height / full width, matching the top's scale where U = 1
				// spans the width. Example: height 1 and half-width 2 give U 0.25.
				float leftMinTexCoordY = aQuad.trackPositionStart.m_height /(aQuad.trackPositionStart.m_trackTransversalLength * 2.0f);
				float leftMaxTexCoordY = aQuad.trackPositionEnd.m_height /(aQuad.trackPositionEnd.m_trackTransversalLength * 2.0f);
		
				//Left-Right face
				mVertexBuffer.SetVertexBufferData(currentVertexBufferPos++, aQuad.A);
				// The A side wall joins the top edge A–C to its under-points.
				mVertexBuffer.SetVertexBufferData(currentVertexBufferPos++, A_under);
				mVertexBuffer.SetVertexBufferData(currentVertexBufferPos++, aQuad.C);
				mVertexBuffer.SetVertexBufferData(currentVertexBufferPos++, C_under);
				
				mVertexBuffer.SetTexCoordBufferData(currentTextCoordBufferPos++, 0 ,aQuad.minTexCoordY);
				mVertexBuffer.SetTexCoordBufferData(currentTextCoordBufferPos++, leftMinTexCoordY ,aQuad.minTexCoordY);
				mVertexBuffer.SetTexCoordBufferData(currentTextCoordBufferPos++, 0 ,aQuad.maxTexCoordY);
				mVertexBuffer.SetTexCoordBufferData(currentTextCoordBufferPos++, leftMaxTexCoordY ,aQuad.maxTexCoordY);
				
				// The A edge lies along +transversal, so the transversal is this wall's outward
				// normal.
				mVertexBuffer.SetNormalBufferData(currentNormalBufferPos++, aQuad.trackPositionStart.m_curveTransversal);
				mVertexBuffer.SetNormalBufferData(currentNormalBufferPos++, aQuad.trackPositionStart.m_curveTransversal);
				mVertexBuffer.SetNormalBufferData(currentNormalBufferPos++, aQuad.trackPositionEnd.m_curveTransversal);
				mVertexBuffer.SetNormalBufferData(currentNormalBufferPos++, aQuad.trackPositionEnd.m_curveTransversal);
	
				// The index order is the same as the bottom face's first branch.
				mVertexBuffer.mIndexBuffer.put(currentIndexBufferPos++, (char) (0 + currentIndiceVertexPos));
				mVertexBuffer.mIndexBuffer.put(currentIndexBufferPos++, (char) (2 + currentIndiceVertexPos)); 
				mVertexBuffer.mIndexBuffer.put(currentIndexBufferPos++, (char) (1 + currentIndiceVertexPos)); 
				mVertexBuffer.mIndexBuffer.put(currentIndexBufferPos++, (char) (1 + currentIndiceVertexPos)); 
				mVertexBuffer.mIndexBuffer.put(currentIndexBufferPos++, (char) (2 + currentIndiceVertexPos)); 
				mVertexBuffer.mIndexBuffer.put(currentIndexBufferPos++, (char) (3 + currentIndiceVertexPos)); 
				currentIndiceVertexPos += 4;
				
				//Right-Left face
				mVertexBuffer.SetVertexBufferData(currentVertexBufferPos++, aQuad.B);
				// The B side wall uses the same layout as the A side.
				mVertexBuffer.SetVertexBufferData(currentVertexBufferPos++, B_under);
				mVertexBuffer.SetVertexBufferData(currentVertexBufferPos++, aQuad.D);
				mVertexBuffer.SetVertexBufferData(currentVertexBufferPos++, D_under);
				
				mVertexBuffer.SetTexCoordBufferData(currentTextCoordBufferPos++, 0 ,aQuad.minTexCoordY);
				mVertexBuffer.SetTexCoordBufferData(currentTextCoordBufferPos++, leftMinTexCoordY ,aQuad.minTexCoordY);
				mVertexBuffer.SetTexCoordBufferData(currentTextCoordBufferPos++, 0 ,aQuad.maxTexCoordY);
				mVertexBuffer.SetTexCoordBufferData(currentTextCoordBufferPos++, leftMaxTexCoordY ,aQuad.maxTexCoordY);
				
				// The B edge lies along -transversal, so the normals are negated.
				N.negate(aQuad.trackPositionStart.m_curveTransversal);
				mVertexBuffer.SetNormalBufferData(currentNormalBufferPos++, N);			
				mVertexBuffer.SetNormalBufferData(currentNormalBufferPos++, N);	
				N.negate(aQuad.trackPositionEnd.m_curveTransversal);
				mVertexBuffer.SetNormalBufferData(currentNormalBufferPos++, N);			
				mVertexBuffer.SetNormalBufferData(currentNormalBufferPos++, N);	
				
				// The winding is opposite to the A wall, so both walls face outward.
				mVertexBuffer.mIndexBuffer.put(currentIndexBufferPos++, (char) (0 + currentIndiceVertexPos));
				mVertexBuffer.mIndexBuffer.put(currentIndexBufferPos++, (char) (1 + currentIndiceVertexPos)); 
				mVertexBuffer.mIndexBuffer.put(currentIndexBufferPos++, (char) (2 + currentIndiceVertexPos)); 
				mVertexBuffer.mIndexBuffer.put(currentIndexBufferPos++, (char) (1 + currentIndiceVertexPos)); 
				mVertexBuffer.mIndexBuffer.put(currentIndexBufferPos++, (char) (3 + currentIndiceVertexPos)); 
				mVertexBuffer.mIndexBuffer.put(currentIndexBufferPos++, (char) (2 + currentIndiceVertexPos)); 
				currentIndiceVertexPos += 4;
			}
			
			// The start cap is a single face across the first edge, generated only when nothing
			// continues before this portion.
			if (! mConnectedWithPreviousTrack )
			{
				// It uses quad 0's start edge and the height at coefficient 0.
				TrackQuadArea aQuad = m_quadList[0];
				Vec3f A_under = new Vec3f();
				Vec3f B_under = new Vec3f();
				A_under.setV0PlusScaledV1(aQuad.A, -aQuad.trackPositionStart.m_height, aQuad.trackPositionStart.m_curveNormal);
				B_under.setV0PlusScaledV1(aQuad.B, -aQuad.trackPositionStart.m_height, aQuad.trackPositionStart.m_curveNormal);

				// U spans 0 to 1 across the width and V runs from 0 to height / full width.
				float leftMaxTexCoordY = aQuad.trackPositionStart.m_height /(aQuad.trackPositionStart.m_trackTransversalLength * 2.0f);
				
				// The normal is minus the tangent, so the cap faces backward along the track.
				N.negate(aQuad.trackPositionStart.m_curveTang);
				mVertexBuffer.SetVertexBufferData(currentVertexBufferPos++, aQuad.A); 
				mVertexBuffer.SetVertexBufferData(currentVertexBufferPos++, A_under);
				mVertexBuffer.SetVertexBufferData(currentVertexBufferPos++, aQuad.B);
				mVertexBuffer.SetVertexBufferData(currentVertexBufferPos++, B_under);
							
				mVertexBuffer.SetTexCoordBufferData(currentTextCoordBufferPos++, 0 ,0);
				mVertexBuffer.SetTexCoordBufferData(currentTextCoordBufferPos++, 0 , leftMaxTexCoordY);
				mVertexBuffer.SetTexCoordBufferData(currentTextCoordBufferPos++, 1 ,0);
				mVertexBuffer.SetTexCoordBufferData(currentTextCoordBufferPos++, 1 , leftMaxTexCoordY);
				
				mVertexBuffer.SetNormalBufferData(currentNormalBufferPos++, N);			
				mVertexBuffer.SetNormalBufferData(currentNormalBufferPos++, N);	
				mVertexBuffer.SetNormalBufferData(currentNormalBufferPos++, N);			
				mVertexBuffer.SetNormalBufferData(currentNormalBufferPos++, N);	
				
				mVertexBuffer.mIndexBuffer.put(currentIndexBufferPos++, (char) (0 + currentIndiceVertexPos)); 
				mVertexBuffer.mIndexBuffer.put(currentIndexBufferPos++, (char) (1 + currentIndiceVertexPos));
				mVertexBuffer.mIndexBuffer.put(currentIndexBufferPos++, (char) (2 + currentIndiceVertexPos)); 
				mVertexBuffer.mIndexBuffer.put(currentIndexBufferPos++, (char) (1 + currentIndiceVertexPos));
				mVertexBuffer.mIndexBuffer.put(currentIndexBufferPos++, (char) (3 + currentIndiceVertexPos));
				mVertexBuffer.mIndexBuffer.put(currentIndexBufferPos++, (char) (2 + currentIndiceVertexPos));
				currentIndiceVertexPos += 4;		
			}
			
			// The end cap is the mirror of the start cap at the last quad's C/D edge.
			if (! mConnectedWithNextTrack  )
			{
				// It uses the height and normal at coefficient 1.
				TrackQuadArea aQuad = m_quadList[m_countSampling-1];
				Vec3f C_under = new Vec3f();
				Vec3f D_under = new Vec3f();
				C_under.setV0PlusScaledV1(aQuad.C, -aQuad.trackPositionEnd.m_height, aQuad.trackPositionEnd.m_curveNormal);
				D_under.setV0PlusScaledV1(aQuad.D, -aQuad.trackPositionEnd.m_height, aQuad.trackPositionEnd.m_curveNormal);
	
				// The same texture scaling as the start cap, using the end sample.
				float leftMaxTexCoordY = aQuad.trackPositionEnd.m_height /(aQuad.trackPositionEnd.m_trackTransversalLength * 2.0f);
				
				// The tangent itself, so the cap faces forward.
				N.set(aQuad.trackPositionEnd.m_curveTang);
				mVertexBuffer.SetVertexBufferData(currentVertexBufferPos++, aQuad.C);
				mVertexBuffer.SetVertexBufferData(currentVertexBufferPos++, C_under); 
				mVertexBuffer.SetVertexBufferData(currentVertexBufferPos++, aQuad.D);
				mVertexBuffer.SetVertexBufferData(currentVertexBufferPos++, D_under);
							
				mVertexBuffer.SetTexCoordBufferData(currentTextCoordBufferPos++, 0 ,0);
				mVertexBuffer.SetTexCoordBufferData(currentTextCoordBufferPos++, 0 , leftMaxTexCoordY);
				mVertexBuffer.SetTexCoordBufferData(currentTextCoordBufferPos++, 1 ,0);
				mVertexBuffer.SetTexCoordBufferData(currentTextCoordBufferPos++, 1 , leftMaxTexCoordY);
				
				mVertexBuffer.SetNormalBufferData(currentNormalBufferPos++, N);			
				mVertexBuffer.SetNormalBufferData(currentNormalBufferPos++, N);	
				mVertexBuffer.SetNormalBufferData(currentNormalBufferPos++, N);			
				mVertexBuffer.SetNormalBufferData(currentNormalBufferPos++, N);	
				
				// The winding is reversed relative to the start cap, which faces the other way.
				mVertexBuffer.mIndexBuffer.put(currentIndexBufferPos++, (char) (0 + currentIndiceVertexPos)); 
				mVertexBuffer.mIndexBuffer.put(currentIndexBufferPos++, (char) (2 + currentIndiceVertexPos));
				mVertexBuffer.mIndexBuffer.put(currentIndexBufferPos++, (char) (1 + currentIndiceVertexPos)); 
				mVertexBuffer.mIndexBuffer.put(currentIndexBufferPos++, (char) (1 + currentIndiceVertexPos));
				mVertexBuffer.mIndexBuffer.put(currentIndexBufferPos++, (char) (2 + currentIndiceVertexPos));
				mVertexBuffer.mIndexBuffer.put(currentIndexBufferPos++, (char) (3 + currentIndiceVertexPos));
			}
			
			// Rewinds the buffers to their start before the data is consumed.
			mVertexBuffer.mFloatVertexBuffer.position(0);
			mVertexBuffer.mFloatTexCoordBuffer.position(0);
			mVertexBuffer.mIndexBuffer.position(0);
		}		
	}

	// Update the rotation angle of the portal
	public static void RotatePortalsRotationAngle(float timeStep)
	{
		// 2.5 radians per unit of timeStep. The angle is static, so one call per frame turns every
		// portal.
		mPortalAngleRotation += timeStep * 2.5f;
	}
	
	// Update the portal to render, by rotating their textCoord accordingly to the "mPortalAngleRotation" value
	public static void UpdatePortalsCommonVertexBuffer()
	{
		// Needs BuildPortals to have created the shared buffer first. The texture square has
		// half-side L around the centre (0.5,0.5) in 0..1 space.
		float L = 0.7f;
		float cosAngle = (float) Math.cos(mPortalAngleRotation);
		float sinAngle = (float) Math.sin(mPortalAngleRotation);
		// Rotates the corners (±L, ±L) by the angle and maps them to 0..1 with (v + 1) × 0.5.
		// Corners lie 0.7 × 0.5 × √2 ≈ 0.495 from the centre, so they stay inside 0..1 at any
		// angle. At angle 0, A is (0.15,0.15) and D is (0.85,0.85).
		float tc_Ax = ( -(L * cosAngle) - (L * sinAngle) + 1.0f) * 0.5f;
		float tc_Ay = (	(L * sinAngle) - (L * cosAngle) + 1.0f) * 0.5f;
		float tc_Bx = (	(L * cosAngle) - (L * sinAngle) + 1.0f) * 0.5f;
		float tc_By = ( -(L * sinAngle) - (L * cosAngle) + 1.0f) * 0.5f;
		float tc_Cx = ( -(L * cosAngle) + (L * sinAngle) + 1.0f) * 0.5f;
		float tc_Cy = (  (L * sinAngle) + (L * cosAngle) + 1.0f) * 0.5f;
		float tc_Dx = (  (L * cosAngle) + (L * sinAngle) + 1.0f) * 0.5f;
		float tc_Dy = ( -(L * sinAngle) + (L * cosAngle) + 1.0f) * 0.5f;
		
		// Absolute puts leave the buffer position unchanged.
		mVertexBufferPortalTextCoord.mFloatTexCoordBuffer.put(0, tc_Ax);
		mVertexBufferPortalTextCoord.mFloatTexCoordBuffer.put(1, tc_Ay);
		mVertexBufferPortalTextCoord.mFloatTexCoordBuffer.put(2, tc_Bx);
		mVertexBufferPortalTextCoord.mFloatTexCoordBuffer.put(3, tc_By);
		mVertexBufferPortalTextCoord.mFloatTexCoordBuffer.put(4, tc_Cx);
		mVertexBufferPortalTextCoord.mFloatTexCoordBuffer.put(5, tc_Cy);
		mVertexBufferPortalTextCoord.mFloatTexCoordBuffer.put(6, tc_Dx);
		mVertexBufferPortalTextCoord.mFloatTexCoordBuffer.put(7, tc_Dy);
	}
	
	// Create the portals (one at the start of the track, the other at the end)
	public void BuildPortals()
	{
		// Scratch corners reused for the shared buffer and both portals.
		Vec3f A = new Vec3f();
		Vec3f B = new Vec3f();
		Vec3f C = new Vec3f();
		Vec3f D = new Vec3f();		
		
		// If the common vertex buffer doesn't exist, it has to be created. A portal contains 4 vertex, forming a quad.
		if( mVertexBufferPortalTextCoord == null )
		{
			// The shared buffer's vertices are all at the origin, so only its texture coordinates
			// and indices matter.
			A.set(0, 0, 0);
			B.set(A);
			C.set(A);
			D.set(A);
			
			// Created once for all portions; later calls skip this block.
			mVertexBufferPortalTextCoord = new VertexBuffer();
			mVertexBufferPortalTextCoord.AllocateVertexBuffer(4, 4, true, false, 0);
			mVertexBufferPortalTextCoord.SetVertexBufferData(0, A);
			mVertexBufferPortalTextCoord.SetTexCoordBufferData(0, 0, 0); //A texture
			mVertexBufferPortalTextCoord.SetVertexBufferData(1, B);
			mVertexBufferPortalTextCoord.SetTexCoordBufferData(1, 1, 0); //B texture
			mVertexBufferPortalTextCoord.SetVertexBufferData(2, C);
			mVertexBufferPortalTextCoord.SetTexCoordBufferData(2, 0, 1); //C texture
			mVertexBufferPortalTextCoord.SetVertexBufferData(3, D);
			mVertexBufferPortalTextCoord.SetTexCoordBufferData(3, 1, 1); //D texture
			
			// A portal is formed of two triangles.
			mVertexBufferPortalTextCoord.mIndexBuffer.put(0, (char)0); //triangle 1
			// Four indices; unlike the next-track portal, vertices 1 and 2 are swapped.
			mVertexBufferPortalTextCoord.mIndexBuffer.put(1, (char)2);
			mVertexBufferPortalTextCoord.mIndexBuffer.put(2, (char)1);
			mVertexBufferPortalTextCoord.mIndexBuffer.put(3, (char)3); //triangle 2
		}
		
		// Read by the rendering code to skip portions that have no portal.
		mHasSomePortalToRender = (mConnectedWithNextTrack == false || mConnectedWithPreviousTrack == false);
		
		// The "connectedWithNextTrack" value says if there is something on the next track.
		if( mConnectedWithNextTrack == false )
		{
			// The end portal stands on the last quad's end edge.
			TrackQuadArea aQuad = m_quadList[m_countSampling-1];
			// C and D are the two end corners, along +transversal and -transversal.
			A.set(aQuad.C);
			B.set(aQuad.D);
			// The base is dropped 0.7 below the surface along the end normal.
			A.setV0PlusScaledV1(A, -0.7f, aQuad.trackPositionEnd.m_curveNormal);
			B.setV0PlusScaledV1(B, -0.7f, aQuad.trackPositionEnd.m_curveNormal);
			// The top is 1.5 × half-width above the base. Example: half-width 2 gives a portal
			// from -0.7 to +2.3 relative to the surface.
			C.setV0PlusScaledV1(A, aQuad.trackPositionEnd.m_trackTransversalLength * 1.5f, aQuad.trackPositionEnd.m_curveNormal);
			D.setV0PlusScaledV1(B, aQuad.trackPositionEnd.m_trackTransversalLength * 1.5f, aQuad.trackPositionEnd.m_curveNormal);
			
			// A new buffer is made on every call, holding only positions and indices.
			mVertexBufferPortalNextTrack = new VertexBuffer();
			mVertexBufferPortalNextTrack.AllocateVertexBuffer(4, 4, false, false, 0);
			mVertexBufferPortalNextTrack.SetVertexBufferData(0, A);
			mVertexBufferPortalNextTrack.SetVertexBufferData(1, B);
			mVertexBufferPortalNextTrack.SetVertexBufferData(2, C);
			mVertexBufferPortalNextTrack.SetVertexBufferData(3, D);
			// Plain order 0,1,2,3, opposite in winding to the start portal, since the two ends
			// face opposite ways.
			mVertexBufferPortalNextTrack.mIndexBuffer.put(0, (char)0); //triangle 1
			mVertexBufferPortalNextTrack.mIndexBuffer.put(1, (char)1);
			mVertexBufferPortalNextTrack.mIndexBuffer.put(2, (char)2);
			mVertexBufferPortalNextTrack.mIndexBuffer.put(3, (char)3); //triangle 2
		}
		
		// The "ConnectedWithPreviousTrack" value says if there is something on the previous track.
		if( mConnectedWithPreviousTrack == false )
		{
			// The start portal uses the same layout on quad 0's start edge.
			TrackQuadArea aQuad = m_quadList[0];
			A.set(aQuad.A);
			B.set(aQuad.B);
			A.setV0PlusScaledV1(A, -0.7f, aQuad.trackPositionStart.m_curveNormal);
			B.setV0PlusScaledV1(B, -0.7f, aQuad.trackPositionStart.m_curveNormal);
			C.setV0PlusScaledV1(A, aQuad.trackPositionStart.m_trackTransversalLength * 1.5f, aQuad.trackPositionStart.m_curveNormal);
			D.setV0PlusScaledV1(B, aQuad.trackPositionStart.m_trackTransversalLength * 1.5f, aQuad.trackPositionStart.m_curveNormal);
			
			mVertexBufferPortalPreviousTrack = new VertexBuffer();
			mVertexBufferPortalPreviousTrack.AllocateVertexBuffer(4, 4, false, false, 0);
			mVertexBufferPortalPreviousTrack.SetVertexBufferData(0, A);
			mVertexBufferPortalPreviousTrack.SetVertexBufferData(1, B);
			mVertexBufferPortalPreviousTrack.SetVertexBufferData(2, C);
			mVertexBufferPortalPreviousTrack.SetVertexBufferData(3, D);
			mVertexBufferPortalPreviousTrack.mIndexBuffer.put(0, (char)0); //triangle 1
			// Swapping 1 and 2 reverses the winding relative to the end portal.
			mVertexBufferPortalPreviousTrack.mIndexBuffer.put(1, (char)2);
			mVertexBufferPortalPreviousTrack.mIndexBuffer.put(2, (char)1);
			mVertexBufferPortalPreviousTrack.mIndexBuffer.put(3, (char)3); //triangle 2
		}
		
	}
	
	/**
	 * Merges every cylinder into one buffer by copying a template cylinder, scaling and placing
	 * each copy, and offsetting its indices.
	 */
	private void CreateVertexBufferForAllCylinders()
	{
		// Reset first, so an empty list leaves no stale mesh for Render.
		mVertexBufferCylinders = null;
		int countCylinder = listTrackCylinder.size();
				
		if( countCylinder != 0 )
		{
			// A single template is generated and copied for every cylinder.
			PrimitiveData aPrimitiveData = Primitive.GenerateCylinderData(1.0f, 1.0f,	1, 6, false, true, true, 1.0f, 1.0f);
			int vertexCountPerCylinder = aPrimitiveData.GetVertexCount();
			int indexCountPerCylinder = aPrimitiveData.GetIndexCount();
			mVertexBufferCylinders = new VertexBuffer();
			// Indices are stored as chars, so the total vertex count must stay below 65536.
			mVertexBufferCylinders.AllocateVertexBuffer(countCylinder * vertexCountPerCylinder, countCylinder * indexCountPerCylinder, true, true, 0);
			Vec3f position = new Vec3f();
			Vec3f normal = new Vec3f();
			Vec2f texCoord = new Vec2f();
			int startIndex, currentIndex;
			int currentVertexPosition = 0;
			int currentIndexPosition = 0;
			for( int n = 0; n < countCylinder; n++ )
			{
				TrackCylinder aCylinder = listTrackCylinder.get( n );
				// The texture is a 2×2 atlas: mTextureId 1 moves to the right half, 2 to the upper
				// half, 3 to both. Any other value keeps the first quadrant.
				float textureOffsetX = 0.001f;
				float textureOffsetY = 0.001f;
				// Ids 1 and 3 share the right column.
				if( aCylinder.mTextureId == 1 || aCylinder.mTextureId == 3 )
				{
					textureOffsetX = 0.5001f;
				}
				if( aCylinder.mTextureId == 2 || aCylinder.mTextureId == 3 )
				{
					textureOffsetY = 0.5001f;
				}
				// Each template vertex is copied, then transformed for this cylinder.
				for( int k = 0; k < vertexCountPerCylinder; k++ )
				{
					VertexInfo aVertexInfo = aPrimitiveData.GetVertexInfo( k );
					position.set( aVertexInfo.position );
					normal.set( aVertexInfo.normal );
					texCoord.set( aVertexInfo.texCoord );
					// The template is scaled by radius in X/Z and by height in Y, before
					// placement.
					position.X *= aCylinder.mCylinderRadius;
					position.Y *= aCylinder.mCylinderHeight;
					position.Z *= aCylinder.mCylinderRadius;
					// A scale of 0.4998 plus an offset maps 0..1 into 0.001..0.4999 or
					// 0.5001..0.9999, leaving a small gap so neighbouring quadrants do not bleed
					// in.
					texCoord.X = texCoord.X * 0.4998f + textureOffsetX;
					texCoord.Y = texCoord.Y * 0.4998f + textureOffsetY;
					
					// Moves the point and normal into place on the track; the normal goes through
					// transformVector, so translation does not apply to it.
					aCylinder.mMatrixPosition.transformPoint( position, position);
					aCylinder.mMatrixPosition.transformVector(normal, normal);
					
					mVertexBufferCylinders.SetVertexBufferData( currentVertexPosition, position );
					mVertexBufferCylinders.SetNormalBufferData( currentVertexPosition, normal );
					mVertexBufferCylinders.SetTexCoordBufferData( currentVertexPosition, texCoord );
					currentVertexPosition ++;
				}
				
				// The template's indices are shifted to this copy's first vertex. Example: with 30
				// vertices per cylinder, cylinder 2 starts at 60.
				startIndex = n * vertexCountPerCylinder;
				for( int k = 0; k < indexCountPerCylinder; k++ )
				{
					currentIndex = startIndex + aPrimitiveData.GetIndexValue( k );
					mVertexBufferCylinders.mIndexBuffer.put( currentIndexPosition, (char)currentIndex );
					currentIndexPosition ++;
				}
			}
		}
	}
	
	/**
	 * Forwards to the main, cylinder and banner buffers.
	 */
	public void InvalidateHardwareBuffers()
	{
		mVertexBuffer.InvalidateHardwareBuffers();
		
		if( mVertexBufferCylinders != null )
		{
			mVertexBufferCylinders.InvalidateHardwareBuffers();
		}
		
		if( mListTrackBanner != null )
		{
			int countTrackBanner = mListTrackBanner.size();
			for( int n = 0; n < countTrackBanner; n++ )
			{
				TrackBanner aTrackBanner = mListTrackBanner.get( n );
				aTrackBanner.mVertexBuffer.InvalidateHardwareBuffers();
			}
		}
	}

	/**
	 * Each buffer is released on gl and then invalidated.
	 */
	public void ReleaseHardwareBuffers(GL11 gl)
	{
		mVertexBuffer.ReleaseHardwareBuffers(gl);
		mVertexBuffer.InvalidateHardwareBuffers();
		
		if( mVertexBufferCylinders != null )
		{
			mVertexBufferCylinders.ReleaseHardwareBuffers(gl);
			mVertexBufferCylinders.InvalidateHardwareBuffers();
		}
		
		if( mListTrackBanner != null )
		{
			int countTrackBanner = mListTrackBanner.size();
			for( int n = 0; n < countTrackBanner; n++ )
			{
				TrackBanner aTrackBanner = mListTrackBanner.get( n );
				aTrackBanner.mVertexBuffer.ReleaseHardwareBuffers(gl);
				aTrackBanner.mVertexBuffer.InvalidateHardwareBuffers();
			}
		}
	}
	
	/**
	 * The main, cylinder and banner buffers must exist before Render or RenderElements bind their
	 * ids.
	 */
	public void GenerateHardwareBuffers(GL11 gl)
	{
		mVertexBuffer.GenerateHardwareBuffers(gl);
		
		if( mVertexBufferCylinders != null )
		{
			mVertexBufferCylinders.GenerateHardwareBuffers(gl);
		}

		if( mListTrackBanner != null )
		{
			int countTrackBanner = mListTrackBanner.size();
			for( int n = 0; n < countTrackBanner; n++ )
			{
				TrackBanner aTrackBanner = mListTrackBanner.get( n );
				aTrackBanner.mVertexBuffer.GenerateHardwareBuffers(gl);
			}
		}

		// glGetError reports any error recorded since its last call, so a failure in any buffer
		// above, or in earlier GL work, ends in this exception.
		if( gl.glGetError() != GL11.GL_NO_ERROR )
		{
			Log.e( "RollingSphere", "Fail to generate TrackPortion vbo" );
			throw new RuntimeException( "Faile to create VBO" );
		}
	}
	
	/**
	 * The diamond is placed in the quad under its coefficient, and that quad is remembered so
	 * RepositionTrackElements can restore it.
	 */
	public void AddTrackDiamond(TrackPosition aPos, int type)
	{
		TrackDiamond aTrackDiamond = new TrackDiamond(mainMenu, game, aPos, type);
		
		// Uses the same approximate lookup as the cylinders.
		TrackQuadArea aQuad = GetQuadAreaForCurveCoeff( aPos.m_curveCoeff );
		aTrackDiamond.mQuadArea = aQuad;
		
		PutTrackDiamondOnTrack( aTrackDiamond );
	}
	
	/**
	 * Inserts before the first diamond of the same type, or at the end if there is none. Example:
	 * types [1,2,2] plus a new 2 gives [1,new,2,2].
	 */
	private void PutTrackDiamondOnTrack(TrackDiamond aDiamond)
	{
		// Put the diamond into the list
		int index = 0;
		// A linear scan; the matching type stops it early.
		int countTrackDiamond = listTrackDiamonds.size();
		for( int n = 0; n < countTrackDiamond; n++ )
		{
			TrackDiamond aTrackDiamond = listTrackDiamonds.get( n );
			if( aTrackDiamond.mType == aDiamond.mType )
			{
				break;
			}
			index ++;
		}
		// mQuadArea must already be set, since it is used right after insertion.
		listTrackDiamonds.add( index, aDiamond );
		
		// Put the diamond into the quadrilateral
		aDiamond.mQuadArea.AddTrackDiamond( aDiamond );
	}
	
	/**
	 * Matches by identity. When it is found, the diamond leaves the list and its quad, then waits
	 * to be restored. A diamond that is not listed, or was already removed, is ignored, so it is
	 * never queued twice.
	 */
	public void RemoveTrackDiamond(TrackDiamond aTrackDiamond)
	{
		// Remove the diamond from the list
		int i = 0;
		int removalIndex = -1;
		int countTrackDiamond = listTrackDiamonds.size();
		for( int n = 0; n < countTrackDiamond; n++ )
		{
			TrackDiamond aTmp = listTrackDiamonds.get( n );
			// Comparison by reference, not by value.
			if( aTmp == aTrackDiamond )
			{
				removalIndex = i;
				break;
			}
			i ++;
		}
		if( removalIndex >= 0 )
		{
			// Removal by index shifts later entries down, which keeps the type grouping.
			listTrackDiamonds.remove( removalIndex );
			
			// Remove diamond from the quadrilateral
			aTrackDiamond.mQuadArea.RemoveTrackDiamond( aTrackDiamond );
			
			// Add to the list of removed trackdiamond
			listRemovedTrackDiamond.add( aTrackDiamond );
		}
	}

	/**
	 * No range check; ind must lie in 0..m_countSampling-1.
	 */
	public TrackQuadArea GetQuadArea(int ind)
	{
		return m_quadList[ind];
	}
	
	// Evaluate (not an accurate followup) the quadrilateral to pick using the curve coeff.
	public TrackQuadArea GetQuadAreaForCurveCoeff(float curveCoeff)
	{
		// The index is the coefficient times the sample count, truncated toward zero. Example: 0.5
		// × 54 gives quad 27. Near a boundary, float rounding may pick the neighbouring quad.
		int ind = (int)(curveCoeff / (1.0f/m_countSampling));
		// Clamping sends 1.0 (index 54) to quad 53 and negative values to quad 0, so any
		// coefficient returns a quad.
		ind = Common.Clamp(ind, 0, m_countSampling - 1);
		
		return m_quadList[ind];
	}
	
	/**
	 * The cylinder joins the list and its quad at once. It appears on screen only after
	 * CreateVertexBufferForAllCylinders runs again.
	 */
	public TrackCylinder AddTrackCylinder( TrackPosition aPos, float radiusWorld, float heightWorld, int textDirectionId)
	{
		// Add a cylinder to the list
		TrackCylinder aTrackCylinder = new TrackCylinder( mainMenu, game, aPos, radiusWorld, heightWorld, textDirectionId);
		listTrackCylinder.add( aTrackCylinder);
		
		// Add the cylinder to the quadrilateral objects list
		TrackQuadArea aQuad = GetQuadAreaForCurveCoeff( aPos.m_curveCoeff );
		// Registered in the quad under its coefficient.
		aQuad.AddTrackCylinder( aTrackCylinder );
		
		return aTrackCylinder;
	}
	
	public void RemoveCylindersBetweenRange( float minCurveCoeff, float maxCurveCoeff )
	{
		if( listTrackCylinder != null )
		{
			int n = 0;
			// A while loop, because removals shift the list; n advances only when an entry is
			// kept.
			while( n < listTrackCylinder.size() )
			{
				TrackCylinder aCylinder = listTrackCylinder.get( n );
				// Both bounds are exclusive, so a cylinder exactly at minCurveCoeff or
				// maxCurveCoeff stays.
				if( minCurveCoeff < aCylinder.mTrackPosition.m_curveCoeff && maxCurveCoeff >  aCylinder.mTrackPosition.m_curveCoeff )
				{
					listTrackCylinder.remove( n );
					
					// Remove the cylinder from the quadrilateral list of objects
					TrackQuadArea aQuad = GetQuadAreaForCurveCoeff( aCylinder.mTrackPosition.m_curveCoeff );
					// The quad is looked up again with the same function used when adding, so the
					// cylinder is removed from the quad it was put in. The merged mesh is
					// unchanged until it is rebuilt.
					aQuad.RemoveTrackCylinder( aCylinder );
				}
				else
				{
					// Moves on only when nothing was removed at n.
					n ++;
				}
			}
		}
	}
	
	/**
	 * Draws from buffer objects with zero offsets, so GenerateHardwareBuffers must have run.
	 */
	public void Render(GL11 gl)
	{
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		// Bind vertex
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, mVertexBuffer.mVertBufferId);
		// Positions are three floats with no stride.
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, 0);

		//   bind texture & normals
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, mVertexBuffer.mTextureCoordBufferId);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, mVertexBuffer.mNormalBufferId);
		gl.glNormalPointer(GL10.GL_FLOAT, 0, 0);
		// The index buffer is bound once and both draw calls below read from it.
		gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, mVertexBuffer.mIndexBufferId);
		
		// When a second texture is set, the first quads are drawn with it and the rest with
		// trackTexture.
		if( trackTexture2 != null )
		{
			// 1-First draw the quads using the second texture
			int countVertex = this.trackTexture2CountQuad * 6 * 4;
			// One sample writes 24 indices (four faces of six). Example: 10 quads cover 240
			// indices.
			trackTexture2.BindTexture(gl);
			// The first draw covers those indices from offset 0.
			gl.glDrawElements(GL10.GL_TRIANGLES, countVertex, GL10.GL_UNSIGNED_SHORT, 0);
			
			// 2-Then draw the rest of the track
			trackTexture.BindTexture(gl);
			// The offset is in bytes and unsigned shorts are 2 bytes, so 240 indices start at byte
			// 480.
			gl.glDrawElements(GL10.GL_TRIANGLES, mVertexBuffer.mIndexCount - countVertex, GL10.GL_UNSIGNED_SHORT, countVertex * 2);
		}
		else
		{
			// Without a second texture, one draw covers the whole mesh.
			trackTexture.BindTexture(gl);
			gl.glDrawElements(GL10.GL_TRIANGLES, mVertexBuffer.mIndexCount, GL10.GL_UNSIGNED_SHORT, 0);
		}
		
		// Render cylinders
		if( mVertexBufferCylinders != null )
		{
			// Bind vertex
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, mVertexBufferCylinders.mVertBufferId);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, 0);

			//   bind texture & normals
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, mVertexBufferCylinders.mTextureCoordBufferId);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, mVertexBufferCylinders.mNormalBufferId);
			gl.glNormalPointer(GL10.GL_FLOAT, 0, 0);
			gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, mVertexBufferCylinders.mIndexBufferId);
			
			// Every cylinder shares one atlas texture, which is why their coordinates fall in
			// quadrants.
			mainMenu.mTexturesLibrary.mCylinderTexture.BindTexture( gl );
			gl.glDrawElements(GL10.GL_TRIANGLES, mVertexBufferCylinders.mIndexCount, GL10.GL_UNSIGNED_SHORT, 0);
		}
		
		// Unbinds the buffers and disables the client states so later draws are unaffected.
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}
	
	/**
	 * Banners are drawn with culling, so only the copy facing the camera shows, and with lighting
	 * off, since no normals are set for them.
	 */
	public void RenderElements(GL11 gl)
	{
		if( mListTrackBanner != null )
		{
			// Culling is what hides the back copy of each banner.
			gl.glEnable(GL10.GL_CULL_FACE);
			gl.glDisable(GL10.GL_LIGHTING);
			int countTrackBanner = mListTrackBanner.size();
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			
			// Each banner binds its own texture and buffers before its draw.
			for( int n = 0; n < countTrackBanner; n++ )
			{
				TrackBanner aTrackBanner = mListTrackBanner.get( n );
				// Each banner can carry a different texture.
				aTrackBanner.mTexture.BindTexture( gl );
				gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, aTrackBanner.mVertexBuffer.mVertBufferId);
				gl.glVertexPointer(3, GL10.GL_FLOAT, 0, 0);
				gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, aTrackBanner.mVertexBuffer.mTextureCoordBufferId);
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, 0);
				gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, aTrackBanner.mVertexBuffer.mIndexBufferId);
				gl.glDrawElements(GL10.GL_TRIANGLES, aTrackBanner.mVertexBuffer.mIndexCount, GL10.GL_UNSIGNED_SHORT, 0);
			}
			// Only the vertex and texture arrays were enabled, so only those are turned off.
			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

			gl.glEnable(GL10.GL_CULL_FACE);
			// Lighting is turned back on after the banners.
			gl.glEnable(GL10.GL_LIGHTING);
		}
	}
}
