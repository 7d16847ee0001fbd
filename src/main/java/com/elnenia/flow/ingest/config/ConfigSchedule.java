/*
 * Reads, checks and updates parameter sets in the "Schedule" section of the ConfigManager's map,
 * and turns a set into an event index. getScheduleDetails finds, and can create, a set by name.
 * validateScheduleDetails checks a partial update against the stored set before setScheduleDetails
 * merges it into the shared "delta" set. getEventIndex divides the current time into periods of
 * the schedule's length, so the returned number changes when a new period begins. A static
 * map, shared by every instance, keeps the last schedule of each table to detect changes.
 */
package com.elnenia.flow.ingest.config;

import com.elnenia.flow.ingest.util.TimerScheduler;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 
 * Configuration object for "Schedule" section of config file.
 * 
 *
 */
public class ConfigSchedule {
	
	/// Configuration section.
	public static String CONFIG_SECTION_SCHEDULE = "Schedule";
	
	/// Configuration parameters.
	public static final String PARAM_SCHED_NAME = "id";
	public static final String PARAM_SCHED_TYPE = "type";
	public static final String PARAM_SCHED_VALUE = "duration";
	public static final String PARAM_SCHED_OFFSET = "offset";
	public static final String PARAM_SCHED_FLAGS = "weekFlags";
	/**
	 * Name of the single set into which setScheduleDetails merges every update.
	 */
	public static final String PARAM_SCHED_NAME_DELTA = "delta";
	
	// Schedule types.
	public static final String PARAM_SCHED_TYPE_MANUAL = "manual";
	public static final String PARAM_SCHED_TYPE_AUTO = "auto";
	public static final String PARAM_SCHED_TYPE_PERIODIC = "periodic";
	public static final String PARAM_SCHED_TYPE_DAILY = "daily";
	public static final String PARAM_SCHED_TYPE_WEEKLY = "weekly";
	public static final String PARAM_SCHED_TYPE_MONTHLY = "monthly";
	/**
	 * The only type values validateScheduleDetails accepts.
	 */
	private static final Set<String> SCHED_TYPES = Set.of(
		PARAM_SCHED_TYPE_MANUAL, PARAM_SCHED_TYPE_AUTO, PARAM_SCHED_TYPE_PERIODIC,
		PARAM_SCHED_TYPE_DAILY, PARAM_SCHED_TYPE_WEEKLY, PARAM_SCHED_TYPE_MONTHLY);
	/**
	 * Types that need a duration; manual, auto and monthly are excluded.
	 */
	private static final Set<String> TIMED_TYPES = Set.of(
		PARAM_SCHED_TYPE_PERIODIC, PARAM_SCHED_TYPE_DAILY, PARAM_SCHED_TYPE_WEEKLY);
	/**
	 * Fields whose input values must be strings before they are cast in validateScheduleDetails.
	 */
	private static final Set<String> SCHED_FIELDS = Set.of(
		PARAM_SCHED_TYPE, PARAM_SCHED_VALUE, PARAM_SCHED_OFFSET, PARAM_SCHED_FLAGS);
	/**
	 * Day, hour, minute and second parts, each optional and in this fixed order: "1h30m" matches
	 * and "30m1h" does not. The empty string also matches, so timeValueSeconds rejects it
	 * separately.
	 */
	private static final Pattern TIME_VALUE =
		Pattern.compile("(?:(\\d+)d)?(?:(\\d+)h)?(?:(\\d+)m)?(?:(\\d+)s)?");
	/**
	 * Seconds per unit, aligned with capture groups 1 to 4 of TIME_VALUE.
	 */
	private static final long[] TIME_UNIT_SECONDS = {86400L, 3600L, 60L, 1L};
	/**
	 * Exactly seven Y or N characters, one per weekday.
	 */
	private static final Pattern WEEK_FLAGS =
		Pattern.compile("[YN]{7}");
	/// a very long time (seconds) 1,000,000 seconds
	public static final long A_VERY_LONG_TIME = 1000000L;
	
	/**
	 * Required length of weekFlags and size of the weekly day-offset table.
	 */
	public static final int daysinAWeek = 7;
	
	/**
	 * Last "type:duration" pair seen by getEventIndex for each table; a different pair for the
	 * same table makes that call return -1.
	 */
	private static final Map<String, String> prevValues =
		Collections.synchronizedMap(new HashMap<String, String>());
	
	/// Reference to the ConfigManager object managing this configuration.
	ConfigManager cm;
	
	/**
	 * Constructor.
	 * @param cm Associate manager that manages the configuration file.
	 */
	public ConfigSchedule(ConfigManager cm) {
		// The manager's config map is read and changed directly through this reference.
		this.cm = cm;
	}
	
