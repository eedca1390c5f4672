/*
 * Turns bridge JSON responses into SDK model objects for the newer protocol level, building on the
 * base parser it extends. Configuration parsing lets the base class fill the object, then adds
 * time zone and local time. Schedules and scenes are read from keyed objects under "schedules" or
 * "scenes", or from the root itself when that wrapper is absent, and each key becomes the item's
 * identifier. Some invalid entries make the whole call return null, and most of those cases record
 * a message in the inherited errorMassage field, so callers should check for null before using a
 * returned list.
 */
package com.philips.lighting.hue.sdk.clip;

import com.philips.lighting.hue.sdk.utilities.PHUtilities;
import com.philips.lighting.hue.sdk.utilities.impl.PHLog;
import com.philips.lighting.model.PHBridgeConfiguration;
import com.philips.lighting.model.PHLightState;
import com.philips.lighting.model.PHScene;
import com.philips.lighting.model.PHSchedule;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The parser for the CLIP 1.1 implementation.
 */
public class PHCLIPParser1_1 extends PHCLIPParser1_0 implements PHCLIPParser {

	/**
	 * Returns a fresh parser only when the key equals the factory's LOCAL_KEY or 13364; any other
	 * key yields null, so callers must handle a missing parser.
	 */
	public static PHCLIPParser1_1 getInstance(int key) {
		return key == PHParserFactory.LOCAL_KEY || key == 13364 ? new PHCLIPParser1_1() : null;
	}

	@Override
	public PHBridgeConfiguration parseBridgeConfiguration(JSONObject rootObject) {

		// The base parser fills the shared fields first; this method only adds the time zone and
		// local time, and does so only when the base result is non-null.
		final PHBridgeConfiguration bridgeConfig = super.parseBridgeConfiguration(rootObject);

		JSONObject config = rootObject.optJSONObject("config");
		if (config == null) {
			// If config is not present try to parse the key values in the root object directly.
			// This is taken care of specifically for 'config'.
			config = rootObject;
		}
		if (config != null) {

			// If there is information to parse.
			final String timeZone = config.optString("timezone");
			// optString yields an empty string rather than null for a missing key, so absent
			// values are stored as "".
			final String localTime = config.optString("localtime");

			if (bridgeConfig != null) {
				bridgeConfig.setTimeZone(timeZone);
				bridgeConfig.setLocalTime(localTime);
			}
		}
		return bridgeConfig;
	}

