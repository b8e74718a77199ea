/*
 * One language entry for a list layout. lookup answers "langName" and "langCode" from the fields,
 * "langImgSrc" as "/flag." + code + ".png" (code "fr" gives "/flag.fr.png"), and "isSelected" as
 * "true" or "false" by comparing the stored account's locale with the code ignoring case; any
 * other key gives null.
 */
package unnamed;

import org.nordetec.MainMidlet;

public final class LanguageItem extends ComponentNode {
    private String code;
    private String name;
    private boolean preferred;

    public LanguageItem(String code, String name) {
        this.preferred = false;
        this.code = code;
        this.name = name;
    }

    public LanguageItem(String code, String name, boolean preferred) {
        this.preferred = false;
        this.code = code;
        this.name = name;
        this.preferred = true;
    }

    public final boolean isPreferred() {
        return this.preferred;
    }

    public final String getCode() {
        return this.code;
    }

    protected final Object lookup(String key) {
        if ("langName".equals(key)) {
            return this.name;
        } else if ("langImgSrc".equals(key)) {
            return new StringBuffer().append("/flag.").append(this.code).append(".png").toString();
        } else if ("langCode".equals(key)) {
            return this.code;
        } else if ("isSelected".equals(key)) {
            return MainMidlet.account.loadAccount().getLocale().equalsIgnoreCase(this.code) ? String.valueOf(true) : String.valueOf(false);
        } else {
            return null;
        }
    }
}
