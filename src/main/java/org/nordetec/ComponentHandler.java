/*
 * Extends the Kuix converter h with the application's own widget tags, pointer-dependent integer
 * values, integer lists and cropped images. Unknown widget tags and style names fall back to the
 * superclass. Every numeric token goes through MainMidlet.parseExpression, so a token can be one
 * term or a single sum or difference of terms, each with an optional s or t suffix. Image
 * references are resolved under /img/ and loaded through the shared ImageCache before any
 * cropping.
 */
package org.nordetec;

import javax.microedition.lcdui.Image;

import org.kalmeo.kuix.core.h;

import unnamed.AnimatedContainer;
import unnamed.ArenaUserItem;
import unnamed.ClanMembersScreen;
import unnamed.Element;
import unnamed.GlobalFlag;
import unnamed.HeadWidget;
import unnamed.ImageCache;
import unnamed.MapItemHandler;
import unnamed.Tokenizer;
import unnamed.UserRow;

final class ComponentHandler
        extends h {

    private final MainMidlet midlet;

    ComponentHandler(MainMidlet midlet) {
        super();
        this.midlet = midlet;
    }

    // Creates the application's own widgets by tag name
    public final Element a_2(String tagName) {
        if ("headwidget".equals(tagName)) {
            return new HeadWidget();
        } else if ("clanmembers".equals(tagName)) {
            return new ClanMembersScreen();
        } else if ("mapitem".equals(tagName)) {
            return new MapItemHandler();
        } else if ("anicontainer".equals(tagName)) {
            return new AnimatedContainer();
        } else if ("arenauser".equals(tagName)) {
            return new ArenaUserItem();
        } else if ("account".equals(tagName)) {
            return new UserRow();
        }
        return super.a_2(tagName);
    }

    // Resolves the application's named integer style values
    protected final Integer a_4(String name) {
        // GlobalFlag is read each time a name is resolved, so the result depends on the pointer
        // setting current at that moment.
        if ("smllrgt".equals(name)) {
            return new Integer(GlobalFlag.hasPointerEvents()
                    ? 16
                    : 8);
        } else if ("smlmedt".equals(name)) {
            return new Integer(GlobalFlag.hasPointerEvents()
                    ? 0
                    : 8);
        } else if ("medlrgt".equals(name)) {
            return new Integer(GlobalFlag.hasPointerEvents()
                    ? 16
                    : 0);
        }
        return super.a_4(name);
    }

    /**
     * Splits value on delimiter, trims each token and evaluates it as an expression. Returns null
     * when there are fewer than expectedLength tokens or when any token fails to parse, such as an
     * empty token between two delimiters. Extra tokens are kept, so the array can be longer than
     * asked: "1,2s+3" with expectedLength 2 gives {1, 5}.
     */
    public final int[] a_15(String value, int expectedLength, String delimiter) {
        Tokenizer tokenizer = new Tokenizer(value, delimiter);
        if (tokenizer.countTokens() >= expectedLength) {
            int[] result = new int[tokenizer.countTokens()];
            int i = 0;
            while (tokenizer.hasMoreTokens()) {
                try {
                    result[i++] =
                            MainMidlet.parseExpression(midlet, tokenizer.nextToken().trim());
                } catch (Exception e) {
                    return null;
                }
            }
            return result;
        }
        return null;
    }


    // Loads an image, optionally cropped and transformed: "href[,x,y,width,height[,transform]]"
    public final Image a_8(String value) {
        final Tokenizer tokenizer = new Tokenizer(value, ",");
        int tokenCount = tokenizer.countTokens();

        if (tokenCount > 0) {
            String href = tokenizer.nextToken();
            // A relative name such as "hero.png" becomes "/img/hero.png"; a leading slash keeps
            // the path as given.
            if (!href.startsWith("/")) {
                href = "/img/" + href;
            }
            final Image img = ImageCache.instance.loadImage(href);
            if (img != null) {
                // Two to four tokens fall through to the uncropped image, so a partial crop spec
                // is ignored rather than rejected.
                if (tokenCount >= 5) {
                    // These parses are not caught, so a malformed coordinate throws out of this
                    // method instead of returning null.
                    final int x = MainMidlet.parseExpression(midlet, tokenizer.nextToken());
                    final int y = MainMidlet.parseExpression(midlet, tokenizer.nextToken());
                    final int width = MainMidlet.parseExpression(midlet, tokenizer.nextToken());
                    final int height = MainMidlet.parseExpression(midlet, tokenizer.nextToken());
                    int transform = 0;
                    // Only exactly six tokens read a transform. With seven or more, the extras are
                    // ignored and the transform stays 0.
                    if (tokenCount == 6) {
                        transform = a_12(tokenizer.nextToken());
                    }
                    // If the crop region is outside the image, createImage throws. The error is
                    // logged and the method returns null, not the uncropped image.
                    try {
                        return Image.createImage(img, x, y, width, height, transform);
                    } catch (Exception e) {
                        System.err.println("Error loading custom : " + href);
                    }
                } else {
                    return img;
                }
            }
        }
        return null;
    }
}
