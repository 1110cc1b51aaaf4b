// Stand-in for harmony.java.awt.Color of the Android port of iText (served by no registry): on the
// JVM iText 2.1.7 takes java.awt.Color, so this extends it; its constants (BLACK, RED...) are
// inherited.
package harmony.java.awt;

public class Color extends java.awt.Color
{
    public Color(int r, int g, int b)
    {
        super(r, g, b);
    }
}
