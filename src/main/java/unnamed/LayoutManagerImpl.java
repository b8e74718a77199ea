/*
 * Lays out a container's visible children in north, east, west, south and center regions, or only
 * computes the size that layout would need. measure and layout both go through layoutChildren:
 * measure passes a width limit and a destination box and positions nothing, while layout uses the
 * container's own width and calls setBounds on each placed child. The single instance keeps no
 * state between calls.
 */
package unnamed;

public final class LayoutManagerImpl implements ItemEventListener {
   public static final LayoutManagerImpl INSTANCE = new LayoutManagerImpl();

   private LayoutManagerImpl() { }

   /**
    * The preferred size is written into preferredSizeDest, and widthLimit stands in for the
    * container width when the inner width is worked out.
    */
   public final void measure(Element item, int widthLimit, LayoutBox preferredSizeDest) {
      layoutChildren(item, false, widthLimit, preferredSizeDest);
   }

   /**
    * A null destination is acceptable here because sizeDest is only written when apply is false.
    */
   public final void layout(Element item) {
      layoutChildren(item, true, item.getWidth(), null);
   }

   // places children in north, east, west, south and center regions; without apply only the size is computed
   private static void layoutChildren(Element container, boolean apply, int availableWidth, LayoutBox sizeDest) {
      Bounds padding = container.getInsets();
      LayoutBox minSize = container.getMinimumSize();
      Point gap = container.getSpacing();
      int innerWidth = availableWidth - padding.left - padding.right;
      int innerHeight = container.getHeight() - padding.top - padding.bottom;
      int northHeight = 0;
      int westWidth = 0;
      int eastWidth = 0;
      int southHeight = 0;
      int centerHeight = 0;
      int maxWidth = 0;
      Element north = null;
      Element west = null;
      Element east = null;
      Element south = null;
      Element center = null;

      // Invisible children are skipped. A later child with the same region replaces an earlier
      // one. GameMode2 value 1 is north, 2 east, 3 west, 4 south, and any other value is center. A
      // child without GameMode2 info only takes center while center is still empty, and a later
      // GameMode2 center child can still replace it.
      for (Element child = container.getFirstChild(); child != null; child = child.nextSibling) {
         if (child.isVisible()) {
            ItemInfo info;
            if ((info = child.getItemInfo()) instanceof GameMode2) {
               switch (((GameMode2) info).value) {
                  case 1:
                     north = child;
                     break;
                  case 2:
                     east = child;
                     break;
                  case 3:
                     west = child;
                     break;
                  case 4:
                     south = child;
                     break;
                  default:
                     center = child;
               }
            } else if (center == null) {
               center = child;
            }
         }
      }

      // A gap is counted only when a neighbouring region is present. For example, with west,
      // center and east all present, westGap is gap.x and the east side adds another gap.x, so
      // horizontalGaps is 2*gap.x.
      int northGap = north != null && (west != null || center != null || east != null || south != null) ? gap.y : 0;
      int southGap = south != null && (west != null || center != null || east != null) ? gap.y : 0;
      int westGap = west != null && (center != null || east != null) ? gap.x : 0;
      int horizontalGaps = westGap + (east != null && (center != null || west != null) ? gap.x : 0);
      int verticalGaps = northGap + southGap;
      LayoutBox size;
      if (north != null) {
         size = north.getPreferredSize(innerWidth);
         maxWidth = size.width;
         northHeight = size.height;
      }

      // Width is handed out in order: west gets the inner width minus the gaps, east gets what
      // west left, and center gets what both left. North and south always see the full inner
      // width. The middle row's height is the largest of the west, east and center heights.
      if (west != null) {
         size = west.getPreferredSize(innerWidth - horizontalGaps);
         westWidth = size.width;
         centerHeight = size.height;
      }

      if (east != null) {
         size = east.getPreferredSize(innerWidth - westWidth - horizontalGaps);
         eastWidth = size.width;
         centerHeight = Math.max(centerHeight, size.height);
      }

      if (south != null) {
         size = south.getPreferredSize(innerWidth);
         maxWidth = Math.max(maxWidth, size.width);
         southHeight = size.height;
      }

      if (center != null) {
         size = center.getPreferredSize(innerWidth - westWidth - eastWidth - horizontalGaps);
         maxWidth = Math.max(maxWidth, size.width);
         centerHeight = Math.max(centerHeight, size.height);
      }

      if (!apply) {
         // Worked example with west 20, center 50, east 30, north 80, gap.x 2 and no padding:
         // maxWidth is 80, so the width is 20+80+30+4=134 unless the minimum width is larger.
         sizeDest.width = padding.left + Math.max(minSize.width, westWidth + maxWidth + eastWidth + horizontalGaps) + padding.right;
         sizeDest.height = padding.top + Math.max(minSize.height, northHeight + centerHeight + southHeight + verticalGaps) + padding.bottom;
      } else {
         // Center, west and east share whatever height is left after north, south and the vertical
         // gaps, and center takes whatever width is left between west and east.
         int middleWidth = innerWidth - westWidth - eastWidth - horizontalGaps;
         int middleHeight = innerHeight - northHeight - southHeight - verticalGaps;
         if (center != null) {
            center.setBounds(padding.left + westWidth + westGap, padding.top + northHeight + northGap, middleWidth, middleHeight);
         }

         if (north != null) {
            // North and south span the whole inner width, above and below the side columns.
            north.setBounds(padding.left, padding.top, innerWidth, northHeight);
         }

         if (west != null) {
            west.setBounds(padding.left, padding.top + northHeight + northGap, westWidth, middleHeight);
         }

         if (east != null) {
            east.setBounds(padding.left + innerWidth - eastWidth, padding.top + northHeight + northGap, eastWidth, middleHeight);
         }

         if (south != null) {
            // South is anchored to the bottom of the inner area, so it does not depend on how tall
            // the middle row is.
            south.setBounds(padding.left, padding.top + innerHeight - southHeight, innerWidth, southHeight);
         }
      }

   }
}
