/**
 * A mutable rectangle given by left, top, width and height. EMPTY, built by the private
 * constructor, has all four set to -1, and PlayerActor.collidesWith treats a negative width as
 * having no hit box.
 */
public final class Bounds
{
    public int left;
    public int top;
    public int width;
    public int height;
    public static Bounds EMPTY;
    
    private Bounds() {
        this.left = -1;
        this.top = -1;
        this.width = -1;
        this.height = -1;
    }
    
    public Bounds(final int left, final int top, final int width, final int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }
    
    static {
        Bounds.EMPTY = new Bounds();
    }
}
