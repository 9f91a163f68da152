/*
 * Draws a non-interactive block of text on several lines. setText splits the label on newlines
 * and, when maxChars is positive and the whole label is longer, wraps each line at spaces.
 * getPreferredSize and paint both walk the resulting lines array with the current font metrics.
 */
package isus.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.StringTokenizer;
import java.util.Vector;

// ****************************************************************************
//
//	Class:	MultiLabel
//
//	Description:
//		Non interactive multiple line label
//
// ****************************************************************************

public final class MultiLabel extends Component {
  private Dimension prefSize = new Dimension();
  private String[] lines = null;
  private boolean drawBorder = false;
  /**
   * A value of zero or less turns wrapping off; the default constructor leaves it at 0.
   */
  private int maxChars = 0;

  public MultiLabel() {
    lines = new String[0];
  }

  public MultiLabel(String label, int maxChars) {
    this.maxChars = maxChars;
    setText(label, false);
  }

  public void setMaxChars(int maxChars) {
    this.maxChars = maxChars;
  }

  public void setText(String label, boolean border) {
    drawBorder = border;
    // Tabs become spaces so the word tokenizer below also splits on them.
    label = label.replace('\t', ' ');
    StringTokenizer lineTok = new StringTokenizer(label, "\n", false);
    if ((maxChars > 0) && (label.length() > maxChars)) {
      Vector linesVec = new Vector();

      // wrap each line at word boundaries so no line reaches maxChars
      while (lineTok.hasMoreTokens()) {
        String s = lineTok.nextToken();
        StringTokenizer wordTok = new StringTokenizer(s, " ", false);
        String line = new String("");
        while (wordTok.hasMoreTokens()) {
          String word = wordTok.nextToken();
          // With maxChars 10, "one two three" gives "one two " (length 8), then "three " because
          // 8+5 is not below 10. A single word longer than maxChars still gets its own line, and
          // lines keep a trailing space.
          if (line.length() + word.length() < maxChars) {
            line += word + " ";
          } else {
            if (line.length() > 0)
              linesVec.addElement(line);
            line = word + " ";
          }
        }
        linesVec.addElement(line);
      }

      lines = new String[linesVec.size()];
      linesVec.copyInto(lines);
    } else {
      // Short labels skip wrapping; StringTokenizer drops empty tokens, so blank lines vanish and
      // empty input gives zero lines.
      lines = new String[lineTok.countTokens()];
      for (int i = 0; lineTok.hasMoreTokens(); i++)
        lines[i] = lineTok.nextToken();
    }
  }

  public Dimension getPreferredSize() {
    int maxWidth = 0, height = 0;
    FontMetrics fm = getFontMetrics(getFont());

    if (lines == null)
      return null;

    for (int i = 0; i < lines.length; i++) {
      int width = fm.stringWidth(lines[i]);
      if (width > maxWidth)
        maxWidth = width;
      height += fm.getHeight();
    }

    // The 6 pixels cover the 3-pixel left inset used in paint; the same prefSize object is
    // overwritten and returned on each call.
    prefSize.width = maxWidth + 6;
    prefSize.height = height + 2;
    return prefSize;
  }

  public void paint(Graphics g) {
    if (lines == null)
      return;

    FontMetrics fm = getFontMetrics(getFont());

    // Baselines start at the ascent and step down by the full font height per line.
    int y = fm.getAscent();
    int space = fm.getHeight();
    for (int i = 0; i < lines.length; i++) {
      g.drawString(lines[i], 3, y);
      y += space;
    }

    if (drawBorder)
      g.drawRect(0, 0, getSize().width - 1, getSize().height - 1);
  }
}
