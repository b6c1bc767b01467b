/*
 * Glyph images of the bitmap font in one text colour (color), made on first use from the
 * colour's alpha shades (colors); callers fill the fields directly.
 */
package app.browser;

import javax.microedition.lcdui.Image;

public final class ImageSet {
   public Image[] images;
   public int[] indices;
   public int count;
   public int color;
   public int[] colors;

   private ImageSet() {
   }

   public ImageSet(byte unused) {
      this();
   }
}
