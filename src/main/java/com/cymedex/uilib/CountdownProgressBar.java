package com.cymedex.uilib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.text.DecimalFormat;

/**
 * Linear countdown progress bar built from bitmaps, with a moving points panel.
 *	  Usage:
 *		countdownProgressBar.setDisplayPointsAttributes(false, textColor);  // default is "true", "WHITE"
 *		countdownProgressBar.init(timeRemaining, timeCritical, timePassed, pointsNormal, pointsCritical);
 *		countdownProgressBar.setProgress(progress_f, points);
 */
public class CountdownProgressBar extends View {
    private static final String TAG = "CountdownProgressBar";

    private static final int DEFAULT_TEXT_COLOR = Color.WHITE;
    private static final int ALPHA_OPAQUE = 255;
    private static final float ALPHA_OPAQUE_F = (float) ALPHA_OPAQUE;

    // bitmaps...
    private DecimalFormat _twoFractionalDigits = null;
    private Bitmap _remainingTimerBitmap = null;
    private Bitmap _criticalTimerBitmap = null;
    private Bitmap _spentTimerBitmap = null;
    private Bitmap _pointsBitmap = null;
    private Bitmap _pointsCriticalBitmap = null;
    private Paint _alphaPaint = null;
    private Paint _pointsPaint = null;

    // timer states...
    private float _progress_f = 0;
    private int _range = 0;
    private float _range_f = 0;
    private float _urgentThreshold_f = 0;
    private float _urgentDuration_f = 0;
    private float _urgentDurationFactor_f = 0;
    private float _criticalThreshold_f = 0;
    private float _criticalDuration_f = 1;
    private float _criticalDuration_radians_f = 0;
    private float _criticalDuration_cycles_f = 10;

    // geometry...
    private int _bar_w = 1;
    private int _bar_h = 1;
    private int _points_w = 0;
    private int _points_h = 0;
    private int _points_adj = 0;

    private boolean _displayPointsFlag = true;
    private int _defaultTextColor = Color.WHITE;
    private String _score = "";
    private Rect _score_bounds = null; // text bounding rectangle...
    private float _score_y = 0;
    private int _bar_view_w;
    private int _bar_view_h;

    private float _horizontal_scaling_factor = 1.0f;
    private float _vertical_scaling_factor = 1.0f;
    
    private String aProgressBarMessage = null;
    
    //////////////////////////////////////////////////////////////////
    //internal methods...

    // -- autowire constructor - given an existing placeholder view with a tag in XML, inserts this view in its place in the hierarchy...
    public CountdownProgressBar(Activity context, String replaceViewId) {
        super(context);
        // The placeholder is looked up by tag under the content root. If it or its parent is
        // missing, this view is not attached anywhere.
        ViewGroup rootView = (ViewGroup) context.findViewById(android.R.id.content);
        if (rootView != null) {
            View placeholder = rootView.findViewWithTag(replaceViewId);
            if (placeholder != null) {
                ViewGroup parent = (ViewGroup) placeholder.getParent();
                if (parent != null) {
                    // The index is read before removal so this view takes the placeholder's slot.
                    int index = parent.indexOfChild(placeholder);
                    parent.removeView(placeholder);
                    setTag(replaceViewId);
                    // Only width and height are copied into plain LayoutParams, and they also
                    // become the drawn size of the bar (for match-parent or wrap-content, the laid
                    // out size: see onSizeChanged). With the other constructors _bar_view_w and
                    // _bar_view_h stay 0, so init() computes zero scaling factors.
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(placeholder.getLayoutParams());
                    _bar_view_w = params.width;
                    _bar_view_h = params.height;  
                    setLayoutParams(params);
                    setVisibility(placeholder.getVisibility());
                    parent.addView(this, index);
                }
            }
        }
    }

    // -- default constructor
    public CountdownProgressBar(Context context) {
        super(context);
    }

    // -- attribute-rich constructor
    public CountdownProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CountdownProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    ///////////////////////////////////////////////////////////////
    // public API...

