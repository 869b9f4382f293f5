package ir.lanmero.app;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.getcapacitor.JSObject;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * Call audio routing while a call is active: picks the output (speaker, earpiece, Bluetooth or
 * wired headset), follows device changes, and holds a proximity wake lock for earpiece audio calls.
 *
 * <p>It is a process singleton so {@link CallActionReceiver} can toggle the speaker from the
 * notification while sharing the same call state.
 */
final class CallAudioRouter {

  private static final String TAG = "AtarCallAudio";

  interface Listener {
    /** Called whenever the route/state changes. */
    void onStateChanged(JSObject state);
  }

  private static CallAudioRouter instance;

  /**
   * Built from the application context so holding it for the process lifetime never keeps an
   * activity alive.
   */
  static synchronized CallAudioRouter get(Context ctx) {
    if (instance == null) instance = new CallAudioRouter(ctx.getApplicationContext());
    return instance;
  }

  private final Context ctx;
  private final AudioManager am;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private Listener listener;

  // ── session state ──────────────────────────────────────────────────────────
  private boolean active = false;
  private boolean speakerOn = false;       // what we want the speakerphone to be
  private boolean defaultSpeaker = false;  // start-in-speaker flag (no headset present)
  private boolean video = false;           // video call → prefer speaker
  private boolean userChoseSpeaker = false; // once the user toggles, stop auto-preferring headsets
  private boolean lastHeadset = false;     // headset presence at the last check
  private boolean scoStartedByUs = false;
  /**
   * -1 means no device pinned yet; the communication-device listener ignores changes until apply
   * sets it.
   */
  private int desiredType = -1;            // last communication device we pinned (API 31+ guard)
  private String route = "";               // observed output route: speaker|earpiece|bluetooth|wired
  private String lastNotified = "";        // dedupe listener emits

  // Re-apply guard against the platform moving the call stream to another device.
  private static final long GUARD_WINDOW_MS = 10_000;
  /**
   * At most 6 forced re-applies per 10 second window, so a platform that keeps moving the route
   * cannot cause an endless re-apply loop.
   */
  private static final int GUARD_MAX = 6;
  private long guardStart = 0;
  private int guardCount = 0;

  // Listeners
  private AudioDeviceCallback deviceCallback;
  private Object commDeviceListener; // AudioManager.OnCommunicationDeviceChangedListener (API 31+)
  private PowerManager.WakeLock proximityLock;

  private CallAudioRouter(Context ctx) {
    this.ctx = ctx;
    this.am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
  }

  void setListener(Listener l) {
    this.listener = l;
  }

  boolean isActive() {
    return active;
  }

  /**
   * Start managing routing for a live call. {@code defaultSpeaker} is the start-in-speaker flag
   * (applied only when no headset is connected); {@code videoCall} also prefers
   * the speaker. Safe to call again while active (acts like {@link #setVideo}).
   */
  void begin(boolean defaultSpeaker, boolean videoCall) {
    if (am == null) return;
    if (active) {
      setVideo(videoCall);
      return;
    }
    active = true;
    this.defaultSpeaker = defaultSpeaker;
    this.video = videoCall;
    userChoseSpeaker = false;
    scoStartedByUs = false;
    lastNotified = "";
    guardStart = 0;
    guardCount = 0;
    // Headset present → route there. No headset → only a video call / explicit
    // start-in-speaker pins the speaker; otherwise the earpiece is used.
    lastHeadset = hasHeadset();
    // Example: no headset, audio call, defaultSpeaker false → earpiece; same with a video call →
    // speaker; any headset → speaker off.
    speakerOn = !lastHeadset && (this.defaultSpeaker || this.video);
    try {
      am.setMode(AudioManager.MODE_IN_COMMUNICATION);
    } catch (Exception e) {
      Log.w(TAG, "setMode", e);
    }
    registerCallbacks();
    apply("begin");
    // Routing is applied again at 700 ms and 2 s because the platform can reset the route shortly
    // after the mode change.
    scheduleApply(700);
    scheduleApply(2000);
  }

