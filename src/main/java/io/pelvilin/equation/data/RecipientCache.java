/*
 * Looks up the account's own user, making the account recipient and its user the first time none
 * exists.
 */
package io.pelvilin.equation.data;

import java.util.List;

/**
 * Finds recipients that the program asks for often.
 */
public class RecipientCache {

    private final RecipientData recipientData;
    private final UserData userData;

    RecipientCache(RecipientData recipientData, UserData userData) {
        this.recipientData = recipientData;
        this.userData = userData;
    }

    /**
     * The user of the account's own recipient (type ACCOUNT). Linking the account is a sign-in
     * service that this program does not have, so where the database holds no account yet, the
     * account recipient and its user are made here the first time they are asked for.
     */
    public UserRecord getSelf() {
        // With several ACCOUNT recipients, only the first row that getByType returns is used.
        List<RecipientRecord> accounts = recipientData.getByType(RecipientRecord.Type.ACCOUNT);
        if (accounts.isEmpty()) {
            // create inserts both the recipient and its user row, so the next call finds this
            // account through the branch below.
            return userData.create(RecipientRecord.Type.ACCOUNT);
        }
        return userData.findByRecipientKey(accounts.get(0).key());
    }
}
