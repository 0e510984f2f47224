/*
 * Shows catalog items from the activity's DataManager in a RecyclerView, with a text for an empty
 * list. onCreateView builds the list once per view, and the lazy loading of YPYFragment later
 * calls onLoadData, which queries by the "type" argument, swaps in the new items and redraws every
 * row. Each row is bound by its kind: stations get tags, a favourite button and artwork, themes
 * get a gradient, and genres show only a name. Tapping a favourite button saves the change through
 * DataManager, redraws that row and tells the activity, passing this list's type. Tapping a row
 * calls onItemClick, which subclasses override.
 */
package com.ellator.radio.iranianmusic.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ellator.radio.iranianmusic.R;
import com.ellator.radio.iranianmusic.XMultiRadioMainActivity;
import com.ellator.radio.iranianmusic.ypylibs.fragment.YPYFragment;

import java.util.ArrayList;

import unnamed.DataManager;
import unnamed.Genre;
import unnamed.ImageUtils;
import unnamed.RadioItem;
import unnamed.Station;
import unnamed.ThemeItem;

/**
 * A list of catalog items chosen by the "type" argument: 2 top chart, 3 genres, 4 themes,
 * 5 favourites, 7 stations of genre "cat_id", 8 search for "search_data". Tapping a station plays
 * it with the shown list as the playlist.
 */
public class FragmentRadioList extends YPYFragment {
    /**
     * Replaced as a whole on each load, never edited in place, and empty at first, so the adapter
     * has zero rows before the first load.
     */
    protected ArrayList<? extends RadioItem> items = new ArrayList<>();
    /**
     * Final and built with the fragment, so it outlives view recreation, and each new RecyclerView
     * is given this same adapter.
     */
    protected final RecyclerView.Adapter<Holder> adapter = new Adapter();
    /**
     * Set again for each new view; setVisible tolerates it being null.
     */
    private TextView tvEmpty;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        RecyclerView list = view.findViewById(R.id.list_radio);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        tvEmpty = view.findViewById(R.id.tv_list_empty);
        return view;
    }

    @Override
    protected void onLoadData() {
        items = query(requireArguments());
        adapter.notifyDataSetChanged();
        // An absent "allow_show_no_data" counts as true. For example, a search with a blank query
        // returns an empty list, so the empty text shows unless the argument is false.
        setVisible(tvEmpty, items.isEmpty() && requireArguments().getBoolean("allow_show_no_data", true));
    }

    private ArrayList<? extends RadioItem> query(Bundle args) {
        DataManager data = activity().dataManager;
        // A missing "type" reads as 0, which falls to the default branch and lists every station.
        int type = args.getInt("type");
        switch (type) {
            case 3:
                return data.getGenres();
            case 4:
                return data.getThemes();
            case 7:
                return data.getStationsOfGenre(args.getLong("cat_id"));
            case 8:
                return data.searchStations(args.getString("search_data"));
            default:
                // Types 2 and 5 and any other unmatched type are filtered by
                // DataManager.getStations.
                return data.getStations(type);
        }
    }

    /**
     * requireActivity throws when the fragment is detached, and the cast throws if it is hosted by
     * another activity.
     */
    XMultiRadioMainActivity activity() {
        return (XMultiRadioMainActivity) requireActivity();
    }

    /**
     * The unchecked cast only holds when the list holds stations; the genre and theme tabs
     * override this method.
     */
    @SuppressWarnings("unchecked")
    protected void onItemClick(RadioItem item) {
        activity().playStation((Station) item, (ArrayList<Station>) items);
    }

    private void toggleFavorite(Station station, int position) {
        // Returns the new state; DataManager has already saved it and flipped the Station object
        // that this row shows.
        boolean favorite = activity().dataManager.toggleFavorite(station);
        // Only this row is redrawn, and it picks up the flipped state when it binds again.
        adapter.notifyItemChanged(position);
        activity().notifyFragments(requireArguments().getInt("type"), station.getId(), favorite);
    }

    /**
     * The content description switches along with the icon, so screen readers announce the action
     * the button now takes.
     */
    static void showFavorite(ImageView button, boolean favorite) {
        button.setImageResource(favorite ? R.drawable.ic_favorite : R.drawable.ic_favorite_border);
        button.setContentDescription(button.getContext().getString(
                favorite ? R.string.desc_favorite_remove : R.string.desc_favorite_add));
    }

    static CharSequence fromHtml(String name) {
        // A null name becomes empty text, and the names go through legacy HTML parsing, so
        // entities and tags in them are rendered.
        return HtmlCompat.fromHtml(name != null ? name : "", HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    static void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Looks up the row's views once, so binding does not search the view tree again.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final ImageView img, btnFavorite;
        final TextView tvName, tvSubtitle;

        Holder(View view) {
            super(view);
            img = view.findViewById(R.id.img_radio);
            tvName = view.findViewById(R.id.tv_radio_name);
            tvSubtitle = view.findViewById(R.id.tv_radio_subtitle);
            btnFavorite = view.findViewById(R.id.btn_radio_favorite);
        }
    }

    private class Adapter extends RecyclerView.Adapter<Holder> {
        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_radio, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            RadioItem item = items.get(position);
            boolean isStation = item instanceof Station;
            holder.tvName.setText(fromHtml(item.getName()));
            // Holders are recycled, so every visibility is set on each bind. A theme row, for
            // example, hides its subtitle and button but keeps its image for the gradient.
            setVisible(holder.tvSubtitle, isStation);
            setVisible(holder.btnFavorite, isStation);
            setVisible(holder.img, !(item instanceof Genre));
            if (isStation) {
                Station station = (Station) item;
                holder.tvSubtitle.setText(station.getTags());
                showFavorite(holder.btnFavorite, station.isFavorite());
                // The position is read when the button is clicked, not when the row is bound,
                // because rows can shift after binding.
                holder.btnFavorite.setOnClickListener(v -> toggleFavorite(station, holder.getAdapterPosition()));
                // imageKey goes to Station.getImage, and the default picture stands in while the
                // image loads or when it fails.
                ImageUtils.loadImage(requireContext(), holder.img, station.getImage(activity().imageKey),
                        R.drawable.ic_rect_img_default);
            } else if (item instanceof ThemeItem) {
                ThemeItem theme = (ThemeItem) item;
                holder.img.setImageDrawable(activity().createGradient(theme.getStartColor(), 0, theme.getEndColor()));
            }
            // The listener keeps this item, so a click acts on the item the row was bound to.
            holder.itemView.setOnClickListener(v -> onItemClick(item));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
