package io.openim.android.ouicore.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import io.openim.android.ouicore.R;

/**
 * Search field: a magnifier, a one-line input and, while there is text, a clear button. Callers
 * listen to getEditText() for the query. Attributes: android:hint (defaults to "Search") and
 * isClear (whether the clear button is offered, default true).
 */
public class SearchView extends LinearLayout {
    private EditText editText;
    private ImageView clearIv;
    /**
     * From the isClear attribute: whether the clear button is offered at all.
     */
    private boolean clearEnabled = true;

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(context, R.layout.layout_search, this);
        editText = findViewById(R.id.editText);
        clearIv = findViewById(R.id.clearIv);
        if (getBackground() == null) {
            setBackgroundResource(R.drawable.bg_search_field);
        }

        CharSequence hint = null;
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SearchView);
            clearEnabled = array.getBoolean(R.styleable.SearchView_isClear, true);
            hint = array.getText(R.styleable.SearchView_android_hint);
            array.recycle();
        }
        editText.setHint(TextUtils.isEmpty(hint) ? context.getString(R.string.search) : hint);

        clearIv.setOnClickListener(v -> {
            editText.setText("");
            editText.requestFocus();
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateClear();
            }
        });
        // A tap anywhere on the field puts the cursor in the input.
        setOnClickListener(v -> editText.requestFocus());
        updateClear();
    }

    public EditText getEditText() {
        return editText;
    }

    private void updateClear() {
        boolean show = clearEnabled && editText.isEnabled() && editText.length() > 0;
        clearIv.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
