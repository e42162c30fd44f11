package io.openim.android.ouiconversation.widget;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import io.openim.android.ouicore.base.BaseViewModel;

/**
 * The chat input. Text that code puts in (the two-way binding to ChatVM.inputMsg, a restored
 * draft, a cleared field) leaves the caret at the tail instead of the start, so typing continues
 * where the text ends and the last line stays in view when the input grows to several lines.
 */
public class TailInputEditText extends AppCompatEditText {
    private BaseViewModel<?> chatVM;

    public TailInputEditText(Context context) {
        super(context);
    }

    public TailInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TailInputEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Binds the input to the chat it writes into. A different chat brings its own text through
     * the binding, so the view returns to its top and the caret goes to that text's tail.
     */
    public void setChatVM(BaseViewModel<?> vm) {
        if (chatVM == vm) {
            return;
        }
        chatVM = vm;
        scrollTo(0, 0);
        // Posted so it runs after the binding has applied the new chat's text.
        post(this::moveCaretToTail);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        moveCaretToTail();
    }

    private void moveCaretToTail() {
        Editable editable = getText();
        if (editable == null) {
            return;
        }
        // Selection.setSelection also makes the text view scroll the caret line into view.
        Selection.setSelection(editable, editable.length());
    }
}
