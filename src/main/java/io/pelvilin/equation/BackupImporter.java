/*
 * Imports a backup into local storage by reading protobuf backup frames and writing account
 * settings, contacts, groups, chats, messages, reactions, quotes and delivery status through
 * SqliteStorageBean. Two entry points read frames in different framings: a stream with 4-byte
 * length prefixes and a leading BackupInfo block, or a file of varint-delimited frames. Both hand
 * every frame to parseFrame, which dispatches by content. The static maps translate the backup's
 * numeric ids into local keys and persist across calls, so recipient frames must come before the
 * chats that name them, and chats before their chat items, or those items are skipped.
 */
package io.pelvilin.equation;

import com.google.protobuf.ByteString;

import io.pelvilin.equation.data.ChannelKey;
import io.pelvilin.equation.data.ChannelRecord;
import io.pelvilin.equation.data.GroupKey;
import io.pelvilin.equation.data.GroupRecord;
import io.pelvilin.equation.data.MessageKey;
import io.pelvilin.equation.data.MessageRecord;
import io.pelvilin.equation.data.QuoteKey;
import io.pelvilin.equation.data.QuoteRecord;
import io.pelvilin.equation.data.ReactionKey;
import io.pelvilin.equation.data.ReactionRecord;
import io.pelvilin.equation.data.RecipientKey;
import io.pelvilin.equation.data.SqliteStorageBean;
import io.pelvilin.equation.data.UserRecord;
import io.pelvilin.equation.data.keyvalue.PreferenceStorage;
import io.pelvilin.equation.model.BodyRange;
import io.pelvilin.equation.model.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.thoughtcrime.securesms.backup.v2.proto.Backup;
import org.whispersystems.signalservice.api.push.ServiceId;

public class BackupImporter {
    
    private static final Logger LOG = Logger.getLogger(BackupImporter.class.getName());
    
    final static SqliteStorageBean bean = SqliteStorageBean.getInstance();
    
    static WaveManager wave;
    
    /**
     * Backup recipient id to local recipient key, filled by parseContact, parseSelf and parseGroup
     * and read when resolving chats, message authors, reaction authors and quote authors.
     */
    static Map<Long, RecipientKey> idRecipientMap = new HashMap<>();
    /**
     * Backup chat id to local channel key, filled by parseChat and read by parseChatItem.
     */
    static Map<Long, ChannelKey> idChannelKeyMap = new HashMap<>();
    /**
     * Channel to the recipient it was created for, used to set the receiver of each imported
     * message.
     */
    static Map<ChannelKey, RecipientKey> channelKeyRecipientMap = new HashMap<>();

    /**
     * Each length is read as a big-endian int, ByteBuffer's default, so the prefix bytes 00 00 01
     * 2C give a 300-byte block; the first block is BackupInfo and every later one is a Frame.
     */
    public static void importBackupFromInputStream(WaveManager wave, InputStream is) throws IOException {
        byte[] blockSize = readChunk(is, 4);
        int size = ByteBuffer.wrap(blockSize).getInt();
        LOG.info("Size = " + size);
        
        byte[] infoBlock = readChunk(is, size);
        Backup.BackupInfo backupInfo = Backup.BackupInfo.parseFrom(infoBlock);
        LOG.info("BackupInfo: " + backupInfo + " with version = " + backupInfo.getVersion() + " and backuptime = " + backupInfo.getBackupTimeMs());
        boolean go = true;
        while (go) {
            try {
                blockSize = readChunk(is, 4);
                // readChunk returns an empty array when fewer than 4 bytes remain, which ends the
                // loop normally.
                if (blockSize.length == 0) {
                    go = false;
                } else {
                    size = ByteBuffer.wrap(blockSize).getInt();
                    LOG.info("Size = " + size);
                    Backup.Frame frame = Backup.Frame.parseFrom(readChunk(is, size));
                    LOG.info("Frame = " + frame);
                    parseFrame(frame);
                }
            } catch (Exception e) {
                LOG.info("Got exception: " + e);
                e.printStackTrace();
                throw e;
            }
        }
    }
    
