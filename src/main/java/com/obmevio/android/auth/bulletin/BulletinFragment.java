/*
 * Shows the game's popup news in a text view whose web URLs become tappable links. Each time the
 * page resumes and the SDK is initialised, it asks the CDN service for the game's popup news. It
 * puts the text in the view on success or shows the error message on failure. It then records in
 * the account store that the bulletin was shown today.
 */
package com.obmevio.android.auth.bulletin;

import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.obmevio.android.R;
import com.obmevio.android.WGSDK;
import com.obmevio.android.api.callback.ApiCallback;
import com.obmevio.android.api.services.ServiceManager;
import com.obmevio.android.auth.AuthFragment;
import com.obmevio.android.event.EventError;

public class BulletinFragment extends AuthFragment {

    private TextView contentText;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_auth_bulletin;
    }

    @Override
    protected void initViews(View root) {
        contentText = (TextView) root.findViewById(R.id.textview_content);
        // Set before any text arrives so the fetched content has its URLs linkified when setText
        // runs.
        contentText.setAutoLinkMask(Linkify.WEB_URLS);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing is fetched or recorded until the SDK is initialised.
        if (WGSDK.isInit()) {
            ServiceManager.getInstance().getCdnService().getPopupNews(WGSDK.get().getGameCode())
                    .enqueue(new ApiCallback<String>() {
                        @Override
                        public void onSuccess(String data) {
                            showContent(data);
                        }

                        public void showContent(String content) {
                            contentText.setText(content);
                        }

                        @Override
                        public void onFailed(EventError error) {
                            showMessage(error.getMessage());
                        }
                    });
            accountStore.recordBulletinShown(); // 記錄公告顯示完成
        }
    }
}
