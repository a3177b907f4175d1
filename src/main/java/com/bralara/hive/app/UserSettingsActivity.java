/*
 * Lets the signed-in user view and edit their profile: photo, first and last name, phone number,
 * postal address, and two switches for action feedback and metric units. onCreate fills each view
 * from mAuthenticatedAndSignedInUser and attaches listeners that write each change back through
 * that same object, always passing mHiveManagerRealmActivityMainThreadInstance. Text fields are
 * saved only when they lose focus, while switch changes and photo removal are saved at once.
 * Adding a photo starts a selection activity whose result comes back through onActivityResult to
 * onPhotoSelected, which shows the new bitmap and then stores it as a compressed byte array.
 */
package com.bralara.hive.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.bralara.common.logging.PbLog;

public class UserSettingsActivity extends AbsHiveAuthenticatedAndSignedInActivity {
    /**
     * Target size handed to both photo decoding paths in onPhotoSelected, so a picked URI and a
     * returned bitmap are sized the same way.
     */
    private static final float IMAGE_SIZE = 200;
    /**
     * Request code passed when starting photo selection; onActivityResult acts only on results
     * that carry this same code.
     */
    private static final int REQUEST_CAMERA = 3;
    private static final String TAG = PbLog.TAG(UserSettingsActivity.class);
    private ImageView mImageUser;
    private ImageView mImageUserFrame;
    private ImageView mImageUserRemove;
    private SwitchCompat mSwitchUserActionFeedbackEnabled;
    private SwitchCompat mSwitchUserIsMetric;

    @Override
    protected String getSubTag() {
        return TAG;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the superclass call left the activity finishing, setup stops here, so no layout is
        // set and no user field is read.
        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.activity_user_settings);

