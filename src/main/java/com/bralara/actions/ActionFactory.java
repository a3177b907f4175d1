package com.bralara.actions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.bralara.actions.call.MakeCallAction;
import com.bralara.actions.camera.TakePictureAction;
import com.bralara.actions.ifttt.IftttAction;
import com.bralara.actions.music.ControlMusicAction;
import com.bralara.actions.noop.NoOpAction;
import com.bralara.actions.sms.SendTextAction;
import com.bralara.actions.sound.SoundAlarmAction;
import com.bralara.actions.url.UrlAction;
import com.bralara.common.bluetooth.PbBluetoothUtils;
import com.bralara.common.content.PbJsonUtils;
import com.bralara.common.logging.PbLog;
import com.bralara.common.os.PbPlatformManager;
import com.bralara.common.util.PbStringUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * the {@link ActionFactory} is a place to instantiate {@link Action} instances using the id used to identify them.
 * It also contains methods for loading and saving the configured actions in preferences.  Each device is tracked
 * using the device's MAC address key and a trigger type.  The selected action and the per action specific
 * configuration are persisted in shared preferences using a JSON hierarchy.
 */
public class ActionFactory {
  /**
   * Persisted layout per device key: {"TRIGGER_<type>": {"ACTION": selected id, "<actionId>":
   * {action configuration}}}, stored as a JSON string in the DEVICES preferences.
   */
  private static final String TAG = PbLog.TAG("ActionFactory");

  /**
   * constant for enabling verbose logging of device settings
   */
  private static final boolean VERBOSE_LOG_DEVICE_SETTINGS = false;

  /**
   * Key in the items in the actions preference for a device to indicate the enable state of an action.
   */
  static final String KEY_ENABLED = "ENABLED";
  /**
   * Key in the trigger type group of a device that holds the currently selected action id.
   */
  private static final String KEY_ACTION = "ACTION";

  /**
   * Prefix of the key used when saving the settings of a specific trigger type group.
   */
  private static final String KEY_TRIGGER_PREFIX = "TRIGGER_";

  /**
   * the preference name where the shared per device trigger type action and action configuration settings are persisted.
   */
  private static final String KEY_DEVICES = "DEVICES";

  /**
   * the platform manager
   */
  private final PbPlatformManager mPlatformManager;
  /**
   * the application context
   */
  private final Context mApplicationContext;
  /**
   * The action ids the factory builds actions for, in order.
   */
  private final List<String> mActionIds;
  /**
   * The default action id for each trigger type, used when no action is configured.
   */
  private final Map<Integer, String> mTriggerTypeToDefaultAction;
  /**
   * Cached action instances per device, trigger type and action id.
   */
  private final Map<Long, Map<Integer, Map<String, Action>>> mDeviceToTriggerToActionIdToAction;

  /**
   * Create an action factory to be able to create action instances using a pre-defined set of action ids.
   */
  public ActionFactory(@NonNull PbPlatformManager platformManager) {
    mPlatformManager = platformManager;
    mApplicationContext = mPlatformManager.getApplicationContext();
    mActionIds = new LinkedList<>();
    mTriggerTypeToDefaultAction = new HashMap<>();
    mDeviceToTriggerToActionIdToAction = new HashMap<>();
    // The order of these ids is the order getActions returns them in. NoOpAction is not listed, so
    // it is only created through a trigger type default.
    mActionIds.add("SoundAlarmAction");
    mActionIds.add("TakePictureAction");
    mActionIds.add("SendTextAction");
    mActionIds.add("MakeCallAction");
    mActionIds.add("ControlMusicAction");
    mActionIds.add("IftttAction");
    mActionIds.add("UrlAction");
    // Trigger types without an entry have no default, so getDeviceTriggerAction returns null for
    // them until an action is set.
    mTriggerTypeToDefaultAction.put(TriggerTypes.ShortClick, "SoundAlarmAction");
    mTriggerTypeToDefaultAction.put(TriggerTypes.LongClick, "SoundAlarmAction");
    mTriggerTypeToDefaultAction.put(TriggerTypes.DoubleClick, "SoundAlarmAction");
    mTriggerTypeToDefaultAction.put(TriggerTypes.LostDeviceFound, "NoOpAction");
    mTriggerTypeToDefaultAction.put(TriggerTypes.FindMyPhone, "SoundAlarmAction");
  }

