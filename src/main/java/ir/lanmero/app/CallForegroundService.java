/*
 * Runs a foreground service that keeps an ongoing call alive: it holds a partial CPU wake lock and
 * a high-performance Wi-Fi lock, and shows one ongoing call notification under a fixed ID. Other
 * code writes display fields into static state through setInfo, guarded by LOCK, then calls
 * refresh, which rebuilds the notification on the main thread from a snapshot of that state. Every
 * post tries the CallStyle layout first and falls back to a plain layout with an explicit hang-up
 * action if that throws. The caller's avatar is fetched on a background thread, cropped to a 192px
 * circle, stored under LOCK, and triggers another refresh. onDestroy clears all of the static
 * state.
 */
package ir.lanmero.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.content.ContextCompat;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * سرویس پیش‌زمینهٔ تماس (صوتی/تصویری/گروهی).
 *
 * در طول تماس WakeLock/WifiLock نگه می‌دارد و یک اعلان ثابت (نام تماس + نوع تماس +
 * دکمهٔ قطع) نشان می‌دهد. اطلاعات نمایشی با setInfo تنظیم می‌شوند؛ آواتار در پس‌زمینه
 * بارگیری می‌شود و پس از آن اعلان تازه می‌شود.
 */
public class CallForegroundService extends Service {
  static final String CHANNEL_ID = "call_ongoing";
  /** کانال قدیمی اعلان تماس گروهی؛ فقط برای پاکسازی. */
  private static final String OLD_CHANNEL_ID = "group_call";
  /**
   * Used as the startForeground ID, the notify and cancel ID, and the request code of the content
   * PendingIntent, so every post replaces the same notification.
   */
  static final int NOTIF_ID = 7301;
  /** اکسترای اینتنتی که از اعلان، مکالمهٔ در جریان را باز می‌کند. */
  static final String EXTRA_OPEN_CALL = "atar_call_open";

  /**
   * Becomes true only after startForeground succeeds; refresh checks it so nothing is posted for a
   * service that has stopped or failed to start.
   */
  static volatile boolean running = false;

  private static CallForegroundService instance = null;
  /** شمارندهٔ نشست؛ با هر شروعِ تازهٔ سرویس یکی زیاد می‌شود. */
  static volatile int session = 0;

  /* اطلاعاتِ نمایشِ فعلیِ تماس و avatarBitmap — فقط زیر LOCK خوانده/نوشته می‌شوند. */
  private static final Object LOCK = new Object();
  /**
   * refresh posts onto this main-looper handler, so notification rebuilds and the running/instance
   * check happen on the main thread.
   */
  private static final android.os.Handler MAIN =
      new android.os.Handler(android.os.Looper.getMainLooper());
  private static String infoName = "";
  private static String infoTitle = "";
  private static String infoText = "";
  private static String infoAvatarUrl = "";
  private static String infoLetter = ""; // حرف نمایشی — اولویت بر اسم
  private static String infoKind = "direct"; // direct | room | group
  private static boolean infoCallVideo = false;
  private static boolean infoConnected = false;
  private static long infoConnectedAt = 0; // ms epoch (برای کرنومتر)
  private static boolean infoMuted = false; // وضعیت بی‌صدا (برای نوشتن روی اعلان)
  private static Bitmap avatarBitmap = null;
  /**
   * avatarLoading holds the URL currently being fetched and avatarLoadedFor the URL whose fetch
   * has finished, whether it succeeded or not; together they prevent duplicate fetches of the same
   * URL.
   */
  private static String avatarLoading = "";
  private static String avatarLoadedFor = "";

  /** داده‌های تماس را به‌روزرسانی می‌کند؛ مقدار null یعنی دست نزن. همگام LOCK. */
  static void setInfo(String name, String title, String text, String avatarUrl, String letter,
      String kind, Boolean callVideo, String callState, Long connectedAt, Boolean mute) {
    // Each non-null string is trimmed before it is stored, so padded input never reaches the
    // notification text.
    synchronized (LOCK) {
      if (name != null) infoName = name.trim();
      if (title != null) infoTitle = title.trim();
      if (text != null) infoText = text.trim();
      if (avatarUrl != null) infoAvatarUrl = avatarUrl.trim();
      if (letter != null) infoLetter = letter.trim();
      if (kind != null) infoKind = kind;
      if (callVideo != null) infoCallVideo = callVideo;
      // Any callState other than "connected" marks the call as not connected but leaves
      // infoConnectedAt alone, so after a reconnect the chronometer keeps the earlier start time.
      if (callState != null) infoConnected = "connected".equals(callState);
      // Only a positive connectedAt is accepted. If the call is connected and no time is known,
      // the current time is stamped. For example, passing callState "connected" with connectedAt
      // null on fresh state sets the current time, and a later call with connectedAt 0 keeps that
      // time.
      if (connectedAt != null && connectedAt > 0) infoConnectedAt = connectedAt;
      if (infoConnected && infoConnectedAt <= 0) infoConnectedAt = System.currentTimeMillis();
      if (mute != null) infoMuted = mute;
    }
  }

