/*
 * Sends the current user's openid as a UTF-8 datagram three times and waits up to five seconds for
 * each reply. Each reply is logged with its round-trip time; a missing reply is logged as a
 * timeout. One call can block for about 18 seconds (3 × (5 s wait + 1 s pause)), so it must run
 * off the main thread.
 */
package cn.norbelix;

import cn.norbelix.core.UserManager;

import com.wangpai.framework.base.LogUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

/**
 * UDP连通测试：向心跳服务器发几次心跳包（当前用户的openid），打印服务器的回应
 */
public class UDPTest {
	private static final String TAG = "UDPTest";
	private static final String HOST = "heartbeat.voicechat.example";
	private static final int PORT = 12306;
	private static final int COUNT = 3;
	private static final int TIMEOUT = 5000;

	public static void udpTest() throws IOException, InterruptedException {
		byte[] data = UserManager.getInstance().getCurrentUser().getOwnOpenid()
				.getBytes("UTF-8");
		InetSocketAddress address = new InetSocketAddress(HOST, PORT);
		DatagramSocket socket = new DatagramSocket();
		try {
			socket.setSoTimeout(TIMEOUT);
			byte[] buf = new byte[1024];
			for (int i = 0; i < COUNT; i++) {
				long start = System.currentTimeMillis();
				socket.send(new DatagramPacket(data, data.length, address));
				DatagramPacket reply = new DatagramPacket(buf, buf.length);
				try {
					socket.receive(reply);
					// Only reply.getLength() bytes are decoded because buf is reused for every
					// reply, and a reply longer than 1024 bytes is cut off.
					LogUtil.d(TAG, "reply:" + new String(buf, 0, reply.getLength(), "UTF-8")
							+ ", " + (System.currentTimeMillis() - start) + "ms");
				} catch (SocketTimeoutException e) {
					LogUtil.d(TAG, "no reply in " + TIMEOUT + "ms");
				}
				Thread.sleep(1000);
			}
		} finally {
			socket.close();
		}
	}
}
