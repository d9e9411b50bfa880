/*
 * Builds a two-step privacy-consent dialog entirely in code and reports the user's choice through
 * OnPrivacyCallBack. showPrivacyDialog shows the main card, and its accept button calls onAccept.
 * Its reject button opens a smaller follow-up card instead, which either calls onReject or reopens
 * the main card, so the user can switch between the two any number of times before a callback
 * fires. Both cards expose their buttons through the same two view IDs. Two linked titles in the
 * main card open a full-screen WebView dialog on top of it, and dip2px and getApplicationName
 * supply sizes and the displayed app name.
 */
package com.gh.updater;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;

public class PrivacyHelper {

    /**
     * Set on the affirmative button of each card (agree on the main card, view-again on the reject
     * card) so the show methods can find it; the ID only has to be unique inside one content view.
     */
    private static final int PRIVACY_ACCEPT_ID = 0x304;
    /**
     * Set on the leaving button of each card, under the same scheme as the accept ID.
     */
    private static final int PRIVACY_REJECT_ID = 0x303;

    /**
     * Returns without showing anything when the activity is null or finishing, since no dialog can
     * be attached to it then. callBack is called with no null check, so it must be non-null by the
     * time a button is tapped.
     */
    public static void showPrivacyDialog(final Activity activity, final OnPrivacyCallBack callBack) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so back presses and outside taps do nothing and only the two buttons
        // close the card; otherwise the user could leave without either callback firing.
        dialog.setCancelable(false);
        View contentView = createPrivacyView(activity);
        contentView.findViewById(PRIVACY_ACCEPT_ID).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callBack.onAccept();
                dialog.dismiss();
            }
        });
        contentView.findViewById(PRIVACY_REJECT_ID).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No callback fires here; the follow-up dialog is opened first and the final
                // decision is left to it.
                showPrivacyRejectDialog(activity, callBack);
                dialog.dismiss();
            }
        });
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the card's rounded corners show instead of the
            // default dialog frame behind them.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setContentView(contentView);
        dialog.show();
    }

    /**
     * Builds the main card, named backgroundWrapper, inside an outer RelativeLayout that also
     * holds the logo, so the logo can overlap the card. An asset that fails to open is only logged
     * and its ImageView stays empty, so the card still appears.
     */
    private static View createPrivacyView(@NonNull final Activity activity) {
        RelativeLayout wrapper = new RelativeLayout(activity);

        RelativeLayout backgroundWrapper = new RelativeLayout(activity);
        RelativeLayout.LayoutParams backgroundWrapperParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The card starts 16dp below the top of the outer layout while the logo starts at 0, so
        // the 56dp logo sticks 16dp out above the card's top edge.
        backgroundWrapperParam.setMargins(0, dip2px(activity, 16), 0, 0);
        wrapper.addView(backgroundWrapper, backgroundWrapperParam);

        ImageView logoIv = new ImageView(activity);
        try (InputStream ips = activity.getAssets().open("zhiqu_logo.png")) {
            Drawable splashLogoDrawable = Drawable.createFromStream(ips, null);
            logoIv.setImageDrawable(splashLogoDrawable);
        } catch (IOException e) {
            e.printStackTrace();
        }
        RelativeLayout.LayoutParams logoParam = new RelativeLayout.LayoutParams(dip2px(activity, 56), dip2px(activity, 56));
        logoParam.setMargins(0, 0, dip2px(activity, 24), 0);
        logoParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Added after the card, so it is drawn on top of it.
        wrapper.addView(logoIv, logoParam);

        ImageView backgroundIv = new ImageView(activity);
        try (InputStream ips = activity.getAssets().open("zhiqu_dialog_background.png")) {
            Drawable backgroundDrawable = Drawable.createFromStream(ips, null);
            backgroundIv.setImageDrawable(backgroundDrawable);
            // FIT_XY stretches the image to the card's width and the fixed 128dp height, ignoring
            // its aspect ratio.
            backgroundIv.setScaleType(ImageView.ScaleType.FIT_XY);
        } catch (IOException e) {
            e.printStackTrace();
        }
        RelativeLayout.LayoutParams backgroundParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dip2px(activity, 128));
        backgroundWrapper.addView(backgroundIv, backgroundParam);

        LinearLayout container = new LinearLayout(activity);
        // Added after the background image with no layout params, so it wraps its content at the
        // card's top-left and the text is drawn over the image.
        backgroundWrapper.addView(container);
        container.setPadding(dip2px(activity, 24), dip2px(activity, 32), dip2px(activity, 24), 0);
        container.setOrientation(LinearLayout.VERTICAL);

        TextView titleTv = new TextView(activity);
        // Every text that includes the app name calls getApplicationName again, so all of them
        // show the same label, or the same fallback.
        titleTv.setText("欢迎来到" + getApplicationName(activity));
        titleTv.setTextColor(Color.parseColor("#3d4c66"));
        titleTv.setTypeface(Typeface.DEFAULT_BOLD);
        titleTv.setTextSize(20);
        container.addView(titleTv);

        TextView permissionDescTv = new TextView(activity);
        permissionDescTv.setText("为了给您提供优质的内容服务，" + getApplicationName(activity) + "将向您申请以下权限");
        permissionDescTv.setTextColor(Color.parseColor("#808080"));
        permissionDescTv.setTextSize(12);
        // 设置字体行间距
        permissionDescTv.setLineSpacing(dip2px(activity, 2), 1.0f);
        LinearLayout.LayoutParams permissionDescParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        permissionDescParam.topMargin = dip2px(activity, 14);
        container.addView(permissionDescTv, permissionDescParam);

        LinearLayout permissionLocationContainer = new LinearLayout(activity);
        permissionLocationContainer.setOrientation(LinearLayout.HORIZONTAL);
        permissionLocationContainer.setGravity(Gravity.CENTER_VERTICAL);
        ImageView locationIv = new ImageView(activity);
        try (InputStream ips = activity.getAssets().open("zhiqu_permission_location.png")) {
            Drawable locationDrawable = Drawable.createFromStream(ips, null);
            locationIv.setImageDrawable(locationDrawable);
            locationIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } catch (IOException e) {
            e.printStackTrace();
        }
        RelativeLayout.LayoutParams locationParam = new RelativeLayout.LayoutParams(dip2px(activity, 28), dip2px(activity, 28));
        permissionLocationContainer.addView(locationIv, locationParam);

        LinearLayout locationContentContainer = new LinearLayout(activity);
        locationContentContainer.setOrientation(LinearLayout.VERTICAL);
        // The 15dp left padding separates the text column from the 28dp icon beside it.
        locationContentContainer.setPadding(dip2px(activity, 15), 0, 0, 0);
        TextView permissionLocationTitleTv = new TextView(activity);
        permissionLocationTitleTv.setText("位置信息权限-确定所处地区");
        permissionLocationTitleTv.setTextColor(Color.parseColor("#219bfd"));
        permissionLocationTitleTv.setTypeface(Typeface.DEFAULT_BOLD);
        permissionLocationTitleTv.setTextSize(15);
        LinearLayout.LayoutParams permissionLocationTitleParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        locationContentContainer.addView(permissionLocationTitleTv, permissionLocationTitleParam);
        TextView permissionLocationDescTv = new TextView(activity);
        permissionLocationDescTv.setText("方便及时查询用户所在当地天气");
        permissionLocationDescTv.setTextColor(Color.parseColor("#919499"));
        permissionLocationDescTv.setTextSize(11);
        LinearLayout.LayoutParams permissionLocationDescParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        permissionLocationDescParam.topMargin = dip2px(activity, 8);
        locationContentContainer.addView(permissionLocationDescTv, permissionLocationDescParam);
        permissionLocationContainer.addView(locationContentContainer);

        LinearLayout.LayoutParams permissionLocationParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        permissionLocationParam.topMargin = dip2px(activity, 30);
        container.addView(permissionLocationContainer, permissionLocationParam);

        TextView permissionRejectDescTv = new TextView(activity);
        permissionRejectDescTv.setText("如果您不开启以上权限，并不会影响您使用" + getApplicationName(activity) +
                "，但部分功能将无法使用。");
        permissionRejectDescTv.setTextColor(Color.parseColor("#808080"));
        permissionRejectDescTv.setTextSize(12);
        permissionRejectDescTv.setLineSpacing(dip2px(activity, 2), 1.0f);
        LinearLayout.LayoutParams permissionRejectDescParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        permissionRejectDescParam.topMargin = dip2px(activity, 30);
        container.addView(permissionRejectDescTv, permissionRejectDescParam);

        // The two span ranges below are counted back from the end of this 21-character text, so
        // changing the wording means recounting both ranges.
        SpannableStringBuilder privacyHintText = new SpannableStringBuilder("请您完整阅读同意《隐私政策》和《用户协议》");
        // Covers characters 8 to 13 (21 minus 13 up to 21 minus 7, end exclusive), the first
        // bracketed title including its brackets; a tap opens the privacy page in the web dialog.
        privacyHintText.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // Keeps the default link drawing from super, then changes the colour and removes
                // the underline.
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#219bfd"));
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(@NonNull View widget) {
                showWebDialog(activity, "http://www.appsite.example/privacy-protocol.html");
            }
        }, privacyHintText.length() - 13, privacyHintText.length() - 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Covers characters 15 to 20 (21 minus 6 up to the end), the second bracketed title; the
        // single character at 14 between the two titles stays plain and not clickable.
        privacyHintText.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#219bfd"));
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(@NonNull View widget) {
                showWebDialog(activity, "http://www.appsite.example/user-protocol.html");
            }
        }, privacyHintText.length() - 6, privacyHintText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView privacyHintTv = new TextView(activity);
        privacyHintTv.setText(privacyHintText);
        privacyHintTv.setTextColor(Color.parseColor("#808080"));
        privacyHintTv.setTextSize(12);
        // Without a LinkMovementMethod the ClickableSpans would still be drawn but taps would
        // never reach their onClick.
        privacyHintTv.setMovementMethod(new LinkMovementMethod());
        LinearLayout.LayoutParams privacyHintParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        privacyHintParam.topMargin = dip2px(activity, 14);
        container.addView(privacyHintTv, privacyHintParam);

        TextView positiveTv = new TextView(activity);
        positiveTv.setId(PRIVACY_ACCEPT_ID);
        positiveTv.setText("同意并继续");
        positiveTv.setTextColor(Color.WHITE);
        positiveTv.setTextSize(14);
        positiveTv.setGravity(Gravity.CENTER);
        GradientDrawable positiveBackground = new GradientDrawable();
        positiveBackground.setColor(Color.parseColor("#24afff"));
        // A radius far larger than half of the 44dp height gives the button fully rounded ends.
        positiveBackground.setCornerRadius(dip2px(activity, 999));
        positiveTv.setBackground(positiveBackground);
        LinearLayout.LayoutParams positiveParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dip2px(activity, 44));
        positiveParam.topMargin = dip2px(activity, 24);
        container.addView(positiveTv, positiveParam);
        TextView exitTv = new TextView(activity);
        exitTv.setId(PRIVACY_REJECT_ID);
        exitTv.setText("不同意并退出app");
        exitTv.setTextColor(Color.parseColor("#b3b3b3"));
        exitTv.setTextSize(12);
        exitTv.setGravity(Gravity.CENTER);
        exitTv.setPadding(0, dip2px(activity, 16), 0, dip2px(activity, 20));
        container.addView(exitTv);

        GradientDrawable dialogBackground = new GradientDrawable();
        dialogBackground.setColor(Color.WHITE);
        dialogBackground.setCornerRadius(dip2px(activity, 16));
        // The white rounded fill goes on the card, not the outer layout, so the part of the logo
        // above the card sits over the transparent window.
        backgroundWrapper.setBackground(dialogBackground);

        return wrapper;
    }

    /**
     * Uses the same null or finishing guard and the same non-cancelable, transparent window as
     * showPrivacyDialog. Here the accept-ID button reopens the main card, and only the reject-ID
     * button reports onReject.
     */
    private static void showPrivacyRejectDialog(Activity activity, final OnPrivacyCallBack callBack) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        View contentView = createPrivacyRejectView(activity);
        contentView.findViewById(PRIVACY_ACCEPT_ID).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reopens the main dialog before dismissing this one, so nothing is reported yet
                // and the cycle can repeat.
                showPrivacyDialog(activity, callBack);
                dialog.dismiss();
            }
        });
        contentView.findViewById(PRIVACY_REJECT_ID).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the only path that calls onReject; the dialog is dismissed after the
                // callback returns.
                callBack.onReject();
                dialog.dismiss();
            }
        });
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setContentView(contentView);
        dialog.show();
    }

    /**
     * Builds the reject card as one vertical LinearLayout holding a title, a description and a row
     * of two buttons. The leaving button carries PRIVACY_REJECT_ID and the view-again button
     * carries PRIVACY_ACCEPT_ID, which is what showPrivacyRejectDialog looks up.
     */
    private static View createPrivacyRejectView(final Activity activity) {
        LinearLayout container = new LinearLayout(activity);
        container.setPadding(dip2px(activity, 30), dip2px(activity, 30), dip2px(activity, 30), dip2px(activity, 20));
        container.setOrientation(LinearLayout.VERTICAL);

        TextView titleTv = new TextView(activity);
        titleTv.setText("您需要同意本隐私政策才能继续使用" + getApplicationName(activity));
        titleTv.setTextColor(Color.parseColor("#3d4c66"));
        titleTv.setTypeface(Typeface.DEFAULT_BOLD);
        titleTv.setTextSize(18);
        container.addView(titleTv);

        TextView descTv = new TextView(activity);
        descTv.setText("我们将按法律法规要求，全力保护您的个人信息安全。");
        descTv.setTextColor(Color.parseColor("#808080"));
        descTv.setTextSize(12);
        // 设置字体行间距
        descTv.setLineSpacing(dip2px(activity, 7), 1.0f);
        LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        descParams.topMargin = dip2px(activity, 21);
        container.addView(descTv, descParams);

        LinearLayout actionContainer = new LinearLayout(activity);
        actionContainer.setOrientation(LinearLayout.HORIZONTAL);
        container.setBackgroundColor(Color.BLACK);
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        actionParams.topMargin = dip2px(activity, 18);
        container.addView(actionContainer, actionParams);

        TextView exitTv = new TextView(activity);
        exitTv.setId(PRIVACY_REJECT_ID);
        exitTv.setText("退出应用");
        exitTv.setTextColor(Color.parseColor("#222426"));
        exitTv.setTextSize(14);
        exitTv.setGravity(Gravity.CENTER);
        exitTv.setPadding(0, dip2px(activity, 12), 0, dip2px(activity, 12));
        GradientDrawable exitBackground = new GradientDrawable();
        exitBackground.setColor(Color.parseColor("#ededed"));
        exitBackground.setCornerRadius(dip2px(activity, 999));
        exitTv.setBackground(exitBackground);
        LinearLayout.LayoutParams exitParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Both buttons have weight 1 and wrap-content width, so the row's leftover width is split
        // evenly between them after this button's 24dp right margin.
        exitParams.weight = 1;
        exitParams.rightMargin = dip2px(activity, 24);
        actionContainer.addView(exitTv, exitParams);

        TextView checkAgainTv = new TextView(activity);
        checkAgainTv.setId(PRIVACY_ACCEPT_ID);
        checkAgainTv.setText("再次查看");
        checkAgainTv.setTextColor(Color.WHITE);
        checkAgainTv.setTextSize(14);
        checkAgainTv.setGravity(Gravity.CENTER);
        checkAgainTv.setPadding(0, dip2px(activity, 12), 0, dip2px(activity, 12));
        GradientDrawable checkAgainTvBackground = new GradientDrawable();
        checkAgainTvBackground.setColor(Color.parseColor("#24afff"));
        checkAgainTvBackground.setCornerRadius(dip2px(activity, 999));
        checkAgainTv.setBackground(checkAgainTvBackground);
        LinearLayout.LayoutParams checkAgainParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        checkAgainParams.weight = 1;
        actionContainer.addView(checkAgainTv, checkAgainParams);

        GradientDrawable dialogBackground = new GradientDrawable();
        dialogBackground.setColor(Color.WHITE);
        dialogBackground.setCornerRadius(dip2px(activity, 16));
        container.setBackground(dialogBackground);

        return container;
    }

    /**
     * Shows the page at url in a full-screen dialog over the consent card, behind the same null or
     * finishing guard. This dialog stays cancelable, so the back key closes it and returns the
     * user to the card underneath.
     */
    private static void showWebDialog(Activity activity, final String url) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(createWebLayout(activity, url));
        Window window = dialog.getWindow();
        if (window != null) {
            // Matching the parent in both directions makes the dialog window fill the screen
            // rather than wrap its content.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();
    }

    /**
     * Stacks a WebView and a centred ProgressBar in a FrameLayout; the bar is added second, so it
     * is drawn over the page until loading finishes.
     */
    private static View createWebLayout(Activity activity, String url) {
        FrameLayout container = new FrameLayout(activity);
        container.setForegroundGravity(Gravity.CENTER);

        WebView webView = new WebView(activity);
        webView.loadUrl(url);
        webView.getSettings().setJavaScriptEnabled(true);

        // Sized to the screen's pixel width and height from the display metrics, not to the
        // container's size.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(activity.getResources().getDisplayMetrics().widthPixels,
                activity.getResources().getDisplayMetrics().heightPixels);
        container.addView(webView, params);
        final ProgressBar progressBar = new ProgressBar(activity);
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        container.addView(progressBar, progressParams);

        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Hides the spinner when progress reaches 100; nothing in this view makes it
                // visible again for later page loads.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        return container;
    }

    /**
     * Returns the string resource when labelRes is non-zero and the non-localized label otherwise.
     * Any exception, such as a missing resource or a null nonLocalizedLabel when labelRes is 0, is
     * caught and yields the fixed fallback name.
     */
    public static String getApplicationName(Context context) {
        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            int stringId = applicationInfo.labelRes;
            return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString()
                    : context.getString(stringId);
        } catch (Exception e) {
            return "示例应用";
        }

    }
    /**
     * Converts dp to pixels and rounds to the nearest pixel by adding 0.5 before the int cast. For
     * example, at density 2.75, 16dp gives 16 × 2.75 + 0.5 = 44.5, which truncates to 44.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Each method is called from a button handler that then dismisses its own dialog, so once
     * either fires, no consent dialog from that flow is left open.
     */
    public interface OnPrivacyCallBack {
        void onAccept();
        void onReject();
    }
}
