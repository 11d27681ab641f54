/**
 * One row of a ScrollForm, or one of its soft keys.
 * Kinds: 0 a menu row that takes the focus, 1 a line of text, 3 a soft key that
 * opens the panel in value, 4 a soft key showing the picture in value.
 * A row of kind 0 shows, by subKind: 1 the picture in value, 3 the string
 * AppScreen.messages[0][valueIndex], 4 the string in value; 5 and 7 cycle
 * through the Object[] in value, 6 through the int[] in value, with index.
 * A row with options shows its label and options[option] ("Sound: On").
 */
public final class Item
{
    public int kind;
    public int subKind;
    public Object value;
    /** Index of the label in AppScreen.messages[0], or -1. */
    public int valueIndex = -1;
    /** Position in its panel, or a choice that the panel's owner keeps. */
    public short index;
    public byte style = 2;
    public byte defaultStyle = 2;
    public byte focusStyle = 3;
    /** Space above the row. */
    public int gap;
    /** Space between the label and the chosen option. */
    public int spacing;
    /** Space around the content. */
    public int padding;
    public String[] options;
    /** The chosen option, -1 for a row without options. */
    public int option = -1;
    public int offsetX;
    /** Where ScrollForm placed the row on the screen, and its size. */
    public short x, y, drawWidth, drawHeight;

    /** A row or soft key labelled by AppScreen.messages[0][valueIndex]. */
    public Item(int kind, int valueIndex)
    {
        this.kind = kind;
        this.valueIndex = valueIndex;
        // The label is looked up at draw time, so it follows a language change.
        subKind = 3;
    }

    /** A row or soft key showing a String or an OffscreenImage. */
    public Item(int kind, Object value)
    {
        this.kind = kind;
        this.value = value;
        // Any value that is not a picture is treated as a string row.
        subKind = value instanceof OffscreenImage ? 1 : 4;
    }

    public final boolean isFocusable()
    {
        return kind == 0;
    }

    /** The text the row shows, or null for a picture. */
    public final String text()
    {
        String label = null;
        if (subKind == 3 && valueIndex >= 0)
            label = AppScreen.messages[0][valueIndex];
        else if (value instanceof String)
            label = (String) value;
        else if ((subKind == 5 || subKind == 7) && value != null)
            label = String.valueOf(((Object[]) value)[index]);
        else if (subKind == 6 && value != null)
            label = String.valueOf(((int[]) value)[index]);
        // The option is appended only when option is a valid index, as in "Sound: Low".
        if (label != null && options != null && option >= 0 && option < options.length)
            label = label + ": " + options[option];
        return label;
    }

    public final int width()
    {
        if (value instanceof OffscreenImage)
            return ((OffscreenImage) value).image.getWidth() + 2 * padding;
        String text = text();
        if (text == null)
            return 0;
        // The measured width is clamped at zero; spacing is added once and padding on both sides.
        // With no text the width is 0.
        return Math.max(0, FontRenderer.measureText(style, text)) + spacing + 2 * padding;
    }

    public final int height()
    {
        if (value instanceof OffscreenImage)
            return ((OffscreenImage) value).image.getHeight() + 2 * padding;
        // Text rows are one line high even when they have no text.
        return FontRenderer.getLineHeight(style) + 2 * padding;
    }

    /** Draws the row at x, y (screen coordinates, top left) with the painter's translation. */
    public final void draw(Painter painter, int anchor)
    {
        // x and y are screen coordinates; subtracting the translation draws the row there whatever
        // translation the painter has.
        int left = x - painter.graphics.getTranslateX() + padding;
        int top = y - painter.graphics.getTranslateY() + padding;
        if (value instanceof OffscreenImage)
        {
            painter.drawImage((OffscreenImage) value, left, top, 20);
            return;
        }
        String text = text();
        if (text != null)
            FontRenderer.drawText(style, text, left, top, 20);
    }
}
