/*
 * Creates a URLClassLoader over a class path read from a system property and checks package access
 * on every load. create converts the property into files with ClassLoaderUtil.toFiles and passes
 * the path, the files and the parent to a ClassLoaderAction run with privileges, casting the
 * result to this class. loadClass asks the installed security manager, if there is one, to approve
 * the requested class's package before ordinary delegation.
 */
package com.ibm.jsse;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;

/**
 * A class loader that loads classes from myriad jar files
 */
class RestrictedClassLoader extends URLClassLoader {
  public static ClassLoader create(ClassLoader parent)
    throws IOException {
    String classpath = System.getProperty(decodeString(""));
    // An absent property gives an empty file array, while the null path itself is still handed to
    // the action.
    File[] libs = classpath == null ? new File[]{}
      : ClassLoaderUtil.toFiles(classpath);
    
    RestrictedClassLoader cl = (RestrictedClassLoader) 
      AccessController.doPrivileged(new ClassLoaderAction(classpath, libs, parent));

    return cl;
  }

  RestrictedClassLoader(URL[] urls, ClassLoader parent) {
    super(urls, parent, ClassLoaderUtil.getHandlerFactory());
  }

  /**
   * Synchronized on the loader, so concurrent loads through one instance run one at a time.
   */
  public synchronized Class loadClass(String name, boolean resolve)
    throws ClassNotFoundException {
    int i = name.lastIndexOf('.');

    // A name with no dot is in the default package and skips the check; for "a.b.C" the package
    // checked is "a.b".
    if (i != -1) {
      SecurityManager security = System.getSecurityManager();

      if (security != null)
	security.checkPackageAccess(name.substring(0, i));
    }
    
    return super.loadClass(name, resolve);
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
          charArray[i] = (char) (c ^ 112);
          break;
        case 1 :
          charArray[i] = (char) (c ^ 16);
          break;
        case 2 :
          charArray[i] = (char) (c ^ 81);
          break;
        case 3 :
          charArray[i] = (char) (c ^ 36);
          break;
        default :
          charArray[i] = (char) (c ^ 4);
          break;
      }
      i++;
    } while (i < lenStr);
    return new String(charArray);
  }
}
