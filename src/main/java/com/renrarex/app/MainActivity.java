/*
 * Shows a full-screen intro overlay of rotating images and tips while a WebView loads a fixed
 * start URL beneath it, and reveals the page only after a minimum intro time has passed and the
 * page has reported readiness. onCreate builds the overlay, starts the slide and timer runnables
 * on a main-thread Handler, and creates the WebView 250 ms later underneath the overlay. The flags
 * loadingActive, tipsUnlocked, pageReady and slideshowActive are shared by the runnables, the
 * WebView callbacks, the touch and button handlers and back navigation. Both enterFrontier and
 * showLoadingError end the loop. Cookies are copied between CookieManager and SharedPreferences,
 * and looped intro music plays while the overlay is active.
 */
package com.renrarex.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renrarex.mobile.R;

import java.util.Random;

public class MainActivity extends Activity {
  private static final String TAG = "RenraRexApp";
  private static final String START_URL = "https://frontier.example/";
  private static final String PREFS_NAME = "outlaw_desert_webview";
  /**
   * Key under which the cookie header string returned by CookieManager.getCookie for START_URL is
   * stored, as semicolon-separated name=value pairs.
   */
  private static final String PREF_COOKIES = "cookies";

  /**
   * Twenty-five seconds must pass before the guide unlocks and before the enter button is
   * accepted. The same span also scales the time-driven part of the progress bar.
   */
  private static final long MIN_LOADING_MS = 25_000L;
  /**
   * Each slide's zoom-and-pan animation runs for 5150 ms, which is longer than this interval, so
   * every auto-advance restarts the animation before the previous one ends.
   */
  private static final long SLIDE_INTERVAL_MS = 4_250L;

  /**
   * Landscape slide images. Slide index i selects the entry in this array, in the portrait array,
   * in SLIDE_TITLES and in TIPS. imageCount() reads only this array's length, so all four arrays
   * must keep the same length (20 each).
   */
  private static final int[] LOADING_IMAGES = {
    R.drawable.loading_00, R.drawable.loading_01, R.drawable.loading_02, R.drawable.loading_03,
    R.drawable.loading_04, R.drawable.loading_05, R.drawable.loading_06, R.drawable.loading_07,
    R.drawable.loading_08, R.drawable.loading_09, R.drawable.loading_10, R.drawable.loading_11,
    R.drawable.loading_12, R.drawable.loading_13, R.drawable.loading_14, R.drawable.loading_15,
    R.drawable.loading_16, R.drawable.loading_17, R.drawable.loading_18, R.drawable.loading_19
  };

  /**
   * Portrait counterparts of LOADING_IMAGES, picked by getActiveLoadingImages when the device is
   * in portrait.
   */
  private static final int[] LOADING_IMAGES_PORTRAIT = {
    R.drawable.loading_p_00, R.drawable.loading_p_01, R.drawable.loading_p_02, R.drawable.loading_p_03,
    R.drawable.loading_p_04, R.drawable.loading_p_05, R.drawable.loading_p_06, R.drawable.loading_p_07,
    R.drawable.loading_p_08, R.drawable.loading_p_09, R.drawable.loading_p_10, R.drawable.loading_p_11,
    R.drawable.loading_p_12, R.drawable.loading_p_13, R.drawable.loading_p_14, R.drawable.loading_p_15,
    R.drawable.loading_p_16, R.drawable.loading_p_17, R.drawable.loading_p_18, R.drawable.loading_p_19
  };

  /**
   * Heading shown in sceneText for the slide with the same index.
   */
  private static final String[] SLIDE_TITLES = {
    "GUNSMITH", "TRADING POST", "TOWN MARKET", "SUPPLY BAZAAR", "BANK",
    "VAULT", "FERRY LANDING", "RAIL DEPOT", "SHOOTING RANGE", "TRAINING YARD",
    "JOBS BOARD", "WANTED BOARD", "JAIL", "CRIMES", "RIVER CROSSING",
    "AUCTION BARN", "RACING", "CASINO", "MAIN STREET", "DOWNTOWN"
  };

