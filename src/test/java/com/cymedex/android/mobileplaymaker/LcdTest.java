package com.cymedex.android.mobileplaymaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

// The LCD frame decoding of PMBitmap that the keypad games rest on: F2 <mode> commands F4, 8 rows of
// 21 cells of 14x18 pixels at (10,8), rows and columns given as ASCII from '1'.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LcdTest
{
	private static final int BG = Color.RED;
	private PMBitmap lcd;
	private Bitmap pixels;

	@Before
	public void lcd() throws Exception
	{
		lcd = new PMBitmap(RuntimeEnvironment.getApplication(), null);
		lcd.initWithSize(new Point(320, 160), BG);
		Field f = PMBitmap.class.getDeclaredField("bitmap");
		f.setAccessible(true);
		pixels = (Bitmap) f.get(lcd);
	}

	private void frame(String hex)
	{
		char[] bytes = new char[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (char) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		lcd.processPacket(bytes);
	}

	/** The share of a cell's pixels (row and column from 0) that differ from the blank screen (the last cell's). */
	private double inked(int row, int col)
	{
		int blank = pixels.getPixel(10 + 14 * 20 + 7, 8 + 18 * 7 + 9);
		int lit = 0;
		for (int y = 8 + 18 * row; y < 8 + 18 * (row + 1); y++)
			for (int x = 10 + 14 * col; x < 10 + 14 * (col + 1); x++)
				if (pixels.getPixel(x, y) != blank) lit++;
		return lit / (14.0 * 18.0);
	}

	@Test
	public void textGoesToItsRowAndColumnAndClearsWipeIt()
	{
		frame("F2C7080B3335414243F4");
		assertTrue(inked(2, 4) > 0.02);
		assertTrue(inked(2, 6) > 0.02);
		assertEquals(0, inked(2, 3), 0);
		assertEquals(0, inked(0, 4), 0);

		frame("F2C70933F4");
		assertEquals(0, inked(2, 4), 0);

		frame("F2C70B3131414243F2F4");
		assertTrue(inked(0, 0) > 0.02);
		frame("F2C708F4");
		assertEquals(0, inked(0, 0), 0);
	}

	/** The pixels of a cell (row and column from 0) that have exactly this colour. */
	private int pixelsOf(int color, int row, int col)
	{
		int n = 0;
		for (int y = 8 + 18 * row; y < 8 + 18 * (row + 1); y++)
			for (int x = 10 + 14 * col; x < 10 + 14 * (col + 1); x++)
				if (pixels.getPixel(x, y) == color) n++;
		return n;
	}

	@Test
	public void reverseTextOnlyWhereTheGameEnablesIt()
	{
		frame("F2C7080B313103414243F4");
		assertTrue(pixelsOf(Color.WHITE, 0, 0) > 0);
		assertEquals(0, pixelsOf(BG, 0, 0));
		lcd.setReverseVideoEnabled(true);
		frame("F2C7080B313103414243F4");
		assertTrue(pixelsOf(BG, 0, 0) > 0);
		assertEquals(0, pixelsOf(Color.WHITE, 0, 0));
	}

	@Test
	public void anInlineBitmapDrawsItsPixelsAtTheCursor()
	{
		frame("F2C7080B3131017F7F7F7F7F7F7F7F80F4");
		assertTrue(inked(0, 0) > 0.1);
		assertEquals(0, inked(4, 10), 0);
		// two bitmaps in one frame, each ended by 80
		frame("F2C7080B3131017F7F7F7F7F7F7F7F80017F7F7F7F7F7F7F7F80F4");
		assertTrue(inked(0, 0) > 0.1);
	}

	@Test
	public void aCodeInsideATextRunEndsTheRunAndTakesNoCell()
	{
		frame("F2C7080B313141C742F4");
		assertTrue(inked(0, 1) > 0.02);
		assertEquals(0, inked(0, 2), 0);
	}

	@Test
	public void aFrameWithoutItsStartAndEndBytesIsIgnored()
	{
		frame("F1C7080B3131414243F4");
		frame("F2C7080B3131414243F3");
		assertFalse(inked(0, 0) > 0);
	}
}
