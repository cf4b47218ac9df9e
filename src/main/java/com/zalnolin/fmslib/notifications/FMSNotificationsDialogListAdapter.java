/*
 * Binds notification messages to rows in a dialog list. getView inflates the row layout once and
 * caches its views in a ViewHolder, and setViewData fills them on every call, including for
 * recycled views. Each row shows the message and a readable sent date. Its icon is enabled only
 * while the message is unread. Only when the row has a URL and a fragment was supplied is the icon
 * shown and the row clickable: a click dismisses the fragment and, once that finishes, opens the
 * URL with ACTION_VIEW.
 */
package com.zalnolin.fmslib.notifications;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalnolin.fmslib.R;
import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.fmslib.ui.FMSTextView;

import java.util.ArrayList;

public class FMSNotificationsDialogListAdapter extends BaseAdapter {
    private final Context mContext;
    /**
     * Held by reference from the constructor, so the caller's later changes to this list show up
     * here.
     */
    private final ArrayList<FMSNotificationMessage> notificationItems;
    private FMSNotificationsFragment fragment;

    public FMSNotificationsDialogListAdapter(final Context context,
        final ArrayList<FMSNotificationMessage> notificationItems) {
        this.mContext = context;
        this.notificationItems = notificationItems;
    }

    /**
     * Only this constructor sets the fragment; rows built with the two-argument form are never
     * clickable.
     */
    public FMSNotificationsDialogListAdapter(final Context context,
        final FMSNotificationsFragment fragment,
        final ArrayList<FMSNotificationMessage> notificationItems) {
        this(context, notificationItems);
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        return notificationItems.size();
    }

    @Override
    public Object getItem(final int arg0) {
        return notificationItems.get(arg0);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup arg2) {

        ViewHolder holder;
        if (convertView == null) {

            holder = new ViewHolder();

            final LayoutInflater inflater =
                LayoutInflater.from(mContext);
            if (inflater != null) {
                convertView =
                    inflater.inflate(R.layout.notifications_dialog_view_list_item, arg2, false);

                holder.icon = convertView.findViewById(R.id.icon);

                holder.tv_title = convertView.findViewById(R.id.item_title);
                holder.tv_subtitle = convertView.findViewById(R.id.item_subtitle);

                convertView.setTag(holder);
            }
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Binding failures are printed and the row is still returned, possibly with content left
        // over from a recycled view.
        try {

            setViewData(position, convertView, holder);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    private void setViewData(int position, final View convertView, ViewHolder holder) {
        final FMSNotificationMessage item = notificationItems.get(position);

        holder.tv_title.setText(item.getMessage());
        holder.tv_subtitle.setText(item.getUserFriendlySentDate(mContext));

        // A null last-read date means unread, which leaves the icon enabled.
        holder.icon.setEnabled(item.getLastReadDate() == null);

        final String url = item.getUrl();

        // Both branches reset visibility and the click listener because a recycled row still holds
        // the previous row's state.
        if (!TextUtils.isEmpty(url) && fragment != null) {
            holder.icon.setVisibility(View.VISIBLE);
            convertView.setOnClickListener(new FMSDebouncingOnClickListener() {
                @Override
                public void doClick(final View v) {
                    // The browser intent runs in the dismiss callback, so it fires only after the
                    // dialog has closed.
                    fragment.dismiss(false, () -> {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        mContext.startActivity(intent);
                    });
                }
            });
        } else {
            holder.icon.setVisibility(View.GONE);
            convertView.setOnClickListener(null);
        }
    }

    /**
     * Caches the row's view lookups in the view's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        ImageView icon;
        FMSTextView tv_title;
        FMSTextView tv_subtitle;
    }
}
