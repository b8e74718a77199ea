/*
 * Non-focusable widget that holds a text attribute and builds its Font lazily from the font-face,
 * font-style and font-size styles. The font is cached until resetStyle clears it. setFontStyle and
 * setFontSize supply fallback values through getDefaultValue instead of changing a font that is
 * already cached.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public abstract class TextElement extends FocusableWidget
{
	protected String text;
	private Font font;
	
	private Integer fontFace = null;
	private Integer fontStyle = null;
	private Integer fontSize = null;
	
	
	public TextElement(final String name)
	{
		super(name);
	}
	
	@Override
	public boolean setAttribute(final String key, final String value)
	{
		// Routed through setText so that the widget is invalidated.
		if ("text".equals(key)) 
		{
			setText(value);
			return true;
		}
		return super.setAttribute(key, value);
	}

	@Override
	public final Object getAttribute(final String key)
	{
		if ("text".equals(key))
			return this.text;
			
		return super.getAttribute(key);
	}

	@Override
	public boolean isFocusable()
	{
		return false;
	}
	
	public final void setFontStyle(final int fontStyle)
	{
		// Takes effect only when getFont next builds a font, which means after resetStyle if a
		// font is already cached.
		this.fontStyle = new Integer(fontStyle);
	}	

	public final void setFontSize(final int fontSize)
	{
		this.fontSize = new Integer(fontSize);
	}	
	
	public final String getText() 
	{
		return this.text;
	}
	
	/**
	 * Returns the raw text unless a subclass overrides it.
	 */
	protected String getDisplayText()
	{
		return this.text;
	}
	
	public TextElement setText(final String text)
	{	
		this.text = text;
		invalidate();
		return this;
	}
	
	/**
	 * Cached until resetStyle. Missing face or size styles default to zero.
	 */
	protected final Font getFont()
	{
		if (this.font == null) 
		{
			Object fontFaceStyleValue;
			// Face and size use the inherited lookup, with true as the second argument. A missing
			// value becomes 0.
			final int outputFace = (fontFaceStyleValue = getStyle("font-face", true)) != null ? ((Integer)fontFaceStyleValue).intValue() : 0;
			int fontStyle = 0;
			Object fontSizeValue;
			// font styles accumulate from this element up through its parents
			for (Element i = this; i != null; i = i.parent) 
			{
				final Object styleValue;
				// Style values are ORed together, so bold on a parent and italic on this element
				// both apply.
				if ((styleValue = i.getStyle("font-style", false)) != null)
					fontStyle |= ((Integer)styleValue).intValue();
			}
			this.font = Font.getFont(outputFace, fontStyle, (fontSizeValue = getStyle("font-size", true)) != null ? ((Integer)fontSizeValue).intValue() : 0);
			
		}
			
		return this.font;
	}
		
	protected final Object getDefaultValue(final String key) 
	{
		// These values answer only when they have been set. Otherwise the key falls through to the
		// base class.
		if (this.fontStyle != null && "font-style".equals(key))
			return this.fontStyle;
		
		if (this.fontSize != null && "font-size".equals(key))
			return this.fontSize;

		return super.getDefaultValue(key);
	}

	@Override
	public void resetStyle(final boolean onChildren) 
	{
		// Drops the cached font so the next getFont call rebuilds it from the current styles.
		this.font = null;
		super.resetStyle(onChildren);
	}
}
