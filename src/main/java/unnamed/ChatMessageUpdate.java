package unnamed;

/**
 * Adds one chat message to the panel's chatMsgList.
 */
final class ChatMessageUpdate implements Action {
    private final String sender;
    private final String message;
    private final String kind;
    private final ChatPanel screen;

    ChatMessageUpdate(ChatPanel chatPanel, String sender, String message, String kind) {
        this.screen = chatPanel;
        this.sender = sender;
        this.message = message;
        this.kind = kind;
    }

    public final boolean execute() {
        ChatMessage lastEntry = (ChatMessage) screen.getLastNode("chatMsgList");

        boolean canMerge = lastEntry != null && lastEntry.getSender() != null && lastEntry.getSender().equals(sender);

        // A message from the same sender as the entry from getLastNode is merged into it with a
        // line break. Removing and re-adding the entry makes the list pick up the change.
        if (canMerge) {
            screen.removeProperty("chatMsgList", lastEntry);
            String content = lastEntry.getContent() + "<br />" + message;
            lastEntry.setContent(content);
            screen.addProperty("chatMsgList", lastEntry);
            return true;
        }

        // The first entry is dropped when the message count is 1 or the list already has 20
        // entries. With 20 entries the list stays at 20 after the add.
        boolean needTrim = ChatPanel.getMessageCount(screen) == 1 || screen.getPropertyCount("chatMsgList") >= 20;
        if (needTrim) {
            ComponentNode oldest = screen.getFirstNode("chatMsgList");
            if (oldest != null) {
                screen.removeProperty("chatMsgList", oldest);
            }
        }

            String messageType;
        // Without an explicit kind, the type is chosen by comparing the sender with the panel
        // opponent's nickname.
        if (kind == null) {
            String opponentNickname = ChatPanel.getOpponent(screen).getNickname();
            messageType = sender.equals(opponentNickname) ? "remote" : "me";
        } else {
            messageType = kind;
        }

        ChatMessage newEntry = new ChatMessage(screen, sender, message, messageType);
        screen.addProperty("chatMsgList", newEntry);
        ChatPanel.nextMessageCount(screen);

        return true;
    }
}
