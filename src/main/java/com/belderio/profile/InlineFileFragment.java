/*
 * Builds a vertical layout of a text field that fills the spare height and a save button that
 * returns the typed text to FileSelect, plus a clear button shown only when FileSelect reports
 * clearable data. The fragment keeps no state of its own; each button ends in a call into the host
 * activity.
 */
package com.belderio.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.belderio.R;
import com.belderio.activities.FileSelect;

/**
 * Inline tab of FileSelect: the content typed in is returned inline; clear (offered when
 * FileSelect has clearable data) returns an empty result.
 */
public class InlineFileFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final FileSelect fileSelect = (FileSelect) getActivity();
        LinearLayout layout = new LinearLayout(fileSelect);
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText text = new EditText(fileSelect);
        text.setGravity(android.view.Gravity.TOP);
        // Height 0 with weight 1 lets the text field take all the space the buttons leave.
        layout.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        Button save = new Button(fileSelect);
        save.setText(R.string.views_inline_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes null as the first argument and the whole text as the content.
                fileSelect.returnInlineContent(null, text.getText().toString());
            }
        });
        layout.addView(save);

        // Checked once, when the view is built; the clear button is not added or removed later.
        if (fileSelect.hasClearableData()) {
            Button clear = new Button(fileSelect);
            clear.setText(R.string.views_inline_clear);
            clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fileSelect.returnEmptyResult();
                }
            });
            layout.addView(clear);
        }
        return layout;
    }
}
