/*
 * Shows a title and a body of text given when the fragment is created. newInstance stores both in
 * the fragment's arguments Bundle under "title" and "body", and onViewCreated reads them back into
 * two TextViews of the inflated layout. Because the arguments Bundle is kept when the framework
 * recreates the fragment, the text survives recreation.
 */
package com.evvalia.oa.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evvalia.oa.R;

public class PlaceholderFragment extends Fragment {
    /**
     * The "title" and "body" keys must match the ones read in onViewCreated.
     */
    public static PlaceholderFragment newInstance(String title, String body) {
        PlaceholderFragment f = new PlaceholderFragment();
        Bundle b = new Bundle();
        b.putString("title", title);
        b.putString("body", body);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_placeholder, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Bundle args = getArguments();
        TextView title = view.findViewById(R.id.placeholderTitle);
        // If the arguments or a key are missing, the TextView gets an empty string instead of
        // null.
        title.setText(args != null ? args.getString("title", "") : "");
        TextView body = view.findViewById(R.id.placeholderBody);
        body.setText(args != null ? args.getString("body", "") : "");
    }
}
