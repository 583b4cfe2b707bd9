/*
 * Reads an XML file of key records and prints, as fixed-width text columns, those records whose
 * named child element matches a filter value, ignoring case. main matches each command-line
 * argument against regex patterns, reads the value after a matched flag through getArgument, and
 * needs an input file plus exactly one of two filters before calling printRecords. printRecords
 * gets its rows from parseRecords as one Properties object per matching record. The string
 * constants are built during class initialisation by passing toXorChars output to decodeString.
 * The static flags and the argument copy are shared between main and getArgument.
 */
package com.ibm.keymanager.tools;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EKMDataParser {
	/**
	 * The record tag names the elements parseRecords scans; the public keys below serve both as
	 * XML element names and as Properties keys in printRecords.
	 */
	private final static String recordTag = decodeString(toXorChars(""));
	public final static String fileKey = decodeString(toXorChars(""));
	public final static String statusKey = decodeString(toXorChars(""));
	public final static String descriptionKey = decodeString(toXorChars(""));
	public final static String nameKey = decodeString(toXorChars(""));
	public final static String fingerprintKey = decodeString(toXorChars(""));
	public final static String notesKey = decodeString(toXorChars(""));
	private final static String reservedKey = decodeString(toXorChars(""));
	public final static String dateKey = decodeString(toXorChars(""));

	/**
	 * Entries 0 to 2 are the usage lines, entries 3, 4, 6 and 13 are compiled as regex patterns,
	 * and the rest are pieces of printed messages.
	 */
	private final static String[] encodedStrings = new String[] {
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars(""))
	};
	private static String lastValue = decodeString(toXorChars(""));

	/**
	 * main fills this with a copy of args before trimming them, so getArgument matches values
	 * exactly as they were given.
	 */
	static String[] arguments = null;
	/**
	 * These flags are static and are only ever set to true, so they stay set if main runs again in
	 * the same JVM.
	 */
	static boolean hasValueFilter = false;
	static boolean hasTagFilter = false;
	static boolean hasFileInput = false;

	
	/**
	 * getElementsByTagName searches every descendant of a record, so a record is added once for
	 * each matching element it holds. A parse error prints a stack trace and returns whatever was
	 * collected up to that point, which is an empty list if parsing failed.
	 */
	public static ArrayList parseRecords(String fileName, String key, String filter) {
		ArrayList recordVector = new ArrayList();

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Keep external entities out of the parsed document
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = factory.newDocumentBuilder().parse(fileName);
			doc.getDocumentElement();
			NodeList nl = doc.getElementsByTagName(recordTag);

			for (int i = 0; i < nl.getLength(); i++) {
				Properties recordProperties;
				Element keyElement = (Element) nl.item(i);

				NodeList nodeList = keyElement.getElementsByTagName(key);

				for (int j = 0; j < nodeList.getLength(); j++) {
					Node node = nodeList.item(j);

					// The first child may be a non-text node whose value is null, so the null
					// check below keeps such elements from matching.
					if (node.hasChildNodes()) {
						String value = node.getFirstChild().getNodeValue();

						if (value != null && value.equalsIgnoreCase(filter)) {
							NodeList allElements = keyElement.getChildNodes();

							recordProperties = new Properties();

							// Only direct child elements become properties; empty ones are
							// skipped, and a repeated element name overwrites the earlier value.
							for (int k = 0; k < allElements.getLength(); k++) {
								Node nestedNode = allElements.item(k);

								if (nestedNode.getNodeType() == Node.ELEMENT_NODE) {
									if (!nestedNode.hasChildNodes()) {
										continue;
									}

									// A null value here makes setProperty throw, and the outer
									// catch then ends the scan of the remaining records.
									String nodeValue = nestedNode.getFirstChild().getNodeValue();

									recordProperties.setProperty(nestedNode.getNodeName(), nodeValue);
								}
							}

							recordVector.add(recordProperties);
						}
					}
				}
			}
		} catch (Exception e) {

			e.printStackTrace();
		}

		return recordVector;
	}


	/**
	 * Columns are padded to widths 21, 21, 6, 28 and 12 with two spaces between them; a value
	 * longer than its width gets no padding and pushes the later columns right.
	 */
	public static void printRecords(String fileName, String key, String filter, boolean printHead) {
		ArrayList records = parseRecords(fileName, key, filter);

		if (printHead) {
			System.out.println();
			StringBuffer line = new StringBuffer();
			line.append(nameKey);

			// A 5-character label gets 21 - 5 = 16 pad spaces.
			for (int j = 0; j < (21 - nameKey.length()); j++) {
				line.append(" ");
			}

			line.append(" ");
			line.append(" ");

			line.append(descriptionKey);

			for (int j = 0; j < (21 - descriptionKey.length()); j++) {
				line.append(" ");
			}

			line.append(" ");
			line.append(" ");

			line.append(statusKey);

			for (int j = 0; j < (6 - statusKey.length()); j++) {
				line.append(" ");
			}

			line.append(" ");
			line.append(" ");
			line.append(fingerprintKey);

			for (int j = 0; j < (28 - fingerprintKey.length()); j++) {
				line.append(" ");
			}

			line.append(" ");
			line.append(" ");

			line.append(dateKey);

			for (int j = 0; j < (12 - dateKey.length()); j++) {
				line.append(" ");
			}

			line.append(" ");
			line.append(" ");

			line.append(notesKey);

			System.out.println(line.toString());

			System.out.println(encodedStrings[11]);
		}

		for (int i = 0; i < records.size(); i++) {
			Properties props = (Properties) records.get(i);

			System.out.println();

			StringBuffer line = new StringBuffer();
			// A missing name becomes an empty string and is padded with a full 21 spaces, keeping
			// the columns aligned.
			String value = props.getProperty(nameKey, "");
			line.append(value);

			for (int j = 0; j < (21 - value.length()); j++) {
				line.append(" ");
			}

			line.append(" ");
			line.append(" ");

			value = props.getProperty(descriptionKey);

			if (value != null) {
				line.append(value);

				for (int j = 0; j < (21 - value.length()); j++) {
					line.append(" ");
				}
			} else {
				for (int j = 0; j < 21; j++) {
					line.append(" ");
				}
			}

			line.append(" ");
			line.append(" ");

			value = props.getProperty(statusKey, "");
			line.append(value);

			for (int j = 0; j < (6 - value.length()); j++) {
				line.append(" ");
			}

			line.append(" ");
			line.append(" ");
			// The fingerprint is not padded; if it is absent, StringBuffer.append writes the text
			// "null".
			line.append(props.getProperty(fingerprintKey));
			line.append(" ");
			line.append(" ");

			value = props.getProperty(dateKey, "");
			line.append(value);

			for (int j = 0; j < (12 - value.length()); j++) {
				line.append(" ");
			}

			line.append(" ");
			line.append(" ");

			// Notes are the last column and are padded to 42 only when present.
			value = props.getProperty(notesKey);

			if (value != null) {
				line.append(value);

				for (int j = 0; j < (42 - value.length()); j++) {
					line.append(" ");
				}
			}

			System.out.println(line.toString());
		}
	}

	public static void main(String[] args) {
		arguments = args.clone();
		String inputFile = null;
		String inputName = null;
		String inputTag = null;

		for (int i = 0; i < args.length; i++) {
			args[i] = args[i].trim();

			// Each argument is tested against all three patterns in turn; after a match consumes
			// the next argument, the later patterns are tested against that consumed value.
			Pattern inputPattern = Pattern.compile(encodedStrings[3]);
			Matcher m = inputPattern.matcher(args[i]);
			if (m.matches()) {
				if ((inputFile = getArgument(++i)) == null) {
					return;
				}

				try {
					// The stream is opened and closed only to confirm that the file can be read.
					FileInputStream fsIn = new FileInputStream(inputFile);

					fsIn.close();
				} catch (Exception e) {
					System.out.println(encodedStrings[5] + inputFile + encodedStrings[7] + encodedStrings[9] + encodedStrings[10]);
					printUsage();
					return;
				}

				hasFileInput = true;
			}

			Pattern tagPattern = Pattern.compile(encodedStrings[4]);
			m = tagPattern.matcher(args[i]);
			if (m.matches()) {
				if ((inputTag = getArgument(++i)) == null) {
					return;
				}

				hasTagFilter = true;
			}

			Pattern namePattern = Pattern.compile(encodedStrings[6]);
			m = namePattern.matcher(args[i]);
			if (m.matches()) {
				if ((inputName = getArgument(++i)) == null) {
					return;
				}

				hasValueFilter = true;
			}
		}

		if (!hasFileInput) {
			printUsage();
			return;
		}

		if ((hasValueFilter && hasTagFilter)) {
			printUsage();
			return;
		}

		// Since the case with both filters has already returned, this only fires when neither
		// filter was given.
		if (!(hasValueFilter ^ hasTagFilter)) {
			System.out.println(encodedStrings[8]);

			printUsage();
			return;
		}

		// The name filter runs two passes, first on the name element with a header and then on the
		// description element without one, so a record matching both is printed twice.
		if (hasValueFilter) {
			printRecords(inputFile, nameKey, inputName, true);
			printRecords(inputFile, descriptionKey, inputName, false);
		}

		if (hasTagFilter) {
			printRecords(inputFile, statusKey, inputTag, true);
		}

		return;
	}

	/**
	 * i is the index of the value expected after a flag. Past the end, the message names the flag;
	 * a value that fails pattern 13 is reported together with its flag. Both cases print usage and
	 * return null, which makes main stop.
	 */
	private static String getArgument(int i) {
		Pattern argumentPattern = Pattern.compile(encodedStrings[13]);

		if (i < arguments.length) {
			Matcher m = argumentPattern.matcher(arguments[i]);
			if (m.matches()) {
				return arguments[i];
			}
		} else {
			System.out.println(encodedStrings[15] + arguments[--i] + encodedStrings[17]);
			printUsage();
			return null;
		}

		System.out.println(encodedStrings[12] + arguments[i] + encodedStrings[14] + encodedStrings[16] + arguments[--i]);

		printUsage();
		return null;
	}

	private static void printUsage() {
		System.out.println(encodedStrings[0]);

		System.out.println(encodedStrings[1]);

		System.out.println(encodedStrings[2]);
	}

	// Single-character strings get their only character flipped before decoding
	private static char[] toXorChars(String encoded) {
		// Longer or empty input is returned unchanged, and decodeString then modifies this same
		// array in place.
		char[] ch = encoded.toCharArray();
		for (int i = 0, size = ch.length; i < size; i++) {
			if (size < 2) {
				ch[0] = (char) (0x60 ^ ch[i]);
				break;
			}
		}
		return ch;
	}

	// XORs every character with a five-value repeating key
	private static String decodeString(char[] ch) {
		char[] encoded = ch;
		int xorValue = 0;
		int length = encoded.length;
		// With more than one character, offset starts at 1 so the bounds check runs before every
		// XOR, and an empty array returns at once. A single character skips the check the first
		// time, is XORed once, and returns on the next pass.
		int offset = (length == 1) ? 0 : 1;
		int i = 0;
		do {
			if (offset != 0) {
				if (i >= length) {
					return new String(encoded).intern();
				}
				offset = 0;
			}
			// The key repeats every five characters, so index 5 uses the same value as index 0.
			switch (i % 5) {
				case 0:
					xorValue = 59;
					break;
				case 1:
					xorValue = 40;
					break;

				case 2:
					xorValue = 19;
					break;

				case 3:
					xorValue = 54;
					break;

				default:
					xorValue = 96;

					break;
			}
			encoded[i] ^= xorValue;
			i++;
			offset = 1;
			continue;
		} while (true);
	}
}
