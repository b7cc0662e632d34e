// Stand-in only, no counterpart in the cloopen "speedtong" SDK: the VoIP cloud between accounts.
// ECDevice logs this device's account in here; a test plays the other end through the public methods.
package com.speedtong.sdk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.speedtong.sdk.core.ECCallState;
import com.speedtong.sdk.core.voip.listener.OnVoipListener;

import java.util.HashMap;
import java.util.Map;

/**
 * 在线账号和进行中的呼叫。呼叫某账号时：该账号在本机登录（有 PendingIntent）则以
 * com.ccp.phone.caller / com.ccp.phone.callid 填充后发送其 PendingIntent，即来电界面；
 * 接听、拒接、挂断分别向双方上报 Answered、Failed(reason)、Released。所有回调异步投递到主线程。
 */
public final class VoipNetwork {

	private static class Endpoint {
		OnVoipListener listener;
		PendingIntent pendingIntent;
		Context context;
	}

	private static class Call {
		String caller;
		String callee;
		boolean answered;
	}

	private static final Map<String, Endpoint> endpoints = new HashMap<String, Endpoint>();
	private static final Map<String, Call> calls = new HashMap<String, Call>();
	private static int lastCallId;

	private VoipNetwork() {
	}

	/** 对端账号上线；listener 收到该账号的呼叫事件，可为 null */
	public static synchronized void online(String account, OnVoipListener listener) {
		register(account, listener, null, null);
	}

	public static synchronized void offline(String account) {
		endpoints.remove(account);
	}

	/** caller 呼叫 callee，返回呼叫 id */
	public static synchronized String call(String caller, String callee) {
		final String callId = "call" + (++lastCallId);
		report(caller, ECCallState.ECallProceeding, 0);
		final Endpoint to = endpoints.get(callee);
		if (to == null) {
			report(caller, ECCallState.ECallFailed, ECDevice.Reason.NOTRESPONSE.getStatus());
			return callId;
		}
		Call call = new Call();
		call.caller = caller;
		call.callee = callee;
		calls.put(callId, call);
		if (to.pendingIntent != null) {
			final Intent fillIn = new Intent();
			fillIn.putExtra("com.ccp.phone.caller", caller);
			fillIn.putExtra("com.ccp.phone.callid", callId);
			post(new Runnable() {
				@Override
				public void run() {
					try {
						to.pendingIntent.send(to.context, 0, fillIn);
					} catch (PendingIntent.CanceledException e) {
						e.printStackTrace();
					}
				}
			});
		}
		report(caller, ECCallState.ECallAlerting, 0);
		return callId;
	}

	/** 被叫接听 */
	public static synchronized void accept(String callId) {
		Call call = calls.get(callId);
		if (call == null || call.answered) {
			return;
		}
		call.answered = true;
		reportBoth(call, ECCallState.ECallAnswered, 0);
	}

	/** 拒接，reason 为 ECDevice.Reason 的 status */
	public static synchronized void reject(String callId, int reason) {
		Call call = calls.remove(callId);
		if (call != null) {
			reportBoth(call, ECCallState.ECallFailed, reason);
		}
	}

	/** 任一方挂断 */
	public static synchronized void release(String callId) {
		Call call = calls.remove(callId);
		if (call != null) {
			reportBoth(call, ECCallState.ECallReleased, 0);
		}
	}

	/** account 正在进行（或振铃中）的呼叫 id，没有则为 null */
	public static synchronized String callOf(String account) {
		for (Map.Entry<String, Call> e : calls.entrySet()) {
			if (account.equals(e.getValue().caller) || account.equals(e.getValue().callee)) {
				return e.getKey();
			}
		}
		return null;
	}

	/** 清空所有账号、呼叫和本机 SDK 状态（同一 JVM 中的测试之间使用） */
	public static void reset() {
		synchronized (VoipNetwork.class) {
			endpoints.clear();
			calls.clear();
		}
		ECDevice.reset();
	}

	static synchronized void register(String account, OnVoipListener listener,
			PendingIntent pendingIntent, Context context) {
		Endpoint endpoint = new Endpoint();
		endpoint.listener = listener;
		endpoint.pendingIntent = pendingIntent;
		endpoint.context = context;
		endpoints.put(account, endpoint);
	}

	static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	private static void reportBoth(Call call, ECCallState state, int reason) {
		report(call.caller, state, reason);
		report(call.callee, state, reason);
	}

	private static void report(String account, ECCallState state, int reason) {
		Endpoint endpoint = endpoints.get(account);
		if (endpoint == null || endpoint.listener == null) {
			return;
		}
		final OnVoipListener listener = endpoint.listener;
		final VoipCall call = new VoipCall(state, reason);
		post(new Runnable() {
			@Override
			public void run() {
				listener.onCallEvents(call);
			}
		});
	}
}
