package com.y2w.av.wblib.bean;

import android.graphics.Paint;
import android.graphics.Path;

/**
 * One stroke as the view draws it.
 */
public class StrokeRecord {
	public Path path = new Path();
	public Paint paint;
}
