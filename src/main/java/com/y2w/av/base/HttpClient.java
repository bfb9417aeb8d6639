/*
 * Wraps the meeting and whiteboard REST calls for one signed-in user. The constructor stores the
 * user id, token, name and avatar. Each public method queues a Runnable on AVThread's network
 * pool, checks the values it needs, calls AVHttpUtil with the token and a URL built from Urls, and
 * hands the parsed reply to an AVBack.Result. Every method applies the same reply rule: the call
 * succeeds when status or message reads as empty, and otherwise fails with 131 or 133 depending on
 * the sign of status. Failed input checks report 103 and request exceptions report 101.
 */
package com.y2w.av.base;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.y2w.av.lib.AVBack;
import com.y2w.av.lib.Channel;
import com.y2w.av.model.WhiteBoard;
import com.y2w.av.model.WhiteBoardPage;
import com.y2w.av.model.WhiteBoardStroke;
import com.y2w.av.util.AVHttpUtil;
import com.y2w.av.util.AVStringUtil;
import com.y2w.av.util.AVThread;
import com.y2w.av.wblib.bean.StrokeData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * http请求客户端
 */
public class HttpClient {

    /**
     * Only forwarded to Channel.parse when a meeting create or join succeeds; no request carries
     * it.
     */
    private Context context;
    private String uid;// 用户id
    /**
     * name and avatar are sent in no request either; like context, they only reach Channel.parse.
     */
    private String name;
    private String avatar;
    /**
     * Passed as the first argument of every AVHttpUtil call; an empty token makes every method
     * report 103 before any request is made.
     */
    private String token;// 用户token

    public HttpClient(Context context, String uid, String name, String avatar, String token) {
        this.context = context;
        this.uid = uid;
        this.name = name;
        this.avatar = avatar;
        this.token = token;
    }

    /**
     * 视频会议-创建频道
     *
     * @param resultCallBack
     */
    public void meetingCreate(final AVBack.Result<Channel> resultCallBack) {
        // Request and reply handling both run on the network pool, so this method returns at once
        // and resultCallBack is called from the pool thread, not the caller's.
        AVThread.getThreadPool().executNet(new Runnable() {
            @Override
            public void run() {
                String result = "";
                try {
                    // Empty uid or token ends the run with 103 and sends nothing.
                    if (AVStringUtil.isEmpty(uid) || AVStringUtil.isEmpty(token)) {// 检查
                        resultCallBack.onError(103);
                        return;
                    }

                    Map<String, String> params = new HashMap<>();
                    params.put("userId", uid);
                    params.put("deviceType", AVConfig.Device_Type);
                    result = AVHttpUtil.post(token, Urls.Av_Meeting_Create, params);
                } catch (Exception e) {
                    resultCallBack.onError(101);
                    return;
                }

                AVJson json = new AVJson(result);
                String status = json.getStr("status");
                String message = json.getStr("message");
                // Success is decided by absence: a reply where status or message reads as empty is
                // parsed as the channel body. For example, a reply with status "5" and message
                // "full" fails, while one with only a message succeeds.
                if (AVStringUtil.isEmpty(status) || AVStringUtil.isEmpty(message)) {
                    Channel channel = Channel.parse(context, json, token, uid, name, avatar);
                    resultCallBack.onSuccess(channel);
                } else {
                    // Integer.parseInt runs outside the try, so a non-numeric status throws
                    // NumberFormatException on the pool thread and no callback is called. The sign
                    // picks the code: status "5" gives 131, while "0" or "-2" gives 133.
                    int key = Integer.parseInt(status);
                    if (key > 0) {
                        resultCallBack.onError(131);
                    } else {
                        resultCallBack.onError(133);
                    }
                }
            }
        });
    }

