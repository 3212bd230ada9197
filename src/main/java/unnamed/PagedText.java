/*
 * Splits text into lines that fit a width using MathUtil.wrapText, works out how many lines fit a
 * viewport height, and serves those lines one page at a time. Pages are numbered from 1 and hold
 * linesPerPage lines each; the last page may be shorter.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class PagedText 
{
    /**
     * Holds the wrapped lines of the whole text, in order.
     */
    private String[] lines;
    private int linesPerPage;
    /**
     * Zero only when not even one line fits the viewport; otherwise at least one page.
     */
    public int pages;

    // constructor
	public PagedText(String text, int maxWidth, int viewportHeight, int lineSpacing, Font font)
    {
        // A null font falls back to Display.defaultFont so getHeight below has a font to use.
        if (font == null)
        {
            font = Display.defaultFont;
        }
        lines = MathUtil.wrapText(text, maxWidth, font);
        // One spacing is added to the height because the last line needs no gap below it; height
        // 100, spacing 2 and font height 14 give 102 / 16 = 6 lines.
        linesPerPage = (viewportHeight + lineSpacing) / (font.getHeight() + lineSpacing);
        // When the viewport is shorter than one line, pages is 0, so every getPage call throws.
        if (linesPerPage <= 0)
        {
            pages = 0;
            lines = new String[0];
            return;
        }
        // 13 lines at 6 per page give 12 / 6 + 1 = 3 pages; empty text gives -1 / 6 + 1 = 1, so it
        // still has one empty page.
        pages = Math.max(1, (lines.length - 1) / linesPerPage + 1);
    }

    // public methods
    public final String[] getPage(int pageNum) throws IllegalArgumentException
    {
        if (pageNum < 1 || pageNum > pages)
        {
            throw new IllegalArgumentException();
        }
        int startIndex = (pageNum - 1) * linesPerPage;
        // The last page is trimmed; with 13 lines, page 3 starts at 12 and holds min(13, 18) - 12
        // = 1 line.
        String[] pageLines = new String[Math.min(lines.length, pageNum * linesPerPage) - startIndex];
        int i = 0;
        for (int count = pageLines.length; i < count; ++i)
        {
            pageLines[i] = lines[i + startIndex];
        }
        return pageLines;
    }

    public final boolean equals(Object obj)
    {
        if (obj instanceof PagedText)
        {
            PagedText other = (PagedText)obj;
            // Two instances are equal when they paginate to the same lines, whatever font or width
            // produced them.
            if (linesPerPage == other.linesPerPage && pages == other.pages && lines.length == other.lines.length)
            {
                int i = 0;
                for (int count = lines.length; i < count; ++i)
                {
                    if (!lines[i].equals(other.lines[i]))
                    {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }
}
