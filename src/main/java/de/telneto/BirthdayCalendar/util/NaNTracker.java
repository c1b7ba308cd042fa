/*
 * Sends tracking events to a remote HTTP endpoint on a background thread pool and returns a Future
 * for each request. Each request gathers device data (Android ID, the phone device id when
 * permitted, time zone name), a per-install hash kept in shared preferences and, for install or
 * visit events, a Facebook attribution id. These are merged with the caller's parameters into one
 * query string and fetched with a GET. The Future yields the request URL on success and null on
 * rejected input or any failure.
 */
package de.telneto.BirthdayCalendar.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import de.telneto.BirthdayCalendar.BirthdayCalendarApplication;
import de.telneto.BirthdayCalendar.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Tracking events implementation from Nanigans.com
 */
public class NaNTracker {

	private static final double CLIENT_VERSION = 1.0D;
	/**
	 * One cached pool is shared by every instance, so each tracked event becomes one task and
	 * threads are created only as needed.
	 */
	private static final ExecutorService executorService = Executors.newCachedThreadPool();
	/**
	 * Read once in the constructor from the application context and sent as fb_app_id with every
	 * event.
	 */
	private String FB_APP_ID;

	public NaNTracker() {
		FB_APP_ID = getApplicationContext().getString(R.string.app_id); 
	}

	public Future<String> trackNanigansEvent(String uid, String type, String name, String revenue) {
		// Wraps the revenue string as a single-valued "value" parameter; the parameter class is an
		// inner class, so building it needs this instance.
		return this.trackNanigansEvent(uid, type, name, new NanigansEventParameter("value", new String[] { revenue }));
	}

