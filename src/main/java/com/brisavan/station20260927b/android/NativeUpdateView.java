/*
 * Builds a full-screen update prompt: a root FrameLayout that centres one rounded card, with three
 * modes deciding the buttons, whether the prompt can be dismissed and which sections show. The
 * constructor builds the whole view tree once. After that, only the state fields change: bind
 * replaces the release and flags, setCancelling raises the cancel flag, and refreshLanguage
 * rewrites every text, visibility and enabled state from those fields. setProgress updates just
 * the download bar and its labels. During measuring, the root sets the card size and button
 * orientation, and CardLayout splits the card height between a scrollable body and a scrollable
 * footer. Button clicks are forwarded to the Actions callbacks.
 */
package com.brisavan.station20260927b.android;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

final class NativeUpdateView extends FrameLayout {
    /**
     * OPTIONAL shows the close button, dismisses on a backdrop tap and offers the secondary and
     * primary buttons. REQUIRED tints the backdrop and offers primary and exit. DOWNLOAD shows the
     * progress section and offers only the secondary button.
     */
    enum Mode { OPTIONAL, REQUIRED, DOWNLOAD }

    /**
     * Which callbacks can fire depends on the mode. dismiss fires only in OPTIONAL, exit only in
     * REQUIRED, secondary in OPTIONAL and DOWNLOAD, primary in OPTIONAL and REQUIRED, and language
     * in every mode.
     */
    interface Actions {
        void primary();
        void secondary();
        void exit();
        void dismiss();
        void language(View anchor);
    }

    private static final int INK = 0xff253950;
    private static final int MUTED = 0xff667b91;
    private static final int BLUE = 0xff009eff;

    private final Mode mode;
    private final Actions actions;
    private final CardLayout card;
    private final LinearLayout body;
    private final TextView title;
    private final TextView version;
    private final TextView description;
    private final Button close;
    private final LinearLayout notesBox;
    private final TextView notesHeading;
    private final TextView notes;
    private final LinearLayout downloadBox;
    private final TextView downloadLabel;
    private final TextView percent;
    private final ProgressBar progress;
    private final TextView downloadHint;
    private final LinearLayout footer;
    private final Button primary;
    private final Button secondary;
    private final Button exit;
    private final LinearLayout actionRow;
    private final TextView language;

    /**
     * refreshLanguage reads these fields. A null release hides the version badge and the notes
     * box.
     */
    private JSONObject release;
    private boolean checking;
    private boolean downloading;
    private boolean newer;
    /**
     * Only setCancelling raises this flag and nothing here clears it, so one view instance stays
     * in the cancelling state.
     */
    private boolean cancelling;
    /**
     * The four-argument bind passes true as well, so only the five-argument bind can clear it. In
     * REQUIRED mode a false value swaps the title and description for the checking texts.
     */
    private boolean mandatory = true;
    private int progressValue;

