/*
 * Shows the user's unread cloud notifications in a dialog, with push notifications in one section
 * and top-card notifications in another. parseNotifications splits the CloudUploader array into
 * two lists. The adapter maps each list position onto those lists plus optional show more/less
 * toggle rows and a final mark-all-read row, using mShowAllPush and mShowAllTopCards. A tap or a
 * left swipe marks an item read, removes it from its list and notifies the adapter, and the empty
 * view replaces the list once the count reaches zero. While the dialog is started, a local
 * broadcast triggers a full reparse and refresh.
 */
package com.dordanor.Account;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dordanor.Application;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.R;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.Label;
import com.dordanor.Views.DordanorDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.TopCardView;
import com.dordanor.Views.UIUtils;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter and every view holder read and change the two notification lists directly, and each
 * adapter position is recomputed from the current list sizes and expand flags on every call.
 */
public class NotificationCenterDialog extends DordanorDialogFragment {

    public static final String TAG_NOTIFICATION_CENTER = "NotificationCenter";
    private static final String NOTIFICATION_CENTER = "NotificationCenter";
    /**
     * Number of rows a section shows while collapsed. A section holding more than this gets a show
     * more/less toggle row placed after its visible rows.
     */
    private static final int MAX_NOTIF_TO_SHOW = 3;

    /**
     * Unread push notifications in cloud order. parseNotifications replaces this list, and view
     * holders shrink it as items are read.
     */
    private List<JSONObject> mPushNotifications;
    private List<JSONObject> mTopCardNotifications;
    /**
     * Expand flags for each section. They only matter when the section holds more than
     * MAX_NOTIF_TO_SHOW items, and a broadcast refresh keeps them.
     */
    private boolean mShowAllPush = false;
    private boolean mShowAllTopCards = false;
    /**
     * Used for deep links and top-card clicks. It comes from the constructor or, failing that,
     * from the host activity in onAttach.
     */
    private Activity mActivity;
    private RecyclerView mRecyclerView;
    private NotificationsAdapter mAdapter;
    private View mEmptyView;

    /**
     * View types returned by getItemViewType. A notification of neither known type yields -1
     * instead, and onCreateViewHolder handles that in its default branch.
     */
    private static final int TYPE_PUSH = 0;
    private static final int TYPE_TOPCARD = 1;
    private static final int TYPE_READ_ALL = 2;
    private static final int TYPE_SHOW_MORE_LESS_PUSH = 3;
    private static final int TYPE_SHOW_MORE_LESS_TOPCARD = 4;

    /**
     * The framework recreates fragments through a no-argument constructor, and in that case
     * mActivity is filled in by onAttach.
     */
    public NotificationCenterDialog() {
    }

    public NotificationCenterDialog(Activity activity) {
        this.mActivity = activity;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // An activity passed to the constructor takes precedence over the attached host.
        if (mActivity == null) {
            mActivity = getActivity();
        }
    }

