package com.ibm.keymanager.logic;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.Settings;
import com.ibm.keymanager.transport.Transport;

import java.util.LinkedList;

/**
 * The worker thread of one drive, fed requests through its queue by Logic.
 * Stand-in: serving a drive's key request is not in the shipped code, so this worker only takes
 * each request off its queue and traces it, until it is shut down.
 */
class ClientWorker extends Thread {

	private final LinkedList queue = new LinkedList();
	private volatile boolean run = true;

	ClientWorker(Transport trans, Settings params, Logic logic) {
		setDaemon(true);
	}

	LinkedList getQueue() {
		return queue;
	}

	void shutdown() {
		run = false;
		interrupt();
	}

	public void run() {
		while (run) {
			byte[] request = null;
			synchronized (queue) {
				if (!queue.isEmpty()) {
					request = (byte[]) queue.removeFirst();
				}
			}
			if (request != null) {
				KMSDebug.getInstance().trace(KMSDebug.LOGIC, getClass().getName(), "run", request);
				continue;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// shutdown() ends the loop
			}
		}
	}
}