	@Override
	public List<PHSchedule> parseSchedules(JSONObject rootObject) {

		final List<PHSchedule> schedulesList = new ArrayList<PHSchedule>();

		// Falls back to the root so that a response holding schedules directly, keyed by
		// identifier, is parsed the same way.
		JSONObject schedules = rootObject.optJSONObject("schedules");
		if (schedules == null) {
			// If schedules is not present try to parse the key values in the root object directly.
			// This is taken care of specifically for 'schedules'.
			schedules = rootObject;
		}

		if (schedules != null) {
			final JSONArray schedulesArray = schedules.names();
			if (schedulesArray != null) {
				// Traverse through all the scheduless received in the array.
				for (int i = 0; i < schedulesArray.length(); i++) {

					// Retrieving the schedule identifier because it could
					// either be a static key or a dynamic value.
					final String scheduleIdentifier = schedulesArray.optString(i);

					// Keys whose values are not JSON objects are skipped silently, for example a
					// plain string field in the root.
					final JSONObject scheduleObject = schedules.optJSONObject(scheduleIdentifier);
					if (scheduleObject != null) {

						final String name = scheduleObject.optString("name");
						// A schedule without a name aborts the whole parse: schedules already
						// built are dropped and null is returned.
						if (name == null || name.length() == 0) {
							errorMassage = "JSON is missing key: name";
							return null;
						}

						final PHSchedule updatedSchedule = new PHSchedule(name);

						updatedSchedule.setIdentifier(scheduleIdentifier);

						final String description = scheduleObject.optString("description");
						updatedSchedule.setDescription(description);

						final JSONObject commandObject = scheduleObject.optJSONObject("command");
						if (commandObject != null) {
							// Each key found in the command is removed from this list, so whatever
							// remains afterwards names exactly the missing keys for the error
							// message.
							final List<String> commandKeysNeeded = new ArrayList<String>();
							commandKeysNeeded.add("address");
							commandKeysNeeded.add("body");
							commandKeysNeeded.add("method");
							final Iterator<String> keyIterator = commandObject.keys();
							int keyCount = 0;
							while (keyIterator.hasNext()) {
								final String key = keyIterator.next();
								if (commandKeysNeeded.contains(key)) {
									commandKeysNeeded.remove(key);
									keyCount++;
								}
							}

							// Example: a command with only "address" and "method" leaves ["body"],
							// producing "JSON is missing key : command(body)."; the trailing comma
							// is cut by the substring below.
							if (keyCount != 3) {
								String missingKey = "";
								for (int j = 0; j < commandKeysNeeded.size(); j++) {
									missingKey = missingKey + commandKeysNeeded.get(j) + ",";
								}
								missingKey = missingKey.substring(0, missingKey.length() - 1);
								errorMassage = "JSON is missing key : command(" + missingKey + ").";
								return null;
							}

							if (commandObject != null) {
								final String address = commandObject.optString("address");
								final JSONObject bodyObject = commandObject.optJSONObject("body");

								// Splitting "/api/key/groups/3/action" on "/" gives ["", "api",
								// "key", "groups", "3", "action"], because of the leading empty
								// element, so index 3 holds the resource type and index 4 its
								// identifier.
								final String[] addressComponent = address.split("/");

								/*
								 * <bridge client>/api/<api key>/groups/<group id>/action
								 * <bridge client>/api/<api key>/lights/<light id>/state
								 */
								if (addressComponent.length > 4) {
									if (addressComponent[3].equals("groups")) {
										final String groupIdentifier = addressComponent[4];
										updatedSchedule.setGroupIdentifier(groupIdentifier);
									} else if (addressComponent[3].equals("lights")) {
										final String lightIdentifier = addressComponent[4];
										updatedSchedule.setLightIdentifier(lightIdentifier);
									}
								}

								if (bodyObject != null) {
									final String sceneIdentifier = bodyObject.optString("scene");
									// A scene key in the body takes precedence; only bodies
									// without one are read as a light state.
									if (sceneIdentifier != null && sceneIdentifier.length() != 0) {
										updatedSchedule.setSceneIdentifier(sceneIdentifier);
									} else {
										// Parse the light state.
										final PHLightState state = parseLightState(bodyObject);
										if (state != null) {
											updatedSchedule.setLightState(state);
										}
									}
								}
							}
						}

						final String created = scheduleObject.optString("created");
						if (created != null && created.length() > 0) {
							// Parsing the time to required format for SDK.
							final Date createdDate = PHUtilities.stringToDate(created);
							if (createdDate != null) {
								updatedSchedule.setCreated(createdDate);
							}
						}

						String time = scheduleObject.optString("time");
						final String localTime = scheduleObject.optString("localtime");
						// A non-empty localtime replaces time and marks the schedule as local, so
						// all format checks below apply to whichever string was chosen.
						if (localTime != null && localTime.length() > 0) {
							time = localTime;
							updatedSchedule.setLocalTime(true);
						}

						if (time != null && time.length() > 0) {
							final int weeklyRecurringIndicatorRange = time.indexOf('W');
							final int recurringIndicatorRange = time.indexOf('R');
							final int timeIndicatorRange = time.indexOf('T');
							final int timerIndicatorRange = time.indexOf("PT");
							final int randomIndicatorRange = time.indexOf('A');

							int weeklyRecurringIndicator = 0;
							// Weekly form, e.g. "W124/T06:00:00": W is at 0 and T at 5, so
							// substring(1, 4) gives the day bitmask 124, and the eight characters
							// after T, "06:00:00", become the time of day; a string shorter than
							// the T index plus nine is rejected.
							if (weeklyRecurringIndicatorRange != -1 && timeIndicatorRange != -1) {
								weeklyRecurringIndicator = Integer.parseInt(time.substring(1, timeIndicatorRange - 1));
								updatedSchedule.setRecurringDays(weeklyRecurringIndicator);
								if (time.length() < timeIndicatorRange + 1 + 8) {
									errorMassage = "JSON contains invalid data for time";
									return null;
								}

								// Parsing the remaining part of the date.
								final Date date = PHUtilities.stringToDateForTime(time.substring(timeIndicatorRange + 1, timeIndicatorRange + 1
										+ 8));
								if (date != null) {
									updatedSchedule.setDate(date);
								}
							} else if (recurringIndicatorRange != -1 && timeIndicatorRange != -1) {
								final String recurrenceString = time.substring(1, timeIndicatorRange - 2);

								if (recurrenceString.length() == 0) {
									updatedSchedule.setRecurringTimerInterval(-1);
								} else {
									final int recurrence = Integer.parseInt(recurrenceString);

									if (recurrence < 0 || recurrence > 99) {
										errorMassage = "JSON contains invalid data for time";
										return null;
									}

									updatedSchedule.setRecurringTimerInterval(recurrence);
								}
							} else if (!time.contains("PT")) {
								Date date;
								// Only the first 19 characters of the date are parsed.
								if (time.length() > 19) {
									date = PHUtilities.stringToDate(time.substring(0, 19));
								} else {
									date = PHUtilities.stringToDate(time);
								}
								if (date != null) {
									updatedSchedule.setDate(date);
								}
							}

							// Randomizing the schedule if 'A' followed by a duration is appended.
							if (randomIndicatorRange != -1) {
								final String randomString = time.substring(randomIndicatorRange + 1);

								if (randomString.length() != 8) {
									errorMassage = "JSON contains invalid data for time";
									return null;
								}

								final int hours = Integer.parseInt(randomString.substring(0, 2));
								final int minutes = Integer.parseInt(randomString.substring(3, 5));
								final int seconds = Integer.parseInt(randomString.substring(6, 8));

								if (hours > 24 && minutes > 60 && seconds > 60) {
									errorMassage = "JSON contains invalid data for time";
									return null;
								}

								final int randomTime = hours * 3600 + minutes * 60 + seconds;
								updatedSchedule.setRandomTime(randomTime);
							}

							// Example: "PT00:10:00" gives 600 seconds; in "PT00:10:00A00:05:00"
							// the text after PT is trimmed to its first eight characters, and
							// fewer than eight abort the parse.
							if (timerIndicatorRange != -1) {
								String timerString = time.substring(timerIndicatorRange + 2);

								if (timerString.length() > 8) {
									timerString = timerString.substring(0, 8);
								}

								if (timerString.length() != 8) {
									errorMassage = "JSON contains invalid data for time";
									return null;
								}

								// Integer.parseInt throws NumberFormatException for non-digit
								// fields, and nothing in this method catches it, so such input
								// propagates to the caller.
								final int hours = Integer.parseInt(timerString.substring(0, 2));
								final int minutes = Integer.parseInt(timerString.substring(3, 5));
								final int seconds = Integer.parseInt(timerString.substring(6, 8));

								if (hours > 24 && minutes > 60 && seconds > 60) {
									errorMassage = "JSON contains invalid data for time";
									return null;
								}

								final int timer = hours * 3600 + minutes * 60 + seconds;
								updatedSchedule.setTimer(timer);
							}
						}

						schedulesList.add(updatedSchedule);
					}
				}
			} else {
				// An empty object has no names, giving an empty list rather than null.
				return schedulesList;
			}
		} else {
			return schedulesList;
		}
		return schedulesList;
	}

