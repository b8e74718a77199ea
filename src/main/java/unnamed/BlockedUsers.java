/*
 * Bindable model for a blocked-users list. parse adds each user element of the XML to the
 * "blockedUsers" property and counts it, then notifies every derived property so bound views
 * refresh. lookup answers "true"/"false" strings built from the count and the current selection.
 */
package unnamed;

import java.io.IOException;

public final class BlockedUsers extends ComponentNode {
    private int blockedCount = 0;
    private User selectedUser;

    /**
     * Values are returned as strings, e.g. "true" or "3"; any other property name yields null.
     */
    protected final Object lookup(String property) {
        if ("hasBlockedUsers".equals(property)) {
            return String.valueOf(blockedCount > 0);
        } else if ("hasNoBlockedUsers".equals(property)) {
            return String.valueOf(blockedCount == 0);
        } else if ("numBlocked".equals(property)) {
            return String.valueOf(blockedCount);
        } else if ("hasSelectedUser".equals(property)) {
            return String.valueOf(selectedUser != null);
        }
        return null;
    }

    /**
     * Neither blockedCount nor the list is reset here, so parsing again without clearBlockedUsers
     * first adds to the existing entries and count.
     */
    public final void parse(XmlReader parser) throws IOException, PositionedException {
        selectedUser = null;
        parser.nextTag();
        // 3 marks the closing tag of the enclosing element
        while (parser.getEventType() != 3) {
            if ("user".equals(parser.getName())) {
                User user = new User();
                user.parseFrom(parser);
                addProperty("blockedUsers", user);
                ++blockedCount;
            } else {
                parser.skipSubTree();
            }
            parser.nextTag();
        }

        // All five properties are notified because each of them may have changed: the count, both
        // flags, the list, and the selection reset above.
        notifyChanged("numBlocked");
        notifyChanged("hasBlockedUsers");
        notifyChanged("hasNoBlockedUsers");
        notifyChanged("hasSelectedUser");
        notifyChanged("blockedUsers");
    }

    public final void setSelectedUser(User user) {
        selectedUser = user;
        notifyChanged("hasSelectedUser");
    }

    public final User getSelectedUser() {
        return selectedUser;
    }

    public final void clearBlockedUsers() {
        blockedCount = 0;
        clearProperty("blockedUsers");
    }
}
