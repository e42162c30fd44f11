/*
 * Holds typed references to the views of the dialog_audit_action_confirmation layout, whose root
 * is a ScrollView containing five required TextViews. Both inflate overloads lead into bind, which
 * looks up each child by id and builds an instance only when every one is found. When a child is
 * absent, the lookup stops at the first missing id and throws a NullPointerException that names
 * that resource, so a caller gets either a complete binding or an exception.
 */
package io.openim.android.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.openim.android.demo.R;

public final class DialogAuditActionConfirmationBinding implements ViewBinding {
    /**
     * The view given to bind, already cast to ScrollView; getRoot returns it.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final TextView cancel;

    @NonNull
    public final TextView confirm;

    @NonNull
    public final TextView description;

    @NonNull
    public final TextView icon;

    @NonNull
    public final TextView title;

    private DialogAuditActionConfirmationBinding(@NonNull ScrollView rootView,
            @NonNull TextView cancel,
            @NonNull TextView confirm,
            @NonNull TextView description,
            @NonNull TextView icon,
            @NonNull TextView title) {
        this.rootView = rootView;
        this.cancel = cancel;
        this.confirm = confirm;
        this.description = description;
        this.icon = icon;
        this.title = title;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogAuditActionConfirmationBinding inflate(@NonNull LayoutInflater inflater) {
        // This overload uses no parent and no attach, so the returned root is detached and its
        // layout_* attributes are not resolved against a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogAuditActionConfirmationBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates with attachToRoot false so the call returns the layout root rather than the
        // parent, then adds the view to the parent by hand only when asked.
        View root = inflater.inflate(R.layout.dialog_audit_action_confirmation, parent, false);
        // When attachToParent is true, parent must be non-null, or the addView call throws a
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogAuditActionConfirmationBinding bind(@NonNull View rootView) {
        int id;
        // Each lookup stores its id in id before searching, so a break leaves id naming the first
        // missing view. For example, if cancel and confirm exist but description does not, id is
        // R.id.description when the exception is thrown.
        missingId: {
            id = R.id.cancel;
            TextView cancel = ViewBindings.findChildViewById(rootView, id);
            if (cancel == null) {
                break missingId;
            }

            id = R.id.confirm;
            TextView confirm = ViewBindings.findChildViewById(rootView, id);
            if (confirm == null) {
                break missingId;
            }

            id = R.id.description;
            TextView description = ViewBindings.findChildViewById(rootView, id);
            if (description == null) {
                break missingId;
            }

            id = R.id.icon;
            TextView icon = ViewBindings.findChildViewById(rootView, id);
            if (icon == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            // The cast assumes the view passed to bind is the ScrollView root, and any other view
            // type raises a ClassCastException.
            return new DialogAuditActionConfirmationBinding((ScrollView) rootView, cancel, confirm,
                    description, icon, title);
        }
        // getResourceName turns the numeric id into a readable resource name for the exception
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
