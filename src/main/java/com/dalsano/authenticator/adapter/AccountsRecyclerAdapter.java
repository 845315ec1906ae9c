/*
 * Shows stored accounts as a list of rows, each with its current one-time code, a progress
 * indicator and a name, and lets the user rename or delete an account from a long-press menu.
 * setAccounts replaces the list, forces new codes and refreshes the empty view, and updateCodes is
 * called again to refresh codes and progress in rows on screen. Codes and progress live in a
 * per-account cache keyed by id, so bindRow only copies cached values. A long press marks the row
 * as selected, and each later dialog outcome or background task result clears that selection.
 * Renames and deletes run as database tasks on AsyncTask.SERIAL_EXECUTOR, and their results update
 * the list on the main thread.
 */
package com.dalsano.authenticator.adapter;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalsano.authenticator.BoomAuthenticatorApplication;
import com.dalsano.authenticator.R;
import com.dalsano.authenticator.crypto.RsaCipher;
import com.dalsano.authenticator.keystore.TimeSync;
import com.dalsano.authenticator.otp.Totp;
import com.dalsano.authenticator.otp.TotpCounter;
import com.dalsano.authenticator.persistence.database.AppDatabase;
import com.dalsano.authenticator.persistence.model.Account;
import com.dalsano.authenticator.ui.ProgressIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An adapter that populates a list of accounts
 */
