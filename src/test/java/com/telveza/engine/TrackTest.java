/*
 * Builds Game objects directly from the levels of WorldInformation.InitWorlds, using the MainMenu
 * of a newly created activity. It then moves MovingEntity balls by hand with a fixed 16 ms step to
 * check the track geometry: portions forming a ring, joins and portals, falling past an edge and
 * being set back, bouncing off a cylinder, and how TrackPosition adds the transversal offset to
 * the curve. No frame loop runs, so only the test moves a ball, mostly through Step. Private
 * fields such as mTrack and countActifBillboard are read with Get.
 */
package com.telveza.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telveza.framework.SkyBallActivity;
import com.telveza.levels.LevelGenerator;
import com.telveza.levels.LevelInformation;
import com.telveza.levels.WorldInformation;
import com.telveza.utils.math.Vec3f;

import java.lang.reflect.Field;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// The tracks of the levels and the balls rolling on them, in races built as MainMenu builds them
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackTest
{
	/**
	 * One 60 fps frame in seconds. A ball at speed 90 covers 90 * 0.016 = 1.44 per step, so 90 *
	 * DT * 1.1 = 1.584 is one step plus a 10% margin, used below to rule out jumps.
	 */
	private static final float DT = 0.016f;
	private MainMenu menu;
	private WorldInformation[] worlds = WorldInformation.InitWorlds();

	@Before
	public void setUp() throws Exception
	{
		menu = (MainMenu)Get(Robolectric.buildActivity(SkyBallActivity.class).create().get(), "mMainMenu");
	}

	/**
	 * getDeclaredField looks only at the object's own class, so a field inherited from a
	 * superclass is not found.
	 */
	private static Object Get(Object o, String name) throws Exception
	{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * One frame for a ball: Update first, then MoveEntity, with the same step.
	 */
	private static void Step(MovingEntity e) { e.Update(DT); e.MoveEntity(DT); }

	/**
	 * Places a ball on the given portion at curve coeff coeff. SetIA receives !player, so
	 * opponents and the player differ there. The speed is set directly, so the ball moves at full
	 * speed from the first step.
	 */
	private static MovingEntity Ball(Game game, boolean player, TrackPortion portion, float coeff, float speed)
	{
		MovingEntity e = new MovingEntity(null, game, player, portion, coeff);
		e.SetIA(!player, speed);
		e.mEntitySpeed = speed;
		return e;
	}

	// A player that steers only to stay on the track: it turns back toward the middle
	private static void SteerToStayOnTrack(MovingEntity e)
	{
		TrackPosition p = e.mTrackPosition;
		// The dot with the transversal measures how much the heading points sideways, and 0.05
		// times the factor adds a pull that grows with distance from the middle. Doubled and
		// clamped to ±0.1, this becomes the turn: a ball 4 off the middle heading straight gives
		// 0.2, doubled to 0.4, clamped to 0.1.
		float toTheLeft = e.mDisplacementDirection.dot(p.m_curveTransversal) + p.m_transversalPositionFactor * 0.05f;
		e.RotateSphereDisplacementDirectionOnTrack(Math.max(-0.1f, Math.min(0.1f, toTheLeft * 2.f)));
	}

	@Test
	public void everyPlayableLevelIsARingOfItsOwnThatBallsLapAndTheOthersHaveNoTrack() throws Exception
	{
		int portals = 0, levelsAllJoined = 0;
		HashSet<Float> lengths = new HashSet<Float>();
		// Worlds 0 to 2, three levels each, are the playable ones; world 3 is checked at the end.
		for (int w = 0; w < 3; w++)
			for (int l = 0; l < 3; l++)
			{
				LevelInformation level = worlds[w].GetLevel(l);
				Game game = new Game(menu, level);
				Track track = (Track)Get(game, "mTrack");
				int n = track.m_countTrackPortion;
				// Each portion takes four control points, so the portion count is the array length
				// divided by 4.
				assertEquals(LevelGenerator.GetTrackControlPoints(level).length / 4, n);
				int[] textures = LevelGenerator.GetTrackPortionTextureId(level);
				int levelPortals = 0;
				float length = 0;
				for (int k = 0; k < n; k++)
				{
					// The modulo wraps the last portion onto the first, so the check passes only
					// if the portions form a closed ring.
					TrackPortion p = track.GetTrackPortion(k), next = track.GetTrackPortion((k + 1) % n);
					assertSame(next, p.mNextTrackPortion);
					assertEquals(textures[k], p.trackTexture.mTextureRawResourcesId);
					// A joined portion's last quad links to the first quad of the next portion. An
					// unjoined end is counted as a portal.
					if (p.mConnectedWithNextTrack)
						assertSame(next.m_quadList[0], p.m_quadList[p.m_countSampling - 1].m_nextQuadArea);
					else
						levelPortals++;
					// A portion renders a portal exactly when either of its ends is unjoined.
					assertEquals(!p.mConnectedWithNextTrack || !p.mConnectedWithPreviousTrack, p.mHasSomePortalToRender);
					for (TrackQuadArea q : p.m_quadList)
						length += q.m_quadCurvePositionDistance;
				}
				portals += levelPortals;
				levelsAllJoined += levelPortals == 0 ? 1 : 0;
				// The length is the summed curve distance of every quad. Nine distinct values
				// across nine levels means no two levels share a track.
				lengths.add(length);

				// A lap: the player at 90 steering only to stay on the track, and the AI, fall nowhere
				MovingEntity player = game.mMovingEntity;
				player.mEntitySpeedToReach = 90.f;
				// Up to 3600 steps (57.6 s) until the player passes n portions plus 0.1. Track
				// distance grows by one per portion, so n is one full lap.
				for (int i = 0; i < 60 * 60 && player.mTotalDistanceTravelledOnTheTrack < n + 0.1f; i++)
				{
					SteerToStayOnTrack(player);
					for (MovingEntity e = game.mListMovingEntities; e != null; e = e.nextMovingEntity)
					{
						Step(e);
						// Every ball, AI included, must stay in mAction 0 for the whole lap; the
						// edge test shows a ball past the edge switches to 1.
						assertEquals("world " + w + " level " + l, 0, e.mAction);
					}
				}
				assertTrue(player.mTotalDistanceTravelledOnTheTrack > n);
				// Each ball must also have covered at least 30% of a lap in the same time.
				for (MovingEntity e = game.mListMovingEntities; e != null; e = e.nextMovingEntity)
					assertTrue(e.mTotalDistanceTravelledOnTheTrack > 0.3f * n);
			}
		assertTrue(portals >= 1);
		assertTrue(levelsAllJoined >= 1);
		assertEquals(9, lengths.size());

		for (LevelInformation level : worlds[3].Levels)
		{
			assertNull(LevelGenerator.GetTrackControlPoints(level));
			// fail() throws AssertionError, which catch (Exception) does not catch, so the test
			// fails if the constructor returns.
			try { new Game(menu, level); fail(); } catch (Exception e) { }
		}
	}

	@Test
	public void aBallGoesOnIntoTheNextPortionJoinedOrThroughAPortalAndBack() throws Exception
	{
		Game game = new Game(menu, worlds[0].GetLevel(2));
		Track track = (Track)Get(game, "mTrack");
		Vec3f before = new Vec3f();

		// Joined: the ball rolls on without a jump, its distance one portion plus the coeff
		MovingEntity ball = Ball(game, true, track.GetTrackPortion(0), 0.98f, 90.f);
		while (ball.mTotalDistanceTravelledOnTheTrack < 1.f)
		{
			before.set(ball.mOrientedPosition.mPosition);
			Step(ball);
		}
		assertTrue(before.distance(ball.mOrientedPosition.mPosition) < 90.f * DT * 1.1f);
		TrackPosition onNext = new TrackPosition();
		onNext.SetPositionOnTrack(track.GetTrackPortion(1), ball.mTrackPosition.m_curveCoeff, 0.f);
		// Track distance counts whole portions passed plus the coeff on the current one, here 1 +
		// coeff. The ball's point equals the same coeff on portion 1 at the middle.
		assertEquals(1.f + ball.mTrackPosition.m_curveCoeff, ball.mTotalDistanceTravelledOnTheTrack, 1e-5f);
		assertTrue(onNext.m_position.distance(ball.mTrackPosition.m_position) < 0.01f);

		// Portion 2 ends at a portal: the ball comes out of the one at the start of portion 3,
		// in the middle of the track and going its way
		TrackPortion end = track.GetTrackPortion(2), start = track.GetTrackPortion(3);
		assertFalse(end.mConnectedWithNextTrack);
		ball = Ball(game, true, end, 0.98f, 90.f);
		while (ball.mTotalDistanceTravelledOnTheTrack < 1.f)
			Step(ball);
		// After crossing, the ball is over 50 away from where portion 2 ends and within one step
		// of portion 3's start, so it was moved through the portal, not rolled.
		assertTrue(end.GetLastTrackPosition().m_position.distance(ball.mTrackPosition.m_position) > 50.f);
		assertTrue(start.GetFirstTrackPosition().m_position.distance(ball.mTrackPosition.m_position) < 90.f * DT * 1.1f);
		assertEquals(0.f, ball.mTrackPosition.m_transversalPositionFactor, 0.01f);
		assertTrue(ball.mDisplacementDirection.dot(start.GetFirstTrackPosition().m_curveTang) > 0.999f);

		// Turned round, it goes back through the portal to the end of portion 2
		ball.RotateSphereDisplacementDirectionOnTrack((float)Math.PI);
		// Rolling backwards lowers the distance. The loop ends as soon as it drops to 1 or below,
		// and then the ball must be within one step of portion 2's end, with the distance still
		// above 0.99.
		while (ball.mTotalDistanceTravelledOnTheTrack > 1.f)
			Step(ball);
		assertTrue(end.GetLastTrackPosition().m_position.distance(ball.mTrackPosition.m_position) < 90.f * DT * 1.1f);
		assertTrue(ball.mTotalDistanceTravelledOnTheTrack > 0.99f);
	}

	@Test
	public void aBallPastTheEdgeFallsAndIsPutBackWhereItLeft() throws Exception
	{
		Game game = new Game(menu, worlds[0].GetLevel(0));
		TrackPortion portion = ((Track)Get(game, "mTrack")).GetTrackPortion(1);
		MovingEntity ball = Ball(game, true, portion, 0.3f, 60.f);
		ball.RotateSphereDisplacementDirectionOnTrack(-0.5f);	// to the left
		// Up to 200 steps at speed 60, starting at coeff 0.3 and turned 0.5, until mAction turns
		// 1.
		for (int i = 0; i < 200 && ball.mAction == 0; i++)
			Step(ball);
		assertEquals(1, ball.mAction);
		// The factor is beyond the half width when falling starts, and mTimeToFall already exceeds
		// 0.7.
		assertTrue(ball.mTrackPosition.m_transversalPositionFactor > ball.mTrackPosition.m_trackTransversalLength);
		assertTrue(ball.mTimeToFall > 0.7f);
		float distance = ball.mTotalDistanceTravelledOnTheTrack;
		float y = ball.mOrientedPosition.mPosition.Y;

		// The player's ball falls until Game puts it back
		for (int i = 0; i < 120; i++)
			Step(ball);
		// After 120 more steps (1.92 s) the player is still falling and over 10 lower. Its track
		// distance is exactly unchanged, so falling moves it only through space.
		assertEquals(1, ball.mAction);
		assertTrue(ball.mOrientedPosition.mPosition.Y < y - 10.f);
		assertEquals(distance, ball.mTotalDistanceTravelledOnTheTrack, 0.f);

		// RepositionEntityOnTrackBeforeFalling sets it rolling again at the same distance, inside
		// both edges. Its centre sits ENTITY_RADIUS along the curve normal from its track point.
		ball.RepositionEntityOnTrackBeforeFalling();
		assertEquals(0, ball.mAction);
		assertEquals(distance, ball.mTotalDistanceTravelledOnTheTrack, 1e-5f);
		TrackPosition p = ball.mTrackPosition;
		assertTrue(Math.abs(p.m_transversalPositionFactor) < p.m_trackTransversalLength);
		Vec3f onTrack = new Vec3f();
		onTrack.setV0PlusScaledV1(p.m_position, MovingEntity.ENTITY_RADIUS, p.m_curveNormal);
		assertTrue(onTrack.distance(ball.mOrientedPosition.mPosition) < 1e-4f);

		// An AI ball comes back by itself
		MovingEntity opponent = Ball(game, false, portion, 0.3f, 60.f);
		// A sharper -1.5 turn, moved by MoveEntity alone (without Update) until it leaves the
		// track.
		opponent.RotateSphereDisplacementDirectionOnTrack(-1.5f);
		for (int i = 0; i < 200 && opponent.mAction == 0; i++)
			opponent.MoveEntity(DT);
		assertEquals(1, opponent.mAction);
		// Full Steps for TIME_TO_FALL plus 0.1 s are enough for the AI ball to be rolling again,
		// with no call to RepositionEntityOnTrackBeforeFalling.
		for (float t = 0; t < MovingEntity.TIME_TO_FALL + 0.1f; t += DT)
			Step(opponent);
		assertEquals(0, opponent.mAction);
	}

	@Test
	public void aBallBouncesOffACylinderInDust() throws Exception
	{
		// World 1 level 0 has a cylinder in the middle of portion 2, at coeff 0.5
		Game game = new Game(menu, worlds[1].GetLevel(0));
		TrackPortion portion = ((Track)Get(game, "mTrack")).GetTrackPortion(2);
		TrackCylinder cylinder = portion.GetQuadAreaForCurveCoeff(0.5f).mListTrackCylinder.get(0);
		assertEquals(0.f, cylinder.mTrackPosition.m_transversalPositionFactor, 0.f);
		// Starting straight at coeff 0.4 and speed 90, the ball reaches the cylinder at coeff 0.5
		// within the 60 steps (0.96 s).
		MovingEntity ball = Ball(game, true, portion, 0.4f, 90.f);
		float closest = Float.MAX_VALUE, slowest = 90.f;
		for (int i = 0; i < 60; i++)
		{
			Step(ball);
			closest = Math.min(closest, ball.mTrackPosition.m_position.distance(cylinder.mTrackPosition.m_position));
			slowest = Math.min(slowest, ball.mEntitySpeed);
		}
		// The centres never come closer than the two radii minus 0.05, so the ball bounced instead
		// of passing through.
		assertTrue(closest > cylinder.mCylinderRadius + MovingEntity.ENTITY_RADIUS - 0.05f);
		// The bounce costs speed: from 90 it drops to 46 or less at some step, and the ball still
		// ends past coeff 0.55.
		assertTrue(slowest <= 46.f);
		assertTrue(ball.mTrackPosition.m_curveCoeff > 0.55f);
		assertEquals(12, (int)(Integer)Get(game, "countActifBillboard"));
	}

	@Test
	public void aTrackPositionIsTheCurvePlusItsTransversal() throws Exception
	{
		// A banked portion of world 1 level 0, 7.5 half wide
		TrackPortion portion = ((Track)Get(new Game(menu, worlds[1].GetLevel(0)), "mTrack")).GetTrackPortion(2);
		TrackPosition a = new TrackPosition();
		a.SetPositionOnTrack(portion, 0.1f, 3.f);
		assertEquals(7.5f, a.m_trackTransversalLength, 1e-4f);
		// The transversal is a unit vector at right angles to both the tangent and the normal.
		assertEquals(1.f, a.m_curveTransversal.length(), 1e-5f);
		assertEquals(0.f, a.m_curveTransversal.dot(a.m_curveTang), 1e-5f);
		assertEquals(0.f, a.m_curveTransversal.dot(a.m_curveNormal), 1e-5f);
		assertTrue(Math.abs(a.m_curveTransversal.Y) > 0.1f);	// banked
		Vec3f expected = new Vec3f();
		// m_position is the curve point plus the factor times the transversal, here 3 units along
		// it.
		expected.setV0PlusScaledV1(a.m_curvePosition, 3.f, a.m_curveTransversal);
		assertTrue(expected.distance(a.m_position) < 1e-4f);

		// The transversal of a world point above it along the normal is the same
		TrackPosition b = new TrackPosition();
		b.SetPositionOnTrack(portion, 0.1f, 0.f);
		// Moving a's point 5 along the normal and projecting it with SetTransversalCoeff drops the
		// normal part, so the factor is 3 again and b lands on a's point.
		expected.addScaledVector(5.f, a.m_curveNormal);
		b.SetTransversalCoeff(expected.X, expected.Y, expected.Z);
		assertEquals(3.f, b.m_transversalPositionFactor, 1e-4f);
		assertTrue(a.m_position.distance(b.m_position) < 1e-4f);
	}
}
