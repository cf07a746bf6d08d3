/*
 * Mutable message filled by chained setters that each return this, and read back through the
 * getters.
 */
package io.pelvilin.equation.model;

import io.pelvilin.equation.data.RecipientKey;
import io.pelvilin.equation.data.UserKey;

import java.util.List;

/**
 * A message as the program builds it before it is stored: its sender is a user, its receiver the
 * recipient of the channel.
 */
public class Message {

    /** How far an outgoing message got, kept in message.receipt_type as the ordinal. */
    public enum ReceiptType {
        /**
         * UNKNOWN is 0 and READ is 2, so a read outgoing message is stored with 2.
         */
        UNKNOWN,
        DELIVERY,
        READ,
        VIEWED
    }

    private String content;
    /**
     * Starts as an empty immutable list, so a message built without ranges never returns null
     * here; the other fields start as null or 0.
     */
    private List<BodyRange> bodyRanges = List.of();
    private UserKey senderKey;
    private RecipientKey receiverKey;
    private long timestamp;

    public Message content(String content) {
        this.content = content;
        return this;
    }

    public Message bodyRanges(List<BodyRange> bodyRanges) {
        // The list is kept as given, not copied, so later changes to it show through, and passing
        // null replaces the empty default.
        this.bodyRanges = bodyRanges;
        return this;
    }

    public Message senderKey(UserKey senderKey) {
        this.senderKey = senderKey;
        return this;
    }

    public Message receiverKey(RecipientKey receiverKey) {
        this.receiverKey = receiverKey;
        return this;
    }

    public Message timestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public String getContent() {
        return content;
    }

    public List<BodyRange> getBodyRanges() {
        return bodyRanges;
    }

    public UserKey getSenderKey() {
        return senderKey;
    }

    public RecipientKey getReceiverKey() {
        return receiverKey;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
