/**
 * Steps a strip animation through horizontal frame offsets and tells an owning sprite when a run
 * ends. Each advance call counts one tick, and every delay ticks the offset moves. With a frames
 * table, the offset is the current entry times frameWidth. Without one, it grows by frameWidth
 * until it equals frameWidth times frameCount, then returns to resetValue. At the end of a run,
 * owner.trigger is called if an owner is set. A delay of zero or less never moves. getHeight2
 * reports the height of the image numbered tileId.
 */
public final class Animation
{
	public final void clear()
	{
		bounds = null;
		owner = null;
	}
	
	public final int getHeight2()
	{
	    return MenuScreen.loadImage(tileId).getHeight();
	}
	
	private int length;
    
	private int tick = 0;
    private int cycle = 0;
    
    
	public int frameWidth;
    public int currentOffset;
    public int tileId;
    
    public int[] frames;
    public int delay;

    public boolean flipped = false;
    
    public int resetValue;
    public final void advance()
    {
      if(delay > 0)
      {
        tick++;
        if(tick == delay)
        {
          cycle++;
          
          if( frames != null && frames.length != 0)
          {
              // the last slot or a -1 entry ends the sequence
              if ( cycle % frames.length != frames.length - 1 && frames[ cycle % frames.length ] != -1 ) {
                  currentOffset = frames[ cycle % frames.length ] * frameWidth;
              }
              else if ( owner != null ) {
                  owner.trigger();
              }
              else {
                  currentOffset = frames[ cycle % frames.length - 1 ] * frameWidth;
              }
          }
          else {
              currentOffset += frameWidth;
              if ( currentOffset == length ) {
                  currentOffset = resetValue;
                  if ( owner != null ) {
                      owner.trigger();
                  }
              }
          }
            
          
          tick = 0;
        }
      }
    }
    
    public Bounds bounds;
    public Sprite owner;
    

    public Animation(final int tileId, final int delay, final int frameWidth, final int frameCount, final int resetValue, final boolean flipped, final Bounds bounds) {
        this.tileId = tileId;
        this.delay = delay;
        this.frameWidth = frameWidth;
        this.length = frameWidth * frameCount;
        this.resetValue = resetValue;
        this.bounds = bounds;
    }
}
