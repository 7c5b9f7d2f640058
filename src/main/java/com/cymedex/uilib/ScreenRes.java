package com.cymedex.uilib;

import android.util.DisplayMetrics;
import android.util.Log;

/**
 * Use this class to determine the target application design resolution vs logical device screen resolution, and compute appropriate scaling factors at runtime.
 *	  Assuming the following:
 * 1) Design assets are specified to align with the design resolution;
 * 2) The actual rendering of screen elements is possible using a scaling factor _targetScreenResFactor_X & _targetScreenResFactor_Y
 * 3) transient screen elements (datum, font sizes, etc) are scaled with the X() and Y() methods
 * 4) static screen elements are layed out normally (auto-scaled by OS)
 */
public class ScreenRes {
    private static final String TAG = "ScreenRes";

    /**
     * X() and Y() inputs are in this design resolution.
     */
    private static final float _screenW_base = 800;
    private static final float _screenH_base = 480;
    private static float _screenW = 0;
    private static float _screenH = 0;
    private static float _targetScreenResFactor_X = 1;
    private static float _targetScreenResFactor_Y = 1;

    // -- given any x scalar, return the result under actual screen resolution
    public static float X(float x) {
        // Before init() both factors are 1, so values pass through unchanged.
        return _targetScreenResFactor_X * x;
    }

    // -- given any y scalar, return the result under actual screen resolution
    public static float Y(float y) {
        return _targetScreenResFactor_Y * y;
    }

    // -- given integer x scalar, return the rounded result under actual screen resolution
    public static int X2(int x) {
        // Adding 0.5 and then truncating rounds to nearest for non-negative results. At 1280 px
        // wide, X2(100) gives 160.5, which becomes 160.
        float x_f = x * _targetScreenResFactor_X + 0.5f;
        return (int) x_f;
    }

    // -- given integer y scalar, return the rounded result under actual screen resolution
    public static int Y2(int y) {
        float y_f = y * _targetScreenResFactor_Y + 0.5f;
        return (int) y_f;
    }

    // -- internal initializer
    public static void init(DisplayMetrics dm) {
        // The factors are static and shared by all callers, and each init() replaces them.
        _screenW = dm.widthPixels;
        _screenH = dm.heightPixels;

        Log.v(TAG, "ScreenW: " + _screenW + ", ScreenH: " + _screenH);

        // A 1280 x 800 screen gives factors of 1.6 and about 1.667.
        _targetScreenResFactor_X = _screenW / _screenW_base;
        _targetScreenResFactor_Y = _screenH / _screenH_base;

        // if the logical screen width is exactly _screenW_base but the height is larger, keep the Y scaling at 1
        if (_screenW == _screenW_base && _screenH > _screenH_base) {
            _targetScreenResFactor_Y = 1;
        }
    }
}