        // Set up user image views
        mImageUser = (ImageView) findViewById(R.id.imageUser);
        mImageUserFrame = (ImageView) findViewById(R.id.imageUserFrame);
        mImageUserRemove = (ImageView) findViewById(R.id.imageUserRemove);
        mImageUserRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the stored image first, then refreshes the view with null, which also
                // hides this remove button.
                mAuthenticatedAndSignedInUser.setImage(mHiveManagerRealmActivityMainThreadInstance, null);
                updateUserImage(null);
            }
        });
        // Initial display of the stored image; when it is null the remove button starts out
        // invisible.
        updateUserImage(mAuthenticatedAndSignedInUser.getImage());

        ImageView imageUserAdd = (ImageView) findViewById(R.id.imageUserAdd);
        imageUserAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chosen photo is not returned here; it arrives later through onActivityResult
                // with REQUEST_CAMERA.
                ImageUtilities.startPhotoSelectionActivityForResult(UserSettingsActivity.this, REQUEST_CAMERA);
            }
        });

        // Set up first name view
        EditText editUserFirstName = (EditText) findViewById(R.id.editUserFirstName);
        editUserFirstName.setText(mAuthenticatedAndSignedInUser.getFirstName());
        editUserFirstName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The field is written only when focus leaves it, so typing alone stores nothing;
                // the last name, phone number and postal address fields below follow the same
                // rule.
                if (!hasFocus) {
                    EditText editText = (EditText) view;

                    mAuthenticatedAndSignedInUser.setFirstName(mHiveManagerRealmActivityMainThreadInstance, editText.getText().toString());
                }
            }
        });

        // Set up last name view
        EditText editUserLastName = (EditText) findViewById(R.id.editUserLastName);
        editUserLastName.setText(mAuthenticatedAndSignedInUser.getLastName());
        editUserLastName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    EditText editText = (EditText) view;

                    mAuthenticatedAndSignedInUser.setLastName(mHiveManagerRealmActivityMainThreadInstance, editText.getText().toString());
                }
            }
        });

        // Set up user email address view - this is read-only
        EditText editUserEmailAddress = (EditText) findViewById(R.id.editUserEmailAddress);
        editUserEmailAddress.setText(mAuthenticatedAndSignedInUser.getEmailAddress());

        // Set up phone number view
        EditText editPhoneNumber = (EditText) findViewById(R.id.editUserPhoneNumber);
        editPhoneNumber.setText(mAuthenticatedAndSignedInUser.getPhoneNumber());
        editPhoneNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    EditText editText = (EditText) view;

                    mAuthenticatedAndSignedInUser.setPhoneNumber(mHiveManagerRealmActivityMainThreadInstance, editText.getText().toString());
                }
            }
        });

        // Set up user postal address view
        EditText editUserPostalAddress = (EditText) findViewById(R.id.editUserPostalAddress);
        editUserPostalAddress.setText(mAuthenticatedAndSignedInUser.getPostalAddress());
        editUserPostalAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    EditText editText = (EditText) view;

                    mAuthenticatedAndSignedInUser.setPostalAddress(mHiveManagerRealmActivityMainThreadInstance, editText.getText().toString());
                }
            }
        });

        // Set up user action feedback enabled view
        mSwitchUserActionFeedbackEnabled = (SwitchCompat) findViewById(R.id.switchUserActionFeedbackEnabled);
        boolean isActionFeedbackEnabled = mAuthenticatedAndSignedInUser.isActionFeedbackEnabled();
        mSwitchUserActionFeedbackEnabled.setChecked(isActionFeedbackEnabled);
        // Switch state and label are set before the listener is attached, so this initial
        // setChecked does not write the unchanged value back to the user; the metric switch below
        // uses the same order.
        updateUserActionFeedbackEnabled(isActionFeedbackEnabled);
        mSwitchUserActionFeedbackEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateUserActionFeedbackEnabled(isChecked);
                mAuthenticatedAndSignedInUser.setIsActionFeedbackEnabled(mHiveManagerRealmActivityMainThreadInstance, isChecked);
            }
        });

        // Set up user is metric view
        mSwitchUserIsMetric = (SwitchCompat) findViewById(R.id.switchUserIsMetric);
        boolean isMetric = mAuthenticatedAndSignedInUser.isMetric();
        mSwitchUserIsMetric.setChecked(isMetric);
        updateUserIsMetric(isMetric);
        mSwitchUserIsMetric.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateUserIsMetric(isChecked);
                mAuthenticatedAndSignedInUser.setIsMetric(mHiveManagerRealmActivityMainThreadInstance, isChecked);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.user_settings, menu);
        return true;
    }

    /**
     * Shared by removal, initial load and photo selection, so the picture and the remove button's
     * visibility always change together.
     */
    private void updateUserImage(Bitmap userImage) {
        // Make the bitmap circular...
        ImageUtilities.setImageClippedBitmap(mImageUser, userImage, mImageUserFrame, R.drawable.profile_photo_canvas);
        // INVISIBLE rather than GONE keeps the button's space in the layout, so the picture does
        // not shift when a photo is added or removed.
        mImageUserRemove.setVisibility(userImage != null ? View.VISIBLE : View.INVISIBLE);
    }

    private void updateUserActionFeedbackEnabled(boolean isActionFeedbackEnabled) {
        // For example, true shows the enabled string and false the disabled string; only the label
        // changes, not the switch's checked state.
        int text = isActionFeedbackEnabled ? R.string.enabled : R.string.disabled;
        mSwitchUserActionFeedbackEnabled.setText(text);
    }

    private void updateUserIsMetric(boolean isMetric) {
        int text = isMetric ? R.string.metric : R.string.imperial;
        mSwitchUserIsMetric.setText(text);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes, and any result code other than RESULT_OK such as a
        // cancelled selection, are ignored and the current image stays.
        if (requestCode == REQUEST_CAMERA) {
            if (resultCode == RESULT_OK) {
                onPhotoSelected(data);
            }
        }
    }

    // Handle the photo after the selection has been made
    private void onPhotoSelected(Intent result) {
        Bitmap bitmap;

        // A URI is used when present; only when the result carries none is a bitmap from the
        // "data" extra tried instead.
        Uri photoUri = result.getData();
        if (photoUri != null) {
            // Got a URI; let's try to work with it
            bitmap = ImageUtilities.getSelectedPhotoFromUri(this, photoUri, IMAGE_SIZE);
        } else {
            bitmap = result.getParcelableExtra("data");
            if (bitmap != null) {
                // Got a bitmap; let's also work with it
                bitmap = ImageUtilities.getSelectedPhotoFromData(bitmap, IMAGE_SIZE);
            }
        }

        // If the result had neither, or decoding failed, bitmap is null here and the current
        // image is kept as it is.
        if (bitmap == null) {
            return;
        }
        updateUserImage(bitmap);
        // The view is updated with the decoded bitmap first, and the compressed byte array, not
        // the bitmap, is what gets stored on the user.
        byte[] profileImage = ImageUtilities.toSquareCompressedByteArray(bitmap);
        mAuthenticatedAndSignedInUser.setImage(mHiveManagerRealmActivityMainThreadInstance, profileImage);
    }
}