    /**
     * 视频会议-加入频道
     *
     * @param resultCallBack
     */
    public void meetingJoin(final String roomId, final AVBack.Result<Channel> resultCallBack) {
        AVThread.getThreadPool().executNet(new Runnable() {
            @Override
            public void run() {
                String result = "";
                try {
                    // Same checks as meetingCreate plus roomId, which becomes the last URL
                    // segment: roomId "42" posts to HOST_PORT + "/v1/meetRooms/room/members/42".
                    if (AVStringUtil.isEmpty(uid) || AVStringUtil.isEmpty(token) || AVStringUtil.isEmpty(roomId)) {// 检查
                        resultCallBack.onError(103);
                        return;
                    }

                    Map<String, String> params = new HashMap<>();
                    params.put("userId", uid);
                    params.put("deviceType", AVConfig.Device_Type);
                    result = AVHttpUtil.post(token, Urls.Av_Meeting_Join + roomId, params);
                } catch (Exception e) {
                    resultCallBack.onError(101);
                    return;
                }

                // Reply handling matches meetingCreate: the same success rule and the same 131/133
                // split on the sign of status.
                AVJson json = new AVJson(result);
                String status = json.getStr("status");
                String message = json.getStr("message");
                if (AVStringUtil.isEmpty(status) || AVStringUtil.isEmpty(message)) {
                    Channel channel = Channel.parse(context, json, token, uid, name, avatar);
                    resultCallBack.onSuccess(channel);
                } else {
                    int key = Integer.parseInt(status);
                    if (key > 0) {
                        resultCallBack.onError(131);
                    } else {
                        resultCallBack.onError(133);
                    }
                }
            }
        });
    }

    /**
     * 白板-创建白板
     *
     * @param resultCallBack
     */
    public void whiteBoardCreate(final String channelId, final String type, final String tags, final String data, final AVBack.Result<WhiteBoard> resultCallBack) {
        AVThread.getThreadPool().executNet(new Runnable() {
            @Override
            public void run() {
                String result = "";
                try {
                    // tags and data are not checked, so they can reach the request map null or
                    // empty.
                    if (AVStringUtil.isEmpty(uid) || AVStringUtil.isEmpty(token) || AVStringUtil.isEmpty(channelId) || AVStringUtil.isEmpty(type)) {// 检查
                        resultCallBack.onError(103);
                        return;
                    }

                    Map<String, String> params = new HashMap<>();
                    params.put("channelId", channelId);
                    // The current user is sent as the board's master.
                    params.put("master", uid);
                    params.put("type", type);
                    params.put("tags", tags);
                    params.put("data", data);
                    // Whiteboard calls go to Host_Port_WhiteBoard, a different base from the
                    // meeting calls.
                    result = AVHttpUtil.post(token, Urls.Wb_WhiteBoard_Create, params);
                } catch (Exception e) {
                    resultCallBack.onError(101);
                    return;
                }

                AVJson json = new AVJson(result);
                String status = json.getStr("status");
                String message = json.getStr("message");
                if (AVStringUtil.isEmpty(status) || AVStringUtil.isEmpty(message)) {
                    WhiteBoard whiteBoard = WhiteBoard.parse(json);
                    resultCallBack.onSuccess(whiteBoard);
                } else {
                    int key = Integer.parseInt(status);
                    if (key > 0) {
                        resultCallBack.onError(131);
                    } else {
                        resultCallBack.onError(133);
                    }
                }
            }
        });
    }

    /**
     * 白板-获取白板
     *
     * @param resultCallBack
     */
    public void whiteBoardGet(final String whiteBoardId, final AVBack.Result<WhiteBoard> resultCallBack) {
        AVThread.getThreadPool().executNet(new Runnable() {
            @Override
            public void run() {
                String result = "";
                try {
                    if (AVStringUtil.isEmpty(uid) || AVStringUtil.isEmpty(token) || AVStringUtil.isEmpty(whiteBoardId)) {// 检查
                        resultCallBack.onError(103);
                        return;
                    }

                    // The GET carries an empty map; the board id is in the path, so whiteBoardId
                    // "w1" requests .../v1/whiteboards/w1.
                    Map<String, String> params = new HashMap<>();
                    result = AVHttpUtil.get(token, Urls.Wb_WhiteBoard_Get + whiteBoardId, params);
                } catch (Exception e) {
                    resultCallBack.onError(101);
                    return;
                }

                AVJson json = new AVJson(result);
                String status = json.getStr("status");
                String message = json.getStr("message");
                if (AVStringUtil.isEmpty(status) || AVStringUtil.isEmpty(message)) {
                    WhiteBoard whiteBoard = WhiteBoard.parse(json);
                    resultCallBack.onSuccess(whiteBoard);
                } else {
                    int key = Integer.parseInt(status);
                    if (key > 0) {
                        resultCallBack.onError(131);
                    } else {
                        resultCallBack.onError(133);
                    }
                }
            }
        });
    }

