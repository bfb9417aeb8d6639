package com.y2w.av.wblib.bean;

/**
 * One point of a stroke.
 */
public class StrokePoint {
	float px;
	float py;

	public float getPx() {
		return px;
	}

	public void setPx(float px) {
		this.px = px;
	}

	public float getPy() {
		return py;
	}

	public void setPy(float py) {
		this.py = py;
	}
}
