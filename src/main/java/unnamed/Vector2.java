/*
 * Mutable pair of integer x and y coordinates, zero unless set.
 */
package unnamed;

public final class Vector2 {
   public int x;
   public int y;

   public Vector2() {
   }

   public Vector2(int x, int y) {
      this.x = x;
      this.y = y;
   }
}
