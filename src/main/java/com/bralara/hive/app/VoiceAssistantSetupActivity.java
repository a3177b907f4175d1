/*
 * Shows setup instructions for two voice assistants, each in a text block toggled by its own arrow
 * button. onCreate wires each button to flip its text between VISIBLE and GONE through
 * showInstructions, which also swaps the arrow icon up or down to match. Entry and exit of
 * onCreate are logged inside a try/finally, so the exit line is written even after the early
 * return or an exception.
 */
package com.bralara.hive.app;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bralara.common.logging.PbLog;
import com.bralara.common.os.PbPlatformUtils;

public class VoiceAssistantSetupActivity extends AbsHiveAuthenticatedAndSignedInActivity {
    private static final String TAG = PbLog.TAG(VoiceAssistantSetupActivity.class);
    private ImageButton mButtonInstructionsAmazonAlexa;
    private ImageButton mButtonInstructionsGoogleAssistant;
    private TextView mViewInstructionsAmazonAlexa;
    private TextView mViewInstructionsGoogleAssistant;

    @Override
    protected String getSubTag() {
        return TAG;
    }

    /**
     * Keeps icon and text in step: shown text gets the up arrow, hidden text gets the down arrow
     * and is GONE, so it takes no layout space.
     */
    private void showInstructions(boolean showInstructions, ImageButton button, TextView instructions) {
        button.setImageResource(showInstructions ? R.drawable.ic_keyboard_arrow_up_white_24dp : R.drawable.ic_keyboard_arrow_down_white_24dp);
        instructions.setVisibility(showInstructions ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        try {
            PbLog.v(TAG, "+onCreate(savedInstanceState=" + PbPlatformUtils.toString(savedInstanceState) + ")");

            super.onCreate(savedInstanceState);

            // If the superclass call left the activity finishing, the layout and buttons are never
            // set up, though the finally block still logs the exit.
            if (isFinishing()) {
                return;
            }

            setContentView(R.layout.activity_voice_assistant_setup);

            mButtonInstructionsAmazonAlexa = (ImageButton) findViewById(R.id.buttonInstructionsAmazonAlexa);
            mViewInstructionsAmazonAlexa = (TextView) findViewById(R.id.textInstructionsAmazonAlexa);
            mButtonInstructionsAmazonAlexa.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Any state other than VISIBLE, including INVISIBLE, counts as hidden; for
                    // example GONE gives visible = true, and the next click then gives false.
                    boolean visible = (mViewInstructionsAmazonAlexa.getVisibility() != View.VISIBLE);
                    showInstructions(visible, mButtonInstructionsAmazonAlexa, mViewInstructionsAmazonAlexa);
                }
            });

            mButtonInstructionsGoogleAssistant = (ImageButton) findViewById(R.id.buttonInstructionsGoogleAssistant);
            mViewInstructionsGoogleAssistant = (TextView) findViewById(R.id.textInstructionsGoogleAssistant);
            mButtonInstructionsGoogleAssistant.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean visible = (mViewInstructionsGoogleAssistant.getVisibility() != View.VISIBLE);
                    showInstructions(visible, mButtonInstructionsGoogleAssistant, mViewInstructionsGoogleAssistant);
                }
            });
        } finally {
            PbLog.v(TAG, "-onCreate(savedInstanceState=" + PbPlatformUtils.toString(savedInstanceState) + ")");
        }
    }

    @Override
    protected boolean getDisplayShowTitleEnabled() {
        return true;
    }
}