public class AccountsRecyclerAdapter extends RecyclerView.Adapter<AccountsRecyclerAdapter.AccountViewHolder>
        implements View.OnLongClickListener {
    /**
     * Used as the log tag in updateEmptyState.
     */
    private static final String TAG = AccountsRecyclerAdapter.class.toString();
    /**
     * Both the time window and the progress shown in every row come from this counter in
     * updateCodes.
     */
    private final TotpCounter totpCounter;
    /**
     * Synchronized because the background tasks call contains on it while the main thread reads
     * and changes it.
     */
    private final List<Account> accounts =
            Collections.synchronizedList(new ArrayList<Account>());
    private LayoutInflater inflater;
    private AppCompatActivity activity;
    private View emptyView;
    private RecyclerView recyclerView;
    /**
     * The long-pressed account whose row is painted with highlightColor; bindRow compares it by
     * reference, not with equals.
     */
    private Account selectedAccount;
    private int highlightColor;
    /**
     * Holds the last code and progress for each account id; entries are created on first lookup
     * and kept across setAccounts.
     */
    private AccountRowStateCache rowStates = new AccountRowStateCache();
    /**
     * Counter value seen by the last updateCodes call; starting at Long.MIN_VALUE makes the first
     * call see a changed window.
     */
    private long lastTimeWindow = Long.MIN_VALUE;

    public AccountsRecyclerAdapter(AppCompatActivity activity) {
        // Stable ids are what let updateCodes find on-screen holders with findViewHolderForItemId
        // using account ids.
        setHasStableIds(true);
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.totpCounter = new TotpCounter(30L);
    }

    @Override
    public int getItemCount() {
        return accounts == null ? 0 : accounts.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The layout id doubles as the view type, and inflateViewHolder inflates it directly.
        return R.layout.account_row;
    }

    /**
     * Uses List.indexOf, so the match depends on Account's equals and returns -1 once the account
     * has left the list.
     */
    protected int findPosition(Account account) {
        return accounts.indexOf(account);
    }

    @Override
    public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(AccountViewHolder holder, int position) {
        bindRow(holder, position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        // Resolved once here; bindRow uses it for the selected row.
        highlightColor = ContextCompat.getColor(activity, R.color.account_row_background_color_pressed);
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
    }

    /**
     * Copies cached state into the holder and does not compute codes, so a row bound before any
     * updateCodes call shows an empty code and zero progress.
     */
    public void bindRow(final AccountViewHolder holderView,
                        int position) {
        // The holder is kept from being recycled while its views are filled, and is released again
        // at the end.
        holderView.setIsRecyclable(false);
        Account account = accounts.get(position);
        // onLongClick reads this tag to learn which account was pressed.
        holderView.itemView.setTag(account);
        AccountRowStateCache.AccountRowState rowState = rowStates.getState(account);
        holderView.otpView.setText(rowState.code);
        holderView.nameView.setText(holderView.itemView.getContext().getString(
                R.string.account_name_format, account.getUserName()));
        holderView.progressView.setProgress(rowState.progress);
        if (selectedAccount == account) {
            holderView.itemView.setBackgroundColor(highlightColor);
        } else {
            holderView.itemView.setBackgroundResource(R.drawable.account_row_background);
        }
        holderView.setIsRecyclable(true);
    }

    /**
     * A name that is blank after trimming is not saved: the user sees a message, the selection is
     * cleared and the row redrawn.
     */
    protected void renameAccount(Account account, String name) {
        if (name.trim().length() == 0) {
            Snackbar.make(recyclerView, R.string.invalid_account, Snackbar.LENGTH_INDEFINITE)
                    .setAction(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Do nothing.
                        }
                    }).show();
            if (account == selectedAccount) {
                selectedAccount = null;
            }
            int position = findPosition(account);
            if (position >= 0) {
                notifyItemChanged(position);
            }
            return;
        }
        // The in-memory account is changed before the database write, so the list shows the new
        // name even if the update later fails.
        account.setUserName(name);
        // The serial executor runs edits and deletes one at a time in the order they were
        // requested.
        new EditAccountTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, account);
    }

    /**
     * Needs emptyView and an attached RecyclerView, because updateEmptyState uses both.
     */
    public void setAccounts(List<Account> accounts) {
        this.accounts.clear();
        this.accounts.addAll(accounts);
        // Forcing makes every account get a fresh code, even for ids whose cached code is from the
        // current window.
        updateCodes(true);
        notifyDataSetChanged();
        updateEmptyState();
    }

    @Override
    public long getItemId(int position) {
        // The account id becomes the row id that updateCodes later passes to
        // findViewHolderForItemId.
        return accounts.get(position).getId();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView view) {
        super.onDetachedFromRecyclerView(view);
        // Only the view this adapter last attached to is forgotten; detaching any other view
        // leaves the references in place.
        if (recyclerView == view) {
            recyclerView = null;
            emptyView = null;
        }
    }

    protected void showEditDialog(final Account account) {
        View accountDetailsView = LayoutInflater.from(activity).inflate(
                R.layout.edit_account, null, false);
        final TextInputEditText accountNameText = accountDetailsView.findViewById(
                android.R.id.text1);
        // Input filters come from the application class and are applied before the current name is
        // set.
        accountNameText.setFilters(BoomAuthenticatorApplication.noColonFilters);
        accountNameText.setText(account.getUserName());
        // Puts the cursor after the existing name.
        accountNameText.setSelection(accountNameText.getText().length());

        // Neither back nor an outside tap closes this dialog, so its buttons decide the outcome.
        // Save clears the selection in renameAccount or EditAccountTask; Cancel clears it here.
        AlertDialog accountDetailsDialog = new AlertDialog.Builder(activity)
                .setTitle("     ")
                .setView(accountDetailsView)
                .setIcon(android.R.drawable.ic_menu_edit)
                .setCancelable(false)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        renameAccount(account, accountNameText.getText().toString());
                    }
                })
                .setNegativeButton(
                        android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (account == selectedAccount) {
                                    selectedAccount = null;
                                }
                                int position = findPosition(account);
                                if (position >= 0) {
                                    notifyItemChanged(position);
                                }
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (account == selectedAccount) {
                            selectedAccount = null;
                        }
                        int position = findPosition(account);
                        if (position >= 0) {
                            notifyItemChanged(position);
                        }
                    }
                })
                .create();
        accountDetailsDialog.setCanceledOnTouchOutside(false);
        accountDetailsDialog.show();
    }

    /**
     * Works out the current counter and progress from the system clock plus the TimeSync offset,
     * then updates each account's cached state. It writes straight into visible holders instead of
     * notifying the adapter. A code is kept only when force is false, the counter equals
     * lastTimeWindow and the cached code is non-empty. For example, a second call within the same
     * window with cached code "123456" keeps that code, while a call after the counter has moved
     * on makes new codes for every account.
     */
    public void updateCodes(boolean force) {
        long currentTime = System.currentTimeMillis()
                + TimeSync.getInstance().getTimeOffset();
        long counter = totpCounter.getCounter(currentTime);
        float progress = totpCounter.getProgress(currentTime);
        boolean windowChanged = counter != lastTimeWindow;
        for (Account account : accounts) {
            AccountRowStateCache.AccountRowState rowState = rowStates.getState(account);
            // Progress changes on every call even when the code is kept.
            rowState.progress = progress;
            boolean keepCode = !force && !windowChanged
                    && rowState.code != null && !rowState.code.isEmpty();
            if (!keepCode) {
                try {
                    rowState.code = Totp.generateCode(account.getSecretKey(), counter, 6);
                } catch (IllegalArgumentException e) {
                    rowState.code = activity.getString(R.string.invalid_secretkey);
                } catch (RsaCipher.CipherException e) {
                    rowState.code = activity.getString(R.string.cannot_decrypt_secret_key);
                }
            }
            if (recyclerView != null) {
                // Returns null for rows not currently laid out; those get the cached values from
                // bindRow when they are bound.
                AccountViewHolder holder = (AccountViewHolder) recyclerView.findViewHolderForItemId(account.getId());
                if (holder != null) {
                    holder.otpView.setText(rowState.code);
                    holder.progressView.setProgress(rowState.progress);
                }
            }
        }
        // Stored after the loop, so every account in one call is compared against the same
        // previous window.
        lastTimeWindow = counter;
    }

    public AccountViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(viewType, parent, false);
        return new AccountViewHolder(v);
    }

    /**
     * Deleting starts DeleteAccountTask; Cancel or a dialog cancel clears the selection and
     * redraws the row. Back and outside taps do not close the dialog.
     */
    protected void showDeleteDialog(final Account account) {
        AlertDialog deleteDialog = new AlertDialog.Builder(activity)
                .setIcon(R.drawable.ic_delete_24dp)
                .setCancelable(false)
                .setTitle(R.string.delete)
                .setMessage(R.string.remove_account_dialog_message)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new DeleteAccountTask().executeOnExecutor(
                                AsyncTask.SERIAL_EXECUTOR, account);
                    }
                })
                .setNegativeButton(
                        android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (account == selectedAccount) {
                                    selectedAccount = null;
                                }
                                int position = findPosition(account);
                                if (position >= 0) {
                                    notifyItemChanged(position);
                                }
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (account == selectedAccount) {
                            selectedAccount = null;
                        }
                        int position = findPosition(account);
                        if (position >= 0) {
                            notifyItemChanged(position);
                        }
                    }
                })
                .create();
        deleteDialog.setCanceledOnTouchOutside(false);
        deleteDialog.show();
    }

    /**
     * Needs both recyclerView and emptyView to be set, which holds only after attachment and
     * setEmptyView; both are cleared on detach.
     */
    protected void updateEmptyState() {
        Log.d(TAG, "??? xyz123 Inside updateData : accountList.size() = " + accounts.size());
        if (accounts.isEmpty()) {
            recyclerView.setVisibility(TextView.GONE);
            emptyView.setVisibility(TextView.VISIBLE);
        } else {
            emptyView.setVisibility(TextView.GONE);
            recyclerView.setVisibility(TextView.VISIBLE);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // The tag was set to the row's account in bindRow.
        final Account account = (Account) view.getTag();
        selectedAccount = account;
        // Redraws the row so bindRow paints it with the highlight color.
        notifyItemChanged(findPosition(account));
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(account.getUserName())
                .setItems(R.array.account_row_options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 opens the rename dialog and item 1 the delete dialog; those
                        // dialogs clear the selection later.
                        switch (which) {
                            case 0:
                                showEditDialog(account);
                                break;
                            case 1:
                                showDeleteDialog(account);
                                break;
                            default:
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (account == selectedAccount) {
                            selectedAccount = null;
                        }
                        notifyItemChanged(findPosition(account));
                    }
                }).setCancelable(false).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Returning true consumes the long press.
        return true;
    }

    private static class AccountRowStateCache {
        private SparseArray<AccountRowState> states = new SparseArray<AccountRowState>();

        private static class AccountRowState {
            public String code = "";
            public float progress = 0;
        }

        /**
         * Creates a blank state (empty code, zero progress) on first lookup and returns the same
         * object afterwards. Callers can therefore change its fields in place. Synchronized so
         * that two callers asking for the same id get one shared object.
         */
        public synchronized AccountRowState getState(Account account) {
            int keyId = account.getId();
            AccountRowState rowState = states.get(keyId);
            if (rowState == null) {
                rowState = new AccountRowState();
                states.put(keyId, rowState);
            }
            return rowState;
        }
    }

    public class AccountViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView otpView;
        public ProgressIndicator progressView;

        public AccountViewHolder(View root) {
            super(root);

            // Each row's long press goes to the adapter's onLongClick.
            root.setOnLongClickListener(AccountsRecyclerAdapter.this);

            this.otpView = root.findViewById(R.id.otp_pin);
            this.nameView = root.findViewById(R.id.account_name);
            this.progressView = root.findViewById(android.R.id.progress);
        }
    }

    /**
     * Deletes the account from the database in the background. It then removes the row on the main
     * thread if the account is still in the list.
     */
    private class DeleteAccountTask extends AsyncTask<Account, Void, Account> {

        protected Account doInBackground(Account... params) {
            Account account;
            Log.e("DeleteAccount", params[0].toString());
            try {
                account = params[0];
                AppDatabase.getInstance().getAccountDao().delete(account);
                // Null is returned if the account left the list while the delete ran, and
                // showDeleteResult then does nothing.
                return accounts.contains(account) ? account : null;
            } catch (Throwable throwable) {
                Log.e("AccountsRecyclerAdapter", throwable.toString(), throwable);
            }
            // Any exception from the DAO is logged and ends as null.
            return null;
        }

        protected void showDeleteResult(Account account) {
            if (account != null) {
                Snackbar.make(recyclerView, activity.getString(R.string.delete_account_message,
                        account.getUserName()), Snackbar.LENGTH_INDEFINITE)
                        .setAction(android.R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Do nothing.
                            }
                        })
                        .show();
                if (selectedAccount == account) {
                    selectedAccount = null;
                }
                // Position is looked up again now because the list may have changed since the task
                // started.
                int position = findPosition(account);
                if (position >= 0) {
                    accounts.remove(position);
                    notifyItemRemoved(position);
                    // Switches to the empty view when the last account is removed.
                    updateEmptyState();
                }
            }
        }

        protected void onPostExecute(Account account) {
            showDeleteResult(account);
        }
    }

    /**
     * Writes the renamed account to the database in the background. On success it shows a
     * confirmation, clears the selection and redraws the row.
     */
    private class EditAccountTask extends AsyncTask<Account, Void, Account> {

        protected Account doInBackground(Account... params) {
            Account account;
            try {
                account = params[0];
                AppDatabase.getInstance().getAccountDao().update(account);
                // Null here or from a failed update means the list is left unchanged.
                return accounts.contains(account) ? account : null;
            } catch (Throwable throwable) {
                Log.e("AccountsRecyclerAdapter", throwable.toString(), throwable);
            }
            return null;
        }

        protected void showEditResult(Account account) {
            if (account != null) {
                Snackbar.make(recyclerView, R.string.edit_account_message, Snackbar.LENGTH_INDEFINITE)
                        .setAction(android.R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Do nothing.
                            }
                        })
                        .show();
                int position = findPosition(account);
                if (selectedAccount == account) {
                    selectedAccount = null;
                }
                if (position >= 0) {
                    notifyItemChanged(position);
                }
            }
        }

        protected void onPostExecute(Account account) {

            showEditResult(account);
        }
    }
}
