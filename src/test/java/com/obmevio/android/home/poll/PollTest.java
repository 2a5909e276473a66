/*
 * Checks questionnaires that ShowQuestionnaire raises for a trigger name. The poll fragment,
 * tagged "poll", appears, a tapped option sends the answer, and the dialog's positive button
 * closes the fragment. Answered poll ids collect in AccountStore.getPolledIds. Such polls stay
 * hidden, and so do polls outside their time window and unknown triggers.
 */
package com.obmevio.android.home.poll;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.obmevio.android.OverlayTestBase;
import com.obmevio.android.R;
import com.obmevio.android.auth.signin.AccountStore;
import com.obmevio.android.api.services.ServiceManager;
import com.obmevio.unity.ObmeVio;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class PollTest extends OverlayTestBase {

    @Test
    public void showQuestionnaireShowsThePollOnceAndSubmitsTheAnswer() throws Exception {
        final AccountStore account = sdk.getUserContext();
        loginMember("voter");

        ObmeVio.ShowQuestionnaire("stage_clear");
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("poll") != null);
        assertEquals("Questionnaire 1: how do you like the game?",
                ((TextView) activity.findViewById(R.id.textview_subject)).getText().toString());

        RecyclerView options = (RecyclerView) activity.findViewById(R.id.recyclerview);
        options.getChildAt(1).performClick();   // "It is fine"
        // Poll id 1 showing up in the polled ids marks the answer as submitted.
        waitFor(() -> account.getPolledIds() != null && account.getPolledIds().contains(1));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(100);
        assertNull(activity.getFragmentManager().findFragmentByTag("poll"));

        // The same trigger, given a full second, must not show the answered poll again.
        ObmeVio.ShowQuestionnaire("stage_clear");
        settle(1000);
        assertNull(activity.getFragmentManager().findFragmentByTag("poll"));
    }

    @Test
    public void storeAnswerOnADeviceWithoutAStoreClosesThePoll() throws Exception {
        shadowOf(activity.getApplication()).checkActivities(true);   // no app opens market: links
        loginMember("nostore");
        ObmeVio.ShowQuestionnaire("stage_clear");
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("poll") != null);
        ((RecyclerView) activity.findViewById(R.id.recyclerview)).getChildAt(0).performClick();   // "Love it"
        // The positive button leads to a store link that no activity resolves, yet the poll is
        // still expected to close.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(100);
        assertNull(activity.getFragmentManager().findFragmentByTag("poll"));
    }

    @Test
    public void closedUnknownAndAlreadyAnsweredPollsShowNothing() throws Exception {
        // Seconds since the epoch: poll 2 opens in 1 h and closes in 2 h, and poll 3 opened 2 h
        // ago and closed 1 h ago, so neither is open now.
        long now = System.currentTimeMillis() / 1000;
        server.addPoll(2, "too_early", now + 3600, now + 7200);
        server.addPoll(3, "too_late", now - 7200, now - 3600);
        AccountStore account = sdk.getUserContext();
        loginMember("answered");
        // answered on another device: only the server knows, and the SDK asks it first
        ServiceManager.getInstance().getApiService().submitPoll("", "", 1, 14).execute();

        for (String trigger : new String[]{"too_early", "too_late", "no_such_poll", "stage_clear"}) {
            ObmeVio.ShowQuestionnaire(trigger);
            settle(800);
            assertNull(trigger, activity.getFragmentManager().findFragmentByTag("poll"));
        }
        // Only poll 1, learned from the server, is recorded; none of the four triggers adds an id.
        assertEquals(Collections.singletonList(1), account.getPolledIds());
    }
}
