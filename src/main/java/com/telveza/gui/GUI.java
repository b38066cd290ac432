package com.telveza.gui;

import com.jo.utils.utils.Utils;
import com.telveza.engine.Game;
import com.telveza.engine.GameSettings;
import com.telveza.engine.MainMenu;
import com.telveza.engine.VertexBuffer;
import com.telveza.utils.math.Vec3f;

import javax.microedition.khronos.opengles.GL11;

/**
 * Draws the 2D layer in the ortho view of MainMenu.SetOrthoMode (pixels, y down): the containers,
 * the race's HUD and the black fade. Every quad is mQuadVertexBuffer, a unit quad drawn from
 * client memory, placed by mGuiQuad or mGuiQuadBis; text goes through MainMenu.mLabelAscii.
 */
public class GUI
{
	public GuiQuadMatrix mGuiQuad = new GuiQuadMatrix();
	public GuiQuadMatrix mGuiQuadBis = new GuiQuadMatrix();
	public VertexBuffer mQuadVertexBuffer = new VertexBuffer();

	// set by the menus and the race
	public float fadeoutFactor = 0.f;			// black over the scene, 0 to 1
	public float iconLifeAlpha = 1.f;			// alpha of the life being lost
	public Vec3f lapColor = new Vec3f();
	public float lapScaleFactor = 0.f;			// the lap text grows by this after a lap
	public boolean lapParamsModified = false;
	public Vec3f digitsColor = new Vec3f();

	private MainMenu mainMenu;
	private int mScreenWidth = 1, mScreenHeight = 1;
	private char[] mTimeText = new char[5];

	public GUI(MainMenu menu)
	{
		mainMenu = menu;

		// unit quad as a triangle strip: (0,0) (1,0) (0,1) (1,1), the texture the same way up
		mQuadVertexBuffer.AllocateVertexBuffer(4, 4, true, false, 0);
		for (int c = 0; c < 4; c++)
		{
			float x = c & 1, y = c >> 1;
			mQuadVertexBuffer.SetVertexBufferData(c, new Vec3f(x, y, 0.f));
			mQuadVertexBuffer.SetTexCoordBufferData(c, x, y);
			mQuadVertexBuffer.mIndexBuffer.put(c, (char)c);
		}

		ReinitSceneComponent();
	}

	// the quad stays in client memory (the splash draws it before this runs): nothing to upload
	public void GenerateHardwareBuffers(GL11 gl)
	{
	}

	// the race's HUD back to its start: no fade, default colours, no lap effect
	public void ReinitSceneComponent()
	{
		fadeoutFactor = 0.f;
		iconLifeAlpha = 1.f;
		lapColor.set(GameSettings.GUI_DEFAULT_COLOR);
		lapScaleFactor = 0.f;
		lapParamsModified = false;
		digitsColor.set(GameSettings.GUI_DEFAULT_COLOR);
	}

	public void SetResolution(int w, int h)
	{
		mScreenWidth = w;
		mScreenHeight = h;
	}

