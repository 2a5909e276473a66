/*
 * Second step of the question form, where the user picks a category and then a type, adding both
 * to the QuestionInfo received from step one. initViews starts a QuestionCategoryPresenter, reads
 * the QuestionInfo from its arguments and sets up two dependent spinners. showCategories fills the
 * categories and attaches each one's types, and selecting a category refills the type spinner.
 * Next forwards the updated QuestionInfo under the same key to the QuestionFragment imported from
 * the question2 package.
 */
package com.obmevio.android.home.questionstep2;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.obmevio.android.R;
import com.obmevio.android.api.response.QuestionCategoryData;
import com.obmevio.android.api.response.QuestionTypeData;
import com.obmevio.android.api.response.ResponseData;
import com.obmevio.android.home.BaseFragment;
import com.obmevio.android.home.questioninfo.QuestionInfo;
import com.obmevio.android.home.question2.QuestionFragment;
import com.obmevio.android.widget.view.HintArrayAdapter;

public class QuestionStep2Fragment extends BaseFragment implements QuestionStep2Contract.CategoryView {

    private Spinner categorySpinner;
    private ArrayAdapter<QuestionCategoryData> categoryAdapter;

    private Spinner typeSpinner;
    private ArrayAdapter<QuestionTypeData> typeAdapter;

    private Button nextButton;

    private QuestionInfo questionInfo;

    private QuestionStep2Contract.Presenter presenter;

    @Override
    public void setPresenter(QuestionStep2Contract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_widget_question_step2;
    }

    @Override
    protected void initViews(View rootView) {
        setPresenter(new QuestionCategoryPresenter(this));
        presenter.start();

        // The fragment must be created with arguments holding a QuestionInfo under this key.
        // getArguments returns null otherwise and this line throws; a missing entry leaves
        // questionInfo null for the listeners below.
        questionInfo = (QuestionInfo) getArguments().getSerializable("EXTRA_QUESTION_INFO");

        categorySpinner = (Spinner) rootView.findViewById(R.id.spinner_category);
        categoryAdapter = new HintArrayAdapter<QuestionCategoryData>(getActivity(), R.layout.item_dropdown_more, categorySpinner.getPrompt());
        categoryAdapter.setDropDownViewResource(R.layout.item_dropdown);
        categorySpinner.setAdapter(categoryAdapter);
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Next is enabled only when both spinners are past their prompt rows.
                nextButton.setEnabled(categorySpinner.getSelectedItemPosition() > 0 && typeSpinner.getSelectedItemPosition() > 0);

                onCategorySelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        typeSpinner = (Spinner) rootView.findViewById(R.id.spinner_type);
        typeAdapter = new HintArrayAdapter<QuestionTypeData>(getActivity(), R.layout.item_dropdown_more, typeSpinner.getPrompt());
        typeAdapter.setDropDownViewResource(R.layout.item_dropdown);
        typeSpinner.setAdapter(typeAdapter);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                nextButton.setEnabled(categorySpinner.getSelectedItemPosition() > 0 && typeSpinner.getSelectedItemPosition() > 0);

                QuestionTypeData type = typeAdapter.getItem(position);
                // Whatever item sits at the chosen position is stored, including position 0; only
                // Next's guard keeps the prompt row from being forwarded.
                questionInfo.type = type;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        nextButton = (Button) rootView.findViewById(R.id.button_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position 0 holds the spinner prompt
                if (categorySpinner.getSelectedItemPosition() == 0
                        || typeSpinner.getSelectedItemPosition() == 0) {
                    return;
                }

                Bundle bundle = new Bundle();
                bundle.putSerializable("EXTRA_QUESTION_INFO", questionInfo);
                replaceFragment(QuestionFragment.class, bundle);
            }
        });
    }

    @Override
    public void showCategories(ResponseData data) {
        categoryAdapter.clear();

        if (data != null && data.getCategories() != null) {
            for (QuestionCategoryData one : data.getCategories()) {
                if (data.getTypes() != null) {
                    // Types are looked up by category id. Example: category "3" with types
                    // {"3":{...}} receives that inner map, and a category with no entry gets null,
                    // which leaves its type spinner empty.
                    one.setTypes(data.getTypes().get(one.getId()));
                }

                categoryAdapter.add(one);
            }
        }

        categoryAdapter.notifyDataSetChanged();
    }

    private void onCategorySelected(int position) {
        // Returns the type spinner to its prompt before its contents change.
        typeSpinner.setSelection(0);
        typeAdapter.clear();

        QuestionCategoryData categoryData = categoryAdapter.getItem(position);
        if (categoryData != null) {
            // The id arrives as a string but is stored as an int; a non-numeric id makes parseInt
            // throw NumberFormatException.
            questionInfo.categoryId = Integer.parseInt(categoryData.getId());

            if (categoryData.getTypes() != null) {
                typeAdapter.addAll(categoryData.getTypes().values());

                // A previously chosen type is dropped only when the new category supplies types.
                questionInfo.type = null;
            }
        }

        typeAdapter.notifyDataSetChanged();
    }
}