  /**
   * Remove all device trigger actions from cache.
   */
  public void clearDeviceTriggerActions() {
    // Drops every cached action, so the next lookup builds fresh instances through newAction.
    // Removal goes through the iterators to avoid ConcurrentModificationException.
    final Collection<Map<Integer, Map<String, Action>>> deviceToTriggerToActionIdToAction = mDeviceToTriggerToActionIdToAction.values();
    for (Iterator<Map<Integer, Map<String, Action>>> it = deviceToTriggerToActionIdToAction.iterator(); it.hasNext(); ) {
      final Map<Integer, Map<String, Action>> triggerToActionIdToAction = it.next();
      final Collection<Map<String, Action>> actionIdToAction = triggerToActionIdToAction.values();
      for (Iterator<Map<String, Action>> it1 = actionIdToAction.iterator(); it1.hasNext(); ) {
        final Map<String, Action> map = it1.next();
        map.clear();
        it1.remove();
      }
      it.remove();
    }
  }

  /**
   * Return the cached device trigger action, creating it if it doesn't exist yet.
   */
  @NonNull
  private Action getDeviceTriggerAction(long deviceId, int triggerType, String actionId) {
    // Lazily built three-level cache: the same device, trigger type and action id always give back
    // the same instance until the cache is cleared.
    Map<Integer, Map<String, Action>> triggerToActionIdToAction = mDeviceToTriggerToActionIdToAction.get(deviceId);
    if (triggerToActionIdToAction == null) {
      triggerToActionIdToAction = new HashMap<>();
      mDeviceToTriggerToActionIdToAction.put(deviceId, triggerToActionIdToAction);
    }
    Map<String, Action> actionIdToAction = triggerToActionIdToAction.get(triggerType);
    if (actionIdToAction == null) {
      actionIdToAction = new HashMap<>();
      triggerToActionIdToAction.put(triggerType, actionIdToAction);
    }
    Action action = actionIdToAction.get(actionId);
    if (action == null) {
      action = newAction(actionId);
      actionIdToAction.put(actionId, action);
    }
    return action;
  }

  /**
   * Throws IllegalArgumentException for an id not listed below. A stored ACTION id that is unknown
   * here therefore throws from getDeviceTriggerAction.
   */
  private Action newAction(@NonNull String actionId) {
    final Action action;
    switch (actionId) {
      case "SoundAlarmAction":
        action = new SoundAlarmAction(mPlatformManager);
        break;
      case "TakePictureAction":
        action = new TakePictureAction(mPlatformManager);
        break;
      case "SendTextAction":
        action = new SendTextAction(mPlatformManager);
        break;
      case "MakeCallAction":
        action = new MakeCallAction(mPlatformManager);
        break;
      case "ControlMusicAction":
        action = new ControlMusicAction(mPlatformManager);
        break;
      case "IftttAction":
        action = new IftttAction(mPlatformManager);
        break;
      case "UrlAction":
        action = new UrlAction(mPlatformManager);
        break;
      case "NoOpAction":
        action = new NoOpAction(mPlatformManager);
        break;
      default:
        throw new IllegalArgumentException("unhandled actionId=" + actionId);
    }
    return action;
  }

  /**
   * Return the actions for all known action ids for the specified device and trigger type.
   */
  @NonNull
  List<Action> getActions(long deviceId, int triggerType) {
    return getActions(deviceId, triggerType, null, null);
  }

  /**
   * Return the actions for the specified device and trigger type.
   * If enabledActionIds is null all actions are returned, otherwise only the enabled ones that aren't hidden.
   */
  @NonNull
  List<Action> getActions(long deviceId, int triggerType, List<String> enabledActionIds, List<String> hiddenActionIds) {
    final List<Action> actions = new LinkedList<>();
    for (String id : mActionIds) {
      // The hidden list is only checked when an enabled list is given; a hidden list with a null
      // enabled list has no effect.
      if ((enabledActionIds == null) || (enabledActionIds.contains(id) && ((hiddenActionIds == null) || !hiddenActionIds.contains(id)))) {
        final Action act = getDeviceTriggerAction(deviceId, triggerType, id);
        actions.add(act);
      }
    }
    return actions;
  }

  /**
   * @return the private shared preferences with the specified name.
   */
  @NonNull
  private SharedPreferences getSharedPreferences(@NonNull String name) {
    return mApplicationContext.getSharedPreferences(name, Context.MODE_PRIVATE);
  }

  /**
   * Return a unique category per device id and trigger type
   */
  public static String getCategory(long deviceId, int triggerType) {
    // The MAC address string, "/", then the trigger type, e.g. trigger type 2 gives "<mac>/2".
    return getDeviceIdKey(deviceId) + "/" + triggerType;
  }

  /**
   * Return a unique pending intent or menu item id per device id and trigger type
   */
  public static int getRequestCode(long deviceId, int triggerType) {
    // String.hashCode is fixed by the language, so equal categories give the same code on every
    // run.
    return getCategory(deviceId, triggerType).hashCode();
  }

