/*
 * Static helpers shared by the viewer. They launch AsyncTasks on a parallel or serial executor
 * depending on API level, check connectivity, open Wi-Fi settings, convert times to and from
 * "yyyyMMddHHmmss" and slash/colon display strings, look up channels by id, save bitmaps as JPEG,
 * and show short toasts. The display formatters pad each field to two digits through
 * formatTwoDigitNumber. parseSimpleDateTime reads the same 14-character layout that
 * formatSimpleDateTime writes.
 */
package com.selvetix.vsviewer.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.View;
import android.widget.Toast;

import com.selvetix.vsviewer.Channel;
import com.hs.kbro.kbrohs.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CommonUtils {
	private static final String TAG = CommonUtils.class.getSimpleName();
	/**
	 * Uses the default time zone and locale, and is shared by every call to
	 * formatSimpleDateTime(long).
	 */
	private static final SimpleDateFormat SIMPLE_DATE_TIME_FORMATTER = new SimpleDateFormat(
			"yyyyMMddHHmmss");

	@SuppressWarnings("rawtypes")
	public static void executeAsyncTask(AsyncTask task) {
		// Before Honeycomb, execute() is the only choice. From Honeycomb on, execute() runs tasks
		// one at a time, so the thread pool is named explicitly to let tasks overlap.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			task.execute();
		} else {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@SuppressWarnings("rawtypes")
	public static void executeAsyncTaskSerially(AsyncTask task) {
		// Uses the same API split as executeAsyncTask, but newer platforms get SERIAL_EXECUTOR, so
		// tasks queued here run one after another.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			task.execute();
		} else {
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		}
	}

	public static boolean isNetworkConnected(Context context) {
		if (context != null) {
			ConnectivityManager manager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// With no active network this is null, which counts as disconnected.
			NetworkInfo network = manager.getActiveNetworkInfo();
			return network != null && network.isConnected();
		} else {
			return false;
		}
	}

	public static void openWifiSetting(Context context) {
		if (context != null) {
			Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
			// NEW_TASK lets this start from a context that is not an Activity, such as an
			// application context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	public static String formatSimpleDateTime(long dateTime) {
		return SIMPLE_DATE_TIME_FORMATTER.format(new Date(dateTime));
	}

	public static String formatSimpleDateTime(Calendar calendar) {
		int year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so index 2 becomes "03". The year is written unpadded and
		// every other field as two digits, giving 14 characters for a four-digit year.
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hours = calendar.get(Calendar.HOUR_OF_DAY);
		int minutes = calendar.get(Calendar.MINUTE);
		int seconds = calendar.get(Calendar.SECOND);
		StringBuilder sb = new StringBuilder();
		sb.append(year).append(formatTwoDigitNumber(month))
				.append(formatTwoDigitNumber(day))
				.append(formatTwoDigitNumber(hours))
				.append(formatTwoDigitNumber(minutes))
				.append(formatTwoDigitNumber(seconds));
		return sb.toString();
	}

	/**
	 * Interprets the millis in the default time zone and produces "yyyy/MM/dd HH:mm:ss".
	 */
	public static String formatDisplayDateTime(long dateTime) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(dateTime);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hours = calendar.get(Calendar.HOUR_OF_DAY);
		int minutes = calendar.get(Calendar.MINUTE);
		int seconds = calendar.get(Calendar.SECOND);
		StringBuilder sb = new StringBuilder();
		sb.append(year).append('/').append(formatTwoDigitNumber(month))
				.append('/').append(formatTwoDigitNumber(day)).append(' ')
				.append(formatTwoDigitNumber(hours)).append(':')
				.append(formatTwoDigitNumber(minutes)).append(':')
				.append(formatTwoDigitNumber(seconds));
		return sb.toString();
	}

	/**
	 * Gives the same layout as formatDisplayDateTime, for the moment Calendar.getInstance() is
	 * called.
	 */
	public static String formatDisplayDateTimeByCurrentMillis() {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hours = calendar.get(Calendar.HOUR_OF_DAY);
		int minutes = calendar.get(Calendar.MINUTE);
		int seconds = calendar.get(Calendar.SECOND);
		StringBuilder sb = new StringBuilder();
		sb.append(year).append('/').append(formatTwoDigitNumber(month))
				.append('/').append(formatTwoDigitNumber(day)).append(' ')
				.append(formatTwoDigitNumber(hours)).append(':')
				.append(formatTwoDigitNumber(minutes)).append(':')
				.append(formatTwoDigitNumber(seconds));
		return sb.toString();
	}

	public static String formatDisplayDate(Calendar calendar) {
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		StringBuilder sb = new StringBuilder();
		sb.append(year).append('/').append(formatTwoDigitNumber(month))
				.append('/').append(formatTwoDigitNumber(day));
		return sb.toString();
	}

	public static String formatDisplayTime(Calendar calendar) {
		int hours = calendar.get(Calendar.HOUR_OF_DAY);
		int minutes = calendar.get(Calendar.MINUTE);
		int seconds = calendar.get(Calendar.SECOND);
		StringBuilder sb = new StringBuilder();
		sb.append(formatTwoDigitNumber(hours)).append(':')
				.append(formatTwoDigitNumber(minutes)).append(':')
				.append(formatTwoDigitNumber(seconds));
		return sb.toString();
	}

	public static String formatTwoDigitNumber(int number) {
		// Pads with a leading zero, so 7 becomes "07". Wider values are not truncated, so 123
		// stays "123".
		return String.format("%02d", number);
	}

	/**
	 * 日時をCalendarに変換する。
	 */
	public static Calendar parseSimpleDateTime(String dateTime) {
		Calendar cal = Calendar.getInstance();
		// Expects at least 14 digits in yyyyMMddHHmmss order. All substrings are parsed before
		// set() runs, so a short, null or non-numeric input is logged and the calendar still holds
		// the current time. Milliseconds are never reset, even on success.
		try {
			cal.set(Integer.parseInt(dateTime.substring(0, 4)),
					Integer.parseInt(dateTime.substring(4, 6)) - 1,
					Integer.parseInt(dateTime.substring(6, 8)),
					Integer.parseInt(dateTime.substring(8, 10)),
					Integer.parseInt(dateTime.substring(10, 12)),
					Integer.parseInt(dateTime.substring(12, 14)));
		} catch (Exception ex) {
			LogUtils.e(TAG, ex.getMessage(), ex);
		}

		return cal;
	}

	public static Channel getChannel(ArrayList<Channel> channels, int channelId) {
		// Returns the first channel with a matching id, or null when none matches.
		Channel defaultChannel = null;
		for (Channel channel : channels) {
			if (channel.getId() == channelId) {
				defaultChannel = channel;
				break;
			}
		}
		return defaultChannel;
	}

	public static int getChannelIndex(ArrayList<Channel> channels, int channelId) {
		// Falls back to 0 when no id matches, which looks the same as a match at the first
		// position.
		int index = 0;
		int len = channels.size();
		for (int i = 0; i < len; i++) {
			if (channels.get(i).getId() == channelId) {
				index = i;
				break;
			}
		}
		return index;
	}

	public static SparseArray<Channel> parseChannelList(
			ArrayList<Channel> channels) {
		SparseArray<Channel> array = new SparseArray<Channel>(channels.size());
		for (Channel channel : channels) {
			// SparseArray.append falls back to put when keys are not increasing, so with a
			// duplicate id the later channel wins.
			array.append(channel.getId(), channel);
		}

		return array;
	}

	public static boolean writeJpegFile(Bitmap image, File dest) {
		if (image == null) {
			return false;
		}

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(dest);
			// Quality 100 is the JPEG maximum. The sync forces the bytes to storage before true is
			// returned. A null bitmap or an IOException returns false, and the close in finally
			// runs again on an already closed stream.
			image.compress(CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.getFD().sync();
			fos.close();
			return true;
		} catch (IOException ex) {
			LogUtils.e(TAG, ex.getMessage(), ex);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ex) {
					LogUtils.w(TAG, ex.getMessage(), ex);
				}
			}
		}

		return false;
	}

	public static void showSelectChannelToast(Context context) {
		// A null context skips the toast silently.
		if (context != null) {
			Toast.makeText(context, R.string.toast_select_channel_first,
					Toast.LENGTH_SHORT).show();
		}
	}

	public static void showPtzNotSupportedToast(Context context) {
		if (context != null) {
			Toast.makeText(context, R.string.toast_ptz_not_supported,
					Toast.LENGTH_SHORT).show();
		}
	}

	public static boolean isViewVisible(View view) {
		// Only VISIBLE counts. INVISIBLE, GONE and a null view all return false.
		return view != null && view.getVisibility() == View.VISIBLE;
	}
}
