/*
 * Holds one styled or mention range and renders it as colon-separated text.
 */
package io.pelvilin.equation.model;

/**
 * A part of a message's text that has a style or mentions someone. Its text form, kept in
 * message.body_ranges, is start:length:style:id or start:length:mention:aci.
 */
public record BodyRange(int start, int length, String kind, String value) {

    /**
     * Arguments come style first, then start and length, unlike the record's order; fromStyleId(1,
     * 0, 2).asText() gives 0:2:style:1.
     */
    public static BodyRange fromStyleId(int style, int start, int length) {
        return new BodyRange(start, length, "style", String.valueOf(style));
    }

    public static BodyRange fromMentionAci(String aci, int start, int length) {
        return new BodyRange(start, length, "mention", aci);
    }

    public String asText() {
        return start + ":" + length + ":" + kind + ":" + value;
    }
}