  /** ریست اطلاعات تماس (وقتی تماس تمام شد). همگام LOCK. */
  static void resetInfo() {
    // Also drops the bitmap and both load markers. A fetch that finishes after this point no
    // longer matches infoAvatarUrl, so its result is discarded.
    synchronized (LOCK) {
      infoName = "";
      infoTitle = "";
      infoText = "";
      infoAvatarUrl = "";
      infoLetter = "";
      infoKind = "direct";
      infoCallVideo = false;
      infoConnected = false;
      infoConnectedAt = 0;
      infoMuted = false;
      avatarBitmap = null;
      avatarLoading = "";
      avatarLoadedFor = "";
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The session counter grows only when the service was not already running, so repeated start
    // commands during one call keep the same session value.
    if (!running) session++;
    instance = this;
    // Only title and text are read from the start intent; every other field keeps what setInfo
    // stored earlier.
    if (intent != null) {
      setInfo(null, intent.getStringExtra("title"), intent.getStringExtra("text"),
          null, null, null, null, null, null, null);
    }
    ensureChannel(this);
    boolean startedAsVideo = false;
    int fgType = 0;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // The camera foreground type is requested only when the "video" extra is set and the CAMERA
      // permission is granted. The platform rejects a camera type when that permission is missing.
      startedAsVideo = (intent != null && intent.getBooleanExtra("video", false))
          && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
          == PackageManager.PERMISSION_GRANTED;
      fgType = startedAsVideo ? (android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
          | android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA)
          : android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
    }
    try {
      // The first attempt uses the CallStyle layout. If building or starting with it throws, the
      // plain layout is tried once before the service gives up.
      startFg(build(this, true), fgType);
    } catch (Exception e) {
      try {
        // اگر ساخت با CallStyle شکست خورد، اعلان بدون آن و با دکمهٔ قطع ساخته می‌شود.
        startFg(build(this, false), fgType);
      } catch (Exception e2) {
        // When both attempts fail, the service stops without taking locks or loading an avatar,
        // and running stays false.
        running = false;
        stopSelf();
        return START_NOT_STICKY;
      }
    }
    // running فقط پس از شروع موفق پیش‌زمینه؛ در مسیر خطا state کهنه نمی‌ماند.
    running = true;
    // Locks are taken only after the foreground start succeeded, so a failed start leaves nothing
    // held.
    acquireLocks();
    loadAvatarIfNeeded(getApplicationContext());
    return START_NOT_STICKY;
  }

