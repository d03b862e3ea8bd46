package app.attrs;

/**
 * Abstract, so it cannot be instantiated; it only holds the id table below.
 */
public abstract class StyleableAttrs {

    /** Attribute resource ids of a styleable declaration. */
    public static final int[] attrIds = {
            16842948, 16842987, 16842993,
            2130968782, 2130968783, 2130968784, 2130968785,
            2130968786, 2130968836,
            2130968935, 2130968975, 2130968988
    };

}