    // -- this (public) method specifies the normal and critical animated bitmap panels
    public void init(Bitmap remaining, Bitmap critical, Bitmap spent, Bitmap points, Bitmap pointsCritical) {
    	// init() keeps the points flag and the text color set earlier through
    	// setDisplayPointsAttributes(). With no points bitmap, the flag ends false.

        // formatter for float points values...
        _twoFractionalDigits = new DecimalFormat("0.00");

        // set the animated bitmaps...
        _remainingTimerBitmap = remaining;
        _criticalTimerBitmap = critical;
        _spentTimerBitmap = spent;
        _pointsBitmap = points;
        _pointsCriticalBitmap = pointsCritical;

        if (_remainingTimerBitmap != null) {
            // Without a remaining bitmap, the bar keeps its previous size, 1 x 1 by default.
            _bar_w = _remainingTimerBitmap.getWidth();
            _bar_h = _remainingTimerBitmap.getHeight();
        }
        
        // These factors map bitmap pixels to view pixels. For example, a 400 px bitmap in a 600 px
        // view gives 1.5.
        _horizontal_scaling_factor = ((float) _bar_view_w) / ((float) _bar_w);
        _vertical_scaling_factor = ((float) _bar_view_h) / ((float) _bar_h);

        _points_w = 0;
        _points_h = 0;
        if (_pointsBitmap != null) {
            _points_w = _pointsBitmap.getWidth();
            _points_h = _pointsBitmap.getHeight();
        }
        else {
        	_displayPointsFlag = false;
        }
        
        // _range keeps the panel inside the bar. With a 400 px bar and an 80 px panel, the panel's
        // left edge runs from 0 to 320, and _points_adj is 40, the offset of its center.
        _points_adj = _points_w >> 1;
        _range = _bar_w - _points_w;
        _range_f = _range;

        // critical state alpha paint...
        _alphaPaint = new Paint();
        _alphaPaint.setAlpha(ALPHA_OPAQUE);

        _pointsPaint = new Paint();
        _pointsPaint.setTextSize(_points_h * _vertical_scaling_factor * 0.5f); // text is half the scaled points panel height
        _pointsPaint.setColor(_defaultTextColor);
        _pointsPaint.setTypeface(Typeface.create("monospace",Typeface.BOLD));
        _pointsPaint.setAntiAlias(true);

        // measure functionality...
        _score_bounds = new Rect();
        // Measures only the first three characters, "100", to get the height of digit glyphs for
        // centering.
        _pointsPaint.getTextBounds("1000", 0, 3, _score_bounds);
        // This baseline centers the digits vertically in the scaled panel. For example, a panel of
        // 40 and text of 14 give 13 + 14 = 27.
        _score_y = (_points_h*_vertical_scaling_factor - _score_bounds.height()) * 0.5f + _score_bounds.height();
    }

