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

  public int count;

  public int index;

  private Link(ListWidget listWidget, byte pUnused)
  {
  }

  Link(ListWidget listWidget)
  {
    this(listWidget, (byte) 0);
  }

  public final void append(LayoutBox pItem)
  {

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