	/**
	 * 2D states: no depth, light or culling, alpha blending, texturing, and the vertex and texture
	 * arrays pointing at the quad in client memory (after text or a sphere left VBOs bound).
	 */
	public void InitGuiRenderingStates(GL11 gl)
	{
		gl.glDisable(GL11.GL_DEPTH_TEST);
		gl.glDisable(GL11.GL_LIGHTING);
		gl.glDisable(GL11.GL_CULL_FACE);
		gl.glEnable(GL11.GL_BLEND);
		gl.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL11.GL_TEXTURE_2D);
		gl.glColor4f(1.f, 1.f, 1.f, 1.f);

		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
		gl.glDisableClientState(GL11.GL_NORMAL_ARRAY);
		gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(3, GL11.GL_FLOAT, 0, mQuadVertexBuffer.mFloatVertexBuffer);
		gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, mQuadVertexBuffer.mFloatTexCoordBuffer);
	}

	// back to the 3D states that MainMenu.onSurfaceCreated sets
	private void EndGuiRendering(GL11 gl)
	{
		gl.glColor4f(1.f, 1.f, 1.f, 1.f);
		gl.glDisableClientState(GL11.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		gl.glDisable(GL11.GL_BLEND);
		gl.glEnable(GL11.GL_CULL_FACE);
		gl.glEnable(GL11.GL_DEPTH_TEST);
	}

	// the splash is drawn outside the ortho view: it sets its own
	public void RenderSplashScreen(GL11 gl, GuiContainer container)
	{
		mainMenu.SetOrthoMode(gl);
		RenderContainer(gl, container);
		mainMenu.SetPerspectiveMode(gl);
	}

	public void RenderContainer(GL11 gl, GuiContainer container)
	{
		InitGuiRenderingStates(gl);
		container.Render(this, gl);
		EndGuiRendering(gl);
	}

	/**
	 * With a game, its HUD first; then the black fade of fadeoutFactor over it; then the container
	 * (menu, pause or game over) above the fade.
	 */
	public void RenderGUI(GL11 gl, Game game, GuiContainer container)
	{
		InitGuiRenderingStates(gl);

		if (game != null)
			RenderRaceInfo(gl, game);

		if (fadeoutFactor > 0.f)
		{
			gl.glDisable(GL11.GL_TEXTURE_2D);
			gl.glColor4f(0.f, 0.f, 0.f, fadeoutFactor);
			DrawQuad(gl, 0.f, 0.f, mScreenWidth, mScreenHeight);
			gl.glColor4f(1.f, 1.f, 1.f, 1.f);
			gl.glEnable(GL11.GL_TEXTURE_2D);
		}

		if (container != null)
			container.Render(this, gl);

		EndGuiRendering(gl);
	}

	/**
	 * Time (top left) with the lives below it, lap (top centre, in lapColor, grown by
	 * lapScaleFactor), position of 12 (top right), the countdown (centre) before the start, and
	 * the game's in-game labels.
	 */
	private void RenderRaceInfo(GL11 gl, Game game)
	{
		float unit = mScreenHeight * 0.08f;	// text height
		float margin = unit * 0.4f;

		int count = Utils.FormatTimeToString_MinSec(game.TimingInGame, mTimeText);
		WriteText(gl, mTimeText, count, margin, margin, unit, digitsColor);

		// the life being lost fades with iconLifeAlpha; the others stay
		mainMenu.mTexturesLibrary.mIcon_Life.BindTexture(gl);
		float iconSize = unit * 0.8f;
		for (int i = 0; i < game.LifeLeft; i++)
		{
			gl.glColor4f(1.f, 1.f, 1.f, i == game.LifeLeft - 1 ? iconLifeAlpha : 1.f);
			DrawQuad(gl, margin + i * iconSize * 1.15f, margin * 2 + unit, iconSize, iconSize);
		}
		gl.glColor4f(1.f, 1.f, 1.f, 1.f);

		char[] lap = ("Lap " + (game.currentLap + 1) + "/" + game.maxLap).toCharArray();
		float lapHeight = unit * (1.f + lapScaleFactor);
		float lapWidth = mainMenu.mLabelAscii.GetScaledTextTotalWidth(lap, lap.length, lapHeight);
		WriteText(gl, lap, lap.length, (mScreenWidth - lapWidth) * 0.5f, margin + (unit - lapHeight) * 0.5f, lapHeight, lapColor);

		char[] position = (game.GetEntityPosition() + "/12").toCharArray();
		float positionWidth = mainMenu.mLabelAscii.GetScaledTextTotalWidth(position, position.length, unit);
		WriteText(gl, position, position.length, mScreenWidth - margin - positionWidth, margin, unit, digitsColor);

		if (game.mGameStatus == Game.GAME_STATUS_WAITING_TO_START)
		{
			// 3 until 2 s are left, then 2, then 1: each change comes with a beep
			char[] digit = { (char)('0' + Math.min(3, game.timeLeftBeforeStarting / 1000 + 1)) };
			float height = mScreenHeight * 0.3f;
			float width = mainMenu.mLabelAscii.GetScaledTextTotalWidth(digit, 1, height);
			WriteText(gl, digit, 1, (mScreenWidth - width) * 0.5f, (mScreenHeight - height) * 0.5f, height, digitsColor);
		}

		if (game.mInGameLabelContainer.isDisplayed)
			game.mInGameLabelContainer.Render(this, gl);
	}

	private void WriteText(GL11 gl, char[] text, int count, float x, float y, float height, Vec3f color)
	{
		gl.glColor4f(color.X, color.Y, color.Z, 1.f);
		mainMenu.mLabelAscii.WriteText(gl, x, y, height, text, count);
		// the font left its VBO pointers: back to the quad
		InitGuiRenderingStates(gl);
	}

	// the bound texture (or none) on a rectangle
	private void DrawQuad(GL11 gl, float x, float y, float w, float h)
	{
		mGuiQuadBis.SetPosition(x, y, w, h);
		gl.glLoadIdentity();
		gl.glMultMatrixf(mGuiQuadBis.mModelviewMatrix, 0);
		gl.glDrawElements(GL11.GL_TRIANGLE_STRIP, mQuadVertexBuffer.mIndexCount, GL11.GL_UNSIGNED_SHORT, mQuadVertexBuffer.mIndexBuffer);
	}
}
