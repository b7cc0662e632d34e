// Stand-in for the WeChat open SDK (com.tencent.mm.sdk): the shared message.
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

public class WXMediaMessage {
	/** 消息的内容对象，如 WXWebpageObject */
	public interface IMediaObject {
	}

	public String title;
	public String description;
	public Bitmap thumbImage;
	public IMediaObject mediaObject;

	public void setThumbImage(Bitmap bitmap) {
		thumbImage = bitmap;
	}
}
