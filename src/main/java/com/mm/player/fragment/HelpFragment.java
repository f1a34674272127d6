package com.mm.player.fragment;

import android.view.View;
import android.widget.TextView;

import com.mm.player.R;
import com.mm.player.ads.AdsSetting;
import com.mm.player.utils.MarketOpener;

/**
 * Shows help text and two icons that open store pages for other apps. The text is help_1_message
 * alone, or has help_0_message put in front of it when AdsSetting's getIsDownload is above zero.
 */
public class HelpFragment extends BaseFragment implements View.OnClickListener {
    private TextView helpText;

    @Override
    protected void initViews(View root) {

        helpText = (TextView) root.findViewById(R.id.tvHelp);
        String helpContent = getString(R.string.help_1_message);
        // For example, a value of 1 shows both messages in that order, while 0 or any negative
        // value shows only the second one.
        if (AdsSetting.getInstance().getIsDownload() > 0) {
            helpContent = getString(R.string.help_0_message) + helpContent;
        }
        helpText.setText(helpContent);
        root.findViewById(R.id.ivMoreAppAudio).setOnClickListener(this);
        root.findViewById(R.id.ivMoreAppCamera).setOnClickListener(this);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_help;
    }


    /**
     * The two more-app icons open their apps in the store.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivMoreAppAudio:
                // The string is the package name handed to MarketOpener for the store page it
                // opens.
                MarketOpener.openStore(activity, "com.book.audio");
                break;
            case R.id.ivMoreAppCamera:
                MarketOpener.openStore(activity, "com.studio.camera");
                break;

            default:
                break;
        }
    }
}
