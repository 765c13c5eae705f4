/**
 * Fixed pool of 50 slots. Slot 0 is never used, so 0 can mean "no slot".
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

   /**
    * Returns the slot used, or 0 when all slots are busy. With zero velocity the slot becomes
    * state 2, the moving kind that clears and rewrites its arena cell each frame.
    */
   public final int spawn(int originX, int originY, int index, int stats, int look, int speed, int sx, int sy, int range)
   {
      for (int z = 1; z < slotCount; z++)
      {
         if (slots[z][0] <= 0)
         {
            slots[z][0] = 1;
            //速度为0时状态设为2
            if (sx == 0 && sy == 0)
               slots[z][0] = 2;
            slots[z][1] = originX;
            slots[z][2] = originY;
            slots[z][3] = index;
            slots[z][4] = stats;
            slots[z][5] = look;
            slots[z][6] = speed;
            // Fixed-point coordinates start at the center of the origin tile.
            slots[z][7] = (originX << MapScene.tileShift) + MapScene.halfTileSize;
            slots[z][8] = (originY << MapScene.tileShift) + MapScene.halfTileSize;
            slots[z][9] = sx;
            slots[z][10] = sy;
            slots[z][11] = range;
            return z;
         }

      }
      return 0;
   }
   
   

   public final void update(byte[][] arena)
   {
      //更新
      for (int q = 1; q < slotCount; q++)
      {
         switch (slots[q][0])
         {

            //对象
            case 1:
               slots[q][11]--;
               if (slots[q][11] < 1)
               {
                     // When a state 1 slot expires, its arena cell is cleared; the slot never
                     // writes that cell itself.
                     arena[slots[q][2]][slots[q][1]] = 0;
                  slots[q][0] = 0;
               }
               break;

            //投射
            case 2:
               // Clears the old cell first, so the moved projectile leaves no mark behind.
               arena[slots[q][2]][slots[q][1]] = 0;
               slots[q][11]--;
               if (slots[q][11] < 1)
               {
                  slots[q][0] = 0;
               }
               else
               {    
      
                  slots[q][7] = slots[q][7]+slots[q][9];
                  slots[q][8] = slots[q][8]+slots[q][10];
                  slots[q][1] = slots[q][7] >> MapScene.tileShift;
                  slots[q][2] = slots[q][8] >> MapScene.tileShift;
                  // The arena stores the slot number as a byte; all 50 slot numbers fit.
                  arena[slots[q][2]][slots[q][1]] = (byte) q;
               }
               break;

         }
      }
   }
   public final void clearSlot(int slot)
   {
      slots[slot][0] = 0;
   }
   


}
