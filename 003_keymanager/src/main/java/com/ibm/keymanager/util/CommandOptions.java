package com.ibm.keymanager.util;

import com.ibm.keymanager.KeyManagerException;

import java.util.Hashtable;
import java.util.Vector;

// Parse java command line options
public class CommandOptions {

	private static final String dash = "";       // short name value indicator

	// Constants for the "type" of a command line option
	private static final int NOT_FOUND  = -1; // not found in list
	private static final int EXPECT_VALUE  = 1; // expect this to have a value
	private static final int DONT_EXPECT_VALUE = 2; // not expect this to have a value

	// Where the args of the options that have been entered are stored
	private Hashtable values;
	private int lastIndex = -1;   // index (in command string) of last option
	private String[] options;     // list option descriptors
	private boolean allowMultiples;   // are multiple value flags allowed?

	// NLS CONSTANTS THIS TABLE
	private final String set = "";
	private static String[] errorMessages;
	static {
		errorMessages = new String[] {
				decode(""),
				decode(""),
				decode("")};
	}

	// Decodes an obfuscated static string
	private static String decode (String str) {
		char[] chars = str.toCharArray();
		int i = 0;
		while (i < chars.length) {
			int key;
			switch (i % 5) {
				case 0:
					key = 113;
					break;
				case 1:
					key = 85;
					break;
				case 2:
					key = 9;
					break;
				case 3:
					key = 58;
					break;
				default:
					key = 56;
					break;
			}
			chars[i] ^= (char) key;
			i++;
		}
		return new String(chars).intern();
	}

	/**
	 * ctor: argv - list of arguments from command line
	 *       opts - list of options.  Each option is represented
	 *              by a single letter, followed by a colon if it
	 *              requires a value
	 */

	public CommandOptions (String[] argv, String opts) throws KeyManagerException {
		
		parse (argv, opts, false);
	}

	public CommandOptions (String[] argv, String opts, boolean hasMultiValue) throws KeyManagerException {
		
		parse (argv, opts, hasMultiValue);
	}


	/**
	 * ctor: argv - list of arguments from command line
	 *       options - list of options.  Options
	 *                 requiring a value are represented by a series
	 *                 of characters ended with a colon.
	 */
	public CommandOptions (String[] argv, String[] options) throws KeyManagerException {
		
		parse (argv, options, false);
	}

	public CommandOptions (String[] argv, String[] options, boolean hasMultiValue) throws KeyManagerException {
		
		parse (argv, options, hasMultiValue);
	}

	/**
	 * Parse one character long option strings
	 */
	private void parse (String[] argv, String opts, boolean allowMultiples) throws KeyManagerException {

		int i;

		// Fix up arguments

		if (opts == null)                         // if the option list is empty
			throw new KeyManagerException(errorMessages[0]);

		if (argv == null) {                       // if there are no arguments
			values = new Hashtable (0);
			return;
		}

		this.allowMultiples = allowMultiples;

		// Initialize the parsed results
		values = new Hashtable (argv.length);

		String currentMulti = null;
		int lastIndex = -1;

		int numOfOptions = opts.length();
		for (i=0; i<argv.length; i++) {

			// If we find a switch, look for its character
			//    if not found, throw exception
			//    if it has a value, increment current token
			//       and save as the value
			//    else the value is the flag itself
			//       and the switch is 'dash'
			if (argv[i].startsWith("-")) { // 'strings anyone?'

				//   ERROR:  Exception if a switch isn't followed by anything
				if (argv[i].length() < 2)
					throw new KeyManagerException(argv[i]);

				int valuePos = opts.indexOf(argv[i].charAt(1));

				//   ERROR:  Exception on unknown switch
				if (valuePos == -1)
					throw new KeyManagerException(argv[i]);

				boolean containsMulti = false;

				if (values.containsKey(argv[i])) {
					containsMulti = true;
				}

				if (valuePos < (numOfOptions-1) && opts.charAt (valuePos+1) == ':') {

					if (containsMulti && !allowMultiples)
						throw new KeyManagerException(argv[i]);

					// Next arg is the value
					//   ERROR: If next arg is no more
					i++;
					if (i >= argv.length) 
						throw new KeyManagerException(argv[i-1]);

					this.save(argv[i-1], argv[i], containsMulti);
				}
				else {
					// not a flag's character
					if (containsMulti)
						throw new KeyManagerException(argv[i]);

					// Doesn't have a value, so store switch as value
					this.save(argv[i], dash, containsMulti);
				}

				// We're not at the end of the list, so we know that the last index 
				//   isn't the last arg.  Set it this way, as a finder for later
				this.lastIndex = i;
			}
		}
	}

