/*
 * Builds a LabelAscii font over the characters in CHARS from a 32 px white anti-aliased Paint,
 * with 'X' for characters outside the set, and compares its height and widths with the Paint's own
 * metrics. A second test fills a LabelMaker texture with ten labels and checks where their texture
 * cells lie.
 */
package com.telveza.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;

import com.telveza.start.GLStandIn;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL11;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// The font of the menus and the HUD, built as MainMenu builds it
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LabelAsciiTest
{
	private static final String CHARS = "abcdefghijklmnopqrstuvwxyz ,;:!?./\\ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+*-_()%";
	private Paint paint = new Paint();
	private GL11 gl = (GL11)GLStandIn.Create();
	private LabelAscii font;

	@Before
	public void setUp() throws Exception
	{
		paint.setTextSize(32);
		paint.setAntiAlias(true);
		paint.setARGB(0xff, 0xff, 0xff, 0xff);
		font = new LabelAscii(null, CHARS, 'X', paint, 512, 512);
		font.Initialize(gl);
	}

	/**
	 * Sums measureText for each character on its own, so kerning between neighbours never enters
	 * the expected width.
	 */
	private float PaintWidth(String s)
	{
		float w = 0;
		for (char c : s.toCharArray())
			w += paint.measureText(String.valueOf(c));
		return w;
	}

	@Test
	public void textWidthsFollowThePaintScaledToTheHeight()
	{
		float h = font.GetCharacterHeight();
		// The height matches descent minus ascent within 2 px, and at that height a character's
		// width equals its measured width.
		assertEquals(paint.descent() - paint.ascent(), h, 2.f);
		assertEquals(paint.measureText("W"), font.GetCharacterWidth('W'), 0.01f);
		assertTrue(font.GetCharacterWidth('W') > font.GetCharacterWidth('i'));

		String s = "Position:3/12 Level completed!";
		assertEquals(PaintWidth(s), font.GetScaledTextTotalWidth(s, h), 0.01f);
		// Asking for half the height halves the total width, so widths scale linearly with the
		// height passed in.
		assertEquals(PaintWidth(s) / 2, font.GetScaledTextTotalWidth(s, h / 2), 0.01f);

		// not in the set: drawn as the default 'X'; beyond 255: skipped
		assertEquals(PaintWidth("aXb"), font.GetScaledTextTotalWidth("a\u00e9b", h), 0.01f);
		assertEquals(PaintWidth("ab"), font.GetScaledTextTotalWidth("a\u4e00b", h), 0.01f);
	}

	@Test
	public void labelCellsLieApartInsideTheTexture()
	{
		// A 128x128 texture; add returns each label's index, 0 to 9 in the order added.
		LabelMaker maker = new LabelMaker(true, 128, 128);
		maker.initialize(gl);
		maker.beginAdding(gl);
		for (int i = 0; i < 10; i++)
			assertEquals(i, maker.add(gl, "" + i, paint));	// two rows
		maker.endAdding(gl);

		// each quad is a strip: top left, top right, bottom left, bottom right
		FloatBuffer uv = maker.mVertexBuffer.mFloatTexCoordBuffer;
		for (int i = 0; i < 10; i++)
		{
			LabelMaker.Label a = maker.getLabel(i);
			// Two texture floats per vertex, so a label's coords start at vertexBufferOffset * 2.
			// Floats 6 and 7 are the u and v of its fourth, bottom-right vertex, so their distance
			// from floats 0 and 1 is the cell size divided by 128.
			int o = a.vertexBufferOffset * 2;
			// The index buffer at the label's offset holds that same offset.
			assertEquals(a.vertexBufferOffset, maker.mVertexBuffer.mIndexBuffer.get(a.vertexBufferOffset));
			assertEquals(a.width / 128, uv.get(o + 6) - uv.get(o), 1e-4f);
			assertEquals(a.height / 128, uv.get(o + 7) - uv.get(o + 1), 1e-4f);
			assertTrue(uv.get(o) >= 0 && uv.get(o + 1) >= 0 && uv.get(o + 6) <= 1 && uv.get(o + 7) <= 1);
			// Compares this cell with every earlier one, stepping 8 floats (four vertices) at a
			// time. Each pair must lie wholly apart on u or on v.
			for (int p = 0; p < o; p += 8)
				assertTrue("labels overlap", uv.get(p + 6) <= uv.get(o) || uv.get(o + 6) <= uv.get(p)
						|| uv.get(p + 7) <= uv.get(o + 1) || uv.get(o + 7) <= uv.get(p + 1));
		}
	}
}
