/*
 * Feeds a carousel of full-width featured catalog cards, each showing background art, a logo or a
 * title fallback, a rating, a synopsis, and play, favorite and details buttons. setItems replaces
 * the whole list, while updateItem swaps one entry and posts PAYLOAD_ART so that only artwork and
 * title are rebound. The three buttons form a left-to-right D-pad focus chain. Left on play or
 * right on details is passed to the OnNavigate callback so the host can move the carousel.
 * Favorite state is read from and toggled in ChannelStore, and the play label depends on saved
 * progress in VodProgressStore.
 */
package com.priviria.streamtv.ui;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.priviria.streamtv.R;
import com.priviria.streamtv.model.Models;
import com.priviria.streamtv.store.ChannelStore;
import com.priviria.streamtv.store.VodProgressStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class HomeFeatureAdapter extends RecyclerView.Adapter<HomeFeatureAdapter.Holder> {
    /**
     * The position is the adapter position, direction is -1 for left or 1 for right, and buttonId
     * is the id of the focused button; moveCarousel ignores the returned boolean and consumes the
     * key itself.
     */
    interface OnNavigate {
        boolean move(int position, int direction, int buttonId);
    }
    /**
     * Only reference identity matters: onBindViewHolder compares payloads with ==, so a plain
     * Object is enough as a unique marker.
     */
    private static final Object PAYLOAD_ART = new Object();

    private final List<Models.CatalogItem> items = new ArrayList<>();
    private final CatalogItemAdapter.OnCatalogItemClickListener listener;
    private final CatalogItemAdapter.OnCatalogItemClickListener playListener;
    private OnNavigate navigate;

    void setOnNavigate(OnNavigate callback) { navigate = callback; }

    HomeFeatureAdapter(CatalogItemAdapter.OnCatalogItemClickListener clickListener,
                       CatalogItemAdapter.OnCatalogItemClickListener playClickListener) {
        listener = clickListener; playListener = playClickListener;
    }

    /**
     * Copies values into the adapter's own list, so later changes to the caller's list are not
     * seen until the next call; every card is rebound.
     */
    void setItems(List<Models.CatalogItem> values) {
        items.clear(); items.addAll(values); notifyDataSetChanged();
    }

    /**
     * Drops stale updates: the position must be in range and the stored item must still carry the
     * same ContentRef. For example, if setItems reloaded the list and position 3 now holds another
     * title, the ref differs and nothing changes.
     */
    void updateItem(int position, Models.ContentRef contentRef, Models.CatalogItem item) {
        if (position < 0 || position >= items.size() || item == null) return;
        Models.CatalogItem current = items.get(position);
        if (contentRef == null || !contentRef.equals(current.getContentRef())) return;
        items.set(position, item);
        notifyItemChanged(position, PAYLOAD_ART);
    }

    @Override public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_feature, parent, false);
        // Each card takes the parent's current width, so one card fills the visible carousel area.
        view.getLayoutParams().width = parent.getWidth();
        return new Holder(view);
    }

    @Override public void onBindViewHolder(Holder holder, int position) { bind(holder, items.get(position)); }

    /**
     * Payloads may be merged into one list, so each is checked; an art payload rebinds only
     * artwork, and any other payload falls back to a full bind.
     */
    @Override public void onBindViewHolder(Holder holder, int position, List<Object> payloads) {
        if (payloads.isEmpty()) { bind(holder, items.get(position)); return; }
        for (Object payload : payloads) if (payload == PAYLOAD_ART) { bindArtwork(holder, items.get(position)); return; }
        bind(holder, items.get(position));
    }

    private void bind(Holder holder, Models.CatalogItem item) { bindArtwork(holder, item); bindContent(holder, item); }

    private void bindArtwork(Holder holder, Models.CatalogItem item) {
        // Uses the background image unless it is null or empty, then falls back to the poster,
        // loaded at 1280x720 with no placeholder.
        String backgroundUrl = item.getBackground() != null && !item.getBackground().isEmpty()
            ? item.getBackground() : item.getPoster();
        ImageLoader.getInstance().load(backgroundUrl, holder.image, 0, 1280, 720);
        holder.title.setText(item.getName());
        // The title is reset to visible and the logo to gone before loading, so a recycled holder
        // never keeps the previous card's logo; the callback swaps them only once a logo has
        // loaded. A blank logo URL leaves the text title.
        holder.title.setVisibility(View.VISIBLE);
        holder.logo.setVisibility(View.GONE);
        String logoUrl = item.getLogo();
        if (logoUrl != null && !logoUrl.trim().isEmpty()) {
            holder.logo.setContentDescription(item.getName());
            ImageLoader.getInstance().loadLogo(logoUrl, holder.logo, loaded -> {
                holder.logo.setVisibility(loaded ? View.VISIBLE : View.GONE);
                holder.title.setVisibility(loaded ? View.GONE : View.VISIBLE);
            });
        }
    }

    private void bindContent(Holder holder, Models.CatalogItem item) {
        // The rating line stays empty when there is no IMDb rating.
        holder.rating.setText(item.getImdbRating() != null && !item.getImdbRating().isEmpty() ? "IMDb ★ " + item.getImdbRating() : "");
        String description = item.getDescription();
        SynopsisTranslator.show(holder.description, description != null && !description.isEmpty() ? description : "Sinopse indisponível.");
        // Any type other than "series" (case-insensitive) uses the movie labels; with saved
        // progress both kinds read "Continuar assistindo".
        boolean series = "series".equalsIgnoreCase(item.getContentRef().getType());
        boolean hasProgress = VodProgressStore.getInstance(holder.itemView.getContext())
            .getLatestProgressForContent(item.getContentRef()) != null;
        holder.play.setText(series ? (hasProgress ? "Continuar assistindo" : "Assistir episódio 1")
            : (hasProgress ? "Continuar assistindo" : "Assista agora"));
        // The listeners capture the bound item, so they are set again on every bind; otherwise a
        // recycled holder would act on its old item.
        holder.play.setOnClickListener(view -> playListener.onCatalogItemClick(item));
        ChannelStore channelStore = ChannelStore.getInstance(holder.itemView.getContext());
        bindFavorite(holder.favorite, channelStore, item);
        // If the toggle throws, the label is not refreshed, so the button keeps showing the
        // earlier state and a toast explains the failure.
        holder.favorite.setOnClickListener(view -> {
            try {
                channelStore.toggleFavorite(item.getContentRef());
                bindFavorite(holder.favorite, channelStore, item);
            } catch (IOException e) {
                Toast.makeText(holder.itemView.getContext(), "Não foi possível salvar o favorito.", Toast.LENGTH_SHORT).show();
            }
        });
        holder.details.setOnClickListener(view -> listener.onCatalogItemClick(item));
        // Focus chain play → favorite → details; other keys such as up and down return false, so
        // the default focus search handles them.
        holder.play.setOnKeyListener((view, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                return focus(event, holder.favorite);
            }
            return keyCode == KeyEvent.KEYCODE_DPAD_LEFT && moveCarousel(holder, view, -1, event);
        });
        holder.favorite.setOnKeyListener((view, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                return focus(event, holder.play);
            }
            return keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && focus(event, holder.details);
        });
        holder.details.setOnKeyListener((view, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                return focus(event, holder.favorite);
            }
            return keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && moveCarousel(holder, view, 1, event);
        });
    }

    /**
     * Moves focus only on the first ACTION_DOWN, skipping auto-repeats and ACTION_UP, but returns
     * true for every event so the framework never moves focus on its own for that key.
     */
    private static boolean focus(KeyEvent event, View target) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) target.requestFocus();
        return true;
    }

    /**
     * Returns false, letting default handling run, when the holder is detached, no callback is
     * set, or left is pressed on the first card. Example: position 0 with direction -1 gives
     * false. Right on the last card still reaches navigate, which decides what to do.
     */
    private boolean moveCarousel(Holder holder, View focusedButton, int direction, KeyEvent event) {
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION || navigate == null || (direction < 0 && position == 0)) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) navigate.move(position, direction, focusedButton.getId());
        return true;
    }

    /**
     * Reads the current saved state from ChannelStore each time, so it also refreshes the button
     * after a toggle.
     */
    private static void bindFavorite(Button favorite, ChannelStore channelStore, Models.CatalogItem item) {
        boolean saved = channelStore.isFavorite(item.getContentRef());
        favorite.setText(saved ? "✓" : "+");
        favorite.setContentDescription(saved ? "Remover dos favoritos" : "Adicionar aos favoritos");
    }

    @Override public int getItemCount() { return items.size(); }

    static final class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final ImageView logo;
        final TextView title;
        final TextView rating;
        final TextView description;
        final Button play;
        final Button favorite;
        final View details;

        Holder(View view) {
            super(view);
            image = view.findViewById(R.id.home_feature_image);
            logo = view.findViewById(R.id.home_feature_logo);
            title = view.findViewById(R.id.home_feature_title);
            rating = view.findViewById(R.id.home_feature_rating);
            description = view.findViewById(R.id.home_feature_description);
            play = view.findViewById(R.id.home_feature_play);
            favorite = view.findViewById(R.id.home_feature_favorite);
            details = view.findViewById(R.id.home_feature_details);
        }
    }
}
