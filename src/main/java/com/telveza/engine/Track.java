package com.telveza.engine;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * The race track: a ring of Bézier portions cut from the level's control points, four points a
 * portion. A portion whose first point is the previous portion's last point is joined to it; one
 * that is not starts behind a portal, and the ball passes from one portal to the other.
 */
public class Track
{
	public MainMenu			mainMenu;
	public Game				game;
	public int				m_countTrackPortion;
	public TrackPortion []	m_listTrackPortion;

	public Track(MainMenu aMainMenu, Game aGame, TrackControlPoint [] aControlPoints)
	{
		mainMenu = aMainMenu;
		game = aGame;
		m_countTrackPortion = aControlPoints.length / 4;
		m_listTrackPortion = new TrackPortion[m_countTrackPortion];
		for( int n = 0; n < m_countTrackPortion; n++ )
		{
			// The ring: the first portion follows the last one
			TrackControlPoint previousEnd = aControlPoints[(n == 0 ? m_countTrackPortion * 4 : n * 4) - 1];
			TrackControlPoint start = aControlPoints[n * 4];
			boolean share = previousEnd.m_controlPoint.distance2(start.m_controlPoint) < 0.0001f;
			m_listTrackPortion[n] = new TrackPortion(this, share);
			m_listTrackPortion[n].SetControlPoints(start, aControlPoints[n * 4 + 1], aControlPoints[n * 4 + 2], aControlPoints[n * 4 + 3]);
		}

		// The connection flags are set before building, since the build closes with caps only the
		// ends that join nothing; LinkTrackPortion sets them again to the same values.
		for( int n = 0; n < m_countTrackPortion; n++ )
		{
			TrackPortion portion = m_listTrackPortion[n];
			portion.mConnectedWithPreviousTrack = portion.mShareControlPointWithPreviousTrack;
			portion.mConnectedWithNextTrack = GetTrackPortion((n + 1) % m_countTrackPortion).mShareControlPointWithPreviousTrack;
		}

		// The texture runs on from one portion to the next
		float textureCoordY = 0;
		for( int n = 0; n < m_countTrackPortion; n++ )
		{
			TrackPortion portion = m_listTrackPortion[n];
			portion.BuildTrackPortion(textureCoordY);
			textureCoordY = portion.m_quadList[portion.m_countSampling - 1].maxTexCoordY;
		}

		for( int n = 0; n < m_countTrackPortion; n++ )
		{
			m_listTrackPortion[n].LinkTrackPortion(GetTrackPortion((n + 1) % m_countTrackPortion));
		}
		for( int n = 0; n < m_countTrackPortion; n++ )
		{
			m_listTrackPortion[n].BuildPortals();
		}
	}

	public TrackPortion GetTrackPortion(int n)
	{
		return m_listTrackPortion[n];
	}

	public void RepositionTrackElements()
	{
		for( int n = 0; n < m_countTrackPortion; n++ )
		{
			m_listTrackPortion[n].RepositionTrackElements();
		}
	}

	public void GenerateHardwareBuffers(GL11 gl)
	{
		for( int n = 0; n < m_countTrackPortion; n++ )
		{
			m_listTrackPortion[n].GenerateHardwareBuffers(gl);
		}
	}

	public void ReleaseHardwareBuffers(GL11 gl)
	{
		for( int n = 0; n < m_countTrackPortion; n++ )
		{
			m_listTrackPortion[n].ReleaseHardwareBuffers(gl);
		}
	}

	// Draws the portions the frustrum sees, with their elements; true if one of them has a portal
	public boolean Render(GL11 gl)
	{
		boolean hasSomePortalToRender = false;
		for( int n = 0; n < m_countTrackPortion; n++ )
		{
			TrackPortion portion = m_listTrackPortion[n];
			portion.tmpIsDraw = game.frustrum.isBoxInFrustrum(portion.boundingBox);
			if( portion.tmpIsDraw )
			{
				portion.Render(gl);
				portion.RenderElements(gl);
				hasSomePortalToRender |= portion.mHasSomePortalToRender;
			}
		}
		return hasSomePortalToRender;
	}

	// Draws the portals of the portions drawn, unlit and glowing, their texture turning
	public void RenderPortals(GL11 gl)
	{
		TrackPortion.UpdatePortalsCommonVertexBuffer();
		gl.glDisable(GL10.GL_LIGHTING);
		gl.glDisable(GL10.GL_CULL_FACE);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
		gl.glDepthMask(false);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		mainMenu.mTexturesLibrary.mParticle1.BindTexture(gl);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, TrackPortion.mVertexBufferPortalTextCoord.mFloatTexCoordBuffer);
		for( int n = 0; n < m_countTrackPortion; n++ )
		{
			TrackPortion portion = m_listTrackPortion[n];
			if( portion.tmpIsDraw && portion.mHasSomePortalToRender )
			{
				if( !portion.mConnectedWithNextTrack )
				{
					RenderPortal(gl, portion.mVertexBufferPortalNextTrack);
				}
				if( !portion.mConnectedWithPreviousTrack )
				{
					RenderPortal(gl, portion.mVertexBufferPortalPreviousTrack);
				}
			}
		}
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDepthMask(true);
		gl.glDisable(GL10.GL_BLEND);
		gl.glEnable(GL10.GL_CULL_FACE);
		gl.glEnable(GL10.GL_LIGHTING);
	}

	private void RenderPortal(GL11 gl, VertexBuffer aPortal)
	{
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, aPortal.mFloatVertexBuffer);
		gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, 4, GL10.GL_UNSIGNED_SHORT, aPortal.mIndexBuffer);
	}
}
