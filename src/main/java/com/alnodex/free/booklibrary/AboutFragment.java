/*
 * Builds the about screen in code as a single TextView holding the app name, a space and the
 * version name read from the package manager.
 */
package com.alnodex.free.booklibrary;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the application name and its version name.
 */
public class AboutFragment extends Fragment {

    public AboutFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        // Stays empty if the package lookup throws, so the text then ends with the app name and a
        // trailing space.
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        TextView textView = new TextView(context);
        textView.setText(getString(R.string.app_name) + " " + version);
        return textView;
    }
}