    /**
     * 白板-获取白板下的所有页
     *
     * @param resultCallBack
     */
    public void whiteBoardGetPages(final String whiteBoardId, final AVBack.Result<List<WhiteBoardPage>> resultCallBack) {
        AVThread.getThreadPool().executNet(new Runnable() {
            @Override
            public void run() {
                String result = "";
                try {
                    if (AVStringUtil.isEmpty(uid) || AVStringUtil.isEmpty(token) || AVStringUtil.isEmpty(whiteBoardId)) {// 检查
                        resultCallBack.onError(103);
                        return;
                    }

                    Map<String, String> params = new HashMap<>();
                    // The URL is prefix + id + suffix: whiteBoardId "w1" gives
                    // .../v1/whiteboards/w1/pages.
                    result = AVHttpUtil.get(token, Urls.Wb_WhiteBoard_Pages_Get + whiteBoardId + Urls.Wb_WhiteBoard_Pages_Get_Last, params);
                } catch (Exception e) {
                    resultCallBack.onError(101);
                    return;
                }

                AVJson json = new AVJson(result);
                String status = json.getStr("status");
                String message = json.getStr("message");
                if (AVStringUtil.isEmpty(status) || AVStringUtil.isEmpty(message)) {
                    List<WhiteBoardPage> whiteBoardPageList = new ArrayList<>();
                    // Each element of entries becomes one page, and every page receives the same
                    // top-level total_count.
                    List<AVJson> jsonList = json.getList("entries");
                    int total = json.getInt("total_count");
                    for (AVJson avJson : jsonList) {
                        whiteBoardPageList.add(WhiteBoardPage.parse(avJson, total));
                    }
                    resultCallBack.onSuccess(whiteBoardPageList);
                } else {
                    int key = Integer.parseInt(status);
                    if (key > 0) {
                        resultCallBack.onError(131);
                    } else {
                        resultCallBack.onError(133);
                    }
                }
            }
        });
    }

    /**
     * 白板-获取白板下的某一页
     *
     * @param resultCallBack
     */
    public void whiteBoardGetPage(final String whiteBoardId, final String pageId, final AVBack.Result<WhiteBoardPage> resultCallBack) {
        AVThread.getThreadPool().executNet(new Runnable() {
            @Override
            public void run() {
                String result = "";
                try {
                    if (AVStringUtil.isEmpty(uid) || AVStringUtil.isEmpty(token) || AVStringUtil.isEmpty(whiteBoardId) || AVStringUtil.isEmpty(pageId)) {// 检查
                        resultCallBack.onError(103);
                        return;
                    }

                    Map<String, String> params = new HashMap<>();
                    // whiteBoardId "w1" and pageId "p1" give .../v1/whiteboards/w1/pages/p1.
                    result = AVHttpUtil.get(token, Urls.Wb_WhiteBoard_Page_Get + whiteBoardId + Urls.Wb_WhiteBoard_Page_Get_Last + pageId, params);
                } catch (Exception e) {
                    resultCallBack.onError(101);
                    return;
                }

                AVJson json = new AVJson(result);
                String status = json.getStr("status");
                String message = json.getStr("message");
                if (AVStringUtil.isEmpty(status) || AVStringUtil.isEmpty(message)) {
                    // -1 is passed where the list method passes total_count, because this reply is
                    // parsed directly as one page.
                    WhiteBoardPage whiteBoardPage = WhiteBoardPage.parse(json, -1);
                    resultCallBack.onSuccess(whiteBoardPage);
                } else {
                    int key = Integer.parseInt(status);
                    if (key > 0) {
                        resultCallBack.onError(131);
                    } else {
                        resultCallBack.onError(133);
                    }
                }
            }
        });
    }

