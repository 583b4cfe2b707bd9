/*
 * A console-masking thread prints maskText to standard output about once a millisecond while its
 * mask flag is raised, overwriting what the user types. The key manager starts it, raises the
 * mask, reads input, then lowers the mask and sets done to end the loop.
 */
package com.ibm.keymanager.datacollection;

class PasswordMask extends Thread
{
  private final EKMSymmetricKeyManager owner;
  private volatile boolean done;
  private volatile boolean mask;
  private static String maskText;

  PasswordMask(EKMSymmetricKeyManager keyMgr) {
    this.owner = keyMgr;
    this.done = false;
    this.mask = false;
  }

  public void destroy() {
  }

  public void run() {
    // Both flags are volatile so changes from the reading thread are seen here; with mask lowered
    // the loop spins without sleeping until done is set.
    while (!this.done)
      if (this.mask) {
        System.out.print(maskText);
        try {
          Thread.sleep(1L);
        }
        catch (InterruptedException ie)
        {
        }
      }
  }
  void setDone(boolean done) {
    this.done = done;
  }
  void setMask(boolean mask) {
    this.mask = mask;
  }

  // decode the text printed while masking, XOR with a five-value rotating key
  static
  {
    char[] chars = "".toCharArray();
    int index = 0;
    do {
      int key;
      switch (index % 5) {
        case 0:
          key = 77;
          break;
        case 1:
          key = 16;
          break;
        case 2:
          key = 102;
          break;
        case 3:
          key = 108;
          break;
        default:
          key = 46;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
      index++;
    } while (index < chars.length);
    maskText = new String(chars).intern();
  }
}
