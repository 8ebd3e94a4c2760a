/*
 * Opens a TCP server socket on the first free port from 12121 upward and keeps start() blocked
 * until a helper thread's connect attempt to that socket finishes. run binds the socket and starts
 * that helper. It also starts a watcher that restarts the server through TelviRix when the local
 * address changes. It then accepts one connection and blocks reading from it. The running and
 * active flags, guarded by this object's monitor, coordinate start, release and the helper.
 */
package telvirix;

import app.device.NetworkUtils;
import config2.AppState;
import util.StringUtils;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ServerThread extends Thread {
	/**
	 * True from start() until the helper's connect attempt ends or run fails; start and release
	 * wait while it is set.
	 */
	public volatile boolean running = false;
	/**
	 * Set when start() launches the thread and cleared by release; restarts and the address
	 * watcher act only while it is true.
	 */
	public volatile boolean active = false;
	public String localIp = null;
	public int port = 12121;
	
	public ServerSocket serverSocket = null;
	public Socket clientSocket = null;
	public Socket connectSocket = null;
	public InputStream inputStream = null;

	public final void log(String s) {
		if (AppState.isDebug())
			System.out.println("NetState:"+s);
		LogBuffer.getInstance().log("NetState:"+s);
	}
	
	public void release() {
		synchronized (this) {
			if (running) {
				// Waits for the startup handshake to end so sockets are not closed while start()
				// is still blocked.
				try { wait(); } catch (InterruptedException e) { }
			}
			log("release");
			active = false;
			
			if (inputStream != null) try { inputStream.close(); } catch (Exception e) { }
			if (connectSocket != null) try { connectSocket.close(); } catch (Exception e) { }
			if (clientSocket != null) try { clientSocket.close(); } catch (Exception e) { }
			if (serverSocket != null) try { serverSocket.close(); } catch (Exception e) { }
		}
	}
	
	@Override
	public void run() {
		this.setName("NSC Thread");
		
		try {
			while (true) {
				try {
					this.serverSocket = new ServerSocket(this.port);
					break;
				} catch (Throwable e) {
					this.port++;
					// Each bind failure tries the next port; reaching 65534 gives up, and the
					// outer catch handles it.
					if (this.port >= 65534) {
						throw new IllegalStateException("not port");
					}
				}
			}
			
			this.localIp = NetworkUtils.getLocalIp();
			if (StringUtils.isEmpty(this.localIp)) {
				throw new RuntimeException("get Local IP Error");
			}
			
			// connects to the own server socket so that start() is released once it listens
			Thread subThread = new Thread() {
				@Override
				public void run() {
					this.setName("NSC subThread");
					
					// Whether the connect succeeds or fails, running is cleared and start() is
					// woken; the server is restarted only on failure and only while still active.
					boolean error = false;
					try {
						if (ServerThread.getServerSocket(ServerThread.this)!=null) {
							ServerThread.setConnectSocket(ServerThread.this, new Socket());
							ServerThread.getConnectSocket(ServerThread.this).connect(
								new InetSocketAddress(ServerThread.getLocalIp(ServerThread.this), ServerThread.getPort(ServerThread.this)), 3000
							);
						}
					} catch (Throwable e) {
						synchronized (ServerThread.this) {
							ServerThread.this.running = false;
							ServerThread.this.notifyAll();
						}
						error = true;
					}
					if (!error) {
						synchronized (ServerThread.this) {
							ServerThread.this.running = false;
							ServerThread.this.notifyAll();
						}
					}
					
					if (ServerThread.this.active) {
						if (error) {
							TelviRix.restartServer();
						}
					}
					
					ServerThread.this.log("NSC subThread Die");
				}
			};
			subThread.start();
			
			Thread ipCheckThread = new Thread(new Runnable() {
				@Override
				public void run() {
					Thread.currentThread().setName("IPCheckThread");
					ServerThread.this.log("IPCheckThread run~");
					
					// Checks the local address every second; the first mismatch with the address
					// read at startup triggers one restart and ends the watcher.
					while (ServerThread.this.active) {
						try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); }
						if (ServerThread.this.active && !StringUtils.isEmpty(ServerThread.getLocalIp(ServerThread.this)) && !ServerThread.getLocalIp(ServerThread.this).equals(NetworkUtils.getLocalIp())) {
							ServerThread.this.log("IPChange:"+ServerThread.getLocalIp(ServerThread.this)+"/"+NetworkUtils.getLocalIp());
							TelviRix.restartServer();
							break;
						}
					}
				}
			});
			ipCheckThread.start();
			
			this.log("acceptSocket.accept()");
			this.clientSocket = this.serverSocket.accept();
			this.inputStream = this.clientSocket.getInputStream();
			
			this.log("server ready");
			// Blocks on a single read, keeping the thread alive until the peer sends a byte or the
			// stream is closed, for example by release.
			this.inputStream.read();
		}
		catch (Throwable e) {
			// A failure before the helper finishes still wakes start(), so the caller is not left
			// waiting.
			synchronized (this) {
				this.running = false;
				this.notifyAll();
			}
			if (this.active) {
				TelviRix.restartServer();
			}
		}
	}

	@Override
	public void start() {
		synchronized (this) {
			try {
				// Waits first for any startup still in progress. The second wait holds the caller
				// until the helper or a failure calls notifyAll.
				if (this.running) wait();
				if (!this.active) {
					this.running = true;
					this.active = true;
					super.start();
					wait();
				}
			} catch (InterruptedException e) { }
		}
	}

	
	public static ServerSocket getServerSocket(ServerThread o) {
		return o.serverSocket;
	}
	public static Socket setConnectSocket(ServerThread o, Socket s) {
		o.connectSocket = s;
		return s;
	}
	public static Socket getConnectSocket(ServerThread o) {
		return o.connectSocket;
	}
	public static String getLocalIp(ServerThread o) {
		return o.localIp;
	}
	public static int getPort(ServerThread o) {
		return o.port;
	}
	public static boolean isActive(ServerThread o) {
		return o.active;
	}
	public static boolean setRunning(ServerThread o, boolean r) {
		o.running = r;
		return r;
	}
	public static void logTo(ServerThread o, String s) {
		o.log(s);
	}
}
