package com.obmevio.android.record;

import android.view.View;
import android.widget.RadioGroup;

import com.obmevio.android.R;
import com.obmevio.android.WGSDK;
import com.obmevio.android.home.BaseFragment;

/**
 * Lets the user pick the video format, then starts the screen recording through WGSDK.
 */
public class ScreenRecordFragment extends BaseFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_widget_screen_record;
    }

    @Override
    protected void initViews(View view) {
        // Final so the click listener can read the checked button when the start button is tapped.
        final RadioGroup formatGroup = (RadioGroup) view.findViewById(R.id.radiogroup_format);

        // Any checked id other than format 1, including -1 when nothing is checked, picks format
        // 0.
        view.findViewById(R.id.button_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Format 0 records at 60 fps, format 1 at 30 fps with a lower bit rate.
                WGSDK.get().setVideoFormat(formatGroup.getCheckedRadioButtonId() == R.id.radiobutton_format_1 ? 1 : 0);
                WGSDK.get().startScreenRecording();
            }
        });
    }
}
