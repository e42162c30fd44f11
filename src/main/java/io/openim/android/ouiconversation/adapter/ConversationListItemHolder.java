package io.openim.android.ouiconversation.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.ouiconversation.databinding.ItemConversationListBinding;

/**
 * A conversation list row: inflates item_conversation_list into the list and keeps its binding.
 */
public class ConversationListItemHolder extends RecyclerView.ViewHolder {
    public final ItemConversationListBinding viewBinding;

    public ConversationListItemHolder(@NonNull ViewGroup parent) {
        this(ItemConversationListBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }

    public ConversationListItemHolder(@NonNull ItemConversationListBinding viewBinding) {
        super(viewBinding.getRoot());
        this.viewBinding = viewBinding;
    }
}
