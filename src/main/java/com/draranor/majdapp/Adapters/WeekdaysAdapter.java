/*
 * Binds one row per WeekdaysObject, showing the day name and its hours. onBindViewHolder treats
 * the hours list as a flat sequence of alternating opening and closing times, converts each with
 * Convert24to12 and joins them into one text. When the list is null or empty it shows the closed
 * text instead.
 */
package com.draranor.majdapp.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draranor.majdapp.Model.WeekdaysObject;
import com.draranor.majdapp.R;
import com.draranor.majdapp.Utils.CommonFunctions;

import java.util.List;

/**
 * The week's opening hours: a day name and its "open - close" pairs in 12 h form, one pair a line.
 */
public class WeekdaysAdapter extends RecyclerView.Adapter<WeekdaysAdapter.ViewHolder> {

    private List<WeekdaysObject> weekdays;
    private Context context;

    public WeekdaysAdapter(List<WeekdaysObject> weekdays, Context context) {
        this.weekdays = weekdays;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.weekday_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        WeekdaysObject day = weekdays.get(position);
        holder.dayTV.setText(day.getDayStr());

        List<String> hours = day.getHours();
        // A null or empty hours list means the day is shown as closed and no joining is done.
        if (hours == null || hours.isEmpty()) {
            holder.hoursTV.setText(context.getText(R.string.brands_closed));
            return;
        }
        StringBuilder hoursString = new StringBuilder();
        // Even indices are openings followed by " - "; odd indices are closings followed by a line
        // break unless they are last. Four times A, B, C, D give "A - B", a line break, then "C -
        // D". An odd count ends the text with " - ".
        for (int p = 0; p < hours.size(); p++) {
            hoursString.append(new CommonFunctions().Convert24to12(hours.get(p)));
            if (p % 2 == 0) {
                hoursString.append(" - ");
            } else if (p + 1 != hours.size()) {
                hoursString.append("\n");
            }
        }
        // The builder is passed directly, since setText accepts any CharSequence.
        holder.hoursTV.setText(hoursString);
    }

    @Override
    public int getItemCount() {
        return weekdays.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView dayTV, hoursTV;

        public ViewHolder(View itemView) {
            super(itemView);
            dayTV = itemView.findViewById(R.id.weekdayDayTV);
            hoursTV = itemView.findViewById(R.id.weekdayHoursTV);
        }
    }
}
