package com.ibm.keymanager.logic;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.Settings;
import com.ibm.keymanager.audit.Audit;
import com.ibm.keymanager.audit.AuditEvent;
import com.ibm.keymanager.drivetable.DriveTableEntry;
import com.ibm.keymanager.i18n.MessageResources;
import com.ibm.keymanager.transport.MessageHeader;
import com.ibm.keymanager.transport.Transport;
import com.ibm.keymanager.transport.TransportMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;

/**
 * Main logic thread for all application logic
 */
public class Logic extends Thread {

	Audit audit = null;
	Transport trans;
	Settings params;
	Hashtable table = new Hashtable(10);
	volatile boolean run = true;

	CryptoHandler crypto = null;
	private KMSDebug debug = KMSDebug.getInstance();
	private static String className;
	private static final String HEX;
	private static final int HIGHORDERMASK = 0xF0;
	private static final int LOWORDERMASK = 0x0F;
	private static final int BASE = 16;

	private static boolean do_oem_audit_msg_once = false;
	// I18N message resource handler
	private static MessageResources messageResources;

	private static String[] decodedStrings;

	static {
		HEX = decodeString(xorChars(""));
		decodedStrings = new String[] {
				decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
				decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
				decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
				decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
				decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
				decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
				decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars(""))};
		className = decodeString(xorChars(""));
		messageResources = MessageResources.load(decodeString(xorChars("")));
	}

	/**
	 * Constructor
	 * 
	 * @param trans
	 *            established Transport channel
	 * @param params
	 *            runtime settings
	 */
	public Logic(Transport trans, Settings params) {
		audit = Audit.getInstance();
		debug.entry(decodedStrings[0], className, decodedStrings[3]);
		this.trans = trans;
		this.params = params;

		debug.trace(decodedStrings[0], className, decodedStrings[1],
				new StringBuffer().append(decodedStrings[4]).append(this.
				trans.getInetAddress()).toString());
		debug.trace(decodedStrings[0], className, decodedStrings[1],
				new StringBuffer().append(decodedStrings[2]).append(this.
				trans.getPort()).toString());

		try {
			// Initialize the cryptographic module
			crypto = new CryptoHandler(params);
		}
		catch (Exception e) {
			debug.trace(decodedStrings[0], className, decodedStrings[3], e);
			crypto = null;
		}
		debug.exit(decodedStrings[0], className, decodedStrings[3]);
	}

	/**
	 * Thread run command
	 */
	public void run() {
		debug.entry(decodedStrings[0], className, new StringBuffer().append(
			decodedStrings[40]).append(getName()).toString());
		LogicProcessMsg();
		debug.exit(decodedStrings[0], className, new StringBuffer().append(
			decodedStrings[40]).append(getName()).toString());
	}

	/**
	 * Thread shutdown method
	 */
	public void dispose() {
		debug.entry(decodedStrings[0], className, decodedStrings[47]);
		for (Enumeration e = table.elements(); e.hasMoreElements();)
			((ClientWorker) e.nextElement()).shutdown();
		run = false;

		debug.exit(decodedStrings[0], className, decodedStrings[47]);
	}

	/**
	 * Receive service requests, dispatch to worker threads for appropriate
	 * drive, handle status messages
	 * 
	 * If the requested drive is not found in the Drive Table, then check to
	 * see if undefined drive auto-insertions are enabled, and if so then
	 * insert the Drive Table entry.
	 * 
	 * After the entry fetch from the Drive Table, ensure that it is not "deleted".
	 * 
	 */
	void LogicProcessMsg() {
		debug.entry(decodedStrings[0], className, decodedStrings[36]);
		try {

			if (audit.isOn(
					decodedStrings[31],
					decodedStrings[27]))
			{

				AuditEvent ae = new AuditEvent(this, decodedStrings[22],
								decodedStrings[18],
								 true);
				audit.record(ae);
			}
			
			byte[] bytes = trans.receive().getMessageBody();

			if (debug.isOn(decodedStrings[0]))
				debug.trace(decodedStrings[0], className, decodedStrings[36],
						bytes);

			MessageReader reader = new MessageReader(bytes);

			// Without a crypto handler the request cannot be served, so
			// answer with an error status
			if (crypto == null) {
				if (audit.isOn(
						decodedStrings[31],
						decodedStrings[13]))
				{
					AuditEvent ae = new AuditEvent(this, decodedStrings[17],
									decodedStrings[11],
									false);
					ae.addDetail(decodedStrings[38]);
					audit.record(ae);
				}
				statusMessage(bytes, (byte) 0xEE, (byte) 0x0F);
				return;
			}

			// Parse the request to locate the drive
			ParsedMessage parsed = reader.parse();
			byte[] wwName = parsed.getWwName();
			byte[] dki = parsed.getDki();
			String w = new String(wwName, decodedStrings[34]);
			String d = new String(dki, decodedStrings[34]);
			String name_to_find = new StringBuffer().append(w).append(d).
					toString();
			DriveTableEntry dt = null;

			String dki_alias = null;
			try {
				dki_alias = new String(dki, decodedStrings[6]);
			}
			catch (Exception e) {
				dki_alias = new String(dki);
			}


			// If the message carries an invalid code then return a status
			// response message immediately informing the drive of the error
			if (!Settings.Platform.isValidCode(parsed.getErrorCode(),
					null)) {
				if (audit.isOn(
						decodedStrings[31], decodedStrings[13])) {
					AuditEvent ae = new
							AuditEvent(this, decodedStrings[17],
									decodedStrings[25], false);
					ae.addDetail(new StringBuffer().append(
									decodedStrings[21])
									.append(
									parsed.getErrorCode()).append(
									decodedStrings[15]).
									toString());
					audit.record(ae);
				}
				statusMessage(bytes, (byte) 0xEE, (byte) 0x02);

				return;

			}

			// Fetch the Drive Table entry reference for the requesting drive
			dt = this.params.getDriveTable().
					fetchDriveEntry(dki,null);

			// If entry is marked deleted, don't use it.
			if ((dt!=null) && ( dt.isDeleted() )  ) {
				dt=null;

			}

			// Drive not found, so check configuration options
			if (dt == null) {
				// If the configured option allows it then automatically
				// create the entry within the Drive Table.
				String mode = (String) this.params.getProperties().get(
						decodedStrings[7]);

				if (mode != null) {
					debug.trace(decodedStrings[0], className, decodedStrings[36],
							new StringBuffer().append(decodedStrings[35]).
							append(mode).toString());
				}

				if (mode != null && mode.compareToIgnoreCase(decodedStrings[30]) == 0)
				{
					try {
						dt = this.params.getDriveTable().createDriveEntry(
								wwName, dki, null);
						this.params.getDriveTable().saveDriveEntry(dt);

						if (audit.isOn(
								decodedStrings[31],
								decodedStrings[27])) {

							AuditEvent ae = new
									AuditEvent(this,
											decodedStrings[17],
													new StringBuffer().append(
													decodedStrings[26]).
													append(dki_alias).
													append(" ").
													append(byteArrayToHexString(
													wwName)).
													append(decodedStrings[16]).
													toString(),
											true);
							audit.record(ae);
						}

					}
					catch (KeyManagerException e) {
						debug.trace(decodedStrings[0], className, decodedStrings[36],
								decodedStrings[12]);
						// Do nothing here...this will fall through to the
						// next "if" test
					}
				}
			}

			if (dt == null) {
				debug.trace(decodedStrings[0], className, decodedStrings[36],
						decodedStrings[8]);

				if (audit.isOn(
						decodedStrings[31],
						decodedStrings[13]))
				{
					AuditEvent ae = new AuditEvent(this, decodedStrings[17],
							new StringBuffer().append(decodedStrings[
									9]).
															 append(dki_alias).
															 append(" ").
															 append(
										byteArrayToHexString(wwName)).
															 append(decodedStrings[
										37]).toString(),
							 false);
					ae.addDetail(decodedStrings[33]);
					audit.record(ae);
				}
				statusMessage(bytes, (byte) 0xEF, (byte) 0x01);

				try {
					trans.close();
				}
				catch (IOException e) {
					debug.trace(decodedStrings[0], className, decodedStrings[36],
							new StringBuffer().append(decodedStrings[28]).
							append(e.getMessage()).toString());
				}

			}
			else {

				// Fill in the world-wide name if the entry has none yet
				if (dt.getWWName() == null)
					dt.setWWName(wwName);

				ClientWorker worker = (ClientWorker) table.get(name_to_find);
				if (worker == null) {
					worker = new ClientWorker(trans, params, this);
					table.put(name_to_find, worker);

					worker.start();
				}
				LinkedList list = worker.getQueue();

				synchronized (list) {
					list.addLast(bytes);
				}

				if (audit.isOn(
						decodedStrings[31],
						decodedStrings[27]))
				{
					AuditEvent ae = new AuditEvent(this, decodedStrings[17],
									decodedStrings[18],
									 true);
					audit.record(ae);
				}

				// Now start a read from the source until complete
				while (run) {
					try {
						bytes = trans.receive().getMessageBody();
					}
					catch (KeyManagerException e) {
						// Remove and stop all running origin sessions
						for (Enumeration eenum = table.elements();
								eenum.hasMoreElements();)
							((ClientWorker) eenum.nextElement()).shutdown();

						try {
							trans.close();
						}
						catch (IOException e2) {
							debug.exit(decodedStrings[0], className,
									decodedStrings[36],
									new StringBuffer().append(decodedStrings[28])
									.append(e2.getMessage()).toString());
						}
						debug.exit(decodedStrings[0], className, decodedStrings[36],
								new StringBuffer().append(decodedStrings[24]).
								append(e.getMessage()).toString());
						return;
					}
					// Read the request and find worker for drive
					parsed = new MessageReader(bytes).parse();

					wwName = parsed.getWwName();
					dki = parsed.getDki();
					w = new String(wwName, decodedStrings[34]);
					d = new String(dki, decodedStrings[34]);

					name_to_find = new StringBuffer().append(w).append(d).
							toString();
					dt = null;

					// Work out the DKI alias that needs to be logged
					try {
						dki_alias = new String(dki, decodedStrings[6]);
					}
					catch (Exception e) {
						dki_alias = new String(dki);
					}

					// Log these messages into the audit log only once
					if (do_oem_audit_msg_once == false) {
						if (Settings.Platform.isPrimary()) {
							try {
								if (audit.isOn(
										decodedStrings[31],
										decodedStrings[27]))
								{
									AuditEvent ae = new AuditEvent(this,
											decodedStrings[17],
											messageResources.
											getMessage(decodedStrings[19]) +
											decodedStrings[14],
											 true);
									audit.record(ae);
								}
							}
							catch (KeyManagerException e) {
							}
						}
						else if (Settings.Platform.isSecondary()) {
							try {
								if (audit.isOn(
										decodedStrings[31],
										decodedStrings[27])) {
									AuditEvent ae = new
											AuditEvent(this,
													decodedStrings[17],
											messageResources.
											getMessage(decodedStrings[19]) +
											decodedStrings[10] +
											BuildInfo.version,
									 true);
									audit.record(ae);
								}
							}
							catch (KeyManagerException e) {
							}
						}

						try {
							if (audit.isOn(
									decodedStrings[31],
									decodedStrings[27])) {
								AuditEvent ae = new
										AuditEvent(this,
												decodedStrings[17],
										messageResources.getMessage(
										decodedStrings[32]),
								 true);
								audit.record(ae);
							}
						}
						catch (KeyManagerException e) {
						}

						do_oem_audit_msg_once = true;


					}

					// If the message carries an invalid code then return a
					// status response message immediately informing the
					// drive of the error
					if (!Settings.Platform.isValidCode(parsed.getErrorCode(),null))
					{

						if (audit.isOn(
								decodedStrings[31], decodedStrings[13]))
						{

							AuditEvent ae = new
									AuditEvent(this, decodedStrings[17],
											decodedStrings[25], false);
							ae.addDetail(new StringBuffer().append(
											decodedStrings[21])
											.append(
											parsed.getErrorCode()).append(
											decodedStrings[15]).
											toString());
							audit.record(ae);
						}
						statusMessage(bytes, (byte) 0xEE, (byte) 0x02);

						return;

					}

					// Fetch the Drive Table entry reference for the requesting
					// drive
					dt = this.params.getDriveTable().
							fetchDriveEntry(dki,null);

					if ((dt != null) && (dt.isDeleted())) {
						dt = null;
					}

					// Drive not found, so check configuration options
					if (dt == null) {
						// If the configured option allows it then
						// automatically create the entry within the Drive
						// Table.
						String mode = (String) this.params.getProperties().get(
								decodedStrings[7]);

						if (mode != null) {
							debug.trace(decodedStrings[0], className,
									decodedStrings[36],
									new StringBuffer().append(decodedStrings[
									35]).append(mode).toString());
						}

						if (mode != null && mode.compareToIgnoreCase(decodedStrings[30]) ==
									0) {
							try {
								dt = this.params.getDriveTable().
										createDriveEntry(wwName, dki,null);
								this.params.getDriveTable().saveDriveEntry(dt);
								if (audit.isOn(
												decodedStrings[31],
												decodedStrings[27])) {

									AuditEvent ae = new
											AuditEvent(this,
													decodedStrings[17],
											new StringBuffer().append(
											decodedStrings[26])
											.append(dki_alias).append(
											" ").append(
											byteArrayToHexString(wwName))
											.append(decodedStrings[16]).
											toString(),
									 true);
									audit.record(ae);
								}
							}
							catch (KeyManagerException e) {
								debug.trace(decodedStrings[0], className,
										decodedStrings[36],
										decodedStrings[12]);

								// Do nothing here...this will fall through to
								// the next "if" test
							}
						}
					}

					if (dt == null) {
						debug.trace(decodedStrings[0], className,
								decodedStrings[36],
								decodedStrings[8]);

						try {
							if (audit.isOn(
									decodedStrings[31],
									decodedStrings[13]))
							{

								AuditEvent ae = new
										AuditEvent(this,
												decodedStrings[17],
										new StringBuffer().append(decodedStrings[
										9]).append(dki_alias)
												.append(" ").append(
												byteArrayToHexString(wwName)).
												append(decodedStrings[37]).
												toString(),
										false);

								audit.record(ae);
							}
						}
						catch (KeyManagerException e) {
						}

						statusMessage(bytes, (byte) 0xEF, (byte) 0x01);
					}
					else {
						// Fill in the world-wide name if the entry has none
						// yet
						if (dt.getWWName() == null)
							dt.setWWName(wwName);

						worker = (ClientWorker) table.get(
								name_to_find);
						if (worker == null) {
							worker = new ClientWorker(trans, params, this);
							table.put(name_to_find, worker);

							worker.start();
						}

						list = worker.getQueue();
						synchronized (list) {
							list.addLast(bytes);
						}

						if (audit.isOn(
								decodedStrings[31],
								decodedStrings[27]))
						{

							AuditEvent ae = new
									AuditEvent(this,
											decodedStrings[17],
											decodedStrings[18],
											 true);
							audit.record(ae);
						}
					}
				}
			}
		}
		catch (KeyManagerException e) {
			// Remove and stop all running origin sessions
			for (Enumeration eenum = table.elements(); eenum.hasMoreElements();)
				((ClientWorker) eenum.nextElement()).shutdown();

			try {
					if (audit.isOn(
							decodedStrings[31],
							decodedStrings[13]))
				{
					AuditEvent ae = new AuditEvent(this, decodedStrings[17],
									decodedStrings[29], false);
					audit.record(ae);
				}
			}
			catch (KeyManagerException e3) {
			}

			try {
				trans.close();
			}
			catch (IOException e2) {
				debug.exit(decodedStrings[0], className, decodedStrings[36],
						new StringBuffer().append(decodedStrings[28]).append(
						e2.getMessage()).toString());
			}

			debug.exit(decodedStrings[0], className, decodedStrings[36],
					new StringBuffer().append(decodedStrings[24]).append(e.
					getMessage()).toString());
			return;
		}
		catch (IOException e) {
			// Remove and stop all running origin sessions
			for (Enumeration eenum = table.elements(); eenum.hasMoreElements();)
				((ClientWorker) eenum.nextElement()).shutdown();

			try {
				// If it's a socket timeout...audit it differently;
				if (e instanceof SocketTimeoutException) {

					if (audit.isOn(
							decodedStrings[31],
							decodedStrings[13]))
					{
						AuditEvent ae = new AuditEvent(this,
										 decodedStrings[22],
										 decodedStrings[23],
										 true);
						audit.record(ae);
					}

				}
				else {
					if (audit.isOn(
							decodedStrings[31],
							decodedStrings[13]))
					{
						AuditEvent ae = new AuditEvent(this,
										 decodedStrings[22],
										  decodedStrings[29],
										  true);
						audit.record(ae);
					}

				}
			}
			catch (KeyManagerException e3) {
			}
			try {
				trans.close();
			}
			catch (IOException e2) {
				debug.trace(decodedStrings[0], className, decodedStrings[36],
						new StringBuffer().append(decodedStrings[28]).append(
						e2.getMessage()).toString());
			}

			debug.exit(decodedStrings[0], className, decodedStrings[36],
					new StringBuffer().append(decodedStrings[20]).append(e.
					getMessage()).toString());
			return;
		}

		debug.exit(decodedStrings[0], className, decodedStrings[36]);
	}

	/**
	 * Construct a status message for current request and send back to the
	 * caller.
	 */
	void statusMessage(byte[] bytes, byte mode, byte alert) {
		debug.entry(decodedStrings[0], className, decodedStrings[43]);

		// We need to assemble enough of the message to send a status
		// update to the caller
		ParsedMessage parsed = null;
		RecordHeader header = null;
		DataBlock db = null;

		try {
			MessageReader reader = new MessageReader(bytes);

			// Get high-level details of request
			parsed = reader.parse();

			// Skip the optional extended headers
			int indx = reader.getOffset();

			if ((bytes[indx] == 0x21) & (bytes[indx + 1] == 0x00)) {
				indx += 12;
			}

			if ((bytes[indx] == 0x21) & (bytes[indx + 1] == (byte) 0xFE)) {
				indx += 4;
			}

			if ((bytes[indx] == 0x20) & (bytes[indx + 1] == 0x20)) {
				indx += 32;
			}


			header = new RecordHeader(bytes, indx + 12);

			// Get the DataBlock
			db = new DataBlock(bytes, indx + 12 + header.getLength());

		}
		catch (Exception e) {
			debug.trace(decodedStrings[0], className, decodedStrings[43],
						new StringBuffer().append(decodedStrings[42]).
					append(e.getMessage()).toString());
			debug.exit(decodedStrings[0], className, decodedStrings[43],
					decodedStrings[41]);
			return;
		}

		StatusResponse r = null;
		try {
			r = new StatusResponse(parsed, header, db,
					(byte) 0xFE, (byte) 0x70, (byte) 0x05, mode, alert, crypto);
		}
		catch (KeyManagerException e) {
			debug.trace(decodedStrings[0], className, decodedStrings[43],
						new StringBuffer().append(decodedStrings[42]).
					append(e.getMessage()).toString());
			debug.exit(decodedStrings[0], className, decodedStrings[43],
					decodedStrings[41]);
			return;
		}

		bytes = r.toBytes();
		sendMsg(bytes);

		debug.exit(decodedStrings[0], className, decodedStrings[43]);
	}

	/**
	 * Transmit a message over the established Transport
	 * 
	 * @param bytes
	 *            message body within the TransportMessage of the established
	 *            Transport
	 */
	void sendMsg(byte[] bytes) {
		debug.entry(decodedStrings[0], className, decodedStrings[39]);
		// Send the generated response back to the drive
		MessageHeader header = new MessageHeader((byte) 0x01, (short) 0x0001,
												 (short) 0x0000);
		TransportMessage msg = new TransportMessage(header, bytes);

		synchronized (trans) {
			try {
				trans.send(msg);
			}
			catch (IOException e) {
				debug.exit(decodedStrings[0], className, decodedStrings[39],
						e.getMessage());
				return;
			}
		}

		debug.exit(decodedStrings[0], className, decodedStrings[39]);
	}

	/**
	 * Utility method to convert a byte array to a string of Hex. In the given
	 * byte array, works from index 0 to length - 1
	 * 
	 * @param bytes
	 *            Byte array to convert to an Hex string
	 */
	public static String byteArrayToHexString(byte[] bytes) {
		if (bytes == null) {
			return null;
		}

		StringBuffer keySB = new StringBuffer();
		int intVal;
		for (int i = 0; i < bytes.length; i++) {
			intVal = bytes[i] & 0xff;
			keySB.append(HEX.charAt(intVal / BASE)).append(HEX.charAt(
					intVal % BASE));
		}

		return keySB.toString();
	}

	public static byte[] IntToByteArray(int intval, int size) throws
			KeyManagerException {
		String hexString = Integer.toHexString(intval);
		byte[] intarr = new byte[size];
		// Pad to an even number of hex digits
		if (hexString.length() % 2 == 1) {
			hexString = new StringBuffer().append("0").append(hexString).toString();
		}
		if (hexString.length() / 2 > size) {
			throw new KeyManagerException(2, 99, decodedStrings[44]);
		}

		int j = size - hexString.length() / 2;
		for (int i = 0; i < hexString.length(); i++) {
			intarr[j + (i / 2)] = (byte) (
					Character.digit(hexString.charAt(i), BASE) << 4 |
					Character.digit(hexString.charAt(++i), BASE));
		}

		return intarr;
	}


	/**
	 * Utility method to convert a hex string to a byte array...
	 * 
	 * @param hex
	 *            hex string
	 * @return converted bytes
	 */
	public static byte[] hexStringToByteArray(String hex) {
		byte bytes[] = null;

		if (hex != null) {
			if (hex.length() % 2 != 0) {
				throw new IllegalArgumentException();
			}

			int length = 0;
			int bIndex = 0;
			int temp;
			bytes = new byte[hex.length() / 2];
			while (length < hex.length()) {
				temp = HEX.indexOf(hex.charAt(length)) << 4 |
						HEX.indexOf(hex.charAt(length + 1));
				bytes[bIndex] = (byte) temp;

				length += 2;
				bIndex++;
			}
		}
		else {
			bytes = new byte[0];
		}

		return bytes;
	}

	public static byte[] convertAliasToDki(String aliasName)
			throws KeyManagerException {

		if (aliasName.length() <= 12) {
			return formatShortDKI(aliasName);
		}

		byte[] dki = new byte[12];
		byte[] inital3Byte = new byte[3];
		String prefix = null;
		long lastSequence = 0;
		prefix = aliasName.substring(0, 3);
		//extract inital 3 bytes alias
		try {
			inital3Byte = prefix.getBytes(decodedStrings[6]);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		System.arraycopy(inital3Byte, 0, dki, 0, inital3Byte.length);

		BigInteger biHWM = null;
		try {
			biHWM = getDKIhighWaterMark(aliasName);
			lastSequence = biHWM.longValue();
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new KeyManagerException(e);
		}

		byte[] convertedByte = null;

		try {
			convertedByte = LongToByteArray(lastSequence, 9);
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new KeyManagerException(e);
		}

		System.arraycopy(convertedByte, 0, dki, 3, convertedByte.length);

		ByteArrayOutputStream bawStream = new ByteArrayOutputStream();
		bawStream.write(dki, 0, dki.length);
		return bawStream.toByteArray();
	}

	/**
	 * For DKI aliases length less than or equal to 12, convert them to DKI
	 *
	 * @param aliasName
	 * @return dki
	 * @throws KeyManagerException
	 */
	public static byte[] formatShortDKI(String aliasName)
			throws KeyManagerException {
		byte[] retByte = new byte[0];
		if (aliasName == null) {
			throw new KeyManagerException(decodedStrings[5]);
		}
		else if (aliasName.length() < 12) {
			StringBuffer aliasSB = new StringBuffer();
			for (int i = 0; i < (12 - aliasName.length()); i++) {
				aliasSB.append(' ');
			}

			aliasSB.append(aliasName);
			try {
				retByte = aliasSB.toString().getBytes(decodedStrings[6]);
			}
			catch (Exception e) {
				retByte = (aliasSB.toString()).getBytes();
			}
		}
		else if (aliasName.length() == 12) {
			try {
				retByte = aliasName.getBytes(decodedStrings[6]);
			}
			catch (Exception e) {
				retByte = aliasName.getBytes();
			}
		}

		return retByte;
	}

	public static BigInteger getDKIhighWaterMark(String aliasName)
			throws KeyManagerException {
		String hexPart = null;
		try {
			hexPart = aliasName.substring(3, aliasName.length());
			return new BigInteger(hexPart, BASE);
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new KeyManagerException(e);
		}
	}

	public static byte[] LongToByteArray(long longval, int size)
			throws Exception {
		String hexString = Long.toHexString(longval);
		byte[] bytarr = new byte[size];
		// Pad to an even number of hex digits
		if (hexString.length() % 2 == 1) {
			hexString = "0" + hexString;
		}
		if (hexString.length() / 2 > size) {
			throw new Exception(decodedStrings[46]);
		}

		int j = size - hexString.length() / 2;
		for (int i = 0; i < hexString.length(); i++) {
			bytarr[j + (i / 2)] = (byte) ( (Character.digit(hexString.charAt(i), BASE) << 4) |
									  (Character.digit(hexString.charAt(++i), BASE)));
		}

		return bytarr;
	}

	/**
	 * This method converts a byte array to a String. If the DKI holds
	 * characters outside printable ASCII, the remaining 9 bytes are
	 * converted to hex and prefixed with the initial 3 characters.
	 *
	 * @param dki
	 * @return result
	 * @throws KeyManagerException
	 */
	public static String convertDkiToAlias(byte[] dki)
			throws KeyManagerException {

		// bounds of printable ASCII
		int lowASCII = 32;
		int highASCII = 126;

		//throw the Exception invalid length
		if (dki.length != 12) {
			throw new KeyManagerException(decodedStrings[45] + dki.length);
		}

		String testString = null;
		String inital3Byte = null;
		String result = "";

		try {
			testString = new String(dki, decodedStrings[6]);
		}
		catch (Exception e) {
			testString = new String(dki);
		}

		// look for characters outside printable ASCII
		boolean flag = false;
		for (int i = 0; i < testString.length(); i++) {
			char c = testString.charAt(i);

				if ( (c < lowASCII) || (c > highASCII)) {
				flag = true;
				break;
			}
		}

		if (!flag) {
			//convert to string and send
			result = testString.trim();

		}
		else {
			inital3Byte = testString.substring(0, 3);

			byte[] hkey = new byte[dki.length - 3];
			for (int i = 0; i < hkey.length; i++) {
				hkey[i] = dki[i + 3];
			}

			String key = byteArrayToHexString(hkey);

			result = new StringBuffer().append(inital3Byte).append(key).
					toString();
		}

		return result;
	}

	/**
	 * This method checks an alias in the generated DKI alias form.
	 * Returns false only if the 18-character hex part of the alias does not
	 * start with the expected prefix; otherwise returns true.
	 */

	public static boolean validateDKiAlias(String aliasName) {
		String hexLow = "";
		String hexHigh = "";
		String inital3Byte = "";
		String hexPart = "";

		if ( (aliasName.length() <= 12) || (aliasName.length() == 21)) {

			try {
				if (aliasName.length() <= 3) {

					inital3Byte = aliasName.substring(0, aliasName.length());
					hexPart = "";
				}
				else {
					inital3Byte = aliasName.substring(0, 3);
					if (aliasName.length() > 4) {
						hexPart = aliasName.substring(3, aliasName.length());
					}
					else {
						hexPart = "";
					}
				}

				if ( (hexPart.length() == 18)) {

					hexLow = hexPart.substring(0,2);
					if(hexLow.equals(decodedStrings[48]))
						return true;
					else
						return false;	
				}
				return true;
			}
			catch (Exception e) {
				return true;

			}
		}

		return true;
	}

	private static char[] xorChars(String str) {
		char[] chars = str.toCharArray();
		int length;
		// Arrays of any length but one are returned unchanged
		do {
			length = chars.length;
			if (length != 1) {
				return chars;
			}
		} while (length == 0);
		chars[0] ^= 0x55;
		return chars;
	}

	private static String decodeString(char[] chars) {
		int i = 0;
		while (i < chars.length) {
			chars[i] ^= i % 5 == 0 ? '\020' : i % 5 == 1 ? '#' : i % 5 == 2 ? '3' : i % 5 == 3 ? '\b' : 'U';
			i++;
		}
		return new String(chars).intern();
	}
}