    /**
     * 白板-获取页下的所有笔触
     *
     * @param resultCallBack
     */
    public void whiteBoardGetPageStrokes(final String whiteBoardId, final String pageId, final AVBack.Result<List<WhiteBoardStroke>> resultCallBack) {
        // new Handler() binds to the Looper of the thread calling this method, so that thread must
        // have one. The stroke list and the 131/133 errors are delivered on that thread, while 103
        // and 101 are still reported from the pool thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // Only what == 1 is handled, and it is the only value the worker below sends.
                switch (msg.what) {
                    case 1:
                        String result = (String) msg.obj;
                        AVJson json = new AVJson(result);
                        String status = json.getStr("status");
                        String message = json.getStr("message");
                        if (AVStringUtil.isEmpty(status) || AVStringUtil.isEmpty(message)) {
                            List<WhiteBoardStroke> strokeList = new ArrayList<>();
                            List<AVJson> jsonList = json.getList("entries");
                            // As with pages, every stroke receives the list-level total_count.
                            int total = json.getInt("total_count");
                            for (AVJson avJson : jsonList) {
                                strokeList.add(WhiteBoardStroke.parse(avJson, total));
                            }
                            resultCallBack.onSuccess(strokeList);
                        } else {
                            int key = Integer.parseInt(status);
                            if (key > 0) {
                                resultCallBack.onError(131);
                            } else {
                                resultCallBack.onError(133);
                            }
                        }
                        break;
                }
            }
        };

        AVThread.getThreadPool().executNet(new Runnable() {
            @Override
            public void run() {
                String result = "";
                try {
                    if (AVStringUtil.isEmpty(uid) || AVStringUtil.isEmpty(token) || AVStringUtil.isEmpty(whiteBoardId) || AVStringUtil.isEmpty(pageId)) {// 检查
                        resultCallBack.onError(103);
                        return;
                    }

                    Map<String, String> params = new HashMap<>();
                    // whiteBoardId "w1" and pageId "p1" give
                    // .../v1/whiteboards/w1/pages/p1/strokes.
                    result = AVHttpUtil.get(token, Urls.Wb_WhiteBoard_Page_Strokes_Get + whiteBoardId + Urls.Wb_WhiteBoard_Page_Strokes_Get_Middle + pageId + Urls.Wb_WhiteBoard_Page_Strokes_Get_Last, params);
                } catch (Exception e) {
                    resultCallBack.onError(101);
                    return;
                }

                // Only the raw body crosses threads; parsing happens in handleMessage on the
                // Handler's thread.
                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * 白板-页下发笔触
     *
     * @param resultCallBack
     */
    public void whiteBoardPageStrokeSend(final StrokeData strokeData, final String data, final AVBack.Result<WhiteBoardStroke> resultCallBack) {
        AVThread.getThreadPool().executNet(new Runnable() {
            @Override
            public void run() {
                String result = "";
                try {
                    // Only uid and token are checked; the stroke's board and page ids go into the
                    // URL without a check.
                    if (AVStringUtil.isEmpty(uid) || AVStringUtil.isEmpty(token)) {// 检查
                        resultCallBack.onError(103);
                        return;
                    }

                    Map<String, String> params = new HashMap<>();
                    params.put("id", strokeData.getId());
                    params.put("pageId", strokeData.getPageId());
                    params.put("type", strokeData.getStrokeType());
                    params.put("text", strokeData.getStrokeText());
                    // The outgoing data and, below, the raw reply are written to the log at info
                    // level.
                    Log.i("HttpClient", "--=====================================================");
                    Log.i("HttpClient", "--data" + data);
                    params.put("data", data);
                    // POSTs to the same strokes URL that whiteBoardGetPageStrokes reads, built
                    // from the stroke's own whiteBoardId and pageId.
                    result = AVHttpUtil.post(token, Urls.Wb_WhiteBoard_Page_Strokes_Get + strokeData.getWhiteBoardId() + Urls.Wb_WhiteBoard_Page_Strokes_Get_Middle + strokeData.getPageId() + Urls.Wb_WhiteBoard_Page_Strokes_Get_Last, params);
                } catch (Exception e) {
                    resultCallBack.onError(101);
                    return;
                }

                Log.i("HttpClient", "--result" + result);
                AVJson json = new AVJson(result);
                String status = json.getStr("status");
                String message = json.getStr("message");
                if (AVStringUtil.isEmpty(status) || AVStringUtil.isEmpty(message)) {
                    // -1 as in whiteBoardGetPage, since the reply is a single stroke rather than a
                    // list.
                    WhiteBoardStroke whiteBoardStroke = WhiteBoardStroke.parse(json, -1);
                    resultCallBack.onSuccess(whiteBoardStroke);
                } else {
                    int key = Integer.parseInt(status);
                    if (key > 0) {
                        resultCallBack.onError(131);
                    } else {
                        resultCallBack.onError(133);
                    }
                }
            }
        });
    }
}
