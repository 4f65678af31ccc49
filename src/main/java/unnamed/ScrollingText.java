/*
 * Lays out and draws text inside a clipped box. Mode 0 wraps the text into lines that scroll
 * vertically, and mode 1 keeps it as one line that scrolls horizontally. updateLines splits the
 * text by mode and stores contentExtent, which is the total height or width. paint draws inside
 * the box and then calls scroll, which moves offsetX or offsetY for the next frame. The wrap
 * helpers share the static lineWidth counter, so concurrent wrapping from several threads would
 * interfere.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ScrollingText {
   /**
    * wrapText uses wrapTextSimple while this is true and wrapPaged when it is false.
    */
   private static boolean legacyWrap = true;
   int mode;
   public String text;
   String[] lines;
   int clipX;
   int clipY;
   int width;
   int height;
   Font font;
   int color;
   int scrollStep;
   int scrollSpeed;
   int fontHeight;
   public int lineHeight;
   int contentExtent;
   private int direction = -1;
   int offsetX;
   int offsetY;
   boolean enabled;
   /**
    * Running pixel width of the line being built; it is static, so every instance shares it.
    */
   static int lineWidth = 0;

   static {
      char[] separators = new char[]{':', ',', '.', '?', '!', ' ', ';', (char)65292, (char)12290, (char)65311, (char)65281, (char)65307, (char)12289};
   }

   /**
    * Rebuilds the cached lines; call it after changing text, font, width or mode, because paint
    * only draws what updateLines stored.
    */
   final void reset() {
      lineWidth = 0;
      this.updateLines();
   }

   /**
    * The caller's clip is restored after drawing; scroll runs even when lines is null, so offsets
    * advance once per paint call.
    */
   public void paint(Graphics graphics) {
      if (this.lines != null) {
         int savedClipX = graphics.getClipX();
         int savedClipY = graphics.getClipY();
         int savedClipWidth = graphics.getClipWidth();
         int savedClipHeight = graphics.getClipHeight();
         graphics.setColor(this.color);
         graphics.setClip(this.clipX, this.clipY, this.width, this.height);
         graphics.setFont(this.font);
         if (this.mode == 0) {
            this.drawVisibleLines(graphics);
         } else if (this.mode == 1) {
            this.drawAllLines(graphics);
         }

         graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
      }

      this.scroll();
   }

   void drawVisibleLines(Graphics graphics) {
      for(int index = 0; index < this.lines.length; ++index) {
         int lineY;
         // Skips lines whose bottom is above the box, e.g. with clipY 10 and lineHeight 12, a line
         // at y -5 ends at 7 and is skipped.
         if ((lineY = this.offsetY + index * this.lineHeight) + this.lineHeight >= this.clipY) {
            // Stops at the first line starting below the box, since every later line lies lower.
            if (lineY > this.clipY + this.height) {
               break;
            }

            // Anchor 20 is TOP|LEFT, so lineY is the top edge of the text.
            graphics.drawString(this.lines[index], this.offsetX, lineY, 20);
         }
      }

   }

   void drawAllLines(Graphics graphics) {
      for(int index = 0; index < this.lines.length; ++index) {
         // Every entry is drawn at the same point; in mode 1 lines holds a single string.
         graphics.drawString(this.lines[index], this.offsetX, this.offsetY, 20);
      }

   }

   /**
    * In mode 0, direction -1 moves up by scrollStep until the content bottom meets the box bottom,
    * 1 moves down by scrollSpeed until the top reaches clipY, and 6 moves up by scrollSpeed. In
    * mode 1 the line moves left by scrollStep while its right end is past the box, then jumps back
    * to clipX, so it loops; text no wider than the box stays put.
    */
   void scroll() {
      if (this.mode == 0) {
         if (this.direction == -1) {
            if (this.offsetY + this.contentExtent > this.clipY + this.height) {
               offsetY -= scrollStep;   
            }
         } else if (this.direction == 1) {
            if (this.offsetY < this.clipY) {
               offsetY += scrollSpeed;
            }
         } else if (this.direction == 6 && this.offsetY + this.contentExtent > this.clipY + this.height) {
            offsetY -= scrollSpeed;
         }
      } else {
         if (this.mode != 1) {
            return;
         }

         if (this.contentExtent > this.width && this.offsetX + this.contentExtent > this.clipX + this.width) {
            offsetX -= scrollStep;   
         } else if (this.contentExtent > this.width && this.offsetX + this.contentExtent <= this.clipX + this.width) {
            this.offsetX = this.clipX;
         }
      }

   }

   void updateLines() {
      if (this.mode == 0) {
         this.lines = wrapText(this.text, this.font, 0, this.width);
         if (this.lines != null) {
            // The extent is the total height, e.g. 5 lines at lineHeight 12 give 60.
            this.contentExtent = this.lineHeight * this.lines.length;
         }
      } else if (this.mode == 1) {
         String[] single;
         (single = new String[1])[0] = this.text;
         this.lines = single;
         if (this.lines != null) {
            // The horizontal extent is the pixel width of the whole text.
            this.contentExtent = this.font.stringWidth(this.lines[0]);
         }
      }

   }

   static final String[] wrapText(String text, Font font, int startWidth, int maxWidth) {
      return legacyWrap ? wrapTextSimple(text, font, startWidth, maxWidth) : wrapPaged(text, font, startWidth, maxWidth);
   }

   // Word wrap: breaks at the last space of the line, or hyphenates a word that has none
   private static String[] wrapPaged(String text, Font font, int startWidth, int maxWidth) {
      lineWidth = startWidth;
      Vector result = new Vector();
      StringBuffer line = new StringBuffer();

      for(int pos = 0; pos < text.length(); ++pos) {
         char ch;
         if ((ch = text.charAt(pos)) == '\n') {
            result.addElement(line.toString());
            line = new StringBuffer();
            lineWidth = 0;
         } else {
            int charWidth = font.charWidth(ch);
            if (ch == '\n') {
               charWidth = 0;
            }

            // Reaching maxWidth counts as overflow, so each emitted line stays narrower than
            // maxWidth.
            if ((lineWidth += charWidth) >= maxWidth) {
               text.charAt(pos - 1);
               // A space at the break is dropped and closes the line.
               if (ch == ' ') {
                  result.addElement(line.toString());
                  line = new StringBuffer();
                  lineWidth = 0;
                  continue;
               }

               boolean broken = false;
               for(int spacePos = line.length() - 1; spacePos >= 0; --spacePos) {
                  if (line.charAt(spacePos) == ' ') {
                     // step back so the text after the space is read again on the next line
                     pos -= line.length() - spacePos;
                     // Cuts at the last space, e.g. "ab cd" becomes "ab" and reading resumes at
                     // 'c', so the space lands on neither line.
                     line.delete(spacePos, line.length());
                     result.addElement(line.toString());
                     line = new StringBuffer();
                     lineWidth = 0;
                     broken = true;
                     break;
                  }
               }

               if (broken) {
                  continue;
               }

               // A word with no space is split with a hyphen, and the current char starts the next
               // line with its width already counted.
               line.append('-');
               result.addElement(line.toString());
               line = new StringBuffer();
               lineWidth = charWidth;
            }

            line.append(ch);
         }
      }

      // Keeps a trailing partial line; "\n\n" yields two empty lines, and a final '\n' adds no
      // extra one.
      if (line.length() > 0) {
         result.addElement(line.toString());
      }

      String[] lines = new String[result.size()];
      for(int index = 0; index < lines.length; ++index) {
         lines[index] = (String)result.elementAt(index);
      }

      return lines;
   }

   // Breaks at '\n' or '|' and wherever the width is reached
   private static String[] wrapTextSimple(String text, Font font, int startWidth, int maxWidth) {
      lineWidth = startWidth;
      Vector result = new Vector();
      StringBuffer line = new StringBuffer();

      for(int pos = 0; pos < text.length(); ++pos) {
         char ch = text.charAt(pos);
         int charWidth = font.charWidth(ch);
         // Both '\n' and '|' end the line and are not copied into it.
         if (ch == '\n' | ch == '|') {
            charWidth = 0;
         }

         if (ch == '\n' | ch == '|') {
            result.addElement(line.toString());
            line = new StringBuffer();
            lineWidth = 0;
         } else {
            if ((lineWidth += charWidth) >= maxWidth) {
               result.addElement(line.toString());
               line = new StringBuffer();
               // The overflowing char starts the new line, e.g. maxWidth 20 with 6-pixel chars:
               // three reach 18, and the fourth makes 24 and starts a line at 6.
               lineWidth = charWidth;
            }

            line.append(ch);
         }
      }

      if (line.length() > 0) {
         result.addElement(line.toString());
      }

      // Copies the Vector into an array in the same order.
      String[] lines = new String[result.size()];
      for(int index = 0; index < lines.length; ++index) {
         lines[index] = (String)result.elementAt(index);
      }

      return lines;
   }
}