    NativeUpdateView(Context context, Mode mode, Actions actions) {
        super(context);
        this.mode = mode;
        this.actions = actions;
        // A clickable root consumes touches so they never reach views underneath. In OPTIONAL mode
        // the listener turns a backdrop tap into dismiss.
        setClickable(true);
        setFocusable(false);
        if (mode == Mode.REQUIRED) setBackgroundColor(0xfff0f4ff);
        else if (mode == Mode.OPTIONAL) setOnClickListener((view) -> actions.dismiss());

        card = new CardLayout(context);
        card.setBackground(shape(0xffffffff, 22, 0xffe1ebf4));
        card.setElevation(dp(12));
        // A clickable card consumes taps on its empty areas, so they never reach the root and
        // never trigger the backdrop dismiss.
        card.setClickable(true);
        card.setFocusable(false);
        // Clipping to the outline keeps the scrolling children inside the 22dp rounded corners of
        // the background.
        card.setClipToOutline(true);
        // The gravity here has no effect on position, because onLayout below centres the card by
        // hand.
        addView(card, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setGravity(Gravity.CENTER_HORIZONTAL);
        body.setPadding(dp(24), 0, dp(24), 0);
        // The body sits in its own ScrollView so that content taller than the height CardLayout
        // grants can scroll inside the card.
        ScrollView bodyScroll = new ScrollView(context);
        bodyScroll.setFillViewport(false);
        bodyScroll.setClipToPadding(false);
        bodyScroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        bodyScroll.setNestedScrollingEnabled(true);
        bodyScroll.addView(body, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        // CardLayout measures and lays out through these two fields, so both must be set before
        // the first measure pass.
        card.bodyScroll = bodyScroll;
        card.addView(bodyScroll);

        FrameLayout header = new FrameLayout(context);
        body.addView(header, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(50)));
        TextView logo = text(11, 0xff7c8fa3);
        logo.setText("NICQ");
        logo.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        logo.setLetterSpacing(0.12f);
        header.addView(logo, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.START));

        close = new Button(context);
        close.setAllCaps(false);
        close.setText("×");
        close.setTextSize(27f);
        close.setTextColor(0xff6c7d90);
        close.setPadding(0, 0, 0, dp(2));
        close.setMinHeight(0);
        close.setMinimumHeight(0);
        close.setMinWidth(0);
        close.setMinimumWidth(0);
        // The transparent content layer leaves only the ripple visible. The white mask limits the
        // ripple to a 24dp-rounded shape.
        close.setBackground(new RippleDrawable(ColorStateList.valueOf(0x223996d3),
                shape(0, 24, 0), shape(0xffffffff, 24, 0)));
        close.setOnClickListener((view) -> actions.dismiss());
        close.setVisibility(mode == Mode.OPTIONAL ? View.VISIBLE : View.GONE);
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(dp(48), dp(48),
                Gravity.CENTER_VERTICAL | Gravity.END);
        // The negative margin pushes the 48dp touch target 13dp into the body's 24dp side padding,
        // so the glyph sits nearer the card edge without shrinking the touch area.
        closeParams.rightMargin = -dp(13);
        header.addView(close, closeParams);

        // Symbol draws a download arrow in DOWNLOAD mode and a pair of circular arrows otherwise.
        Symbol symbol = new Symbol(context, mode == Mode.DOWNLOAD);
        symbol.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams symbolParams = new LinearLayout.LayoutParams(dp(60), dp(60));
        symbolParams.bottomMargin = dp(17);
        body.addView(symbol, symbolParams);

        title = text(21, INK);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setAccessibilityHeading(true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        titleParams.bottomMargin = dp(10);
        body.addView(title, titleParams);

        version = text(12, 0xff2978b1);
        version.setGravity(Gravity.CENTER);
        version.setPadding(dp(10), dp(3), dp(10), dp(3));
        version.setBackground(shape(0xffeef7ff, 7, 0));
        body.addView(version, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));

        description = text(14, MUTED);
        description.setGravity(Gravity.CENTER);
        description.setLineSpacing(dp(3), 1.15f);
        LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        descriptionParams.topMargin = dp(14);
        body.addView(description, descriptionParams);

        notesBox = new LinearLayout(context);
        notesBox.setOrientation(LinearLayout.VERTICAL);
        notesBox.setBackground(shape(0xfff5f8fc, 12, 0));
        notesBox.setPadding(dp(15), dp(14), dp(15), dp(14));
        LinearLayout.LayoutParams notesBoxParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // REQUIRED shows the description above the notes, so the notes box needs a smaller top gap
        // there than in OPTIONAL.
        notesBoxParams.topMargin = dp(mode == Mode.REQUIRED ? 18 : 23);
        notesBoxParams.bottomMargin = dp(21);
        body.addView(notesBox, notesBoxParams);
        notesHeading = text(13, 0xff435b72);
        notesHeading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        notesHeading.setAccessibilityHeading(true);
        LinearLayout.LayoutParams notesHeadingParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        notesHeadingParams.bottomMargin = dp(9);
        notesBox.addView(notesHeading, notesHeadingParams);
        // NotesScroll caps its own height at 210dp, so long notes scroll inside the body scroll.
        NotesScroll scroll = new NotesScroll(context);
        scroll.setFocusable(true);
        scroll.setNestedScrollingEnabled(true);
        scroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        notes = text(14, MUTED);
        notes.setLineSpacing(dp(4), 1.3f);
        notes.setTextIsSelectable(true);
        scroll.addView(notes, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        notesBox.addView(scroll, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        // Keep the outer scroll view from stealing touches while the notes are being scrolled.
        scroll.setOnTouchListener((view, event) -> {
            // The parent is notesBox, and the disallow request travels up through every ancestor,
            // so bodyScroll stops intercepting for the rest of the gesture. The request is
            // released on UP or CANCEL. Returning false lets the notes ScrollView still handle the
            // event itself.
            view.getParent().requestDisallowInterceptTouchEvent(
                    event.getActionMasked() != MotionEvent.ACTION_UP
                            && event.getActionMasked() != MotionEvent.ACTION_CANCEL);
            return false;
        });

        downloadBox = new LinearLayout(context);
        downloadBox.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams downloadBoxParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        downloadBoxParams.topMargin = dp(26);
        downloadBoxParams.bottomMargin = dp(22);
        body.addView(downloadBox, downloadBoxParams);
        LinearLayout labelRow = new LinearLayout(context);
        labelRow.setGravity(Gravity.CENTER_VERTICAL);
        downloadLabel = text(14, MUTED);
        percent = text(14, 0xff2185c6);
        percent.setGravity(Gravity.END);
        labelRow.addView(downloadLabel, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        labelRow.addView(percent, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        downloadBox.addView(labelRow);
        // The maximum of 100 matches the 0–100 clamp in setProgress, so the stored value maps
        // directly to the bar.
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setProgressTintList(ColorStateList.valueOf(BLUE));
        progress.setProgressBackgroundTintList(ColorStateList.valueOf(0xffedf2f8));
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                dp(6));
        progressParams.topMargin = dp(14);
        downloadBox.addView(progress, progressParams);
        downloadHint = text(13, 0xff8b9aaa);
        downloadHint.setLineSpacing(dp(3), 1.15f);
        LinearLayout.LayoutParams downloadHintParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        downloadHintParams.topMargin = dp(14);
        downloadBox.addView(downloadHint, downloadHintParams);

        footer = new LinearLayout(context);
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.setPadding(dp(24), 0, dp(24), dp(10));
        ScrollView footerScroll = new ScrollView(context);
        footerScroll.setFillViewport(false);
        footerScroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        footerScroll.addView(footer, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        card.footerScroll = footerScroll;
        card.addView(footerScroll);
        // All three buttons are created in every mode, but only those added to actionRow below
        // ever appear or receive clicks.
        primary = button(true);
        secondary = button(false);
        exit = button(false);
        primary.setOnClickListener((view) -> actions.primary());
        secondary.setOnClickListener((view) -> actions.secondary());
        exit.setOnClickListener((view) -> actions.exit());

        actionRow = new LinearLayout(context);
        actionRow.setBaselineAligned(false);
        footer.addView(actionRow, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        // In OPTIONAL mode the secondary button goes first, so in the horizontal layout it sits at
        // the start and primary at the end.
        if (mode == Mode.OPTIONAL) {
            actionRow.addView(secondary);
            actionRow.addView(primary);
        } else if (mode == Mode.REQUIRED) {
            actionRow.addView(primary);
            actionRow.addView(exit);
        } else {
            actionRow.addView(secondary);
        }
        language = text(12, 0xff72879c);
        language.setGravity(Gravity.CENTER);
        language.setPadding(dp(9), dp(6), dp(9), dp(6));
        language.setMinHeight(dp(48));
        language.setClickable(true);
        language.setFocusable(true);
        language.setBackground(new RippleDrawable(ColorStateList.valueOf(0x143996d3),
                shape(0, 9, 0), shape(0xffffffff, 9, 0)));
        // The language view is passed as the anchor so the callback can position its picker
        // against it.
        language.setOnClickListener((view) -> actions.language(language));
        LinearLayout.LayoutParams languageParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        languageParams.topMargin = dp(6);
        footer.addView(language, languageParams);
        // Fills every text once, so the view is complete even before the first bind.
        refreshLanguage();
    }

    /**
     * Keeps mandatory true, which gives the required-update wording in REQUIRED mode.
     */
    void bind(JSONObject nextRelease, boolean nextChecking, boolean nextDownloading, boolean nextNewer) {
        bind(nextRelease, nextChecking, nextDownloading, nextNewer, true);
    }

    void bind(JSONObject nextRelease, boolean nextChecking, boolean nextDownloading, boolean nextNewer,
              boolean nextMandatory) {
        // All five fields are replaced together and then a single full refresh applies them. No
        // partial bind exists.
        release = nextRelease;
        checking = nextChecking;
        downloading = nextDownloading;
        newer = nextNewer;
        mandatory = nextMandatory;
        refreshLanguage();
    }

    /**
     * Rebuilds every text, visibility and enabled state from the current fields. Calling it again
     * with unchanged state writes the same values, so callers can invoke it freely after any
     * change.
     */
    void refreshLanguage() {
        title.setText(t(mode == Mode.DOWNLOAD ? "正在下载 NICQ 更新" : mode == Mode.OPTIONAL
                ? "发现 NICQ 新版本" : "更新NICQ"));
        // This override applies only to REQUIRED with mandatory false, replacing the title just
        // set above.
        if (mode == Mode.REQUIRED && !mandatory) title.setText(t("正在检查更新"));
        version.setText(release == null ? "" : t("版本 ") + release.optString("version"));
        version.setVisibility(release == null ? View.GONE : View.VISIBLE);
        // The text depends only on mandatory, but the description is visible only in REQUIRED
        // mode.
        description.setText(t(!mandatory ? "正在检查是否有可用更新…"
                : "当前版本需要更新后才能继续使用。"));
        description.setVisibility(mode == Mode.REQUIRED ? View.VISIBLE : View.GONE);
        close.setContentDescription(t("关闭更新提示"));
        notesHeading.setText(t("更新内容"));
        // The notes text comes from NativeText.notes applied to the whole release object.
        notes.setText(release == null ? "" : NativeText.notes(getContext(), release));
        ((View) notes.getParent()).setContentDescription(t("可滚动的更新说明"));
        // The check runs after the text is set, so a release whose notes render as an empty string
        // still hides the box.
        boolean hasNotes = mode != Mode.DOWNLOAD && release != null
                && !notes.getText().toString().isEmpty();
        notesBox.setVisibility(hasNotes ? View.VISIBLE : View.GONE);
        // With notes hidden, REQUIRED gives the description a 20dp bottom gap before the footer.
        // With notes shown, the notes box's own top margin provides the spacing, so the
        // description's margin returns to 0.
        if (!hasNotes) {
            LinearLayout.LayoutParams descriptionParams =
                    (LinearLayout.LayoutParams) description.getLayoutParams();
            descriptionParams.bottomMargin = dp(mode == Mode.REQUIRED ? 20 : 0);
            description.setLayoutParams(descriptionParams);
        } else {
            LinearLayout.LayoutParams descriptionParams =
                    (LinearLayout.LayoutParams) description.getLayoutParams();
            descriptionParams.bottomMargin = 0;
            description.setLayoutParams(descriptionParams);
        }
        downloadBox.setVisibility(mode == Mode.DOWNLOAD ? View.VISIBLE : View.GONE);
        // Cancelling wins over progress. At exactly 100 the label switches from downloading to
        // verifying the package.
        downloadLabel.setText(t(cancelling ? "正在取消…"
                : (progressValue == 100 ? "正在校验安装包…" : "正在下载…")));
        // The bar position itself is set only in setProgress. This only re-renders the percentage
        // text and description in the current language.
        percent.setText(progressValue + "%");
        progress.setContentDescription(t("下载进度") + " " + progressValue + "%");
        downloadHint.setText(t("下载完成后将进行安装包校验。"));
        // Label priority runs checking, then downloading, then update-now when OPTIONAL or newer,
        // else retry. For example, REQUIRED with every flag false shows the retry label.
        primary.setText(t(checking ? "正在检查…" : downloading ? "正在下载…"
                : mode == Mode.OPTIONAL || newer ? "立即更新" : "重试检查更新"));
        // The button is disabled during checking or downloading, so repeated taps cannot start a
        // second request.
        primary.setEnabled(!checking && !downloading);
        // In REQUIRED mode the secondary button is never in the row, so its text is left alone.
        if (mode != Mode.REQUIRED) {
            secondary.setText(t(mode == Mode.OPTIONAL ? "暂不更新"
                    : cancelling ? "正在取消…" : "取消"));
            secondary.setEnabled(!cancelling);
        }
        exit.setText(t("退出 NICQ"));
        // The label follows the stored preference: "system" gives the localized follow-system
        // label, and "zh-CN" gives the Chinese native name. Any other value, including a missing
        // one, gives English. Native names are left untranslated so they read correctly in any UI
        // language.
        String preference = LanguagePreferences.get(getContext()).snapshot()
                .optString("preference");
        String label = "system".equals(preference) ? t("跟随系统")
                : "zh-CN".equals(preference) ? "简体中文" : "English";
        language.setText(label + " ▾");
        language.setContentDescription(t("语言 / Language"));
        // Text and margin changes can alter the card height, so a fresh measure pass is requested.
        requestLayout();
    }

    /**
     * Values are clamped into 0–100, so 130 shows as 100% and -5 as 0%. This updates only the
     * progress widgets and skips a full refresh.
     */
    void setProgress(int nativeProgress) {
        progressValue = Math.max(0, Math.min(100, nativeProgress));
        progress.setProgress(progressValue);
        percent.setText(progressValue + "%");
        progress.setContentDescription(t("下载进度") + " " + progressValue + "%");
        downloadLabel.setText(t(cancelling ? "正在取消…"
                : (progressValue == 100 ? "正在校验安装包…" : "正在下载…")));
    }

    void setCancelling() {
        cancelling = true;
        refreshLanguage();
    }

    /**
     * The card width is the smaller of 360dp and the width minus padding minus 40dp. For example,
     * 1080px at density 3 gives min(1080, 960) = 960px. The height cap is the available height
     * minus 48dp, but never below 96dp.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int available = Math.max(0, width - getPaddingLeft() - getPaddingRight() - dp(40));
        int cardWidth = Math.min(dp(360), available);
        int cardHeight = Math.max(dp(96), height - getPaddingTop() - getPaddingBottom() - dp(48));
        // The 48dp subtracted matches the footer's 24dp padding on each side. This must run before
        // card.measure, because it replaces the buttons' layout params.
        configureActions(cardWidth - dp(48));
        card.measure(MeasureSpec.makeMeasureSpec(cardWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(cardHeight, MeasureSpec.AT_MOST));
        // The root takes the full spec size whatever the card needs, so the backdrop covers the
        // whole area given to it.
        setMeasuredDimension(width, height);
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // The card is centred by hand. For example, 1080px available with a 960px card gives a
        // left edge of padding plus 60px.
        int childLeft = getPaddingLeft() + (availableWidth - card.getMeasuredWidth()) / 2;
        int childTop = getPaddingTop() + (availableHeight - card.getMeasuredHeight()) / 2;
        card.layout(childLeft, childTop, childLeft + card.getMeasuredWidth(),
                childTop + card.getMeasuredHeight());
    }

    // Stack the buttons when the row is too narrow or the font scale is large.
    private void configureActions(int contentWidth) {
        // The buttons stack when the content is narrower than 252dp or the font scale exceeds
        // 1.35. Only OPTIONAL can go horizontal, since the other modes always stack.
        boolean vertical = contentWidth < dp(252)
                || getResources().getConfiguration().fontScale > 1.35f;
        if (mode == Mode.OPTIONAL) {
            actionRow.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            actionParams(secondary, vertical, 0);
            actionParams(primary, vertical, dp(10));
        } else if (mode == Mode.REQUIRED) {
            actionRow.setOrientation(LinearLayout.VERTICAL);
            actionParams(primary, true, 0);
            actionParams(exit, true, dp(10));
        } else {
            actionRow.setOrientation(LinearLayout.VERTICAL);
            actionParams(secondary, true, 0);
        }
    }

    /**
     * With matchWidth, a full-width button gets the margin above it. Otherwise it gets zero width,
     * weight 1 and the margin at its start, so two side-by-side buttons split the row equally with
     * a 10dp gap.
     */
    private void actionParams(View view, boolean matchWidth, int margin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                matchWidth ? LayoutParams.MATCH_PARENT : 0, LayoutParams.WRAP_CONTENT,
                matchWidth ? 0 : 1);
        if (matchWidth) params.topMargin = margin;
        else params.leftMargin = margin;
        view.setLayoutParams(params);
    }

    /**
     * Removing the font padding makes the dp margins set around each text control the spacing
     * exactly.
     */
    private TextView text(int sp, int color) {
        TextView view = new TextView(getContext());
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        return view;
    }

    private Button button(boolean primary) {
        Button button = new Button(getContext());
        button.setAllCaps(false);
        button.setTextSize(14f);
        button.setGravity(Gravity.CENTER);
        button.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(10), dp(11), dp(10), dp(11));
        button.setStateListAnimator(null);
        // The disabled state is listed first because the empty state set matches every state.
        // Reversed, disabled buttons would keep the enabled colour.
        button.setTextColor(new ColorStateList(new int[][] { { -android.R.attr.state_enabled }, { } },
                new int[] { primary ? 0xffe9f4fc : 0xff9aa8b5, primary ? 0xffffffff : 0xff556b80 }));
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(primary ? 0x55ffffff : 0x243996d3),
                shape(primary ? BLUE : 0xfff0f3f7, 10, 0), shape(0xffffffff, 10, 0)));
        return button;
    }

    /**
     * A strokeColor of 0 means no border. A fill colour of 0 gives a transparent shape, which the
     * ripples use as their content layer.
     */
    private GradientDrawable shape(int color, int radiusDp, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        if (strokeColor != 0) drawable.setStroke(dp(1), strokeColor);
        return drawable;
    }

    /**
     * Converts dp to pixels with rounding. At density 2.625, 10dp becomes 26px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Every visible string passes through NativeText.text with this view's context.
     */
    private String t(String value) {
        return NativeText.text(getContext(), value);
    }

    private final class Symbol extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean download;

        Symbol(Context context, boolean download) {
            super(context);
            this.download = download;
            setBackground(shape(0xffeaf5ff, 20, 0xffdceefc));
        }

        // Draws on a 60x60 grid centred on the view.
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            canvas.translate(getWidth() / 2f, getHeight() / 2f);
            // The x and y axes scale separately, so at 60dp square one unit equals 1dp. A
            // non-square view would stretch the icon.
            float scale = getWidth() / 60f;
            canvas.scale(scale, getHeight() / 60f);
            paint.setColor(0xff3996d3);
            paint.setStrokeWidth(2.1f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            Path path = new Path();
            // Draws the vertical shaft and arrowhead here. The tray path built next is drawn by
            // the shared drawPath after the branch.
            if (download) {
                canvas.drawLine(0, -12, 0, 7, paint);
                path.moveTo(-6, 1);
                path.lineTo(0, 7);
                path.lineTo(6, 1);
                canvas.drawPath(path, paint);
                path.reset();
                path.moveTo(-11, 6);
                path.lineTo(-11, 12);
                path.lineTo(11, 12);
                path.lineTo(11, 6);
            } else {
                // Two 145° arcs starting at -62° and 118° leave two 35° gaps. The arrowheads at
                // the upper right and lower left sit at those gaps.
                canvas.drawArc(new RectF(-11, -11, 11, 11), -62, 145, false, paint);
                canvas.drawArc(new RectF(-11, -11, 11, 11), 118, 145, false, paint);
                path.moveTo(10, -10);
                path.lineTo(10, -3);
                path.lineTo(3, -3);
                canvas.drawPath(path, paint);
                path.reset();
                path.moveTo(-10, 10);
                path.lineTo(-10, 3);
                path.lineTo(-3, 3);
            }
            // Draws whichever second path the branch left in the path.
            canvas.drawPath(path, paint);
            canvas.restore();
        }
    }

