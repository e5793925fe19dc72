/*
 * Shows message bubbles from a cursor with a header row on top, building on BaseCursorAdapter.
 * Each cursor row becomes a MessageReply. A message whose isReply() is true gets view type 1 and
 * the messageitemleft layout, while the header (type 0) and all other messages (type 2) use
 * messageitemright. bindMessage fills the text, a fixed bubble width and a relative date, and for
 * type 2 it also shows whether the message was sent. Tapping the time label of a type 2 message
 * tagged as unsent resends it through the hosting SubMessageActivity and updates the label and
 * arrow from the result.
 */
package com.alnodex.free.booklibrary.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnodex.free.booklibrary.MessageReply;
import com.alnodex.free.booklibrary.R;
import com.alnodex.free.booklibrary.SubMessageActivity;
import com.alnodex.free.booklibrary.callback.ResultListener;
import com.alnodex.free.booklibrary.net.DateUtils;

public class MessageAdapter extends BaseCursorAdapter {
    private Context context;
    /**
     * Width in pixels from which each bubble's text width is derived; see bindMessage.
     */
    private int bubbleWidth = -1;  
    private int textWidth = -1;
    private String emptyText = "";
    /**
     * Pattern passed to DateUtils.formatRelativeDate for message times. The constructor replaces
     * this default.
     */
    private String dateFormat = "dd/MM/yyyy";
    private float scale;
    public MessageAdapter(Context context, Cursor cursor, int bubbleWidth, int textWidth, float scale, String emptyText,String dateFormat) {
        super(context, cursor);
        this.context = context;
        this.bubbleWidth = bubbleWidth;
        this.textWidth = textWidth;
        this.scale=scale;
        this.emptyText=emptyText;
        this.dateFormat=dateFormat;
    }

    @Override
    public boolean hasHeader() {
        // Always true, so adapter position 0 is the header and message rows start at position 1.
        return true;
    }

    @Override
    public boolean isOutgoing(Object o) {
        return checkOutgoing((MessageReply) o);
    }

    public boolean checkOutgoing(MessageReply message) {
        // A null item, such as one from an unreadable row, counts as not outgoing and so gets type
        // 2.
        return (message != null) ? message.isReply() : false;
    }

    public MessageHolder inflateHolder(ViewGroup parent, int type) {

        MessageHolder holder = null;
        // The types are the ordinals of BaseCursorAdapter.ViewType: 0 is HEADER, 1 is LEFT and 2
        // is RIGHT. A type outside 0 to 2 leaves holder null.
        switch (type) {
            case 0:  
                 final View right0 = LayoutInflater.from(parent.getContext())
                          .inflate(R.layout.messageitemright, parent, false);
                 holder = new MessageHolder(right0);
                break;
            case 1:   
                 final View reply = LayoutInflater.from(parent.getContext())
                          .inflate(R.layout.messageitemleft, parent, false);
                 holder = new MessageHolder(reply);
                break;
            case 2: 
                final View right = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.messageitemright, parent, false);
                holder = new MessageHolder(right);
                break;
       }
       
