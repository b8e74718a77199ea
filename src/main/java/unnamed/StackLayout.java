/*
 * Layout that stacks every visible child in the same padded area. Children with ViewLocation info
 * are sized and aligned by it, and other children take their preferred size at the top-left
 * corner. measure and layout share computeLayout. In measure mode it only finds the largest child
 * width and height and writes them into size. In layout mode it sets each child's bounds.
 */
package unnamed;

public final class StackLayout implements ItemEventListener
{
	/**
	 * Shared instance with no state. The constructor is private.
	 */
	public static final StackLayout INSTANCE = new StackLayout();
	
	
	private StackLayout()
	{
	}
	
	@Override
	public final void measure(final Element element, final int width, final LayoutBox size)
	{
		// Measure pass: the result is written into size.
		computeLayout(element, false, width, size);
	}
	
	@Override
	public final void layout(final Element element)
	{
		// The layout pass uses the element's current width, places the children and returns no
		// size.
		computeLayout(element, true, element.getWidth(), null);
	}
	
	private static void computeLayout(final Element element, final boolean place, final int availableWidth, final LayoutBox size)
	{
	    final Bounds padding = element.getInsets();
	    final LayoutBox min = element.getMinimumSize();
	    // Padding left and right reduce the width, and top and bottom reduce the height. Left and
	    // top offset children below.
	    final int width = availableWidth - padding.left - padding.right;
	    // Height always comes from the element's current height, even in measure mode, where
	    // availableWidth may differ from that width.
	    final int height = element.getHeight() - padding.top - padding.bottom;

	    int resultWidth = 0;
	    int resultHeight = 0;
	    for (Element child = element.getFirstChild(); child != null; child = child.nextSibling)
	    {
	      // Invisible children take no space, and their bounds are left untouched.
	      if (child.isVisible())
	      {
	        int x = 0;
	        int y = 0;
	        int childWidth;
	        int childHeight;
	        LayoutBox box = null;
	        
	        final ItemInfo info = child.getItemInfo();
	        if ((info instanceof ViewLocation))
	        {
	          final ViewLocation spatialInfo = (ViewLocation)info;
	          
	          // x and y give the offset, and width and height hold the fixed-point size specs.
	          final Alignment alignment = spatialInfo.alignment;
	          x = spatialInfo.x;
	          y = spatialInfo.y;
	          // sizes above one (fixed point) are absolute, negative means preferred size, otherwise a ratio of the available space
	          if (spatialInfo.width > MathUtil.ONE) {
	            childWidth = MathUtil.fromFixed(spatialInfo.width);
	          }
	          else if (spatialInfo.width < 0)
	          {
	            box = child.getPreferredSize(width);
	            childWidth = box.width;
	          }
	          else {
	            // Ratio example: a width of 200 and a spatialInfo.width of half ONE give 100.
	            childWidth = 
	            
	              MathUtil.fromFixed(
	              MathUtil.mul(MathUtil.toFixed(width), spatialInfo.width));
	          }
	          if (spatialInfo.height > MathUtil.ONE) {
	            childHeight = MathUtil.fromFixed(spatialInfo.height);
	          }
	          else if (spatialInfo.height < 0)
	          {
	            // Reuses the preferred size from the width step if it was measured. Otherwise it
	            // measures at the resolved childWidth.
	            if (box == null) {
	              box = child.getPreferredSize(childWidth);
	            }
	            childHeight = box.height;
	          }
	          else {
	            childHeight = 
	            
	              MathUtil.fromFixed(
	              MathUtil.mul(MathUtil.toFixed(height), spatialInfo.height));
	          }
	          if (alignment != null)
	          {
	            if (alignment.isRight()) {
	              // Example: a width of 200, a child width of 50 and an x offset of 10 give 160.
	              // Horizontal centering would give 10 + 75 = 85.
	              x += width - childWidth;
	            } else if (alignment.isCenterHorizontal()) {
	              x += (width - childWidth) / 2;
	            }
	            if (alignment.isBottom()) {
	              y += height - childHeight;
	            } else if (alignment.isCenterVertical()) {
	              y += (height - childHeight) / 2;
	            }
	          }
	        }
	        else
	        {
	          final LayoutBox measure = child.getPreferredSize(width);
	          childWidth = measure.width;
	          childHeight = measure.height;
	        }
	        if (place) {
	          child.setBounds(padding.left + x, padding.top + y, childWidth, childHeight);
	        }
	        // Offsets do not count toward the result, so a child at x 30 with width 100
	        // contributes only 100.
	        resultWidth = Math.max(resultWidth, childWidth);
	        resultHeight = Math.max(resultHeight, childHeight);
	      }
	    }
	    if (!place)
	    {
	      // Each side is the larger of the minimum size and the largest child, with padding added
	      // on both ends.
	      size.width = (padding.left + Math.max(min.width, resultWidth) + padding.right);
	      size.height = (padding.top + Math.max(min.height, resultHeight) + padding.bottom);
	    }
	}
}