  /**
   * @return the unique preference sub key for the specified device's configuration
   */
  private static String getDeviceIdKey(long deviceId) {
    return PbBluetoothUtils.macAddressLongToString(deviceId);
  }

  /**
   * @return the trigger type key for the JSON persistence of the trigger.
   */
  private static String getTriggerTypeKey(int triggerType) {
    // Trigger type 2 gives "TRIGGER_2". isDeviceAnyTriggerActionIdSetTo parses the number back out
    // of this key.
    return KEY_TRIGGER_PREFIX + String.valueOf(triggerType);
  }

  /**
   * @return the settings for the specified device
   */
  @NonNull
  private JSONObject getDeviceSettings(long deviceId) {
    final String deviceIdKey = getDeviceIdKey(deviceId);
    final String deviceJson = getSharedPreferences(KEY_DEVICES).getString(deviceIdKey, null);
    return PbJsonUtils.newJsonObject(deviceJson);
  }

  /**
   * Persists the settings of the specified device, removing them if they can't be converted to a string.
   * @param deviceId device id
   * @param deviceTriggerActions the updated settings of the device
   */
  @SuppressLint("CommitPrefEdits")
  private void putDeviceSettings(long deviceId, JSONObject deviceTriggerActions) {
    final String deviceIdKey = getDeviceIdKey(deviceId);
    final SharedPreferences.Editor editor = getSharedPreferences(KEY_DEVICES).edit();
    final String deviceJson = PbJsonUtils.toString(deviceTriggerActions);
    // A settings object that can't be turned into a string removes the device's whole entry
    // instead of keeping the old one.
    if (deviceJson == null) {
      editor.remove(deviceIdKey);
    } else {
      editor.putString(deviceIdKey, deviceJson);
    }
    // commit() writes synchronously on the calling thread, so the next getDeviceSettings reads the
    // new value.
    editor.commit();
  }

  public boolean saveAction(long deviceId, int triggerType, @NonNull Action action) {
    return saveAction(deviceId, triggerType, action, getDeviceSettings(deviceId));
  }

  /**
   * Saves the specified action to the per device preferences.
   */
  private boolean saveAction(long deviceId, int triggerType, @NonNull Action action, JSONObject devicePrefs) {
    final String triggerKey = getTriggerTypeKey(triggerType);
    final JSONObject triggerPrefs = PbJsonUtils.optJSONObject(devicePrefs, triggerKey);
    // The action's whole configuration is written from a fresh Bundle and replaces anything stored
    // for this action id.
    final JSONObject actionPrefs = PbJsonUtils.bundleToJsonObject(action.saveConfiguration(new Bundle()));
    final String actionId = action.getId();
    try {
      triggerPrefs.put(actionId, actionPrefs);
    } catch (JSONException e) {
      PbLog.w(TAG, "saveAction: EXCEPTION saving device trigger action settings", e);
      return false;
    }
    try {
      // Puts the trigger object back so devicePrefs holds it before the whole device entry is
      // rewritten.
      devicePrefs.put(triggerKey, triggerPrefs);
    } catch (JSONException e) {
      PbLog.w(TAG, "saveAction: EXCEPTION saving device trigger settings", e);
      return false;
    }
    putDeviceSettings(deviceId, devicePrefs);
    return true;
  }

  /**
   * Sets the enable state in the action and saves it.
   */
  public boolean setAction(long deviceId, int triggerType, Action action, boolean enable) {
    return setAction(deviceId, triggerType, action,enable, getDeviceSettings(deviceId));
  }

  /**
   * Sets and saves the specified action as the currently selected action for the trigger type.
   */
  private boolean setAction(long deviceId, int triggerType, Action action, boolean enable, JSONObject devicePrefs) {
    final String triggerKey = getTriggerTypeKey(triggerType);
    final JSONObject triggerPrefs = PbJsonUtils.optJSONObject(devicePrefs, triggerKey);
    // A null action is stored as "". That is not null, so no trigger default is applied afterwards
    // and getDeviceTriggerAction returns null.
    final String actionId = (action != null) ? action.getId() : "";
    final String curActionId = getTriggerActionId(triggerPrefs);
    // The previous action's stored configuration is loaded before it is disabled. Otherwise
    // whatever state the cached instance holds would be saved over its settings.
    if (!PbStringUtils.isNullOrEmpty(curActionId) && !curActionId.equals(actionId)) {
      PbLog.v(TAG, "setAction: action == null; disabling current device trigger action " + curActionId);
      final Action curAction = getDeviceTriggerAction(deviceId, triggerType, curActionId);
      // Passing devicePrefs reads from the object being edited here rather than from preferences.
      final Bundle actionConfig = getActionConfiguration(deviceId, triggerType, curActionId, devicePrefs);
      curAction.loadConfiguration(actionConfig);
      curAction.enable(false);
      // Each saveAction call commits on its own, so one setAction can write preferences up to
      // three times.
      saveAction(deviceId, triggerType, curAction, devicePrefs);
    }
    if (action != null) {
      // The enable state is set before saving so it is part of the persisted configuration.
      action.enable(enable);
      saveAction(deviceId, triggerType, action, devicePrefs);
    }
    try {
      triggerPrefs.put(KEY_ACTION, actionId);
    } catch (JSONException e) {
      PbLog.w(TAG, "setAction: EXCEPTION setting device trigger action", e);
      return false;
    }
    try {
      devicePrefs.put(triggerKey, triggerPrefs);
    } catch (JSONException e) {
      PbLog.w(TAG, "setAction: EXCEPTION setting device trigger settings", e);
      return false;
    }
    putDeviceSettings(deviceId, devicePrefs);
    return true;
  }