    /**
     * Rebuilds both lists from scratch on each call. Read entries are skipped, and unknown types
     * are logged and dropped. An entry that is not an object or has no NotifType throws
     * JSONException, which is printed, and that entry is skipped.
     */
    private void parseNotifications() {
        JSONArray notifications = CloudUploader.getInstance().getNotifications();
        // Both lists are created before the null check, so a null cloud array leaves them empty
        // rather than null, and the adapter's count comes out as zero.
        mPushNotifications = new LinkedList<>();
        mTopCardNotifications = new LinkedList<>();
        if (notifications == null) {
            return;
        }
        int numOfNotifications = notifications.length();

        for (int i = 0; i < numOfNotifications; i++) {
            try {
                JSONObject notification = notifications.getJSONObject(i);

                if (CloudUploader.getInstance().isNotificationRead(notification)) {
                    continue;
                }

                // getString throws when the key is missing, which sends this entry to the catch
                // block.
                String type = notification.getString("NotifType");

                if ("Push".equalsIgnoreCase(type)) {
                    mPushNotifications.add(notification);
                } else if ("TopCard".equalsIgnoreCase(type)) {
                    mTopCardNotifications.add(notification);
                } else {
                    Log.w(NOTIFICATION_CENTER, "Invalid notification type (" + type + "):  \n" + notification.toString(3));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the toolbar with a close button and a title, fills the lists, then wires the recycler
     * view to the adapter, the swipe-to-delete helper and the scroll listener that drives toolbar
     * elevation. It finishes by choosing between the list and the empty view.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        View view = inflater.inflate(R.layout.notification_center, container, false);

        final Toolbar toolbar = view.findViewById(R.id.toolbar);
        // Elevation starts at zero because the list starts scrolled to the top; the scroll
        // listener below raises it later.
        toolbar.setElevation(0);
        toolbar.setShouldDisplayElevationShadow(true);
        RelativeLayout.LayoutParams toolbarLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // -1 is RelativeLayout.TRUE, which pins the toolbar to the top of its parent.
        toolbarLP.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
        toolbar.setLayoutParams(toolbarLP);
        toolbar.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_LIGHT);
        toolbar.setClipToPadding(false);
        toolbar.setClipChildren(false);

        DrawableView closeButtonOnLeft = new DrawableView(getContext());
        closeButtonOnLeft.setDrawable(IconFactory.getIconDrawable("navigation/close_circle", StyleGuide.COLOR.TITLE));
        int closeButtonPadding = UIUtils.dpToPxi(4, inflater.getContext());
        closeButtonOnLeft.setPadding(closeButtonPadding,closeButtonPadding,closeButtonPadding,closeButtonPadding);
        closeButtonOnLeft.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
        closeButtonOnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Label tvTitle = new Label(context);
        tvTitle.setStyle(StyleGuide.Style.ITEM);
        tvTitle.setColor(StyleGuide.COLOR.PRIMARY);
        tvTitle.setText(StringsLocalizer.localize("Notifications"));

        //show the title+close button of the toolbar
        toolbar.setLeftView(closeButtonOnLeft);
        toolbar.setCenterView(tvTitle);

        // This must run before the adapter is attached, because getItemCount reads both list sizes
        // and would fail on null lists.
        parseNotifications();
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mAdapter = new NotificationsAdapter();
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setVisibility(View.VISIBLE);
        // Swipes are limited to notification rows by SwipeToDeleteCallback.getSwipeDirs.
        ItemTouchHelper touchHelper = new ItemTouchHelper(new SwipeToDeleteCallback());
        touchHelper.attachToRecyclerView(mRecyclerView);

        Animation slideOut = AnimationUtils.loadAnimation(requireContext(), android.R.anim.slide_out_right);
        slideOut.setDuration(300);

        int cardPadding = (int) context.getResources().getDimension(R.dimen.grid_padding);
        // Horizontal padding with clipToPadding off lets items scroll under the padded edges.
        mRecyclerView.setPadding(cardPadding, 0, cardPadding, 0);
        mRecyclerView.setClipToPadding(false);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Raise the toolbar once the list is scrolled away from the top
                toolbar.setElevation(recyclerView.canScrollVertically(-1) ? 20 : 0);
            }
        });

        mEmptyView = view.findViewById(R.id.empty);
        Label title = view.findViewById(R.id.no_results_title);
        title.setText(StringsLocalizer.localize("All done!"));

        Label label = view.findViewById(R.id.no_results);
        label.setText(StringsLocalizer.localize("You have no new notifications"));

        // This has to follow the mEmptyView lookup, since updateEmpty sets its visibility.
        updateEmpty();

