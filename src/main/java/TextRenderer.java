import javax.microedition.lcdui.Graphics;

/**
 * Provides helper methods for formatting and rendering text.
 */
abstract class TextRenderer
{
    /**
     * The font state shared by parseColorTags, selectColor and drawColored. Each of them sets it
     * before use, so a value never carries over from one call to the next.
     */
    private static int fontId;
    
    /**
     * wrapLine(text, font, maxWidth) - auto-wraps text within a single line so
     * that it is not wider than maxWidth.
     * 
     * @param text the text to wrap
     * @param font the font used to measure the text
     * @param maxWidth the maximum line width
     * @return a new string with the line's words wrapped
     */
    private static final String wrapLine(String text, int font, int maxWidth)
    {
        // Called with text that holds no line break. Runs of whitespace collapse into one space,
        // and leading whitespace is dropped.
        final StringBuffer result = new StringBuffer(text.length());
        
        // cache the font-spacing
        final int fontSpacing = GameState.getCharSpacing(font);
        
        int curWidth = 0;
        for (int pos = 0; pos < text.length();)
        {
            // skip any leading whitespace
            while (
                pos < text.length() &&
                " \t\n\r".indexOf(text.charAt(pos)) != -1)
            {
                pos++;
            }
            
            // find the first whitespace character
            int nextSpace = GameState.indexOfAny(text, " \t\n\r", pos);
            // With no whitespace left, the word runs to the end of the text.
            if (nextSpace == -1)
            {
                nextSpace = text.length();
            }
            
            // find the first width of the word by fitting as much as possible
            // within the max width
            String word;
            int wordWidth;
            // A word too wide for the line loses characters from its end until it fits, keeping
            // at least one so that pos always advances. The cut-off rest becomes the next word,
            // because pos advances only by the part that was kept.
            while (true)
            {
                word = text.substring(pos, nextSpace);
                
                if ((wordWidth = measureTagged(font, word)) <= maxWidth || nextSpace == pos + 1)
                {
                    break;
                }
                
                nextSpace--;
            }
            
            // figure out the spacing before this word
            int spacing =
                (curWidth > 0)
                ?
                (GameState.charWidth(font, ' ') + 2 * fontSpacing)
                :
                (0);
            
            // wrap when needed
            if (curWidth + spacing + wordWidth > maxWidth)
            {
                // line break
                result.append('\n');
                // A new line starts at width zero, so no separating space is written before its
                // first word.
                curWidth = 0;
            }
            
            // add the word and spacing to the current row
            if (curWidth > 0)
            {
                // The separator is always a single space, whatever the whitespace was in the
                // source.
                result.append(' ');
                curWidth += spacing;
            }
            result.append(word);
            curWidth += wordWidth;
            
            pos += word.length();
        }
            
        return result.toString();
    }
    
    /**
     * wrapText(text, font, maxWidth) - auto-wraps text so that each line is no
     * wider than maxWidth.
     * 
     * @param text the text to wrap
     * @param font the font used to measure the text
     * @param maxWidth the maximum line width
     * @return a copy of the text with line breaks added where needed, and where
     * explicit line breaks were specified
     */
    public static final String wrapText(String text, int font, int maxWidth)
    {
        // The loop runs while pos <= length, so empty text still makes one pass and a trailing
        // '\n' produces a final empty line. For "a\nb", the first pass emits "a" and '\n' and sets
        // pos to 2; the second emits "b" and sets pos to 4, which ends the loop.
        final StringBuffer result = new StringBuffer(text.length());
        
        // process each line
        for (int pos = 0; pos <= text.length();)
        {
            // find the end of the line
            int lineEnd = text.indexOf('\n', pos);
            if (lineEnd == -1)
            {
                lineEnd = text.length();
            }
            
            // wrap the contents of the line
            result.append(
                wrapLine(
                    text.substring(pos, lineEnd),
                    font, maxWidth));
            pos = lineEnd + 1;
            
            // do NOT add any trailing linebreak unless it was present in the
            // text (ie. if pos crosses the boundary of the text)
            if (pos <= text.length())
            {
                // Puts back the explicit '\n' that ended this source line.
                result.append(text.charAt(pos - 1));
            }
        }
        
        return result.toString();
    }
    
