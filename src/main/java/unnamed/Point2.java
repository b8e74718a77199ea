/*
 * Mutable 2D integer vector whose products, quotients, lengths and dot products go through
 * MathUtil's fixed-point operations. Most methods change this instance in place. write and read
 * store and load x then y in a byte array and return the offset after both.
 */
package unnamed;

public final class Point2 {

   public int x;
   public int y;
   public static final Point2 ZERO = new Point2();

   public Point2() {
      this.x = 0;
      this.y = 0;
   }

   public Point2(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public Point2(Point2 other) {
      this.set(other);
   }

   public final void set(Point2 other) {
      this.x = other.x;
      this.y = other.y;
   }

   public final void set(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public final void add(Point2 other) {
      this.x += other.x;
      this.y += other.y;
   }

   public final void subtract(Point2 other) {
      this.x -= other.x;
      this.y -= other.y;
   }

   /**
    * Multiplies by factor through mul, so factor is in MathUtil's fixed-point units.
    */
   public final void scaleDown(int factor) {
      this.x = MathUtil.mul(this.x, factor);
      this.y = MathUtil.mul(this.y, factor);
   }

   /**
    * Divides each coordinate by factor through div, the inverse of scaleDown.
    */
   public final void scaleUp(int factor) {
      this.x = MathUtil.div(this.x, factor);
      this.y = MathUtil.div(this.y, factor);
   }

   public final void setToDifference(Point2 a, Point2 b) {
      this.x = a.x - b.x;
      this.y = a.y - b.y;
   }

   public final void setToScaled(Point2 vector, int factor) {
      this.x = MathUtil.mul(vector.x, factor);
      this.y = MathUtil.mul(vector.y, factor);
   }

   /**
    * Returns x*x + y*y through mul, the squared length; length() takes its square root.
    */
   public final int lengthSquared() {
      return MathUtil.mul(this.x, this.x) + MathUtil.mul(this.y, this.y);
   }

   public final int length() {
      Point2 t = this;
      return MathUtil.sqrt(t.lengthSquared());
   }

   public final int dot(Point2 other) {
      return MathUtil.mul(this.x, other.x) + MathUtil.mul(this.y, other.y);
   }

   /**
    * Sets this to (newX - x, newY - y), e.g. (3, 5) with 10, 10 becomes (7, 5).
    */
   public final void reflect(int newX, int newY) {
      this.x = newX - this.x;
      this.y = newY - this.y;
   }

   public final int write(byte[] data, int offset) {
      ByteUtil.writeInt(data, offset, this.x);
      // Each coordinate takes ByteUtil.intSize bytes, so the returned offset lets calls be
      // chained.
      offset += ByteUtil.intSize;
      ByteUtil.writeInt(data, offset, this.y);
      offset += ByteUtil.intSize;
      return offset;
   }

   public final int read(byte[] data, int offset) {
      this.x = ByteUtil.readIntLE(data, offset);
      offset += ByteUtil.intSize;
      this.y = ByteUtil.readIntLE(data, offset);
      offset += ByteUtil.intSize;
      return offset;
   }

   /**
    * Copies right and scales it by dot(left, right). The result is the projection of left onto
    * right only when right has fixed-point length one.
    */
   public static Point2 project(Point2 left, Point2 right) {
      Point2 result;
      (result = new Point2(right)).scaleDown(left.dot(right));
      return result;
   }

   public final String toString() {
      return (new StringBuffer()).append("[").append(this.x).append(", ").append(this.y).append("]").toString();
   }
}
