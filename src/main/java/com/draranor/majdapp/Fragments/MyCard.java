/*
 * Shows the member's card from values already stored in prefs_235, with no server call. Each value
 * is read once as the view is created, so later changes to prefs_235 appear only when the view is
 * built again. A missing value shows as an empty name or as "-" after its label.
 */
package com.draranor.majdapp.Fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.draranor.majdapp.R;

import static android.content.Context.MODE_PRIVATE;

/**
 * The member's loyalty card, from the profile stored in prefs_235 at sign-up / sign-in.
 */
public class MyCard extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_mycard_layout, container, false);
        SharedPreferences sp = getActivity().getApplicationContext().getSharedPreferences("prefs_235", MODE_PRIVATE);

        ((TextView) view.findViewById(R.id.home_cardNameTV)).setText(sp.getString("FullName", ""));
        ((TextView) view.findViewById(R.id.home_myCardNumberTV)).setText(getText(R.string.home_card_number) + ": " + sp.getString("CardNumber", "-"));
        ((TextView) view.findViewById(R.id.home_myCardTierTV)).setText(getText(R.string.home_card_tier) + ": " + sp.getString("cardType", "-"));
        ((TextView) view.findViewById(R.id.home_myCardMemberIdTV)).setText(getText(R.string.home_member_id) + ": " + sp.getString("MemberID", "-"));
        return view;
    }
}
