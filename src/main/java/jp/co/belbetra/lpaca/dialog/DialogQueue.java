/*
 * Holds a process-wide first-in first-out list of dialog intents and starts them one at a time.
 * enqueue drops an intent whose CONTENTS_ID is already queued, then calls showNext, which launches
 * the head only while no dialog is marked showing. DialogActivity sets that flag and calls
 * removeHead after it shows a dialog.
 */
package jp.co.belbetra.lpaca.dialog;

import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class DialogQueue {

    private static DialogQueue instance = null;

    private final Context context;
    private final List<Intent> intents;

    /**
     * CONTENTS_IDs of the queued intents, kept in step with intents; intents without that extra
     * all count as -1, so only one of them can wait at a time.
     */
    private Set<Integer> contentsIds;
    private boolean showing;

    private DialogQueue(Context context) {
        this.context = context;
        this.intents = new LinkedList<Intent>();
        this.contentsIds = new HashSet<Integer>();
        this.showing = false;
    }

    /**
     * The Context from the first call is kept for the life of the singleton; later arguments are
     * ignored.
     */
    synchronized public static DialogQueue getInstance(Context context) {
        if (instance == null) {
            instance = new DialogQueue(context);
        }

        return instance;
    }

    synchronized public void enqueue(Intent intent) {
        final int contentsId = intent.getIntExtra(DialogActivity.ExtraKey.CONTENTS_ID.toString(), -1);

        if (!contentsIds.contains(contentsId)) {
            intents.add(intent);
            contentsIds.add(contentsId);
        }

        showNext();
    }

    public void removeHead() {
        if (hasPending()) {
            final int contentsId = intents.get(0).getIntExtra(DialogActivity.ExtraKey.CONTENTS_ID.toString(), -1);
            contentsIds.remove(contentsId);
            intents.remove(0);
        }
    }

    public void showNext() {
        if (hasPending()) {
            if (!showing) {
                final Intent intent = intents.get(0);
                // NEW_TASK lets startActivity work whatever kind of Context the singleton kept.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } else {
            // An empty queue also resets showing, so the next enqueue starts its dialog at once.
            showing = false;
        }
    }

    public boolean hasPending() {
        return !CollectionUtils.isEmpty(intents);
    }

    public void setShowing(boolean showing) {
        this.showing = showing;
    }

    public boolean isShowing() {
        return showing;
    }
}
