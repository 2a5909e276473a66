/*
 * First step of a question form, where the user picks a group and then a server from two dependent
 * spinners and the choice is kept in a QuestionInfo. initViews creates a QuestionPresenter, which
 * fetches groups and the last-reply notice and calls back showGroups and showLastReply. Picking a
 * group refills the server spinner from that group's servers, and picking a server records its id.
 * Next passes the QuestionInfo to the step-two fragment in a Bundle.
 */
package com.obmevio.android.home.question;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.obmevio.android.R;
import com.obmevio.android.api.response.ResponseData;
import com.obmevio.android.home.BaseFragment;
import com.obmevio.android.home.questioninfo.QuestionInfo;
import com.obmevio.android.home.questionstep2.QuestionStep2Fragment;
import com.obmevio.android.widget.view.HintArrayAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QuestionFragment extends BaseFragment implements QuestionContract.QuestionView {

    private Spinner groupSpinner;
    private ArrayAdapter<GroupOption> groupAdapter;

    private Spinner serverSpinner;
    private ArrayAdapter<ServerOption> serverAdapter;

    private TextView lastReplyView;

    private Button nextButton;

    /**
     * Created in the constructor so it exists before any listener writes to it; this object is
     * what gets serialized into the next screen's arguments.
     */
    private QuestionInfo questionInfo;

    private QuestionContract.Presenter presenter;

    public QuestionFragment() {
        questionInfo = new QuestionInfo();
    }

    @Override
    public void setPresenter(QuestionContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_widget_question;
    }

    @Override
    protected void initViews(View rootView) {
        // The presenter's constructor already calls setPresenter with itself, so this call assigns
        // the same instance again; start sends requests only for registered users.
        setPresenter(new QuestionPresenter(this));
        presenter.start();

        groupSpinner = (Spinner) rootView.findViewById(R.id.spinner_group);
        // The adapter is given the spinner's prompt, and the click handler treats position 0 as
        // that prompt, so real groups begin at position 1.
        groupAdapter = new HintArrayAdapter<GroupOption>(getActivity(), R.layout.item_dropdown_more, groupSpinner.getPrompt());
        groupAdapter.setDropDownViewResource(R.layout.item_dropdown);
        groupSpinner.setAdapter(groupAdapter);
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Next is enabled only when both spinners are past the prompt row; the server
                // listener runs the same check, so a change in either spinner updates it.
                nextButton.setEnabled(groupSpinner.getSelectedItemPosition() > 0 && serverSpinner.getSelectedItemPosition() > 0);

                onGroupSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        serverSpinner = (Spinner) rootView.findViewById(R.id.spinner_server);
        serverAdapter = new HintArrayAdapter<ServerOption>(getActivity(), R.layout.item_dropdown_more, serverSpinner.getPrompt());
        serverAdapter.setDropDownViewResource(R.layout.item_dropdown);
        serverSpinner.setAdapter(serverAdapter);
        serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                nextButton.setEnabled(groupSpinner.getSelectedItemPosition() > 0 && serverSpinner.getSelectedItemPosition() > 0);

                ServerOption server = serverAdapter.getItem(position);
                if (server != null) {
                    // A null item leaves the previously stored serverId unchanged.
                    questionInfo.serverId = server.serverId;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        lastReplyView = (TextView) rootView.findViewById(R.id.button_last_reply);
        // Starts with a count of zero and an empty link, so tapping does nothing until the
        // presenter reports a real link.
        showLastReply(0, "");

        nextButton = (Button) rootView.findViewById(R.id.button_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position 0 holds the spinner prompt
                if (groupSpinner.getSelectedItemPosition() == 0
                        || serverSpinner.getSelectedItemPosition() == 0) {
                    return;
                }

                Bundle bundle = new Bundle();
                // The key must match the one QuestionStep2Fragment reads from its arguments.
                bundle.putSerializable("EXTRA_QUESTION_INFO", questionInfo);
                replaceFragment(QuestionStep2Fragment.class, bundle);
            }
        });
    }

    @Override
    public void showGroups(ResponseData data) {
        // Rebuilds the list from scratch on every call; null data or a null groups map leaves the
        // adapter empty.
        groupAdapter.clear();

        if (data != null) {
            Map<String, String> groups = data.getGroups();
            if (groups != null) {
                // Example: groups {"7":"Asia"} and servers {"7":{"s1":"Alpha","s2":"Beta"}} give
                // one option "Asia" holding servers Alpha and Beta, in the maps' iteration order.
                // When the whole servers map is null, the option's servers list stays null and
                // selecting it adds nothing.
                for (String key : groups.keySet()) {
                    GroupOption groupOption = new GroupOption();
                    groupOption.groupId = key;
                    groupOption.groupName = groups.get(key);

                    if (data.getServers() != null) {
                        groupOption.servers = new ArrayList<>();

                        // Each group's servers are looked up by the group's key; a group absent
                        // from the servers map keeps an empty server list.
                        Map<String, String> servers = data.getServers().get(key);
                        if (servers != null) {
                            for (String one : servers.keySet()) {
                                groupOption.servers.add(new ServerOption(one, servers.get(one)));
                            }
                        }
                    }

                    groupAdapter.add(groupOption);
                }
            }
        }

        groupAdapter.notifyDataSetChanged();
    }

    private void onGroupSelected(int position) {
        // Returns the server spinner to its prompt before the contents change, so an old position
        // is not kept against the new list.
        serverSpinner.setSelection(0);
        serverAdapter.clear();

        GroupOption group = groupAdapter.getItem(position);
        if (group != null && group.servers != null) {
            serverAdapter.addAll(group.servers);

            // The previous group's server id is cleared only when the new group brings a server
            // list; the user then has to pick a server again.
            questionInfo.serverId = null;
        }

        serverAdapter.notifyDataSetChanged();
    }

    @Override
    public void showLastReply(int count, final String link) {
        // Responses can arrive after the fragment is detached, and getString needs an attached
        // fragment, so the update is skipped then.
        if (isAdded()) {
            lastReplyView.setText(getString(R.string.wgstring_last_reply, count));
            lastReplyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null or empty link makes the tap do nothing.
                    if (!TextUtils.isEmpty(link)) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                    }
                }
            });
        }
    }

    /**
     * toString supplies the text the ArrayAdapter shows for each row.
     */
    private class ServerOption {

        final String serverId;
        final String serverName;

        ServerOption(String id, String name) {
            this.serverId = id;
            this.serverName = name;
        }

        @Override
        public String toString() {
            return serverName;
        }
    }

    /**
     * toString gives the row text; servers stays null when the response carried no servers map at
     * all.
     */
    private class GroupOption {

        String groupId;

        String groupName;

        List<ServerOption> servers;

        @Override
        public String toString() {
            return groupName;
        }
    }
}
