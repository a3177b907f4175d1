/*
 * Checks where generic prompt dialogs and CallbackFragment subclasses find their callbacks. setUp
 * gives each test an activity with a ParentFragment added to it. The dialogs and child fragments
 * are then added either to that parent's child fragment manager or to the activity's own manager.
 * The activity and the parent both implement the dialog callback interfaces and write to the
 * static sResults with an activity: or parent: prefix. The asserted list therefore shows which
 * object received each result, along with the dialog tag and result name.
 */
package com.bralara.common.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

// A plain Application: the app's own would start the whole app for a library test.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GenericPromptAndCallbackFragmentTest {

    /**
     * This is the callback type for ChildFragment. Its single method does nothing, because the
     * tests only compare which object was chosen as the callback.
     */
    interface Callbacks {
        void ping();
    }

    /** Records who received which dialog result. */
    static final List<String> sResults = new ArrayList<>();

    public static class HostActivity extends AppCompatActivity implements Callbacks,
            GenericPromptSingleButtonDialogFragment.GenericPromptSingleButtonDialogFragmentCallbacks,
            GenericPromptPositiveNegativeDialogFragment.GenericPromptPositiveNegativeDialogFragmentCallbacks {
        @Override
        public void ping() {
        }

        @Override
        public boolean onGenericPromptSingleButtonDialogFragmentResult(@NonNull GenericPromptSingleButtonDialogFragment f) {
            // Returns the result of List.add, which is always true for an ArrayList.
            return sResults.add("activity:" + f.getTag() + ":" + f.getResult());
        }

        @Override
        public boolean onGenericPromptPositiveNegativeDialogFragmentResult(@NonNull GenericPromptPositiveNegativeDialogFragment f) {
            return sResults.add("activity:" + f.getTag() + ":" + f.getResult());
        }
    }

    public static class ParentFragment extends Fragment implements Callbacks,
            GenericPromptSingleButtonDialogFragment.GenericPromptSingleButtonDialogFragmentCallbacks,
            GenericPromptPositiveNegativeDialogFragment.GenericPromptPositiveNegativeDialogFragmentCallbacks {
        @Override
        public void ping() {
        }

        @Override
        public boolean onGenericPromptSingleButtonDialogFragmentResult(@NonNull GenericPromptSingleButtonDialogFragment f) {
            // Also reads the requestCode that the test put into the dialog's arguments, so the
            // expected entry ends in 7 only if those arguments reach the callback.
            return sResults.add("parent:" + f.getTag() + ":" + f.getResult() + ":" + f.getArguments().getInt("requestCode"));
        }

        @Override
        public boolean onGenericPromptPositiveNegativeDialogFragmentResult(@NonNull GenericPromptPositiveNegativeDialogFragment f) {
            return sResults.add("parent:" + f.getTag() + ":" + f.getResult());
        }
    }

    public static class ChildFragment extends CallbackFragment<Callbacks> {
        /**
         * Passed to the super constructor; the last assertion expects mCallback to be this object
         * again once the fragment is removed.
         */
        static final Callbacks DUMMY = new Callbacks() {
            @Override
            public void ping() {
            }
        };

        public ChildFragment() {
            super(DUMMY);
        }

        /**
         * A package-private accessor so the tests can compare mCallback by identity.
         */
        Callbacks getCallback() {
            return mCallback;
        }
    }

    private HostActivity mActivity;
    private ParentFragment mParent;

    @Before
    public void setUp() {
        // sResults is static, so it must be emptied before each test; otherwise entries from an
        // earlier test would stay in the asserted list.
        sResults.clear();
        mActivity = Robolectric.buildActivity(HostActivity.class).setup().get();
        mParent = new ParentFragment();
        // commitNow adds the parent synchronously, so its child fragment manager can be used as
        // soon as setUp returns.
        mActivity.getSupportFragmentManager().beginTransaction().add(mParent, "parent").commitNow();
    }

    /**
     * show only schedules a transaction; executePendingTransactions runs it, so getDialog returns
     * the created dialog.
     */
    private AlertDialog show(android.support.v4.app.DialogFragment dialog, FragmentManager manager, String tag) {
        dialog.show(manager, tag);
        manager.executePendingTransactions();
        return (AlertDialog) dialog.getDialog();
    }

    @Test
    public void dialogResultGoesToParentFragmentElseActivity() {
        final GenericPromptSingleButtonDialogFragment single = GenericPromptSingleButtonDialogFragment.newInstance("T", "M", "OK");
        // newInstance has already created the arguments bundle, and a value placed there before
        // showing is what the parent callback reads back.
        single.getArguments().putInt("requestCode", 7);
        show(single, mParent.getChildFragmentManager(), "single").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Cancels the dialog instead of clicking a button. The expected result for this tag is
        // Canceled, delivered to the activity because no parent fragment hosts this dialog.
        show(GenericPromptSingleButtonDialogFragment.newInstance("T", "M", "OK"), mActivity.getSupportFragmentManager(),
                "single2").cancel();

        show(GenericPromptPositiveNegativeDialogFragment.newInstance("T", "M", "Yes", "No"), mParent.getChildFragmentManager(),
                "pn").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        show(GenericPromptPositiveNegativeDialogFragment.newInstance("T", "M", "Yes", "No"),
                mActivity.getSupportFragmentManager(), "pn2").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drains the main looper before the assert, so results that were posted rather than
        // delivered inline are also recorded.
        ShadowLooper.idleMainLooper();

        // There are four cases: single button accepted under the parent, single button canceled
        // under the activity, two buttons with negative under the parent, and two buttons with
        // positive under the activity.
        assertEquals(java.util.Arrays.asList("parent:single:Accepted:7", "activity:single2:Canceled", "parent:pn:Negative",
                "activity:pn2:Positive"), sResults);
    }

    @Test
    public void callbackFragmentTakesParentFragmentElseActivity() {
        final ChildFragment inParent = new ChildFragment();
        mParent.getChildFragmentManager().beginTransaction().add(inParent, "child").commitNow();
        final ChildFragment inActivity = new ChildFragment();
        mActivity.getSupportFragmentManager().beginTransaction().add(inActivity, "child").commitNow();

        // Inside the parent's child manager the callback is the parent fragment, even though the
        // activity also implements Callbacks, so the parent takes priority.
        assertSame(mParent, inParent.getCallback());
        assertSame(mActivity, inActivity.getCallback());

        // After removal the callback reverts to DUMMY, so a later call through mCallback reaches a
        // no-op instead of the former host.
        mActivity.getSupportFragmentManager().beginTransaction().remove(inActivity).commitNow();
        assertSame(ChildFragment.DUMMY, inActivity.getCallback());
    }
}