  @NonNull
  public Bundle getActionConfiguration(long deviceId, int triggerType, String actionId) {
    return getActionConfiguration(deviceId, triggerType, actionId, null);
  }

  @NonNull
  private Bundle getActionConfiguration(long deviceId, int triggerType, String actionId, JSONObject devicePrefs) {
    // A null devicePrefs means the settings are read again from preferences.
    final JSONObject deviceConfig = (devicePrefs != null) ? devicePrefs : getDeviceSettings(deviceId);
    final JSONObject triggerPrefs = PbJsonUtils.optJSONObject(deviceConfig, getTriggerTypeKey(triggerType));
    final JSONObject actionPrefs = PbJsonUtils.optJSONObject(triggerPrefs, actionId);
    return PbJsonUtils.jsonObjectToBundle(actionPrefs);
  }

  /**
   * @return the trigger action id (which may be null)
   */
  private static String getTriggerActionId(JSONObject triggerPrefs) {
    // Null only when the key is absent. An empty id stored by setAction(null) comes back as "".
    return triggerPrefs.optString(KEY_ACTION, null);
  }

  private String getTriggerActionIdOrDefault(JSONObject triggerPrefs, int triggerType) {
    String triggerActionId = getTriggerActionId(triggerPrefs);
    // Only a missing id falls back to the default; an empty id stays empty.
    if (triggerActionId == null) {
      triggerActionId = mTriggerTypeToDefaultAction.get(triggerType);
    }
    return triggerActionId;
  }

  /**
   * @return the currently selected action for the specified device id and trigger type
   */
  public Action getDeviceTriggerAction(long deviceId, int triggerType) {
    final String deviceIdKey = getDeviceIdKey(deviceId);
    final JSONObject devicePrefs = getDeviceSettings(deviceId);
    final JSONObject triggerPrefs = PbJsonUtils.optJSONObject(devicePrefs, getTriggerTypeKey((triggerType)));
    final String actionId = getTriggerActionIdOrDefault(triggerPrefs, triggerType);
    if (PbStringUtils.isNullOrEmpty(actionId)) {
      PbLog.v(TAG, "newTriggerAction: No action configured for deviceIdKey=" + PbStringUtils.quote(deviceIdKey) + " triggerType=" + TriggerTypes.toString(triggerType) + "; returning null");
      return null;
    } else {
      // The cached instance is reloaded from preferences on every call, so unsaved changes made to
      // it are replaced.
      final Action action = getDeviceTriggerAction(deviceId, triggerType, actionId);
      final Bundle actionConfig = getActionConfiguration(deviceId, triggerType, actionId, devicePrefs);
      action.loadConfiguration(actionConfig);
      return action;
    }
  }

  /**
   * @return true if the specified action is the action configured for any of the trigger types for the specified device.
   */
  public boolean isDeviceAnyTriggerActionIdSetTo(long deviceId, String actionId) {
    final JSONObject devicePrefs = getDeviceSettings(deviceId);
    final Iterator<String> keys = devicePrefs.keys();
    while (keys.hasNext()) {
      final String key = keys.next();
      // Parses "TRIGGER_2" to 2. A key with this prefix and a non-numeric rest throws
      // NumberFormatException.
      if (key.startsWith(KEY_TRIGGER_PREFIX)) {
        final int triggerType = Integer.parseInt(key.replace(KEY_TRIGGER_PREFIX, ""));
        final JSONObject triggerPrefs = PbJsonUtils.optJSONObject(devicePrefs, key);
        // Trigger types with no stored group are never checked, even if their default equals
        // actionId.
        final String triggerActionId = getTriggerActionIdOrDefault(triggerPrefs, triggerType);
        if ((!PbStringUtils.isNullOrEmpty(triggerActionId)) && triggerActionId.equals(actionId)) {
          return true;
        }
      }
    }
    return false;
  }
}
