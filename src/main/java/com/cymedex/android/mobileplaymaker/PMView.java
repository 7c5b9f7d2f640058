/*
 * Declares a plain View that adds no drawing or behaviour, only the constructor used for layout
 * inflation.
 */
package com.cymedex.android.mobileplaymaker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class PMView extends View {
	
	public PMView(Context context, AttributeSet attrs) {
		super(context, attrs); // must call super
	}
}
