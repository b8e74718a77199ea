package unnamed;

/**
 * Singly linked list of LayoutBox items chained through their next field. Appending is
 * constant-time through tail.
 */
final class Link
{
  public Link next;

  public LayoutBox head;

  private LayoutBox tail;

  public int width;

  public int height;

  private Link(FlowLayout listWidget, byte pUnused)
  {
  }

  Link(FlowLayout listWidget)
  {
    this(listWidget, (byte) 0);
  }

  public final void append(LayoutBox pItem)
  {
    // A box is reused from one layout to the next, so a link left from an earlier row is cut.
    pItem.next = null;

    if (head == null)
    {
      tail = pItem;
      head = pItem;

      return;
    }

    // tail is non-null whenever head is set.
    tail.next = pItem;
    tail = pItem;
  }
}
