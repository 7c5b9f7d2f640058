package com.cymedex.android.mobileplaymaker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import junit.framework.Assert;

public class PMBitmap extends SurfaceView implements
		SurfaceHolder.Callback{

	private Bitmap bitmap;
	private int bgColor;
	private int fgColor;
	private int cellW = 14, cellH = 18;
	private int xOff = 10, yOff = 8; // top of bitmap to top of digit
	private int fontSize;
	private Point viewDims;
	private boolean reverseVideoEnabled;
	private boolean proportional;
	private boolean loadingDataBuffer;
	private boolean newTextDrawing;
	private Canvas m_Context;
	private Bitmap lcdBitmap;
	private float m_XScale, m_YScale;
	private int totalWidth;
	private boolean reverseTextMode;
	private static String TAG = "PMBitmap";
	private int cursorX, cursorY;
	private int bitmapCurrentX;
	private boolean inBitmapMode;
	private SurfaceHolder holder = null;
    private Paint paint = new Paint();
	private boolean hasSurface = false;

	private static final char kCR = '\r';
	private static final char kEndOfLine = '\u00d4';
	private static final char kQB1 = '\u0012';
	private static final char kIdleMode = '\u00c7';
	private static final char kLoadDataBuffer = '\u00c2';
	private static final char kFormMode = '\u00cb';
	private static final char kEndOfData = '\u00d5';
	private static final char kShortBeep = '\u0007';
	private static final char kLongBeep = '\u0006';
	private static final char kLongBeepOrder = kLongBeep;
	private static final char kBitmapMode = '\u0001';
	private static final char kEndBitmapMode = '\u0080';
	private static final char kNormalText = '\u0002';
	private static final char kReverseText = '\u0003';
	private static final char kUnderlineText = '\u0005';
	private static final char kClearScreen = '\b';
	private static final char kClearRow = '\t';
	private static final char kPositionCol1 = '\n';
	private static final char kPosition = '\u000B';

	public PMBitmap(Context context, AttributeSet attrs) {
		super(context, attrs); // must call super
		
		holder = getHolder();
		holder.addCallback(this);
	}

	public void initWithSize(Point size, int color) {

        fontSize = 18;
        proportional = false;
        newTextDrawing = true;
        fgColor = Color.WHITE;
        bgColor = color;
        totalWidth = size.x;

        bitmap = Bitmap.createBitmap(size.x, size.y, Config.ARGB_8888);
        m_Context = new Canvas(bitmap);

        lcdBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.pmscreen);
        lcdBitmap = Bitmap.createScaledBitmap(lcdBitmap, size.x, size.y, false);
        m_Context.drawBitmap(lcdBitmap, 0, 0, paint);

        viewDims = size;
        m_XScale = (float)size.x / 128f;
        m_YScale = (float)size.y /  64f;

        fillWithColor(bgColor);

        paint.setAntiAlias(true);
    }
	
	@Override
	protected void onDraw(Canvas canvas) {
		blitBitmap(canvas);	
	}
	
	private void blitBitmap( Canvas canvas ) {
        canvas.save();
        synchronized(bitmap){
            float scaleX = (float) (getLayoutParams().width) / bitmap.getWidth();
            float scaleY = (float) (getLayoutParams().height) / bitmap.getHeight();
            canvas.scale(scaleX,scaleY);
            canvas.drawBitmap(bitmap, 0, 0, paint);
        }
        canvas.restore();
    }
	
	
	public void setFgColor(int color) {
		this.fgColor = color;
	}

	public void setBgColor(int color) {
		this.bgColor = color;
	}

	public void setReverseVideoEnabled(boolean enabled) {
		this.reverseVideoEnabled = enabled;
	}
	
	void drawCString(String theString, int x, int y) {
		int len = theString.length();
		this.paint.setColor( this.reverseTextMode ? this.fgColor : this.bgColor);

		int tx = cellW*x + xOff;
		int ry = cellH*y + yOff;
		Rect rect = new Rect(tx, ry, tx + cellW*len, ry + cellH);
		m_Context.drawBitmap(lcdBitmap, rect, rect, this.paint);
		
		this.paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		this.paint.setTextSize(this.fontSize);
		this.paint.setColor( this.reverseTextMode ? this.bgColor : this.fgColor);

		int ty = (y+1)*cellH + yOff -4;
		
		char[] chr = theString.toCharArray();
		Rect bounds = new Rect();
		for(int ptr=0; ptr<chr.length; ++ptr) {
			this.paint.getTextBounds(chr, ptr, 1, bounds);
			int space = (cellW - bounds.right)/2;
			if( space < 0 ) space = 0;
			m_Context.drawText(chr, ptr, 1, tx+space, ty, this.paint);
			tx += cellW;
		}
	}

	private void drawChar(char[] ch, int idx, int x, int y) {
	
		int tx = cellW*x + xOff;
		int ry = cellH*y + yOff;
		// clear area to bkg color
		this.paint.setColor( this.reverseTextMode ? this.fgColor : this.bgColor);
		Rect rect = new Rect(tx, ry, tx + cellW, ry + cellH);
		m_Context.drawBitmap(lcdBitmap, rect, rect, this.paint);

		this.paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		this.paint.setTextSize(this.fontSize);

	
		
		int ty = (y+1)*cellH + yOff -4;		

		this.paint.setColor(Color.BLACK);
		m_Context.drawText(ch, idx, 1, tx+1, ty-1, this.paint);
		
		this.paint.setColor(this.reverseTextMode?bgColor:fgColor);		
		m_Context.drawText(ch, idx, 1, tx, ty, this.paint);
	}

	private void clearLine( int line ) {
		this.paint.setColor(this.bgColor);
		int l = cellH*line + yOff;
		Rect rect = new Rect(0, l, viewDims.x, l + cellH);
		m_Context.drawBitmap(lcdBitmap, rect, rect, this.paint);
	}

	private void fillWithColor(int color) {
		this.paint.setColor(color);
		Rect rect = new Rect(0, 0, viewDims.x, viewDims.y);
		m_Context.drawBitmap(lcdBitmap, rect, rect, this.paint);
	}

	// return number of bytes processed
	int drawBitmapFromBytes(char[] bytes, int idx, int size) {
		int tmp = idx;
		int end = idx + size;
		while (tmp != end && bytes[tmp] != kEndBitmapMode) tmp++;

		inBitmapMode = (tmp == end);

		int nBytesProcessed = tmp - idx - (inBitmapMode ? 1 : 0);
		int w = nBytesProcessed*7/8; // 7 pixel bits per byte, 8 rows per column
		int h = 8;

		Bitmap rawBitmap = Bitmap.createBitmap(w, h, Config.ARGB_8888);

		int byteIdx = idx;
		int mask = 0x40;
		char chr = bytes[byteIdx];
		for (int i = 0 ; i < w; i++)
		{
			for (int j = h-1; j >= 0; j--)
			{
				if ((chr & mask) != 0)
				{
					rawBitmap.setPixel( i, j, this.fgColor  );
				}
				else
				{
					rawBitmap.setPixel( i, j, 0  );
				}

				mask >>= 1;

				if (mask == 0x00)
				{
					byteIdx++;
					chr = bytes[byteIdx];
					mask = 0x40;
				}
			}
		}

		Matrix matrix = new Matrix();
		matrix.postScale(this.m_XScale - 0.16f, this.m_YScale - 0.3f);

		Bitmap finalBitmap = Bitmap.createBitmap(rawBitmap, 0, 0, w, h, matrix, true);

		// Location of the bitmap
		int bx = this.bitmapCurrentX;
		int bx2 = bx+finalBitmap.getWidth();
		if( bx2> viewDims.x-10 ) bx2=viewDims.x-10;
		int by = this.cursorY*cellH + yOff;
		// Clear background area
		Rect rect = new Rect(bx, by, bx2, by + finalBitmap.getHeight());
		m_Context.drawBitmap(lcdBitmap, rect, rect, this.paint);
		m_Context.drawBitmap(finalBitmap, bx, by, this.paint);
		bitmapCurrentX += w;
		return nBytesProcessed;
	}

	int drawEmbeddedMonoSpacedString(char[] bytes, int idx, int n, int col, int row) {

		int nBytesProcessed = getValidTextLen( bytes, idx, n );
			
		String theString = String.copyValueOf(bytes, idx, nBytesProcessed);
		theString = theString.trim();

		int tx = cellW*col + xOff;
		int ry = cellH*row + yOff;
		Rect rect = new Rect(tx, ry, tx + cellW*nBytesProcessed, ry + cellH);
		m_Context.drawBitmap(lcdBitmap, rect, rect, this.paint);


		this.paint.setColor(this.reverseTextMode ? this.bgColor : this.fgColor);
		this.paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		this.paint.setTextSize(this.fontSize);

	
		
		int ty = (row+1)*cellH + yOff -4;		
		char[] chrs = theString.toCharArray();
		Rect bounds = new Rect();
		for(int i=0; i<chrs.length; ++i) {
			this.paint.getTextBounds(chrs, i, 1, bounds);
			int space = (cellW - bounds.right)/2;
			if( space < 0 ) space = 0;
			m_Context.drawText(chrs, i, 1, tx+space, ty, this.paint);
			tx += cellW;
		}
		return nBytesProcessed;
	}

	// idx is where to start; we stop if we get to a "PM control code" (any char outside ' '..'~')
	// returns # of *valid* chars (could be less than total lenght of 'bytes')
	int getValidTextLen(char[] bytes, int idx, int n) {
		int len = 0;
		while( n != 0 ) {
			switch( bytes[idx] ) {
				case kBitmapMode:
				case kNormalText:
				case kReverseText:
				case kUnderlineText:
				case kLongBeep:
				case kShortBeep:
				case kClearScreen:
				case kClearRow:
				case kPositionCol1:
				case kPosition:
				case kCR:
				case kQB1:
					return len;
				default:
					if( bytes[idx] >= ' ' && bytes[idx] <= '~' ) ++len;
					else return len;
			}
			--n;
			++idx;
		}
		return len;
	}

	// draws the text starting at idx; returns # of valid chars consumed
	int drawEmbeddedStringProportional(char[] bytes, int idx, int n, int col, int row) {

		int nBytesProcessed = getValidTextLen( bytes, idx, n );

		String theString = String.copyValueOf(bytes, idx, nBytesProcessed);
		theString = theString.trim();
		int m_size = theString.length();

		this.paint.setColor( this.reverseTextMode ? this.fgColor : this.bgColor);

		float tx = cellW*col + xOff;
		float wide = tx + cellW*nBytesProcessed;
		Rect rect = new Rect((int)tx, cellH*row + yOff, (int)wide, cellH*row + yOff + cellH);
		m_Context.drawBitmap(lcdBitmap, rect, rect, this.paint);// clear area to bkg color
		this.paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		this.paint.setTextSize(this.fontSize);

		this.paint.setColor( this.reverseTextMode ? this.bgColor : this.fgColor);

		boolean centerString = false;
		boolean isHoldemMenuItem = false;

		float ps = (float)col + ((float)m_size * 0.5f);
		// if the string center lies between columns 10 and 11, center the text
		if( !isHoldemMenuItem && (ps >= 10.0f && ps <= 11.0f) ) {
			centerString = true;
		}

		int ty = (row+1)*cellH + yOff -4;
		float[] widths = new float[1];
		this.paint.getTextWidths(theString, 0, 1, widths);
		if( centerString ) tx = ((float)(11)*(cellW-widths[0]))*0.5f;
		m_Context.drawText(theString, tx, ty, this.paint);
		return nBytesProcessed;
	}

	private void processQB1Code(char[] bytes, int idx) {

		String c0[] = {"    ","DRAW","RUN ","PASS","PA P","    ","    ","  NO","ERR ","ERR ","ERR ","ERR ","ERR ","ERR ","ERR ","ERR "};
		String c1[] = {"    ","LEFT","MDLE","RGHT","BACK","SHRT","DEEP","PLAY","    ","*GB ","ERR ","ERR ","ERR ","ERR ","ERR ","ERR "};
		String c2[] = {"    ","LEFT","MDLE","RGHT","    ","    ","    ","    ","    ","*GB ","ERR ","ERR ","ERR ","ERR ","ERR ","ERR "};
		String c3[] = {"    ","    ","    ","    ","    ","    ","    ","    ","    ","*GB ","ERR ","ERR ","ERR ","ERR ","ERR ","ERR "};

		int play, direction, yards, penalty, clock, cpDown, cpGoal, cpNum;

		play      = (bytes[idx+0]>>4)&0x0f;
		direction = (bytes[idx+0]>>0)&0x0f;
		yards     = (bytes[idx+1]>>4)&0x0f;
		penalty   = (bytes[idx+1]>>0)&0x0f;
		clock     = (bytes[idx+2]>>4)&0x0f;
		cpDown    = (bytes[idx+2]>>0)&0x0f;
		cpGoal    = (bytes[idx+3]>>4)&0x0f;
		cpNum     = (bytes[idx+3]>>0)&0x0f;
		
			String l1 = String.format("%s %s %s %s", c0[play], c1[direction], c2[yards], c3[penalty]);
		String l2 = String.format("%c%c%c%c", (clock>=10&&clock<=15) ? ' ':clock+'0', cpDown+'0', cpGoal+'0', cpNum+'0' );
		this.clearLine(1);
		this.clearLine(2);
		this.drawCString( l1, 0, 1 );
		this.drawCString( l2, 8, 2 );
		this.cursorY = 3;
	}
	
		public void processPacket(char[] packet) {
			
			synchronized(bitmap){
				this.inBitmapMode = false;
				this.reverseTextMode = false;
				this.loadingDataBuffer = false;
				int ptr = 0;
				this.cursorX = 0;
	
				int len = packet.length - 1;
				if( packet[ptr] != '\u00F2' || packet[len] != '\u00F4' ) {
					Log.e(TAG, "packet doesn't contain the proper start and end packet codes! Ignoring packet!");
					return;
				}
				ptr+=2;
				for(int i=2; i<len; ++i,++ptr) {
					if( this.inBitmapMode ) {
						int nBytesProcessed = this.drawBitmapFromBytes( packet, ptr, len-i);
						ptr += nBytesProcessed;
						i += nBytesProcessed;
					} else {
						if( this.loadingDataBuffer ) {
							if( packet[ptr] == kEndOfData ) this.loadingDataBuffer = false;
						} else {
							switch( packet[ptr] ) {
								case kClearScreen:
									this.fillWithColor(this.bgColor);
									this.cursorX = 0;
									this.cursorY = 0;
									break;
								case kPositionCol1:
									Assert.assertTrue("Packet is too short", i+1<len);
									this.cursorX = 0;
									this.cursorY = packet[++ptr] - '1';
									++i;
									break;
								case kPosition:
									Assert.assertTrue("Packet is too short", i+2<len);
									this.cursorY = packet[ptr+1] - '1';
									this.cursorX = packet[ptr+2] - '1';
									ptr+=2;
									i+=2;
									break;
								case kClearRow:
									Assert.assertTrue("Packet is too short", i+1<len);
									this.cursorX = 0;
									this.cursorY = packet[++ptr] - '1';
									++i;
									this.clearLine(this.cursorY);
									break;
								case kBitmapMode:
									bitmapCurrentX = this.cursorX*cellW + xOff; // start new bitmap
									ptr++;
									i++;
									int nBytesProcessed = this.drawBitmapFromBytes( packet, ptr, len-i);
									ptr += nBytesProcessed;
									i += nBytesProcessed;
									break;
								case kQB1:
									this.processQB1Code(packet, ptr+1);
									ptr+=5;
									i+=5; 
									break;
								case kEndOfLine:
								case kCR:
									this.cursorX = 0;					
									break;
								case kLongBeep:
								case kShortBeep:
									NotificationCenter.getDefaultCenter().postNotification("beepAlert", this);
									break;
								case kNormalText:
									this.reverseTextMode = false;
									break;
								case kReverseText:
									this.reverseTextMode = this.reverseVideoEnabled;
									break;
								case kLoadDataBuffer:
									this.loadingDataBuffer = true;
									break;
								case kIdleMode:
								case kFormMode:
								case kUnderlineText:
									break;
								case kEndOfData:
									this.loadingDataBuffer = false;
									break;
								default:
									if( packet[ptr] >= ' ' && packet[ptr] <= '~' ) {
										if( packet[ptr] != ' ' && this.newTextDrawing ) {
											int textLen;
											if( this.proportional )
												textLen = drawEmbeddedStringProportional(packet, ptr, len - i, cursorX, cursorY);
											else
												textLen = drawEmbeddedMonoSpacedString(packet, ptr, len - i, cursorX, cursorY);
											ptr += (textLen-1);
											i += (textLen-1);
											cursorX += textLen;
										} else {
											this.drawChar(packet, ptr, this.cursorX, this.cursorY);
											++this.cursorX;
										}
									}
									break;
							}
						}
					}
				}
			}
			
			flipSurface();
		}	
		
		private synchronized void flipSurface(){
			if (this.hasSurface && bitmap != null) {
				
				Canvas c = null;
				
				try {
					c = holder.lockCanvas();
					if (c != null) {
						blitBitmap(c);
					}
					holder.unlockCanvasAndPost(c);

					invalidate();
				} catch (IllegalArgumentException iae) {
					iae.printStackTrace();
				}
			}
		}
		
		public synchronized void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// Called after a change in format or size of the surface

			this.hasSurface = true;
			this.holder = holder;
		}
		
		
		
		public synchronized void surfaceCreated(SurfaceHolder holder) {
			// Called after surface creation
			this.hasSurface = true;
			this.holder = holder;
			flipSurface();
		}

		public synchronized  void surfaceDestroyed(SurfaceHolder holder) {
			// Called before surface is destroyed

			this.hasSurface = false;
			this.holder = null;
		}

}
