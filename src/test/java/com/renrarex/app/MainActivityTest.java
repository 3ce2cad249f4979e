/*
 * Robolectric tests that launch MainActivity and check its intro overlay, its looping music, the
 * WebView loading behind the overlay, and how the overlay gives way to the site. A paused
 * choreographer plus `advance` moves the main looper clock in 100 ms steps. The WebView's client
 * and chrome callbacks are called directly, as if an engine had loaded the page. The view-tree
 * helpers all read `activity`, so each test calls `launch` before using them. `setUp` runs before
 * each test: it pauses frames, gives every media source a 2 s clip and captures the player the
 * activity creates.
 */
package com.renrarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renrarex.mobile.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSslErrorHandler;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The URL the activity is expected to load first; page callbacks pass it, and its origin is the
   * only one granted web permissions.
   */
  private static final String START = "https://frontier.example/";
  /**
   * Scene titles indexed by slide number; `slide` checks the scene text against this, so its 20
   * entries fix the wrap-around modulo 20 used throughout.
   */
  private static final String[] TITLES = {
    "GUNSMITH", "TRADING POST", "TOWN MARKET", "SUPPLY BAZAAR", "BANK",
    "VAULT", "FERRY LANDING", "RAIL DEPOT", "SHOOTING RANGE", "TRAINING YARD",
    "JOBS BOARD", "WANTED BOARD", "JAIL", "CRIMES", "RIVER CROSSING",
    "AUCTION BARN", "RACING", "CASINO", "MAIN STREET", "DOWNTOWN"
  };
  // The overlay's text views, buttons aside, in tree order.
  private static final int TITLE = 0;
  /**
   * Index 2 is skipped because these tests read no text at that place in the tree.
   */
  private static final int SCENE = 1;
  private static final int TIP = 3;
  private static final int TIMER = 4;

  /**
   * Replaced by each `launch`, so a test that launches twice works on the second activity
   * afterwards.
   */
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  /**
   * Set by the create listener, so it holds the most recently created MediaPlayer.
   */
  private MediaPlayer player;

  @Before
  public void setUp() {
    // With frames paused, a frame only comes when the looper clock is moved, which makes timing
    // exact to the millisecond.
    ShadowChoreographer.setPaused(true);
    // Every data source reports a 2000 ms duration with no preparation delay, so the music can
    // start at once.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2_000, 0));
    ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
  }

  @Test
  public void launcherStartsMainActivity() {
    // Resolving a MAIN/LAUNCHER intent limited to the app's own package checks the manifest entry
    // rather than the activity code.
    Context context = RuntimeEnvironment.getApplication();
    Intent launcher =
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
    ResolveInfo info = context.getPackageManager().resolveActivity(launcher, 0);
    assertEquals(MainActivity.class.getName(), info.activityInfo.name);
  }

  /**
   * The shadow is needed because the default WebView shadow would not record the debugging call.
   */
  @Test
  @Config(shadows = DebugSwitch.class)
  public void launchShowsTheIntroAndLoopsTheMusic() {
    launch();
    // FALSE rather than null shows the activity explicitly turned web contents debugging off; null
    // would mean it never called the switch.
    assertEquals(Boolean.FALSE, DebugSwitch.debugging);
    assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
    assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    assertEquals("OUTLAW DESERT", text(TITLE));
    // Comparing against the portrait base shows that launch uses the portrait image set; `slide`
    // has already checked the title against that image.
    assertEquals(R.drawable.loading_p_00 + slide(), imageId());
    assertFalse(text(TIP).isEmpty());
    assertEquals(View.VISIBLE, all(ProgressBar.class).get(0).getVisibility());
    assertEquals("Intro guide unlocking in 25s", text(TIMER));
    assertEquals(View.GONE, button("ENTER FRONTIER").getVisibility());
    assertTrue(player.isPlaying());
    assertTrue(player.isLooping());
  }

  /**
   * Slides step at exactly 4250 ms: nothing changes at 4249 ms, and one more millisecond advances
   * both image and tip. Four further periods add four more slides, so if the first slide is 18 the
   * result is (18 + 5) % 20 = 3.
   */
  @Test
  public void slidesAdvanceEvery4250Ms() {
    launch();
    int first = slide();
    String tip = text(TIP);
    advance(4_249);
    assertEquals(first, slide());
    advance(1);
    assertEquals((first + 1) % 20, slide());
    assertNotEquals(tip, text(TIP));
    advance(4 * 4_250);
    assertEquals((first + 5) % 20, slide());
  }

  /**
   * The countdown drops one second per 1000 ms, reaching 1s at 24,999 ms, and unlocks at 25,000
   * ms. After unlock the slide stops moving by itself, and a finished page changes the timer text
   * within 250 ms.
   */
  @Test
  public void countdownUnlocksTheGuideAt25s() {
    launch();
    advance(1_000);
    assertEquals("Intro guide unlocking in 24s", text(TIMER));
    advance(23_999);
    assertEquals("Intro guide unlocking in 1s", text(TIMER));
    assertEquals(View.GONE, button("NEXT").getVisibility());
    int shown = slide();
    advance(1);
    assertEquals(View.VISIBLE, button("PREV").getVisibility());
    assertEquals(View.VISIBLE, button("NEXT").getVisibility());
    assertEquals(View.VISIBLE, button("ENTER FRONTIER").getVisibility());
    assertEquals("Website is still buffering behind the guide.", text(TIMER));
    advance(10_000);
    assertEquals(shown, slide());
    client().onPageFinished(webView(), START);
    advance(250);
    assertEquals("Frontier ready. Browse the guide, then enter when you want.", text(TIMER));
  }

  @Test
  public void guideIsBrowsedByButtonsAndSwipesOnlyAfterUnlock() {
    launch();
    int first = slide();
    assertTrue(swipe(-dp(57)));
    assertEquals(first, slide());
    advance(25_000);
    int at = slide();
    button("NEXT").performClick();
    assertEquals((at + 1) % 20, slide());
    button("PREV").performClick();
    assertEquals(at, slide());
    swipe(-dp(57));
    assertEquals((at + 1) % 20, slide());
    swipe(dp(57));
    assertEquals(at, slide());
  }

  @Test
  public void browsingWrapsAtBothEndsAndShortSwipesMoveNothing() {
    launch();
    advance(25_000);
    // Ends within 20 clicks because NEXT wraps, so slide 0 is always reached.
    while (slide() != 0) {
      button("NEXT").performClick();
    }
    button("PREV").performClick();
    assertEquals(19, slide());
    button("NEXT").performClick();
    assertEquals(0, slide());
    // 56 dp is below the swipe threshold, while 57 dp in the previous test was enough; the swipe
    // is consumed either way.
    assertTrue(swipe(-dp(56)));
    assertEquals(0, slide());
    assertTrue(swipe(dp(56)));
    assertEquals(0, slide());
  }

  @Test
  public void websiteLoadsBehindTheIntroAndDrivesTheBar() {
    launch();
    advance(200);
    assertNull(webView());
    advance(800);
    WebView web = webView();
    assertEquals(START, shadowOf(web).getLastLoadedUrl());
    assertEquals(View.INVISIBLE, web.getVisibility());
    ViewGroup root = (ViewGroup) web.getParent();
    // The WebView is the first child and the overlay the last, so the overlay draws over the page
    // while the page stays invisible.
    assertEquals(0, root.indexOfChild(web));
    assertSame(overlay(), root.getChildAt(root.getChildCount() - 1));
    WebSettings settings = web.getSettings();
    assertTrue(settings.getJavaScriptEnabled());
    assertTrue(settings.getDomStorageEnabled());
    assertFalse(settings.getMediaPlaybackRequiresUserGesture());
    assertEquals(100, settings.getTextZoom());
    assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, settings.getMixedContentMode());

    ProgressBar bar = all(ProgressBar.class).get(0);
    chrome().onProgressChanged(web, 30);
    assertEquals(30, bar.getProgress());
    // After 11.5 s more, the same engine report of 30 shows as 46, so the displayed value also
    // rises with elapsed time. A finished page then jumps the bar to 100.
    advance(11_500);
    chrome().onProgressChanged(web, 30);
    assertEquals(46, bar.getProgress());
    client().onPageFinished(web, START);
    assertEquals(100, bar.getProgress());

    // Console messages are consumed and logged under the app's tag as "Console: message
    // @source:line".
    assertTrue(chrome().onConsoleMessage(new ConsoleMessage("howdy", "app.js", 3, ConsoleMessage.MessageLevel.LOG)));
    assertTrue(ShadowLog.getLogsForTag("RenraRexApp").stream().anyMatch(item -> item.msg.equals("Console: howdy @app.js:3")));
  }

  @Test
  public void enterFrontierShowsTheSiteAndStopsTheMusic() {
    launch();
    advance(1_000);
    client().onPageCommitVisible(webView(), START);
    advance(24_000);
    button("ENTER FRONTIER").performClick();
    assertEquals(View.GONE, overlay().getVisibility());
    assertEquals(View.VISIBLE, webView().getVisibility());
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
  }

  @Test
  public void enterWaitsForBothThePageAndTheTime() {
    launch();
    advance(25_000);
    button("ENTER FRONTIER").performClick();
    assertEquals("Still preparing the frontier...", text(TIMER));
    assertEquals(View.VISIBLE, overlay().getVisibility());
    controller.pause().stop().destroy();

    launch();
    advance(1_000);
    client().onPageFinished(webView(), START);
    advance(9_000);
    button("ENTER FRONTIER").performClick();
    assertEquals("Still preparing the frontier...", text(TIMER));
    activity.onBackPressed();
    assertEquals(View.VISIBLE, overlay().getVisibility());
    assertTrue(player.isPlaying());
  }

  @Test
  public void mainFrameLoadErrorShowsConnectionTrouble() {
    launch();
    advance(1_000);
    client().onReceivedError(webView(), request(START, true), error("net::ERR_NAME_NOT_RESOLVED"));
    assertEquals("CONNECTION TROUBLE", text(SCENE));
    assertEquals("WebView error: net::ERR_NAME_NOT_RESOLVED", text(TIP));
    assertEquals(View.VISIBLE, overlay().getVisibility());
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    advance(30_000);
    assertEquals("Check your connection and try again.", text(TIMER));
    assertEquals(View.GONE, button("ENTER FRONTIER").getVisibility());
  }

  @Test
  public void onlyMainFrameHttpAndSslErrorsReplaceTheIntro() {
    launch();
    advance(1_000);
    WebResourceResponse unavailable =
        new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", Collections.emptyMap(), null);
    client().onReceivedError(webView(), request(START + "art.png", false), error("net::ERR_FAILED"));
    client().onReceivedHttpError(webView(), request(START + "art.png", false), unavailable);
    slide();
    assertTrue(player.isPlaying());

    client().onReceivedHttpError(webView(), request(START, true), unavailable);
    assertEquals("CONNECTION TROUBLE", text(SCENE));
    assertEquals("HTTP error: 503", text(TIP));

    SslErrorHandler handler = new SslErrorHandler();
    client().onReceivedSslError(webView(), handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, START));
    assertEquals("SSL error while loading Outlaw Desert.", text(TIP));
    assertTrue(((ShadowSslErrorHandler) Shadow.extract(handler)).wasCancelCalled());
  }

  @Test
  public void barStaysAt92UntilAPageCallback() {
    launch();
    advance(1_000);
    ProgressBar bar = all(ProgressBar.class).get(0);
    chrome().onProgressChanged(webView(), 100);
    assertEquals(92, bar.getProgress());
    advance(29_000);
    chrome().onProgressChanged(webView(), 50);
    assertEquals(92, bar.getProgress());
    assertEquals("Frontier ready. Browse the guide, then enter when you want.", text(TIMER));
    client().onPageCommitVisible(webView(), START);
    assertEquals(100, bar.getProgress());
  }

  @SuppressWarnings("deprecation")
  @Test
  public void webLinksStayAndOtherSchemesGoToTheSystem() {
    launch();
    advance(1_000);
    WebView web = webView();
    assertFalse(client().shouldOverrideUrlLoading(web, request(START + "town", true)));
    assertFalse(client().shouldOverrideUrlLoading(web, "http://frontier.example/"));
    assertFalse(client().shouldOverrideUrlLoading(web, "saloon/menu"));
    assertTrue(client().shouldOverrideUrlLoading(web, "mailto:sheriff@frontier.example"));
    Intent sent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, sent.getAction());
    assertEquals(Uri.parse("mailto:sheriff@frontier.example"), sent.getData());
  }

  @Test
  public void schemeThatNoAppTakesIsStillHandled() {
    launch();
    advance(1_000);
    // Makes startActivity fail when no activity resolves the intent; the tel link must still
    // return true without the activity finishing.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertTrue(client().shouldOverrideUrlLoading(webView(), request("tel:5550100", true)));
    assertFalse(activity.isFinishing());
  }

  @Test
  public void webPermissionsGoOnlyToTheStartOrigin() {
    launch();
    advance(1_000);
    assertTrue(permitted("https://frontier.example"));
    assertFalse(permitted("https://rustlers.example"));
    assertTrue(locationAllowed("https://frontier.example"));
    assertFalse(locationAllowed("https://rustlers.example"));
  }

  @Test
  public void startOriginMeansSchemeHostAndPortAsWritten() {
    launch();
    advance(1_000);
    assertFalse(permitted("https://frontier.example:443"));
    assertFalse(permitted("http://frontier.example"));
    assertFalse(locationAllowed(null));
  }

  @Test
  public void cookiesAreKeptForTheNextLaunch() {
    SharedPreferences preferences = preferences();
    preferences.edit().putString("cookies", "posse=7; badge=tin").commit();
    launch();
    advance(1_000);
    CookieManager cookies = CookieManager.getInstance();
    assertTrue(cookies.getCookie(START).contains("posse=7"));
    assertTrue(cookies.getCookie(START).contains("badge=tin"));
    cookies.setCookie(START, "horse=pinto");
    client().onPageFinished(webView(), START);
    assertTrue(preferences.getString("cookies", "").contains("horse=pinto"));
    cookies.setCookie(START, "vault=full");
    controller.pause();
    assertTrue(preferences.getString("cookies", "").contains("vault=full"));
  }

  @Test
  public void emptyCookieStringNeverOverwritesTheSavedOne() {
    SharedPreferences preferences = preferences();
    preferences.edit().putString("cookies", "posse=7").commit();
    launch();
    advance(1_000);
    CookieManager.getInstance().removeAllCookies(null);
    CookieManager.getInstance().setCookie(START, "");
    client().onPageFinished(webView(), START);
    controller.pause().stop().destroy();
    assertEquals("posse=7", preferences.getString("cookies", ""));
  }

  @Test
  public void rotationRedrawsTheSlideFromTheOtherSet() {
    launch();
    int at = slide();
    String tip = text(TIP);
    TextView title = texts().get(TITLE);
    float portraitSize = title.getTextSize();
    View tipPanel = (View) texts().get(TIP).getParent();
    assertEquals(dp(58), ((ViewGroup.MarginLayoutParams) tipPanel.getLayoutParams()).leftMargin);

    RuntimeEnvironment.setQualifiers("+land");
    controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
    assertSame(activity, controller.get());
    assertEquals(R.drawable.loading_00 + at, imageId());
    assertEquals(at, slide());
    assertEquals(tip, text(TIP));
    assertTrue(title.getTextSize() > portraitSize);
    assertEquals(dp(16), ((ViewGroup.MarginLayoutParams) tipPanel.getLayoutParams()).leftMargin);
  }

  @Test
  public void backGoesBackInTheSiteElseCloses() {
    launch();
    advance(1_000);
    client().onPageFinished(webView(), START);
    advance(24_000);
    activity.onBackPressed();
    assertEquals(View.GONE, overlay().getVisibility());
    shadowOf(webView()).setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, shadowOf(webView()).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    shadowOf(webView()).setCanGoBack(false);
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void pauseAndResumeTheMusicAndDestroyDropsEverything() {
    launch();
    controller.pause();
    assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
    controller.resume();
    assertTrue(player.isPlaying());
    advance(1_000);
    WebView web = webView();
    TextView scene = texts().get(SCENE);
    String shown = scene.getText().toString();
    controller.pause().stop().destroy();
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    assertTrue(shadowOf(web).wasDestroyCalled());
    advance(10_000);
    assertEquals(shown, scene.getText().toString());
  }

  private void launch() {
    // setup() drives create, start, resume and makes the window visible, so the intro timers start
    // here.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  /** Moves the clock a tenth of a second at a time, so that each frame the intro waits for comes. */
  private void advance(long ms) {
    // The last step takes only the remainder: advance(250) idles 100, 100 and 50 ms, and
    // advance(1) idles a single millisecond.
    for (long done = 0; done < ms; done += 100) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, ms - done)));
    }
  }

  /**
   * Searches from the content view, so window decor is not included.
   */
  private <T extends View> List<T> all(Class<T> type) {
    List<T> found = new ArrayList<>();
    collect(activity.findViewById(android.R.id.content), type, found);
    return found;
  }

  /**
   * Visits a parent before its children, in child order; this pre-order is the "tree order" that
   * TITLE, SCENE, TIP and TIMER index into.
   */
  private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
    if (type.isInstance(view)) {
      found.add(type.cast(view));
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collect(((ViewGroup) view).getChildAt(i), type, found);
      }
    }
  }

  private List<TextView> texts() {
    List<TextView> texts = all(TextView.class);
    // Button extends TextView, so buttons are removed to keep the indexes counting only plain text
    // views.
    texts.removeIf(view -> view instanceof Button);
    return texts;
  }

  private String text(int index) {
    return texts().get(index).getText().toString();
  }

  private Button button(String label) {
    // Hidden buttons are found too, since `all` ignores visibility; get() throws when no button
    // has the label.
    return all(Button.class).stream().filter(b -> b.getText().toString().equals(label)).findFirst().get();
  }

  private View overlay() {
    // The overlay is taken to be the parent of the first image view, the slide image.
    return (View) all(ImageView.class).get(0).getParent();
  }

  private int imageId() {
    // The resource id the shown drawable was built from, which encodes the slide within its set.
    return shadowOf(all(ImageView.class).get(0).getDrawable()).getCreatedFromResId();
  }

  /** The slide shown: its image's place in the set of the orientation, checked against the title. */
  private int slide() {
    // For example, a portrait image id of loading_p_00 + 7 gives index 7, and the scene text must
    // then read "RAIL DEPOT".
    boolean portrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    int index = imageId() - (portrait ? R.drawable.loading_p_00 : R.drawable.loading_00);
    assertEquals(TITLES[index], text(SCENE));
    return index;
  }

  private boolean swipe(int delta) {
    View overlay = overlay();
    // A horizontal gesture: down at x 160, up 10 ms later at 160 + delta on the same row. It
    // returns true only if the overlay consumed both events.
    boolean down = overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, 5, 0));
    boolean up = overlay.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 160 + delta, 5, 0));
    return down && up;
  }

  private int dp(int value) {
    // Rounds to the nearest pixel; at density 1.5, 57 dp gives 86 px and 56 dp gives 84 px.
    return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
  }

  private WebView webView() {
    List<WebView> views = all(WebView.class);
    // Null until the activity has added its WebView, about a second after launch.
    return views.isEmpty() ? null : views.get(0);
  }

  private WebViewClient client() {
    // Callers must advance far enough for the WebView to exist, because the shadow lookup needs a
    // non-null view.
    return shadowOf(webView()).getWebViewClient();
  }

  private WebChromeClient chrome() {
    return shadowOf(webView()).getWebChromeClient();
  }

  private SharedPreferences preferences() {
    // The preferences file the activity keeps its cookie string in.
    return RuntimeEnvironment.getApplication().getSharedPreferences("outlaw_desert_webview", Context.MODE_PRIVATE);
  }

  /** Asks for the camera and microphone from a page of the origin: true when both are granted. */
  private boolean permitted(String origin) {
    Permission request = new Permission(origin);
    chrome().onPermissionRequest(request);
    // Exactly one of grant or deny must be called: denied must differ from whether anything was
    // granted.
    assertTrue(request.denied != (request.granted != null));
    // Granted means receiving the requested resources, in the same order.
    return Arrays.equals(request.getResources(), request.granted);
  }

  private boolean locationAllowed(String origin) {
    boolean[] allowed = new boolean[1];
    // The callback records the allow flag; if it is never invoked the result stays false.
    chrome().onGeolocationPermissionsShowPrompt(origin, (asked, allow, retain) -> allowed[0] = allow);
    return allowed[0];
  }

  private static WebResourceRequest request(String url, boolean mainFrame) {
    // A bare GET request with no headers, no redirect and no user gesture, so only the URL and
    // frame flag vary between tests.
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  private static WebResourceError error(String description) {
    return new WebResourceError() {
      // The code is always host lookup; tests vary only the description that the tip shows.
      @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
      @Override public CharSequence getDescription() { return description; }
    };
  }

  // Keeps what the app asks of web contents debugging, which Robolectric's WebView drops.
  @Implements(WebView.class)
  public static class DebugSwitch extends ShadowWebView {
    /**
     * Stays null until the activity calls the static switch.
     */
    static Boolean debugging;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
      debugging = enabled;
    }
  }

  /** A camera and microphone request, as the engine makes one. */
  private static class Permission extends PermissionRequest {
    private final Uri origin;
    /**
     * Null until grant is called; then it holds the array passed to grant.
     */
    String[] granted;
    boolean denied;

    Permission(String origin) {
      this.origin = Uri.parse(origin);
    }

    @Override public Uri getOrigin() { return origin; }
    @Override public String[] getResources() {
      return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE};
    }
    @Override public void grant(String[] resources) { granted = resources; }
    @Override public void deny() { denied = true; }
  }
}