  /**
   * The three-argument startForeground overload with a service type exists only from Q onward, so
   * older releases use the two-argument form.
   */
  private void startFg(Notification n, int fgType) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIF_ID, n, fgType);
    } else {
      startForeground(NOTIF_ID, n);
    }
  }

  /** کانال را (ایدمپوتنت) می‌سازد و کانال قدیمی را پاک می‌کند. */
  static void ensureChannel(Context ctx) {
    // Notification channels exist only from O onward; earlier releases need no setup.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    try {
      // The old group channel is removed on each call. A failure here is ignored so it cannot
      // block creation of the current channel.
      if (nm.getNotificationChannel(OLD_CHANNEL_ID) != null) {
        nm.deleteNotificationChannel(OLD_CHANNEL_ID);
      }
    } catch (Exception ignored) {}
    // An existing channel is left as it is, so the settings below apply only when the channel is
    // first created.
    if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
    NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
        "تماس در جریان", NotificationManager.IMPORTANCE_HIGH);
    ch.setDescription("اعلان ثابت هنگام تماس صوتی، تصویری و گروهی آتاروان");
    ch.setShowBadge(false);
    // With no sound, no vibration and no lights, the high-importance channel shows the call
    // without alerting.
    ch.setSound(null, null);
    ch.enableVibration(false);
    ch.enableLights(false);
    ch.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    nm.createNotificationChannel(ch);
  }

  /** اعلان را از اطلاعات فعلی از نو می‌سازد و روی همان ID پست می‌کند. */
  static void refresh(Context ctx) {
    MAIN.post(() -> {
      // This check runs when the posted task executes, not when refresh is called, so a refresh
      // queued before onDestroy is dropped.
      if (!running || instance == null) return;
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm == null) return;
      try {
        nm.notify(NOTIF_ID, build(ctx, true));
      } catch (Exception e) {
        try {
          nm.notify(NOTIF_ID, build(ctx, false));
        } catch (Exception ignored) {}
      }
      // Called after every repost, so a new avatar URL set through setInfo starts its fetch here.
      loadAvatarIfNeeded(ctx);
    });
  }

  /**
   * Each action uses its own request code (7311, 7312, 7313). These intents differ only in extras,
   * and PendingIntent matching ignores extras, so shared codes would let one action overwrite
   * another.
   */
  private static PendingIntent actionIntent(Context ctx, String action, int requestCode) {
    Intent i = new Intent(ctx, CallActionReceiver.class);
    i.setAction(CallActionReceiver.ACTION);
    i.putExtra(CallActionReceiver.EXTRA_ACTION, action);
    return PendingIntent.getBroadcast(
        ctx, requestCode, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /** اعلان تماس: با callStyle از CallStyle استفاده می‌کند، وگرنه آیکن بزرگ و دکمهٔ قطع. */
  static Notification build(Context ctx, boolean callStyle) {
    String name;
    String title;
    String kind;
    String letter;
    boolean callVideo;
    boolean connected;
    long connectedAt;
    boolean muted;
    Bitmap avatar;
    // All fields are copied in one locked block, so the notification never mixes values from two
    // different setInfo calls.
    synchronized (LOCK) {
      name = infoName;
      title = infoTitle;
      kind = infoKind;
      letter = infoLetter;
      callVideo = infoCallVideo;
      connected = infoConnected;
      connectedAt = infoConnectedAt;
      muted = infoMuted;
      avatar = avatarBitmap;
    }
    // The display name falls back to the title, and then to a label chosen by kind: one label for
    // "direct" and another for every other kind.
    if (name == null || name.isEmpty()) {
      name = (title != null && !title.isEmpty()) ? title
          : ("direct".equals(kind) ? "تماس آتاروان" : "تماس گروهی");
    }
    String text;
    if ("group".equals(kind)) {
      text = "تماس گروهی آتاروان";
    } else if ("room".equals(kind)) {
      text = "اتاق تماس آتاروان";
    } else {
      text = callVideo ? "تماس تصویری آتاروان" : "تماس صوتی آتاروان";
    }
    // While the call is not connected, the connecting text replaces the kind label. The muted
    // suffix is still appended after it.
    if (!connected) text = "در حال برقراری تماس…";
    if (muted) text += " · میکروفون خاموش"; // فقط نشانهٔ بصری
    Intent open = new Intent(ctx, MainActivity.class);
    open.setAction("ir.lanmero.app.OPEN_CALL");
    open.putExtra(EXTRA_OPEN_CALL, true);
    open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // FLAG_UPDATE_CURRENT with a fixed request code means every rebuild reuses one PendingIntent
    // and refreshes its extras.
    PendingIntent contentIntent =
        PendingIntent.getActivity(ctx, NOTIF_ID, open,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    PendingIntent hangup = actionIntent(ctx, "hangup", 7311);

    // Without a downloaded avatar, the caller's icon is the generated letter avatar, so the Person
    // always has an icon.
    androidx.core.graphics.drawable.IconCompat personIcon =
        avatar != null ? androidx.core.graphics.drawable.IconCompat.createWithBitmap(avatar)
        : androidx.core.graphics.drawable.IconCompat.createWithBitmap(letterAvatar(letter, name));
    Person caller = new Person.Builder()
        .setName(name)
        .setIcon(personIcon)
        .setImportant(true)
        .build();
    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_stat_notify)
        .setColor(ctx.getResources().getColor(R.color.notification_accent))
        .setContentTitle(name)
        .setContentText(text)
        .setOngoing(true)
        .setAutoCancel(false)
        .setOnlyAlertOnce(true)
        .setSilent(true)
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setContentIntent(contentIntent)
        .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
        .addPerson(caller);
    // The chronometer counts up from connectedAt, so it shows the elapsed call time only once the
    // call is connected with a known start.
    if (connected && connectedAt > 0) {
      b.setWhen(connectedAt)
          .setShowWhen(true)
          .setUsesChronometer(true);
    } else {
      b.setShowWhen(false).setUsesChronometer(false);
    }
    // The mute action is added only when AtarCallServicePlugin reports an action listener. Its
    // icon and label follow the muted flag.
    boolean bridgeReady = AtarCallServicePlugin.hasActionListener();
    CallAudioRouter router = CallAudioRouter.get(ctx);
    // The speaker action appears only while the audio router is active. Its label reads the
    // router's "speaker" state, and a missing value counts as off.
    boolean routeSession = router.isActive();
    boolean speakerOn = routeSession
        && Boolean.TRUE.equals(router.state().getBool("speaker"));
    // CallStyle supplies its own hang-up button. The plain layout instead needs the large icon and
    // an explicit hang-up action.
    if (callStyle) {
      b.setStyle(NotificationCompat.CallStyle.forOngoingCall(caller, hangup)
          .setIsVideo(callVideo));
    } else {
      b.setLargeIcon(avatar != null ? avatar : letterAvatar(letter, name))
          .addAction(new NotificationCompat.Action.Builder(
              androidx.core.graphics.drawable.IconCompat.createWithResource(
              ctx, R.drawable.ic_call_end), "قطع تماس", hangup).build());
    }
    if (bridgeReady) {
      b.addAction(new NotificationCompat.Action.Builder(
          androidx.core.graphics.drawable.IconCompat.createWithResource(
          ctx, muted ? R.drawable.ic_call_mic_off : R.drawable.ic_call_mic),
          muted ? "باز کردن صدا" : "بی\u200cصدا", actionIntent(ctx, "mute", 7312)).build());
    }
    if (routeSession) {
      b.addAction(new NotificationCompat.Action.Builder(
          androidx.core.graphics.drawable.IconCompat.createWithResource(
          ctx, R.drawable.ic_call_speaker),
          speakerOn ? "خاموش کردن اسپیکر" : "اسپیکر", actionIntent(ctx, "speaker", 7313)).build());
    }
    Notification n = b.build();
    // These flags are added to the built notification so it cannot be swiped or cleared while the
    // call lasts.
    n.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
    return n;
  }

  /** آوَتار حرف‌دار: دایرهٔ رنگی با اولین کاراکتر unicode (کاراکتر چندبایتی هم درست). */
  static Bitmap letterAvatar(String letter, String name) {
    // The letter comes first from letter, then from name, then from a fixed fallback. Taking the
    // first code point keeps characters outside the BMP (surrogate pairs) whole.
    String l = (letter != null && !letter.isEmpty()) ? letter
        : (name != null && !name.isEmpty() ? name : "آ");
    int cp = l.codePointAt(0);
    String ch = new String(Character.toChars(cp));
    int[] palette = { 0xFF229ED9, 0xFF7C4DFF, 0xFF26A69A, 0xFFEF6C00,
        0xFFE53935, 0xFF43A047, 0xFF3949AB };
    // The remainder is taken before abs, so the index stays between 0 and 6 for any hash. For
    // example, a hash of -10 gives -10 % 7 = -3, which becomes index 3.
    int color = palette[Math.abs((name == null ? ch : name).hashCode() % palette.length)];
    Bitmap bmp = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
    android.graphics.Canvas c = new android.graphics.Canvas(bmp);
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setColor(color);
    // A radius of 96 centred at (96, 96) fills the whole 192px bitmap.
    c.drawCircle(96, 96, 96, p);
    p.setColor(0xFFFFFFFF);
    p.setTextSize(96 * 0.92f);
    p.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
    p.setTextAlign(Paint.Align.CENTER);
    final android.graphics.Rect tb = new android.graphics.Rect();
    p.getTextBounds(ch, 0, ch.length(), tb);
    // The baseline is moved so the glyph's bounds are centred vertically. For example, with top
    // -70 and bottom 2, the height is 72 and the baseline is 96+36-2=130, so the glyph spans 60 to
    // 132, centred on 96.
    c.drawText(ch, 96, 96 + tb.height() / 2f - tb.bottom, p);
    return bmp;
  }

  /** بیت‌مپ را به دایرهٔ ۱۹۲px کوچک می‌کند (برای اعلان). */
  private static Bitmap circle(Bitmap src) {
    // Centre-crops to a square of the shorter side. For example, a 300x200 source gives s=200 and
    // a crop starting at x=50, y=0.
    int s = Math.min(src.getWidth(), src.getHeight());
    Bitmap sq = Bitmap.createBitmap(src,
        (src.getWidth() - s) / 2, (src.getHeight() - s) / 2, s, s);
    Bitmap scaled = Bitmap.createScaledBitmap(sq, 192, 192, true);
    Bitmap out = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
    android.graphics.Canvas c = new android.graphics.Canvas(out);
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    // CLAMP shaders paint the scaled square, and the circle draw masks it into a round avatar.
    p.setShader(new android.graphics.BitmapShader(scaled,
        android.graphics.Shader.TileMode.CLAMP, android.graphics.Shader.TileMode.CLAMP));
    c.drawCircle(96, 96, 96, p);
    return out;
  }

  /** فقط آدرس‌های HTTPS روی دامنهٔ برنامه مجازند (درخواست همراه کوکی فرستاده می‌شود). */
  private static boolean allowedAvatarUrl(String url) {
    // Allows only the https scheme on one of the two listed hosts, compared in lower case. A parse
    // failure or a missing host is rejected.
    try {
      android.net.Uri u = android.net.Uri.parse(url);
      String host = u.getHost() == null ? "" : u.getHost().toLowerCase();
      return "https".equals(u.getScheme())
          && ("app.example".equals(host) || "www.app.example".equals(host));
    } catch (Exception e) { return false; }
  }

  /** اگر لینک آواتار تازه‌ای دارد و هنوز بارگیری نشده، در پس‌زمینه می‌آورد و اعلان را تازه می‌کند. */
  static void loadAvatarIfNeeded(final Context ctx) {
    final String url;
    synchronized (LOCK) {
      url = infoAvatarUrl;
      // Returns early for an empty URL, a URL that already finished loading, or a URL whose fetch
      // is still in progress.
      if (url == null || url.isEmpty() || url.equals(avatarLoadedFor)
          || url.equals(avatarLoading)) return;
      // آدرسِ غیرمجاز بارگذاری‌شده علامت می‌خورد تا دوباره تلاش نشود.
      if (!allowedAvatarUrl(url)) {
        avatarLoadedFor = url;
        return;
      }
      // Marked as in flight under LOCK before the thread starts, so concurrent callers cannot
      // start a second fetch for it.
      avatarLoading = url;
    }
    // کوکی وب‌ویو برای همین آدرس همراه درخواست فرستاده می‌شود.
    String sessionCookie = null;
    try {
      // The WebView cookie is read on the calling thread before the worker starts. Any failure
      // leaves it null and no Cookie header is sent.
      sessionCookie = android.webkit.CookieManager.getInstance().getCookie(url);
    } catch (Exception ignored) {}
    final String cookie = sessionCookie;
    new Thread(() -> {
      Bitmap result = null;
      boolean updated = false;
      HttpURLConnection connection = null;
      try {
        // A 3 MiB cap is enforced twice: against the declared length and against the bytes
        // actually read.
        final int maxBytes = 3 * 1024 * 1024;
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        // Because redirects are not followed, a 3xx response is not HTTP_OK and produces no image.
        connection.setInstanceFollowRedirects(false); // redirect دنبال نمی‌شود
        connection.setRequestProperty("Accept", "image/webp,image/png,image/jpeg,image/*");
        if (cookie != null && !cookie.isEmpty()) {
          connection.setRequestProperty("Cookie", cookie);
        }
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
          // An unknown length is reported as -1 and passes this check, so the read loop below is
          // what enforces the cap.
          final int declared = connection.getContentLength();
          if (declared <= maxBytes) {
            java.io.InputStream in = connection.getInputStream();
            java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
            byte[] chunk = new byte[16 * 1024];
            int total = 0;
            int read;
            while ((read = in.read(chunk)) != -1) {
              total += read;
              // Going past the cap discards the buffer, and the decode below is skipped.
              if (total > maxBytes) { buffer = null; break; }
              buffer.write(chunk, 0, read);
            }
            in.close();
            if (buffer != null) {
              byte[] bytes = buffer.toByteArray();
              BitmapFactory.Options opt = new BitmapFactory.Options();
              // The first decode reads only the image dimensions. An unreadable image leaves them
              // at zero and is skipped.
              opt.inJustDecodeBounds = true;
              BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);
              if (opt.outWidth > 0 && opt.outHeight > 0) {
                int inSample = 1;
                int smaller = Math.min(opt.outWidth, opt.outHeight);
                while (smaller / (inSample * 2) >= 192) inSample *= 2;
                BitmapFactory.Options real = new BitmapFactory.Options();
                real.inSampleSize = inSample;
                Bitmap sampled = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, real);
                if (sampled != null) result = circle(sampled);
              }
            }
          }
        }
      } catch (Throwable ignored) {
      } finally {
        // Disconnects on every path, including a failed or oversized download.
        if (connection != null) connection.disconnect();
      }
      synchronized (LOCK) {
        // A result is stored only if its URL is still the current avatar URL, so a slow fetch for
        // an older URL cannot overwrite a newer avatar.
        if (url.equals(infoAvatarUrl)) {
          // چه موفق چه ناموفق، این آدرس بارگذاری‌شده حساب می‌شود.
          avatarLoadedFor = url;
          if (result != null) {
            avatarBitmap = result;
            updated = true;
          }
        }
        // The in-flight marker is cleared only if it still names this URL, so a newer fetch's
        // marker is left in place.
        if (url.equals(avatarLoading)) avatarLoading = "";
      }
      // Reposts only when a new bitmap was stored; a failed fetch leaves the notification
      // untouched.
      if (updated) refresh(ctx);
    }, "atar-call-avatar").start();
  }

  /** اگر آدرس آواتار با آدرسِ بارشده فرق کند، بیت‌مپ قبلی پاک می‌شود. */
  static void avatarUrlChanged(String newUrl) {
    synchronized (LOCK) {
      // Ignores null and the URL already loaded. It neither stores the new URL nor starts a fetch;
      // that happens through setInfo followed by refresh.
      if (newUrl == null || newUrl.equals(avatarLoadedFor)) return;
      avatarBitmap = null; // بعداً با بارگیری تازه پر می‌شود
    }
  }

  // ─── قفل‌هایی که تماس را زنده نگه می‌دارند ────────────────────────────
  private PowerManager.WakeLock cpuLock;
  private WifiManager.WifiLock wifiLock;

  /**
   * The null checks make repeated start commands reuse the existing locks. Both locks are
   * non-reference-counted, so a single release frees each one.
   */
  private void acquireLocks() {
    try {
      if (cpuLock == null) {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
          cpuLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lanmero:call");
          cpuLock.setReferenceCounted(false);
          // The timeout releases the CPU lock on its own after six hours even if releaseLocks is
          // never reached.
          cpuLock.acquire(6 * 60L * 60L * 1000L); // حداکثر 6 ساعت، تا بی‌پایان نگه داشته نشود
        }
      }
    } catch (Exception ignored) {}
    try {
      if (wifiLock == null) {
        WifiManager wm = (WifiManager) getApplicationContext()
            .getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
          wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "lanmero:call");
          wifiLock.setReferenceCounted(false);
          wifiLock.acquire();
        }
      }
    } catch (Exception ignored) {}
  }

  private void releaseLocks() {
    try { if (cpuLock != null && cpuLock.isHeld()) cpuLock.release(); } catch (Exception ignored) {}
    cpuLock = null;
    try { if (wifiLock != null && wifiLock.isHeld()) wifiLock.release(); } catch (Exception ignored) {}
    wifiLock = null;
  }

  @Override
  public void onDestroy() {
    // running is cleared first so any refresh still queued on MAIN finds it false and posts
    // nothing.
    running = false;
    if (instance == this) instance = null;
    releaseLocks();
    // Clearing the shared state means the next call starts from default labels and reloads its
    // avatar.
    resetInfo();
    try {
      NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm != null) nm.cancel(NOTIF_ID);
    } catch (Exception ignored) {}
    super.onDestroy();
  }

  /** با بسته‌شدن تسک، مسیریابی صدا پایان می‌یابد و سرویس متوقف می‌شود. */
  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // Ending the audio route is posted to the main thread. The service then drops its locks and
    // leaves the foreground before stopping.
    new android.os.Handler(android.os.Looper.getMainLooper()).post(() ->
        CallAudioRouter.get(getApplicationContext()).end());
    running = false;
    releaseLocks();
    stopForeground(true);
    stopSelf();
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Binding is not supported; the service is driven only through start commands and its static
    // methods.
    return null;
  }
}
