/*
 * Binds one named attribute of an owner Element to data from the owner's context. The value is
 * either an expression whose @{key} or @{key|default} placeholders are filled from the context,
 * or, when there is no expression, the context value named by a single option. Nodes link into a
 * chain through previous and next via the TreeNode methods. validate pushes the value into the
 * owner and throws IllegalArgumentException carrying the attribute name when the owner rejects it.
 */
package unnamed;

public class BoundNode implements TreeNode {

   private String name;
   private String[] options;
   private String expression;
   private BoundNode next;
   protected BoundNode previous;
   private Element owner;

   BoundNode(Element owner, String name, String[] options, String expression) {
      this(owner, name, options, expression, (byte)0);
   }

   private BoundNode(Element owner, String name, String[] args, String expression, byte marker) {
      this.owner = owner;
      this.name = name;
      this.options = args;
      this.expression = expression;
   }

   public final TreeNode getParent() {
      return this.previous;
   }

   public final TreeNode getChild() {
      return this.next;
   }

   public final void setParent(TreeNode previous) {
      this.previous = (BoundNode)previous;
   }

   public final void setChild(TreeNode next) {
      this.next = (BoundNode)next;
   }

   /**
    * Always returns 0, so every node compares equal to any other.
    */
   public final int compareTo(TreeNode node, int value) {
      return 0;
   }

   protected final boolean hasOption(String option) {
      if(this.options != null) {
         for(int i = 0; i < this.options.length; ++i) {
            if(this.options[i].equals(option)) {
               return true;
            }
         }
      }

      return false;
   }

   protected final void validate() {
      // While the owner has no context, validate does nothing.
      if(Element.getContext(this.owner) != null) {
         if(this.expression != null) {
            if(!this.owner.setAttribute(this.name, org.kalmeo.kuix.core.f.b(this.resolveExpression(this.expression)))) {
               throw new IllegalArgumentException(this.name);
            }
         } else if(this.options != null && this.options.length == 1 && !this.owner.setAttribute(this.name, Element.getContext(this.owner).getValue(this.options[0]))) {
            throw new IllegalArgumentException(this.name);
         }

      }
   }

   /**
    * Replaces the first @{...} placeholder and recurses on the text after it. Example: "Hi
    * @{who|guest}!" with no "who" in the context gives "Hi guest!". A key that is missing and has
    * no default leaves nothing in its place. Text with no closing brace after "@{" is returned
    * unchanged.
    */
   private String resolveExpression(String value) {
      String valueEnd;
      int valueStart;
      int valueEndIndex;
      if((valueStart = value.indexOf("@{")) != -1 && (valueEndIndex = value.indexOf("}", valueStart)) != -1) {
         StringBuffer sb = new StringBuffer(value.substring(0, valueStart));
         valueEnd = value.substring(valueStart + 2, valueEndIndex);
         String replacement = null;
         int splitIndex;
         // The key ends at the first "|", and everything after it is the default.
         if((splitIndex = valueEnd.indexOf("|")) != -1) {
            if(Element.getContext(this.owner) != null) {
               replacement = Element.getContext(this.owner).getString(valueEnd.substring(0, splitIndex));
            }

            if(replacement == null) {
               replacement = valueEnd.substring(splitIndex + 1);
            }
         } else if(Element.getContext(this.owner) != null) {
            replacement = Element.getContext(this.owner).getString(valueEnd);
         }

         if(replacement != null) {
            sb.append(replacement);
         }

         sb.append(this.resolveExpression(value.substring(valueEndIndex + 1)));
         valueEnd = sb.toString();
      } else {
         valueEnd = value;
      }

      return valueEnd;
   }

   static String getName(BoundNode element) {
      return element.name;
   }

   /**
    * Example: {1, 2, 3} with "," gives "1,2,3"; an empty array gives "".
    */
   public static String join(int[] collection, String delimiter) {
      StringBuffer buffer = new StringBuffer();

      for(int i = 0; i < collection.length; ++i) {
         buffer.append(collection[i]);
         if(i < collection.length - 1) {
            buffer.append(delimiter);
         }
      }

      return buffer.toString();
   }

   public BoundNode() {
   }
}
