// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk): an error reported to the listeners.
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public WeiboException(String message) {
		super(message);
	}
}