	/**
	 * Return the details of the schedule entry specified as a Map of key/value pairs.
	 * @param name Name of the schedule entry.
	 * @param create Indicate whether to create the entry or not.
	 * @return Map containing the schedule details.
	 */
	public Map<String, String> getScheduleDetails(String name, boolean create) {
		// A missing section or entry gives null unless create is set; the map returned is the one
		// stored in the section, so edits to it change the configuration.
		Map<String,Map<String,String>> mapMap = cm.config.get(CONFIG_SECTION_SCHEDULE);
		if (mapMap == null) {
			if (!create)
				return null;
			mapMap = cm.getOrCreateConfigSection(CONFIG_SECTION_SCHEDULE);
		}
		Map<String, String> tabMap = mapMap.get(name);
		if (tabMap == null) {
			if (!create)
				return null;
			tabMap = createScheduleEntry(mapMap, name);
		}
		return tabMap;
	}

	/** Validates the schedule fields present in the input map, merged with existing */
	public static void validateScheduleDetails(Map<String,Object> input,
			Map<String,String> stored) {
		// Checking every field first makes the casts below safe; a non-string value is reported as
		// an IllegalArgumentException, not a ClassCastException.
		for (String field : SCHED_FIELDS) {
			final Object v = input.get(field);
			if (v != null && !(v instanceof String))
				throw new IllegalArgumentException("Schedule field " + field + " must be a string");
		}
		final String type = (String)input.get(PARAM_SCHED_TYPE);
		final String value = (String)input.get(PARAM_SCHED_VALUE);
		final String offset = (String)input.get(PARAM_SCHED_OFFSET);
		final String flags = (String)input.get(PARAM_SCHED_FLAGS);
		if (type != null && !SCHED_TYPES.contains(type))
			throw new IllegalArgumentException("Invalid schedule type: " + type);
		// An offset must parse as a duration, with zero allowed.
		if (offset != null && timeValueSeconds(offset) < 0)
			throw new IllegalArgumentException("Invalid schedule offset: " + offset);
		// "NNNNNNN" is rejected: at least one day must be flagged.
		if (flags != null && (!WEEK_FLAGS.matcher(flags).matches()
				|| flags.indexOf('Y') == -1))
			throw new IllegalArgumentException("Invalid schedule weekFlags: " + flags);
		// Fields missing from the input fall back to the stored set, so a partial update is
		// checked against the result it would produce.
		final String storedType = stored == null ? null : stored.get(PARAM_SCHED_TYPE);
		final String effectiveType = type != null ? type : storedType;
		if (value != null) {
			final long seconds = timeValueSeconds(value);
			if (seconds < 0)
				throw new IllegalArgumentException("Invalid schedule duration: " + value);
			// Zero is accepted for daily or weekly ("0s"), but not for periodic, where it would be
			// a period of zero.
			if (seconds == 0 && PARAM_SCHED_TYPE_PERIODIC.equals(effectiveType))
				throw new IllegalArgumentException(
					"Periodic schedule duration must be greater than zero");
		} else if (effectiveType != null && TIMED_TYPES.contains(effectiveType)
				&& (type != null && !type.equals(storedType)
					|| stored == null || stored.get(PARAM_SCHED_VALUE) == null))
			throw new IllegalArgumentException("Schedule type " + effectiveType
				+ " requires a duration");
		// A weekly schedule needs flags with a Y, taken from the input or, if absent there, from
		// the stored set.
		final String effectiveFlags = flags != null ? flags :
			stored == null ? null : stored.get(PARAM_SCHED_FLAGS);
		if (PARAM_SCHED_TYPE_WEEKLY.equals(effectiveType)
				&& (effectiveFlags == null || effectiveFlags.indexOf('Y') == -1))
			throw new IllegalArgumentException(
				"Weekly schedule requires weekFlags with at least one day");
	}

	/** Parses a bounded duration made of ordered day/hour/minute/second units. */
	private static long timeValueSeconds(String s) {
		// Returns -1 for empty, badly ordered or unparseable text, for overflow (Math.*Exact or
		// parseLong), and for totals above Integer.MAX_VALUE. For example, "1d2h" gives 86400 +
		// 7200 = 93600.
		final Matcher m = TIME_VALUE.matcher(s);
		if (s.isEmpty() || !m.matches()) return -1L;
		long seconds = 0;
		try {
			for (int i = 0; i < TIME_UNIT_SECONDS.length; i++)
				if (m.group(i + 1) != null)
					seconds = Math.addExact(seconds, Math.multiplyExact(
						Long.parseLong(m.group(i + 1)), TIME_UNIT_SECONDS[i]));
		} catch (NumberFormatException | ArithmeticException ex) {
			return -1L;
		}
		return seconds > Integer.MAX_VALUE ? -1L : seconds;
	}

