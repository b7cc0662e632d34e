/*
 * Singleton worker that keeps one static UDP MinaClient connected and sends a heartbeat over it.
 * Work runs as background messages: start() posts a connect only when there is no session or the
 * address changed. The connect handler replaces the client, wires the listeners and schedules the
 * first heartbeat 1 s later. After that, the current user's openid is sent every 25 s. Each
 * connect arms a 60 s reconnect, and each heartbeat reply from the server postpones it. The
 * connection is therefore rebuilt only after a minute without replies.
 */
package cn.norbelix.voice.mina;

import android.os.Message;
import android.text.TextUtils;

import cn.norbelix.core.UserManager;
import cn.norbelix.entity.User;
import cn.norbelix.utils.BaseWorkerClass;
import cn.norbelix.utils.ByteUtil;
import cn.norbelix.voice.interfaces.HeartBeatListener;
import cn.norbelix.voice.interfaces.TalkListener;

import java.net.InetSocketAddress;
import java.nio.charset.CharacterCodingException;

public class HeartBeatManager extends BaseWorkerClass implements HeartBeatListener {
    private static HeartBeatManager mInstance = null;
    private static MinaClient minaClient;
    /**
     * Delay of the watchdog reconnect, which each connect and each heartbeat reply push back.
     */
    private static final int CONNECT_INTERVAL = 60 * 1000;
    private static final int MSG_BACK_CONNECT = 1;
    private static final int HEART_INTERVAL = 25 * 1000;
    private static final int MSG_BACK_HEART_BEAT = 2;
    private static final int MSG_BACK_SEND_DATA = 3;// 发送数据

    private TalkListener talkListener;
    private InetSocketAddress inetSocketAddress;

    private boolean isTalking;

    private HeartBeatManager() {
    }

    public static synchronized HeartBeatManager getInstance() {
        if (mInstance == null) {
            mInstance = new HeartBeatManager();
        }

        return mInstance;
    }

    public boolean isInit() {
        // The session is set only when the connect future completes, so this stays false until a
        // connect has succeeded.
        if (minaClient == null || minaClient.getSession() == null) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void start(InetSocketAddress address) {
        // Short-circuit matters: before the first start both inetSocketAddress and minaClient are
        // null. isInit() is false then, so the address is never dereferenced.
        if (!isInit() || !inetSocketAddress.getAddress().equals(address.getAddress())
                || inetSocketAddress.getPort() != address.getPort()) {// 已连接的服务器地址不一样，重新连接

            inetSocketAddress = address;
            Message msg = new Message();
            msg.what = MSG_BACK_CONNECT;
            // Removing first collapses repeated starts into a single pending connect.
            removeBackgroundMessage(MSG_BACK_CONNECT);
            sendBackgroundMessage(msg);

        }
    }

    public void sendData(byte[] data) {
        // Without a session the data is dropped: listeners get type 12 and a reconnect runs in 100
        // ms, replacing the 60 s watchdog.
        if (minaClient == null || minaClient.getSession() == null) {
            if (talkListener != null) {
                talkListener.onTalkListener(12, null);
            }
            reConnect(100);
        } else {
            Message msg = new Message();
            msg.what = MSG_BACK_SEND_DATA;
            msg.obj = data;
            sendBackgroundMessage(msg);
        }

    }

    public void sendData(short[] data) {
        sendData(ByteUtil.getByteArray(data));
    }

    public void sendData(String data) {
        if (minaClient == null || minaClient.getSession() == null) {
            reConnect(100);
            if (talkListener != null) {
                talkListener.onTalkListener(12, null);
            }
        } else {
            Message msg = new Message();
            msg.what = MSG_BACK_SEND_DATA;
            msg.obj = data;
            sendBackgroundMessage(msg);
        }

    }

    @Override
    public void handleBackgroundMessage(Message msg) {
        super.handleBackgroundMessage(msg);

        switch (msg.what) {
        case MSG_BACK_CONNECT:
            // Armed before connecting: if no heartbeat reply arrives within 60 s, this pass runs
            // again with a fresh client.
            reConnect(CONNECT_INTERVAL);

            if (minaClient != null) {
                minaClient.close();
            }
            minaClient = new MinaClient(inetSocketAddress, null);
            minaClient.getMessageHandlerAdapter().setHeartBeatListener(this);
            if (talkListener != null) {
                // Each new client has its own handler adapter, so the talk listener must be
                // attached again.
                minaClient.getMessageHandlerAdapter().setTalkListener(talkListener);
            }
            minaClient.connect();
            // 连接后1秒发送第一次心跳
            removeBackgroundMessage(MSG_BACK_HEART_BEAT);
            sendEmptyBackgroundMessageDelayed(MSG_BACK_HEART_BEAT, 1000);
            break;
        case MSG_BACK_HEART_BEAT:
            User user = UserManager.getInstance().getCurrentUser();
            // Without a user or openid nothing is sent, but the heartbeat is still rescheduled
            // below, so the loop keeps running.
            if (user != null && !TextUtils.isEmpty(user.getOwnOpenid())) {
                // Goes through sendData, so a missing session here triggers the 100 ms reconnect.
                sendData(user.getOwnOpenid());
            }
            // 25 s 发送一次。
            removeBackgroundMessage(MSG_BACK_HEART_BEAT);
            sendEmptyBackgroundMessageDelayed(MSG_BACK_HEART_BEAT, HEART_INTERVAL);
            break;

        case MSG_BACK_SEND_DATA:
            if (msg.obj != null) {
                if (msg.obj instanceof byte[]) {
                    byte[] data = (byte[]) msg.obj;
                    // Reached only when sendData saw a session, so minaClient is set here.
                    minaClient.send(data);
                } else if (msg.obj instanceof String) {
                    try {
                        minaClient.send((String) msg.obj);
                    } catch (CharacterCodingException e) {
                        e.printStackTrace();
                    }
                }
            }
            break;
        default:
            break;
        }
    }

    public void setTalkListener(TalkListener l) {
        talkListener = l;
        // Also applied to the current client, since later connects attach the stored listener
        // themselves.
        if (minaClient != null) {
            minaClient.getMessageHandlerAdapter().setTalkListener(talkListener);
        }
    }

    @Override
    public void onServiceResponse() {
        // Example: a reply at t=25 s moves the pending reconnect from t=60 s to t=85 s.
        reConnect(CONNECT_INTERVAL);
    }

    private void reConnect(int delayTime) {
        // Replacing, not adding, keeps at most one connect pending, with the latest delay winning.
        removeBackgroundMessage(MSG_BACK_CONNECT);
        sendEmptyBackgroundMessageDelayed(MSG_BACK_CONNECT, delayTime);
    }

    public boolean isTalking() {
        return isTalking;
    }

    public void setTalking(boolean isTalking) {
        this.isTalking = isTalking;
    }

}
