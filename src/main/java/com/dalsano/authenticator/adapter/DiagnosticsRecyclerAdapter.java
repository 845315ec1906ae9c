/*
 * Shows a single diagnostics row with the current time formatted in the Asia/Hong_Kong time zone.
 * Rows come from the DiagnosticRow enum, and each row's id is its position, which matches the enum
 * ordinal. The adapter keeps a list of the RecyclerViews it is attached to. updateTimes uses that
 * list to rewrite the time text of visible holders directly, without rebinding.
 */
package com.dalsano.authenticator.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalsano.authenticator.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class DiagnosticsRecyclerAdapter extends RecyclerView.Adapter<DiagnosticsRecyclerAdapter.DiagnosticsViewHolder> {
    /**
     * Built with a fixed pattern and the Asia/Hong_Kong zone, so the shown time does not follow
     * the device zone.
     */
    private final SimpleDateFormat dateFormat;
    /**
     * Views are added on attach and removed on detach, and updateTimes walks them.
     */
    private final List<RecyclerView> attachedViews;

    private enum DiagnosticRow {
        CURRENT_DEVICE_TIME_IN_HK_TIMEZONE;

        /**
         * Cached values() array; its length is the item count.
         */
        public static final DiagnosticRow[] ROWS = DiagnosticRow.values();

        public static int count() {
            return ROWS.length;
        }
    }

    public DiagnosticsRecyclerAdapter() {
        setHasStableIds(true);
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Hong_Kong"));
        attachedViews = new ArrayList<RecyclerView>();
    }

    private String formatTime(Context context) {
        return String.format("%s:   %s (HKT)",
                context.getString(R.string.date_and_time),
                dateFormat.format(new Date()));
    }

    @Override
    public int getItemCount() {
        return DiagnosticRow.count();
    }

    @Override
    public DiagnosticsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(DiagnosticsViewHolder holder, int position) {
        bindRow(holder, position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        attachedViews.add(recyclerView);
    }

    public void bindRow(DiagnosticsViewHolder holderView, int position) {
        // Position equals the enum ordinal, so position 0 is the time row.
        DiagnosticRow row = DiagnosticRow.values()[position];
        switch (row) {
            case CURRENT_DEVICE_TIME_IN_HK_TIMEZONE:
                holderView.timeView.setText(formatTime(holderView.itemView.getContext()));
                break;
        }
    }

    @Override
    public long getItemId(int position) {
        // Positions within the enum return themselves, giving the time row id 0; other positions
        // use the default.
        if (position >= 0 && position < DiagnosticRow.count()) {
            return position;
        }
        return super.getItemId(position);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        attachedViews.remove(recyclerView);
    }

    public DiagnosticsViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.diagnostics_row, parent, false);
        return new DiagnosticsViewHolder(view);
    }

    public void updateTimes() {
        if (attachedViews == null) {
            return;
        }
        for (RecyclerView recyclerView : attachedViews) {
            // Looks up by the row's ordinal, which matches the id from getItemId. Holders not on
            // screen return null and are skipped.
            DiagnosticsViewHolder holder = (DiagnosticsViewHolder) recyclerView.findViewHolderForItemId(
                    DiagnosticRow.CURRENT_DEVICE_TIME_IN_HK_TIMEZONE.ordinal());
            if (holder == null) {
                continue;
            }
            holder.timeView.setText(formatTime(holder.itemView.getContext()));
        }
    }

    public static class DiagnosticsViewHolder extends RecyclerView.ViewHolder {
        private final TextView timeView;

        public DiagnosticsViewHolder(View root) {
            super(root);
            this.timeView = root.findViewById(R.id.textView);
        }
    }
}
