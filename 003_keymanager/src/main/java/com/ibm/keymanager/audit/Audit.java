package com.ibm.keymanager.audit;

import com.ibm.keymanager.KeyManagerException;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * The server's audit log. Audit is on once the server has told it which file to write; each
 * record is then appended to that file as a line.
 */
public class Audit {

	private static Audit instance;

	private PrintWriter out;

	public static synchronized Audit getInstance() {
		if (instance == null) {
			instance = new Audit();
		}
		return instance;
	}

	/**
	 * Starts writing audit records to the file, appending to what it holds.
	 */
	public synchronized void init(String fileName) throws KeyManagerException {
		try {
			out = new PrintWriter(new FileWriter(fileName, true), true);
		} catch (IOException e) {
			throw new KeyManagerException(e);
		}
	}

	public synchronized boolean isOn(String type, String outcome) {
		return out != null;
	}

	public synchronized void record(AuditEvent event) throws KeyManagerException {
		if (out == null) {
			throw new KeyManagerException("Audit is not started");
		}
		out.println(event);
		if (out.checkError()) {
			throw new KeyManagerException("Audit record could not be written");
		}
	}
}
