/*
 * Wraps a MINA UDP connector aimed at a single address, with a ClientMessageHandlerAdapter
 * handling incoming traffic. connect() blocks until the connect attempt finishes and records the
 * session on success. The send methods wrap data in a flipped buffer and write it only while a
 * session exists; otherwise the data is dropped silently. close() waits briefly for the session to
 * close, then disposes the connector.
 */
package cn.norbelix.voice.mina;

import cn.norbelix.voice.interfaces.PlayerConSumer;

import com.wangpai.framework.base.LogUtil;

import java.net.InetSocketAddress;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioDatagramConnector;

public class MinaClient {
    private NioDatagramConnector connector;
    private ConnectFuture future;
    private IoSession session;
    private ClientMessageHandlerAdapter messageHandlerAdapter;
    private InetSocketAddress inetSocketAddress;

    public MinaClient(InetSocketAddress address, PlayerConSumer playConsumer) {
        inetSocketAddress = address;
        connector = new NioDatagramConnector();
        messageHandlerAdapter = new ClientMessageHandlerAdapter();
        connector.setHandler(messageHandlerAdapter);
    }

    public boolean connect() {
        LogUtil.d("TEST", "客户端链接开始...");
        try {
            ConnectFuture connFuture = connector.connect(inetSocketAddress);
            // Blocks the calling thread; HeartBeatManager calls this from its background handler.
            connFuture.awaitUninterruptibly();
            if (connFuture.isDone()) {
                if (!connFuture.isConnected()) {
                    connector.dispose();
                    LogUtil.e("Not connected...exiting");
                }
            }
            // The future is already done, so MINA notifies this listener at once and the session
            // is stored before connect returns.
            connFuture.addListener(new IoFutureListener() {
                public void operationComplete(IoFuture future) {
                    ConnectFuture connFuture = (ConnectFuture) future;
                    if (connFuture.isConnected()) {
                        session = future.getSession();
                    } else {
                        connector.dispose();
                        LogUtil.e("Not connected...exiting");
                    }
                }
            });
            // True even when not connected; callers detect failure through getSession() returning
            // null.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d("TEST", "客户端链接异常...");
            connector.dispose();
            return false;
        }

    }

    private void sendData(IoBuffer dataBuff) {
        if (session != null) {
            session.write(dataBuff);
        }
    }

    public void send(String message) throws CharacterCodingException {
        // The UTF-8 encoding may exceed 1024 bytes, which auto-expand allows; flip limits the
        // write to the encoded length.
        IoBuffer dataBuff = IoBuffer.allocate(1024).setAutoExpand(true);
        dataBuff.putString(message, Charset.forName("UTF-8").newEncoder());
        dataBuff.flip();
        sendData(dataBuff);

    }

    public void send(byte[] message) {
        // Flip sets the limit to the copied length, so exactly message.length bytes are written.
        IoBuffer dataBuff = IoBuffer.allocate(message.length).setAutoExpand(true);
        dataBuff.put(message);
        dataBuff.flip();
        sendData(dataBuff);

    }

    public void setAttribute(Object key, Object value) {
        // Requires a successful connect, since the session is null until then.
        session.setAttribute(key, value);
    }

    public boolean close() {
        if (session != null) {
            // Waits at most 1000 ms on the close future; this call itself does not request the
            // close.
            session.getCloseFuture().awaitUninterruptibly(1000);
        }
        if (connector != null) {
            connector.dispose();
        }
        return true;
    }

    public NioDatagramConnector getConnector() {
        return this.connector;
    }

    public IoSession getSession() {
        return session;
    }

    public ClientMessageHandlerAdapter getMessageHandlerAdapter() {
        return messageHandlerAdapter;
    }

}
