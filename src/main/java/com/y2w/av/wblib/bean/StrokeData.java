/*
 * Turns one stroke's JSON from the server into a StrokeData with its identity fields, a nested
 * attribute object, the point track and a bounding range. StrokeAttri parses the nested attributes
 * and is called from parse; the rest of the class is plain getters and setters.
 */
package com.y2w.av.wblib.bean;

import com.y2w.av.base.AVJson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class StrokeData {
	String id;					         
	String pageId;			             
	String whiteBoardId;		          
	String strokeType;			
	StrokeAttri stroke_attri;			
	String strokeText;	     
	int 	minWidth;				 
	int 	maxWidth;
	int 	minHeight;
	int 	maxHeight;
	List<StrokePoint> points;              

	/**
	 * Returns null only for null input; otherwise it always returns a stroke, even when the track
	 * fails to parse. strokeText is not read here, so it stays null.
	 */
	public static StrokeData parse(AVJson json)
	{
		if(json == null)
		{
			return null;
		}
		StrokeData stroke = new StrokeData();
		stroke.setId(json.getStr("id"));
		stroke.setPageId(json.getStr("pageId"));
		stroke.setWhiteBoardId(json.getStr("whiteBoardId"));
		stroke.setStrokeType(json.getStr("strokeType"));	
		// StrokeAttri.parse uses its argument without a null check.
		stroke.setStroke_attri(StrokeAttri.parse(json.get("stroke_attri")));	
		List<StrokePoint> list = new ArrayList<StrokePoint>();
		try {
			// stroke_track is itself a JSON string holding an array of objects with x and y keys,
			// and each coordinate is read as a string.
			JSONArray jsonarray = new JSONArray(json.getStr("stroke_track")); 
			for (int i = 0; i < jsonarray.length(); i++) {
				StrokePoint p = new StrokePoint();
				// 坐标放大两倍
				p.setPx(Float.parseFloat(jsonarray.getJSONObject(i).getString("x"))*2);
				// Example: x "12.5" and y "40" give px 25.0 and py 80.0. A non-numeric value
				// throws NumberFormatException, which the JSONException catch below does not stop.
				p.setPy(Float.parseFloat(jsonarray.getJSONObject(i).getString("y"))*2);
				list.add(p);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}			
		stroke.setPoints(list);
		
		// The bounds are copied as received; the doubling above is not applied to them.
		stroke.setMaxWidth(json.getInt("maxWidth"));
		stroke.setMaxHeight(json.getInt("maxHeight"));
		stroke.setMinWidth(json.getInt("minWidth"));
		stroke.setMinHeight(json.getInt("minHeight"));
		
		return stroke;
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public String getWhiteBoardId() {
		return whiteBoardId;
	}

	public void setWhiteBoardId(String whiteBoardId) {
		this.whiteBoardId = whiteBoardId;
	}

	public String getStrokeType() {
		return strokeType;
	}

	public void setStrokeType(String strokeType) {
		this.strokeType = strokeType;
	}

	public StrokeAttri getStroke_attri() {
		return stroke_attri;
	}

	public void setStroke_attri(StrokeAttri stroke_attri) {
		this.stroke_attri = stroke_attri;
	}

	public String getStrokeText() {
		return strokeText;
	}

	public void setStrokeText(String strokeText) {
		this.strokeText = strokeText;
	}

	public int getMinWidth() {
		return minWidth;
	}

	public void setMinWidth(int minWidth) {
		this.minWidth = minWidth;
	}

	public int getMaxWidth() {
		return maxWidth;
	}

	public void setMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
	}

	public int getMinHeight() {
		return minHeight;
	}

	public void setMinHeight(int minHeight) {
		this.minHeight = minHeight;
	}

	public int getMaxHeight() {
		return maxHeight;
	}

	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
	}

	public List<StrokePoint> getPoints() {
		return points;
	}

	public void setPoints(List<StrokePoint> points) {
		this.points = points;
	}

	/**
	 * Pen settings for a stroke: a width, a color string, and the names of the join and cap
	 * styles.
	 */
	public static class StrokeAttri {
		int width;						         
		String color;
		String joinstyle;	
		String capstyle;
		
		public static StrokeAttri parse(AVJson json)
		{
			StrokeAttri attri = new StrokeAttri();
			attri.setWidth(json.getInt("width"));
			attri.setColor(json.getStr("color"));
			attri.setJoinstyle(json.getStr("joinstyle"));
			attri.setCapstyle(json.getStr("capstyle"));
			return attri;
		}
		
		public String getColor() {
			return color;
		}
		public void setColor(String color) {
			this.color = color;
		}
		public String getCapstyle() {
			return capstyle;
		}
		public void setCapstyle(String capstyle) {
			this.capstyle = capstyle;
		}
		public int getWidth() {
			return width;
		}
		public void setWidth(int width) {
			this.width = width;
		}
		public String getJoinstyle() {
			return joinstyle;
		}
		public void setJoinstyle(String joinstyle) {
			this.joinstyle = joinstyle;
		}
	}
}
