/*
 * Checked exception for failed requests, built from either a message or a cause.
 */
package com.wangpai.framework.base;

/**
 * 请求失败时抛出的异常（网络不可用、连接失败、服务器非200应答）。
 */
public class AppException extends Exception {

	private static final long serialVersionUID = 1L;

	public AppException(String message) {
		super(message);
	}

	public AppException(Throwable cause) {
		super(cause);
	}
}