  /**
   * Tip text shown in tipText for the slide with the same index.
   */
  private static final String[] TIPS = {
    "New in town? Start with the Guide and Journal. They point rookies toward the next useful move.",
    "Visit the Gunsmith before a fight. Dry firearms still fire, but their shots are heavily penalized.",
    "Use the Trading Post to buy supplies, list spare gear, and turn cheap finds into cash.",
    "Town Markets change the local economy. Check prices before you haul goods across the frontier.",
    "The Supply Bazaar is where smart players restock before long rides, jobs, and risky routes.",
    "Keep travel money aside. Rail, ferry, coach, and horse routes all cost something.",
    "Open the Frontier Map before leaving town. Distance matters, and there are no free rides.",
    "Use rail and ferry routes when speed matters. Ride your own mount when you want cheaper travel.",
    "Train before picking fights. A few steady upgrades can matter more than a lucky weapon.",
    "Check your Satchel before the trail: weapon, ammo, food, medical supplies, and a plan.",
    "Jobs are the safest early cash. They teach the game loop without throwing you into heavy trouble.",
    "Wanted work pays, but the frontier remembers duels, betrayal, and reputation.",
    "Jail time hurts momentum. Keep enough cash for fines, travel, and emergency supplies.",
    "Crime is high risk. Scout your target, keep an escape route, and know when to walk away.",
    "River crossings and smuggling routes can pay well, but they are never quiet business.",
    "The Auction Barn is for patient players. Watch value, timing, and demand before bidding.",
    "Racing is not only speed. Mount care, feed, and timing decide close finishes.",
    "Casino wins are never a plan. Bank your profit before greed turns it into dust.",
    "Talk to mentors and old hands. Rookies who ask questions waste less ammo and money.",
    "Build a routine: train, restock, travel, work, bank profit, then upgrade your gear."
  };

  private WebView webView;
  private FrameLayout loadingOverlay;
  private ImageView loadingImage;
  private LinearLayout topPanel;
  private LinearLayout bottomPanel;
  private LinearLayout controlsPanel;
  private TextView titleText;
  private TextView sceneText;
  private TextView tipText;
  private TextView timerText;
  private ProgressBar loadingProgress;
  private Button continueButton;
  private Button previousButton;
  private Button nextButton;
  private MediaPlayer introPlayer;
  private SharedPreferences preferences;

  /**
   * Bound to the main looper, so both runnables run on the UI thread where they can update views.
   * onDestroy clears everything queued here.
   */
  private final Handler loadingHandler = new Handler(Looper.getMainLooper());
  private final Random random = new Random();
  private int slideIndex;
  /**
   * Index of the slide now shown, kept within 0..imageCount()-1 by showSlide. Auto-advance, the
   * buttons and swipes all step from this value.
   */
  private int currentSlideIndex;
  /**
   * Wall-clock start of the intro in milliseconds, set by startLoadingLoop. The unlock countdown,
   * the continue check and the timed progress are all measured from it.
   */
  private long loadingStartedAt;
  /**
   * True while the intro loop runs. Each runnable stops reposting itself as soon as it reads
   * false, and enterFrontier does nothing while it is false.
   */
  private boolean loadingActive;
  /**
   * Set by the WebView callbacks when the page commits, finishes or reaches 100% progress. Only
   * startLoadingLoop clears it.
   */
  private boolean pageReady;
  /**
   * Becomes true once, when MIN_LOADING_MS has elapsed. It gates swipes, reveals the buttons and
   * lets back press enter the page.
   */
  private boolean tipsUnlocked;
  /**
   * Controls auto-advance. It is cleared at unlock, after which slideRunnable stops reposting
   * itself.
   */
  private boolean slideshowActive;
  private float touchStartX;

  /**
   * Advances one slide per SLIDE_INTERVAL_MS and wraps around, so slide 19 goes to (19+1)%20 = 0.
   * When slideshowActive is false it returns without reposting, ending auto-advance until
   * startLoadingLoop posts it again.
   */
  private final Runnable slideRunnable =
      new Runnable() {
        @Override
        public void run() {
          if (!loadingActive) {
            return;
          }
          if (slideshowActive) {
            showSlide((currentSlideIndex + 1) % imageCount());
            loadingHandler.postDelayed(this, SLIDE_INTERVAL_MS);
          }
        }
      };

  private final Runnable timerRunnable =
      new Runnable() {
        @Override
        public void run() {
          if (!loadingActive) {
            return;
          }
          // Elapsed time drives both the countdown and the unlock below. Example: 23,400 ms
          // elapsed leaves 1,600 ms, which becomes 1.6 s and rounds up with ceil to show "2s".
          // After 25 s, max clamps the remaining time to 0.
          long elapsed = System.currentTimeMillis() - loadingStartedAt;
          int remaining = (int) Math.ceil(Math.max(0L, MIN_LOADING_MS - elapsed) / 1000.0);
          // After unlock the message is rewritten on every tick, so it switches to the ready text
          // as soon as pageReady turns true.
          if (tipsUnlocked) {
            timerText.setText(pageReady ? "Frontier ready. Browse the guide, then enter when you want." : "Website is still buffering behind the guide.");
          } else {
            timerText.setText("Intro guide unlocking in " + remaining + "s");
          }
          // Once the minimum intro time has passed, stop auto-advancing and hand control to the user.
          if (!tipsUnlocked && elapsed >= MIN_LOADING_MS) {
            // The !tipsUnlocked test makes this block run only once. It reveals the navigation and
            // enter controls that startLoadingLoop hid.
            tipsUnlocked = true;
            slideshowActive = false;
            continueButton.setVisibility(View.VISIBLE);
            previousButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            timerText.setText(pageReady ? "Frontier ready. Browse the guide, then enter when you want." : "Website is still buffering behind the guide.");
          }
          // Ticks every 250 ms, also after unlock, so the status text keeps tracking pageReady
          // until loadingActive is cleared.
          loadingHandler.postDelayed(this, 250L);
        }
      };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Remote inspection of web contents is enabled only when the app is built debuggable. The call
    // is static, so it applies to every WebView in the process.
    WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    // Window features must be requested before setContentView below, otherwise Android throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setStatusBarColor(Color.BLACK);
    getWindow().setNavigationBarColor(Color.BLACK);
    getWindow().setFlags(
        WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // Short-edges cutout mode exists only from API 28. It lets the full-screen content extend into
    // the display cutout area.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      WindowManager.LayoutParams params = getWindow().getAttributes();
      params.layoutInDisplayCutoutMode =
          WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      getWindow().setAttributes(params);
    }

