package unnamed;

public final class ClanMembersScreen extends ListItem {

  private CustomCache members;

  public ClanMembersScreen() {
    super("clanmembers");
  }

  protected void onDetached(Element parent) {
	  // Content is built from the template bound to members, so members is null unless the
	  // property was set first.
	  addChild(org.kalmeo.kuix.core.f.a_9("/clanmembers_w.xml", members));
  }

  public boolean setProperty(String key, Object value) {
    if ("members".equals(key)) {
    	// The value must be a CustomCache, or the cast throws.
    	members = (CustomCache) value;
      return true;
    } else {
      return super.setProperty(key, value);
    }
  }

  public boolean acceptsProperty(String key) {
    if ("members".equals(key)) {
      return true;
    } else {
      return super.acceptsProperty(key);
    }
  }

}