	/**
	 * Merge supplied schedule fields into the shared delta object.
	 */
	public void setScheduleDetails(String type, String value, String offset, String wFlags) {
		// Every call writes to the "delta" set, whatever schedule it concerns; null arguments
		// leave their fields unchanged.
		final Map<String,Map<String,String>> mapMap = cm.getOrCreateConfigSection(CONFIG_SECTION_SCHEDULE);
		Map<String, String> tabMap = mapMap.get(PARAM_SCHED_NAME_DELTA);
		if (tabMap == null) {
			final Map<String, String> fresh = new ConfigMap<String, String>();
			fresh.put(PARAM_SCHED_NAME, PARAM_SCHED_NAME_DELTA);
			applyScheduleDetails(fresh, type, value, offset, wFlags);
			// If putIfAbsent finds a set already stored, fresh is discarded and the fields are
			// applied to that set instead.
			tabMap = mapMap.putIfAbsent(PARAM_SCHED_NAME_DELTA, fresh);
			if (tabMap == null) return;
		}
		applyScheduleDetails(tabMap, type, value, offset, wFlags);
	}

	private static void applyScheduleDetails(Map<String,String> tabMap,
			String type, String value, String offset, String wFlags) {
		final String oldType = tabMap.get(PARAM_SCHED_TYPE);
		// Changing the type drops the old duration so it is not reused with the new type; keeping
		// the same type keeps it.
		if (type != null && !type.equals(oldType)) tabMap.remove(PARAM_SCHED_VALUE);
		if (type != null) tabMap.put(PARAM_SCHED_TYPE, type);
		if (value != null) tabMap.put(PARAM_SCHED_VALUE, value);
		if (offset != null) tabMap.put(PARAM_SCHED_OFFSET, offset);
		if (wFlags != null) tabMap.put(PARAM_SCHED_FLAGS, wFlags);
	}

	/**
	 * Return the details of the schedule entry specified as a Map of key/value pairs. 
	 *
	 * @param tab Name fo the schedule entry.
	 * @return Map containing the schedule details.
	 */
	public Map<String, String> getScheduleDetails(String tab) {
		// Lookup that never creates anything: null when the section or the entry is absent.
		return getScheduleDetails(tab,false);
	}
	
	/**
	 * Create a blank schedule "sched" entry with the specified name.
	 * @param mapMap Reference to the current list of schedule sections.
	 * @param name Name of the schedule entry to create.
	 * @return Reference to the map of parameters associated with the new section.
	 */
	private Map<String, String> createScheduleEntry(Map<String, Map<String, String>> mapMap, String name) {
		// A new entry starts as manual with its id set to the name.
		Map<String, String> tabMap = new ConfigMap<String, String>();
		tabMap.put(PARAM_SCHED_NAME, name);
		tabMap.put(PARAM_SCHED_TYPE, PARAM_SCHED_TYPE_MANUAL);
		// If another entry with this name is already present, that entry is returned and the new
		// map is discarded.
		final Map<String,String> present = mapMap.putIfAbsent(name, tabMap);
		return present != null ? present : tabMap;
	}

	/**
	 * Return the schedule "type" for the table specified.
	 * @param tab Name of the table checked.
	 * @return Schedule type.
	 */
	public String getType(String tab) {
		Map<String, String> map = getScheduleDetails(tab);
		if (map == null)
			return null;
		return map.get(PARAM_SCHED_TYPE); 
	}

	/**
	 * Return a flag indicating whether the specified table is scheduled for a fast load
	 * mode (scheduled every minute or less).
	 * @param tab Name of the table checked.
	 * @return Whether table is a fast load.
	 */
	public boolean isFast(String tab) {
		// Only a periodic schedule whose period is under 60 seconds counts as fast; for example 59
		// seconds is fast and 60 is not. A parse failure counts as not fast.
		Map<String, String> map = getScheduleDetails(tab);
		if (map == null)
			return false;
		String type = map.get(PARAM_SCHED_TYPE);
		String value = map.get(PARAM_SCHED_VALUE);
		if (type == null) // This is manual, so don't count table in the fast count.
			return false;
		if (type.equals(PARAM_SCHED_TYPE_DAILY) || type.equals(PARAM_SCHED_TYPE_WEEKLY))
			return false;
		if (type.equals(PARAM_SCHED_TYPE_MONTHLY)) 
			return false;
		if (type.equals(PARAM_SCHED_TYPE_PERIODIC)) 
			try {
				int periodSec = (int)TimerScheduler.getSeconds(value);
				if (periodSec >= 60)
					return false;
				return true;
			} catch (Exception ex) {
				return false;
			}
		return false;
	}

