/*
 * Opens one JDBC connection to the SQLite file and builds every table-access object on it, so all
 * of them share that connection. getInstance makes the bean once, on first call; the constructor
 * then either creates every table, when the file has none, or hands itself to PatchTablesBean. The
 * getters hand out the same objects for as long as the bean lives.
 */
package io.pelvilin.equation.data;

import io.pelvilin.equation.data.keyvalue.PreferenceStorage;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Logger;

/**
 * The program's one SQLite database, in the file that the system property equation.db names
 * (equation.db in the working folder when unset). A new database gets every table in its current
 * layout; an existing one is brought up to that layout by PatchTablesBean.
 */
public class SqliteStorageBean {

    private static final Logger LOG = Logger.getLogger(SqliteStorageBean.class.getName());

    /**
     * Set only by getInstance after the constructor has returned; while it is null the next call
     * builds a new bean.
     */
    private static SqliteStorageBean instance;

    private final Connection connection;
    private final RecipientData recipientData;
    private final UserData userData;
    private final RecipientCache recipientCache;
    private final MembershipData membershipData;
    private final GroupData groupData;
    private final ChannelData channelData;
    private final DraftData draftData;
    private final MessageData messageData;
    private final AttachmentData attachmentData;
    private final QuoteData quoteData;
    private final ReactionData reactionData;
    private final StickerPackData stickerPackData;
    private final StickerData stickerData;
    private final SearchRecipientData searchRecipientData;
    private final SearchMessageData searchMessageData;
    private final PreferenceStorage preference;

    /**
     * Synchronized so two threads calling at once can't open two connections; if the constructor
     * throws, instance stays null and the next call tries again.
     */
    public static synchronized SqliteStorageBean getInstance() {
        if (instance == null) {
            instance = new SqliteStorageBean(System.getProperty("equation.db", "equation.db"));
        }
        return instance;
    }

    private SqliteStorageBean(String file) {
        try {
            // SQLite creates the file when it is absent, which is why a new file lands in the
            // empty-tables branch below.
            connection = DriverManager.getConnection("jdbc:sqlite:" + file);
            recipientData = new RecipientData(connection);
            // UserData and GroupData take recipientData, and RecipientCache takes both, so these
            // lines must keep this order.
            userData = new UserData(connection, recipientData);
            recipientCache = new RecipientCache(recipientData, userData);
            membershipData = new MembershipData(connection);
            groupData = new GroupData(connection, recipientData, membershipData);
            channelData = new ChannelData(connection);
            draftData = new DraftData(connection);
            messageData = new MessageData(connection);
            attachmentData = new AttachmentData(connection);
            quoteData = new QuoteData(connection);
            reactionData = new ReactionData(connection);
            stickerPackData = new StickerPackData(connection);
            stickerData = new StickerData(connection);
            searchRecipientData = new SearchRecipientData(connection);
            searchMessageData = new SearchMessageData(connection);
            preference = new PreferenceStorage(connection);
            // A separate DatabaseLayer on the same connection checks for tables; any table at all
            // sends the file to patching instead of creation.
            if (new DatabaseLayer(connection).getTableNames().isEmpty()) {
                LOG.info("Creating the tables of a new database in " + file);
                // users comes before search_recipient_fts, which takes it as its content table
                for (BaseData<?> data : List.of(recipientData, userData, membershipData, groupData, channelData, draftData, messageData,
                        attachmentData, quoteData, reactionData, stickerPackData, stickerData, searchRecipientData, searchMessageData, preference)) {
                    data.createTable();
                }
            } else {
                // Runs last, after every field is set, since PatchTablesBean is given this bean
                // before its constructor ends; instance is still null here, so getInstance would
                // not return this bean yet.
                new PatchTablesBean(this).patchTables();
            }
        } catch (SQLException ex) {
            // The SQLException is kept as the cause, and callers of getInstance see an unchecked
            // exception instead.
            throw new IllegalStateException("Can't open the database in " + file, ex);
        }
    }

    /**
     * The one connection every data object uses; closing it would leave all of them without a
     * database.
     */
    public Connection getConnection() {
        return connection;
    }

    public RecipientData getRecipientData() {
        return recipientData;
    }

    public UserData getUserData() {
        return userData;
    }

    public RecipientCache getRecipientCache() {
        return recipientCache;
    }

    public GroupData getGroupData() {
        return groupData;
    }

    public ChannelData getChannelData() {
        return channelData;
    }

    public DraftData getDraftData() {
        return draftData;
    }

    public MessageData getMessageData() {
        return messageData;
    }

    public AttachmentData getAttachmentData() {
        return attachmentData;
    }

    public QuoteData getQuoteData() {
        return quoteData;
    }

    public ReactionData getReactionData() {
        return reactionData;
    }

    public StickerPackData getStickerPackData() {
        return stickerPackData;
    }

    public StickerData getStickerData() {
        return stickerData;
    }

    public SearchRecipientData getSearchRecipientData() {
        return searchRecipientData;
    }

    public SearchMessageData getSearchMessageData() {
        return searchMessageData;
    }

    public PreferenceStorage preference() {
        return preference;
    }
}
