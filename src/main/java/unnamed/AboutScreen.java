/*
 * About screen. The "back" event passes this screen to remove on org.kalmeo.kuix.core.f.a(), and
 * handleEvent always returns false. onFinish loads "/about_s.xml" with game info, centres it and
 * asks for a garbage collection. A static block reads free memory once from a device system
 * property, and getFreeMemory returns -1 when the property is absent or not a number.
 */
package unnamed;

public final class AboutScreen extends AbstractScreen {
    private static long freeMemory = -1L;

    public final boolean handleEvent(Object eventName, Object[] args) {
        if ("back".equals(eventName)) {
            org.kalmeo.kuix.core.f.a().remove(this);
        }

        return false;
    }

    public final void onFinish() {
        this.content = org.kalmeo.kuix.core.f.a_8("/about_s.xml", new GameInfoProperties(this));
        super.setState(Alignment.CENTER);
        System.gc();
    }

    static {
        String property;
        if ((property = System.getProperty("com.nokia.memoryramfree")) != null) {
            try {
                freeMemory = Long.parseLong(property);
            } catch (NumberFormatException e) {
            }
        }

    }

    static long getFreeMemory() {
        return freeMemory;
    }
}
