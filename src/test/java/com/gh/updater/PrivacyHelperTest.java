/*
 * Exercises PrivacyHelper under Robolectric: the consent dialog, the confirmation it leads to on
 * reject, the web dialogs its hint links open, and the helpers for the app name and dp-to-pixel
 * conversion. Each dialog test shows a dialog on a fresh Activity, finds views by walking the
 * window's view tree with views(), taps buttons by the shared ids, then reads the newest dialog
 * from ShadowDialog. The shared callBack records every callback in calls, so an empty list proves
 * a step fired neither onAccept nor onReject.
 */
package com.gh.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrivacyHelperTest {

    /**
     * Both dialogs reuse these two button ids, so in the confirmation REJECT_ID is the exit button
     * and ACCEPT_ID the check-again button.
     */
    static final int ACCEPT_ID = 0x304;
    static final int REJECT_ID = 0x303;

    private Activity activity;
    /**
     * Callback names in the order they fired; tests compare it to List.of(...), so a duplicate
     * call would fail.
     */
    private final List<String> calls = new ArrayList<>();
    private final PrivacyHelper.OnPrivacyCallBack callBack = new PrivacyHelper.OnPrivacyCallBack() {
        @Override
        public void onAccept() {
            calls.add("accept");
        }

        @Override
        public void onReject() {
            calls.add("reject");
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Every view of the given type in the tree, in drawing order. */
    static <T extends View> List<T> views(View root, Class<T> type) {
        // The root is checked before its children, children go in index order, depth first; a tree
        // with no match yields an empty list.
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(views(group.getChildAt(i), type));
            }
        }
        return found;
    }

    static String texts(Dialog dialog) {
        StringBuilder all = new StringBuilder();
        // Each TextView's text is followed by a newline, so a search string ending in a newline
        // must end some TextView's text.
        for (TextView tv : views(dialog.getWindow().getDecorView(), TextView.class)) {
            all.append(tv.getText()).append('\n');
        }
        return all.toString();
    }

    private Dialog showConsent() {
        PrivacyHelper.showPrivacyDialog(activity, callBack);
        // The newest dialog is the one showPrivacyDialog just opened, as nothing else is shown
        // before it in a test.
        return ShadowDialog.getLatestDialog();
    }

    private Dialog showConfirmation() {
        Dialog consent = showConsent();
        // Rejecting closes the consent dialog and opens the confirmation, which becomes the latest
        // dialog.
        consent.findViewById(REJECT_ID).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void consentDialogShowsEverythingAndStaysOnBackAndOutsideTaps() {
        Dialog dialog = showConsent();
        assertTrue(dialog.isShowing());
        String text = texts(dialog);
        // The title is checked with its trailing newline, so it must end a TextView's text rather
        // than sit inside a longer line.
        for (String expected : new String[]{"欢迎来到Updater\n", "位置信息权限-确定所处地区", "方便及时查询用户所在当地天气",
                "请您完整阅读同意《隐私政策》和《用户协议》", "同意并继续", "不同意并退出app"}) {
            assertTrue(expected, text.contains(expected));
        }
        List<ImageView> images = views(dialog.getWindow().getDecorView(), ImageView.class);
        // Exactly three images, each with a drawable set; an ImageView left empty would fail here.
        assertEquals(3, images.size());
        for (ImageView image : images) {
            assertNotNull(image.getDrawable());
        }

        dialog.onBackPressed();
        // An ACTION_OUTSIDE event acts as a tap outside the window; together with back it must
        // neither close the dialog nor fire a callback.
        dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertTrue(dialog.isShowing());
        assertTrue(calls.isEmpty());
    }

    @Test
    public void nothingIsShownForANullOrFinishingActivity() {
        PrivacyHelper.showPrivacyDialog(null, callBack);
        // Finishing the activity before the second call covers the other guarded case; since
        // neither call shows anything, getLatestDialog stays null.
        activity.finish();
        PrivacyHelper.showPrivacyDialog(activity, callBack);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(calls.isEmpty());
    }

    @Test
    public void acceptCallsOnAcceptAndCloses() {
        Dialog dialog = showConsent();
        dialog.findViewById(ACCEPT_ID).performClick();
        assertEquals(List.of("accept"), calls);
        // onAccept fires exactly once and the dialog is dismissed.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void rejectOpensTheConfirmationWithoutACallback() {
        Dialog consent = showConsent();
        consent.findViewById(REJECT_ID).performClick();
        Dialog confirmation = ShadowDialog.getLatestDialog();
        assertFalse(consent.isShowing());
        assertTrue(confirmation.isShowing());
        assertTrue(texts(confirmation).contains("您需要同意本隐私政策才能继续使用Updater"));
        // Back is ignored on the confirmation as well.
        confirmation.onBackPressed();
        assertTrue(confirmation.isShowing());
        assertTrue(calls.isEmpty());
    }

    @Test
    public void exitInTheConfirmationCallsOnRejectAndCloses() {
        Dialog confirmation = showConfirmation();
        assertEquals("退出应用", ((TextView) confirmation.findViewById(REJECT_ID)).getText().toString());
        confirmation.findViewById(REJECT_ID).performClick();
        // Only the confirmation's exit button reaches onReject; rejecting the first dialog never
        // does.
        assertEquals(List.of("reject"), calls);
        assertFalse(confirmation.isShowing());
    }

    @Test
    public void checkAgainShowsTheConsentDialogAgainWithoutACallback() {
        Dialog confirmation = showConfirmation();
        assertEquals("再次查看", ((TextView) confirmation.findViewById(ACCEPT_ID)).getText().toString());
        // Check again opens the consent dialog anew, so the user can go back and forth between the
        // two dialogs without any callback until accept or exit.
        confirmation.findViewById(ACCEPT_ID).performClick();
        Dialog consent = ShadowDialog.getLatestDialog();
        assertFalse(confirmation.isShowing());
        assertTrue(consent.isShowing());
        assertTrue(texts(consent).contains("欢迎来到Updater"));
        assertTrue(calls.isEmpty());
    }

    /** Taps the hint's link with the given label and returns the dialog it opens. */
    private Dialog tapLink(String label) {
        Dialog consent = showConsent();
        for (TextView tv : views(consent.getWindow().getDecorView(), TextView.class)) {
            if (tv.getText() instanceof Spanned) {
                Spanned text = (Spanned) tv.getText();
                // A span matches only when its covered text equals the label, brackets included.
                for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
                    if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(label)) {
                        // Calls onClick directly, skipping touch dispatch on the TextView.
                        span.onClick(tv);
                        Dialog web = ShadowDialog.getLatestDialog();
                        // A new dialog must appear; getting the consent dialog back would fail.
                        assertTrue(web != consent && web.isShowing());
                        return web;
                    }
                }
            }
        }
        // Reached when no TextView carries a clickable span with exactly this text.
        throw new AssertionError("no link " + label);
    }

    private static WebView webView(Dialog dialog) {
        // Takes the first WebView found; the test fails with an index error if there is none.
        return views(dialog.getWindow().getDecorView(), WebView.class).get(0);
    }

    @Test
    public void privacyPolicyLinkOpensItsPageInAFullScreenWebDialog() {
        Dialog web = tapLink("《隐私政策》");
        WebView webView = webView(web);
        assertEquals("http://www.appsite.example/privacy-protocol.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // A window width of MATCH_PARENT is what makes the web dialog full screen.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.getWindow().getAttributes().width);

        ProgressBar spinner = views(web.getWindow().getDecorView(), ProgressBar.class).get(0);
        // Progress 99 keeps the spinner visible and only 100 hides it, so the boundary is checked
        // on both sides.
        webView.getWebChromeClient().onProgressChanged(webView, 99);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        webView.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, spinner.getVisibility());

        // Unlike the consent dialog, back closes the web dialog, and it still fires no callback.
        web.onBackPressed();
        assertFalse(web.isShowing());
        assertTrue(calls.isEmpty());
    }

    @Test
    public void userAgreementLinkOpensItsPage() {
        WebView webView = webView(tapLink("《用户协议》"));
        assertEquals("http://www.appsite.example/user-protocol.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void applicationNameComesFromTheLabelResourceThenThePlainLabelThenTheFallback() {
        Context context = RuntimeEnvironment.getApplication();
        ApplicationInfo info = context.getApplicationInfo();
        // With the app's own label the name is Updater.
        assertEquals("Updater", PrivacyHelper.getApplicationName(context));

        // A label resource id takes priority: pointing it at android.R.string.ok makes the result
        // that string.
        info.labelRes = android.R.string.ok;
        assertEquals(context.getString(android.R.string.ok), PrivacyHelper.getApplicationName(context));

        info.labelRes = 0;
        info.nonLocalizedLabel = null;
        // With neither a resource nor a plain label the helper falls back to the fixed name 示例应用.
        assertEquals("示例应用", PrivacyHelper.getApplicationName(context));
    }

    @Test
    public void dip2pxRoundsToTheNearestPixel() {
        Context context = RuntimeEnvironment.getApplication();
        // At density 2.75, 2 dp is 5.5 px and becomes 6, 1 dp is 2.75 px and becomes 3, and 0 dp
        // stays 0.
        context.getResources().getDisplayMetrics().density = 2.75f;
        assertEquals(6, PrivacyHelper.dip2px(context, 2));
        assertEquals(3, PrivacyHelper.dip2px(context, 1));
        assertEquals(0, PrivacyHelper.dip2px(context, 0));
    }
}
