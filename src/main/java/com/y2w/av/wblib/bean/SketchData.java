/*
 * Holds the state of one sketch: the stroke history with a separate redo list, the placed
 * pictures, and two cached bitmaps.
 */
package com.y2w.av.wblib.bean;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class SketchData {
	/** 所有笔迹记录的集合 **/
	public List<StrokeRecord> strokeRecordList;
	/** 用于 redo **/
	public List<StrokeRecord> strokeRedoList;
	/** 所有图片的记录集合 **/
	public List<PhotoRecord> photoRecordList;
	/** 整个 view 层的 bitmap 缓存 **/
	public Bitmap backgroundBM;
	/** 最近的缩略图缓存 **/
	public Bitmap thumbnailBM;

	/**
	 * All three lists start empty and non-null, so callers can add to them at once; both bitmap
	 * caches start unset.
	 */
	public SketchData() {
		strokeRecordList = new ArrayList<StrokeRecord>();
		photoRecordList = new ArrayList<PhotoRecord>();
		strokeRedoList = new ArrayList<StrokeRecord>();

		backgroundBM = null;
		thumbnailBM = null;
	}

}
