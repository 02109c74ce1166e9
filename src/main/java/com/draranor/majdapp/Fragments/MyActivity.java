/*
 * Lists the member's loyalty transactions fetched from the server. onCreateView attaches
 * TransactionsAdapter to this fragment's own list, reads the type argument and calls
 * LoadTransactions. That method builds a GET URL from the mobile number and card number stored in
 * prefs_235. On success the list is cleared, refilled with the raw JSON objects and the adapter
 * notified; each row is formatted at bind time from optional keys. A refusal, a parse failure or a
 * network error shows a toast instead.
 */
package com.draranor.majdapp.Fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draranor.majdapp.R;
import com.draranor.majdapp.Utils.Config;
import com.draranor.majdapp.app.AppController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import static android.content.Context.MODE_PRIVATE;

/**
 * The member's transactions from the server, filtered by the "transactiontype" argument
 * ("all", "earn" or "redeem"), newest first.
 */
public class MyActivity extends Fragment {

    RecyclerView transactionsRV;
    TextView noTransactionsTV;
    View progress;
    /**
     * TransactionsAdapter keeps this same list object, so LoadTransactions refills it in place
     * rather than replacing it.
     */
    List<JSONObject> transactions = new ArrayList<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_myactivity_layout, container, false);
        transactionsRV = view.findViewById(R.id.home_transactionsRV);
        noTransactionsTV = view.findViewById(R.id.home_noTransactionsTV);
        progress = view.findViewById(R.id.home_transactionsProgress);
        transactionsRV.setLayoutManager(new LinearLayoutManager(getActivity()));
        transactionsRV.setAdapter(new TransactionsAdapter(transactions));

        // Missing arguments or a missing key fall back to "all"; the value goes to the server
        // unchanged as the type parameter.
        String type = getArguments() != null ? getArguments().getString("transactiontype", "all") : "all";
        LoadTransactions(type);
        return view;
    }

    void LoadTransactions(String type) {
        final Context appContext = getActivity().getApplicationContext();
        SharedPreferences sp = appContext.getSharedPreferences("prefs_235", MODE_PRIVATE);
        // A missing mobile number or card number is sent as "0"; with type "earn" the URL ends in
        // "&type=earn".
        String url = Config.getURL(appContext) + "opname=gettransactions"
                + "&mobnum=" + sp.getString("mobilenumber", "0")
                + "&cardno=" + sp.getString("CardNumber", "0")
                + "&type=" + type;
        Log.e("Transactions_URL ", url);
        // The spinner stays up until one of the two listeners hides it.
        progress.setVisibility(View.VISIBLE);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progress.setVisibility(View.GONE);
                try {
                    JSONObject jo = new JSONObject(response);
                    // A refusal toasts the server's Value and shows the empty message; rows from
                    // an earlier load are not cleared.
                    if (!"Done".equals(jo.getString("Response"))) {
                        Toast.makeText(appContext, jo.getString("Value"), Toast.LENGTH_SHORT).show();
                        noTransactionsTV.setVisibility(View.VISIBLE);
                        return;
                    }
                    JSONArray value = jo.getJSONArray("Value");
                    // Cleared just before refilling, so repeated loads never duplicate rows.
                    transactions.clear();
                    for (int i = 0; i < value.length(); i++)
                        transactions.add(value.getJSONObject(i));
                    // An empty Value array shows the no-transactions text over the empty list.
                    noTransactionsTV.setVisibility(transactions.isEmpty() ? View.VISIBLE : View.GONE);
                    transactionsRV.getAdapter().notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Unparseable JSON keeps whatever rows were already shown and only toasts the
                    // retry message.
                    Toast.makeText(appContext, appContext.getText(R.string.errorTryAgain), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                progress.setVisibility(View.GONE);
                // Network failures hide the spinner but leave the empty-state text as it was.
                Toast.makeText(appContext, appContext.getText(R.string.errorTryAgain), Toast.LENGTH_SHORT).show();
            }
        });
        AppController.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Binds raw JSON objects straight from the list it was given; its item count follows that
     * list's current size.
     */
    static class TransactionsAdapter extends RecyclerView.Adapter<TransactionsAdapter.ViewHolder> {
        private final List<JSONObject> transactions;

        TransactionsAdapter(List<JSONObject> transactions) {
            this.transactions = transactions;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.home_transaction_row, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            JSONObject transaction = transactions.get(position);
            Context context = holder.itemView.getContext();
            String brandName = transaction.optString("BrandName", "");
            // The title is Type plus " - BrandName" when a brand name is present, so Type "Earn"
            // with BrandName "Cafe" gives "Earn - Cafe", and with no brand just "Earn".
            holder.title.setText(transaction.optString("Type", "") + (brandName.isEmpty() ? "" : " - " + brandName));
            // Date, points and amount are separated by three spaces; a missing Points or Amount
            // shows as "0", a missing Date as blank.
            holder.detail.setText(transaction.optString("Date", "") + "   " + transaction.optString("Points", "0") + " "
                    + context.getText(R.string.home_points) + "   " + transaction.optString("Amount", "0") + " " + context.getText(R.string.SAR));
        }

        @Override
        public int getItemCount() {
            return transactions.size();
        }

        /**
         * Looks up the two text views once per row view, so binding only sets text.
         */
        static class ViewHolder extends RecyclerView.ViewHolder {
            TextView title, detail;

            ViewHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.home_transTitleTV);
                detail = itemView.findViewById(R.id.home_transDetailTV);
            }
        }
    }
}
