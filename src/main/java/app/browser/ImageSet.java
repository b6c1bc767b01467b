/*
 * Holds public image, index and count fields that callers fill directly.
 */
package app.browser;

import javax.microedition.lcdui.Image;

public final class ImageSet {
   public Image[] images;
   public int[] indices;
   public int count;
   public int key;
   public int[] colors;

   private ImageSet() {
   }

   public ImageSet(byte unused) {
      this();
   }
}