    // Must be assigned before startWebView runs restoreCookies. The cookie helpers still check for
    // null.
    preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.BLACK);
    root.setLayoutParams(
        new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

    // The overlay and its buttons must exist before startLoadingLoop, which changes their
    // visibility and shows the first slide.
    buildLoadingOverlay();
    root.addView(loadingOverlay);
    setContentView(root);

    // The intro and music start right away. The WebView is created 250 ms later by a post on root,
    // and startWebView inserts it at index 0 so it sits beneath the overlay.
    startLoadingLoop();
    root.postDelayed(() -> startWebView(root), 250L);
  }

  /**
   * Creates every overlay view and stores it in a field. Views are added at the end in drawing
   * order: image, shade, top panel, tip panel, controls, with later views drawn on top.
   */
  private void buildLoadingOverlay() {
    loadingOverlay = new FrameLayout(this);
    loadingOverlay.setBackgroundColor(Color.BLACK);
    loadingOverlay.setLayoutParams(
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

    loadingImage = new ImageView(this);
    loadingImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
    loadingImage.setLayoutParams(
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

    View shade = new View(this);
    // A translucent black layer between the image and the text panels keeps the light text
    // readable over bright slides.
    shade.setBackgroundColor(Color.argb(95, 0, 0, 0));
    shade.setLayoutParams(
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

    topPanel = new LinearLayout(this);
    topPanel.setOrientation(LinearLayout.VERTICAL);
    topPanel.setGravity(Gravity.START);
    // This padding and the layout params set at 242 and 274 are replaced by
    // applyResponsiveLoadingLayout at the end of this method.
    topPanel.setPadding(dp(24), dp(22), dp(24), 0);
    FrameLayout.LayoutParams topParams =
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.TOP);
    topPanel.setLayoutParams(topParams);

    titleText = new TextView(this);
    titleText.setText("OUTLAW DESERT");
    titleText.setTextColor(Color.rgb(252, 214, 138));
    titleText.setTextSize(32);
    titleText.setTypeface(Typeface.create("serif", Typeface.BOLD));
    titleText.setShadowLayer(10, 0, 3, Color.BLACK);
    titleText.setIncludeFontPadding(false);

    sceneText = new TextView(this);
    sceneText.setTextColor(Color.rgb(236, 190, 104));
    sceneText.setTextSize(15);
    sceneText.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
    sceneText.setLetterSpacing(0.08f);
    sceneText.setShadowLayer(8, 0, 2, Color.BLACK);
    sceneText.setPadding(0, dp(8), 0, 0);

    topPanel.addView(titleText);
    topPanel.addView(sceneText);

    bottomPanel = new LinearLayout(this);
    bottomPanel.setOrientation(LinearLayout.VERTICAL);
    bottomPanel.setGravity(Gravity.CENTER_HORIZONTAL);
    bottomPanel.setPadding(dp(20), dp(18), dp(20), dp(22));
    bottomPanel.setBackground(panelBackground(185, 10));
    FrameLayout.LayoutParams bottomParams =
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM);
    bottomParams.setMargins(dp(16), 0, dp(16), dp(18));
    bottomPanel.setLayoutParams(bottomParams);

    TextView label = new TextView(this);
    label.setText("FRONTIER TIP");
    label.setTextColor(Color.rgb(205, 139, 58));
    label.setTextSize(12);
    label.setTypeface(Typeface.DEFAULT_BOLD);
    label.setLetterSpacing(0.10f);

    tipText = new TextView(this);
    tipText.setTextColor(Color.rgb(255, 240, 206));
    tipText.setTextSize(17);
    tipText.setGravity(Gravity.CENTER);
    tipText.setLineSpacing(5, 1.0f);
    tipText.setShadowLayer(7, 0, 2, Color.BLACK);
    tipText.setPadding(0, dp(7), 0, dp(14));

    // Horizontal bar on a 0 to 100 scale, starting at 1. onProgressChanged, the page callbacks and
    // showLoadingError set it afterwards.
    loadingProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    loadingProgress.setMax(100);
    loadingProgress.setProgress(1);
    loadingProgress.setProgressDrawable(getDrawable(R.drawable.loading_progress));
    LinearLayout.LayoutParams progressParams =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dp(9));
    progressParams.setMargins(0, 0, 0, dp(12));
    loadingProgress.setLayoutParams(progressParams);

    timerText = new TextView(this);
    timerText.setTextColor(Color.rgb(231, 199, 142));
    timerText.setTextSize(13);
    timerText.setGravity(Gravity.CENTER);

    LinearLayout buttonRow = new LinearLayout(this);
    buttonRow.setOrientation(LinearLayout.HORIZONTAL);
    buttonRow.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams rowParams =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            dp(42));
    rowParams.setMargins(0, dp(10), 0, 0);
    buttonRow.setLayoutParams(rowParams);

    previousButton = guideButton("PREV");
    nextButton = guideButton("NEXT");
    previousButton.setVisibility(View.GONE);
    nextButton.setVisibility(View.GONE);
    // imageCount() is added before subtracting because Java's % keeps the sign of a negative
    // operand. At slide 0 this gives (0+20-1)%20 = 19 rather than -1.
    previousButton.setOnClickListener(v -> showSlide((currentSlideIndex + imageCount() - 1) % imageCount()));
    nextButton.setOnClickListener(v -> showSlide((currentSlideIndex + 1) % imageCount()));
    LinearLayout.LayoutParams previousParams =
        new LinearLayout.LayoutParams(dp(104), dp(42));
    previousParams.setMargins(0, 0, dp(10), 0);
    LinearLayout.LayoutParams nextParams =
        new LinearLayout.LayoutParams(dp(104), dp(42));
    nextParams.setMargins(dp(10), 0, 0, 0);
    buttonRow.addView(previousButton, previousParams);
    buttonRow.addView(nextButton, nextParams);

    continueButton = new Button(this);
    continueButton.setText("ENTER FRONTIER");
    continueButton.setTextColor(Color.rgb(42, 24, 10));
    continueButton.setTextSize(13);
    continueButton.setTypeface(Typeface.DEFAULT_BOLD);
    continueButton.setAllCaps(false);
    continueButton.setBackground(buttonBackground());
    continueButton.setPadding(dp(18), 0, dp(18), 0);
    continueButton.setVisibility(View.GONE);
    LinearLayout.LayoutParams continueParams =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            dp(44));
    continueParams.setMargins(0, dp(12), 0, 0);
    continueButton.setLayoutParams(continueParams);
    // The button appears at unlock, when the time condition already holds, but the page may still
    // be loading. Both conditions are checked again here, and a waiting message is shown until
    // pageReady is true.
    continueButton.setOnClickListener(
        v -> {
          long elapsed = System.currentTimeMillis() - loadingStartedAt;
          if (pageReady && elapsed >= MIN_LOADING_MS) {
            enterFrontier();
          } else {
            timerText.setText("Still preparing the frontier...");
          }
        });

    bottomPanel.addView(label);
    bottomPanel.addView(tipText);
    bottomPanel.addView(loadingProgress);
    bottomPanel.addView(timerText);

    // The navigation row and the enter button are in their own panel, separate from the tip panel,
    // so applyResponsiveLoadingLayout can position them independently at the bottom.
    controlsPanel = new LinearLayout(this);
    controlsPanel.setOrientation(LinearLayout.VERTICAL);
    controlsPanel.setGravity(Gravity.CENTER);
    controlsPanel.setPadding(0, 0, 0, 0);
    controlsPanel.addView(buttonRow);
    controlsPanel.addView(continueButton);

    loadingOverlay.addView(loadingImage);
    loadingOverlay.addView(shade);
    loadingOverlay.addView(topPanel);
    loadingOverlay.addView(bottomPanel);
    loadingOverlay.addView(controlsPanel);
    // Applies the orientation-specific margins, padding and text sizes, replacing the values set
    // earlier in this method.
    applyResponsiveLoadingLayout();

    // Swipe left/right to browse slides once the guide is unlocked; all touches are consumed.
    loadingOverlay.setOnTouchListener(
        (v, event) -> {
          if (!tipsUnlocked) {
            return true;
          }
          // Returning true on ACTION_DOWN is what delivers the later ACTION_UP of the same gesture
          // to this listener.
          if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchStartX = event.getX();
            return true;
          }
          if (event.getAction() == MotionEvent.ACTION_UP) {
            float delta = event.getX() - touchStartX;
            // A swipe must move more than 56 dp horizontally; at density 2.0 that is 112 px. A
            // leftward swipe gives a negative delta and moves forward, a rightward swipe moves
            // back, and shorter moves are ignored.
            if (Math.abs(delta) > dp(56)) {
              if (delta < 0) {
                showSlide((currentSlideIndex + 1) % imageCount());
              } else {
                showSlide((currentSlideIndex + imageCount() - 1) % imageCount());
              }
            }
            return true;
          }
          return true;
        });
  }

  /**
   * Dark rounded fill with the given alpha (0 to 255) and a corner radius given in dp, plus a 1 dp
   * translucent brown border. Used by the tip panel and the navigation buttons.
   */
  private GradientDrawable panelBackground(int alpha, int radiusDp) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(Color.argb(alpha, 12, 8, 5));
    drawable.setStroke(dp(1), Color.argb(150, 157, 102, 46));
    drawable.setCornerRadius(dp(radiusDp));
    return drawable;
  }

  /**
   * Top-to-bottom gradient from light gold to dark amber with a lighter 1 dp stroke, used only for
   * the enter button.
   */
  private GradientDrawable buttonBackground() {
    GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.rgb(247, 203, 111), Color.rgb(177, 105, 39)});
    drawable.setStroke(dp(1), Color.rgb(255, 224, 151));
    drawable.setCornerRadius(dp(6));
    return drawable;
  }

  /**
   * Navigation button on a panel-style background. setAllCaps(false) keeps the label exactly as
   * passed.
   */
  private Button guideButton(String text) {
    Button button = new Button(this);
    button.setText(text);
    button.setTextColor(Color.rgb(255, 230, 178));
    button.setTextSize(12);
    button.setTypeface(Typeface.DEFAULT_BOLD);
    button.setAllCaps(false);
    button.setBackground(panelBackground(180, 6));
    return button;
  }

  /**
   * Resets all loop flags and the start time, starts from a random slide between 0 and 19, and
   * hides the unlock-only buttons. Removing both runnables before posting keeps only one copy of
   * each queued if this method runs again. The timer ticks at once, and the first auto-advance
   * comes one interval later.
   */
  private void startLoadingLoop() {
    loadingStartedAt = System.currentTimeMillis();
    pageReady = false;
    tipsUnlocked = false;
    loadingActive = true;
    slideshowActive = true;
    slideIndex = random.nextInt(imageCount());
    continueButton.setVisibility(View.GONE);
    previousButton.setVisibility(View.GONE);
    nextButton.setVisibility(View.GONE);
    loadingOverlay.setVisibility(View.VISIBLE);
    showSlide(slideIndex);
    // startIntroSound returns early when a player already exists, so calling it again never starts
    // a second track.
    startIntroSound();
    loadingHandler.removeCallbacks(slideRunnable);
    loadingHandler.removeCallbacks(timerRunnable);
    loadingHandler.postDelayed(slideRunnable, SLIDE_INTERVAL_MS);
    loadingHandler.post(timerRunnable);
  }

  private void showSlide(int nextSlide) {
    // Normalises the requested index. Adding imageCount() first maps -1 to 19, and 20 wraps to 0;
    // values below -imageCount() would stay negative.
    currentSlideIndex = (imageCount() + nextSlide) % imageCount();
    slideIndex = currentSlideIndex;
    // Chosen by the current orientation on every call, so re-showing the same index after rotation
    // switches between the portrait and landscape image.
    int[] images = getActiveLoadingImages();
    loadingImage.setImageResource(images[currentSlideIndex]);
    // Scale and offset are reset before the new animation, so each slide starts unzoomed and
    // centred instead of continuing the previous slide's pan.
    loadingImage.setScaleX(1.0f);
    loadingImage.setScaleY(1.0f);
    loadingImage.setTranslationX(0);
    loadingImage.setTranslationY(0);
    loadingImage
        .animate()
        .scaleX(1.06f)
        .scaleY(1.06f)
        .translationX(nextSlide % 2 == 0 ? -dp(14) : dp(14))
        .translationY(nextSlide % 3 == 0 ? dp(8) : -dp(8))
        .setDuration(5_150L)
        .start();
    sceneText.setText(SLIDE_TITLES[currentSlideIndex]);
    tipText.setText(TIPS[currentSlideIndex]);
    // slideIndex ends up holding the slide after the one shown. The navigation code steps from
    // currentSlideIndex instead.
    slideIndex = (currentSlideIndex + 1) % imageCount();
  }

  /**
   * Reads the current orientation and rebuilds the layout params. In portrait the tip panel is
   * centred vertically with wide 58 dp side margins and smaller text; in landscape it sits at the
   * bottom with 112 dp of bottom margin, which leaves room for the controls panel below it.
   */
  private void applyResponsiveLoadingLayout() {
    boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    FrameLayout.LayoutParams topParams =
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.TOP);
    topParams.setMargins(portrait ? dp(24) : 0, portrait ? dp(34) : 0, portrait ? dp(24) : 0, 0);
    topPanel.setLayoutParams(topParams);
    topPanel.setPadding(portrait ? dp(32) : dp(24), portrait ? dp(20) : dp(22), portrait ? dp(32) : dp(24), 0);

    FrameLayout.LayoutParams bottomParams =
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            portrait ? Gravity.CENTER : Gravity.BOTTOM);
    bottomParams.setMargins(portrait ? dp(58) : dp(16), 0, portrait ? dp(58) : dp(16), portrait ? dp(115) : dp(112));
    bottomPanel.setLayoutParams(bottomParams);
    bottomPanel.setPadding(portrait ? dp(24) : dp(20), dp(18), portrait ? dp(24) : dp(20), portrait ? dp(18) : dp(22));

    FrameLayout.LayoutParams controlsParams =
        new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM);
    controlsParams.setMargins(portrait ? dp(58) : dp(16), 0, portrait ? dp(58) : dp(16), portrait ? dp(32) : dp(18));
    controlsPanel.setLayoutParams(controlsParams);
    controlsPanel.setPadding(0, portrait ? dp(6) : 0, 0, 0);

    titleText.setTextSize(portrait ? 30 : 32);
    sceneText.setTextSize(portrait ? 14 : 15);
    tipText.setTextSize(portrait ? 15 : 17);
    timerText.setTextSize(portrait ? 12 : 13);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // The layout is reapplied even after the overlay is hidden. The slide is redrawn only while
    // loading, so the image set for the new orientation replaces the old one and the animation
    // restarts.
    applyResponsiveLoadingLayout();
    if (loadingActive) {
      showSlide(currentSlideIndex);
    }
  }

  private int imageCount() {
    // Only the landscape array's length is used, although getActiveLoadingImages may return the
    // portrait array, which is indexed with the same values.
    return LOADING_IMAGES.length;
  }

  private int[] getActiveLoadingImages() {
    return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
        ? LOADING_IMAGES_PORTRAIT
        : LOADING_IMAGES;
  }

  private void enterFrontier() {
    // The guard makes repeated calls harmless, for example from both the enter button and back
    // press, and blocks entry after showLoadingError has cleared the flag.
    if (!loadingActive) {
      return;
    }
    loadingActive = false;
    loadingHandler.removeCallbacks(slideRunnable);
    loadingHandler.removeCallbacks(timerRunnable);
    stopIntroSound();
    // The WebView is made visible and raised above the overlay before the overlay is hidden. If
    // the WebView has not been created yet, only the black root remains.
    if (webView != null) {
      webView.setVisibility(View.VISIBLE);
      webView.bringToFront();
    }
    loadingOverlay.setVisibility(View.GONE);
  }

  private void showLoadingError(String message) {
    // Stops the loop the same way enterFrontier does but keeps the overlay on top with the
    // message. Because loadingActive is now false, enterFrontier and the loading branch of back
    // press no longer apply.
    loadingActive = false;
    loadingHandler.removeCallbacks(slideRunnable);
    loadingHandler.removeCallbacks(timerRunnable);
    stopIntroSound();
    titleText.setText("OUTLAW DESERT");
    sceneText.setText("CONNECTION TROUBLE");
    tipText.setText(message);
    timerText.setText("Check your connection and try again.");
    // Hiding the enter button and filling the bar leave the overlay showing the error as a final
    // state. Nothing here starts a reload.
    continueButton.setVisibility(View.GONE);
    loadingProgress.setProgress(100);
    loadingOverlay.setVisibility(View.VISIBLE);
    loadingOverlay.bringToFront();
  }

  private void startWebView(FrameLayout root) {
    webView = new WebView(this);
    webView.setBackgroundColor(Color.BLACK);
    // The WebView is invisible until enterFrontier and is inserted at index 0, so it loads beneath
    // the overlay. bringToFront keeps the overlay above it.
    webView.setVisibility(View.INVISIBLE);
    webView.setLayoutParams(
        new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
    root.addView(webView, 0);
    loadingOverlay.bringToFront();

    // Settings and cookie policy come first, then the saved cookies are restored, and only then
    // does the load start, so the first request already carries the restored cookies.
    configureWebView();
    restoreCookies();
    Log.i(TAG, "Loading " + START_URL);
    webView.loadUrl(START_URL);
  }

  private void configureWebView() {
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(true);
    settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setLoadWithOverviewMode(true);
    settings.setUseWideViewPort(true);
    // Text zoom is fixed at 100% and zoom is disabled, so the page layout does not change with the
    // system font scale or with pinch gestures.
    settings.setTextZoom(100);
    settings.setSupportZoom(false);
    settings.setBuiltInZoomControls(false);
    settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

    CookieManager cookieManager = CookieManager.getInstance();
    // Third-party cookies are accepted for this WebView, in addition to the global cookie
    // acceptance on the next line.
    cookieManager.setAcceptThirdPartyCookies(webView, true);
    cookieManager.setAcceptCookie(true);

    webView.setWebViewClient(
        new WebViewClient() {
          @Override
          public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.i(TAG, "Page started: " + url);
          }

          // Both this callback and onPageFinished mark the page ready, fill the bar and save
          // cookies. Whichever fires first unlocks entry, and later calls just rewrite the same
          // state.
          @Override
          public void onPageCommitVisible(WebView view, String url) {
            Log.i(TAG, "Page visible: " + url);
            pageReady = true;
            loadingProgress.setProgress(100);
            persistCookies();
          }

          @Override
          public void onPageFinished(WebView view, String url) {
            Log.i(TAG, "Page finished: " + url);
            pageReady = true;
            loadingProgress.setProgress(100);
            persistCookies();
          }

          @Override
          public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads route to handleUrl, so older and newer WebView versions apply the
            // same scheme rule.
            return handleUrl(request.getUrl());
          }

          @SuppressWarnings("deprecation")
          @Override
          public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(Uri.parse(url));
          }

          @Override
          public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only failures of the main document stop the intro with an error. Failed images,
            // scripts and iframes are ignored.
            if (request.isForMainFrame()) {
              String message = "WebView error: " + error.getDescription();
              Log.e(TAG, message);
              showLoadingError(message);
            }
          }

          @Override
          public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (request.isForMainFrame()) {
              String message = "HTTP error: " + errorResponse.getStatusCode();
              Log.e(TAG, message);
              showLoadingError(message);
            }
          }

          @Override
          public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.e(TAG, "SSL error: " + error);
            showLoadingError("SSL error while loading Outlaw Desert.");
            // cancel() aborts the request after the error is shown, so the page never loads over
            // that connection.
            handler.cancel();
          }
        });

    webView.setWebChromeClient(
        new WebChromeClient() {
          @Override
          public boolean onConsoleMessage(ConsoleMessage message) {
            Log.i(TAG, "Console: " + message.message() + " @" + message.sourceId() + ":" + message.lineNumber());
            // Returning true marks the message as handled after it has been logged.
            return true;
          }

          @Override
          public void onProgressChanged(WebView view, int progress) {
            // The bar advances with elapsed intro time as well as page progress, capped at 92 until the page is ready.
            int timedProgress = (int) Math.min(92, ((System.currentTimeMillis() - loadingStartedAt) * 92L) / MIN_LOADING_MS);
            // The bar shows whichever is larger: time-based progress or page progress, both capped
            // at 92. Example: after 12,500 ms the timed value is 12,500*92/25,000 = 46, so a page
            // progress of 70 shows 70. Only the page-ready callbacks set the bar to 100.
            loadingProgress.setProgress(Math.max(timedProgress, Math.min(progress, 92)));
            // Full page progress also counts as ready, even if the commit and finish callbacks
            // have not fired yet.
            if (progress >= 100) {
              pageReady = true;
            }
            Log.i(TAG, "Progress: " + progress);
          }

          @Override
          public void onPermissionRequest(PermissionRequest request) {
            // Every resource the page asks for (camera, microphone and so on) is granted only when
            // the requesting origin matches START_URL's scheme, host and port. Requests from any
            // other origin are denied.
            if (isStartOrigin(request.getOrigin())) {
              request.grant(request.getResources());
            } else {
              request.deny();
            }
          }

          @Override
          public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            boolean allowed = origin != null && isStartOrigin(Uri.parse(origin));
            // The last argument, false, means the decision is not kept, so each new geolocation
            // prompt is decided again.
            callback.invoke(origin, allowed, false);
          }
        });

    // Sticky immersive mode hides the status and navigation bars while the WebView is shown; bars
    // revealed by a swipe hide again automatically.
    webView.setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
  }

  private boolean isStartOrigin(Uri uri) {
    if (uri == null) {
      return false;
    }
    Uri start = Uri.parse(START_URL);
    // Scheme and host are compared case-insensitively, and ports must be equal. Uri.getPort
    // returns -1 when no port is written, so a URI with an explicit port never matches one that
    // omits it, even when it is the scheme's default port.
    return start.getScheme() != null
        && start.getScheme().equalsIgnoreCase(uri.getScheme())
        && start.getHost() != null
        && start.getHost().equalsIgnoreCase(uri.getHost())
        && start.getPort() == uri.getPort();
  }

  private boolean handleUrl(Uri uri) {
    String scheme = uri.getScheme();
    // Returning false lets the WebView load http, https and scheme-less URLs itself. Any other
    // scheme is handed to the system through ACTION_VIEW.
    if (scheme == null || scheme.equals("http") || scheme.equals("https")) {
      return false;
    }
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, uri));
      return true;
    } catch (ActivityNotFoundException e) {
      // true is returned even when no app can open the link, so the WebView never tries to load a
      // non-web scheme; the click is simply dropped.
      return true;
    }
  }

  private void restoreCookies() {
    String cookieString = preferences == null ? "" : preferences.getString(PREF_COOKIES, "");
    if (cookieString == null || cookieString.trim().isEmpty()) {
      return;
    }
    CookieManager cookieManager = CookieManager.getInstance();
    // The stored header is split on a semicolon plus any following whitespace, so "a=1; b=2"
    // becomes "a=1" and "b=2". Each pair is set for START_URL, and empty pieces are skipped.
    for (String cookie : cookieString.split(";\\s*")) {
      if (!cookie.trim().isEmpty()) {
        cookieManager.setCookie(START_URL, cookie.trim());
      }
    }
    // flush writes the restored cookies to persistent storage straight away.
    cookieManager.flush();
    Log.i(TAG, "Restored WebView cookies");
  }

  private void persistCookies() {
    CookieManager cookieManager = CookieManager.getInstance();
    String cookies = cookieManager.getCookie(START_URL);
    // The saved string is overwritten only when the jar is non-empty, so an empty cookie jar
    // leaves the last saved cookies in place for the next launch. flush runs either way.
    if (cookies != null && !cookies.trim().isEmpty() && preferences != null) {
      preferences.edit().putString(PREF_COOKIES, cookies).apply();
    }
    cookieManager.flush();
  }

  private int dp(int value) {
    float density = getResources().getDisplayMetrics().density;
    // Converts dp to pixels, rounding to nearest by adding 0.5 before truncating. At density
    // 2.625, 14 dp is 36.75 + 0.5 = 37.25, which becomes 37 px.
    return (int) (value * density + 0.5f);
  }

  private void startIntroSound() {
    if (introPlayer != null) {
      Log.i(TAG, "Intro music already initialized");
      return;
    }
    try {
      // The raw resource's descriptor is closed right after setDataSource has taken what it needs.
      // prepare() is synchronous and blocks until the track is ready.
      AssetFileDescriptor descriptor = getResources().openRawResourceFd(R.raw.west_dreaming_loop_ogg);
      introPlayer = new MediaPlayer();
      introPlayer.setAudioAttributes(
          new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_GAME)
              .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
              .build());
      introPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
      descriptor.close();
      introPlayer.setLooping(true);
      introPlayer.setVolume(1.0f, 1.0f);
      introPlayer.setOnErrorListener(
          (player, what, extra) -> {
            Log.e(TAG, "Intro music error what=" + what + " extra=" + extra);
            return false;
          });
      introPlayer.prepare();
      introPlayer.start();
      Log.i(TAG, "Intro music started: west_dreaming_loop_ogg durationMs=" + introPlayer.getDuration() + " looping=" + introPlayer.isLooping());
    } catch (Exception e) {
      // Any failure while loading or starting releases the partly built player through
      // stopIntroSound, so the null check at the top lets a later call try again.
      Log.e(TAG, "Intro music start failed", e);
      stopIntroSound();
    }
  }

  private void stopIntroSound() {
    if (introPlayer == null) {
      return;
    }
    // stop() is called only while playing, then the player is released and the field is cleared,
    // which lets startIntroSound build a fresh player.
    if (introPlayer.isPlaying()) {
      introPlayer.stop();
    }
    introPlayer.release();
    introPlayer = null;
    Log.i(TAG, "Intro music stopped");
  }

  @Override
  protected void onPause() {
    // Cookies are saved whenever the activity leaves the foreground. The music is only paused, not
    // released, so onResume can continue it.
    persistCookies();
    if (introPlayer != null && introPlayer.isPlaying()) {
      introPlayer.pause();
    }
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Music resumes only while the intro is still active. After enterFrontier or an error the
    // player has been released and the field is null.
    if (loadingActive && introPlayer != null && !introPlayer.isPlaying()) {
      introPlayer.start();
    }
  }

  @Override
  public void onBackPressed() {
    // During the intro, back press enters the page once the guide is unlocked and the page is
    // ready. Otherwise it goes back in the WebView history, and if there is none it falls through
    // to the default, which closes the activity, including during the intro before unlock.
    if (loadingActive && tipsUnlocked && pageReady) {
      enterFrontier();
      return;
    }
    if (webView != null && webView.canGoBack()) {
      webView.goBack();
      return;
    }
    super.onBackPressed();
  }

  @Override
  protected void onDestroy() {
    persistCookies();
    // Passing null removes every pending runnable and message on the loading handler, so neither
    // loop fires after destruction.
    loadingHandler.removeCallbacksAndMessages(null);
    stopIntroSound();
    if (webView != null) {
      webView.destroy();
      webView = null;
    }
    super.onDestroy();
  }
}
