// Stand-in for com.google.android.gms.common.AccountPicker (Google Play services): builds the
// intent that lets the user choose an account. Without Play services it is the platform's own
// account chooser (AccountManager.newChooseAccountIntent) with the same allowed account types.
package com.google.android.gms.common;

import android.accounts.AccountManager;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class AccountPicker {
    private AccountPicker() {
    }

    public static final class AccountChooserOptions {
        private final List<String> allowableAccountTypes;

        private AccountChooserOptions(List<String> allowableAccountTypes) {
            this.allowableAccountTypes = allowableAccountTypes;
        }

        public static final class Builder {
            private List<String> allowableAccountTypes;

            public Builder setAllowableAccountsTypes(List<String> types) {
                allowableAccountTypes = types == null ? null : new ArrayList<>(types);
                return this;
            }

            public AccountChooserOptions build() {
                return new AccountChooserOptions(allowableAccountTypes);
            }
        }
    }

    public static Intent newChooseAccountIntent(AccountChooserOptions options) {
        String[] types = options.allowableAccountTypes == null
                ? null : options.allowableAccountTypes.toArray(new String[0]);
        // Only the account types are passed on, as these options carry nothing else the real
        // picker honours.
        return AccountManager.newChooseAccountIntent(null, null, types, null, null, null, null);
    }
}
