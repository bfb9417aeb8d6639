/*
 * Holds one placed picture: its source bitmap and rectangle, the matrix applied after scaling, and
 * a scale cap that starts at 3.
 */
package com.y2w.av.wblib.bean;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

public class PhotoRecord {
    /** 原始图的矩形 **/
    public RectF photoRectSrc = new RectF();
    /** 原始的图 **/
    public Bitmap bitmap;
    /** 图片放缩后的矩阵 **/
    public Matrix matrix;
    /** matrix 中的放大倍数 **/
    public float scaleMax = 3f;
}
