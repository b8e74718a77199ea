package unnamed;

/**
 * Keeps event handlers in a list and hands each event to them in turn. Removed handlers can stay
 * in the list as marked (ghost) nodes until it is safe to unlink them.
 */
public final class FrameHandler {

   private final NodeList frames;
   // doubly-linked-list of the frames which when event happens are called in order from last to first
   private int depth;
   /**
    * Counts nodes marked but not yet unlinked. depth counts nested dispatch calls; both change
    * only under lock.
    */
   private int pendingRemovals;
   private final Object lock;

   public FrameHandler() {
      this.frames = new NodeList();
      this.depth = 0;
      this.pendingRemovals = 0;
      this.lock = new Object();
   }

   /**
    * @param handler The event handler to find
    * @return The node of the handler in the frames, or null
    */
   private LinkNode findFrame(EventHandler handler) {
      synchronized (this.lock) {
         for (LinkNode node = (LinkNode) this.frames.getHead(); node != null; node = LinkNode.previousOf(node)) {
            // Marked nodes are skipped, so a handler removed during a dispatch can be pushed again
            // as a new node.
            if (LinkNode.itemOf(node) == handler && !LinkNode.isRemoved(node)) {
               return node;
            }
         }
         return null;
      }
   }

   /**
    * @return the active (not-ghost) frame from the frames
    */
   public final EventHandler getActiveFrame() {
      synchronized (this.lock) {
         if (!frames.isEmpty()) {
            for (LinkNode node = (LinkNode) this.frames.getTail(); node != null; node = LinkNode.nextOf(node)) {
               if (!LinkNode.isRemoved(node)) {
                  return LinkNode.itemOf(node);
               }
            }
         }
         return null;
      }
   }

   /**
    * @param handler The event handler to push on top
    * @return true if the handler was not in the frames and was added on it, false otherwise
    */
   public final boolean push(EventHandler handler) {
      synchronized (this.lock) {
         // A handler already present is not added twice and gets no second onFinish.
         if (this.findFrame(handler) == null) {
            LinkNode node = new LinkNode(this, handler);
            this.frames.append(node);
            handler.onFinish();
            return true;
         }
         return false;
      }
   }

   /**
    * Removes a handler from the frames if it was on it
    *
    * @param handler The event handler of interest
    * @return true if the handler was on the frames and was removed, false otherwise
    */
   public final boolean remove(EventHandler handler) {
      synchronized (this.lock) {
         LinkNode node;
         if ((node = this.findFrame(handler)) != null) {
            this.detachFrame(node);
            return true;
         }
         return false;
      }
   }

   /**
    * Removes all frames, respectively clears the stack
    */
   public final void clear() {
      synchronized (this.lock) {
         LinkNode next;
         for (LinkNode node = (LinkNode) this.frames.getTail(); node != null; node = next) {
            // The next node is read first because detachFrame may unlink this one.
            next = LinkNode.nextOf(node);
            this.detachFrame(node);
         }
      }
   }

   // while a dispatch is running, nodes are only marked and removed once it finishes
   private void detachFrame(LinkNode node) {
      if (this.depth == 0) {
         this.frames.remove(node);
      } else {
         LinkNode.markRemoved(node, true);
         ++this.pendingRemovals;
      }
      // onPause runs right away, even when unlinking is deferred.
      LinkNode.itemOf(node).onPause();
   }

   /**
    * Dispatch an event with arbitrary arguments to the current frames
    *
    * @param event  The event of interest
    * @param eventArgs The arguments of the event of interest
    * @return true if event was fully handled that's to say when the handling bubbling was stopped at any point
    */
   public final boolean dispatch(Object event, Object[] eventArgs) {
      boolean fullyHandled = false;
      synchronized (this.lock) {
         ++this.depth;
         for (LinkNode node = (LinkNode) this.frames.getTail(); node != null; node = LinkNode.nextOf(node)) {
            // A false result from handleEvent stops propagation and counts as fully handled; true
            // passes the event to the next frame.
            if (!LinkNode.isRemoved(node) && !LinkNode.itemOf(node).handleEvent(event, eventArgs)) {
               fullyHandled = true;
               break;
            }
         }
         --this.depth;
         // The sweep runs only when the outermost dispatch returns, so the links an outer loop is
         // walking stay intact.
         if (this.depth == 0 && this.pendingRemovals != 0) {
            LinkNode node = (LinkNode) this.frames.getHead();
            while (node != null) {
               if (LinkNode.isRemoved(node)) {
                  LinkNode next = LinkNode.previousOf(node);
                  this.frames.remove(node);
                  node = next;
               } else {
                  node = LinkNode.previousOf(node);
               }
            }
            this.pendingRemovals = 0;
         }
         return fullyHandled;
      }
   }

   public final String toString() {
      StringBuffer builder = new StringBuffer("framesHandler :");
      for (LinkNode node = (LinkNode) this.frames.getTail(); node != null; node = LinkNode.nextOf(node)) {
         String name = LinkNode.itemOf(node).getClass().getName();
         // 46 is '.'; a name with no dot gives -1 + 1 = 0, so the whole name is kept.
         builder.append("\n > ").append(name.substring(name.lastIndexOf(46) + 1));
      }
      return builder.toString();
   }

}
