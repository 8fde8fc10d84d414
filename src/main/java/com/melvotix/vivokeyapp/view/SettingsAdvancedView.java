/*
 * Shows a scrolling settings panel with a profile text, a progress bar and three swipe-to-dismiss
 * lists: mobile devices, OAuth tokens and custom applications. The owner fills the live lists
 * returned by the getters and then calls the matching notify method, which rebinds the rows and
 * restripes them. Swipe removals, custom application row taps and the two bound button presses are
 * passed to one optional Listener. onFinishInflate creates the adapters, so it must run before any
 * notify method is called.
 */
package com.melvotix.vivokeyapp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melvotix.vivokeyapp.R;

import io.huannguyen.swipeablerv.SWItemRemovalListener;
import io.huannguyen.swipeablerv.adapter.StandardSWAdapter;
import io.huannguyen.swipeablerv.view.SWRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SettingsAdvancedView extends ScrollView {
    private static final String TAG = "SAView";

    /**
     * These view fields are package-private because the generated binding class assigns them
     * directly; they stay null until ButterKnife.bind runs and become null again after unbind.
     */
    ProgressBar pbProgressBar;
    TextView tvYourProfileInfo;
    SWRecyclerView rvMobileDevices;
    SWRecyclerView rvOAuthTokens;
    SWRecyclerView rvCustomApplications;
    private ItemAdapter mobileDeviceItemAdapter;
    private ItemAdapter oauthTokensItemAdapter;
    private ItemAdapter customApplicationsItemAdapter;
    /**
     * Each list is the same object handed to its adapter and returned by its getter, so changes
     * made through a getter show up once the matching notify method is called.
     */
    private List<Item> mobileDevices = new ArrayList<>();
    private List<Item> oauthTokens = new ArrayList<>();
    private List<Item> customApplications = new ArrayList<>();
    /**
     * Null by default; every forward checks it, so events that arrive with no listener set are
     * dropped.
     */
    private Listener listener = null;

    public SettingsAdvancedView(Context context) {
        super(context);
    }

    public SettingsAdvancedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsAdvancedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SettingsAdvancedView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Binding must happen first, because the three recycler view fields used below are still
        // null until it runs.
        ButterKnife.bind(this);

        final Context context = getContext();

        mobileDeviceItemAdapter = new ItemAdapter(mobileDevices);
        rvMobileDevices.setLayoutManager(new LinearLayoutManager(context));
        rvMobileDevices.setAdapter(mobileDeviceItemAdapter);
        // Only rightward swipes dismiss a row.
        rvMobileDevices.setupSwipeToDismiss(mobileDeviceItemAdapter, ItemTouchHelper.RIGHT);
        mobileDeviceItemAdapter.setItemRemovalListener(new SWItemRemovalListener<Item>() {
            @Override
            public void onItemTemporarilyRemoved(Item item, int position) {
                // The listener learns of the removal at the temporary stage; the permanent-removal
                // and added-back callbacks below do nothing.
                if (listener != null)
                    listener.onDeviceRemoved(item);
                // Removal shifts later rows up, so their parity changes: removing row 0 of three
                // moves the old row 1 (lighter) to position 0, which must become transparent.
                applyPinstripes(rvMobileDevices, mobileDeviceItemAdapter);
            }

            @Override
            public void onItemPermanentlyRemoved(Item item) {
            }

            @Override
            public void onItemAddedBack(Item item, int position) {
            }
        });
        // Undo is turned off for this list, as it is for the other two lists below.
        rvMobileDevices.setAllowUndo(false);

        oauthTokensItemAdapter = new ItemAdapter(oauthTokens);
        rvOAuthTokens.setLayoutManager(new LinearLayoutManager(context));
        rvOAuthTokens.setAdapter(oauthTokensItemAdapter);
        rvOAuthTokens.setupSwipeToDismiss(oauthTokensItemAdapter, ItemTouchHelper.RIGHT);
        oauthTokensItemAdapter.setItemRemovalListener(new SWItemRemovalListener<Item>() {
            @Override
            public void onItemTemporarilyRemoved(Item item, int position) {
                if (listener != null)
                    listener.onOAuthTokenRemoved(item);
                applyPinstripes(rvOAuthTokens, oauthTokensItemAdapter);
            }

            @Override
            public void onItemPermanentlyRemoved(Item item) {
            }

            @Override
            public void onItemAddedBack(Item item, int position) {
            }
        });
        rvOAuthTokens.setAllowUndo(false);

        customApplicationsItemAdapter = new ItemAdapter(customApplications);
        rvCustomApplications.setLayoutManager(new LinearLayoutManager(context));
        rvCustomApplications.setAdapter(customApplicationsItemAdapter);
        rvCustomApplications.setupSwipeToDismiss(customApplicationsItemAdapter, ItemTouchHelper.RIGHT);
        customApplicationsItemAdapter.setItemRemovalListener(new SWItemRemovalListener<Item>() {
            @Override
            public void onItemTemporarilyRemoved(Item item, int position) {
                if (listener != null)
                    listener.onCustomApplicationRemoved(item);
                applyPinstripes(rvCustomApplications, customApplicationsItemAdapter);
            }

            @Override
            public void onItemPermanentlyRemoved(Item item) {
            }

            @Override
            public void onItemAddedBack(Item item, int position) {
            }
        });
        rvCustomApplications.setAllowUndo(false);

        // Only custom application rows get a click listener; device and token rows do not react to
        // taps.
        customApplicationsItemAdapter.setItemClickListener(new Item.ItemClickListener() {
            @Override
            public void onItemClick(Item item) {
                onCustomApplicationPressed(item);
            }
        });
    }

    public void onCustomApplicationsHeaderPressed() {
        if (listener != null)
            listener.onAddCustomApplicationPressed();
    }

    public void onChangePinPressed() {
        // The keyboard is hidden before the press is forwarded to the listener.
        VivoViewUtil.hideKeyboard(this);
        if (listener != null)
            listener.onChangePinPressed();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }


    public void setProfileInfo(String info) {
        tvYourProfileInfo.setText(info);
    }

    public void showUpdating(boolean updating) {
        // INVISIBLE keeps the bar's space in the layout, so the content does not shift when
        // updating toggles.
        pbProgressBar.setVisibility(updating ? View.VISIBLE : View.INVISIBLE);
    }

    public void onCustomApplicationPressed(Item item) {
        if (listener != null)
            listener.onCustomApplicationPressed(item);
    }

    public List<Item> getMobileDevices() {
        // The live list is returned, not a copy; callers must follow edits with
        // notifyMobileDevicesChanged.
        return mobileDevices;
    }

    public List<Item> getOAuthTokens() {
        return oauthTokens;
    }

    public List<Item> getCustomApplications() {
        return customApplications;
    }

    public void notifyMobileDevicesChanged() {
        // The full-set notify rebinds every visible row, and applyPinstripes then reruns after
        // layout to keep the stripes consistent.
        mobileDeviceItemAdapter.notifyDataSetChanged();
        applyPinstripes(rvMobileDevices, mobileDeviceItemAdapter);
    }

    public void notifyOAuthTokensChanged() {
        oauthTokensItemAdapter.notifyDataSetChanged();
        applyPinstripes(rvOAuthTokens, oauthTokensItemAdapter);
    }

    public void notifyCustomApplicationsChanged() {
        customApplicationsItemAdapter.notifyDataSetChanged();
        applyPinstripes(rvCustomApplications, customApplicationsItemAdapter);
    }

    // Alternates row backgrounds once the list has been laid out.
    private void applyPinstripes(final SWRecyclerView view, final StandardSWAdapter<Item> adapter) {
        // The work is posted so it runs after the pending layout pass, when view holders for the
        // new positions exist. Rows with no holder are skipped; onBindViewHolder stripes them when
        // they are bound. Odd positions get the lighter colour, so positions 0, 1, 2 come out
        // transparent, lighter, transparent.
        view.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    SettingsAdvancedView.ViewHolder holder = (SettingsAdvancedView.ViewHolder) view.findViewHolderForAdapterPosition(i);
                    if (holder != null) {
                        if (i % 2 == 1) {
                            holder.itemView.setBackgroundColor(getResources().getColor(R.color.vivoBackgroundSlightlyLighter));
                        } else {
                            holder.itemView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                        }
                    }
                }
            }
        });
    }

    /**
     * Receives one removal callback for each list, taps on custom application rows, and the two
     * bound button presses.
     */
    public interface Listener {
        void onCustomApplicationRemoved(Item item);
        void onDeviceRemoved(Item item);
        void onOAuthTokenRemoved(Item item);
        void onCustomApplicationPressed(Item item);
        void onAddCustomApplicationPressed();
        void onChangePinPressed();
    }

    public static class Item {
        /**
         * Not read by this view; it is carried back to the listener so the caller can match a row
         * to its own model object.
         */
        public Object ref;

        public Bitmap bmp;
        public String name;
        public String added;
        public String lastSeen;

        public interface ItemClickListener {
            void onItemClick(Item item);
        }

        /**
         * Any field may be null: setItem skips null texts and hides the image when bmp is null.
         */
        public Item(Object ref, Bitmap bmp, String name, String added, String lastSeen) {
            this.ref = ref;
            this.bmp = bmp;
            this.name = name;
            this.added = added;
            this.lastSeen = lastSeen;
        }
    }

    /**
     * Declared as an inner class so it can reach the view's getContext and getResources.
     */
    class ItemAdapter extends StandardSWAdapter<Item> {

        protected Item.ItemClickListener itemClickListener = null;

        protected ItemAdapter(List<Item> items) {
            super(items);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(getContext())
                    .inflate(R.layout.settings_advanced_item_frag, parent, false);
            return new SettingsAdvancedView.ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            SettingsAdvancedView.ViewHolder vh = (SettingsAdvancedView.ViewHolder) holder;
            // mItems comes from the StandardSWAdapter base and holds the list passed to the
            // constructor.
            final Item item = mItems.get(position);
            vh.setItem(item);

            // The click handler captures the item bound at this position, so a tap reports that
            // item.
            if (itemClickListener != null) {
                vh.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemClickListener.onItemClick(item);

                    }
                });
            }

            // Uses the same parity rule as applyPinstripes, so newly bound rows match the rows
            // that were restriped.
            if (position % 2 == 1) {
                holder.itemView.setBackgroundColor(getResources().getColor(R.color.vivoBackgroundSlightlyLighter));
            } else {
                holder.itemView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            }
        }

        public void setItemClickListener(Item.ItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        @Override
        public int getItemCount() {
            // A null backing list counts as empty.
            return mItems == null ? 0 : mItems.size();
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }

        public void setItem(Item item) {
            // The child views are looked up by id each time a row is bound.
            TextView tvName = (TextView) itemView.findViewById(R.id.tv_name);
            TextView tvAddedDate = (TextView) itemView.findViewById(R.id.tv_added_date);
            TextView tvLastSeenDate = (TextView) itemView.findViewById(R.id.tv_last_seen_date);
            ImageView ivImage = (ImageView) itemView.findViewById(R.id.iv_image);

            // Each text is set only when its value is non-null.
            if (item.name != null)
                tvName.setText(item.name);
            if (item.added != null)
                tvAddedDate.setText(item.added);
            if (item.lastSeen != null)
                tvLastSeenDate.setText(item.lastSeen);

            if (item.bmp != null) {
                ivImage.setImageBitmap(item.bmp);
                ivImage.setVisibility(View.VISIBLE);
            } else {
                // GONE removes the image from the layout entirely, so the text takes up the freed
                // space.
                ivImage.setVisibility(View.GONE);
            }
        }
    }
}
