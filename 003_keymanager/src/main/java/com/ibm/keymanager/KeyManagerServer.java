package com.ibm.keymanager;

import com.ibm.keymanager.audit.Audit;
import com.ibm.keymanager.config.ConfigImpl;
import com.ibm.keymanager.logic.Logic;
import com.ibm.keymanager.transport.Transport;
import com.ibm.keymanager.util.CommandOptions;

import java.net.ServerSocket;

/**
 * The key server: reads its configuration, then listens on its port and runs a Logic thread for
 * each connection.
 * <p>Usage: KeyManagerServer -conf configFile -port port. The configuration key audit.file names
 * the file that audit records are written to.
 */
public class KeyManagerServer {

	public static void main(String[] args) throws Exception {
		CommandOptions options = new CommandOptions(args, new String[] {"conf:", "port:"});
		ConfigImpl config = new ConfigImpl();
		config.init(options.getValue("-conf"));
		KMSDebug.getInstance().init(config);
		String auditFile = (String) config.get("audit.file");
		if (auditFile != null) {
			Audit.getInstance().init(auditFile);
		}
		Settings settings = new Settings(config);

		ServerSocket server = new ServerSocket(options.getValueAsInt("-port"));
		System.out.println("Listening on port " + server.getLocalPort());
		while (true) {
			new Logic(new Transport(server.accept()), settings).start();
		}
	}
}