    /**
     * Frames here carry protobuf's varint length prefix and no BackupInfo header is read; returns
     * false after any Throwable and true once available() reports no more bytes, with earlier
     * frames already written either way.
     */
    static boolean importBackup(WaveManager waveManager, Path path) {
        wave = waveManager;
        LOG.info("START IMPORT from " + path);
        // The channel list is only logged, and a failure here does not stop the import.
        try {
            List<ChannelRecord> allChannels = SqliteStorageBean.getInstance().getChannelData().findAll();
            LOG.info("all channels = " + allChannels);
        } catch (SQLException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        File file = path.toFile();
        
        try (FileInputStream fis = new FileInputStream(file)) {
            LOG.info("Created fis to " + file + ", and available = " + fis.available());
            while (fis.available() > 0) {
                Backup.Frame frame = Backup.Frame.parseDelimitedFrom(fis);
                LOG.finest("Got frame: " + frame);
                parseFrame(frame);
            }
        } catch (Throwable ex) {
            LOG.log(Level.SEVERE, null, ex);
            ex.printStackTrace();
            return false;
        }

        return true;
    }
    
    /**
     * Frames of any kind other than these four are ignored.
     */
    static void parseFrame(Backup.Frame frame) {
        if (frame.hasAccount()) {
            parseAccount(frame.getAccount());
        }
        if (frame.hasRecipient()) {
            parseRecipient(frame.getRecipient());
        }
        if (frame.hasChat()) {
            parseChat(frame.getChat());
        }
        if (frame.hasChatItem()) {
            parseChatItem(frame.getChatItem());
        }
    }

    static void parseAccount(Backup.AccountData backup) {
        Backup.AccountData.AccountSettings backupSettings = backup.getAccountSettings();
        PreferenceStorage preference = SqliteStorageBean.getInstance().preference();
        preference.putBoolean("preference.read_receipts", backupSettings.getReadReceipts());
        // The backup records whether stories are disabled, so the value is inverted to store an
        // enabled flag.
        preference.putBoolean("preference.stories_enabled", !backupSettings.getStoriesDisabled());
        preference.putBoolean("preference.typing_indicators", backupSettings.getTypingIndicators());
    }
    
    /**
     * Recipients of other kinds get no id mapping, so chats and messages that refer to them are
     * later skipped.
     */
    static void parseRecipient(Backup.Recipient recipient) {
        if (recipient.hasContact()) {
            parseContact(recipient);
        }
        if (recipient.hasSelf()) {
            parseSelf(recipient);
        }
        if (recipient.hasGroup()) {
            parseGroup(recipient);
        }
    }
    
    /**
     * The contact is stored first and then looked up again by its ACI, because the stored user's
     * recipient key is what the id map needs.
     */
    static void parseContact(Backup.Recipient recipient) {
        long id = recipient.getId();
        LOG.info("Parse contact for recipient " + recipient);
        Backup.Contact contact = recipient.getContact();

        bean.getUserData().storeContactFromBackup(contact);
        ServiceId.ACI aci = ServiceId.ACI.parseOrNull(contact.getAci());
        UserRecord user = bean.getUserData().getUserForServiceId(aci);
        // Without a user the id stays unmapped and later chats or messages by this recipient are
        // dropped.
        if (user == null) {
            LOG.warning("Can't find a user by ACI for contact in recipient with id " + id);
            return;
        }
        idRecipientMap.put(id, user.recipient().key());
    }
    
    static void parseSelf(Backup.Recipient recipient) {
        UserRecord self = bean.getRecipientCache().getSelf();
        idRecipientMap.put(recipient.getId(), self.recipient().key());
    }
    
    /**
     * An existing group with the same master key bytes is reused; otherwise a group is created
     * from the backup data and its new record's recipient is mapped.
     */
    static void parseGroup(Backup.Recipient recipient) {
        long id = recipient.getId();
        Backup.Group bGroup = recipient.getGroup();
        Optional<GroupRecord> group = bean.getGroupData().getGroupByMasterKeyBytes(bGroup.getMasterKey().toByteArray());
        if (group.isEmpty()) {
            LOG.info("No group found for masterkey in recipient with id " + id);
            GroupKey groupKey = bean.getGroupData().create(bGroup);
            GroupRecord groupRecord = bean.getGroupData().findByKey(groupKey);
            idRecipientMap.put(id, groupRecord.recipient().key());
        } else {
            LOG.warning("We already have a group with this masterkey!");
            idRecipientMap.put(id, group.get().recipient().key());
        }
    }
    
    /**
     * Gets or creates the local channel for the chat's recipient and records both the chat id and
     * the channel-to-recipient link for parseChatItem.
     */
    static void parseChat(Backup.Chat chat) {
        long id = chat.getRecipientId();
        RecipientKey recipientKey = idRecipientMap.get(id);
        if (recipientKey == null) {
            LOG.warning("Can't find recipient for chat " + chat);
            return;
        }
        ChannelKey channelKey = SqliteStorageBean.getInstance().getChannelData().getOrCreateChannelKeyFor(recipientKey);
        channelKeyRecipientMap.put(channelKey, recipientKey);
        idChannelKeyMap.put(chat.getId(), channelKey);
    }
    
    /**
     * The chat, the author's recipient key and the author's user must all resolve, otherwise the
     * item is logged and skipped; only standard messages are imported.
     */
    static void parseChatItem(Backup.ChatItem chatItem) {
        long chatId = chatItem.getChatId();
        ChannelKey channelKey = idChannelKeyMap.get(chatId);
        if (channelKey == null) {
            LOG.warning("Can't find a channel for chatitem");
            return;
        }
        long authorId = chatItem.getAuthorId();
        RecipientKey recipientKey = idRecipientMap.get(authorId);
        if (recipientKey == null) {
            LOG.warning("Can't find author recipient for chatitem");
            return;
        }
        UserRecord author = SqliteStorageBean.getInstance().getUserData().findByRecipientKey(recipientKey);
        if (author == null) {
            LOG.warning("Can't find author user for chatitem");
            return;
        }
                
        if (chatItem.hasStandardMessage()) {
            Backup.StandardMessage standardMessage = chatItem.getStandardMessage();
            Message message = new Message();
            message.content(standardMessage.getText().getBody());
            List<Backup.BodyRange> bodyRangesList = standardMessage.getText().getBodyRangesList();
            message.bodyRanges(createBodyRanges(bodyRangesList));
            message.senderKey(author.key());
            RecipientKey targetKey = channelKeyRecipientMap.get(channelKey);
            message.receiverKey(targetKey);
            // The sent date becomes the message timestamp, which is also what a later quote uses
            // to find this message by author and sent time.
            message.timestamp(chatItem.getDateSent());
            // Inserted before reactions, quotes and receipts because each of them references the
            // returned message key.
            MessageKey messageKey = SqliteStorageBean.getInstance().getMessageData().insertMessage(message, channelKey);
            for (Backup.Reaction reaction : standardMessage.getReactionsList()) {
                long reactionAuthorId = reaction.getAuthorId();
                // An author id that was never mapped yields a null key here, which is passed to
                // the reaction record unchanged.
                RecipientKey reactionAuthorKey = idRecipientMap.get(reactionAuthorId);
                ReactionRecord record = new ReactionRecord(new ReactionKey(), messageKey, reactionAuthorKey, 
                        reaction.getSentTimestamp(), reaction.getReceivedTimestamp(), reaction.getEmoji());
                SqliteStorageBean.getInstance().getReactionData().addReaction(record);
            }
            
            MessageKey originalMessageKey = null;
            if (standardMessage.hasQuote()) {
                Backup.Quote quote = standardMessage.getQuote();
                // The quoted message is found by its author and sent timestamp, so it resolves
                // only if it already existed or was imported earlier in this run.
                if (quote.hasTargetSentTimestamp()) {
                    RecipientKey originalAuthorKey = idRecipientMap.get(quote.getAuthorId());
                    long origTimestamp = quote.getTargetSentTimestamp();
                    MessageRecord originalMessage = SqliteStorageBean.getInstance().getMessageData().getByFromRecipientKeyAndDateSent(originalAuthorKey, origTimestamp);
                    if (originalMessage != null) {
                        originalMessageKey = originalMessage.key();
                        LOG.info("Got original message: " + originalMessageKey);
                    } else {
                        LOG.info("quote has a reference to message but that doesn't exist (anymore)");
                    }
                } else {
                    LOG.info("quote has no reference to message");
                }
                // The quote is stored even when its target was not found, with a null original
                // message key.
                QuoteRecord quoteRecord = new QuoteRecord(new QuoteKey(), messageKey, originalMessageKey, quote.getText(), null, QuoteRecord.Type.NORMAL);
                SqliteStorageBean.getInstance().getQuoteData().addQuote(quoteRecord);
            }
            // message delivery status
            if (chatItem.hasOutgoing()) {
                Backup.ChatItem.OutgoingMessageDetails outgoingDetails = chatItem.getOutgoing();
                // Only one entry of the send status list is used, whichever findAny returns, and
                // an empty list leaves the receipt status untouched.
                outgoingDetails.getSendStatusList().stream().findAny().ifPresent((sendStatus) -> {
                    Backup.SendStatus.Status deliveryStatus = sendStatus.getDeliveryStatus();
                    
                    Message.ReceiptType ourStatus = Message.ReceiptType.UNKNOWN;
                    // Statuses other than these three keep UNKNOWN; for example a READ status is
                    // stored as ReceiptType.READ together with its last update timestamp.
                    switch (deliveryStatus) {
                        case DELIVERED:
                            ourStatus = Message.ReceiptType.DELIVERY;
                            break;
                        case READ:
                            ourStatus = Message.ReceiptType.READ;
                            break;
                        case VIEWED:
                            ourStatus = Message.ReceiptType.VIEWED;
                            break;
                    }
                    SqliteStorageBean.getInstance().getMessageData().updateReceiptStatus(messageKey, ourStatus, sendStatus.getLastStatusUpdateTimestamp());
                });
            }
        }
    }
    
    /**
     * Converts ranges one by one in their original order into an unmodifiable list.
     */
    static List<BodyRange> createBodyRanges(List<Backup.BodyRange> ranges) {
        return ranges.stream().map(BackupImporter::createBodyRange).toList();
    } 
    
    /**
     * Any range without a style is treated as a mention, and its ACI bytes are converted into the
     * UUID string form.
     */
    static BodyRange createBodyRange(Backup.BodyRange range) {
        if (range.hasStyle()) {
            return BodyRange.fromStyleId(range.getStyleValue(), range.getStart(), range.getLength());
        } else {
            return BodyRange.fromMentionAci(getUuidFromByteString(range.getMentionAci()).toString(), range.getStart(), range.getLength());
        }
    }
    
    /**
     * The first 8 bytes form the most significant half and the next 8 the least significant, both
     * big-endian; input shorter than 16 bytes makes getLong throw, and null input returns null.
     */
    static UUID getUuidFromByteString(ByteString bs) {
        if (bs == null) {
            return null;
        }
        byte[] bytes = bs.toByteArray();
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
        long high = byteBuffer.getLong();
        long low = byteBuffer.getLong();
        return new UUID(high, low);
    }
    
    /**
     * readNBytes blocks until size bytes are read or the stream ends; a short read returns an
     * empty array instead of the partial bytes, and a size below 1 throws.
     */
    private static byte[] readChunk(InputStream is, int size) throws IOException {
        if (size < 1) {
            throw new IllegalArgumentException("No point in reading 0 bytes");
        }
        byte[] block = is.readNBytes(size);
        
        if (block.length < size) {
            LOG.info("Not enough bytes on is. Needed " + size + " but got " + block.length);
            return new byte[] {};
        } else {
            return block;
        }
    }
    
}
