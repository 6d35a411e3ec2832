/*
 * Runs a rating prompt for the activity it is built with. A first dialog offers yes and no: yes
 * opens a second dialog that can start the Google Play in-app review, and no opens a feedback form
 * that hands its text to a mail app. All three dialogs share one dark overlay view from the
 * activity layout, and each dismiss listener hides it only when no other dialog is still showing.
 * Whether to ask again and the session count live in SharedPreferences under STATE_DATA, while a
 * per-instance flag blocks a second prompt in one session. A layout listener on the activity
 * window lifts the feedback form when a keyboard shrinks the visible area and lowers it again when
 * the area grows.
 */
package review;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardavan.gunsweaponsimulator.R;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class RateManager {

    /**
     * Name of the private SharedPreferences file that holds the askForReview, sessionCount and
     * flow keys.
     */
    public static final String STATE_DATA = "RATE_MANAGER_DATA";

    /**
     * Overlay view looked up once in the constructor from the activity's own layout, not from any
     * dialog, so it stays shown behind whichever dialog is open.
     */
    private ConstraintLayout darkBackground;
    private Dialog reviewMainDialog, reviewSecondDialog;
    /**
     * Kept only in memory, so it resets when a new RateManager is built; canShowReview and
     * canShowReviewOnBack both return false once the main dialog has been shown through this
     * instance.
     */
    private boolean showedInThisSession = false;
    private ReviewManager reviewManager;
    private Activity mActivity;
    private String currentLanguage = "en";
    private Dialog feedbackDialog;
    /**
     * Visible window height from the previous layout pass, compared with the next pass to detect
     * the keyboard; 0 means no baseline yet.
     */
    private int lastVisibleDecorViewHeight = 0;
    /**
     * Becomes true one second after the feedback form is shown and false when it is sent or
     * closed; the keyboard listener acts only while it is true.
     */
    private boolean feedbackShowed = false;
    /**
     * Tracks only the first dialog: set when it opens and cleared by its buttons, its dismiss
     * listener or hideReviewDialog.
     */
    private boolean dialogShow = false;
    /**
     * Container of the feedback form, assigned in createFeedbackDialog; moveDialog and
     * moveDownDialog replace its layout params.
     */
    LinearLayout feedbackLayout;

    /**
     * The activity's content must already include the dark_background view when this runs, and
     * each instance adds its own layout listener to the window.
     */
    public RateManager(Activity activity) {
        mActivity = activity;
        if (getFlow() == -1) {
            setFlow(new Random().nextInt(100) % 2);
        }

        darkBackground = mActivity.findViewById(R.id.dark_background);
        initKeyBoardListener();
    }

    /**
     * Posts to the UI thread so callers on any thread may use it; if the activity layout has no
     * dark_background view the field is null and the catch swallows the exception.
     */
    private void showBlackBackground() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    darkBackground.setVisibility(View.VISIBLE);
                } catch (Throwable ex) {
                }
            }
        });
    }

    private void hideBlackBackground() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    darkBackground.setVisibility(View.GONE);
                } catch (Throwable ex) {
                }
            }
        });
    }


    /**
     * Opens the first dialog and then shows the overlay behind it.
     */
    public void showReviewDialog() {
        showReviewMainDialog();
        showBlackBackground();
    }

    /**
     * Hides the overlay even when the first dialog was never created, but clears dialogShow only
     * when it was.
     */
    public void hideReviewDialog() {
        if (reviewMainDialog != null) {
            reviewMainDialog.dismiss();
            dialogShow = false;
        }
        hideBlackBackground();
    }

    public boolean isReviewDialogShowing() {
        return dialogShow;
    }

    /**
     * Returns the constant 1, which every analytics call uses as its event key.
     */
    public int getFlow() {
        return 1;
    }

    /**
     * Unlike canShowReview this ignores the session count and needs only that no prompt was shown
     * this session and askForReview is still true.
     */
    public boolean canShowReviewOnBack() {
        int sessionCount = getSessionCount();
        if (!showedInThisSession && getAskForReview()) {
            return true;
        }

        return false;
    }

    /**
     * Allows the prompt only on sessions 2, 3, 4, 5 and 7: with a stored count of 6 it returns
     * false, with 7 it returns true, and after the count passes 7 it never returns true again.
     */
    public boolean canShowReview() {
        int sessionCount = getSessionCount();
        if (!showedInThisSession && getAskForReview() && (sessionCount == 2 || sessionCount == 3 || sessionCount == 4 || sessionCount == 5 || sessionCount == 7)) {
            return true;
        }

        return false;
    }


    /**
     * Requests review info asynchronously and launches the review flow only when that request
     * succeeds; a failed request ends silently with no dialog.
     */
    public void showInAppReview() {
        ReviewManager manager = ReviewManagerFactory.create(mActivity);

        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(mActivity, reviewInfo);
                flow.addOnCompleteListener(task2 -> {
                    // The result of the review flow is not used.
                });
            }
        });
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline: at 480 dpi, 20 dp gives 20 * 3 = 60 px and
     * 370 dp gives 1110 px.
     */
    public static float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    /**
     * Each call builds a fresh full-screen translucent dialog that cannot be cancelled by back or
     * an outside touch, so only its two buttons close it.
     */
    public void showReviewMainDialog() {
        showedInThisSession = true;
        dialogShow = true;
        reviewMainDialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        reviewMainDialog.setContentView(R.layout.review_main_dialog);
        reviewMainDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        reviewMainDialog.setCancelable(false);
        reviewMainDialog.setCanceledOnTouchOutside(false);
        Window window = reviewMainDialog.getWindow();
        window.setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);

        TextView textView = reviewMainDialog.findViewById(R.id.textView);

        // Dismissing before opening the feedback form lets the dismiss listener find that form
        // showing and keep the dark overlay.
        reviewMainDialog.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                reviewMainDialog.dismiss();
                showFeedbackDialog();
                addFlurryEvent(getFlow() + "", "first_dialog_no");
                dialogShow = false;
            }
        });

        // Yes leads to the second dialog rather than straight to the store review; askForReview is
        // untouched here.
        reviewMainDialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                reviewMainDialog.dismiss();
                showReviewSecondDialog();
                addFlurryEvent(getFlow() + "", "first_dialog_yes");
                dialogShow = false;

            }
        });

        reviewMainDialog.setOnDismissListener(dialog -> {
            Log.e("dismissTest123", "onDismiss: ");
            dialogShow = false;
            // Keep the dark background while another dialog is still showing.
            if (reviewSecondDialog != null && reviewSecondDialog.isShowing()) {
            } else if (feedbackDialog != null && feedbackDialog.isShowing()) {
            } else {
                hideBlackBackground();
            }
        });
        reviewMainDialog.show();
    }

    /**
     * Builds a new feedback dialog on every call, replacing feedbackDialog and feedbackLayout, so
     * listeners and text from an earlier form are not reused.
     */
    private void createFeedbackDialog() {
        feedbackDialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        feedbackDialog.setContentView(R.layout.feedback_dialog);
        feedbackDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        feedbackDialog.setCancelable(false);
        feedbackDialog.setCanceledOnTouchOutside(false);
        Window window = feedbackDialog.getWindow();
        window.setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);
        EditText message = feedbackDialog.findViewById(R.id.feedback_text);

        message.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Log.e("dialogKeyboardTest", "onFocusChange: " + "true");
                } else {
                    Log.e("dialogKeyboardTest", "onFocusChange: " + "false");
                }
            }
        });


        feedbackLayout = feedbackDialog.findViewById(R.id.block);

        TextView textView = feedbackDialog.findViewById(R.id.textView);

        // An empty message leaves the form open; only non-empty text clears askForReview, opens
        // the mail chooser and hides the overlay.
        feedbackDialog.findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!message.getText().toString().equals("")) {
                    feedbackDialog.dismiss();
                    feedbackShowed = false;
                    setAskForReview(false);
                    sendEmail(message.getText().toString());
                    addFlurryEvent(getFlow() + "", "feedback_send");
                    hideBlackBackground();
                }
            }
        });

        // Closing the form also clears askForReview, so declining feedback stops future prompts
        // just as sending does.
        feedbackDialog.findViewById(R.id.close_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setAskForReview(false);
                        feedbackDialog.dismiss();
                        feedbackShowed = false;
                        addFlurryEvent(getFlow() + "", "feedback_dialog_close");
                        hideBlackBackground();
                    }
                });
            }
        });

        // Unlike the first dialog's listener, this one does not touch dialogShow.
        feedbackDialog.setOnDismissListener(dialog -> {
            Log.e("dismissTest123", "onDismiss: ");
            // Keep the dark background while another dialog is still showing.
            if (reviewMainDialog != null && reviewMainDialog.isShowing()) {
            } else if (reviewSecondDialog != null && reviewSecondDialog.isShowing()) {
            } else {
                hideBlackBackground();
            }
        });
    }


    /**
     * Called only from button handlers, so the no-argument Handler binds to the UI thread's
     * looper.
     */
    public void showFeedbackDialog() {
        createFeedbackDialog();


        // With the height reset to 0 the next layout pass only records a baseline, so the form's
        // own appearance is not taken for a keyboard change.
        lastVisibleDecorViewHeight = 0;


        feedbackDialog.show();


        // The one-second delay keeps layout passes made while the dialog appears from moving the
        // form before the user can focus the text field.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                feedbackShowed = true;
            }
        }, 1000);

        lastVisibleDecorViewHeight = 0;


    }

    /**
     * Pins the form to the top of block_wraper with a 120 px top margin (raw pixels, not dp) and
     * 20 dp side margins; having no bottom constraint is what keeps it at the top.
     */
    private void moveDialog() {


        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, (int) convertDpToPixel(370.0f, mActivity));
        params.endToEnd = R.id.block_wraper;
        params.topToTop = R.id.block_wraper;
        params.startToStart = R.id.block_wraper;
        params.setMargins((int) convertDpToPixel(20.0f, mActivity), 120, (int) convertDpToPixel(20.0f, mActivity), 0);

        Log.e("LayoutTest123", "onGlobalLayout: 1");
        Log.e("LayoutTest123", "onGlobalLayout: 2");

        feedbackLayout.setLayoutParams(params);
        Log.e("LayoutTest123", "onGlobalLayout: 3");
    }


    /**
     * Adds a bottom constraint and drops the top margin, so the form sits centred vertically again
     * inside block_wraper.
     */
    private void moveDownDialog() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, (int) convertDpToPixel(370.0f, mActivity));
                params.setMargins((int) convertDpToPixel(20.0f, mActivity), 0, (int) convertDpToPixel(20.0f, mActivity), 0);
                params.bottomToBottom = R.id.block_wraper;
                params.endToEnd = R.id.block_wraper;
                params.topToTop = R.id.block_wraper;
                params.startToStart = R.id.block_wraper;
                feedbackLayout.setLayoutParams(params);
            }
        });
    }

    private void initKeyBoardListener() {
        // Минимальное значение клавиатуры. Threshold for minimal keyboard height.
        try {
            // Height changes of 150 px or less count as ordinary layout noise rather than a
            // keyboard opening or closing.
            final int MIN_KEYBOARD_HEIGHT_PX = 150;
// Окно верхнего уровня. Top-level window.
            final View decorView = mActivity.getWindow().getDecorView();
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        private final Rect windowVisibleDisplayFrame = new Rect();


                        @Override
                        public void onGlobalLayout() {
                            try {
                                // Видимая оконная область. Retrieve visible window bounds.
                                decorView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
                                final int visibleDecorViewHeight = windowVisibleDisplayFrame.height();
                                // Does nothing until a baseline exists and the feedback form has
                                // been shown for a second.
                                if (lastVisibleDecorViewHeight != 0 && feedbackShowed) {

                                    // A drop of more than 150 px means the keyboard opened: with a
                                    // baseline of 1920 and a new height of 1200, 1920 > 1200 +
                                    // 150, so the form moves up.
                                    if (lastVisibleDecorViewHeight > visibleDecorViewHeight + MIN_KEYBOARD_HEIGHT_PX) {
                                        try {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        moveDialog();
                                                    } catch (Exception ex) {
                                                        try {
                                                            moveDialog();
                                                        } catch (Exception ex2) {
                                                            try {
                                                                moveDialog();
                                                            } catch (Exception ex3) {
                                                                try {
                                                                    moveDialog();
                                                                } catch (Exception ex4) {
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            });

                                        } catch (Exception ex) {
                                        } catch (Error er) {
                                        }
                                    } else if (lastVisibleDecorViewHeight + MIN_KEYBOARD_HEIGHT_PX < visibleDecorViewHeight) {
                                        try {
                                            moveDownDialog();
                                        } catch (Exception ex) {
                                            try {
                                                moveDownDialog();
                                            } catch (Exception ex2) {
                                                try {
                                                    moveDownDialog();
                                                } catch (Exception ex3) {
                                                }
                                            }
                                        } catch (Error er) {
                                        }
                                    }
                                }

                                // Recorded on every pass, even when nothing moved, so each
                                // comparison is against the height from the pass just before.
                                lastVisibleDecorViewHeight = visibleDecorViewHeight;
                            } catch (Exception ex) {
                            } catch (Error er) {
                            }
                        }
                    });
        } catch (Exception ex) {
        } catch (Error er) {
        }
    }


    /**
     * Each call builds a new non-cancellable dialog; only its three buttons close it.
     */
    public void showReviewSecondDialog() {
        reviewSecondDialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        reviewSecondDialog.setContentView(R.layout.review_second_dialog);
        reviewSecondDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        reviewSecondDialog.setCancelable(false);
        reviewSecondDialog.setCanceledOnTouchOutside(false);
        Window window = reviewSecondDialog.getWindow();
        window.setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);

        TextView textView = reviewSecondDialog.findViewById(R.id.textView);

        reviewSecondDialog.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                reviewSecondDialog.dismiss();
                showFeedbackDialog();
                addFlurryEvent(getFlow() + "", "second_dialog_no");
            }
        });

        // Clears askForReview before starting the store review, so no later prompt appears even if
        // the review flow fails.
        reviewSecondDialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setAskForReview(false);
                reviewSecondDialog.dismiss();
                showInAppReview();
                addFlurryEvent(getFlow() + "", "second_dialog_yes");
                hideBlackBackground();
            }
        });

        // Later only closes the dialog and leaves askForReview true, so a later session can prompt
        // again.
        reviewSecondDialog.findViewById(R.id.btn_later).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                reviewSecondDialog.dismiss();
                addFlurryEvent(getFlow() + "", "second_dialog_later");
                hideBlackBackground();
            }
        });

        reviewSecondDialog.setOnDismissListener(dialog -> {
            // Keep the dark background while another dialog is still showing.
            if (reviewMainDialog != null && reviewMainDialog.isShowing()) {
            } else if (feedbackDialog != null && feedbackDialog.isShowing()) {
            } else {
                hideBlackBackground();
            }
        });
        reviewSecondDialog.show();
    }


    /**
     * apply writes asynchronously, but reads in the same process right after already see the new
     * value.
     */
    public void setAskForReview(boolean askForReview) {
        SharedPreferences sharedPref = mActivity.getSharedPreferences(STATE_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("askForReview", askForReview);
        editor.apply();
    }

    /**
     * Defaults to true, so a fresh install is eligible to be asked.
     */
    public boolean getAskForReview() {
        SharedPreferences sharedPref = mActivity.getSharedPreferences(STATE_DATA, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            return sharedPref.getBoolean("askForReview", true);
        }
        return true;
    }

    /**
     * Read-then-write of the counter; two overlapping calls could both read the same value and
     * store the same result.
     */
    public void setSessionCount() {
        SharedPreferences sharedPref = mActivity.getSharedPreferences(STATE_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        int sessionCount = getSessionCount();
        editor.putInt("sessionCount", sessionCount + 1);
        editor.apply();
    }

    public int getSessionCount() {
        SharedPreferences sharedPref = mActivity.getSharedPreferences(STATE_DATA, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            return sharedPref.getInt("sessionCount", 0);
        }
        return 0;
    }

    public void setFlow(int flow) {
        SharedPreferences sharedPref = mActivity.getSharedPreferences(STATE_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("flow", flow);
        editor.apply();
    }

    /**
     * Builds a mailto URI whose body is the URI-encoded message followed by the package name, then
     * lets the user choose a mail app.
     */
    protected void sendEmail(String text) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data = Uri.parse("mailto:?subject=" + "Feedback" + "&body=" + Uri.encode(text) + "\n\n" + mActivity.getPackageName() +
                "&to=" + "feedback@mail.example");
        intent.setData(data);
        mActivity.startActivity(Intent.createChooser(intent, "Send mail..."));
    }

    /**
     * Runs on a background executor; reads the installer package name and returns early when the
     * installer is unknown (null).
     */
    private void addFlurryEvent(String key, String data) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(key, data);
                String src = mActivity.getPackageManager().getInstallerPackageName(mActivity.getPackageName());
                if (src == null) {
                    return;
                }
                // No event is logged for either install source.
                if (src.equals("com.android.vending")) {
                } else {
                }
            }
        });
    }

    /**
     * Copies the current configuration before changing its locale, so the context's own
     * configuration stays as it was, and reads the text through a context built from the copy.
     */
    public static String getLocaleStringResource(Locale requestedLocale, int resourceId, Context context) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(requestedLocale);
        return context.createConfigurationContext(config).getText(resourceId).toString();
    }


}
