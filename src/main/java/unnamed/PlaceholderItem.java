package unnamed;

final class PlaceholderItem extends Element {
	
	private final ChoiceForm owner;

	PlaceholderItem(ChoiceForm owner, String name) {
		super(name);
		this.owner = owner;
	}
	
	/**
	 * Layout style and skin mirror the selected item when there is one.
	 */
	public final Transition getLayoutStyle() {
		if (ChoiceForm.getSelected(owner) != null) {
			return ChoiceForm.getSelected(owner).getLayoutStyle();
		}
		return super.getLayoutStyle();
	}
	
	public final Point getSkin() {
		if (ChoiceForm.getSelected(owner) != null) {
			return ChoiceForm.getSelected(owner).getSkin();
		}
		return super.getSkin();
	}

	/**
	 * This getter changes the tree. With a selection, an empty item or one showing only the
	 * placeholder is replaced by the selection, and the placeholder is dropped. With no selection
	 * and no child, a placeholder text is added: the owner's text, or else PLEASE_SELECT.
	 */
	public final Border getStyle() {
		if (ChoiceForm.getSelected(owner) != null) {
			if (getFirstChild() == null || getFirstChild() == ChoiceForm.getPlaceholder(owner)) {
				replaceWith(ChoiceForm.getSelected(owner));
				ChoiceForm.setPlaceholder(owner, (Element)null);
			}
			return ChoiceForm.getSelected(owner).getStyle();
		} else if (getFirstChild() == null) {
			String placeholderText = ChoiceForm.getPlaceholderText(owner) != null? ChoiceForm.getPlaceholderText(owner) : org.kalmeo.kuix.core.f.a_14("PLEASE_SELECT");
			ChoiceForm.setPlaceholder(owner, new TextSlider().setText(placeholderText));
			addChild(ChoiceForm.getPlaceholder(owner));
		}
		return super.getStyle();
	}

}
