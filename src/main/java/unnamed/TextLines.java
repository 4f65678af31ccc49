/*
 * Holds a Vector of lines, created empty.
 */
package unnamed;

import java.util.Vector;

public final class TextLines {
   public Vector lines;

   public TextLines() {
      this.lines = new Vector();
   }
}
