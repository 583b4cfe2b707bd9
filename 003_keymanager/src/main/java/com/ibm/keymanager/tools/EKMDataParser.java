/*
 * A command-line tool that lists matching entries from an XML data file as fixed-width text rows.
 * main reads a file flag plus exactly one of two selector flags, each followed by a value, and
 * checks that the file can be opened. It then calls printEntries, which calls parseEntries to
 * gather the matching entries and formats them. In parseEntries, an entry matches when one of its
 * records has the requested tag and its text equals the given value, ignoring case. The static
 * args copy and the three static flags carry state from main into getArgument and the final choice
 * of query.
 */
package com.ibm.keymanager.tools;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EKMDataParser
{
  /**
   * The column names below are also the child element names that parseEntries stores as property
   * keys, and printEntries reads the same keys back when it prints each row.
   */
  private static final String entryTagName;
  private static final String recordTagName;
  private static String baseDir;
  public static final String primaryColumn;
  public static final String statusColumn;
  public static final String updateColumn;
  public static final String wwNameColumn;
  public static final String snColumn;
  public static final String timeStampColumn;
  public static final String descriptionColumn;
  /**
   * A copy of the command line taken before main trims it, so getArgument checks and returns
   * values exactly as they were typed.
   */
  static String[] args = null;
  /**
   * Only ever set to true and never reset, so their values persist if main runs more than once in
   * the same JVM.
   */
  static boolean keyGiven = false;

  static boolean nameGiven = false;
  static boolean fileGiven = false;

  private static final String[] strings;

  static
  {
    strings = new String[18];
    // Every constant goes through unmaskSingleChar before decode, so a one-character value is
    // XORed twice on its only character.
    timeStampColumn = decode(unmaskSingleChar(""));
    entryTagName = decode(unmaskSingleChar(""));
    primaryColumn = decode(unmaskSingleChar(""));
    snColumn = decode(unmaskSingleChar(""));
    recordTagName = decode(unmaskSingleChar(""));
    statusColumn = decode(unmaskSingleChar(""));
    descriptionColumn = decode(unmaskSingleChar(""));
    wwNameColumn = decode(unmaskSingleChar(""));
    updateColumn = decode(unmaskSingleChar(""));
    strings[0] = decode(unmaskSingleChar(""));
    strings[1] = decode(unmaskSingleChar(""));
    strings[2] = decode(unmaskSingleChar(""));
    strings[3] = decode(unmaskSingleChar(""));
    strings[4] = decode(unmaskSingleChar(""));
    strings[5] = decode(unmaskSingleChar(""));
    strings[6] = decode(unmaskSingleChar(""));
    strings[7] = decode(unmaskSingleChar(""));
    strings[8] = decode(unmaskSingleChar(""));
    strings[9] = decode(unmaskSingleChar(""));
    strings[10] = decode(unmaskSingleChar(""));
    strings[11] = decode(unmaskSingleChar(""));
    strings[12] = decode(unmaskSingleChar(""));
    strings[13] = decode(unmaskSingleChar(""));
    strings[14] = decode(unmaskSingleChar(""));
    strings[15] = decode(unmaskSingleChar(""));
    strings[16] = decode(unmaskSingleChar(""));
    strings[17] = decode(unmaskSingleChar(""));
    baseDir = decode(unmaskSingleChar(""));
  }

  public static ArrayList parseEntries(String entriesFile, String recordTagName, String recordValue)
  {
    ArrayList entries = new ArrayList();
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // The data file is a plain XML document; external entities are never resolved
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document document = builder.parse(entriesFile);
      document.getDocumentElement();
      NodeList entryNodeList = document.getElementsByTagName(entryTagName);

      int entryIndex = 0;
      // getElementsByTagName searches all descendants, not only direct children, for both the
      // entry and the record tags.
      while (entryIndex < entryNodeList.getLength()) {
        Element entryNode = (Element)entryNodeList.item(entryIndex);
        NodeList recordNodeList = entryNode.getElementsByTagName(recordTagName);
        int recordIndex = 0;
        while (recordIndex < recordNodeList.getLength()) {
          Node recordNode = recordNodeList.item(recordIndex);
          // Only the record's first child is compared, so the record must begin with its text; if
          // that first child is an element, its node value is null and the record is skipped.
          if (recordNode.hasChildNodes()) {
            Node firstChild = recordNode.getFirstChild();
            String recordNodeValue = firstChild.getNodeValue();
            if ((recordNodeValue != null) && 
              (recordNodeValue.equalsIgnoreCase(recordValue))) {
              // Only direct element children with content are copied, each stored under its tag
              // name with the value of its first child. A later child with the same name
              // overwrites an earlier one.
              NodeList childNodeList = entryNode.getChildNodes();
              Properties prop = new Properties();

              int childIndex = 0;
              while (childIndex < childNodeList.getLength()) {
                Node childNode = childNodeList.item(childIndex);
                if ((childNode.getNodeType() == Node.ELEMENT_NODE) && 
                  (childNode.hasChildNodes())) {
                  Node tmpNode = childNode.getFirstChild();
                  String tmpNodeName = tmpNode.getNodeValue();
                  prop.setProperty(childNode.getNodeName(), tmpNodeName);
                }

                childIndex++;
              }

              // The entry is added once for each matching record, so an entry with two matching
              // records appears twice in the result.
              entries.add(prop);
            }
          }

          recordIndex++;
        }

        entryIndex++;
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    return entries;
  }

  public static void printEntries(String entriesFile, String recordTagName, String recordValue, boolean printHeader)
  {
    ArrayList entries = parseEntries(entriesFile, recordTagName, recordValue);

    // Pads each header name to its column width (21, 21, 6, 28, 12), then adds two separator
    // spaces. A name that is already at least as wide gets no padding.
    if (printHeader) {
      System.out.println();
      StringBuffer buf = new StringBuffer();
      buf.append(wwNameColumn);
      int i = 0;
      while (i < 21 - wwNameColumn.length()) {
        buf.append(" ");
        i++;
      }
      buf.append(" ");
      buf.append(" ");
      buf.append(snColumn);
      i = 0;
      while (i < 21 - snColumn.length()) {
        buf.append(" ");
        i++;
      }
      buf.append(" ");
      buf.append(" ");
      buf.append(updateColumn);
      i = 0;
      while (i < 6 - updateColumn.length()) {
        buf.append(" ");
        i++;
      }
      buf.append(" ");
      buf.append(" ");
      buf.append(timeStampColumn);
      i = 0;
      while (i < 28 - timeStampColumn.length()) {
        buf.append(" ");
        i++;
      }
      buf.append(" ");
      buf.append(" ");
      buf.append(statusColumn);
      i = 0;
      while (i < 12 - statusColumn.length()) {
        buf.append(" ");
        i++;
      }
      buf.append(" ");
      buf.append(" ");
      buf.append(descriptionColumn);
      System.out.println(buf.toString());
      System.out.println(strings[6]);
    }

    int recordIndex = 0;
    while (recordIndex < entries.size()) {
      Properties prop = (Properties)entries.get(recordIndex);
      System.out.println();
      StringBuffer buf = new StringBuffer();
      // Row values use the same widths as the header. For example, a 16-character value gets 21 −
      // 16 = 5 spaces, then the two separators, so the next column starts at position 23.
      String tmp = prop.getProperty(wwNameColumn, "");
      buf.append(tmp);
      int i = 0;
      while (i < 21 - tmp.length()) {
        buf.append(" ");
        i++;
      }
      buf.append(" ");
      buf.append(" ");
      tmp = prop.getProperty(snColumn);
      if (tmp != null) {
        buf.append(tmp);
        i = 0;
        while (i < 21 - tmp.length()) {
          buf.append(" ");
          i++;
        }
      }
      else
      {
        // A missing SN is printed as 21 blanks, so the columns after it stay aligned.
        i = 0;
        while (i < 21) {
          buf.append(" ");
          i++;
        }
      }
      buf.append(" ");
      buf.append(" ");
      tmp = prop.getProperty(updateColumn, "");
      buf.append(tmp);
      i = 0;
      while (i < 6 - tmp.length()) {
        buf.append(" ");
        i++;
      }
      buf.append(" ");
      buf.append(" ");
      // The time stamp is not padded, and if it is missing StringBuffer.append writes the text
      // "null", so rows whose time stamps differ in length are not aligned after this column.
      tmp = prop.getProperty(timeStampColumn);
      buf.append(tmp);
      buf.append(" ");
      buf.append(" ");
      tmp = prop.getProperty(statusColumn, "");
      buf.append(tmp);
      i = 0;
      while (i < 12 - tmp.length()) {
        buf.append(" ");
        i++;
      }
      buf.append(" ");
      buf.append(" ");
      tmp = prop.getProperty(descriptionColumn);
      // A missing description adds nothing; a present one is padded to 42 characters.
      if (tmp != null) {
        buf.append(tmp);
        i = 0;
        while (i < 42 - tmp.length()) {
          buf.append(" ");
          i++;
        }
      }

      System.out.println(buf.toString());

      recordIndex++;
    }
  }

  public static void main(String[] argv)
  {
    // The clone keeps the untrimmed arguments for getArgument, while the loop below trims argv in
    // place for flag matching.
    args = argv.clone();
    String fileName = null;
    String wwName = null;
    String keyID = null;

    int i = 0;
    while (i < argv.length) {
      argv[i] = argv[i].trim();

      // After a flag, i points at its value, and that same index is then tested against the
      // remaining flag patterns before the loop moves past it.
      if (Pattern.compile(strings[13]).matcher(argv[i]).matches()) {
        i++;

        fileName = getArgument(i);
        if (fileName == null) {
          return;
        }

        try
        {
          // Opening and closing a stream confirms the file exists and can be read before any XML
          // parsing starts.
          new FileInputStream(fileName).close();
        } catch (Exception ex) {
          System.out.println(strings[10] + fileName + strings[11] + strings[9] + strings[8]);

          printUsage();

          return;
        }

        fileGiven = true;
      }

      if (Pattern.compile(strings[7]).matcher(argv[i]).matches()) {
        i++;

        wwName = getArgument(i);
        if (wwName == null) {
          return;
        }

        nameGiven = true;
      }

      if (Pattern.compile(strings[14]).matcher(argv[i]).matches()) {
        i++;

        keyID = getArgument(i);
        if (keyID == null) {
          return;
        }

        keyGiven = true;
      }

      i++;
    }

    if (fileGiven)
    {
      // Exactly one selector is allowed: both given prints usage, and neither given prints a
      // message and then usage.
      if ((keyGiven) && (nameGiven)) {
        printUsage();

        return;
      }

      if (keyGiven ^ nameGiven)
      {
        // A key query runs two passes over the file, matching the value against records of two
        // different tags, and prints the header only before the first pass.
        if (keyGiven) {
          printEntries(fileName, wwNameColumn, keyID, true);
          printEntries(fileName, snColumn, keyID, false);
        }

        if (nameGiven) {
          printEntries(fileName, updateColumn, wwName, true);
        }

      }
      else
      {
        System.out.println(strings[12]);
        printUsage();
        return;
      }
    }
    else {
      printUsage();
      return;
    }
  }

  private static String getArgument(int index)
  {
    // A value is accepted only if the whole argument matches this pattern; otherwise a message
    // naming the value and its flag is printed, followed by usage.
    Pattern pattern = Pattern.compile(strings[1]);

    // index is always at least 1 here, because main increments past the flag first, so args[index
    // - 1] is the flag itself. It is named in the message when no value follows it.
    if (index >= args.length) {
      int i = index - 1;
      System.out.println(strings[3] + args[i] + strings[4]);
      printUsage();

      return null;
    }

    if (pattern.matcher(args[index]).matches()) {
      return args[index];
    }

    int i = index - 1;
    System.out.println(strings[5] + args[index] + strings[0] + strings[2] + args[i]);

    printUsage();

    return null;
  }

  private static void printUsage()
  {
    System.out.println(strings[15]);
    System.out.println(strings[16]);
    System.out.println(strings[17]);
  }

  // Single-character strings carry an extra mask on their only character
  private static char[] unmaskSingleChar(String masked)
  {
    char[] chars = masked.toCharArray();
    int length;
    do {
      length = chars.length;
      if (length != 1) {
        return chars;
      }
    } while (length == 0);
    chars[0] = (char)(chars[0] ^ 0x72);
    return chars;
  }

  // Reverses the XOR masking of a stored string
  private static String decode(char[] chars)
  {
    int i = 0;
    while (i < chars.length) {
      int key;
      switch (i % 5) {
      case 0:
        key = 119;
        break;
      case 1:
        key = 68;
        break;
      case 2:
        key = 18;
        break;
      case 3:
        key = 99;
        break;
      default:
        key = 114;
      }
      chars[i] = (char)(chars[i] ^ key);
      i++;
    }
    return new String(chars).intern();
  }
}
