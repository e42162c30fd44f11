package io.openim.android.demo.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import io.openim.android.demo.databinding.ActivityEditTextBinding;
import io.openim.android.ouicore.base.BaseActivity;
import io.openim.android.ouicore.base.BaseViewModel;

/**
 * Edits one line of text. Takes the starting text in extra "init_txt" and the page title in
 * "title"; Save returns RESULT_OK with the trimmed text in extra "result".
 */
public class EditTextActivity extends BaseActivity<BaseViewModel, ActivityEditTextBinding> {
    public static final String INIT_TXT = "init_txt";
    public static final String TITLE = "title";
    public static final String RESULT = "result";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindViewDataBinding(ActivityEditTextBinding.inflate(getLayoutInflater()));
        sink();

        String title = getIntent().getStringExtra(TITLE);
        if (!TextUtils.isEmpty(title)) view.title.setText(title);
        String init = getIntent().getStringExtra(INIT_TXT);
        if (init != null) {
            view.edit.setText(init);
            view.edit.setSelection(init.length());
        }
        view.back.back.setOnClickListener(v -> finish());
        view.save.setOnClickListener(v -> {
            String text = view.edit.getText() == null ? "" : view.edit.getText().toString().trim();
            if (TextUtils.isEmpty(text)) {
                view.edit.setError(view.title.getText());
                return;
            }
            setResult(RESULT_OK, new Intent().putExtra(RESULT, text));
            finish();
        });
    }
}
