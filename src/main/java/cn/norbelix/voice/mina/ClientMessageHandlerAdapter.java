/*
 * Apache MINA handler that copies each received buffer into a byte array and dispatches it by
 * content. Payloads "0" and "1" go to the talk listener with that same type, "2" goes to the
 * heartbeat listener, and other payloads of exactly 110 or 320 bytes go to the talk listener as
 * type 11. Both listeners are optional; while one is unset, its events are dropped. Sent messages
 * and exceptions are only logged.
 */
package cn.norbelix.voice.mina;

import cn.norbelix.voice.interfaces.HeartBeatListener;
import cn.norbelix.voice.interfaces.TalkListener;

import com.wangpai.framework.base.LogUtil;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;

public class ClientMessageHandlerAdapter extends IoHandlerAdapter {

    private final String TAG = getClass().getSimpleName();

    private HeartBeatListener heartBeatListener;
    private TalkListener talkListener;

    public void setHeartBeatListener(HeartBeatListener l) {
        heartBeatListener = l;
    }

    public void setTalkListener(TalkListener l) {
        talkListener = l;
    }

    @Override
    public void messageReceived(IoSession session, Object message) throws Exception {
        byte[] data = ioBufferToByte(message);
        // Decoded with the platform default charset, so only short ASCII control payloads match
        // the string checks.
        String messageStr = new String(data);
        LogUtil.e(TAG, "client receive a message is : " + messageStr);
        if ("0".equals(messageStr)) {
            if (talkListener != null) {
                talkListener.onTalkListener(0, data);
            }
        } else if ("1".equals(messageStr)) {
            if (talkListener != null) {
                talkListener.onTalkListener(1, data);
            }
        } else if ("2".equals(messageStr)) {
            if (heartBeatListener != null) {
                heartBeatListener.onServiceResponse();
            }
        } else if (data.length == 110 || data.length == 320) {
            if (talkListener != null) {
                talkListener.onTalkListener(11, data);
            }
        }
    }

    public void messageSent(IoSession session, Object message) throws Exception {
        byte[] data = ioBufferToByte(message);
        String messageStr = new String(data);
        LogUtil.e(TAG, "client 发出的信息 is : " + messageStr);

    }

    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
        LogUtil.d(TAG, "服务器发生异常： " + cause.getMessage());
    }

    // IoBuffer到byte 转换；
    public static byte[] ioBufferToByte(Object io) {
        // Sizes the array by limit() and reads from the current position, so it expects the
        // position at 0; the read consumes the buffer.
        if (!(io instanceof IoBuffer)) {
            return null;
        }
        IoBuffer buf = (IoBuffer) io;
        byte[] bb = new byte[buf.limit()];

        buf.get(bb);// go to byte[] read
        return bb;
    }

    // IoBuffer到String 转换；
    public static String ioBufferToString(Object io) {
        if (!(io instanceof IoBuffer)) {
            return "";
        }
        IoBuffer buf = (IoBuffer) io;
        byte[] bb = new byte[buf.limit()];

        buf.get(bb);
        String body = new String(bb);

        StringBuffer sb = new StringBuffer();
        // Builds the result one char per byte by casting, instead of decoding through a charset.
        for (byte m : bb) {
            sb.append((char) m);
        }
        return sb.toString();
    }
}
