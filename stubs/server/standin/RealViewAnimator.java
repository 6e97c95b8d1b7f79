package standin;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host setting, not a stand-in: Robolectric's own ViewAnimator shadow keeps a child index of its own, while
 * ViewSwitcher.getNextView() reads the platform's. This empty shadow lets the platform's real ViewAnimator run.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
