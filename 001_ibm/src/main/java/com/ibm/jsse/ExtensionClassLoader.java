/*
 * Builds a URLClassLoader whose search path is every entry found in a list of directories taken
 * from a system property and split on the platform path separator. createLoader reads the
 * directories first, then obtains the loader by running an ExtensionLoaderAction as a privileged
 * action. The constructor turns each directory's entries into URLs before calling the superclass,
 * and keeps the directory array. A directory that cannot be listed adds nothing to the path.
 */
package com.ibm.jsse;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.StringTokenizer;
import java.util.Vector;

class ExtensionClassLoader extends URLClassLoader {
  public static ExtensionClassLoader createLoader()
    throws IOException {
    File[] dirs = getExtensionDirs();

    try {
      return (ExtensionClassLoader) AccessController
	.doPrivileged(new ExtensionLoaderAction(dirs));
    } catch (PrivilegedActionException e) {
      // Only the wrapped checked exception is rethrown, cast to IOException, so callers see the
      // underlying failure rather than the PrivilegedActionException.
      throw (IOException) e.getException();
    }
  }
  
  private File[] directories;

  public ExtensionClassLoader(File[] dirs) throws IOException {
    // A null parent makes lookups delegate to the bootstrap loader instead of the application
    // class loader.
    super(toUrls(dirs), null, ClassLoaderUtil.getHandlerFactory());

    directories = dirs;
  }

  private static File[] getExtensionDirs() {
    String dirString;
    File[] directories;

    if ((dirString = System.getProperty(decodeString(""))) != null) {
      StringTokenizer sToker = new StringTokenizer(dirString,
						   File.pathSeparator);
      // countTokens sizes the array exactly, and StringTokenizer skips empty tokens, so a value
      // such as "a::b" on a colon-separated platform yields two directories.
      directories = new File[sToker.countTokens()];

      for (int i = 0; i < directories.length; i++)
	directories[i] = new File(sToker.nextToken());
    } else
      directories = new File[0];

    return directories;
  }

  /**
   * Returns URLs for the files in a given set of directories.
   */
  private static URL[] toUrls(File[] dirs)
    throws IOException {
    Vector jarVector = new Vector();
    
    for (int i = 0; i < dirs.length; i++) {
      // File.list returns null for a path that is not a readable directory, so such entries are
      // skipped; order within a directory follows whatever list returns.
      String[] list = dirs[i].list();

      if (list != null) {
	for (int j = 0; j < list.length; j++)
	  jarVector.add(ClassLoaderUtil.toUrl(new File(dirs[i],
							       list[j])));
      }
    }
    
    URL[] urlList = new URL[jarVector.size()];

    jarVector.copyInto(urlList);

    return urlList;
  }

  // Each character is XORed with a key that repeats every five positions
  private static String decodeString(String value) {
    char[] charArray = value.toCharArray();
    int lenStr = charArray.length;
    int i = 0;
    do {
      char c = charArray[i];
      switch (i % 5) {
        case 0 :
          charArray[i] = (char) (c ^ 110);
          break;
        case 1 :
          charArray[i] = (char) (c ^ 58);
          break;
        case 2 :
          charArray[i] = (char) (c ^ 119);
          break;
        case 3 :
          charArray[i] = (char) (c ^ 22);
          break;
        default :
          charArray[i] = (char) (c ^ 81);
          break;
      }
      i++;
    } while (i < lenStr);
    return new String(charArray);
  }
}
