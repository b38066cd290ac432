package com.telveza.utils.math;

public class Geometry {
	private final static float OFFSET_PRECISON = 0.001f;

	// return degrees as radians
	public static float DegreesToRadiansf(float angle) {
		return 0.017453292f * angle;
	}

	// return radians as degrees
	public static float RadiansToDegreesf(float angle) {
		return 57.29578f * angle;
	}

	// return degrees as radians
	public static double DegreesToRadiansd(double angle) {
		return 0.0174532925199433 * angle;
	}
	
	// return radians as degrees
	public static double RadiansToDegreesd(double angle) {
		return 57.29577951308232 * angle;
	}

	// cubic bezier function
	public static float CubicBezier(float c, float P0, float P1, float P2, float P3) {
		return (1.0f-c)*(1.0f-c)*(1.0f-c)*P0
		+ (1.0f-c)*3.0f*(1.0f-c)*c*P1
		+ (1.0f-c)*3.0f*c*c*P2
		+ c*c*c*P3;
	}

	public static Vec3f CubicBezier(float c, Vec3f P0, Vec3f P1, Vec3f P2, Vec3f P3) {
		float c0 = (1.0f-c)*(1.0f-c)*(1.0f-c);
		float c1 = (1.0f-c)*3.0f*(1.0f-c)*c;
		float c2 = (1.0f-c)*3.0f*c*c;
		float c3 = c*c*c;

		return new Vec3f(P0.X * c0 + P1.X * c1 + P2.X * c2 + P3.X * c3,
		P0.Y * c0 + P1.Y * c1 + P2.Y * c2 + P3.Y * c3,
		P0.Z * c0 + P1.Z * c1 + P2.Z * c2 + P3.Z * c3);
	}

	// return the point and tangent (normal) of a cubic bezier curve depending it's position between 0 and 1 (c)
	public static void CubicBezierNormal(float c, Vec3f P0, Vec3f P1, Vec3f P2, Vec3f P3,
									Vec3f point, Vec3f tang) {
		// Tangent by central difference at c ± OFFSET_PRECISON. Near the ends this samples the
		// curve polynomial just outside 0..1. The 0.5 factor is cancelled by normalize.
		point.set(CubicBezier(c, P0, P1, P2, P3)); // get actual position (point)
		Vec3f nextVec = CubicBezier(c + OFFSET_PRECISON, P0, P1, P2, P3);
		Vec3f previousVec = CubicBezier(c - OFFSET_PRECISON, P0, P1, P2, P3);

		tang.X = (nextVec.X-previousVec.X) * 0.5f;
		tang.Y = (nextVec.Y-previousVec.Y) * 0.5f;
		tang.Z = (nextVec.Z-previousVec.Z) * 0.5f;
		tang.normalize(); // normalize tang to get the normal
	}

	// return true if p1 & p2 on the same side of the line defined by points a & b
	public static boolean IsOnSameSide(Vec3f P1, Vec3f P2, Vec3f A, Vec3f B) {
		float tmp0;
		float tmp1;

		float cp1x;
		float cp1y;

		float cp2x;
		float cp2y;
		float cp2z;

		float ab_x = B.X - A.X;
		float ab_y = B.Y - A.Y;
		float ab_z = B.Z - A.Z;

		float ap1_x = P1.X - A.X;
		float ap1_y = P1.Y - A.Y;
		float ap1_z = P1.Z - A.Z;

		float ap2_x = P2.X - A.X;
		float ap2_y = P2.Y - A.Y;
		float ap2_z = P2.Z - A.Z;

		// set cp1 = ab x ap1
		tmp0 = ab_y * ap1_z;
		tmp1 = ab_z * ap1_y;
		cp1x = tmp0 - tmp1;

		tmp0 = ab_z * ap1_x;
		tmp1 = ab_x * ap1_z;
		cp1y = tmp0 - tmp1;

		tmp0 = ab_x * ap1_y;
		tmp1 = ab_y * ap1_x;
		float cp1z = tmp0 - tmp1;

		// set cp2 = ab x ap2
		tmp0 = ab_y * ap2_z;
		tmp1 = ab_z * ap2_y;
		cp2x = tmp0 - tmp1;

		tmp0 = ab_z * ap2_x;
		tmp1 = ab_x * ap2_z;
		cp2y = tmp0 - tmp1;

		tmp0 = ab_x * ap2_y;
		tmp1 = ab_y * ap2_x;
		cp2z = tmp0 - tmp1;

		// check if p1+p2 are on same side
		float cp = cp1x * cp2x + cp1y * cp2y + cp1z * cp2z;

		return cp > 0 ? true : false; // <- NO PRECISION
	}

