package com.obmevio.android.home.question;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;

import com.obmevio.android.R;
import com.obmevio.android.auth.signin.AccountStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.obmevio.android.OverlayRig.boot;
import static com.obmevio.android.OverlayRig.lastMessage;
import static com.obmevio.android.OverlayRig.loginMember;
import static com.obmevio.android.OverlayRig.openMenuItem;
import static com.obmevio.android.OverlayRig.settle;
import static com.obmevio.android.OverlayRig.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class QuestionStepsTest {

    private static void pick(final Activity activity, final int spinnerId, int position) throws Exception {
        until(() -> ((Spinner) activity.findViewById(spinnerId)).getCount() > 1);
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        settle(50);
    }

    @Test
    public void threeStepsSendTheTicketAndFreezeTheUser() throws Exception {
        final Activity activity = boot();
        AccountStore account = loginMember("asker");
        openMenuItem(activity, R.string.wgstring_request_question);

        pick(activity, R.id.spinner_group, 2);   // Europe
        pick(activity, R.id.spinner_server, 1);  // Europe-1
        activity.findViewById(R.id.button_next).performClick();
        settle(100);

        pick(activity, R.id.spinner_category, 2); // Payment
        pick(activity, R.id.spinner_type, 1);     // Item not received
        activity.findViewById(R.id.button_next).performClick();
        settle(100);

        EditText content = (EditText) activity.findViewById(R.id.edittext_question);
        assertEquals("I paid for an item but did not receive it. Order: ", content.getText().toString());
        content.append("A-1");
        activity.findViewById(R.id.button_send).performClick();
        until(() -> activity.getString(R.string.wgstring_request_question_success).equals(lastMessage()));

        assertEquals(activity.getString(R.string.wgstring_request_question_success), lastMessage());
        assertTrue(account.getUnfreezeTime() > System.currentTimeMillis() / 1000);
        assertNull(activity.findViewById(R.id.edittext_question));
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void frozenMemberGetsTheMessageInsteadOfTheForm() throws Exception {
        Activity activity = boot();
        loginMember("frozen").setUnfreezeTime(System.currentTimeMillis() / 1000 + 60);
        openMenuItem(activity, R.string.wgstring_request_question);

        assertEquals(activity.getString(R.string.wgstring_freeze_question_action), lastMessage());
        assertNull(activity.findViewById(R.id.spinner_group));
    }
}
