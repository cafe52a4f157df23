package app.stamp.util;

import android.content.DialogInterface;

/**
 * A no-op click listener. This is set on dialog buttons that should do nothing.
 */
public final class NoOpClickListener implements DialogInterface.OnClickListener {
    /**
     * An empty body still lets the dialog dismiss itself on click.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // No op.
    }
}
