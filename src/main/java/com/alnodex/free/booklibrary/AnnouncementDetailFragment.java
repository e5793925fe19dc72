/*
 * Shows one announcement. onCreate reads its id, title, message and image path from the fragment
 * arguments, and onCreateView puts them into the layout's title, message and image views.
 */
package com.alnodex.free.booklibrary;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnodex.free.booklibrary.customview.YQImageView;

public class AnnouncementDetailFragment extends Fragment {

    private String title;
    private String message;
    private String imageUrl;
    private String itemId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must have been set before creation, otherwise this throws. Absent keys
        // leave the field null.
        itemId = getArguments().getString("item_id");
        title = getArguments().getString("item_title");
        message = getArguments().getString("item_message");
        imageUrl = getArguments().getString("item_imageurl");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.annoucementdetail, container,false);
        TextView txtTitle = (TextView)rootView.findViewById(R.id.txtTitle);
        if (txtTitle != null)
            txtTitle.setText(title);
        TextView txtMessage = (TextView)rootView.findViewById(R.id.txtMessage);
        if (txtMessage != null)
            txtMessage.setText(message);
        YQImageView imgAnnouncement = (YQImageView)rootView.findViewById(R.id.imgAnnouncement);
        // The image is requested only for a non-empty path. The path is appended straight to the
        // fixed host prefix, so it must carry its own leading slash.
        if (imgAnnouncement != null)
            if ((imageUrl != null) && (imageUrl.length() > 0))
                imgAnnouncement.setImageFromURL("http://www.booklibrary.example" + imageUrl);
        return rootView;
    }
}
