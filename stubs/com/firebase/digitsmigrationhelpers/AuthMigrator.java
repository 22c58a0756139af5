// Stand-in for the Digits-to-Firebase AuthMigrator (the real library is not served here): there
// are no Digits sessions to migrate, so migrate() completes successfully at once.
package com.firebase.digitsmigrationhelpers;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AuthMigrator {

    private static final AuthMigrator sInstance = new AuthMigrator();

    public static AuthMigrator getInstance() {
        return sInstance;
    }

    public Task<Void> migrate(boolean cleanupDigitsSession) {
        return Tasks.forResult(null);
    }
}
