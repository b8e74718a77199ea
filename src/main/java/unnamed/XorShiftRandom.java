package unnamed;

public final class XorShiftRandom {

   private long stateX = 123456789L;
   private long stateY = 362436069L;
   private long stateZ = 521288629L;
   private long stateW = 88675123L;
   private long stateV = 886756453L;

   public XorShiftRandom() {
   }

   /**
    * A seed replaces only the first state word; the other four keep their fixed start values, so
    * equal seeds repeat sequences.
    */
   public XorShiftRandom(long seed) {
      this.stateX = seed;
   }

   /**
    * Never negative, so callers index arrays with its remainders: Math.abs leaves
    * Integer.MIN_VALUE negative, and the mask makes that one value 0.
    */
   public final int nextInt() {
      XorShiftRandom t = this;
      long tempX = t.stateX ^ t.stateX >> 7;
      t.stateX = t.stateY;
      t.stateY = t.stateZ;
      t.stateZ = t.stateW;
      t.stateW = t.stateV;
      t.stateV = t.stateV ^ t.stateV << 6 ^ (tempX ^ tempX << 13);
      return Math.abs((int)((t.stateY + t.stateY + 1L) * t.stateV)) & Integer.MAX_VALUE;
   }
}
