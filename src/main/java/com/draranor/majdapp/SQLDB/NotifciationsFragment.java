/*
 * On each view creation, loads every stored notification, marks them all viewed, and binds them to
 * a RecyclerView through a fixed-list adapter. An empty list shows the "no notifications" text
 * instead. The list is read once here, so notifications stored while the tab is open do not appear
 * until the view is created again.
 */
package com.draranor.majdapp.SQLDB;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draranor.majdapp.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * The notifications tab: the stored push messages, newest first. Opening it marks them all
 * viewed, so the overview's bell loses its dot.
 */
public class NotifciationsFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_notifications_layout, container, false);
        // Uses the application context, so the helper does not hold the activity. getActivity() is
        // non-null here because onCreateView runs while the fragment is attached.
        DBHelper dbHelper = new DBHelper(getActivity().getApplicationContext());
        List<DBHelper.NotificationRow> rows = dbHelper.getAllNotifications();
        // Runs after the read, and the query ignores viewed anyway, so the rows that were unread
        // are still shown. Each later visit finds none unread.
        dbHelper.markAllViewed();

        view.findViewById(R.id.home_noNotificationsTV).setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        RecyclerView recyclerView = view.findViewById(R.id.home_notificationsRV);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new NotificationsAdapter(rows));
        return view;
    }

    /**
     * Keeps the list it is given with no update method, so its contents stay as loaded in
     * onCreateView.
     */
    static class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.ViewHolder> {
        private final List<DBHelper.NotificationRow> rows;

        NotificationsAdapter(List<DBHelper.NotificationRow> rows) {
            this.rows = rows;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.home_notification_row, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            DBHelper.NotificationRow row = rows.get(position);
            holder.title.setText(row.title);
            holder.message.setText(row.message);
            // The stored epoch milliseconds are shown in the device's default locale and time
            // zone.
            holder.date.setText(DateFormat.getDateTimeInstance().format(new Date(row.date)));
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        /**
         * Looks up the three text views once, when the row is inflated, so binding only sets text.
         */
        static class ViewHolder extends RecyclerView.ViewHolder {
            TextView title, message, date;

            ViewHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.home_notifTitleTV);
                message = itemView.findViewById(R.id.home_notifMessageTV);
                date = itemView.findViewById(R.id.home_notifDateTV);
            }
        }
    }
}
