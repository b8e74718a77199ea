/*
 * Slide animation that draws the old image still and the new image entering from the edge given by
 * the orientation, halving the remaining offset on each paint until it reaches zero. setImages
 * must be called before paint. Two static string helpers are included: format fills {n}
 * placeholders from an argument array, and extractArgument returns the text inside
 * "directive(...)".
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SlideTransition implements Drawable {

   private Alignment orientation;
   private Image fromImage;
   private Image toImage;
   private int offsetX;
   private int offsetY;

   public SlideTransition(Alignment orientation) {
      this.orientation = orientation;
   }

   public final void setImages(Image fromImage, Image toImage) {
      this.fromImage = fromImage;
      this.toImage = toImage;
      this.offsetX = 0;
      this.offsetY = 0;
      // The new image starts one full image width or height off screen. If the orientation matches
      // no edge, both offsets stay 0 and the first paint finishes at once.
      if(this.orientation.isLeft()) {
         this.offsetX = -toImage.getWidth();
      } else if(this.orientation.isRight()) {
         this.offsetX = toImage.getWidth();
      } else if(this.orientation.isTop()) {
         this.offsetY = -toImage.getHeight();
      } else if(this.orientation.isBottom()) {
         this.offsetY = toImage.getHeight();
      }

   }

   public final boolean paint(Graphics g) {
      // Example: 240 shrinks to 120, 60, 30, 15, 7, 3, 1, 0, ending after 8 paints; integer
      // division truncates toward zero, so negative offsets also reach 0.
      this.offsetX /= 2;
      this.offsetY /= 2;
      g.drawImage(this.fromImage, 0, 0, 0);
      g.drawImage(this.toImage, this.offsetX, this.offsetY, 0);
      return this.offsetX == 0 && this.offsetY == 0;
   }

   public SlideTransition() {
   }

   public static String format(String format, Object[] args) {
      if(format == null) {
         return null;
      } else {
         StringBuffer result = new StringBuffer();
         int formatLength = format.length();
         int depth = 0;
         int indexStart = -1;
         int skipTo = 0;

         int i;
         for(i = 0; i < formatLength; ++i) {
            // 123 is '{' and 125 is '}'; only braces at depth 1 mark a placeholder, so nested
            // braces become part of the index text.
            if(format.charAt(i) == 123) {
               ++depth;
               if(depth == 1) {
                  indexStart = i;
                  result.append(format.substring(skipTo, i));
                  skipTo = i;
               }
            }

            if(format.charAt(i) == 125) {
               if(depth == 1) {
                  String number = format.substring(indexStart + 1, i);
                  result.append(formatArgument(number, args));
                  indexStart = -1;
                  skipTo = i + 1;
               }

               --depth;
            }
         }

         // An unclosed placeholder at the end is still filled: "ab{0" with {"x"} gives "abx".
         if(depth > 0) {
            result.append(formatArgument(format.substring(indexStart + 1), args));
         } else {
            result.append(format.substring(skipTo));
         }

         return result.toString();
      }
   }

   private static String formatArgument(String number, Object[] args) {
      try {
         int index = Integer.parseInt(number);
         // Example: format("{0}+{1}", {"a"}) gives "a+?"; a non-numeric index, one out of range or
         // a null argument also give "?".
         return args != null && index >= 0 && index < args.length && args[index] != null?args[index].toString():"?";
      } catch (NumberFormatException ex) {
         return "?";
      }
   }

   /**
    * Example: directive "img" and path "img(a.png)" give "a.png". Gives null if path does not
    * start with the directive or has no ")" after "directive(".
    */
   public static String extractArgument(String directive, String path) {
      String r = null;
      if(path.startsWith(directive)) {
         int ixStart = path.indexOf(directive + "(");
         int ixEnd = path.indexOf(")");
         if(ixStart != -1 && ixEnd != -1 && ixStart < ixEnd) {
            r = path.substring(ixStart + directive.length() + 1, ixEnd);
         }
      }

      return r;
   }
}
