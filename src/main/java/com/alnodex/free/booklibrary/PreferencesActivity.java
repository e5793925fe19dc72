/*
 * Settings screen built from R.xml.preference on the framework PreferenceActivity, with a support
 * toolbar inserted by hand into the view tree. onPostCreate places the toolbar, whose arrow
 * finishes the activity, and records the version name. It then loads the preferences and attaches
 * summaryUpdater to the top-level text preferences so their summaries show current values. When a
 * nested PreferenceScreen opens, onPreferenceTreeClick gives its dialog the activity's background
 * and its own toolbar, whose arrow dismisses that dialog. onCreateView applies the font-size theme
 * and, before Lollipop, supplies AppCompat versions of common widgets.
 */
package com.alnodex.free.booklibrary;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

public class PreferencesActivity extends PreferenceActivity {
    /**
     * Holds the package version name, or "unknown" when the package lookup fails. It is set in
     * onPostCreate.
     */
    private static String appVersion;

    /**
     * One shared listener for every preference it is attached to. It only updates the summary and
     * never rejects a value.
     */
    private static Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String stringValue = newValue.toString();
            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // Returns -1 when the value is not among the entry values, which clears the
                // summary.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);

            } else if (preference instanceof RingtonePreference) {
                // For ringtone preferences, look up the correct display value
                // using RingtoneManager.
                if (TextUtils.isEmpty(stringValue)) {
                    // Empty values correspond to 'silent' (no ringtone).
                    preference.setSummary(R.string.pref_ringtone_silent);

                } else {
                    // For a non-empty value, the value is parsed as a URI and its title is looked
                    // up for the summary.
                    Ringtone ringtone = RingtoneManager.getRingtone(
                            preference.getContext(), Uri.parse(stringValue));

                    if (ringtone == null) {
                        // Clear the summary if there was a lookup error.
                        preference.setSummary(null);
                    } else {
                        // Set the summary to reflect the new ringtone display
                        // name.
                        String name = ringtone.getTitle(preference.getContext());
                        preference.setSummary(name);
                    }
                }

            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            // Returning true lets the new value be saved.
            return true;
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

    }

    /**
     * Only direct children of the root screen are visited, so text preferences nested inside
     * categories or sub-screens get no listener. Each listener is also called once by hand so the
     * summary shows the stored value before any change.
     */
    private void loadPreferences() {

        addPreferencesFromResource(R.xml.preference);
        // The text settings show their current value, and summaryUpdater keeps it up to date.
        PreferenceScreen screen = getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference preference = screen.getPreference(i);
            if (preference instanceof EditTextPreference) {
                preference.setOnPreferenceChangeListener(summaryUpdater);
                summaryUpdater.onPreferenceChange(preference, PreferenceManager
                        .getDefaultSharedPreferences(this).getString(preference.getKey(), ""));
            }
        }
    }
    /**
     * Same mapping as in the borrow screen; any value other than the three known sizes leaves the
     * theme unchanged.
     */
    private void applyFontTheme() {
        String mFontSize = PreferenceManager.getDefaultSharedPreferences(this).getString("font_preference", "Medium");

        if (mFontSize.equals("Small"))
            setTheme(R.style.FontSizeSmall);
        if (mFontSize.equals("Medium"))
            setTheme(R.style.FontSizeMedium);
        if (mFontSize.equals("Large"))
            setTheme(R.style.FontSizeLarge);
    }
    /**
     * Adds a toolbar to a nested screen's dialog. Where the list sits in the tree depends on the
     * platform level: its grandparent from N onward, its parent from Jelly Bean onward, and on
     * older versions the content is rebuilt.
     */
    public void setupToolbar(PreferenceScreen preferenceScreen)
    {
        final Dialog dialog = preferenceScreen.getDialog();
        AppBarLayout layout=null;
        ViewGroup root = (ViewGroup) dialog.findViewById(android.R.id.content);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LinearLayout rootLayout = (LinearLayout) dialog.findViewById(android.R.id.list).getParent().getParent();
            layout = (AppBarLayout) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, rootLayout, false);
            rootLayout.addView(layout, 0); // insert at top
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            LinearLayout rootLayout = (LinearLayout) dialog.findViewById(android.R.id.list).getParent();
            layout = (AppBarLayout) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, rootLayout, false);
            rootLayout.addView(layout, 0); // insert at top
        } else {
            // On older versions, the existing list view is pulled out and stacked under the
            // toolbar in a new vertical layout.
            ListView content = (ListView) root.getChildAt(0);
            root.removeAllViews();

            // create a new LinearLayout to add the AppBarLayout and listview to
            LinearLayout rootLayout = new LinearLayout(this);
            rootLayout.setOrientation(LinearLayout.VERTICAL);
            rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            layout = (AppBarLayout) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);

            rootLayout.addView(layout);
            rootLayout.addView(content);

            root.addView(rootLayout);

        }
        // Expects the toolbar to be the first child of settings_toolbar's root. Its back arrow
        // closes only the dialog, returning to the parent screen.
        Toolbar bar = (Toolbar)layout.getChildAt(0);
        bar.setTitle(preferenceScreen.getTitle());
        bar.setNavigationOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        });
    }
    /**
     * Applies the font theme on each view creation and returns the framework's view whenever it
     * makes one.
     */
    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs)
    {
        applyFontTheme();
        final View result = super.onCreateView(name, context, attrs);
        if (result != null)
            return result;

        // Only below Lollipop are AppCompat widgets substituted for these five names; any other
        // case returns null so normal inflation proceeds.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            switch (name)
            {
                case "EditText":
                    return new AppCompatEditText(this, attrs);
                case "Spinner":
                    return new AppCompatSpinner(this, attrs);
                case "CheckBox":
                    return new AppCompatCheckBox(this, attrs);
                case "RadioButton":
                    return new AppCompatRadioButton(this, attrs);
                case "CheckedTextView":
                    return new AppCompatCheckedTextView(this, attrs);
            }
        }

        return null;
    }
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        AppBarLayout appBar=null;
        // From ICS MR1 onward, the toolbar goes at index 0 of the list's great-grandparent layout,
        // above the list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            LinearLayout rootLayout = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
            appBar = (AppBarLayout) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, rootLayout, false);
            rootLayout.addView(appBar, 0); // insert at top
        } else {
            // On older versions the list is re-added with top padding equal to the action bar
            // height, so the toolbar added after it does not cover the first rows.
            ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
            ListView content = (ListView) root.getChildAt(0);

            root.removeAllViews();

            appBar = (AppBarLayout) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);

            int height;
            TypedValue tv = new TypedValue();
            // The height comes from the theme's actionBarSize. If that attribute does not resolve,
            // the app bar's own height is used.
            if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
                height = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            } else {
                height = appBar.getHeight();
            }

            content.setPadding(0, height, 0, 0);
            root.addView(content);
            root.addView(appBar);
        }
        Toolbar bar = (Toolbar)appBar.getChildAt(0);
        bar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)  {
                finish();
            }

        });
        try {
            // Recorded after the toolbar is in place and before the preferences load.
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }catch (PackageManager.NameNotFoundException nfe) {
            appVersion="unknown";
        }

        // Runs last, once the toolbar is inserted.
        loadPreferences();

    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // The superclass call opens the nested screen and creates its dialog, which the code below
        // then styles.
        super.onPreferenceTreeClick(preferenceScreen,preference);
        if (preference!=null && preference instanceof PreferenceScreen){
            if (((PreferenceScreen)preference).getDialog()!=null) {
                ((PreferenceScreen)preference).getDialog().getWindow().getDecorView().setBackgroundDrawable(this.getWindow().getDecorView().getBackground().getConstantState().newDrawable());
                setupToolbar((PreferenceScreen) preference);

            }
        }

        // Always reports the click as not handled here.
        return false;
    }

}
