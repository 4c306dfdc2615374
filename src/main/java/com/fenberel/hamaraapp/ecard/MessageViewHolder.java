/*
 * Caches a message row's description TextView, found once at construction so binding only sets its
 * text.
 */
package com.fenberel.hamaraapp.ecard;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fenberel.hamaraapp.R;

public class MessageViewHolder extends RecyclerView.ViewHolder{
    TextView description;
    public MessageViewHolder(View itemView) {
        super(itemView);

        description = (TextView)itemView.findViewById(R.id.desc);

    }
}