	// return true if p inside triangle(a,b,c)
	public static boolean IsPointInsideTriangle(Vec3f p, Vec3f VA, Vec3f VB, Vec3f VC) {
		// Each vertex is paired with its opposite edge. A p lying on an edge or vertex is
		// therefore reported outside.
		return ( IsOnSameSide(p, VA, VB, VC) && IsOnSameSide(p, VB, VA, VC) && IsOnSameSide(p, VC, VA, VB) );
	}

	// return true if the segment intersect a sphere
	// intersection (if not null) is filled with the first intersection point along the ray
	public static boolean GetIntersectionSphereSegment(Vec3f sphereCenter, float sphereRadius,
											 Vec3f rayOrigin, Vec3f rayDirection, float rayLength,
											 Vec3f intersection) {

		// proj is the distance along the ray only if rayDirection is unit length. Centers
		// projecting outside [-radius, rayLength + radius] are rejected before any square root.
		float tmpX = sphereCenter.X - rayOrigin.X;
		float tmpY = sphereCenter.Y - rayOrigin.Y;
		float tmpZ = sphereCenter.Z - rayOrigin.Z;

		float tmpX1 = tmpX * rayDirection.X;
		float tmpY1 = tmpY * rayDirection.Y;
		float tmpZ1 = tmpZ * rayDirection.Z;
		float proj = tmpX1 + tmpY1 + tmpZ1;

		if (proj < -sphereRadius)
			return false;

		if (proj > rayLength + sphereRadius)
			return false;

		// This is |origin - center|^2 - r^2, so delta below is the quadratic discriminant. A
		// negative delta means the infinite line misses the sphere.
		float powerToCenter = rayOrigin.distance2(sphereCenter) - sphereRadius * sphereRadius;

		// test if there is an intersection before perform the projection or not...
		float delta = proj * proj - powerToCenter;
		if ( delta < 0.0f )
			return false; // <- NO PRECISION

		if( intersection != null ) {
			float sqrtDelta = (float)Math.sqrt( delta );
			float t = proj - sqrtDelta;

			// special case: ray origin inside the sphere
			if( t < 0.0f ) {
				t = proj + sqrtDelta;
			}

			intersection.setV0PlusScaledV1(rayOrigin, t, rayDirection);
		}

		return true; // <- NO PRECISION
	}

	public static boolean GetIntersectionSphereTriangle(Vec3f A, Vec3f B, Vec3f C,
											  Vec3f triNormal,
											  Vec3f spherePos, float sphereRadius,
											  Vec3f intersection) {
		// fing out the intersection of the plane & the spherePos
		Vec3f tmpIntersection = Geometry.GetLinePlaneIntersection(spherePos, triNormal, A, triNormal);

		// tmpIntersection is the foot of the perpendicular from the sphere center to the triangle
		// plane.
		float radius2 = sphereRadius * sphereRadius;

		// test if sphere intersect the triangle plane
		if (tmpIntersection.distance2(spherePos) <= radius2) {
			// Inside the triangle, the foot itself is the contact. Otherwise the closest edge
			// point is tested, with a strict < instead of <=.
			if (IsPointInsideTriangle(tmpIntersection, A, B, C)) {
				intersection.set(tmpIntersection);
				return true;
			} else {
				Vec3f nearestPoint = GetClosestPointOnTheTriangle(tmpIntersection, A, B, C);

				// test if sphere intersect the nearest triangle's boundary line
				if (nearestPoint.distance2(spherePos) < radius2) {
					intersection.set(nearestPoint);
					return true;
				}
			}
		}

		return false;
	}

	// Return the position of the intersection point of a line & a plane 
	public static Vec3f GetLinePlaneIntersection(Vec3f lineNear, // position of the line
										Vec3f lineDir, // direction of the line
										Vec3f planePoint, // point of the plane
										Vec3f planeNormal) // normal of the plane

	{
		float linePlaneX = planePoint.X - lineNear.X;
		float linePlaneY = planePoint.Y - lineNear.Y;
		float linePlaneZ = planePoint.Z - lineNear.Z;

		// dist is in units of lineDir's length. Returns null when |n·lineDir| < 5e-7, that is,
		// when the line is nearly parallel to the plane.
		float numerator = planeNormal.X * linePlaneX + planeNormal.Y * linePlaneY + planeNormal.Z * linePlaneZ;
		float denominator = planeNormal.X * lineDir.X + planeNormal.Y * lineDir.Y + planeNormal.Z * lineDir.Z;

		// if dot is null, then the line is orthogonal with the plane normal (=> or included into the plane)
		if (((denominator < 0.0f) ? -denominator : denominator ) < Common.MINVALUEf ) // <- PRECISION
		{
			return null;
		}

		float dist = numerator / denominator;

		return new Vec3f(
			lineNear.X + dist * lineDir.X,
			lineNear.Y + dist * lineDir.Y,
			lineNear.Z + dist * lineDir.Z);
	}
	

