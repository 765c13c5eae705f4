/**
 * Keeps up to 49 live entries in slots, one row of twelve ints each, and mirrors their tiles into
 * a caller-supplied byte arena where a cell holds the slot number. spawn fills the first free row.
 * update runs once per frame: it counts down each entry's remaining frames and, for state 2, moves
 * the entry in fine coordinates and rewrites its tile cell.
 */
public final class ProjectileTable
{
   public int[][] slots = new int[50][12];

   //索引 0状态 1格子X 2格子Y 3类型 4伤害 5外观 6速度 7精细X 8精细Y 9速度X 10速度Y 11剩余帧数
   //状态 0空闲
   //     1对象
   //     2投射
   //
   public int slotCount;

   public ProjectileTable()
   {
      slotCount = 50;
   }

   public final int spawn(int originX, int originY, int type, int damage, int look, int speed, int velocityX, int velocityY, int lifeFrames)
   {
      // Slot 0 is never used, so 0 can mean "no slot": it is spawn's failure value and the value
      // of an empty arena cell.
      for (int slot = 1; slot < slotCount; slot++)
      {
         if (slots[slot][0] <= 0)
         {
            slots[slot][0] = 1;
            //速度为0时状态设为2
            if (velocityX == 0 && velocityY == 0)
               slots[slot][0] = 2;
            slots[slot][1] = originX;
            slots[slot][2] = originY;
            slots[slot][3] = type;
            slots[slot][4] = damage;
            slots[slot][5] = look;
            slots[slot][6] = speed;
            // Fine coordinates are tile coordinates shifted up by MapScene.tileShift, plus half a
            // tile, so the entry starts at the tile centre.
            slots[slot][7] = (originX << MapScene.tileShift) + MapScene.halfTileSize;
            slots[slot][8] = (originY << MapScene.tileShift) + MapScene.halfTileSize;
            slots[slot][9] = velocityX;
            slots[slot][10] = velocityY;
            slots[slot][11] = lifeFrames;
            return slot;
         }

      }
      return 0;
   }
   
   

   public final void update(byte[][] arena)
   {
      //更新
      for (int slot = 1; slot < slotCount; slot++)
      {
         switch (slots[slot][0])
         {

            //对象
            case 1:
               slots[slot][11]--;
               // Example: lifeFrames 3 lasts three updates and is freed on the third.
               if (slots[slot][11] < 1)
               {
                     arena[slots[slot][2]][slots[slot][1]] = 0;
                  slots[slot][0] = 0;
               }
               break;

            //投射
            case 2:
               // The old cell is cleared before the countdown, so an entry that expires here
               // leaves no mark. A live entry's new tile is its fine position shifted back down.
               arena[slots[slot][2]][slots[slot][1]] = 0;
               slots[slot][11]--;
               if (slots[slot][11] < 1)
               {
                  slots[slot][0] = 0;
               }
               else
               {    
      
                  slots[slot][7] = slots[slot][7]+slots[slot][9];
                  slots[slot][8] = slots[slot][8]+slots[slot][10];
                  slots[slot][1] = slots[slot][7] >> MapScene.tileShift;
                  slots[slot][2] = slots[slot][8] >> MapScene.tileShift;
                  arena[slots[slot][2]][slots[slot][1]] = (byte) slot;
               }
               break;

         }
      }
   }
   /**
    * Frees the slot at once without clearing its arena cell.
    */
   public final void clearSlot(int slot)
   {
      slots[slot][0] = 0;
   }
   


}
