package unnamed;

public final class ClanMembersScreen extends ListItem {

  private CustomCache members;

  public ClanMembersScreen() {
    super("clanmembers");
  }

  protected void onAdded(Element parent) {
	  // Content is built from the template bound to members; members set later are bound in
	  // setAttribute.
	  addChild(org.kalmeo.kuix.core.f.a_9("/clanmembers_w.xml", members));
  }

  public boolean setAttribute(String key, Object value) {
    if ("members".equals(key)) {
    	// The value must be a CustomCache, or the cast throws.
    	members = (CustomCache) value;
    	// The view loader binds the members after the widget was added: the list built then gets them.
    	if (getFirstChild() != null) members.addListener(getFirstChild());
      return true;
    } else {
      return super.setAttribute(key, value);
    }
  }

  public boolean supportsAttribute(String key) {
    if ("members".equals(key)) {
      return true;
    } else {
      return super.supportsAttribute(key);
    }
  }

}