	/**
	 * Parse unlimited character long option strings
	 * requires getOption() and options
	 */
	private void parse (String[] argv, String options[], boolean allowMultiples) throws KeyManagerException {

		int i;
		boolean containsMulti = false;

		// Fix up arguments

		// this was a bad call to the constructor
		//     if there aren't any options, throw exception
		if (options == null || options.length == 0)
			throw new KeyManagerException(errorMessages[1]);

		// If there are no args, then don't do anything
		if (argv == null) {
			values = new Hashtable (0);
			return;
		}

		this.allowMultiples = allowMultiples;
		this.options = options;

		values = new Hashtable (argv.length);

		containsMulti = false;

		for (i=0; i<argv.length; i++) {

			// If we find a switch, look for its character
			//    if not found, throw exception
			//    if it has a value, increment current token
			//       and save as the value
			//    else the value is the flag itself
			//       and the switch is 'dash'
			if (argv[i].startsWith("-")) { // 'strings anyone?'

				containsMulti = values.containsKey(argv[i]);

				int optionType = getOption(argv[i]);

				//   ERROR:  Exception on unknown switch
				if (optionType == NOT_FOUND)
					throw new KeyManagerException(argv[i]);

				if (optionType == EXPECT_VALUE) {
					if (containsMulti && !allowMultiples)
						throw new KeyManagerException(argv[i]);

					// Next arg is value
					//   ERROR: If next arg is no more
					i++;
					if (i >= argv.length)
						throw new KeyManagerException(argv[i-1]);

					this.save (argv[i-1], argv[i], containsMulti);
				} else {
					// not a flag's character
					if (containsMulti)
						throw new KeyManagerException(argv[i]);

					// Doesn't have a value, so store switch as value
					this.save(argv[i], dash, containsMulti);
				}

				// We're not at the end of the list, so we know that the last index 
				//   isn't the last arg.  Set it this way, as a finder for later
				lastIndex = i;
			}
		}
	}

	private int getOption(String argv) {

		int type = NOT_FOUND;

		// Prepare to compare: drop the leading dash
		String compare = argv.substring(1);

		for (int i=0; i<options.length; i++) {

			// Assume that it doesn't need a value
			type = DONT_EXPECT_VALUE;

			// Prepare to compare
			String opt;
			int len = options[i].length();

			if (len == 0)
				continue; // get out... the options[i] is an empty entry!

			if (len > 1 && options[i].charAt(len-1) == ':') {   // if it needs a value

				// Then we don't compare the colon
				opt = options[i].substring(0, len-1);
				type = EXPECT_VALUE;
			}
			else {  // doesn't need a value

				opt = options[i];
			}
			// Compare
			if (type != NOT_FOUND && compare.equals(opt))
				return type;
		}

		// Wasn't found... end gracefully
		return NOT_FOUND;
	}

	/**
	 * To get the options
	 */
	public Vector getMultiValue (String flag) throws KeyManagerException {

		Object value = values.get(flag);

		if (value == null)
			return null;

		if (value instanceof Vector) {

			return (Vector) value;

		} else {

			Vector result = new Vector (1);
			result.add (value);

			return result;
		}
	}

	/**
	 * To get the options
	 */
	public String getValue (String flag) throws KeyManagerException {

		if (flag == null)
			throw new KeyManagerException(errorMessages[2]);

		// Make sure that the search is in the format it's stored in
		if (flag.charAt(0) != '-')
			flag = dash + flag;

		// Get the matching value
		Object obj = values.get (flag);

		if (obj == null)
			return null;

		if (allowMultiples && (obj instanceof Vector)) 

			return (String) ((Vector) obj).firstElement();

		else

			return (String) obj;
	}

	/**
	 *  For value flags
	 */
	public int getValueAsInt (String flag) throws NumberFormatException, KeyManagerException {

		String stringValue = this.getValue(flag);

		if (stringValue == null)
			throw new KeyManagerException(flag);

		return Integer.parseInt(stringValue);
	}

	public long getValueAsLong (String flag) throws NumberFormatException, KeyManagerException {

		String stringValue = this.getValue(flag);

		if (stringValue == null)
			throw new KeyManagerException(flag);

		return Long.parseLong(stringValue);
	}

	public float getValueAsFloat (String flag) throws NumberFormatException, KeyManagerException {

		String stringValue = this.getValue(flag);

		if (stringValue == null)
			throw new KeyManagerException(flag);

		return Float.parseFloat(stringValue);
	}

	public boolean isSet (String flag) throws KeyManagerException {

		if (flag == null)
			throw new KeyManagerException(errorMessages[2]);

		// Make sure format is the same 
		if (flag.charAt(0) != '-')
			flag = dash + flag;

		return values.containsKey (flag);

	}

	/**
	 * Character versions of above functions
	 */
	public Vector getMultiValue (char flag) throws KeyManagerException {
		return this.getMultiValue (dash + flag);
	}

	public String getValue (char flag) throws KeyManagerException {
		return this.getValue (dash + flag);
	}

	public int getValueAsInt (char flag) throws NumberFormatException, KeyManagerException {
		return this.getValueAsInt(dash + flag);
	}

	public long getValueAsLong (char flag) throws NumberFormatException, KeyManagerException {
		return this.getValueAsLong(dash + flag);
	}

	public float getValueAsFloat (char flag) throws NumberFormatException, KeyManagerException {
		return this.getValueAsFloat(dash + flag);
	}

	public boolean isSet (char flag) {
		return values.containsKey(dash + flag);
	}

	/**
	 * For getting just the last index, used to get at the non-option args
	 * This is not valid if there isn't at least one arg
	 */
	public int getLastIndex () {
		return lastIndex;
	}

	/**
	 * Stores a value; repeated occurrences are collected into a Vector
	 */
	private void save (String option, String value, boolean multiplesAllowed) {

		if (!multiplesAllowed) 

			values.put (option, value);

		else {

			Object obj = values.get(option);

			if (!(obj instanceof Vector)) {

				Vector vector = new Vector (4);
				vector.add (values.get (option));
				vector.add (value);

				values.remove (option);
				values.put (option, vector);

			} else {

				((Vector) obj).add (value);
			}
		}
	}
}