    /**
     * Returns, for each line, the font in effect at its start. Tags carry over into later lines,
     * state starts at color 0, and null lines get 0 and leave the state unchanged. Each "<c" must
     * have a character after it.
     */
    public static final int[] parseColorTags(String[] lines)
    {
        selectColor(0);
        
        final int[] lineFonts = new int[lines.length];
        for (int i = 0; i < lines.length; i++)
        {
            if (lines[i] != null)
            {
                // apply the current color to this line
                lineFonts[i] = fontId;
                
                // find all color tags in this line
                int pos = lines[i].indexOf("<c");
                while (pos != -1)
                {
                    // change subsequent tags
                    selectColor(lines[i].charAt(pos + 2) - '0');
                    // The search resumes one character on, so only the last tag in a line decides
                    // the color for the following lines.
                    pos = lines[i].indexOf("<c", pos + 1);
                }
            }
        }
        
        return lineFonts;
    }

    /**
     * measureTagged(font, text) - measures a string with <cX> color tags
     * 
     * @param font the font used to measure the text
     * @param text the text with color tags to measure
     * @return the text's width in pixels, without color tags
     */
    private static int measureTagged(int font, String text)
    {
        // A tag is assumed to be exactly four characters, "<cX>", so the color index is a single
        // digit.
        final int tagLen = 4;
        
        int tagPos = text.indexOf("<c");
        int textStart = tagPos + tagLen;
        
        String plainText = text;
        // Removes every tag before measuring. For example, "a<c1>bc" is measured as "abc".
        while (tagPos != -1)
        {
            // remove the tag sequence
            plainText = new StringBuffer().
                append(plainText.substring(0, tagPos)).
                append((textStart < plainText.length()) ?
                    plainText.substring(textStart, plainText.length()) :
                    "").
                    toString();
            tagPos = plainText.indexOf("<c");
            textStart = tagPos + tagLen;
        }
        
        return GameState.stringWidth(font, plainText);
    }
    
    /**
     * selectColor(color) - changes the currently active font
     * 
     * @param color zero-based index of the desired color
     */
    private static final void selectColor(int color)
    {
        // seek to the specific color
        fontId = GameState.loadFont(67 + color);
    }
    
    /**
     * drawColored(...) - Draws a string and applies color according to
     * existing color-tags (for example, if tags of form <cX> exist, where
     * X is a zero-based color index). If both tags and alignment parameters
     * are provided, the alignment value is used to position the unformatted
     * string.
     * 
     * @param font the font used to measure the text
     * @param g Graphics used to draw this string
     * @param text the text to draw
     * @param x X-coordinate for the text
     * @param y Y-coordinate for the text
     * @param alignFlags the alignment flags for the string
     * @param startFont the font used until the first color tag
     */
    public static final void drawColored(
        int font,
        Graphics g,
        String text, int x, int y,
        int alignFlags, int startFont)
    {
        // start out in normal mode
        fontId = startFont;
        
        // adjust x/y according to the alignment
        int flags = alignFlags;
        // The width used for alignment leaves out the tags. startFont is used directly as a font
        // id, while tag digits go through selectColor.
        if ((flags & Graphics.RIGHT) != 0)
        {
            x -= measureTagged(font, text);
            // After x is shifted, each segment is drawn left-anchored from the running x.
            flags = (flags & ~Graphics.RIGHT) | Graphics.LEFT;
        }
        else if ((flags & Graphics.HCENTER) != 0)
        {
            // Centers on half the tag-free width; a width of 101 gives a shift of 50.
            x -= measureTagged(font, text) >> 1;
            flags = (flags & ~Graphics.HCENTER) | Graphics.LEFT;
        }
        
        // draw each part with a separate font
        final int tagLen = 4;
        int pos = 0;
        
        // find the first tag
        int tagPos = text.indexOf("<c", pos);
        int textStart = tagPos + tagLen;
        
        while (tagPos != -1)
        {
            // draw the preceeding text -- never draw a tag character
            final String beforeText = text.substring(pos, tagPos);
            // Each segment is drawn with the font set by the tag before it, or with startFont if
            // no tag came before.
            GameState.drawString(
                fontId,
                g, beforeText,
                x, y, flags);
            
            // advance the x coord by the the text's width
            x += GameState.stringWidth(font, beforeText) +
                GameState.getCharSpacing(font);
            
            // change subsequent tags
            selectColor(text.charAt(tagPos + 2) - '0');
            // Skips the four-character tag so that it is never drawn.
            pos = textStart;
            
            // find the next tag
            tagPos = text.indexOf("<c", pos);
            textStart = tagPos + tagLen;
        }
        
        // draw any trailing text
        final String trailing = text.substring(pos, text.length());
        GameState.drawString(
            fontId,
            g, trailing,
            x, y, flags);
    }
}
