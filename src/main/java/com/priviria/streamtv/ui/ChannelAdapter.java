/*
 * Binds a list of channels to RecyclerView cards or rows that are driven by a TV remote.
 * setChannels replaces the whole list. setSelectedChannel marks one channel by its content ref and
 * redraws only the rows affected. onBindViewHolder fills each view from the channel, from the
 * favourite store and, in row mode only, from the current guide entry. Clicks and long clicks go
 * to the click listener, and focus changes go to the optional focus listener. D-pad up on the
 * first item hands focus to whatever view lies above the list.
 */
package com.priviria.streamtv.ui;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.priviria.streamtv.R;
import com.priviria.streamtv.epg.EpgNowNext;
import com.priviria.streamtv.epg.EpgRepository;
import com.priviria.streamtv.model.ChannelNames;
import com.priviria.streamtv.model.Models;
import com.priviria.streamtv.store.ChannelStore;

import java.util.ArrayList;
import java.util.List;

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ViewHolder> {

    /**
     * The adapter owns this list. getChannels returns it directly, so edits made through that
     * reference are not announced to the RecyclerView.
     */
    private final List<Models.Channel> channels = new ArrayList<>();
    private final OnChannelClickListener listener;
    private final ChannelStore channelStore;
    private OnChannelFocusListener focusListener;
    /**
     * Ref of the highlighted channel, or null for none. onBindViewHolder compares it with each
     * channel's content ref using equals.
     */
    private Models.ContentRef selectedChannelRef;
    /**
     * Fixed at construction. True picks the row layout and turns on the guide lookup and the live
     * badge; false picks the card layout.
     */
    private final boolean rowMode;

    public interface OnChannelClickListener {
        void onChannelClick(Models.Channel channel);
        void onChannelFavoriteToggle(Models.Channel channel);
    }

    public interface OnChannelFocusListener {
        void onChannelFocused(Models.Channel channel, int position);
    }

    public ChannelAdapter(ChannelStore channelStore, OnChannelClickListener listener) {
        this(channelStore, listener, false);
    }

    public ChannelAdapter(ChannelStore channelStore, OnChannelClickListener listener, boolean rowMode) {
        this.channelStore = channelStore;
        this.listener = listener;
        this.rowMode = rowMode;
        // With stable ids, the RecyclerView can keep views and focus across notifyDataSetChanged.
        // getItemId derives each id from the channel's content ref.
        setHasStableIds(true);
    }

    public void setOnChannelFocusListener(OnChannelFocusListener focusListener) {
        this.focusListener = focusListener;
    }

    public List<Models.Channel> getChannels() {
        return channels;
    }

    /**
     * The items are copied, so later changes to the caller's list do not reach the adapter; null
     * simply leaves the list empty.
     */
    public void setChannels(List<Models.Channel> newChannels) {
        channels.clear();
        if (newChannels != null) {
            channels.addAll(newChannels);
        }
        notifyDataSetChanged();
    }

    public void setSelectedChannel(Models.ContentRef ref) {
        // Returns early when the selection is unchanged, including null to null, so nothing is
        // redrawn.
        if ((ref == null && selectedChannelRef == null)
                || (ref != null && ref.equals(selectedChannelRef))) {
            return;
        }
        Models.ContentRef oldRef = selectedChannelRef;
        selectedChannelRef = ref;
        // Only the first row matching the old ref and the first row matching the new ref are
        // rebound, which flips their selected state without rebinding the whole list. A ref that
        // is not in the list triggers no update.
        if (oldRef != null) {
            for (int i = 0; i < channels.size(); i++) {
                if (oldRef.equals(channels.get(i).getContentRef())) {
                    notifyItemChanged(i);
                    break;
                }
            }
        }
        if (selectedChannelRef != null) {
            for (int i = 0; i < channels.size(); i++) {
                if (selectedChannelRef.equals(channels.get(i).getContentRef())) {
                    notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    public Models.ContentRef getSelectedChannel() {
        return selectedChannelRef;
    }

    @Override
    public long getItemId(int position) {
        // The id is the content ref's hash code. Positions outside the list get NO_ID.
        if (position >= 0 && position < channels.size()) {
            return channels.get(position).getContentRef().hashCode();
        }
        return RecyclerView.NO_ID;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(rowMode ? R.layout.item_channel_row : R.layout.item_channel_card, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Models.Channel channel = channels.get(position);

        boolean isSelected = selectedChannelRef != null && selectedChannelRef.equals(channel.getContentRef());
        // The item's selected state follows the selection, and the live badge below depends on it
        // too.
        holder.itemView.setSelected(isSelected);

        holder.textNumber.setText(String.valueOf(channel.getLocalNumber()));
        holder.textName.setText(ChannelNames.cleanName(channel.getName()));
        // The guide lookup at the current time runs only in row mode. Cards always get null here,
        // so they show the category instead.
        EpgNowNext nowNext = rowMode
                ? EpgRepository.getInstance(holder.itemView.getContext())
                        .lookup(channel, System.currentTimeMillis())
                : null;
        boolean hasNow = nowNext != null
                && nowNext.current != null
                && nowNext.current.title != null
                && !nowNext.current.title.trim().isEmpty();
        // Shows the current programme title when it is non-blank. Otherwise it shows the label of
        // the first category, or an empty string when the channel has no categories. The null
        // check lets a layout omit this view.
        if (holder.textCategory != null) {
            holder.textCategory.setText(hasNow
                    ? nowNext.current.title
                    : (channel.getCategories().isEmpty()
                            ? ""
                            : ChannelNames.categoryLabel(channel.getCategories().get(0))));
        }
        if (holder.textLive != null) {
            // The badge appears only on the selected row when that channel has a current
            // programme. A card never shows it, because hasNow is always false outside row mode.
            holder.textLive.setVisibility(rowMode && isSelected && hasNow
                    ? View.VISIBLE
                    : View.GONE);
        }

        // A null store treats every channel as not a favourite.
        boolean isFav = channelStore != null && channelStore.isFavorite(channel.getContentRef());
        holder.imgFavorite.setVisibility(isFav ? View.VISIBLE : View.GONE);

        ImageLoader.getInstance().load(
                channel.getLogoUrl(),
                holder.imgLogo,
                R.drawable.placeholder_channel,
                160, 100
        );

        // The position is read when focus arrives rather than captured at bind time, because the
        // holder may have moved since binding. Stale or out-of-range positions are ignored.
        TvFocusHelper.attachFocusBorder(holder.itemView, new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && focusListener != null) {
                    int pos = holder.getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION && pos >= 0 && pos < channels.size()) {
                        focusListener.onChannelFocused(channels.get(pos), pos);
                    }
                }
            }
        });

        // Unlike the focus handler, the click reports the channel captured when the row was bound.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onChannelClick(channel);
                }
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // After the listener toggles the favourite, the row is rebound so the star matches
                // channelStore. Returning true consumes the long press; without a listener, false
                // lets it fall through.
                if (listener != null) {
                    listener.onChannelFavoriteToggle(channel);
                    notifyItemChanged(holder.getAdapterPosition());
                    return true;
                }
                return false;
            }
        });

        // Pressing up on the first item moves focus out of the list
        holder.itemView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_DPAD_UP
                        && holder.getAdapterPosition() == 0) {
                    // The search starts from the item's parent. If a focusable view lies above it,
                    // the key is consumed; otherwise false lets the default navigation run.
                    View parentRecycler = (View) v.getParent();
                    if (parentRecycler != null) {
                        View next = parentRecycler.focusSearch(View.FOCUS_UP);
                        if (next != null) {
                            next.requestFocus();
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    /**
     * Each child view is looked up once. textCategory and textLive come back null when the
     * inflated layout lacks those ids.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView textNumber;
        final ImageView imgLogo;
        final TextView textName;
        final TextView textCategory;
        final TextView textLive;
        final ImageView imgFavorite;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            textNumber = itemView.findViewById(R.id.text_channel_number);
            imgLogo = itemView.findViewById(R.id.img_channel_logo);
            textName = itemView.findViewById(R.id.text_channel_name);
            textCategory = itemView.findViewById(R.id.text_channel_category);
            textLive = itemView.findViewById(R.id.text_channel_live);
            imgFavorite = itemView.findViewById(R.id.img_channel_favorite);
        }
    }
}
