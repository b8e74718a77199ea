/*
 * Stands in for a ChoiceForm's selected button. Alignment, spacing and layout come from the
 * selected button when there is one. Otherwise the item shows a text slider with the form's title,
 * or the localized please-select text when there is no title.
 */
package unnamed;

final class PlaceholderItem extends Element {
	
	private final ChoiceForm owner;

	PlaceholderItem(ChoiceForm owner, String name) {
		super(name);
		this.owner = owner;
	}
	
	public final Alignment getAlignment() {
		if (ChoiceForm.getSelectedButton(owner) != null) {
			return ChoiceForm.getSelectedButton(owner).getAlignment();
		}
		return super.getAlignment();
	}
	
	public final Point getSpacing() {
		if (ChoiceForm.getSelectedButton(owner) != null) {
			return ChoiceForm.getSelectedButton(owner).getSpacing();
		}
		return super.getSpacing();
	}

	/**
	 * Layout lookup also changes the tree: once a button is selected and the item is empty or
	 * still holds the placeholder, the button takes this item's place and the form's placeholder
	 * is set to null.
	 */
	public final ItemEventListener getLayout() {
		if (ChoiceForm.getSelectedButton(owner) != null) {
			if (getFirstChild() == null || getFirstChild() == ChoiceForm.getPlaceholder(owner)) {
				replaceWith(ChoiceForm.getSelectedButton(owner));
				ChoiceForm.setPlaceholder(owner, null);
			}
			return ChoiceForm.getSelectedButton(owner).getLayout();
		} else if (getFirstChild() == null) {
			String placeholderText = ChoiceForm.getTitle(owner) != null? ChoiceForm.getTitle(owner) : org.kalmeo.kuix.core.f.a_14("PLEASE_SELECT");
			// The placeholder is created only when the item has no child, so repeated layout
			// passes add it just once.
			ChoiceForm.setPlaceholder(owner, new TextSlider().setText(placeholderText));
			addChild(ChoiceForm.getPlaceholder(owner));
		}
		return super.getLayout();
	}

}
