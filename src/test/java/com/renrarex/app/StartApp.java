package com.renrarex.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's start: Robolectric plays the phone. The launcher starts MainActivity, the intro runs
 * its 25 s, the WebView engine's part is to finish loading the page the app asked for, and what the
 * overlay then shows is printed. Run it with `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void start() {
    ShadowLog.stream = System.out;
    // Frames wait for the clock, so the looper moves it by what it is told and no further.
    ShadowChoreographer.setPaused(true);
    // The phone's media player knows the intro music: a 2 s clip, prepared at once.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2_000, 0));
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // A tenth of a second at a time, so that each frame the intro waits for comes in its turn.
    for (int step = 0; step < 260; step++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    WebView webView = find(activity.getWindow().getDecorView(), WebView.class);
    ShadowWebView engine = shadowOf(webView);
    String url = engine.getLastLoadedUrl();
    engine.getWebViewClient().onPageStarted(webView, url, null);
    engine.getWebChromeClient().onProgressChanged(webView, 100);
    engine.getWebViewClient().onPageCommitVisible(webView, url);
    engine.getWebViewClient().onPageFinished(webView, url);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

    System.out.println("Overlay shows:");
    print(activity.getWindow().getDecorView());
  }

  private static <T extends View> T find(View view, Class<T> type) {
    if (type.isInstance(view)) {
      return type.cast(view);
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        T found = find(((ViewGroup) view).getChildAt(i), type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  private static void print(View view) {
    if (!view.isShown()) {
      return;
    }
    if (view instanceof TextView) {
      System.out.println("  " + (view instanceof Button ? "[button] " : "") + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
