/*
 * Shows one queued alert dialog per resume, built from intent extras that hold string resource
 * ids, and when the user presses the positive button opens the screen picked by the TRANSITION
 * extra. The activity and DialogQueue share the queue singleton. onResume returns early while the
 * queue says a dialog is up; otherwise it shows the dialog, marks the queue as showing and drops
 * the head intent. Both button handlers clear the showing flag and ask the queue to launch the
 * next intent, and the dismiss listener finishes the activity once nothing is left pending.
 */
package jp.co.belbetra.lpaca.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import jp.co.belbetra.lpaca.BeaconContentsActivity;
import jp.co.belbetra.lpaca.MainActivity;

import org.apache.commons.lang3.StringUtils;

public class DialogActivity extends Activity {

    /**
     * Intent extra names; each is used through its toString, so the constant name itself is the
     * key string.
     */
    public enum ExtraKey {
        TITLE,
        MESSAGE,
        POSITIVE_BUTTON_CAPTION,
        NEGATIVE_BUTTON_CAPTION,
        TRANSITION,
        CONTENTS_URL,
        CONTENTS_TITLE, CONTENTS_ID }

    public enum Transition {
        FAV_PRODUCT_LIST,
        BEACON_CONTENTS, COUPON_LIST;

        /**
         * Falls back to FAV_PRODUCT_LIST when value is null or matches no constant;
         * StringUtils.equals compares nulls without throwing, so a missing TRANSITION extra gives
         * FAV_PRODUCT_LIST.
         */
        public static Transition fromString(final String value) {
            Transition toReturn = Transition.FAV_PRODUCT_LIST;

            for (Transition transition : values()) {
                if (StringUtils.equals(value, transition.toString())) {
                    toReturn = transition;
                    break;
                }
            }

            return toReturn;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so the onResume that follows reads the extras of the newly
        // delivered dialog, not those the activity started with.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        final DialogQueue dialogQueue = DialogQueue.getInstance(this);

        // A dialog already up from an earlier resume keeps its place; without this return a second
        // dialog would be built and the queue head removed again.
        if (dialogQueue.isShowing()) {
            return;
        }

        final Intent intent = getIntent();
        // -1 marks an absent resource id for every int extra read below.
        final int titleId = intent.getIntExtra(ExtraKey.TITLE.toString(), -1);
        String contentsTitle = intent.getStringExtra(ExtraKey.CONTENTS_TITLE.toString());
        final int messageId = intent.getIntExtra(ExtraKey.MESSAGE.toString(), -1);
        final int positiveButtonCaptionId = intent.getIntExtra(ExtraKey.POSITIVE_BUTTON_CAPTION.toString(), -1);
        final int negativeButtonCaptionId = intent.getIntExtra(ExtraKey.NEGATIVE_BUTTON_CAPTION.toString(), -1);
        final Transition transition = Transition.fromString(intent.getStringExtra(ExtraKey.TRANSITION.toString()));
        final int contentsId = intent.getIntExtra(ExtraKey.CONTENTS_ID.toString(), -1);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Without a TITLE resource the CONTENTS_TITLE string is used, which is null when that
        // extra is absent too.
        if (titleId != -1) {
            builder.setTitle(titleId);
        }else{
            builder.setTitle(contentsTitle);
        }

        if (messageId != -1) {
            builder.setMessage(messageId);
        }

        if (positiveButtonCaptionId != -1) {
            builder.setPositiveButton(getString(positiveButtonCaptionId), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // transition was resolved before the dialog was shown, so the target screen is
                    // fixed when the dialog is built.
                    switch (transition) {
                        case FAV_PRODUCT_LIST:
                            Intent favProductListIntent = new Intent(DialogActivity.this, MainActivity.class);
                            favProductListIntent.putExtra(MainActivity.ExtraKey.ACTION.toString(), MainActivity.IntentAction.GO_FAV_PRODUCT_LIST);
                            favProductListIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(favProductListIntent);
                            break;
                        case BEACON_CONTENTS:
                            // Reads from the intent captured in onResume rather than getIntent, so
                            // a later onNewIntent does not change the page opened here.
                            String url = intent.getStringExtra(ExtraKey.CONTENTS_URL.toString());
                            String title = intent.getStringExtra(ExtraKey.CONTENTS_TITLE.toString());
                            Intent contentsIntent = new Intent(DialogActivity.this, BeaconContentsActivity.class);
                            contentsIntent.putExtra(BeaconContentsActivity.BeaconExtra.URL.toString(), url);
                            contentsIntent.putExtra(BeaconContentsActivity.BeaconExtra.TITLE.toString(), title);
                            contentsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(contentsIntent);
                            break;
                        case COUPON_LIST:
                            Intent couponListIntent = new Intent(DialogActivity.this, MainActivity.class);
                            couponListIntent.putExtra(MainActivity.ExtraKey.ACTION.toString(), MainActivity.IntentAction.GO_COUPON_LIST);
                            couponListIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(couponListIntent);
                            break;
                        default:
                            break;
                    }

                    // Like the negative path, the flag is cleared and the queue advances.
                    dialog.dismiss();

                    final DialogQueue dialogQueue = DialogQueue.getInstance(DialogActivity.this);
                    dialogQueue.setShowing(false);
                    dialogQueue.showNext();
                }
            });
        }

        if (negativeButtonCaptionId != -1) {
            builder.setNegativeButton(getString(negativeButtonCaptionId), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();

                    final DialogQueue dialogQueue = DialogQueue.getInstance(DialogActivity.this);
                    dialogQueue.setShowing(false);
                    dialogQueue.showNext();
                }
            });
        }

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                final DialogQueue dialogQueue = DialogQueue.getInstance(DialogActivity.this);
                dialogQueue.setShowing(false);

                // Finishes only when the queue is empty; while intents are still pending the
                // activity stays for the next dialog.
                if (!dialogQueue.hasPending()) {
                    finish();
                }
            }
        });

        // Back presses and outside touches cannot close the dialog, so it ends only through a
        // button; with neither caption set it has no way to close.
        builder.setCancelable(false);
        builder.show();

        // Marked showing and the head removed only after show, so the intent now on screen leaves
        // the queue and the next showNext launches the one after it; its CONTENTS_ID is freed too,
        // so the same contents can be queued again.
        dialogQueue.setShowing(true);
        dialogQueue.removeHead();
    }
}
