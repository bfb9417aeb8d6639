/*
 * Wraps HttpClient for whiteboard calls. The constructor builds one client from the user's
 * identity and token, and each method forwards its arguments and reports results through the
 * AVBack.Result callback it is given.
 */
package com.y2w.av.wblib.common;

import android.content.Context;

import com.y2w.av.base.HttpClient;
import com.y2w.av.lib.AVBack;
import com.y2w.av.model.WhiteBoard;
import com.y2w.av.model.WhiteBoardPage;
import com.y2w.av.model.WhiteBoardStroke;
import com.y2w.av.wblib.bean.StrokeData;

import java.util.List;

public class WhiteBoardHttp {
	private HttpClient httpClient;
	private String uid;
	private String name;
	private String avatar;
	private String token;
	private Context mContext;

	public WhiteBoardHttp(Context c, String uid, String name, String avatar, String token) {
		this.uid = uid;
		this.name = name;
		this.avatar = avatar;
		this.token = token;
		mContext = c;
		// The client is built only once, here, so a change of identity or token needs a new
		// WhiteBoardHttp.
		httpClient = new HttpClient(mContext, this.uid, this.name, this.avatar, this.token);
	}

	public void whiteBoardCreate(String channelId,
                                 String type, String tags, String data, final AVBack.Result<WhiteBoard> whiteBoardResult) {
        httpClient.whiteBoardCreate(channelId, type, tags, data, whiteBoardResult);
	}

	public void whiteBoardGet(String whiteBoardId, final AVBack.Result<WhiteBoard> whiteBoardResult) {
		httpClient.whiteBoardGet(whiteBoardId, whiteBoardResult);
	}

	public void whiteBoardPagesGet(String whiteBoardId, final AVBack.Result<List<WhiteBoardPage>> whiteBoardResult) {
        httpClient.whiteBoardGetPages(whiteBoardId, whiteBoardResult);
	}

	public void whiteBoardPageStrokesGet(String whiteBoardId,
			String pageId, final AVBack.Result<List<WhiteBoardStroke>> whiteBoardResult) {
        httpClient.whiteBoardGetPageStrokes(whiteBoardId, pageId, whiteBoardResult);
	}

	public void whiteBoardPageStrokeSend(StrokeData stroke, final AVBack.Result<WhiteBoardStroke> whiteBoardResult) {
		// buildStroke returns a non-null object even when filling fails, so toString gives at
		// least partial JSON. Both the StrokeData and its JSON text are passed on, and the points
		// are written as stored, with no scaling.
		String stroke_json = StrokeCrypto.buildStroke(stroke).toString();
        httpClient.whiteBoardPageStrokeSend(stroke, stroke_json, whiteBoardResult);
	}

}
