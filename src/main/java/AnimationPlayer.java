/**
 * Steps frame animations stored in a MapData sheet, where each mapObjects entry has one grid row
 * per frame, with the frame's tick length in column 1, and names its follow-on animation in
 * counts[0]. advanceFrame loops forever and jumps to the follow-on animation after the last frame.
 * playOnce followed by updatePlayback runs the frames once and then clears playing. posX and posY
 * only hold where the caller draws.
 */
public final class AnimationPlayer
{
   public MapData sheet;
   public int animId;
   public int frameIndex;
   public int frameTick;
   public int posX;
   public int posY;
   public boolean playing = false;

   public AnimationPlayer(MapData data)
   {
      this.sheet = data;
      animId = 0;
      frameIndex = 0;
      frameTick = 0;
      posX = 0;
      posY = 0;
      playing = false;
   }

   public final void setAnimation(int id)
   {
      this.animId = id;
      this.frameIndex = 0;
      this.frameTick = 0;
   }
   public final void setPosition(int x, int y)
   {
      this.posX = x;
      this.posY = y;
   }
   public final void advanceFrame()
   {
      ++this.frameTick;
      // The test is >, so a frame of length 2 shows for three calls: frameTick goes 1, 2, 3, and 3
      // > 2 advances.
      if(this.frameTick > this.sheet.mapObjects[this.animId].grid[this.frameIndex][1])
      {
         ++this.frameIndex;
         this.frameTick = 0;
         if(this.frameIndex >= this.sheet.mapObjects[this.animId].grid.length)
         {
            this.frameIndex = 0;
            this.animId = this.sheet.mapObjects[this.animId].counts[0];
         }

      }
   }

   public final void playOnce(int id)
   {
      this.animId = id;
      this.frameIndex = 0;
      this.frameTick = 0;
      this.playing = true;
   }

   public final void updatePlayback()
   {
      if(!this.playing)
      {
         return;
      }
      ++frameTick;

         // The test here is >=, so a frame of length 2 shows for two calls, one fewer than in
         // advanceFrame.
         if(frameTick >= sheet.mapObjects[animId].grid[frameIndex][1])
         {
            frameIndex++;
           frameTick = 0;
           if(frameIndex >= sheet.mapObjects[animId].grid.length)
           {
              playing = false;
              frameIndex = 0;
           }
               
            
         }
         
      
   }

  

   

}
