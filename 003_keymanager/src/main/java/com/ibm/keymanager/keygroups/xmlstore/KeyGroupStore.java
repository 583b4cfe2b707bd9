package com.ibm.keymanager.keygroups.xmlstore;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.audit.Audit;
import com.ibm.keymanager.config.Config;
import com.ibm.misc.BASE64Encoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** 
 * Key group management methods.
 *
 * Instances of this class manage the key group XML document stored on disk.
 */
public class KeyGroupStore {
	static public int initialCapacity = 100;
	static public int maxCapacity = 200;
	static public float loadFactor = 0.75f;

	private static Document document = null;

	private static DocumentBuilder documentBuilder;
	private static DocumentBuilderFactory documentBuilderFactory;

	private static Config config;

	private static Audit audit;
	private static KeyGroupStore instance;

	private BASE64Encoder encoder;

	private String logName = KeyGroupStore.strings[4];

	private PrintWriter writer;

	private static final String encoding, defaultUrl;
	static final String configKey;

	public static String configUrl;

	private static KMSDebug debug;

	/**
	 * Construct a key group data access instance, loading the document if needed.
	 */
	private KeyGroupStore()
	throws KeyManagerException {
		if (document == null)
			loadDocument();
	}

	/**
	 * Get the key group data access instance.
	 */
	public static KeyGroupStore getInstance(Config config, Audit audit)
	throws KeyManagerException {
		if (config == null || audit == null)
			throw new KeyManagerException(strings[0]);

		KeyGroupStore.config = config;

		KeyGroupStore.audit = audit;

		debug = KMSDebug.getInstance();
		documentBuilderFactory = DocumentBuilderFactory.newInstance();
		documentBuilderFactory.setNamespaceAware(true);

		// keep the parser from resolving external entities
		try {
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception e) {
			// the parser does not support these features
		}
		documentBuilderFactory.setExpandEntityReferences(false);

		try {
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
			documentBuilder.setErrorHandler(new DefaultHandler());
		} catch (Exception e) {
			// the builder stays unset
		}

		if (instance == null)
			instance = new KeyGroupStore();

		return instance;
	}

	private void readDocument(InputStream inStream)
			throws IllegalStateException, KeyManagerException {

		try {
			document = parseDocument(inStream);
		} catch (Exception e) {
			debug.trace(strings[2], logName, strings[30], strings[29], e);
		}
	}

	/**
	 * Reads the document from the configured file, or creates an empty one
	 * if the file cannot be opened.
	 */
	public synchronized void loadDocument()
			throws KeyManagerException {

		debug.entry(strings[2], logName, strings[5]);
		FileInputStream inStream = null;

		try {
			String filePath = getFilePath();
			if(new File(filePath).exists() && !filePath.equals(""))
				inStream = (FileInputStream)AccessController.doPrivileged(new FileOpenAction(this, filePath));

			if (inStream == null) {
				debug.trace(strings[2], logName, strings[5], strings[7]);
				if (document == null)
					document = documentBuilder.newDocument();
			} else {
				readDocument(inStream);
				inStream.close();
			}
		} catch (Exception e) {
			debug.trace(strings[2], logName, strings[5], strings[6], e);
		}

		debug.exit(strings[2], logName, strings[5]);
	}

	/**
	 * Returns the loaded group document, or null if there is none.
	 */
	public Document getDocument()
			throws Exception {
		debug.entry(strings[2], logName, strings[3]);

		if (document != null) {
			debug.exit(strings[2], logName, strings[3]);
			return document;
		}

		debug.exit(strings[2], logName, strings[3]);

		return null;
	}

