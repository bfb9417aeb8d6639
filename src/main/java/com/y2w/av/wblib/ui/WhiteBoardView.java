package com.y2w.av.wblib.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.y2w.av.base.AVJson;
import com.y2w.av.lib.AVBack;
import com.y2w.av.model.WhiteBoard;
import com.y2w.av.model.WhiteBoardPage;
import com.y2w.av.model.WhiteBoardStroke;
import com.y2w.av.wblib.bean.SketchData;
import com.y2w.av.wblib.bean.StrokeData;
import com.y2w.av.wblib.bean.StrokePoint;
import com.y2w.av.wblib.bean.StrokeRecord;
import com.y2w.av.wblib.common.WhiteBoardHttp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Shows one page of a whiteboard at a time with its strokes, loaded from the server, and sends
 * what a finger draws. Calls may come from any thread; the UI work is posted to the main thread.
 */
public class WhiteBoardView extends View {

    /**
     * oper 1: a stroke was drawn on pageId and the server has it.
     */
    public interface WBOperateListener {
        void operate(int oper, String whiteBoardId, String pageId);
    }

    private static final String STROKE_COLOR = "#d81b60";
    private static final int STROKE_WIDTH = 6;

    private final WhiteBoard whiteBoard;
    private final WhiteBoardHttp whiteBoardHttp;
    private final WBOperateListener listener;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    private final List<WhiteBoardPage> pages = new ArrayList<>();
    /** strokes of each page, by page id **/
    private final Map<String, SketchData> sketchDataMap = new HashMap<>();
    private volatile String curPageId;

    private StrokeRecord curStroke;
    private List<StrokePoint> curPoints;

    public WhiteBoardView(Context context, String userId, String name, String avatar, String token,
                          WhiteBoard whiteBoard, WhiteBoardHttp whiteBoardHttp, WBOperateListener listener) {
        super(context);
        this.whiteBoard = whiteBoard;
        this.whiteBoardHttp = whiteBoardHttp;
        this.listener = listener;
    }

    /**
     * Shows the first page.
     */
    public void setWhiteBoardPages(List<WhiteBoardPage> whiteBoardPages) {
        synchronized (pages) {
            pages.clear();
            pages.addAll(whiteBoardPages);
        }
        turnPage(0, false);
    }

    public String getCurPageId() {
        return curPageId;
    }

    public String getWhiteBoardId() {
        return whiteBoard.getId();
    }

    /**
     * Shows the page at pageIndex, counted from 0; an index past the last page does nothing.
     */
    public void turnPage(int pageIndex, boolean remote) {
        synchronized (pages) {
            if (pageIndex < 0 || pageIndex >= pages.size()) return;
            curPageId = pages.get(pageIndex).getId();
        }
        refreshPage(curPageId);
    }

    /**
     * Loads the page's strokes from the server again.
     */
    public void refreshPage(final String pageId) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                loadStrokes(pageId);
                invalidate();
            }
        });
    }

    private void loadStrokes(final String pageId) {
        whiteBoardHttp.whiteBoardPageStrokesGet(whiteBoard.getId(), pageId, new AVBack.Result<List<WhiteBoardStroke>>() {
            @Override
            public void onSuccess(List<WhiteBoardStroke> data) {
                SketchData sketchData = new SketchData();
                for (WhiteBoardStroke stroke : data) {
                    sketchData.strokeRecordList.add(toRecord(StrokeData.parse(new AVJson(stroke.getData()))));
                }
                sketchDataMap.put(pageId, sketchData);
                invalidate();
            }

            @Override
            public void onError(Integer code) {
            }
        });
    }

    private static StrokeRecord toRecord(StrokeData strokeData) {
        StrokeData.StrokeAttri attri = strokeData.getStroke_attri();
        StrokeRecord record = new StrokeRecord();
        record.paint = newPaint(attri.getColor(), attri.getWidth());
        try {
            record.paint.setStrokeJoin(Paint.Join.valueOf(attri.getJoinstyle().toUpperCase(Locale.US)));
            record.paint.setStrokeCap(Paint.Cap.valueOf(attri.getCapstyle().toUpperCase(Locale.US)));
        } catch (IllegalArgumentException e) {
            // an unknown style keeps the round default
        }
        List<StrokePoint> points = strokeData.getPoints();
        for (int i = 0; i < points.size(); i++) {
            if (i == 0) {
                record.path.moveTo(points.get(i).getPx(), points.get(i).getPy());
            } else {
                record.path.lineTo(points.get(i).getPx(), points.get(i).getPy());
            }
        }
        return record;
    }

    private static Paint newPaint(String color, int width) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(width);
        try {
            paint.setColor(Color.parseColor(color));
        } catch (RuntimeException e) {
            paint.setColor(Color.BLACK);
        }
        return paint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        SketchData sketchData = curPageId == null ? null : sketchDataMap.get(curPageId);
        if (sketchData != null) {
            for (StrokeRecord record : sketchData.strokeRecordList) {
                canvas.drawPath(record.path, record.paint);
            }
        }
        if (curStroke != null) {
            canvas.drawPath(curStroke.path, curStroke.paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (curPageId == null) return false;
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                curStroke = new StrokeRecord();
                curStroke.paint = newPaint(STROKE_COLOR, STROKE_WIDTH);
                curStroke.path.moveTo(x, y);
                curPoints = new ArrayList<>();
                addPoint(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (curStroke == null) return false;
                curStroke.path.lineTo(x, y);
                addPoint(x, y);
                break;
            case MotionEvent.ACTION_UP:
                if (curStroke == null) return false;
                curStroke.path.lineTo(x, y);
                addPoint(x, y);
                SketchData sketchData = sketchDataMap.get(curPageId);
                if (sketchData == null) {
                    sketchData = new SketchData();
                    sketchDataMap.put(curPageId, sketchData);
                }
                sketchData.strokeRecordList.add(curStroke);
                sendStroke(curPoints);
                curStroke = null;
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    /**
     * Points are kept halved, as StrokeData.parse doubles them.
     */
    private void addPoint(float x, float y) {
        StrokePoint point = new StrokePoint();
        point.setPx(x / 2);
        point.setPy(y / 2);
        curPoints.add(point);
    }

    private void sendStroke(List<StrokePoint> points) {
        final String pageId = curPageId;
        StrokeData.StrokeAttri attri = new StrokeData.StrokeAttri();
        attri.setWidth(STROKE_WIDTH);
        attri.setColor(STROKE_COLOR);
        attri.setJoinstyle("round");
        attri.setCapstyle("round");
        StrokeData strokeData = new StrokeData();
        strokeData.setPageId(pageId);
        strokeData.setWhiteBoardId(whiteBoard.getId());
        strokeData.setStrokeType("line");
        strokeData.setStroke_attri(attri);
        strokeData.setPoints(points);
        whiteBoardHttp.whiteBoardPageStrokeSend(strokeData, new AVBack.Result<WhiteBoardStroke>() {
            @Override
            public void onSuccess(WhiteBoardStroke data) {
                listener.operate(1, whiteBoard.getId(), pageId);
            }

            @Override
            public void onError(Integer code) {
            }
        });
    }
}
