/*
 * Walks the support-question form through three steps: group and server, then category and type,
 * then the text. Sending files a ticket, shows a success dialog, closes the form and sets an
 * unfreeze time on the AccountStore. While that time lies in the future, the menu item shows a
 * message instead of the form.
 */
package com.obmevio.android.home.question;

import android.widget.EditText;
import android.widget.Spinner;

import com.obmevio.android.OverlayTestBase;
import com.obmevio.android.R;
import com.obmevio.android.api.response.ResponseData;
import com.obmevio.android.auth.signin.AccountStore;

import com.google.gson.Gson;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class QuestionStepsTest extends OverlayTestBase {

    /**
     * Waits until the spinner lists more than one entry before selecting; positions count from 0,
     * so 2 is the third entry.
     */
    private void pick(final int spinnerId, int position) throws Exception {
        waitFor(() -> ((Spinner) activity.findViewById(spinnerId)).getCount() > 1);
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        settle(50);
    }

    /** Opens the form and walks it to its text step, ready to send. */
    private void reachTheTextStep(String user) throws Exception {
        loginMember(user);
        openMenuItem(R.string.wgstring_request_question);

        pick(R.id.spinner_group, 2);   // Europe
        pick(R.id.spinner_server, 1);  // Europe-1
        activity.findViewById(R.id.button_next).performClick();
        settle(100);

        pick(R.id.spinner_category, 2); // Payment
        pick(R.id.spinner_type, 1);     // Item not received
        activity.findViewById(R.id.button_next).performClick();
        settle(100);
    }

    @Test
    public void threeStepsSendTheTicketAndFreezeTheUser() throws Exception {
        AccountStore account = sdk.getUserContext();
        reachTheTextStep("asker");
        EditText content = (EditText) activity.findViewById(R.id.edittext_question);
        // Choosing the type fills in a starting text that ends in "Order: ", to which the test
        // appends A-1.
        assertEquals("I paid for an item but did not receive it. Order: ", content.getText().toString());
        content.append("A-1");
        activity.findViewById(R.id.button_send).performClick();
        waitFor(() -> activity.getString(R.string.wgstring_request_question_success).equals(dialogMessage()));

        assertEquals(activity.getString(R.string.wgstring_request_question_success), dialogMessage());
        assertTrue(account.getUnfreezeTime() > System.currentTimeMillis() / 1000);
        assertNull(activity.findViewById(R.id.edittext_question));
        // After the send, the text field is gone and the back stack is empty.
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void leavingBeforeTheSendIsAnsweredStillFreezesTheUser() throws Exception {
        reachTheTextStep("leaver");
        activity.findViewById(R.id.button_send).performClick();
        activity.getFragmentManager().popBackStackImmediate();   // the user goes back at once
        // The freeze is still expected though the form was popped straight after send.
        waitFor(() -> sdk.getUserContext().getUnfreezeTime() > System.currentTimeMillis() / 1000);
        assertNull(activity.findViewById(R.id.edittext_question));
    }

    @Test
    public void groupWithoutServersListsNoServers() throws Exception {
        loginMember("grouper");
        openMenuItem(R.string.wgstring_request_question);
        waitFor(() -> ((Spinner) activity.findViewById(R.id.spinner_group)).getCount() > 1);
        ((QuestionFragment) page()).showGroups(new Gson().fromJson(
                "{\"groups\":{\"1\":\"Asia\",\"3\":\"America\"},\"servers\":{\"1\":{\"101\":\"Asia-1\"}}}", ResponseData.class));
        pick(R.id.spinner_group, 2);   // America, which has no servers
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spinner_server)).getCount());
    }

    @Test
    public void frozenMemberGetsTheMessageInsteadOfTheForm() throws Exception {
        loginMember("frozen");
        // An unfreeze time 60 s ahead, in seconds, makes the form give the freeze message and show
        // no group spinner.
        sdk.getUserContext().setUnfreezeTime(System.currentTimeMillis() / 1000 + 60);
        openMenuItem(R.string.wgstring_request_question);

        assertEquals(activity.getString(R.string.wgstring_freeze_question_action), dialogMessage());
        assertNull(activity.findViewById(R.id.spinner_group));
    }
}