	public String getFilePath() 
	throws Exception {

		debug.entry(strings[2], logName, strings[8]);

		try {
			String url = null;
			configUrl = ((String)config.get(configKey));
			if (configUrl != null)
			{	try {
					url = (new URL(configUrl)).getFile();
				} catch (Exception ex) {
					ex.printStackTrace();
					url = null;
				}
			}
			if (url != null)
				return url;
			else
				return (new URL(defaultUrl)).getFile();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Save the document to disk.
	 * @param doc optional new document. Use stored document if parameter is null.
	 */
	public synchronized void saveDocument(Document doc)
			throws KeyManagerException {
		debug.entry(strings[2], logName, strings[14]);

		try {
			
			/**
			 *	Compute the digest of the member ids and store it in the document.
			 */

			NodeList list = null;
			NodeList doclist = null;
			if (doc != null){
				list = doc.getElementsByTagName(strings[23]);
			} else {
				if (document == null) {
					return;
				}
				list = document.getElementsByTagName(strings[23]);
			}
			StringBuffer idlist = new StringBuffer();
			for (int i=0; i < list.getLength(); i++){
				Element el = (Element)list.item(i);
				idlist.append(el.getAttribute(strings[22]));
			}
			byte[] bytes = idlist.toString().getBytes(encoding);
			byte[] digest = digest(strings[17], bytes, 0, bytes.length);

			if (encoder == null)
				encoder = new BASE64Encoder();
			String digestString = encoder.encode(digest);

			if (doc != null){
				doclist = doc.getElementsByTagName(strings[26]);
			} else {
				doclist = document.getElementsByTagName(strings[26]);
			}
			if (doclist.getLength() != 0) {
				Element el = (Element)doclist.item(0);
				el.setAttribute(strings[20], digestString);
			}


			/**
			 * Save the file to a temporary name, then rename to the real file name.
			 */
			String filePath = getFilePath();

			File ksFile = new File(filePath);
			File ksFileTmp = new File(filePath + strings[18]);

			if (!ksFileTmp.exists()) {
				try {
					ksFileTmp.createNewFile();
				} catch (IOException e) {
					File parent = ksFileTmp.getAbsoluteFile().getParentFile();
					if (parent.exists()) {
						throw (KeyManagerException) new KeyManagerException().initCause(e);
					} else {
						// a failure shows when the file is created below
						parent.mkdirs();
					}

					try {
						ksFileTmp.createNewFile();
					} catch (IOException ie) {
						throw (KeyManagerException) new KeyManagerException().initCause(ie);
					}
				}
			}

			Transformer transformer;
			String osn = KeyGroupStore.osName = System.getProperty(strings[16]);
			TransformerFactory tf = TransformerFactory.newInstance();
			transformer = tf.newTransformer();

			if (osn.equalsIgnoreCase(windowsOsName) || osn.equalsIgnoreCase(windowsOsAltName))
				transformer.setOutputProperty(strings[25], strings[15]);
			transformer.setOutputProperty(strings[24], strings[21]);

			DOMSource source = null;
			try {
				if (doc != null){
					source = new DOMSource(doc);
				} else {
					source = new DOMSource(document);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			transformer.transform(source, new StreamResult(ksFileTmp));

			if (ksFile.exists())
				ksFile.delete();
			if (!ksFileTmp.renameTo(ksFile))
				throw new KeyManagerException(strings[19]);

		} catch (Exception e) {
			e.printStackTrace();
			throw new KeyManagerException(strings[19]);
		}
		debug.exit(strings[2], logName, strings[14]);
	}

	/**
	 * Replaces the stored configuration and audit references when given,
	 * applies attribute values keyed by member id to the stored document
	 * and saves it to disk.
	 */
	public void updateAttributes(Config config, Audit audit, HashMap attrMap)
			throws KeyManagerException {

		if (config != null) {
			this.config = config;
		}

		if (audit != null) {
			this.audit = audit;
		}

		debug = KMSDebug.getInstance();

		debug.entry(strings[2], logName, strings[28]);

		if (document == null) {
			return;
		}

		try {
			if (attrMap != null) {
				try {
					Element el = null;
					NodeList group = document.getElementsByTagName(strings[23]);
					for (int i=0; i < group.getLength(); i++){
						el = (Element)group.item(i);
						String id = el.getAttribute(strings[22]);
						if (attrMap.containsKey(id)) {
							String attrValue = (String)attrMap.get(id);
							el.setAttribute(strings[27], attrValue);
						}
					}
				} catch (Exception e) {
					
					throw new KeyManagerException(e);
				}
			}
			saveDocument(null);
		} catch (Exception e) {
			
			throw new KeyManagerException(e.toString());
		}
		debug.exit(strings[2], logName, strings[28]);
	}

	/**
	 * Applies attribute values keyed by member id to the stored document
	 * and saves it to disk.
	 * 
	 * @param attrMap attribute values keyed by member id
	 * 
	 */
	public void applyAttributeMap(HashMap attrMap) throws KeyManagerException {
	
		debug.entry(strings[2], logName, strings[31]);
	
		if (document == null) {
			return;
		}
	
		try {
			if (attrMap != null) {
				try {
					Element el = null;
					NodeList group = document.getElementsByTagName(strings[23]);
					for (int i=0; i < group.getLength(); i++){
						el = (Element)group.item(i);
						String id = el.getAttribute(strings[22]);
						if (attrMap.containsKey(id)) {
							String attrValue = (String)attrMap.get(id);
							el.setAttribute(strings[27], attrValue);
						}
					}
				} catch (Exception e) {
					
					throw new KeyManagerException(e);
				}
			}
			saveDocument(null);
		} catch (Exception e) {
			
			throw new KeyManagerException(e.toString());
		}
		debug.exit(strings[2], logName, strings[31]);
	}

	/**
	 * Compute the algorithm digest.
	 * Try the preferred provider first and fall back to the default
	 * providers if it is not available.
	 */
	public byte[] digest(String algorithm, byte[] in,
			int offset, int length) throws KeyManagerException {
		debug.entry(strings[2], logName, strings[12]);
		MessageDigest md = null;

		try {
			md = MessageDigest.getInstance(algorithm, strings[9]);
		} catch (Exception e) {
			debug.trace(strings[13], logName, strings[12],
					strings[11] + e.getMessage());
			try {
				md = MessageDigest.getInstance(algorithm);
			} catch (NoSuchAlgorithmException mde) {
				debug.exit(strings[13], logName, strings[12],
						strings[10] + mde.getMessage());
				throw new KeyManagerException(e);
			}
		}

		md.update(in, offset, length);
		byte[] digest = md.digest();
		debug.exit(strings[2], logName, strings[12]);
		return digest;
	}

	/**
	 * Parses the given stream into a document, or returns a new empty
	 * document if there is nothing to parse; fails if the stream does not parse.
	 */
	public static Document parseDocument(InputStream is)
			throws SAXException, IOException,
			KeyManagerException {

		Document doc = null;

		/**
		 * Checks to see if there's anything to read from the input stream.
		 * If there is, then parse it.
		 * If not, then don't bother parsing, and just generate a blank document
		 */
		try {
			if (is.available() > 0){
				doc = documentBuilder.parse(is);
			}
		} catch (Throwable t) {
			// a file that does not parse is not replaced by a blank document
			throw new KeyManagerException(t);
		}

		if (doc == null) {
			doc = documentBuilder.newDocument();
		}

		if (doc == null) {
			throw new KeyManagerException(strings[1]);
		}

		return doc;
	}

	/**
	 * First decoding step: a single-character string has its character
	 * flipped, longer strings pass through unchanged.
	 */
	private static char[] toXorChars(String s){
        char[] xcr = s.toCharArray();
        if (xcr.length == 1) {
            xcr[0] ^= 51;
        }
        return xcr;
    }
	
	/**
	 * Second decoding step: XORs every character with a repeating five-value key.
	 */
	private static String xorDecode(char xc[]){
        for (int k = 0; k < xc.length; k++) {
            char c1;
            switch(k % 5){
            case 0:
                c1 = '\034';
                break;

            case 1:
                c1 = 'L';
                break;

            case 2:
                c1 = '\f';
                break;

            case 3:
                c1 = '0';
                break;

            default:
                c1 = '3';
                break;
            }
            xc[k] ^= c1;
        }
        return (new String(xc)).intern();
    }

private static String[] strings;

	static {
		strings = new String[32];
		encoding = xorDecode(toXorChars(""));
		defaultUrl = xorDecode(toXorChars(""));
		configKey = xorDecode(toXorChars(""));
		strings[0] = xorDecode(toXorChars(""));
		strings[1] = xorDecode(toXorChars(""));
		strings[2] = xorDecode(toXorChars(""));
		strings[3] = xorDecode(toXorChars(""));
		strings[4] = xorDecode(toXorChars(""));
		strings[5] = xorDecode(toXorChars(""));
		strings[6] = xorDecode(toXorChars(""));
		strings[7] = xorDecode(toXorChars(""));
		strings[8] = xorDecode(toXorChars(""));
		strings[9] = xorDecode(toXorChars(""));
		strings[10] = xorDecode(toXorChars(""));
		strings[11] = xorDecode(toXorChars(""));
		strings[12] = xorDecode(toXorChars(""));
		strings[13] = xorDecode(toXorChars(""));
		strings[14] = xorDecode(toXorChars(""));
		strings[15] = xorDecode(toXorChars(""));
		strings[16] = xorDecode(toXorChars(""));
		strings[17] = xorDecode(toXorChars(""));
		strings[18] = xorDecode(toXorChars(""));
		strings[19] = xorDecode(toXorChars(""));
		strings[20] = xorDecode(toXorChars(""));
		strings[21] = xorDecode(toXorChars(""));
		strings[22] = xorDecode(toXorChars(""));
		strings[23] = xorDecode(toXorChars(""));
		strings[24] = xorDecode(toXorChars(""));
		strings[25] = xorDecode(toXorChars(""));
		strings[26] = xorDecode(toXorChars(""));
		strings[27] = xorDecode(toXorChars(""));
		strings[28] = xorDecode(toXorChars(""));
		strings[29] = xorDecode(toXorChars(""));
		strings[30] = xorDecode(toXorChars(""));
		strings[31] = xorDecode(toXorChars(""));
	}

	public static String windowsOsName;
	public static String windowsOsAltName;
	static {
		windowsOsName = KeyGroupStore.xorDecode(KeyGroupStore.toXorChars(""));
		windowsOsAltName = KeyGroupStore.xorDecode(KeyGroupStore.toXorChars(""));
	}
	
	public static String osName;

}