	// Return the vector resulting of the orthogonal projection of a vector on a plane defined by a point & a normal
	public static Vec3f GetOrthogonalProjectionVectorOnPlane(Vec3f vector, // vector to project
										Vec3f planePoint, // point of the plane
										Vec3f planeNormal) // normal of the plane
	{
		// fing out the intersection of the plane & the point
		Vec3f PV = planePoint.addNew(vector); // get the plane point to vector
		// planePoint + vector is dropped onto the plane along the normal, then made relative to
		// planePoint. A zero vector is returned when the intersection is null.
		Vec3f intersection = GetLinePlaneIntersection(PV, planeNormal, planePoint, planeNormal);

		if (intersection == null)
			intersection = new Vec3f(0.0f, 0.0f, 0.0f);
		else
			{
				// compute the plane to vector
				intersection.X -= planePoint.X;
				intersection.Y -= planePoint.Y;
				intersection.Z -= planePoint.Z;
			}

		return intersection;
	}
	

	// Return the point resulting of the orthogonal projection of a point on a plane defined by a point & a normal
	public static Vec3f GetOrthogonalProjectionPointOnPlane(Vec3f p, // point to project
										Vec3f planePoint, // plane point
										Vec3f planeNormal) // plane normal
	{
		// fing out the intersection of the plane & the point
		Vec3f intersection = GetLinePlaneIntersection(p, planeNormal, planePoint, planeNormal);
		// Null when planeNormal·planeNormal is below 5e-7.
		return intersection;
	}
	

	// set the normal of a triangle defined by 3 points
	public static void SetTriangleNormal(Vec3f A, Vec3f B, Vec3f C, Vec3f triNormal) {
		// to calculate the normal, do a Cross Product of two 
		// vectors originating from the verticies that are in the polygon
		// to acheive this, we need three points among the verticies

		// U & V
		float ux = B.X - A.X;
		// The normal follows the right-hand rule for A→B→C, so swapping B and C flips it.
		float uy = B.Y - A.Y;
		float uz = B.Z - A.Z;
		float vx = C.X - A.X;
		float vy = C.Y - A.Y;
		float vz = C.Z - A.Z;

		// x, y & z values
		triNormal.X = uy * vz - uz * vy;
		triNormal.Y = uz * vx - ux * vz;
		triNormal.Z = ux * vy - uy * vx;
		triNormal.normalize();
	}
	

	// Return the closest point on the triangle defined by 3 points from a point
	public static Vec3f GetClosestPointOnTheTriangle(Vec3f P, Vec3f A, Vec3f B, Vec3f C) {
		Vec3f AB = GetClosestPointOnTheSegment(P, A, B);
		Vec3f BC = GetClosestPointOnTheSegment(P, B, C);
		Vec3f CA = GetClosestPointOnTheSegment(P, C, A);

		Vec3f tmp = new Vec3f();
		tmp.setV0MinusV1(P, AB);
		float d1 = tmp.length2();
		
		tmp.setV0MinusV1(P, BC);
		float d2 = tmp.length2();
		
		tmp.setV0MinusV1(P, CA);
		float d3 = tmp.length2();

		// Picks the smallest of d1, d2, d3. Ties favour BC over AB, and CA over either.
		Vec3f res = AB;
		if (d1 < d2) {
			if (d1 >= d3)
				res = CA;
		} else {
			res = BC;
			if (d2 >= d3)
				res = CA;
		}
		
		return res;
	}
	

	// Return the closest point from a point on a line defined by a point A & a normalized direction
	public static Vec3f GetClosestPointOnTheNormalizedLine(Vec3f P, Vec3f A, Vec3f normalizedLineDirection) {
		// The direction must be unit length. The result is not limited to a segment.
		float px = P.X - A.X;
		float py = P.Y - A.Y;
		float pz = P.Z - A.Z;

		float dotvalue = normalizedLineDirection.X * px + normalizedLineDirection.Y * py + normalizedLineDirection.Z * pz;

		return new Vec3f(
				A.X + dotvalue * normalizedLineDirection.X,
				A.Y + dotvalue * normalizedLineDirection.Y,
				A.Z + dotvalue * normalizedLineDirection.Z);
	}
	

	// Return the closest point on a segment AB from a point
	public static Vec3f GetClosestPointOnTheSegment(Vec3f P, Vec3f A, Vec3f B) {
		Vec3f res = new Vec3f();

		Vec3f vecAP = P.subtractNew(A);
		Vec3f vecAB = B.subtractNew(A);

		// normalize returns the former length, so dotvalue and length are both distances from A
		// along AB.
		float length = vecAB.normalize();
		float dotvalue = vecAB.dot(vecAP);

		if (dotvalue < 0.0f) {
			res.set(A);
		} else if (dotvalue > length) {
			res.set(B);
		} else {
			res.setV0PlusScaledV1(A, dotvalue, vecAB);
		}
		
		return res;
	}
}
