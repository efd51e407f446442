package com.mivodor.mobileclient.results;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivodor.mobileclient.mitel.R;
import com.mivodor.mobileclient.models.ResultDetail;
import com.mivodor.mobileclient.models.ResultDetailResponse;
import com.mivodor.mobileclient.models.ResultDetailResponseStats;
import com.mivodor.mobileclient.models.ResultDetailResponseSummary;

import app.results.ResultCallback;

/**
 * Rows run in this order: stats header, stats rows, summary header, summary rows, response header,
 * response rows. View types 0 to 5 follow the same order.
 */
class ResultDetailAdapter extends RecyclerView.Adapter<ResultDetailAdapter.DetailViewHolder> {
    private ResultDetail detail;
    private Context context;
    private ResultCallback listener;
    /**
     * These three offsets hold each header's position, and getItemViewType uses them to work out
     * each row's type.
     */
    int headerPosition = 0;
    int summariesStart = 0;
    int responsesStart = 0;

    ResultDetailAdapter(Context context, ResultCallback listener, ResultDetail detail) {
        this.context = context;
        this.listener = listener;
        this.setDetail(detail);
    }

    /**
     * Bind a row of results to the UI.
     */
    @Override
    public void onBindViewHolder(DetailViewHolder holder, int position) {
        int rowType = getItemViewType(position);

        // There's a lot going on in this method - check the position against each type of
        // data in our adapter and display the correct row.

        if (rowType == 1) {
            // Subtracting the header start plus one gives the index within that list. For example,
            // with 2 stats the summary header is at 3, so position 5 maps to summary index 1.
            int pos = position - (headerPosition + 1);
            holder.bindStats(detail.Stats.get(pos));
        } else if (rowType == 3) {
            int pos = position - (summariesStart + 1);
            holder.bindSummary(detail.Summaries.get(pos));
        } else if (rowType == 5) {
            int pos = position - (responsesStart + 1);
            holder.bindResponse(detail.Responses.get(pos));
        }
    }

    /**
     * Make rows out of detail types.
     */
    @Override
    public DetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId = 0;
        switch (viewType) {
            case 0:
                layoutId = R.layout.result_detail_stats_header;
                break;
            case 1:
                layoutId = R.layout.result_detail_stats_row;
            break;
            case 2:
                layoutId = R.layout.result_detail_summary_header;
            break;
            case 3:
                layoutId = R.layout.result_detail_summary_row;
                break;
            case 4:
                layoutId = R.layout.result_detail_response_header;
            break;
            case 5:
                layoutId = R.layout.result_detail_response_row;
        }
        // An unknown view type leaves layoutId at 0, and inflating that throws.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new DetailViewHolder(view, listener);
    }

    /**
     * Set the dataset
     */
    public void setDetail(ResultDetail detail) {
        this.detail = detail;

        // A null detail is stored and the offsets keep their old values, but getItemCount() then fails when
        // it reads the lists.
        if (detail == null)
            return;

        // Store headers for lookup in getItemViewType
        headerPosition = 0;
        // Each section is offset by its header. For example, with 2 stats and 3 summaries,
        // summaries start at 3 and responses start at 3+3+1=7.
        summariesStart = detail.Stats.size() + 1;
        responsesStart = summariesStart + detail.Summaries.size() + 1;
        // Notifies the list that the whole dataset changed.
        notifyDataSetChanged();
    }

    // Returns the total count of items in the list
    @Override
    public int getItemCount() {
        // Return the total number of items from all data types
        int count = detail.Stats.size() + detail.Summaries.size() + detail.Responses.size();
        // When all three lists are empty no headers are shown either. Otherwise all three headers
        // appear, even for an empty section.
        if (count > 0)
            // Don't forget the non-data headers...
            return count + 3;
        return 0;
    }

    // This function helps the adapter to determine which row gets what type of item -
    // headers, normal data rows, etc.
    @Override
    public int getItemViewType(int position) {
        // Header
        if (position == headerPosition)
            return 0;

        if (position < summariesStart)
            return 1;

        // With an empty stats list summariesStart is 1, so no stats rows fall before the summary
        // header.
        if (position == summariesStart)
            return 2;

        if (position < responsesStart)
            return 3;

        if (position == responsesStart)
            return 4;

        return 5;
    }

    /**
     * A viewholder is used for each row - this is where we connect to widgets on the screen
     */
    public class DetailViewHolder extends RecyclerView.ViewHolder {
        // Stats view
        TextView nameView;
        TextView successView;
        TextView busyView;
        TextView warningView;
        TextView errorView;

        // Response view
        TextView responseView;
        ProgressBar progressBar;
        ImageButton locationButton;

        // Reference to events
        ResultCallback listener;

        /**
         * Detail view holder constructor
         */
        DetailViewHolder(View view, final ResultCallback listener) {
            super(view);

            this.nameView = view.findViewById(R.id.result_detail_row_name);
            this.successView = view.findViewById(R.id.result_detail_row_success);
            this.busyView = view.findViewById(R.id.result_detail_row_busy);
            this.warningView = view.findViewById(R.id.result_detail_row_warning);
            this.errorView = view.findViewById(R.id.result_detail_row_error);
            this.responseView = view.findViewById(R.id.result_detail_row_response);
            this.progressBar = view.findViewById(R.id.result_detail_row_progress);
            this.locationButton = view.findViewById(R.id.result_detail_row_location);

            this.listener = listener;
        }

        /**
         * Show a response row; the location button opens the user's location on a map
         */
        public void bindResponse(ResultDetailResponse response) {
            int visibility;

            this.nameView.setText(response.Name);
            this.responseView.setText(response.Response);

            // A coordinate of exactly zero counts as no location, so the button is hidden even for
            // points on the equator or prime meridian.
            if (Math.abs(response.Latitude) > 0 && Math.abs(response.Longitude) > 0) {
                visibility = View.VISIBLE;

                // The listener is set only when there is a location; a recycled row may keep an
                // older listener, but that row's button is hidden.
                this.locationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onResult(response);
                    }
                });
            }
            else
                visibility = View.INVISIBLE;

            // INVISIBLE rather than GONE keeps the row layout aligned.
            this.locationButton.setVisibility(visibility);
        }

        /**
         * Display the statistics of the message that was sent to users
         */
        public void bindStats(ResultDetailResponseStats stats) {
            this.nameView.setText(stats.Name);
            this.successView.setText(Integer.toString(stats.Success));
            this.busyView.setText(Integer.toString(stats.Busy));
            this.warningView.setText(Integer.toString(stats.Warning));
            this.errorView.setText(Integer.toString(stats.Error));
        }

        /**
         * Display summary of responses and feedback in a progress bar
         */
        public void bindSummary(ResultDetailResponseSummary summary) {
            this.nameView.setText(String.format("%s (%d)", summary.Name, summary.Count));
            // The "No Response" summary keeps whatever progress drawable the row already has.
            if (!summary.Name.equals("No Response")) {
                Drawable drawable = summary.Emergency ?
                        context.getResources().getDrawable(R.drawable.progress_red) :
                        context.getResources().getDrawable(R.drawable.progress_green);

                this.progressBar.setProgressDrawable(drawable);
            }
            // The percentage is cut to an int, not rounded: 66.9 becomes 66.
            this.progressBar.setProgress((int)summary.Percentage);
        }
    }
}
