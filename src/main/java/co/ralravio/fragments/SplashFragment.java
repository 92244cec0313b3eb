/*
 * Builds the splash view in code rather than from a layout: a single TextView is returned as the
 * root, so its centred text and its background cover the whole fragment.
 */
package co.ralravio.fragments;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.ralravio.R;

/**
 * Placeholder splash: the app name in white on the primary colour, over the whole screen.
 */
public class SplashFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        view.setText(R.string.app_name);
        // 32 is in scaled pixels, the unit that setTextSize(float) uses.
        view.setTextSize(32);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundResource(R.color.primary);
        return view;
    }
}
