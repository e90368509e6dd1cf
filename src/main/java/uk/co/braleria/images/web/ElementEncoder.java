/*
 * Builds the text of a single markup element from a name, an element type and a flat list of
 * attribute names and values; Image uses it for its thumbnail and full-size tags.
 */
package uk.co.braleria.images.web;

import java.util.logging.Logger;

public class ElementEncoder {

    public static final Logger log = Logger.getLogger(ElementEncoder.class.getName());

    public static enum ElementType { simple, complexOpen, complexClose }

    private static ElementEncoder ee;

    /**
     * Pairs are read as name, value, name, value, and values are inserted as given. For example,
     * ("img", simple, "class", "thumb") yields <img class="thumb"/>, and complexOpen yields the
     * same tag without the slash.
     */
    public String generateElement(String elementName, ElementType et, String ... attributeValuePairs) {
        // A closing tag ignores the attribute list, which lets callers pass null for it.
        if (et == ElementType.complexClose) {
            return "</" + elementName + ">";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<");
        sb.append(elementName);
        assert (attributeValuePairs.length % 2 == 0) : "invalid attributeValuePairs.length (should be divisible by 2)!=" + attributeValuePairs.length;
        for (int i = 0;  i < attributeValuePairs.length; i += 2) {
            sb.append(" ");
            sb.append(attributeValuePairs[i]);
            sb.append("=");
            sb.append("\"");
            sb.append(attributeValuePairs[i + 1]);
            sb.append("\"");
        }
        if (et == ElementType.simple) {
            sb.append("/");
        }
        sb.append(">");
        return sb.toString();
    }
}
