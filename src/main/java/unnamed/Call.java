/*
 * Holds a call name fixed at construction and a replaceable argument array, which starts as a
 * shared empty array instead of null.
 */
package unnamed;

public final class Call {
   private static final Object[] EMPTY = new Object[0];
   private final String name;
   private Object[] args;

   public Call(String name) {
      this.name = name;
      this.args = EMPTY;
   }

   public final String getName() {
      return this.name;
   }

   public final Object[] getArgs() {
      return this.args;
   }

   public final void setArgs(Object[] args) {
      this.args = args;
   }
}