    private final class NotesScroll extends ScrollView {
        NotesScroll(Context context) { super(context); }

        /**
         * The parent's height spec is ignored and replaced by an AT_MOST of 210dp, so the notes
         * never grow past that height.
         */
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int maxHeight = MeasureSpec.makeMeasureSpec(dp(210), MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, maxHeight);
        }
    }

    private final class CardLayout extends ViewGroup {
        ScrollView bodyScroll;
        ScrollView footerScroll;

        CardLayout(Context context) { super(context); }

        // The footer gets its natural height (capped), the body takes whatever space remains.
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int availableHeight = MeasureSpec.getSize(heightMeasureSpec);
            int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            // The first pass uses UNSPECIFIED to learn each child's natural height before any
            // capping.
            footerScroll.measure(childWidth, unspecified);
            bodyScroll.measure(childWidth, unspecified);
            int footerHeight = footerScroll.getMeasuredHeight();
            int bodyHeight = bodyScroll.getMeasuredHeight();
            // The footer may use up to the available height minus 48dp, but never less than 48dp,
            // and the body gets what remains. For example, with 600 available, a natural footer of
            // 200 and a body of 700, the footer gets 200 and the body 400.
            footerHeight = Math.min(footerHeight, Math.max(dp(48), availableHeight - dp(48)));
            bodyHeight = Math.min(bodyHeight, Math.max(0, availableHeight - footerHeight));
            // The second pass fixes both children to their final heights, so each ScrollView
            // scrolls any content that overflows.
            footerScroll.measure(childWidth, MeasureSpec.makeMeasureSpec(footerHeight,
                    MeasureSpec.EXACTLY));
            bodyScroll.measure(childWidth, MeasureSpec.makeMeasureSpec(bodyHeight,
                    MeasureSpec.EXACTLY));
            // The card is only as tall as its two parts, so short content yields a card shorter
            // than the AT_MOST limit from the root.
            setMeasuredDimension(width, footerHeight + bodyHeight);
        }

        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int bodyHeight = bodyScroll.getMeasuredHeight();
            // The body is placed at the top and the footer directly below it, filling down to the
            // card's bottom edge.
            bodyScroll.layout(0, 0, right - left, bodyHeight);
            footerScroll.layout(0, bodyHeight, right - left, bottom - top);
        }
    }
}
