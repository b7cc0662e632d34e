/*
 * Holds the common result of one API call. isUseful and isEmpty only compare statusCode with 0 and
 * 1, so before a status is set both return false. The ok flag is stored separately and is not
 * derived from the status code.
 */
package cn.norbelix.http;

import java.io.Serializable;

/**
 * 接口应答的公共部分：status_code、msg，以及应答是否已解析（ok）。
 */
public class HttpResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 成功 */
	private static final int STATUS_SUCCESS = 0;
	/** 没有记录（列表接口） */
	private static final int STATUS_EMPTY = 1;

	/**
	 * 未解析到应答时既不是成功(0)也不是任何服务端的状态码。
	 */
	private int statusCode = Integer.MIN_VALUE;
	private String msg;
	/** 应答已按接口格式解析 */
	private boolean ok;

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public boolean isOk() {
		return ok;
	}

	/**
	 * Setting ok does not change statusCode, so a response can be parsed (ok) and still not
	 * useful, for example when the server returns an error code.
	 */
	public void setOk(boolean ok) {
		this.ok = ok;
	}

	/**
	 * 服务端返回成功
	 */
	public boolean isUseful() {
		return statusCode == STATUS_SUCCESS;
	}

	/**
	 * 服务端返回没有记录
	 */
	public boolean isEmpty() {
		return statusCode == STATUS_EMPTY;
	}
}
