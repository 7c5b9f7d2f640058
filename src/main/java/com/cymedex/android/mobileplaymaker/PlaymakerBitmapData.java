package com.cymedex.android.mobileplaymaker;

import android.graphics.Point;
import android.graphics.Rect;

public class PlaymakerBitmapData {
	public char[] data;
	public Point size;

	public PlaymakerBitmapData() {
		size = new Point();
	}

	public PlaymakerBitmapData(char[] bytes, int idx, int size) {
		this.initWithBytes(bytes, idx, size);
	}

	// returns this instance
	private PlaymakerBitmapData initWithBytes(char[] bytes, int idx, int size) {
		if (bytes[idx] != '\u0001')
		{
			this.size = new Point(0,0);
		}
		else
		{
			int byteIdx = idx+1;

			int tmp = byteIdx;
			int end = byteIdx + size;

			while (tmp != end )
			{
				if( (bytes[tmp] & '\u0080') == '\u0080' ) break;
				tmp++;
			}

			int nBytesProcessed = tmp-byteIdx;
			int w = nBytesProcessed*7/8; // 7 pixel bits per byte, 8 rows per column
			int h = 8;
			this.size = new Point(w,h);
			char[] rawBitmap = new char[w*h]; // automagically zero memory
			
			int mask = 0x40;
			char chr = bytes[byteIdx];
			
			// populate 'rawBitmap', a w*h sized array of chars filled with ' ' and 'X',
			// column by column, starting at the bottom row and moving upwards

			int colPtr = w*7;
			int ender = colPtr+w;
			
			while( colPtr != ender ) {
				int endRow = colPtr-h*w;
				int rowPtr = colPtr;
				
				while( rowPtr != endRow ) {
					rawBitmap[rowPtr] = ((chr & mask) != 0) ? 'X' : ' ';

					mask >>= 1;

					if (mask == 0x00)
					{
						byteIdx++;
						chr = bytes[byteIdx];
						mask = 0x40;
					}
					rowPtr -= w;
				}
				++colPtr;
			}

			this.data = rawBitmap;
		}
		return this;
	}

	public PlaymakerBitmapData subBitmap( Rect subRect ) {
		// clip our 'subRect' to what we have
		Rect ourRect = new Rect( 0,0, this.size.x, this.size.y );
		subRect.intersect(ourRect);

		// create a brand, spankin' new buffer
		int newW = subRect.width();
		int origW = ourRect.width();
		char[] mem = new char[newW*subRect.height()];
	
		int origOffset = subRect.top*this.size.x + subRect.left;		// skip 'top' rows and 'left' pixels
		int newOffset = 0;

		int j;
		for( int i=0; i<subRect.height(); ++i ) {
			int endW = newW*(i+1);
			j = origOffset;
			for( int k=newOffset; k<endW; ++k )  mem[k] = data[j++];
			newOffset += newW;
			origOffset+= origW;
		}
		PlaymakerBitmapData subBitmap = new PlaymakerBitmapData();
		subBitmap.data = mem;
		subBitmap.size.x = subRect.width();
		subBitmap.size.y = subRect.height();
		return subBitmap;
	}
}
