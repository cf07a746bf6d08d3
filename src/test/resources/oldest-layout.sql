-- Test data: a database in the oldest layout. Recipients hold the user columns and are known by
-- ROWID alone, message has mentions, groups have group_id and blocked, group_membership has
-- recipient_id and text group ids, no table has entity_key, and quote.quoted_message_id is NOT NULL.
CREATE TABLE recipient (type INTEGER, e164 TEXT, aci TEXT, pni TEXT, profile_key BLOB, expiring_profile_key_credential TEXT,
    sealed_sender_mode INTEGER, about TEXT, about_emoji TEXT, registered INTEGER, unregistered_timestamp INTEGER,
    profile_avatar_url TEXT, profile_avatar_file TEXT, profile_given_name TEXT, profile_family_name TEXT,
    system_given_name TEXT, system_family_name TEXT, username TEXT);
INSERT INTO recipient (rowid, type, e164, aci, profile_key, registered, profile_given_name, system_given_name, username) VALUES
    (1, 0, '+3100000001', '11111111-1111-4111-8111-111111111111', x'0a0b', 1, 'Me', NULL, 'me.01'),
    (3, 1, '+3100000003', '33333333-3333-4333-8333-333333333333', NULL, 1, 'Alice', 'Alicia', NULL),
    (4, 1, NULL, '44444444-4444-4444-8444-444444444444', NULL, 2, 'Bob', NULL, NULL),
    (6, 2, NULL, NULL, NULL, NULL, NULL, NULL, NULL),
    (7, 2, NULL, NULL, NULL, NULL, NULL, NULL, NULL);
CREATE TABLE groups (_id INTEGER PRIMARY KEY, group_id TEXT NOT NULL, recipient_id INTEGER, master_key BLOB, blocked BOOLEAN);
INSERT INTO groups VALUES
    (2, '__signal_group__v2__!cef445027270f4436ba358814ebfca780c71bb12d67fe466d624ea00d1eb744e', 6,
        x'1111111111111111111111111111111111111111111111111111111111111111', 0),
    (5, '__signal_group__v2__!0102', 7, x'0102', 1);
CREATE TABLE group_membership (_id INTEGER PRIMARY KEY, group_id TEXT, recipient_id INTEGER);
INSERT INTO group_membership VALUES
    (1, '__signal_group__v2__!cef445027270f4436ba358814ebfca780c71bb12d67fe466d624ea00d1eb744e', 3),
    (2, '__signal_group__v2__!cef445027270f4436ba358814ebfca780c71bb12d67fe466d624ea00d1eb744e', 4),
    (4, '__signal_group__v2__!0102', 1);
CREATE TABLE channel (recipient_id INTEGER);
INSERT INTO channel (rowid, recipient_id) VALUES (2, 3), (5, 6);
CREATE TABLE message (channel_id INTEGER, from_recipient_id INTEGER, to_recipient_id INTEGER, body TEXT, body_ranges TEXT, mentions TEXT,
    date_sent INTEGER, latest_revision_id INTEGER, original_message_id INTEGER, receipt_type INTEGER, receipt_timestamp INTEGER);
INSERT INTO message (rowid, channel_id, from_recipient_id, to_recipient_id, body, body_ranges, mentions, date_sent, latest_revision_id, original_message_id, receipt_type) VALUES
    (2, 2, 3, 3, 'Hi Me', '0:2:style:1', '3:2:mention:11111111-1111-4111-8111-111111111111', 1000, NULL, NULL, NULL),
    (4, 2, 1, 3, 'Edited', NULL, '0:1:mention:33333333-3333-4333-8333-333333333333', 2000, 6, NULL, 2),
    (6, 2, 1, 3, 'Edited again', '0:6:style:2', NULL, 2100, NULL, 4, 1),
    (7, 5, 4, 6, 'In the group', NULL, NULL, 3000, NULL, NULL, NULL);
CREATE VIRTUAL TABLE search_fts USING fts5(body, content='message');
INSERT INTO search_fts(search_fts) VALUES ('rebuild');
CREATE TABLE attachment (_id INTEGER PRIMARY KEY, message_id INTEGER);
INSERT INTO attachment VALUES (3, 7);
CREATE TABLE quote (_id INTEGER PRIMARY KEY, message_id INTEGER, quoted_message_id INTEGER NOT NULL, text TEXT, body_ranges TEXT, type INTEGER);
INSERT INTO quote VALUES (2, 6, 2, 'Hi Me', NULL, 0);
CREATE TABLE reaction (_id INTEGER PRIMARY KEY, message_id INTEGER, recipient_id INTEGER, emoji TEXT, sent_timestamp INTEGER, received_timestamp INTEGER);
INSERT INTO reaction VALUES (4, 2, 1, '+1', 1100, 1200), (5, 7, 3, 'ok', 3100, 3200);
CREATE TABLE key_value (key TEXT PRIMARY KEY, value TEXT);
INSERT INTO key_value VALUES ('preference.read_receipts', 'true');