	/**
	 * Input is checked inside the task, so a missing type or name still returns a Future, which
	 * yields null. The local class reads uid, type, name and eventParameter from this call.
	 */
	public Future<String> trackNanigansEvent(String uid, String type, String name, NanigansEventParameter... eventParameter) {
		class RequestCallable implements Callable<String> {
			
			private final Context context;
			
			RequestCallable(Context context) {
				this.context = context;
			}

			@Override
			public String call() throws Exception {
				String deviceId = null;
				try {
					// On failure the id stays null and nan_aid is left out of the request.
					deviceId = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
				} catch (Exception e) {
					e.printStackTrace();
				}

				String phoneDeviceId = null;
				try {
					// Without READ_PHONE_STATE the device id stays null and nan_did is left out.
					if (this.context.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
						phoneDeviceId = ((TelephonyManager) this.context.getSystemService("phone")).getDeviceId();
					}
				} catch (Exception e) {	}

				String tzname = null;
				try {
					// Non-daylight name in the short style; on failure nan_tz is omitted.
					tzname = Calendar.getInstance().getTimeZone().getDisplayName(false, TimeZone.SHORT);
				} catch (Exception e) {}

				// The hash is a 32-character hex UUID, created on first use and committed
				// synchronously; later events reuse it, so it stays stable across events for this
				// install.
				SharedPreferences settings = this.context.getSharedPreferences("nanTrackingPrefs", Context.MODE_PRIVATE);
				String nanHash = settings.getString("nan_hash", null);
				if (nanHash == null) {
					nanHash = UUID.randomUUID().toString().replaceAll("-", "");
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("nan_hash", nanHash);
					editor.commit();
				}

				// Validation runs after the hash is stored, so even a rejected first event creates
				// the persisted hash.
				if (type == null || type.trim().length() == 0) {
					System.out.println("TRACK EVENT ERROR: type required");
					return null;
				}

				if (name == null || name.trim().length() == 0) {
					System.out.println("TRACK EVENT ERROR: name required");
					return null;
				}

				String attribution = null;
				// Only install and visit events (in any letter case) query the Facebook app's
				// attribution provider; for other types, or when no row is found, fb_attr_id is
				// omitted.
				if (type.equalsIgnoreCase("install") || type.equalsIgnoreCase("visit")) {
					try {
						Cursor cursor = getApplicationContext().getContentResolver().query(Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider"),
								new String[] { "aid" }, null, null, null);
						if (cursor == null || !cursor.moveToFirst()) {
							System.out.println("TRACK EVENT ERROR: attribution id could not be found?!");
						} else {
							attribution = cursor.getString(cursor.getColumnIndex("aid"));
							if (attribution == null || attribution.trim().length() == 0) {
								System.out.println("TRACK EVENT : attribution is null/empty?!");
							}
						}
						if (cursor != null) {
							cursor.close();
						}
					} catch (Exception e) {
						System.out.println("Error getting FB attribution id!");
						e.printStackTrace();
					}
				}

				// The capacity is only a starting size; the list grows as fixed parameters are
				// appended.
				int count = eventParameter == null ? 0 : eventParameter.length;
				List<NanigansEventParameter> parameters = new ArrayList<>(count + 6);
				boolean uniqueSeen = false;
				if (eventParameter != null) {
					// Null entries and entries without a name or value are dropped. uniqueSeen
					// records whether the caller supplied its own "unique" parameter.
					for (NanigansEventParameter currParam : eventParameter) {
						if (currParam != null && currParam.name != null && currParam.value != null) {
							parameters.add(currParam);
							if (!uniqueSeen) {
								uniqueSeen = currParam.name.equals("unique");
							}
						}
					}
				}

				// Without a caller-supplied "unique", a fresh random hex value is added, so each
				// request carries one.
				if (!uniqueSeen) {
					parameters.add(new NanigansEventParameter("unique", new String[] { UUID.randomUUID().toString().replaceAll("-", "")}));
					uniqueSeen = true;
				}

				if (deviceId != null) {
					parameters.add(new NanigansEventParameter("nan_aid", new String[] { deviceId }));
				}

				if (phoneDeviceId != null) {
					parameters.add(new NanigansEventParameter("nan_did", new String[] { phoneDeviceId }));
				}

				if (tzname != null) {
					parameters.add(new NanigansEventParameter("nan_tz", new String[] { tzname }));
				}

				// Parameters are appended in a fixed order, and that order is the order they
				// appear in the query string.
				parameters.add(new NanigansEventParameter("nan_os", new String[] { Integer.toString(Build.VERSION.SDK_INT) }));
				parameters.add(new NanigansEventParameter("nan_dt", new String[] { "and" }));
				parameters.add(new NanigansEventParameter("type", new String[] { type }));
				parameters.add(new NanigansEventParameter("fb_app_id", new String[] { FB_APP_ID }));
				if (attribution != null) {
					parameters.add(new NanigansEventParameter("fb_attr_id", new String[] { attribution }));
				}

				if (uid != null) {
					parameters.add(new NanigansEventParameter("user_id", new String[] { uid }));
				}

				parameters.add(new NanigansEventParameter("name", new String[] { name }));
				parameters.add(new NanigansEventParameter("nan_hash", new String[] { nanHash }));
				// CLIENT_VERSION, sent as "1.0".
				parameters.add(new NanigansEventParameter("avers", new String[] { Double.toString(CLIENT_VERSION) }));
				if (!uniqueSeen) {
					parameters.add(new NanigansEventParameter("unique", new String[] { UUID.randomUUID().toString().replaceAll("-", "")	}));
				}

				InputStream in = null;
				ByteArrayOutputStream out = null;

				try {
					// Stays null until the first valid parameter, which starts the URL with the
					// endpoint and "?"; each later parameter is preceded by "&".
					StringBuilder address = null;
					Iterator<NanigansEventParameter> iter = parameters.iterator();

					while (iter.hasNext()) {
						NanigansEventParameter param = iter.next();
						if (param != null && param.name != null	&& param.value != null) {
							if (address == null) {
								address = new StringBuilder("https://api.nanigans.com/mobile.php?");
							} else {
								address.append("&");
							}

							// Values are URL-encoded as UTF-8 and names are not; for example
							// "value" with {"9.99"} becomes value=9.99, while "x" with {"a","b"}
							// becomes x[0]=a&x[1]=b.
							if (param.value.length == 1) {
								address.append(param.name).append("=").append(URLEncoder.encode(param.value[0], "UTF-8"));
							} else {
								// multi-valued parameters are sent as name[index]=value
								for (int i = 0; i < param.value.length; ++i) {
									if (i != 0) {
										address.append("&");
									}

									address.append(param.name).append("[").append(i).append("]=")
											.append(URLEncoder.encode(param.value[i], "UTF-8"));
								}
							}
						}
					}

					in = (new URL(address.toString())).openStream();
					// The whole response body is buffered in 1 KB reads, only so it can be logged.
					out = new ByteArrayOutputStream();
					
					byte[] buffer = new byte[1024];
					int read;
					
					while (true) {
						read = in.read(buffer);
						// End of stream: the request and its UTF-8 response are logged and the
						// request URL becomes the Future's result.
						if (read == -1) {
							System.out.println("TRACK EVENT REQUEST " + address.toString()	+ ",RESPONSE: " + out.toString("UTF-8"));
							return address.toString();
						}
						
						out.write(buffer, 0, read);
					}
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (Exception e) {}
					}

					if (out != null) {
						try {
							out.close();
						} catch (Exception e) {}
					}

				}
			}
		}

		// The task gets the application context rather than a caller's context.
		return executorService.submit(new RequestCallable(this.getApplicationContext()));
	}

	private Context getApplicationContext() {
		return BirthdayCalendarApplication.getContext();
	}

	/**
	 * Holds a name and one or more values; a value array of length 1 is sent as name=value, and
	 * longer arrays use indexed names.
	 */
	public class NanigansEventParameter {
		private final String name;
		private final String[] value;

		public NanigansEventParameter(String name, String... value) {
			this.name = name;
			this.value = value;
		}
	}
}
