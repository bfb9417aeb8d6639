/*
 * Serializes a StrokeData into the JSON object sent to the server; buildStroke writes the fields
 * and hands the point track to buildPoints.
 */
package com.y2w.av.wblib.common;

import com.y2w.av.wblib.bean.StrokeData;
import com.y2w.av.wblib.bean.StrokePoint;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StrokeCrypto {

	/**
	 * Any exception stops filling but still returns the object built so far. For example, a null
	 * stroke attribute throws after strokeType, pageId and whiteBoardId are set, so only those
	 * three keys go out. id is never written.
	 */
	public static JSONObject buildStroke(StrokeData stroke) {
		JSONObject jo = null;
		try {
			jo = new JSONObject();
			jo.put("strokeType", stroke.getStrokeType());
			jo.put("pageId", stroke.getPageId());
			jo.put("whiteBoardId", stroke.getWhiteBoardId());
			JSONObject attri = new JSONObject();
			attri.put("width", stroke.getStroke_attri().getWidth());
			attri.put("color", stroke.getStroke_attri().getColor());
			attri.put("joinstyle", stroke.getStroke_attri().getJoinstyle());
			attri.put("capstyle", stroke.getStroke_attri().getCapstyle());
			jo.put("stroke_attri", attri.toString());
			jo.put("strokeText", stroke.getStrokeText());
			// org.json drops a key whose value is null, so a null strokeText or a null point list
			// leaves that key out.
			jo.put("stroke_track", buildPoints(stroke.getPoints()));
			jo.put("maxWidth", stroke.getMaxWidth());
			jo.put("maxHeight", stroke.getMaxHeight());
			jo.put("minWidth", stroke.getMinWidth());
			jo.put("minHeight", stroke.getMinHeight());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jo;
	}

	private static JSONArray buildPoints(List<StrokePoint> points) {
		JSONArray ja = null;
		if (points == null) {
			return ja;
		} else {
			ja = new JSONArray();
			try {
				for (int i = 0; i < points.size(); i++) {
					JSONObject p = new JSONObject();
					p.put("x", points.get(i).getPx());
					p.put("y", points.get(i).getPy());
					ja.put(i, p);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ja;
	}
}
