/*
 * Lists top-level messages from a cursor, one row per message, with its title, relative time and a
 * status icon. CursorItemAdapter calls bindItem with the cursor, and bindTopMessage builds a
 * Message from it and tags the title view with that Message. Both click handlers read the message
 * back from that tag. Tapping the icon of an unsent message resends it through the hosting
 * ChatBoxActivity while a loading view stands in for the icon. Tapping the row opens
 * SubMessageActivity for that message.
 */
package com.alnodex.free.booklibrary.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnodex.free.booklibrary.ChatBoxActivity;
import com.alnodex.free.booklibrary.CursorItemAdapter;
import com.alnodex.free.booklibrary.Message;
import com.alnodex.free.booklibrary.R;
import com.alnodex.free.booklibrary.SubMessageActivity;
import com.alnodex.free.booklibrary.callback.ResultListener;
import com.alnodex.free.booklibrary.customview.GifView;
import com.alnodex.free.booklibrary.net.DateUtils;

public class TopMessageAdapter extends CursorItemAdapter {
    /**
     * Pattern passed to DateUtils.formatRelativeDate. The constructor replaces this default.
     */
    private String dateFormat = "dd/MM/yyyy";
    private Context context;
    private String tag=TopMessageAdapter.class.getSimpleName();
    public TopMessageAdapter(Context context, Cursor cursor,String dateFormat) {
        super(context, cursor);
        this.dateFormat=dateFormat;
        this.context=context;
    }

    public TopMessageHolder inflateHolder(ViewGroup parent, int viewType) {
         // Every view type uses the same item_list_topmsg layout.
         final View view = LayoutInflater.from(parent.getContext())
                 .inflate(R.layout.item_list_topmsg, parent, false);
         return new TopMessageHolder(view);
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindTopMessage((TopMessageHolder) holder, cursor);
    }

    public void bindTopMessage(TopMessageHolder holder, Cursor cursor) {
        // Message.fromCursor reads the row the cursor is on when bindItem is called.
        final Message message = Message.fromCursor(cursor);       
        if (message.getCreated() != null) {
            String dateStr = DateUtils.formatRelativeDate(dateFormat, message.getCreated());
            holder.timeText.setText(dateStr);
        }
        // The tag is the holder's only link to its current message, and both click handlers read
        // it.
        holder.titleText.setTag(message);
        holder.titleText.setText(message.getTitle());
        // A recycled row may still show another message's icon or loading view, so both are reset.
        if(holder.loadingView!=null)
        holder.loadingView.setVisibility(View.GONE);
        if(holder.iconView!=null){
            holder.iconView.setVisibility(View.VISIBLE);
            // Only unsent messages get the error icon; a sent one shows the row's plain icon.
            holder.iconView.setImageDrawable(context.getResources().getDrawable(message.isSent() ? R.drawable.ic_assignment_black_24dp : R.drawable.error));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    /**
     * timeText, titleText and iconView are used directly, so item_list_topmsg must contain them.
     * loadingView is checked before each use and may be absent.
     */
    public static class TopMessageHolder extends RecyclerView.ViewHolder {
        public TextView timeText;
        public TextView titleText;
        public ImageView iconView ;
        public GifView loadingView;
        public TopMessageHolder(View view) {
            super(view);
            this.timeText = (TextView) view.findViewById(R.id.itemtime);
            this.titleText = (TextView) view.findViewById(R.id.itemtitle);
            this.iconView = (ImageView)view.findViewById(R.id.icon);
              this.loadingView=(GifView)view.findViewById(R.id.iconloading);
            // Tapping the icon resends the message while showing a loading animation
            this.iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                     Message message=(Message)titleText.getTag();
                    // A message already sent is not sent again.
                    if(message!=null&&message.isSent())
                        return;
                    // The icon hides and the loading view shows before the send. On success the
                    // loading view hides; on failure it hides and the icon reappears.
                    iconView.setVisibility(View.GONE);    
                    if(loadingView!=null)
                    loadingView.setVisibility(View.VISIBLE);
                    // The activity comes from the view's context, or from its base context when
                    // the view's own context is not an Activity.
                    ContextWrapper context= (ContextWrapper) view.getContext();
                    Activity activity=null;
                    if(context!=null){
                        if(context instanceof Activity ){
                            activity=(Activity)context;
                        }else{
                            ContextWrapper baseContext= (ContextWrapper) context.getBaseContext();
                            if(baseContext instanceof  Activity){
                                activity=(Activity)baseContext;
                            }
                        }

                    }
                    if(activity!=null){
                        // The activity must be a ChatBoxActivity, and the send is skipped when the
                        // tag holds no message.
                        ChatBoxActivity chatBoxActivity =(ChatBoxActivity)activity;
                       if(chatBoxActivity!=null&&message!=null){
                           chatBoxActivity.sendMessage(message, new ResultListener() {
                               @Override
                               public void onResult(boolean success) {
                                   // On success the icon stays hidden until the row is bound
                                   // again. bindTopMessage then shows it with the icon matching
                                   // the sent state read from the cursor row.
                                   if(success){
                                       if(loadingView!=null)
                                       loadingView.setVisibility(View.GONE);
                                   }else{
                                       if(loadingView!=null)
                                       loadingView.setVisibility(View.GONE);
                                       iconView.setVisibility(View.VISIBLE);                                      
                                   }
                               }
                           });
                       }   
                        // The toast appears whenever an activity was found, whether or not a send
                        // was started.
                        Toast.makeText(activity.getApplicationContext(),"Icon clicked",Toast.LENGTH_LONG).show();                     
                    }                  
                }
            });
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The message comes from the tag set in bindTopMessage, so the row must have
                    // been bound before it is clicked.
                    final Message message = (Message) titleText.getTag();
                    Log.e("TopMessage","ExampleMessage:"+message.getTitle());
                    ContextWrapper context= (ContextWrapper) view.getContext();
                    Activity activity=null;
                    if(context!=null){
                        // Unlike the icon handler, only the view's own context is checked, so a
                        // context that merely wraps an activity opens nothing.
                        if(context instanceof Activity ){
                            activity=(Activity)context;                          
                        }
                        if(activity!=null){
                            ChatBoxActivity chatBoxActivity =(ChatBoxActivity)activity;                            
                            String token =chatBoxActivity!=null?(chatBoxActivity.getToken()):"";
                            // The extras carry the message's local and server ids as strings, its
                            // body and title, and the activity's token under AuthToken.
                            Intent intent = new Intent(activity, SubMessageActivity.class);
                            intent.putExtra("item_id", String.valueOf(message.getMessageId()));
                            intent.putExtra("item_sid", String.valueOf(message.getServerId()));
                            intent.putExtra("pmessage", message.getBody());
                            intent.putExtra("ptitle", message.getTitle());
                            intent.putExtra("AuthToken", token);
                            activity.startActivity(intent);
                        }

                    }
                }
            });
        }
    }
}