        return holder;
    }

    @Override
    public RecyclerView.ViewHolder createItemHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public Object toItem(Cursor cursor) {
        return toMessageReply(cursor);
    }

    public MessageReply toMessageReply(Cursor cursor) {
        // MessageReply.fromCursor reads the row the cursor is currently on, and
        // BaseCursorAdapter.getItem moves the cursor to that row first.
        return MessageReply.fromCursor(cursor);
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, Object o, int viewType) {
        bindMessage((MessageHolder) holder, (MessageReply) o, viewType);
    }
       private final View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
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
                Toast.makeText(activity,"View clicked",Toast.LENGTH_SHORT).show();
            }
               
        }
    };

    // viewType 0 is the header, 1 an incoming reply, 2 an outgoing message
    public void bindMessage(MessageHolder holder, MessageReply message, int viewType) {
        switch (viewType) {
            case 0:
                if (holder.messageText != null) {
                    // The header shows the configured empty text at the same width as the bubbles.
                    holder.messageText.setText(emptyText);
                    // The width subtracts 70 density-scaled pixels from bubbleWidth. For example,
                    // a bubbleWidth of 600 with a scale of 2 gives 600 - 140 = 460, and the int
                    // cast drops any fraction.
                    int width = (int) (bubbleWidth - 70 * scale);
                    holder.messageText.setWidth(width);
                }
                break;
            case 1:
                if (holder.messageText != null) {
                    // Type 1 is chosen only when isReply() returned true on a non-null message, so
                    // message is not null here.
                    holder.messageText.setText(message.getBody());
                    int width = (int) (bubbleWidth - 70 * scale);
                    holder.messageText.setWidth(width);
                    if (message.getCreated() != null) {
                        if (holder.timeText != null) {
                            // The time label is set only when the message has a creation date;
                            // otherwise it keeps its previous text.
                            String dateStr = DateUtils.formatRelativeDate(dateFormat, message.getCreated());
                            holder.timeText.setText(dateStr);
                        }
                    }
                }
                break;
            case 2:
                // Type 2 also covers null items, for which nothing is bound.
                if (message != null) {
                    if (holder.messageText != null) {
                        holder.messageText.setText(message.getBody());
                        int width = (int) (bubbleWidth - 70 * scale);
                        holder.messageText.setWidth(width);
                    }
                    if (message.getCreated() != null) {
                        if (holder.timeText != null) {
                            String dateStr = DateUtils.formatRelativeDate(dateFormat, message.getCreated());
                            holder.timeText.setText(dateStr);
                        }
                    }
                    // An unsent message gets the error arrow and "Not sent", and is tagged on the
                    // time label so that label's click handler can resend it. A sent one gets the
                    // plain arrow and no tag, as a recycled holder may still carry an unsent one's.
                    if (holder.arrowIcon != null&&!message.isSent()) {
                        // The error branch replaces the formatted date set just above with "Not
                        // sent".
                        Drawable icon = context.getResources().getDrawable(R.drawable.arrow_bg1error);
                        holder.arrowIcon.setImageDrawable(icon);
                        if (holder.timeText != null) {
                          
                            holder.timeText.setText("Not sent");
                            holder.timeText.setTag(message);
                        }
                    } else {
                        if (holder.arrowIcon != null) {
                            holder.arrowIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.arrow_bg1));
                        }
                        if (holder.timeText != null) {
                            holder.timeText.setTag(null);
                        }
                    }
                }
                break;
        }


    }

    /**
     * Holds the views of one bubble, and bindMessage checks each view before use. timeText must
     * exist in every layout, because the constructor attaches its click listener directly.
     */
    public static class MessageHolder extends RecyclerView.ViewHolder {
        public TextView messageText;
        public ImageView userIcon;
        public ImageView arrowIcon;
        public TextView timeText;

        public MessageHolder(View view) {
            super(view);
            this.messageText = (TextView) view.findViewById(R.id.msgTextView);
            this.userIcon = (ImageView) view.findViewById(R.id.userIcon);
            this.arrowIcon = (ImageView) view.findViewById(R.id.arrowIcon);
            this.timeText = (TextView) view.findViewById(R.id.timeInfo);
            // Tapping the time label of an unsent message resends it
            this.timeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The activity is found from the view's context, or from that context's base
                    // context when the view's own context is not an Activity. If neither is an
                    // Activity, the tap does nothing.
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


                        // Only a message that bindMessage tagged as unsent is resent. Sent
                        // messages carry a null tag.
                        final MessageReply message = (MessageReply) timeText.getTag();
                        if(message!=null&&!message.isSent()){
                            timeText.setText("sending");
                            // The hosting activity must be a SubMessageActivity, because this cast
                            // fails for any other activity.
                            final SubMessageActivity submitActivity=(SubMessageActivity)activity;
                            if(submitActivity!=null){
                                // The label reads "sending" until the callback runs. On success it
                                // becomes "sent" with the plain arrow and the message is marked
                                // sent. On failure it becomes "error!" and the message stays
                                // unsent, so another tap retries it.
                                submitActivity.submitMessage(message, new ResultListener() {
                                    @Override
                                    public void onResult(boolean bSuccess) {
                                        if(bSuccess) {
                                            timeText.setText("sent");
                                            Drawable icon = submitActivity.getResources().getDrawable(R.drawable.arrow_bg1);
                                            arrowIcon.setImageDrawable(icon);
                                            message.setSent(true);
                                        }else{
                                            timeText.setText("error!");
                                        }
                                    }
                                });
                            }
                        }

                    }
                }
            });

        }
    }

}