	@Override
	public List<PHScene> parseScene(JSONObject rootObject) {

		JSONObject scenes = rootObject.optJSONObject("scenes");
		// If scenes key is not present the JSON could be a direct scene object.
		if (scenes == null) {
			// Lets a response holding scenes directly, keyed by identifier, parse the same way as
			// a wrapped one.
			scenes = rootObject;
		}
		final List<PHScene> list = new ArrayList<PHScene>();
		try {
			if (scenes != null) {
				final JSONArray arrays = scenes.names();
				if (arrays != null) {
					for (int i = 0; i < arrays.length(); i++) {
						final String identifier = arrays.optString(i);

						// Checking if the scene identifier is valid or not.
						if (identifier != null && (identifier.length() < 1 || identifier.length() > 16)) {
							errorMassage = "JSON contains invalid scene identifier";
							return null;
						}

						final JSONObject obj = scenes.optJSONObject(identifier);

						if (obj != null) {
							// Check if the required field are present.
							final String name = obj.optString("name");
							if (name == null || name.length() == 0) {
								errorMassage = "JSON is missing key: name";
								return null;
							}

							final Boolean activeState;
							// isNull is true both for a missing "active" key and an explicit JSON
							// null, and both map to the unknown state.
							if (obj.isNull("active")) {
								activeState = null;
							} else {
								activeState = obj.optBoolean("active");
							}

							final JSONArray lightsArray = obj.optJSONArray("lights");

							// Scenes with no "lights" array are left out of the result without an
							// error.
							if (lightsArray != null) {
								final String[] lightsIdentifier = new String[lightsArray.length()];
								for (int lightcounter = 0; lightcounter < lightsIdentifier.length; lightcounter++) {
									lightsIdentifier[lightcounter] = lightsArray.optString(lightcounter);
								}

								final PHScene scene = new PHScene();

								scene.setSceneIdentifier(identifier);
								scene.setName(name);
								scene.setActiveState(chooseSceneActiveState(activeState));
								scene.setLightIdentifiers(lightsIdentifier);

								// Adding the scene to the list
								list.add(scene);
							}
						}
					}
					return list;
				}
				return list;
			}

			return list;
		} catch (Exception e) {
			if (PHLog.isLoggable()) {
				PHLog.e("PCCLIPParser1_1", "Excpetion: " + e);
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Maps the three-valued Boolean onto the scene state: null to unknown, true to active, false
	 * to inactive.
	 */
	private PHScene.PHSceneActiveState chooseSceneActiveState(Boolean activeState) {
		if (activeState == null) {
			return PHScene.PHSceneActiveState.SCENE_STATE_UNKNOWN;
		} else if (activeState.booleanValue()) {
			return PHScene.PHSceneActiveState.SCENE_STATE_ACTIVE;
		} else {
			return PHScene.PHSceneActiveState.SCENE_STATE_INACTIVE;
		}
	}
}
