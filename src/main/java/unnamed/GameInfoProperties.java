package unnamed;

import org.nordetec.MainMidlet;

final class GameInfoProperties extends ComponentNode {

    GameInfoProperties(AboutScreen screen) {}


    /**
     * Calling equals on the literal means a null name never throws here; it matches no branch and
     * reaches super.lookup.
     */
    protected final Object lookup(String name) {
        if ("bgptr".equals(name)) {
            return new LineWaveRenderer();
        } else if ("title".equals(name)) {
            String version = MainMidlet.CLIENT_VERSION_STR;
            return new StringBuffer().append(MainMidlet.MIDLET_NAME).append(" v").append(version).toString();
        } else if ("locale".equals(name)) {
            return System.getProperty("microedition.locale");
        } else if ("software_id".equals(name)) {
            return Integer.toString(34);
        } else if ("buildnum".equals(name)) {
            return "Rev 917";
        } else if ("mem".equals(name)) {
            StringBuffer sb = new StringBuffer(32);
            Runtime rt = Runtime.getRuntime();
            long mfree = 0, mtotal = 0;
            // With no Runtime available, both figures stay 0 and the line still formats, showing
            // zero sizes.
            if (rt != null) {
                // Update memory info
                mfree = rt.freeMemory();
                mtotal = rt.totalMemory();
            }
            sb.append("M: ");
            sb.append(HelpPopup.formatSize((int) mfree, 2));
            sb.append(" / ");
            sb.append(HelpPopup.formatSize((int) mtotal, 2));
            return sb.toString();
        } else if ("realMem".equals(name)) {
            StringBuffer sb;
            sb = new StringBuffer(32);
            sb.append("RM: ").append(HelpPopup.formatSize((int) AboutScreen.getFreeMemory(), 3));
            return sb.toString();
        } else if ("isRmVis".equals(name)) {
            // Yields the string form of a boolean, true unless getFreeMemory reports -1, so the
            // "realMem" line has a visibility flag tied to whether a figure exists.
            return Edge.booleanToString(AboutScreen.getFreeMemory() != -1);
        } else if ("traffic".equals(name)) {
            TrafficCounter tc = TrafficCounter.getInstance();
            // Builds a heading and three labelled lines (received, sent, total) joined with <br />
            // tags.
            StringBuffer tra = new StringBuffer();
            tra.append(org.kalmeo.kuix.core.f.a_14("TRAFFIC"));
            tra.append("<br />");
            tra.append(org.kalmeo.kuix.core.f.a_14("TRAF_IN")).append(": ");
            tra.append(tc.formatReceived());
            tra.append("<br />");
            tra.append(org.kalmeo.kuix.core.f.a_14("TRAF_OUT")).append(": ");
            tra.append(tc.formatSent());
            tra.append("<br />");
            tra.append(org.kalmeo.kuix.core.f.a_14("TRAF_TOTAL")).append(": ");
            tra.append(tc.formatTotal());
            return tra.toString();
        } else if ("copyright".equals(name)) {
            return "Copyright \u00a92009-2011 Example Studio GmbH." + 
                      "<br/>Licensed to Sample Games A/S" + ", Denmark";
        }
        return super.lookup(name);
    }
}
