// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk): common fields of shared content.
package com.sina.weibo.sdk.api;

public abstract class BaseMediaObject {
	public String title;
	public String description;
	public String actionUrl;
}
