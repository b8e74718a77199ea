/*
 * Data node for a chat with one opponent. It exposes bindable values through lookup and announces
 * their changes with notifyChanged. Messages are queued on the worker queue as ChatMessageUpdate
 * tasks rather than applied directly. The constructor queues a welcome message, and names this
 * class does not handle fall through to the host's account values.
 */
package unnamed;

import org.kalmeo.kuix.core.f;

public final class ChatPanel extends ComponentNode
{
	private final PlayerState host;
	private final User opponent;
	
	private String pendingMessage = "";
	private int messageCount = 0;
	
	private GameMode selection = null;
	private boolean opponentTyping = false;
	
	public ChatPanel(final PlayerState host, final User opponent)
	{
		this.host = host;
		this.opponent = opponent;
		this.addMessage(f.a_14("WELCOME"), f.a_14("NO_CHAT_MSG"), "info");
	}
	
	public final void setSelection(GameMode gs)
	{
		this.selection = gs;
		notifyChanged("isGameSel");
	}

	/**
	 * Both isOpTyp and isNotOpTyp are notified because both are derived from this one flag.
	 */
	public final void setOpponentTyping(final boolean value)
	{
		this.opponentTyping = value;
		notifyChanged("isOpTyp");
		notifyChanged("isNotOpTyp");
	}
	
	/**
	 * Boolean keys return Edge.booleanToString results. isNotFd reads the account's friends map
	 * again on every request.
	 */
	@Override
	protected final Object lookup(final String name)
	{
		if ("pndMsg".equals(name))
			return this.pendingMessage;
		
		if ("isPndMsg".equals(name))
			return Edge.booleanToString(this.pendingMessage != null && this.pendingMessage.length() > 0);
		
		if ("isNotFd".equals(name))
			return Edge.booleanToString(!host.loadAccount().getFriendsMap().containsEntry(opponent));
		
		if ("isGameSel".equals(name))
			return Edge.booleanToString(this.selection != null);
		
		if ("opNN".equals(name))
			return this.opponent.getNickname();
		
		if ("isOpTyp".equals(name))
			return Edge.booleanToString(this.opponentTyping);
		
		if ("isNotOpTyp".equals(name))
			return Edge.booleanToString(!this.opponentTyping);
		
		// Unmatched names go to the host account. Only when the account yields null does getValue
		// go on to this node's properties and children.
		return this.host.loadAccount().getValue(name);
	}
	
	public final String getPendingMessage()
	{
		return this.pendingMessage;
	}
	
	public final void setPendingMessage(final String v)
	{
		// Events fire only on a real change, so setting the same text twice notifies once.
		if (!this.pendingMessage.equals(v))
		{
			this.pendingMessage = v;
			notifyChanged("pndMsg");
			notifyChanged("isPndMsg");
		}
	}
	
	public final void notifyNotFd()
	{
		notifyChanged("isNotFd");
	}
	
	public final void addMessage(final String sender, final String content, final String kind)
	{
		final ChatMessageUpdate task = new ChatMessageUpdate(this, sender, content, kind);
		WorkerQueue.INSTANCE.addTask(task);
	}

	public final void addMessage(final String sender, final String content)
	{
		// Sends a null kind.
		this.addMessage(sender, content, null);
	}

	static int getMessageCount(final ChatPanel panel)
	{
		return panel.messageCount;
	}

	static User getOpponent(final ChatPanel panel)
	{
		return panel.opponent;
	}

	// returns the current count, then increments it
	static int nextMessageCount(final ChatPanel panel)
	{
		return panel.messageCount++;
	}
}