        return view;
    }

    /**
     * Registers for notification updates and logs how many unread notifications the screen holds
     * when it starts.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The receiver is only registered between onStart and onStop, so a broadcast sent while
        // the dialog is stopped does not refresh it.
        LocalBroadcastManager
                .getInstance(Application.get())
                .registerReceiver(mNotificationUpdatedReceiver, new IntentFilter("CloudUploader.NOTIFICATION_UPDATE"));

        // Both lists are null-checked before their sizes are added to the count.
        int numOfNotifications = 0;

        if (mPushNotifications != null) {
            numOfNotifications += mPushNotifications.size();
        }

        if (mTopCardNotifications != null) {
            numOfNotifications += mTopCardNotifications.size();
        }

        EventLogger.logEvent("NOTIF_SCREEN_SHOWN", numOfNotifications);
    }

    @Override
    public void onStop() {
        super.onStop();

        LocalBroadcastManager
                .getInstance(Application.get())
                .unregisterReceiver(mNotificationUpdatedReceiver);
    }

    /**
     * Rebuilds both lists from the cloud state and redraws every row with notifyDataSetChanged,
     * because the new lists can differ in any position. It then re-checks the empty state.
     */
    private final BroadcastReceiver mNotificationUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(NOTIFICATION_CENTER, "Updated notifications");
            parseNotifications();
            mAdapter.notifyDataSetChanged();
            updateEmpty();
        }
    };

    /**
     * Shows exactly one of the list and the empty view, based on the adapter count; that count is
     * zero only when both lists are empty.
     */
    private void updateEmpty() {
        boolean shouldShowEmpty = mAdapter.getItemCount() == 0;
        mRecyclerView.setVisibility(shouldShowEmpty ? View.GONE : View.VISIBLE);
        mEmptyView.setVisibility(shouldShowEmpty ? View.VISIBLE : View.GONE);
    }

    /**
     * Rows run in this order: visible push rows, the push toggle, visible top-card rows, the
     * top-card toggle, then read-all. Take 5 push (collapsed) and 2 top cards: rows 0 to 2 are
     * push, 3 is the push toggle, 4 and 5 are top cards, and 6 is read-all.
     */
    private class NotificationsAdapter extends RecyclerView.Adapter<NotificationViewHolder> {

        @NonNull
        @Override
        public NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final Context context = parent.getContext();
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);

            int topAndBottomMargins = (int) context.getResources().getDimension(R.dimen.recycler_padding);
            // Side margins are the vertical margin plus the grid padding, so cards sit further in
            // from the edges than they are spaced apart.
            int sideMargins = (int) (topAndBottomMargins + context.getResources().getDimension(R.dimen.album_grid_padding));
            layoutParams.setMargins(sideMargins, topAndBottomMargins, sideMargins, topAndBottomMargins);

            NotificationViewHolder viewHolder;
            // Every holder built here shares the same margin layout params.
            switch (viewType) {
                case TYPE_PUSH:
                    View pushView = LayoutInflater.from(context).inflate(R.layout.notification_item_push, parent, false);
                    pushView.setLayoutParams(layoutParams);
                    viewHolder = new PushNotificationViewHolder(pushView);
                    break;
                case TYPE_SHOW_MORE_LESS_PUSH:
                case TYPE_SHOW_MORE_LESS_TOPCARD:
                    Label showMoreLess = new Label(context);
                    showMoreLess.setStyle(StyleGuide.Style.F);
                    showMoreLess.setColor(StyleGuide.COLOR.TEXT_BODY);
                    showMoreLess.setText(StringsLocalizer.localize("Show more"));
                    showMoreLess.setGravity(Gravity.CENTER);
                    showMoreLess.setLayoutParams(layoutParams);
                    // Bottom padding is three times the vertical margin.
                    showMoreLess.setPadding(sideMargins, 0, sideMargins, 3 * topAndBottomMargins);
                    viewHolder = new ShowMoreLessViewHolder(showMoreLess, viewType);
                    break;
                case TYPE_READ_ALL:
                    Label readAll = new Label(context);
                    readAll.setStyle(StyleGuide.Style.F);
                    readAll.setText(StringsLocalizer.localize("Mark all as read"));
                    readAll.setColor(StyleGuide.COLOR.PRIMARY);
                    readAll.setGravity(Gravity.CENTER);
                    readAll.setLayoutParams(layoutParams);
                    readAll.setPadding(sideMargins, 0, sideMargins, 3 * topAndBottomMargins);
                    readAll.setBackground(UIUtils.createRippleBackground(null, new ColorDrawable(StyleGuide.COLOR.BACKGROUND_LIGHT)));
                    viewHolder = new ReadAllViewHolder(readAll);
                    break;
                case TYPE_TOPCARD:
                    // The top card is wrapped in a container, and the inner view gets the
                    // cell_content id so TopCardNotificationViewHolder can find it when it binds.
                    RelativeLayout container = new RelativeLayout(context);
                    container.setElevation(0);
                    container.setBackground(context.getDrawable(R.drawable.topcard_bg));

                    TopCardView topCardView = new TopCardView(context);
                    topCardView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    topCardView.setBackground(context.getDrawable(R.drawable.topcard_bg));
                    topCardView.setId(R.id.cell_content);
                    topCardView.showCloseBtn(false);
                    topCardView.setElevation(0);
                    container.addView(topCardView);
                    container.setLayoutParams(layoutParams);

                    viewHolder = new TopCardNotificationViewHolder(container);
                    break;
                default:
                    Log.w(NOTIFICATION_CENTER, "Unkown type for view holder " + viewType);
                    viewHolder = new PushNotificationViewHolder(new View(context));
                    break;
            }

            // On a tap, markAsRead runs first because it must locate the toggle row while the list
            // still holds this item. performClick follows. Notification rows are then reported
            // removed, and an empty adapter switches to the empty view. For the read-all row,
            // markAsRead does nothing and performClick clears everything, so the count check at
            // the end shows the empty view.
            final NotificationViewHolder finalViewHolder = viewHolder;
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finalViewHolder.markAsRead();
                    finalViewHolder.performClick();
                    if (viewType == TYPE_PUSH || viewType == TYPE_TOPCARD) {
                        // This is still the tapped row's position. The only earlier notification
                        // goes to a toggle row, which markAsRead finds by searching forward from
                        // this row.
                        int position = finalViewHolder.getAdapterPosition();
                        mAdapter.notifyItemRemoved(position);
                    }
                    if (mAdapter.getItemCount() == 0) {
                        mAdapter.notifyDataSetChanged();
                        updateEmpty();
                    }
                }
            });

            return viewHolder;
        }

        /**
         * Toggle rows take their text from the current expand flag. Notification rows are bound
         * from the list entry at that position, and the read-all row needs no binding.
         */
        @Override
        public void onBindViewHolder(@NonNull NotificationViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            switch (viewType) {
                case TYPE_SHOW_MORE_LESS_PUSH:
                    ((Label) holder.itemView).setText(mShowAllPush ? StringsLocalizer.localize("Show less") : StringsLocalizer.localize("Show more"));
                    break;
                case TYPE_SHOW_MORE_LESS_TOPCARD:
                    ((Label) holder.itemView).setText(mShowAllTopCards ? StringsLocalizer.localize("Show less") : StringsLocalizer.localize("Show more"));
                    break;
                case TYPE_PUSH:
                case TYPE_TOPCARD:
                    holder.updateFromNotif(getNotificationForPosition(position));
                    break;
            }
        }

        /**
         * The count is zero only when both lists are empty, so the read-all row disappears along
         * with the last notification. For example, 5 push expanded and 0 top cards gives 1 + 5,
         * plus 1 for read-all, which is 7.
         */
        @Override
        public int getItemCount() {
            int size = 0;

            if (mPushNotifications.size() <= MAX_NOTIF_TO_SHOW) {
                // Don't show "show more/less"
                size += mPushNotifications.size();
            } else if (!mShowAllPush) {
                size += MAX_NOTIF_TO_SHOW + 1;
            } else {
                size += 1 + mPushNotifications.size();
            }

            if (mTopCardNotifications.size() <= MAX_NOTIF_TO_SHOW) {
                // Don't show "show more/less"
                size += mTopCardNotifications.size();
            } else if (!mShowAllTopCards) {
                size += MAX_NOTIF_TO_SHOW + 1;
            } else {
                size += 1 + mTopCardNotifications.size();
            }

            // The read-all row is added only when at least one other row exists.
            if (size != 0) {
                size += 1; //account for "read all" item
            }

            return size;
        }

        /**
         * Maps a row position to its notification by skipping the visible push rows and the push
         * toggle, then indexing into the top cards. Callers only pass notification rows, because
         * getItemViewType checks the read-all and toggle rows first. With 5 push collapsed and 2
         * top cards, pos 5 minus 3 push rows minus 1 toggle gives top card 1.
         */
        private JSONObject getNotificationForPosition(int pos) {
            // Push first
            if (mPushNotifications.size() != 0) {
                int numPush;
                if (mShowAllPush) {
                    if (pos < mPushNotifications.size()) {
                        return mPushNotifications.get(pos);
                    }
                    numPush = mPushNotifications.size();
                } else {
                    numPush = Math.min(mPushNotifications.size(), MAX_NOTIF_TO_SHOW);
                    if (pos < numPush) {
                        return mPushNotifications.get(pos);
                    }
                }
                // From here on, pos counts rows past the push section.
                pos -= numPush;

                if (mPushNotifications.size() > MAX_NOTIF_TO_SHOW) {
                    pos -= 1; // Account for show more/less
                }
            }

            // TopCard
            if (pos < mTopCardNotifications.size()) {
                return mTopCardNotifications.get(pos);
            }

            // The last element is the "mark all as read" type
            return null;
        }

        /**
         * Checks in order: the read-all row, the push toggle, the top-card toggle. It only then
         * reads the notification's NotifType, so getNotificationForPosition never sees a toggle or
         * read-all position.
         */
        @Override
        public int getItemViewType(int UIPos) {
            // last element is read all
            if (UIPos == (mAdapter.getItemCount() - 1)) {
                return TYPE_READ_ALL;
            }

            // Number of push rows currently displayed: all of them when expanded, otherwise at
            // most MAX_NOTIF_TO_SHOW.
            int numPushUI = mShowAllPush ? mPushNotifications.size() : Math.min(MAX_NOTIF_TO_SHOW, mPushNotifications.size());

            if (mPushNotifications.size() > MAX_NOTIF_TO_SHOW && UIPos == numPushUI) {
                return TYPE_SHOW_MORE_LESS_PUSH;
            }

            int numTopcardsUI = mShowAllTopCards ? mTopCardNotifications.size() : Math.min(MAX_NOTIF_TO_SHOW, mTopCardNotifications.size());

            // The top-card toggle follows both visible sections and the push toggle, if there is
            // one. With 2 push and 5 collapsed top cards, that is 2 + 3 + 0 = row 5, and row 6 is
            // read-all.
            if (mTopCardNotifications.size() > MAX_NOTIF_TO_SHOW && UIPos == numPushUI + numTopcardsUI + (mPushNotifications.size() > MAX_NOTIF_TO_SHOW ? 1 : 0)) {
                return TYPE_SHOW_MORE_LESS_TOPCARD;
            }

            // Now we are in one of the notifications
            JSONObject notif = mAdapter.getNotificationForPosition(UIPos);
            // optString with a fallback keeps a missing key from throwing, and the null check
            // covers a position with no notification.
            String type = notif != null ? notif.optString("NotifType", "") : "";

            if ("Push".equalsIgnoreCase(type)) {
                return TYPE_PUSH;
            } else if ("TopCard".equalsIgnoreCase(type)) {
                return TYPE_TOPCARD;
            } else {
                Log.w(NOTIFICATION_CENTER, "Unknown type for notification " + type);
                return -1;
            }
        }
    }

    /**
     * Every row holder extends this, so the click listener and the swipe callback can call
     * markAsRead and performClick without knowing the row type. Only notification rows fill in
     * mNotif and mId.
     */
    private static abstract class NotificationViewHolder extends RecyclerView.ViewHolder {
        protected JSONObject mNotif;
        protected String mId;

        public NotificationViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        /**
         * Updates the view holder's view from the given notification
         *
         * @param notif The notification that will be displayed
         */
        public void updateFromNotif(JSONObject notif) {
            mNotif = notif;
            // The ID is derived by CloudUploader and used both for marking the item read and for
            // event logging.
            mId = CloudUploader.getIdFromNotificationJson(notif);
        }

        /**
         * Handles a tap on this item
         */
        public abstract void performClick();

        /**
         * Marks this notification as read
         */
        public abstract void markAsRead();
    }

    private class PushNotificationViewHolder extends NotificationViewHolder {
        private final Label mContent;
        private final ImageView mIcon;
        private final ImageView mArrow;
        private String mURL;

        public PushNotificationViewHolder(@NonNull View itemView) {
            super(itemView);
            mContent = itemView.findViewById(R.id.content);
            mIcon = itemView.findViewById(R.id.icon);
            mArrow = itemView.findViewById(R.id.arrow);

            // The arrow is the same for every item, so it is set once per holder instead of on
            // each bind.
            mArrow.setImageDrawable(IconFactory.getIconDrawable("action/arrow_right", StyleGuide.COLOR.TEXT_BODY));
        }

        @Override
        public void updateFromNotif(JSONObject notif) {
            super.updateFromNotif(notif);

            // optString gives an empty string for a missing key and the text "null" for a JSON
            // null, which is why the next line treats both as having no link.
            mURL = notif.optString("url");

            boolean urlExists = !TextUtils.isEmpty(mURL) && !mURL.equalsIgnoreCase("null");
            // INVISIBLE rather than GONE keeps the arrow's space, so the row layout does not shift
            // between items with and without a link.
            mArrow.setVisibility(urlExists ? View.VISIBLE : View.INVISIBLE);

            JSONObject content = notif.optJSONObject("content");

            if (content != null) {
                String text = removeEmoticonsFromText(content.optString("body"));
                mContent.setText(text);
            }

            // Push notifications use lowercase keys (url, content, type), while top cards use
            // capitalised ones.
            String type = notif.optString("type");
            if (TextUtils.isEmpty(type)) {
                type = "other";
            }

            // The icon is the drawable named after the notification type
            int iconResourceId = Application.get().getResources().
                    getIdentifier(type, "drawable", Application.get().getPackageName());
            mIcon.setImageResource(iconResourceId);
        }

        /**
         * Logs the tap, then hands the URL to the application's deep-link handler, using
         * mActivity.
         */
        @Override
        public void performClick() {
            EventLogger.logEvent("NOTIF_SCREEN_PUSH_TAPPED", "CardIdentifier", mId);

            if (mURL != null) {
                Application.get().startDeepLink(mActivity, mURL);
            }

            mPushNotifications.remove(mNotif);
        }

        @Override
        public void markAsRead() {
            CloudUploader.getInstance().markNotificationAsRead(true, new String[]{mId});

            // At MAX_NOTIF_TO_SHOW + 1 items, removing this one leaves exactly MAX_NOTIF_TO_SHOW,
            // so the push toggle row disappears. When expanded its removal is reported here; when
            // collapsed the hidden item takes its row, so a change is reported instead. This
            // happens while the list still holds this item, because getItemViewType reads the list
            // to find the toggle.
            if (mPushNotifications.size() == MAX_NOTIF_TO_SHOW + 1) {
                // The loop starts at this row because the push toggle always follows the visible
                // push rows.
                int curPos = getAdapterPosition();
                for (int i = curPos; i <= mAdapter.getItemCount(); i++) {
                    if (mAdapter.getItemViewType(i) == TYPE_SHOW_MORE_LESS_PUSH) {
                        if (mShowAllPush) {
                            mAdapter.notifyItemRemoved(i);
                        } else {
                            mAdapter.notifyItemChanged(i);
                        }
                        break;
                    }
                }
            }
            // The item is removed only after the toggle row has been located.
            mPushNotifications.remove(mNotif);
        }
    }

    /**
     * topCardView is looked up on each bind, so performClick needs a prior bind to have a view to
     * pass on.
     */
    private class TopCardNotificationViewHolder extends NotificationViewHolder {
        private TopCardView topCardView;

        public TopCardNotificationViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        public void updateFromNotif(JSONObject notif) {
            super.updateFromNotif(notif);

            topCardView = itemView.findViewById(R.id.cell_content);
            // Top-card payloads use capitalised keys: Content, Identifier, URL and Icon.
            String text = removeEmoticonsFromText(notif.optString("Content"));
            topCardView.setText(text);
            topCardView.setKey(notif.optString("Identifier"));
            topCardView.setLink(notif.optString("URL"));

            String iconURL = notif.optString("Icon");
            topCardView.loadIconFromUrl(iconURL);
        }

        @Override
        public void performClick() {
            // The item leaves the list before the click is handed to UIUtils together with the
            // bound card view.
            EventLogger.logEvent("NOTIF_SCREEN_TOP_CARD_TAPPED", "CardIdentifier", mId);

            mTopCardNotifications.remove(mNotif);
            UIUtils.onTopCardClicked(topCardView, mActivity);
        }

        @Override
        public void markAsRead() {
            // Same call as for push rows, but with false as the first argument.
            CloudUploader.getInstance().markNotificationAsRead(false, new String[]{mId});

            // The same threshold rule as for push rows. Removing the fourth-from-last top card
            // drops the top card toggle row (when collapsed, the hidden card takes its row), and
            // it must be located before the list shrinks.
            if (mTopCardNotifications.size() == MAX_NOTIF_TO_SHOW + 1) {
                int curPos = getAdapterPosition();
                for (int i = curPos; i <= mAdapter.getItemCount(); i++) {
                    if (mAdapter.getItemViewType(i) == TYPE_SHOW_MORE_LESS_TOPCARD) {
                        if (mShowAllTopCards) {
                            mAdapter.notifyItemRemoved(i);
                        } else {
                            mAdapter.notifyItemChanged(i);
                        }
                        break;
                    }
                }
            }
            mTopCardNotifications.remove(mNotif);
        }
    }


    /**
     * The final row; tapping it clears both sections at once.
     */
    private class ReadAllViewHolder extends NotificationViewHolder {

        public ReadAllViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        public void performClick() {
            // The count is taken before clearing, because getItemCount drops to zero once the
            // lists are empty. That full range, including this row, is then reported removed.
            CloudUploader.getInstance().markAllNotificationsAsRead();
            int count = mAdapter.getItemCount();
            mPushNotifications.clear();
            mTopCardNotifications.clear();
            mAdapter.notifyItemRangeRemoved(0, count);
        }

        /**
         * Nothing to mark individually; performClick covers every notification.
         */
        @Override
        public void markAsRead() {}
    }

    /**
     * One holder class serves both toggles, and mType, the view type it was created with, decides
     * which section it controls.
     */
    private class ShowMoreLessViewHolder extends NotificationViewHolder{
        private final int mType;

        public ShowMoreLessViewHolder(@NonNull View itemView, int type) {
            super(itemView);
            mType = type;
        }

        @Override
        public void performClick() {
            Label labelView = (Label) itemView;

            switch (mType) {
                case TYPE_SHOW_MORE_LESS_PUSH:
                    // The push section starts at row 0, so hidden push rows are always inserted or
                    // removed starting at row MAX_NOTIF_TO_SHOW. With 5 push, expanding inserts 2
                    // rows at 3 and moves the toggle from row 3 to row 5.
                    mShowAllPush = !mShowAllPush;
                    labelView.setText(mShowAllPush ? StringsLocalizer.localize("Show less") : StringsLocalizer.localize("Show more"));
                    if (mShowAllPush) {
                        // Show the push notifications
                        mAdapter.notifyItemRangeInserted(MAX_NOTIF_TO_SHOW, mPushNotifications.size() - MAX_NOTIF_TO_SHOW);
                    } else {
                        mAdapter.notifyItemRangeRemoved(MAX_NOTIF_TO_SHOW, mPushNotifications.size() - MAX_NOTIF_TO_SHOW);
                    }
                    break;
                case TYPE_SHOW_MORE_LESS_TOPCARD:
                    mShowAllTopCards = !mShowAllTopCards;
                    // The top-card section does not start at a fixed row, so this toggle's own
                    // position anchors the change. With 2 push and 5 top cards, expanding inserts
                    // 2 rows at 5 and moves the toggle to 7, and collapsing from 7 removes rows 5
                    // and 6.
                    int pos = getAdapterPosition();
                    labelView.setText(mShowAllTopCards ? StringsLocalizer.localize("Show less") : StringsLocalizer.localize("Show more"));
                    if (mShowAllTopCards) {
                        mAdapter.notifyItemRangeInserted(pos, (mTopCardNotifications.size() - MAX_NOTIF_TO_SHOW));
                    } else {
                        int toRemove = mTopCardNotifications.size() - MAX_NOTIF_TO_SHOW;
                        mAdapter.notifyItemRangeRemoved(pos - toRemove, toRemove);
                    }
                    break;
            }
        }

        @Override
        public void markAsRead() {}

    }

    /**
     * Left swipes on notification rows mark them read and remove them. While the swipe is in
     * progress, a red strip with a "Delete" label is drawn over the exposed area.
     */
    public class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {

        private final ColorDrawable background;
        private int margin;

        public SwipeToDeleteCallback() {
            // No drag directions and left-only swipes, so rows can be swiped but never reordered.
            super(0, ItemTouchHelper.LEFT);
            background = new ColorDrawable(Color.RED);
            margin = (int) Application.get().getResources().getDimension(R.dimen.default_margin);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            // Dragging is disabled by the constructor's zero drag directions, so a move never
            // happens.
            return false;
        }

        @Override
        public int getSwipeDirs(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            // Toggle and read-all rows return 0, so they cannot be swiped.
            if (viewHolder instanceof PushNotificationViewHolder || viewHolder instanceof TopCardNotificationViewHolder) {
                return super.getSwipeDirs(recyclerView, viewHolder);
            } else {
                return 0;
            }
        }

        /**
         * Marks the swiped row read and removes it, in the same order as a tap but without
         * performClick, so there is no tap event and no link is opened. Its position is read
         * before markAsRead, which may first notify the toggle row that follows it.
         */
        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
            NotificationViewHolder notificationHolder = (NotificationViewHolder) viewHolder;
            EventLogger.logEvent("NOTIF_SCREEN_DELETE", "Identifier", notificationHolder.mId);

            int position = viewHolder.getAdapterPosition();
            notificationHolder.markAsRead();
            mAdapter.notifyItemRemoved(position);

            if (mAdapter.getItemCount() == 0) {
                mAdapter.notifyDataSetChanged();
                updateEmpty();
            }
        }

        /**
         * Draws the red strip over the area exposed by a left swipe. The drawable is shared across
         * rows, so its bounds are reset whenever the swipe is not to the left.
         */
        @Override
        public void onChildDraw(@NonNull Canvas canvas, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            View itemView = viewHolder.itemView;

            if (dX < 0) {
                // The strip starts at the right edge moved by the swipe distance, clamped to the
                // item's left edge. For an item spanning 0 to 1000 with dX of -300, left is 700.
                int left = Math.max((int) (itemView.getRight() + dX), itemView.getLeft());
                String text = StringsLocalizer.localize("Delete");
                TextPaint textPaint = new TextPaint();
                textPaint.setAntiAlias(true);
                textPaint.setTextSize(35);
                textPaint.setColor(Color.WHITE);
                textPaint.setTypeface(StyleGuide.TYPEFACE.DEFAULT);

                // The baseline sits at the vertical centre plus half the text size, which roughly
                // centres the text in the row.
                int y = (int)(viewHolder.itemView.getTop() + (viewHolder.itemView.getBottom() - viewHolder.itemView.getTop()) / 2.0 + textPaint.getTextSize() / 2.0f);

                // The strip starts 20 px left of the exposed edge, so it tucks slightly under the
                // card.
                background.setBounds(left - 20, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                background.draw(canvas);

                // The label is only drawn while the exposed area starts right of x = 200, and it
                // is placed one margin inside that edge.
                if (left > 200) {
                    canvas.drawText(text, left + margin, y, textPaint); // *** --- DRAWING TEXT TO CANVAS --- ***
                }
            } else {
                background.setBounds(0, 0, 0, 0);
            }
        }
    }

    /**
     * Removes every run of Unicode "other symbol" characters (category So), which covers many
     * emoji, and then trims the ends. Spacing inside the text stays, so "a ★ b" becomes "a  b",
     * and null passes through unchanged.
     */
    private static String removeEmoticonsFromText(String text) {
        return text != null ? text.replaceAll("\\p{So}+", "").trim() : null;
    }
}
