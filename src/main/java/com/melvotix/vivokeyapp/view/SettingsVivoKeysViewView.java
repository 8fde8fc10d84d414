/*
 * A RelativeLayout that lists implant entries in a swipeable recycler view, shows a progress bar
 * while work is running, and offers a button for adding another entry. After inflation,
 * ButterKnife fills the three view fields, and onFinishInflate gives the items list to a new
 * adapter. populate then rebuilds that list from MelvoTixInfo values and notifies the adapter. A
 * row click goes from its view holder to the adapter and then to the outer
 * MelvoTixTouchedListener, if one is set. An add-button click reaches onAnotherMelvoTixClicked
 * through the generated binding.
 */
package com.melvotix.vivokeyapp.view;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melvotix.vivokeyapp.R;
import com.melvotix.vivokeyapp.MelvoTixTypes;
import com.melvotix.vivokeyapp.controller.MelvoTixInfo;

import io.huannguyen.swipeablerv.adapter.StandardSWAdapter;
import io.huannguyen.swipeablerv.view.SWRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SettingsVivoKeysViewView extends RelativeLayout {

    private static final String TAG = "SVKVV";

    /**
     * Package-private so the generated binding can assign them; they stay null until
     * ButterKnife.bind runs in onFinishInflate.
     */
    SWRecyclerView rvVivoKeys;
    ProgressBar pbProgressBar;
    FloatingActionButton fabAnotherMelvoTix;

    public interface MelvoTixTouchedListener {
        void onMelvoTixTouched(MelvoTixInfo info);
    }

    public interface AddMelvoTixButtonPressedListener {
        void onAddMelvoTixButtonPressed();
    }

    /**
     * While a listener is null, its events are dropped silently; either listener may be set or
     * replaced at any time because it is read when the event fires.
     */
    MelvoTixTouchedListener melvoTixTouchedListener = null;
    AddMelvoTixButtonPressedListener addMelvoTixButtonPressedListener = null;

    public void setMelvoTixTouchedListener(MelvoTixTouchedListener melvoTixTouchedListener) {
        this.melvoTixTouchedListener = melvoTixTouchedListener;
    }

    public void setAddMelvoTixButtonPressedListener(AddMelvoTixButtonPressedListener addMelvoTixButtonPressedListener) {
        this.addMelvoTixButtonPressedListener = addMelvoTixButtonPressedListener;
    }

    public SettingsVivoKeysViewView(Context context) {
        super(context);
    }

    public SettingsVivoKeysViewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsVivoKeysViewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SettingsVivoKeysViewView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();
        // Bind controls.
        ButterKnife.bind(this);

        // The adapter exists only from here on, so populate must not be called before inflation
        // finishes or melvoTixItemAdapter is still null.
        melvoTixItemAdapter = new MelvoTixItemAdapter(items);
        rvVivoKeys.setLayoutManager(new LinearLayoutManager(getContext()));
        rvVivoKeys.setAdapter(melvoTixItemAdapter);
    }

    public void showUpdating(boolean updating) {
        pbProgressBar.setVisibility(updating ? VISIBLE : GONE);
    }

    /**
     * Replaces every row rather than merging. An entry with a null name gets the default implant
     * name for its tag; for example, tag "spark2" with no name gets that default name and the
     * spark drawable. A null list or a null tag throws.
     */
    public void populate(List<MelvoTixInfo> keys) {
        items.clear();
        for (MelvoTixInfo info: keys) {
            String name = info.name;
            if (name == null) {
                name = MelvoTixTypes.defaultImplantName(info.tag);
            }
            items.add(new MelvoTixItem(getResidForTag(info.tag), name, info));
        }
        melvoTixItemAdapter.notifyDataSetChanged();

    }

    /**
     * Only the exact strings "spark2" and "spark 15" map to the spark drawable, and every other
     * tag gets the generic card icon. A null tag throws NullPointerException, as a String switch
     * does.
     */
    private int getResidForTag(String tag) {
        switch(tag) {
            case "spark2":
            case "spark 15":
                return R.drawable.melvotix_spark_borderless;
        }
        return R.drawable.ic_credit_card;
    }

    /**
     * Hides the button instead of disabling it, so a disabled button cannot be tapped at all.
     */
    public void setAddMelvoTixButtonEnabled(boolean enabled) {
        if (enabled) {
            fabAnotherMelvoTix.show();
        } else {
            fabAnotherMelvoTix.hide();
        }
    }

    /**
     * One row: the icon drawable id, the name shown, and the source info returned on click.
     */
    class MelvoTixItem {
        public MelvoTixItem(int icon, String name, MelvoTixInfo info) {
            this.icon = icon;
            this.name = name;
            this.info = info;
        }

        public int icon;
        public String name;
        MelvoTixInfo info;
    }

    private List<MelvoTixItem> items = new ArrayList<>();
    private MelvoTixItemAdapter melvoTixItemAdapter;

    /**
     * The click listener is set once, in the constructor, but reads item when the click happens,
     * so a recycled holder reports whatever row is bound to it now.
     */
    class MelvoTixViewHolder extends RecyclerView.ViewHolder {
        private MelvoTixTouchedListener listener;
        private MelvoTixItem item;

        public MelvoTixViewHolder(final View itemView) {
            super(itemView);
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onMelvoTixTouched(item.info);
                    }
                }
            });
        }

        public void setMelvoTixItem(MelvoTixItem item) {
            this.item = item;
            ImageView ivIcon = itemView.findViewById(R.id.iv_image);
            ivIcon.setImageResource(item.icon);
            if (item.name != null) {
                TextView tvName = itemView.findViewById(R.id.tv_name);
                tvName.setText(item.name);
            }
        }

        public void setMelvoTixTouchedListener(MelvoTixTouchedListener listener) {
            this.listener = listener;
        }
    }

    /**
     * The adapter acts as every holder's listener and forwards to the outer
     * melvoTixTouchedListener, so that listener can change after the holders are created.
     */
    class MelvoTixItemAdapter extends StandardSWAdapter<MelvoTixItem> implements MelvoTixTouchedListener {

        protected MelvoTixItemAdapter(List<MelvoTixItem> items) {
            super(items);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(SettingsVivoKeysViewView.this.getContext()).inflate(R.layout.melvotix_list_item_frag, parent, false);
            MelvoTixViewHolder viewHolder = new MelvoTixViewHolder(view);
            viewHolder.setMelvoTixTouchedListener(this);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((MelvoTixViewHolder)holder).setMelvoTixItem(mItems.get(position));
        }

        @Override
        public int getItemCount() {
            // Reports zero rows when the backing list is null, instead of throwing.
            return mItems == null ? 0 : mItems.size();
        }

        @Override
        public void onMelvoTixTouched(MelvoTixInfo info) {
            if (melvoTixTouchedListener != null) {
                melvoTixTouchedListener.onMelvoTixTouched(info);
            }
        }
    }

    /**
     * This is called by the binding when the add button is clicked. Without a listener
     * the click does nothing.
     */
    public void onAnotherMelvoTixClicked() {
        if (addMelvoTixButtonPressedListener != null) {
            addMelvoTixButtonPressedListener.onAddMelvoTixButtonPressed();
        }
    }
}