	/**
	 * Return the event index that is incremented each time a scheduled event occurs.
	 * For example, daily reporting can determine if time is within the same day or
	 * or exceed the set interval duration.  
	 * @param tab Name of the table checked.
	 * @return Event Index that is reset when schedule term changes.
	 */
	public long getEventIndex(String tab) {
		// A missing entry gives A_VERY_LONG_TIME, meaning "never".
		Map<String, String> map = getScheduleDetails(tab);
		if (map == null)
			return A_VERY_LONG_TIME;
		String type = map.get(PARAM_SCHED_TYPE);
		String value = map.get(PARAM_SCHED_VALUE);
		String offset = map.get(PARAM_SCHED_OFFSET);
		
		// Returns -1 when the table has a new or changing schedule.
		String sched = type+":"+value;
		if (!sched.equals(prevValues.put(tab, sched))) {
			return -1L; // reset state because schedule has changed.
		}
		
		long now;
		if (type == null) // No schedule type, so report "never".
			return A_VERY_LONG_TIME;
		int periodSec;
		int offsetSec;
		long count;
		// Counts local-standard-time days shifted by the duration (getRawOffset ignores daylight
		// saving). With local seconds 90000 and a duration of 7200, (90000-7200)/86400 = 0; the
		// index becomes 1 once the clock passes 2 a.m. on the next day.
		if (type.equals(PARAM_SCHED_TYPE_DAILY)) {
			// NOTE:  offset is unused in member functions during calculation.
			periodSec = 24*60*60;
			offsetSec = (int)TimerScheduler.getSeconds(value); //periodic daily offset is actually daily VALUE
			//NOTE: Java times handles local timezone with the .getTime method and must be adjusted by the rawoffset
			now = (new Date().getTime()+TimeZone.getDefault().getRawOffset())/1000;
			count = (now-offsetSec)/periodSec;
			return count;
		}
		if (type.equals(PARAM_SCHED_TYPE_WEEKLY)) {
			String flags = map.get(PARAM_SCHED_FLAGS);
			// Returns -1 when the flags are too short or have no Y.
			if (flags == null || flags.length() < daysinAWeek || flags.indexOf("Y") == -1) {
				return -1; // invalid format (NOTE: there must be at least one Y);
			}
			// dayOffset[i] counts the days since the latest flagged day at or before day i,
			// wrapping around the week. "NYNNNNN" gives 1,0,1,2,3,4,5 in the first pass; the
			// second pass fixes index 0 to 6.
			int[] dayOffset = new int[daysinAWeek]; // offset in days
			int daysSinceFlag = 0;
			for(int i = 0; i < daysinAWeek; i++) {
				if (flags.charAt(i) == 'Y') {
					daysSinceFlag = 0;
				} else {
					daysSinceFlag++; // incrementing offset in days
				}
				dayOffset[i] = daysSinceFlag;
			}
			// finish the sequence from the beginning
			for(int i = 0; i < daysinAWeek ; i++) {
				if (flags.charAt(i) == 'Y') {
					break;
				}
				daysSinceFlag++;
				dayOffset[i] = daysSinceFlag;
			}
			periodSec = 24*60*60;
			offsetSec = (int)TimerScheduler.getSeconds(value);
		    Calendar c = Calendar.getInstance(new SimpleTimeZone(TimeZone.getDefault().getRawOffset(), "raw"));  // current date in local standard time, as now
		    c.add(Calendar.SECOND, -offsetSec); // weekday of the time shifted by the duration
		    // Index DAY_OF_WEEK-1 means flag position 0 is Sunday.
		    final int dayOfWeek = c.get(Calendar.DAY_OF_WEEK); // this returns a value from 1 to 7
			//NOTE: Java times handles local timezone with the .getTime method and must be adjusted by the rawoffset
			now = (new Date().getTime()+TimeZone.getDefault().getRawOffset())/1000 - dayOffset[dayOfWeek - 1]*86400L;
		    count = (now-offsetSec)/periodSec;
			return count;
		}
		if (type.equals(PARAM_SCHED_TYPE_MONTHLY)) {
			// Monthly schedules always report "never".
			return A_VERY_LONG_TIME; // not handled yet				
		}
		if (type.equals(PARAM_SCHED_TYPE_PERIODIC)) { 
			try {
				// Uses UTC epoch seconds: a period of 300 and an offset of 60 at second 1000 give
				// (1000-60)/300 = 3. A zero period throws ArithmeticException, which the catch
				// turns into "never".
				periodSec = (int)TimerScheduler.getSeconds(value);
				offsetSec = (offset == null)?0:(int)TimerScheduler.getSeconds(offset);
				now = (new Date().getTime()/1000);
				count = (now-offsetSec)/periodSec;
				return count;
			} catch (Exception ex) {
				return A_VERY_LONG_TIME; // something wrong with the periodic value.
			}
		}
		// If we don't recognize the type, report some large value that declares "never".
		return A_VERY_LONG_TIME;
	}
	
}
