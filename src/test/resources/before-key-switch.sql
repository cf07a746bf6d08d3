-- Test data: a database in the layout just before the primary-key switch. The entity-key and users
-- steps have run, but sticker, sticker_pack, channel, message and recipient have no _id and gaps
-- in their ROWIDs (channel's run past 16), groups still have blocked, and the old recipient triggers
-- are there.
CREATE TABLE recipient (entity_key BLOB, type INTEGER, blocked BOOLEAN DEFAULT 0, phone_number_sharing BOOLEAN DEFAULT 0, phone_number_discoverable BOOLEAN DEFAULT 0);
INSERT INTO recipient (rowid, entity_key, type) VALUES (2, x'a2', 0), (5, x'a5', 1), (6, x'a6', 1), (9, x'a9', 2), (10, x'aa', 2);
CREATE TABLE users (_id INTEGER PRIMARY KEY, entity_key BLOB, recipient_id INTEGER, e164 TEXT, aci TEXT, pni TEXT, profile_key BLOB,
    expiring_profile_key_credential TEXT, sealed_sender_mode INTEGER, about TEXT, about_emoji TEXT, registered INTEGER,
    unregistered_timestamp INTEGER, profile_avatar_url TEXT, profile_avatar_file TEXT, profile_given_name TEXT, profile_family_name TEXT,
    system_given_name TEXT, system_family_name TEXT, username TEXT, phone_number_sharing BOOLEAN DEFAULT 0, phone_number_discoverable BOOLEAN DEFAULT 0);
INSERT INTO users (_id, entity_key, recipient_id, profile_given_name) VALUES (3, x'b3', 2, 'Me'), (4, x'b4', 5, 'Alice'), (8, x'b8', 6, 'Bob');
CREATE TABLE groups (_id INTEGER PRIMARY KEY, entity_key BLOB, recipient_id INTEGER, master_key BLOB, group_identifier BLOB, blocked BOOLEAN);
INSERT INTO groups VALUES
    (3, x'c3', 9, x'2222222222222222222222222222222222222222222222222222222222222222',
        x'0d7c267a57b61910a8ad789e208c66f02cceec011484a98e977fd4e8cd4d9e2d', 0),
    (7, x'c7', 10, x'0102', NULL, 0);
CREATE TABLE group_membership (group_id INTEGER, user_id INTEGER);
INSERT INTO group_membership (rowid, group_id, user_id) VALUES (2, 3, 4), (3, 3, 8), (6, 7, 3);
CREATE TABLE channel (entity_key BLOB, recipient_id INTEGER, last_read INTEGER DEFAULT 0);
INSERT INTO channel (rowid, entity_key, recipient_id) VALUES (2, x'd4', 5), (3, x'd7', 9), (17, x'd8', 6);
CREATE TABLE draft (_id INTEGER PRIMARY KEY, entity_key BLOB, channel_id INTEGER);
INSERT INTO draft VALUES (2, x'e2', 3), (5, x'e5', 2);
CREATE TABLE message (entity_key BLOB, channel_id INTEGER, from_recipient_id INTEGER, to_recipient_id INTEGER, body TEXT, body_ranges TEXT,
    date_sent INTEGER, latest_revision_id INTEGER, original_message_id INTEGER, receipt_type INTEGER, receipt_timestamp INTEGER);
INSERT INTO message (rowid, entity_key, channel_id, from_recipient_id, to_recipient_id, body, date_sent, latest_revision_id, original_message_id) VALUES
    (3, x'f3', 2, 5, 5, 'Hello', 1000, NULL, NULL),
    (5, x'f5', 2, 2, 5, 'Old', 2000, 9, NULL),
    (9, x'f9', 2, 2, 5, 'New', 2100, NULL, 5),
    (12, x'fc', 3, 6, 9, 'Group hi', 3000, NULL, NULL),
    (13, x'fd', 17, 6, 6, 'Bob here', 4000, NULL, NULL);
CREATE VIRTUAL TABLE search_fts USING fts5(body, content='message');
INSERT INTO search_fts(search_fts) VALUES ('rebuild');
CREATE VIRTUAL TABLE search_recipient_fts USING fts5(profile_given_name, profile_family_name, system_given_name, system_family_name, username, content='users');
INSERT INTO search_recipient_fts(search_recipient_fts) VALUES ('rebuild');
CREATE TRIGGER recipient_ai AFTER INSERT ON recipient BEGIN INSERT INTO search_recipient_fts(rowid) VALUES (new.rowid); END;
CREATE TRIGGER recipient_au AFTER UPDATE ON recipient BEGIN INSERT INTO search_recipient_fts(rowid) VALUES (new.rowid); END;
CREATE TRIGGER recipient_ad AFTER DELETE ON recipient BEGIN INSERT INTO search_recipient_fts(search_recipient_fts, rowid) VALUES ('delete', old.rowid); END;
CREATE TABLE attachment (_id INTEGER PRIMARY KEY, entity_key BLOB, message_id INTEGER);
INSERT INTO attachment VALUES (4, x'14', 12);
CREATE TABLE quote (_id INTEGER PRIMARY KEY, entity_key BLOB, message_id INTEGER, quoted_message_id INTEGER, text TEXT, body_ranges TEXT, type INTEGER);
INSERT INTO quote VALUES (3, x'23', 9, 3, 'Hello', NULL, 0), (6, x'26', 13, NULL, 'gone', NULL, 0);
CREATE TABLE reaction (_id INTEGER PRIMARY KEY, entity_key BLOB, message_id INTEGER, recipient_id INTEGER, emoji TEXT, sent_timestamp INTEGER, received_timestamp INTEGER);
INSERT INTO reaction VALUES (2, x'32', 3, 2, '+1', 1100, 1200), (6, x'36', 12, 5, 'ok', 3100, 3200);
CREATE TABLE sticker_pack (entity_key BLOB);
INSERT INTO sticker_pack (rowid, entity_key) VALUES (3, x'43'), (6, x'46');
CREATE TABLE sticker (entity_key BLOB, pack_id INTEGER);
INSERT INTO sticker (rowid, entity_key, pack_id) VALUES (2, x'52', 6), (5, x'55', 3), (6, x'56', 6);
CREATE TABLE key_value (key TEXT PRIMARY KEY, value TEXT);
