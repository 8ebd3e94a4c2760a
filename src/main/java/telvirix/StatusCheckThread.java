/*
 * Daemon watchdog that wakes every five seconds. It asks TelviRix to restart the server when the
 * searcher or acceptor is missing or stopped, or when the local address has changed or vanished.
 * shutdown wakes the timed wait so the loop can exit without waiting out the interval.
 */
package telvirix;

import app.device.NetworkUtils;

import util.StringUtils;

public class StatusCheckThread extends Thread {

	public volatile boolean running = false;

	public String lastLocalIp = null;
	
	public StatusCheckThread() {
		setName("TelviRix StatusCheckThread");
		lastLocalIp = NetworkUtils.getLocalIp();
		this.setDaemon(true);
		this.running = true;
	}
	
	public void shutdown() {
		synchronized (this) {
			this.running = false;
			this.notifyAll();
		}
	}
	
	@Override
	public void run() {
		
		while (this.running) {
			try {
				boolean restart = false;
				synchronized (TelviRix.lock) {
					if (TelviRix.serverSearcher == null || TelviRix.serverSearcher.isStopped()) {
						restart = true;
					}
					if (TelviRix.serverConnector == null || TelviRix.serverConnector.isStopped()) {
						restart = true;
					}
					
					String localIp = NetworkUtils.getLocalIp();
					// On an address change both components are stopped here under the lock, so a
					// later restart builds them fresh for the new address.
					if (!StringUtils.isEqual(localIp, lastLocalIp) || StringUtils.isEmpty(localIp)) {
						if (TelviRix.serverSearcher != null) {
							TelviRix.serverSearcher.stopSearch();
							TelviRix.serverSearcher = null;
						}
						if (TelviRix.serverConnector != null) {
							TelviRix.serverConnector.stopListening();
							TelviRix.serverConnector = null;
						}
						lastLocalIp = localIp;
						restart = true;
					}
				}
				
				// No restart is tried while the device has no local address; the next pass tries
				// again.
				if (TelviRix.isRunning() && restart && !StringUtils.isEmpty(NetworkUtils.getLocalIp())) {
					TelviRix.restartServer();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				synchronized (this) {
					try { this.wait(5000); } catch (InterruptedException e) { }
				}
			}
		}
	}
}
