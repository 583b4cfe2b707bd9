/*
 * Runs a background thread that prints a fixed mask string to standard output while masking is on,
 * until told to stop. Callers switch masking with setMask and end the loop with setDone(true).
 */
package com.ibm.keymanager.datacollection;

class PasswordMask extends Thread {

  /**
   * Both flags are volatile so the run loop sees changes made from another thread without locking.
   */
  private volatile boolean done;
  private volatile boolean mask;
  private final EKMSymmetricKeyManager owner; 
  private static final String maskText;

  static {
    String maskSource = "";
    char[] chars = maskSource.toCharArray();
    // Each character is XORed with one of five keys chosen by its index modulo 5; for example,
    // index 7 uses key 2.
    for ( int idx = 0; idx < chars.length; idx++) {
      switch (idx % 5) {
      case (0): 
        chars[idx] = (char) (chars[idx] ^ (char) 95);
        break;
      case (1): 
        chars[idx] = (char) (chars[idx] ^ (char) 36);
        break;
      case (2): 
        chars[idx] = (char) (chars[idx] ^ (char) 2);
        break;
      case (3): 
        chars[idx] = (char) (chars[idx] ^ (char) 88);
        break;
      default: 
        chars[idx] = (char) (chars[idx] ^ (char) 97);
      }
    }
    maskSource = new String(chars).intern();
    maskText = maskSource;

  }

  PasswordMask(EKMSymmetricKeyManager keyMgr) {
    owner = keyMgr; 
    done = false;
    mask = false; 
  }

  public void destroy() { }

  public void run () {

    // Keeps spinning even while mask is false. An interrupt is swallowed, so only setDone ends the
    // loop.
    while (!done) {
      if (mask) {
        System.out.print(maskText); 
        try {
          Thread.sleep(1);      
        }
        catch(InterruptedException ie) {
        }
      }
    }
  } 

  void setDone (boolean done) {
    this.done = done;
  }
  
  void setMask(boolean mask) {
    this.mask = mask;
  }
}
