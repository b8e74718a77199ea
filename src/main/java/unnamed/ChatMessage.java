/*
 * Builds a chat line's display text once, at construction, from the sender, message and type, and
 * then serves that text and the type through lookup keys.
 */
package unnamed;

public final class ChatMessage
	extends ComponentNode
{
	private String  sender;
	private String  content;
	private String  type;


	public ChatMessage(
		ChatPanel client,
		String    sender,
		String    message,
		String    type )
	{
		super();
		StringBuffer buffer = new StringBuffer();
		// The type must not be null, since equals is called on it before any other check.
		if ( type.equals( "me" ) )
		{
			buffer.append( org.kalmeo.kuix.core.f.a_14("ME") )
				.append( ": " )
				.append( message );
		}
		else
		if ( type.equals( "remote" ) )
		{
			buffer.append( sender )
				.append( ": " )
				.append( message );
		}
		else
		{
			// Other types show only the message.
			buffer.append( message );
		}
		content = buffer.toString();
		this.type    = type;
		this.sender  = sender;
	}


	protected final Object lookup(
		String key )
	{
		// Keys other than content and cls return null, and cls returns the raw type string.
		if ( "content".equals( key ) )
		{
			return content;
		}
		else
		if ( "cls".equals( key ) )
		{
			return type;
		}
		return null;
	}


	public final String getContent()
	{
		return content;
	}


	public final void setContent( String content )
	{
		this.content = content;
	}


	public final String getSender()
	{
		return sender;
	}
}
