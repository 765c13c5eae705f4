/**
 * Holds a five-entry flags array and a three-by-three grid, both created zero-filled.
 */
public final class ByteTable
{
   public byte[] flags;//第几个位置 = 值
   public byte[][] grid;

   public ByteTable()
   {
      flags = new byte[]
      {
         0, 0, 0, 0, 0
      };

      this.grid  =new byte[][]
      {
         { 0, 0, 0 },
         { 0, 0, 0 },
         { 0, 0, 0 }
      };

   }

}
