package io.openim.android.ouicore.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.ouicore.databinding.ItemPsrsonStickyBinding;
import io.openim.android.ouicore.databinding.ItemSearchTitleBinding;
import io.openim.android.ouicore.databinding.LayoutChatHistoryItemBinding;
import io.openim.android.ouicore.databinding.LayoutContactItemBinding;

/**
 * Shared list row holders: search section titles, contact/conversation rows, message hits,
 * sticky letter headers and plain spacers. Each inflates its layout into the given parent.
 */
public class ViewHol {

    /**
     * Section title of search results ({@code view.title}, {@code view.more}).
     */
    public static class TitleViewHolder extends RecyclerView.ViewHolder {
        public final ItemSearchTitleBinding view;

        public TitleViewHolder(@NonNull ViewGroup parent) {
            this(ItemSearchTitleBinding.inflate(LayoutInflater.from(parent.getContext()), parent,
                false));
        }

        public TitleViewHolder(@NonNull ItemSearchTitleBinding view) {
            super(view.getRoot());
            this.view = view;
        }
    }

    /**
     * A contact, group or conversation row with avatar, name, preview and indicators.
     */
    public static class ContactItemHolder extends RecyclerView.ViewHolder {
        public final LayoutContactItemBinding viewBinding;

        public ContactItemHolder(@NonNull ViewGroup parent) {
            this(LayoutContactItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent,
                false));
        }

        public ContactItemHolder(@NonNull LayoutContactItemBinding viewBinding) {
            super(viewBinding.getRoot());
            this.viewBinding = viewBinding;
        }
    }

    /**
     * A message hit: sender, send time and the matched text.
     */
    public static class ChatHistoryItemHolder extends RecyclerView.ViewHolder {
        public final LayoutChatHistoryItemBinding viewBinding;

        public ChatHistoryItemHolder(@NonNull ViewGroup parent) {
            this(LayoutChatHistoryItemBinding.inflate(LayoutInflater.from(parent.getContext()),
                parent, false));
        }

        public ChatHistoryItemHolder(@NonNull LayoutChatHistoryItemBinding viewBinding) {
            super(viewBinding.getRoot());
            this.viewBinding = viewBinding;
        }
    }

    /**
     * Letter or section header of person lists ({@code view.title}).
     */
    public static class StickyViewHo extends RecyclerView.ViewHolder {
        public final ItemPsrsonStickyBinding view;

        public StickyViewHo(@NonNull ViewGroup parent) {
            this(ItemPsrsonStickyBinding.inflate(LayoutInflater.from(parent.getContext()), parent,
                false));
        }

        public StickyViewHo(@NonNull ItemPsrsonStickyBinding view) {
            super(view.getRoot());
            this.view = view;
        }
    }

    /**
     * An empty full-width spacer of the given height in pixels, placed between sections.
     */
    public static class DivisionItemViewHo extends RecyclerView.ViewHolder {

        public DivisionItemViewHo(@NonNull ViewGroup parent, int heightPx) {
            super(createSpacer(parent, heightPx));
        }

        private static View createSpacer(ViewGroup parent, int heightPx) {
            View spacer = new View(parent.getContext());
            spacer.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, heightPx));
            return spacer;
        }
    }
}