  /** Stop managing routing and restore the platform default. Idempotent. */
  void end() {
    if (!active) return;
    active = false;
    // Cancels pending delayed applies first so none run after the route is handed back.
    handler.removeCallbacksAndMessages(null);
    unregisterCallbacks();
    releaseProximity();
    if (am != null) {
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          // API 31+ pinned a communication device instead of using SCO, so clearing it releases
          // that route.
          am.clearCommunicationDevice(); // hand the route back to the system entirely
        } else if (scoStartedByUs || am.isBluetoothScoOn()) {
          am.setBluetoothScoOn(false);
          am.stopBluetoothSco();
        }
        am.setSpeakerphoneOn(false);
      } catch (Exception e) {
        Log.w(TAG, "end route", e);
      }
      try {
        am.setMode(AudioManager.MODE_NORMAL);
      } catch (Exception e) {
        Log.w(TAG, "end mode", e);
      }
    }
    scoStartedByUs = false;
    route = "";
    desiredType = -1;
    // Forced so listeners always see the inactive state even if it matches the last emit.
    notifyState(true);
  }

  /** Explicit user speaker toggle (call-screen or notification). */
  void setSpeaker(boolean on) {
    if (!active) return;
    userChoseSpeaker = true; // the user is now in charge of the route
    speakerOn = on;
    // A user choice resets the guard so the platform-move re-apply budget starts fresh.
    guardCount = 0;
    apply("user");
    scheduleApply(600);
  }

  /** Video on/off mid-call: turning video on prefers the speaker unless a headset is in use. */
  void setVideo(boolean videoCall) {
    if (!active) return;
    if (video == videoCall) return;
    video = videoCall;
    // Without a user choice and with no headset, video off falls back to the start-in-speaker flag
    // rather than always the earpiece.
    if (!userChoseSpeaker && !hasHeadset()) speakerOn = videoCall || defaultSpeaker;
    apply("video");
  }

  /** A media permission changed. Re-evaluate the default route, preferring a connected headset
      over the speaker unless the user chose the speaker. */
  void onPermissionChanged() {
    if (!active) return;
    if (hasHeadset() && !userChoseSpeaker) speakerOn = false;
    lastHeadset = hasHeadset();
    apply("perm");
    scheduleApply(800);
  }

  /** Current route state as a JSObject (`speaker` = actual route; `speakerRequested`
      = what the automatic route wants). */
  JSObject state() {
    JSObject o = new JSObject();
    o.put("audio", true);
    o.put("active", active);
    o.put("route", route);
    o.put("speaker", active && "speaker".equals(route));
    o.put("speakerRequested", speakerOn);
    o.put("bluetooth", hasBluetooth());
    o.put("wired", hasWired());
    o.put("video", video);
    o.put("proximity", proximityLock != null);
    return o;
  }

  // ── routing core ───────────────────────────────────────────────────────────

  private void scheduleApply(long afterMs) {
    handler.postDelayed(() -> {
      if (active) apply("delayed");
    }, afterMs);
  }

  private void apply(String reason) {
    if (!active || am == null) return;
    try {
      if (am.getMode() != AudioManager.MODE_IN_COMMUNICATION) am.setMode(AudioManager.MODE_IN_COMMUNICATION);
    } catch (Exception ignored) {
    }
    // If routing throws, the previous route is kept as the reported one.
    String applied = route;
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) applied = applyPostS();
      else applied = applyPreS();
    } catch (Exception e) {
      Log.w(TAG, "apply " + reason, e);
    }
    route = applied == null ? "" : applied;
    Log.d(TAG, "apply(" + reason + ") speaker=" + speakerOn + " route=" + route);
    updateProximity();
    notifyState(false);
  }

  /** API 31+: pin the communication device. Returns the route name of the chosen device. */
  private String applyPostS() {
    List<AudioDeviceInfo> devices = am.getAvailableCommunicationDevices();
    AudioDeviceInfo target = null;
    // Priority order: requested speaker, Bluetooth, wired or USB headset, earpiece, then speaker
    // as a last resort.
    if (speakerOn) target = find(devices, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
    if (target == null) target = find(devices, AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
    if (target == null) target = find(devices, AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_USB_HEADSET);
    if (target == null) target = find(devices, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
    if (target == null) target = find(devices, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER); // audio-only default
    if (target == null) return route; // nothing available; keep last
    desiredType = target.getType();
    AudioDeviceInfo current = am.getCommunicationDevice();
    // Compared by device id so an already pinned device is not set again, which would fire the
    // change listener needlessly.
    if (current == null || current.getId() != target.getId()) {
      boolean ok = am.setCommunicationDevice(target);
      if (!ok) Log.w(TAG, "setCommunicationDevice failed for type " + target.getType());
    }
    return routeName(target.getType());
  }

  /** API &lt;31: drive the best-effort audio-level APIs. */
  private String applyPreS() {
    if (speakerOn) {
      // Speaker and SCO cannot both carry the call, so SCO is torn down before enabling the
      // speaker.
      if (scoStartedByUs || am.isBluetoothScoOn()) {
        am.setBluetoothScoOn(false);
        am.stopBluetoothSco();
        scoStartedByUs = false;
      }
      am.setSpeakerphoneOn(true);
      return "speaker";
    }
    am.setSpeakerphoneOn(false);
    if (hasBluetooth() && am.isBluetoothScoAvailableOffCall()) {
      if (!am.isBluetoothScoOn()) {
        am.startBluetoothSco();
        am.setBluetoothScoOn(true);
        scoStartedByUs = true;
      }
      return "bluetooth";
    }
    // SCO is stopped here only if this class started it, so a link opened by something else is
    // left alone.
    if (scoStartedByUs) {
      am.setBluetoothScoOn(false);
      am.stopBluetoothSco();
      scoStartedByUs = false;
    }
    if (hasWired()) return "wired";
    // Devices without an earpiece, detected by type or telephony feature, report the speaker
    // route.
    return hasEarpiece() ? "earpiece" : "speaker";
  }

  private static AudioDeviceInfo find(List<AudioDeviceInfo> list, int... types) {
    if (list == null) return null;
    for (int t : types) {
      for (AudioDeviceInfo d : list) {
        if (d != null && d.getType() == t) return d;
      }
    }
    return null;
  }

  private static String routeName(int type) {
    switch (type) {
      case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
        return "speaker";
      case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
        return "earpiece";
      case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
      case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
      case AudioDeviceInfo.TYPE_BLE_HEADSET:
      case AudioDeviceInfo.TYPE_BLE_SPEAKER:
        return "bluetooth";
      default:
        return "wired";
    }
  }

  // ── device presence helpers ────────────────────────────────────────────────

  private AudioDeviceInfo[] outputs() {
    try {
      return am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
    } catch (Exception e) {
      return new AudioDeviceInfo[0];
    }
  }

  private boolean hasType(int... types) {
    if (am == null) return false;
    // On API 31+ presence means available as a communication device, so an A2DP-only headset does
    // not count as Bluetooth.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      try {
        for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
          for (int t : types) if (d.getType() == t) return true;
        }
      } catch (Exception ignored) {
      }
      return false;
    }
    for (AudioDeviceInfo d : outputs()) {
      for (int t : types) if (d.getType() == t) return true;
    }
    return false;
  }

  boolean hasBluetooth() {
    return hasType(
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLE_HEADSET);
  }

  boolean hasWired() {
    return hasType(
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_USB_HEADSET);
  }

  private boolean hasEarpiece() {
    return hasType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
        || ctx.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY);
  }

  boolean hasHeadset() {
    return hasBluetooth() || hasWired();
  }

  // ── device / route listeners ───────────────────────────────────────────────

  private void onDevicesChanged() {
    if (!active) return;
    boolean nowHeadset = hasHeadset();
    // Headset PLUGGED IN: leave the speaker and clear the user's speaker choice so the call
    // moves to the headset. Headset UNPLUGGED: drop back to the earpiece unless the call
    // needs the speaker (explicit start-in-speaker or a video call) or the user chose it.
    if (nowHeadset && !lastHeadset) {
      speakerOn = false;
      userChoseSpeaker = false;
    } else if (!nowHeadset && lastHeadset) {
      // On unplug a user speaker choice survives; otherwise the start-in-speaker or video rule
      // decides again.
      speakerOn = !userChoseSpeaker ? (defaultSpeaker || video) : speakerOn;
    }
    lastHeadset = nowHeadset;
    guardCount = 0;
    apply("devices");
    scheduleApply(500);
    scheduleApply(1500);
  }

  private void registerCallbacks() {
    try {
      deviceCallback =
          new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] added) {
              onDevicesChanged();
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) {
              onDevicesChanged();
            }
          };
      am.registerAudioDeviceCallback(deviceCallback, handler);
    } catch (Exception e) {
      deviceCallback = null;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      try {
        // Listener callbacks run on the main handler, the same thread as every other state change
        // here.
        Executor executor = handler::post;
        AudioManager.OnCommunicationDeviceChangedListener l =
            (device) -> {
              if (!active || desiredType < 0) return;
              // Re-apply ONLY when the platform moved the call stream off the device we want.
              if (device != null && device.getType() == desiredType) return;
              long now = System.currentTimeMillis();
              // Example: changes at 0 s, 3 s and 11 s; the third starts a new window and resets
              // the count to 0.
              if (now - guardStart > GUARD_WINDOW_MS) {
                guardStart = now;
                guardCount = 0;
              }
              if (guardCount++ < GUARD_MAX) {
                scheduleApply(250);
              }
            };
        am.addOnCommunicationDeviceChangedListener(executor, l);
        commDeviceListener = l;
      } catch (Exception e) {
        commDeviceListener = null;
      }
    }
  }

  private void unregisterCallbacks() {
    if (deviceCallback != null) {
      try {
        am.unregisterAudioDeviceCallback(deviceCallback);
      } catch (Exception ignored) {
      }
      deviceCallback = null;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && commDeviceListener != null) {
      try {
        am.removeOnCommunicationDeviceChangedListener(
            (AudioManager.OnCommunicationDeviceChangedListener) commDeviceListener);
      } catch (Exception ignored) {
      }
      commDeviceListener = null;
    }
  }

  // ── proximity (earpiece audio calls only) ──────────────────────────────────

  private void updateProximity() {
    // The screen-off lock is held only for earpiece audio calls, where the phone is at the ear;
    // speaker, headset or video releases it.
    boolean wantLock = active && !video && "earpiece".equals(route);
    if (wantLock) {
      if (proximityLock == null) {
        try {
          PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
          if (pm != null && pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            proximityLock =
                pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "lanmero:call-proximity");
            proximityLock.setReferenceCounted(false);
            // The four-hour timeout caps how long the lock is held if end is never reached.
            proximityLock.acquire(4 * 60 * 60 * 1000L);
          }
        } catch (Exception e) {
          proximityLock = null;
        }
      }
    } else {
      releaseProximity();
    }
  }

  private void releaseProximity() {
    if (proximityLock != null) {
      try {
        // The release waits until the proximity sensor clears so the screen does not turn on
        // against the user's face.
        if (proximityLock.isHeld()) proximityLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
      } catch (Exception ignored) {
      }
      proximityLock = null;
    }
  }

  private void notifyState(boolean force) {
    JSObject s = state();
    String key = s.toString();
    // State is compared by its JSON text, so repeated applies with no visible change emit nothing.
    if (!force && key.equals(lastNotified)) return;
    lastNotified = key;
    Listener l = listener;
    if (l != null) {
      try {
        l.onStateChanged(s);
      } catch (Exception ignored) {
      }
    }
  }
}