    // -- a placeholder sized by match-parent or wrap-content gives its size only when laid out; init()'s geometry follows it
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (_bar_view_w >= 0 && _bar_view_h >= 0) return;
        _bar_view_w = w;
        _bar_view_h = h;
        if (_twoFractionalDigits != null) init(_remainingTimerBitmap, _criticalTimerBitmap, _spentTimerBitmap, _pointsBitmap, _pointsCriticalBitmap);
    }

    // -- this (public) method allows the parent controller access to suppress/unsuppress points and reset the text color
    public void setDisplayPointsAttributes(boolean displayPointsFlag, int pointsTextColor) {
    	_displayPointsFlag = displayPointsFlag;
    	_defaultTextColor = pointsTextColor;
    	if (_pointsPaint != null) {
    		_pointsPaint.setColor(_defaultTextColor);
    	}
    }
    
    // -- this (public) method is required to establish the animated urgent (red) threshold progress
    public void setUrgentThreshold(float threshold) {
        // Progress counts down from 1 to 0. The upper half below the threshold is the urgent fade,
        // and the lower half is the critical pulse. With 0.4, the fade runs from 0.4 to 0.2 at
        // 1275 alpha per unit, the pulse runs below 0.2, and 10 cycles over 0.2 give about 314
        // radians per unit. Until this is called both thresholds are 0, so non-negative progress
        // always draws the normal phase.
        _urgentThreshold_f = threshold;
        _urgentDuration_f = _urgentThreshold_f * 0.5f;
        _urgentDurationFactor_f = 0;
        if (_urgentDuration_f > 0) {
            _urgentDurationFactor_f = 1.0f / _urgentDuration_f * ALPHA_OPAQUE_F;
        }
        _criticalThreshold_f = _urgentThreshold_f - _urgentDuration_f;
        if (_criticalThreshold_f < 0)
            _criticalThreshold_f = 0;
        _criticalDuration_f = _criticalThreshold_f;
        _criticalDuration_radians_f = 0;
        if (_criticalDuration_f > 0) {
            _criticalDuration_radians_f = _criticalDuration_cycles_f * 2.0f * (float) Math.PI / _criticalDuration_f;
        }
    }

    // -- this (public) method is used to establish the progress and points panel location and all animation at run phase
    public void setProgress(float progress, int points) {
        // set all the relevant variables, then invalidate (onDraw() is called later)
        _progress_f = progress;
        _score = Integer.toString(points);
        invalidate();
    }

    // -- this (public) method also variant of setProgress() handling float 'points' value rather than integer.
    public void setProgress_float(float progress, float points) {
        _progress_f = progress;
        if (_twoFractionalDigits != null) {
            // Before init() the formatter is null and the score keeps its old text. Otherwise
            // 3.14159 shows as 3.14.
            _score = _twoFractionalDigits.format(points);
        }
        invalidate();
    }
    
    // -- no-op
    public void setMarkerProgress(float progress) {
        return;
    }

    // -- this (internal) method is called automatically by invalidate() from setProgress() and does the work animating the surface of this view
    @Override
    protected synchronized void onDraw(Canvas canvas) {

        // calculate geometry animation state...
        int progress = (int) (_progress_f * _range_f);
        // Positions are in bitmap pixels. Range 320 and progress 0.5 give 160, and adding
        // _points_adj 40 puts the split at 200, clamped to the bar width.
        int progress_adj = progress + _points_adj;  // center of the points panel
        if (progress_adj > _bar_w) {
            progress_adj = _bar_w;
        }

        // different regions and points of the progress bar...
        int scaled_progress_adj = (int) (progress_adj * _horizontal_scaling_factor);
        Rect timeRemainingRect = new Rect(0, 0, scaled_progress_adj, _bar_view_h);
        Rect timePassedRect = new Rect(scaled_progress_adj, 0, _bar_view_w, _bar_view_h);
        Rect timeRemainingSrcRect = new Rect(0, 0, progress_adj, _bar_h);
        Rect timePassedSrcRect = new Rect(progress_adj, 0, _bar_w, _bar_h);

        // draw using aggregate rectangles & coordinates...
        // first the less dominant image

        if (_spentTimerBitmap != null) {
            // The spent image is drawn first, right of the split, and the left part is drawn over
            // the rest.
            canvas.drawBitmap(_spentTimerBitmap, timePassedSrcRect, timePassedRect, null);
        }

        if (_progress_f < _urgentThreshold_f) {
            if (_progress_f >= _criticalThreshold_f) {
                // urgent phase: between critical and urgent thresholds

                // critical panel underneath...
                if (_criticalTimerBitmap != null) {
                    canvas.drawBitmap(_criticalTimerBitmap, timeRemainingSrcRect, timeRemainingRect, null);
                }

                // urgent state alpha calculation...
                float urgent_f = _progress_f - _urgentDuration_f;
                // Alpha falls linearly from 255 at the urgent threshold to 0 at the critical one.
                // With threshold 0.4 and progress 0.3, this gives 0.1 * 1275 = 127, so the
                // remaining image fades out over the critical one.
                int urgentAlpha = (int) (_urgentDurationFactor_f * urgent_f);

                // fade the remaining panel over the critical panel
                if (urgentAlpha > 0) {
                    if (_alphaPaint != null) {
                        _alphaPaint.setAlpha(urgentAlpha);
                    }
                    if (_remainingTimerBitmap != null) {
                        canvas.drawBitmap(_remainingTimerBitmap, timeRemainingSrcRect, timeRemainingRect, _alphaPaint);
                    }
                }
            }
            else {
                // critical phase: below the critical threshold, pulsing

                if (_spentTimerBitmap != null && _criticalTimerBitmap != null) {
                    // The spent image under the left part shows through while the critical image
                    // pulses.
                    canvas.drawBitmap(_spentTimerBitmap, timeRemainingSrcRect, timeRemainingRect, null);
                    // NOTE: to invert the modulation, use: float critical_f = _progress_f - _criticalThreshold_f;
                    float critical_f = _criticalThreshold_f - _progress_f;
                    float cos = (float) Math.cos(_criticalDuration_radians_f * critical_f);

                    // Alpha swings from (384 - 126) / 2 = 129 to (384 + 126) / 2 = 255, so the
                    // critical image pulses between about half and full opacity.
                    int criticalAlpha = (int) (126.0f * cos) + 384;
                    criticalAlpha >>= 1;

                    // The paint's alpha carries over between frames; each branch sets it before
                    // drawing.
                    if (_alphaPaint != null) {
                        _alphaPaint.setAlpha(criticalAlpha);
                    }
                    canvas.drawBitmap(_criticalTimerBitmap, timeRemainingSrcRect, timeRemainingRect, _alphaPaint);
                }
            }
        }
        else {
            // higher time remaining phase (more than threshold)
            if (_remainingTimerBitmap != null) {
                canvas.drawBitmap(_remainingTimerBitmap, timeRemainingSrcRect, timeRemainingRect, null);
            }
        }

        // points panel position...
        Rect poinstPanelSrcRect = new Rect(0, 0, _points_w, _points_h);
        // The panel's left edge follows progress, not the clamped split, so the panel straddles
        // the split point.
        Rect pointsPanelDestRect = new Rect((int) (progress * _horizontal_scaling_factor), 0, (int) ((_points_w + progress) * _horizontal_scaling_factor), (int) (_points_h * _vertical_scaling_factor));

        // normal points panel while progress remains, critical one once it reaches 0
        if (_progress_f > 0) {
            if (_pointsBitmap != null) {
                canvas.drawBitmap(_pointsBitmap, poinstPanelSrcRect, pointsPanelDestRect, null);
            }
        }
        else {
            if (_pointsCriticalBitmap != null) {
                canvas.drawBitmap(_pointsCriticalBitmap, poinstPanelSrcRect, pointsPanelDestRect, null);
            }
        }
           // draw text in points panel
            if (aProgressBarMessage != null) {
                float text_w = _pointsPaint.measureText(aProgressBarMessage);
                float x = (_points_w*_horizontal_scaling_factor  - text_w) * 0.5f;                
                canvas.drawText(aProgressBarMessage, progress * _horizontal_scaling_factor  + x, _score_y, _pointsPaint);
            }
            else if (_pointsPaint != null && _displayPointsFlag) {
                float text_w = _pointsPaint.measureText(_score);
                float x = (_points_w*_horizontal_scaling_factor  - text_w) * 0.5f;                
                canvas.drawText(_score, progress * _horizontal_scaling_factor  + x, _score_y, _pointsPaint);
            }
    }
    
    /**
     * init() must run first, since this uses _pointsPaint. The smaller 0.4 text size is kept even
     * if null is passed later to go back to the score.
     */
    public void replaceScoreWithMessageOnProgressBar(String aMessage)
    {
    	aProgressBarMessage =aMessage;    	
    	_pointsPaint.setTextSize(_points_h * _vertical_scaling_factor * 0.4f);
    }
}
