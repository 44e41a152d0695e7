/*
 * Static helpers: Hangul initial-consonant search matching, size and date formatting, path and
 * number parsing, view teardown, external SD card discovery, MD5 hashing, float math, unique file
 * naming and a file-backed debug log. The two matching methods scan the same way and both lean on
 * isChoSung and getChoSung, which in turn depend on the order of CHO_SUNG. All state is static and
 * shared; the second static block prepares the log directory and a shutdown hook, and log opens
 * its writer lazily on first call.
 */
package com.pelnevex.tekview;

import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class Utils {
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.US);
	/**
	 * Must stay in ascending order, because isChoSung looks characters up with
	 * Arrays.binarySearch. The position of each entry is also the row index computed in
	 * getChoSung.
	 */
	private static final char[] CHO_SUNG = new char[] 
			{ 0x3131, 0x3132, 0x3134, 0x3137, 0x3138, 0x3139, 0x3141, 0x3142, 0x3143, 0x3145, 0x3146, 0x3147, 0x3148, 0x3149, 0x314A, 0x314B, 0x314C, 0x314D, 0x314E };
	/**
	 * Top-level mount roots that getExternalSdCardPath accepts when scanning /proc/mounts.
	 */
	private static final Set<String> EXT_DIRS;
	static {
		EXT_DIRS = new HashSet<String>();
		EXT_DIRS.add("/storage");
		EXT_DIRS.add("/Storage");
		EXT_DIRS.add("/mnt");
		EXT_DIRS.add("/removable");
		EXT_DIRS.add("/Removable");
	}
	
	/**
	 * Matches the characters of string, in order, as a subsequence of findString and returns the
	 * findString index of each match. A choseong jamo in string matches any syllable with that
	 * initial consonant. Example: string "ab", findString "xaxb" gives [1, 3]. Matching stops at
	 * the first character that finds nothing, so the list can be shorter than string; a full match
	 * means size == string.length().
	 */
	public static List<Integer> getMatchPos(String string, String findString) {
		final List<Integer> posList = new ArrayList<Integer>();
		// findString shorter than string can never hold it as a subsequence, so the result is
		// empty.
		if(string == null || findString == null || findString.length() < string.length()) {
			return posList;
		}
		
		int index = 0;
		for(int i = 0; i < string.length(); i++) {
			char ch = string.charAt(i);
			boolean isChoSung = isChoSung(ch);
			boolean matched = false;
			// index is not reset between characters of string, so each match must come after the
			// previous one.
			for( ; index < findString.length(); ) {
				char chNow = findString.charAt(index);
				if(isChoSung) {
					if(ch == getChoSung(chNow)) {
						matched = true;
						posList.add(index);
						index++;
						break;
					}
				} else {
					if(ch == chNow) {
						matched = true;
						posList.add(index);
						index++;
						break;						
					}
				}
				index++;
			}
			if(!matched) {
				// 이 경우 하나도 맞지 않는다.
				break;
			}
		}
		return posList;
	}
	
	/**
	 * Same forward scan as getMatchPos, but it only counts matches. An empty string always
	 * matches. Null arguments are not checked.
	 */
	public static boolean isMatch(String string, String findString) {
		// string전체가 findString과 일치하면 true
		if(findString.length() >= string.length()) {
			int index = 0;
			int matchCount = 0;
			for(int i = 0; i < string.length(); i++) {
				char ch = string.charAt(i);
				boolean isChoSung = isChoSung(ch);
				for( ; index < findString.length(); ) {
					char chNow = findString.charAt(index);
					if(isChoSung) {
						if(ch == getChoSung(chNow)) {
                            matchCount++;
							index++;
							break;
						}
					} else {
						if(ch == chNow) {
                            matchCount++;
							index++;
							break;
						}
					}
                    index++;
				}
			}
            // Once findString is used up, later characters of string add nothing, so the count
            // falls short.
            if(matchCount >= string.length()) return true;
		}

		return false;
	}
	
	public static boolean isChoSung(char ch) {
		return Arrays.binarySearch(CHO_SUNG, ch) >= 0;
	}
	
	/**
	 * 0xAC00..0xD7A3 is the Unicode Hangul syllable block, and each initial consonant covers 588
	 * consecutive syllables. Example: 0xAC4C gives (0xAC4C - 0xAC00) / 588 = 1, so it maps to
	 * CHO_SUNG[1]. Any other character is returned unchanged.
	 */
	public static char getChoSung(char ch) {
		if(ch >= 0xAC00 && ch <= 0xD7A3) {
			int index = (ch - 0xAC00) / 588;
			ch = CHO_SUNG[index];
		}
		
		return ch;
	}
	
	public static String getChoSung(String string) {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < string.length(); i++) {
			char ch = string.charAt(i);
			sb.append(getChoSung(ch));
		}
		
		return sb.toString();
	}
	
	public static String getFileSize(final long sizeLong) {
		String size = "";
		// Integer division picks the largest unit with a whole value; the double division keeps
		// the fraction. Example: 1536 gives 1536 / 1024 = 1, so "1.50 KB". Zero and negative sizes
		// fall through to bytes.
		if(sizeLong / 1024 / 1024 / 1024 > 0) { // GB
			size = String.format(Locale.US, "%,.2f GB", sizeLong / 1024.0 / 1024.0 / 1024.0);
		} else if(sizeLong / 1024 / 1024 > 0) { // MB
			size = String.format(Locale.US, "%,.2f MB", sizeLong / 1024.0 / 1024.0);
		} else if(sizeLong / 1024 > 0) { // KB
			size = String.format(Locale.US, "%,.2f KB", sizeLong / 1024.0);
		} else {
			size = String.format(Locale.US, "%,d B", sizeLong); // %d : 1,234, %f ; 1,234.56
		}
		return size;
	}
	
	/**
	 * Formats epoch milliseconds in the default time zone with the shared sdf.
	 */
	public static String getFileDate(final long dateLong) {
		return sdf.format(new Date(dateLong));
	}
	
	/**
	 * Canonical resolution can throw IOException; the absolute path is returned unresolved
	 * instead.
	 */
	public static String getCanonicalPath(File file) {
		String path;
		try {
			path = file.getCanonicalPath();
		} catch (IOException e) {
			path = file.getAbsolutePath();
		}
		return path;
	}
	
	/**
	 * Flattens a path into one file name, e.g. "/a/b.txt" becomes "_a_b.txt".
	 */
	public static String getCacheName(String fileName) {
		return fileName.replace("/", "_");
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException for null as well as bad text, so both return 0
	 * here, or defaultValue below.
	 */
	public static int parseInt(final String str) {
		int result = 0;
		try {
			result = Integer.parseInt(str);
		} catch (NumberFormatException e) {}
		return result;
	}
	public static int parseInt(final String str, int defaultValue) {
		int result = defaultValue;
		try {
			result = Integer.parseInt(str);
		} catch (NumberFormatException e) {}
		return result;
	}

	/**
	 * Children are recursed before removeAllViews, since afterwards getChildCount would be 0.
	 * AdapterView is skipped because it rejects removeAllViews with UnsupportedOperationException.
	 */
	public static void recursiveRecycle(View root) {
		if(root != null) {
			root.setBackgroundDrawable(null);

			if (root instanceof ViewGroup) {
				final ViewGroup group = (ViewGroup) root;

				final int count = group.getChildCount();
				for (int i = 0; i < count; ++i) {
					recursiveRecycle(group.getChildAt(i));
				}

				if (!(root instanceof AdapterView)) {
					group.removeAllViews();
				}
			}

			if (root instanceof ImageView) {
				((ImageView) root).setImageDrawable(null);
			}
		}
	}

	/**
	 * Tries three sources in order and returns null if none gives a path. First is the first entry
	 * of SECONDARY_STORAGE, taken without an existence check. Next is the third field of a
	 * "dev_mount sdcard" line in vold.fstab. Last is the mount-point field of /proc/mounts. The
	 * last two only accept an existing directory that differs from the primary external storage
	 * path.
	 */
	public static String getExternalSdCardPath() {
		String extDirInternal = null;

		String extDir = System.getenv("SECONDARY_STORAGE");
		if(extDir != null && !extDir.equals("")) {
			String[] items;
			items = extDir.split(File.pathSeparator);
			extDirInternal = items[0];
		} else { // 두번째 방법. VOLD.FSTAB
			String tempDir = Environment.getExternalStorageDirectory().getAbsolutePath();

			File file = new File("/system/etc/vold.fstab");
			if(file.exists()) {
				BufferedReader reader = null;
				try {
					reader = new BufferedReader(new FileReader(file));
					for(String str; (str = reader.readLine()) != null; ) {
						if(str.startsWith("dev_mount sdcard")) {
							String[] items = str.split("\\s");
							extDir = items[2];
							File lastDir = new File(extDir);
							if(lastDir.exists() && !extDir.equals(tempDir)) {
								extDirInternal = extDir;
								break;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if(reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
						}
					}
				}
			}

			if(extDirInternal == null) {
				file = new File("/proc/mounts");
				if (file.exists()) {
					BufferedReader reader = null;
					try {
						reader = new BufferedReader(new FileReader(file));
						for (String str; (str = reader.readLine()) != null; ) {
							String[] items = str.split("\\s");
							extDir = items[1];
							// accept only mount points under known external roots, skipping system mounts
							int index = extDir.indexOf("/", 1);
							if(index != -1) {
								String dir = extDir.substring(0, index);
								if(EXT_DIRS.contains(dir) && !extDir.contains(".")
										&& !extDir.contains("asec") && !extDir.contains("obb")
										&& !extDir.contains("secure") && !extDir.contains("debugfs")) {
									if (new File(extDir).exists() && !extDir.equals(tempDir)) {
										extDirInternal = extDir;
										break;
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if(reader != null) {
							try {
								reader.close();
							} catch (IOException e) {
							}
						}
					}
				}
			}

		}
		return extDirInternal;
	}
	
	/**
	 * Encodes with the platform default charset. BigInteger.toString(16) drops leading zeros, so
	 * the hex can be shorter than 32 characters. If MD5 is unavailable, the input itself is
	 * returned.
	 */
	public static String getMD5Hash(String s) {
		MessageDigest m = null;

		try {
			m = MessageDigest.getInstance("MD5");
			byte[] data = s.getBytes();
			m.update(data, 0, data.length);
			BigInteger i = new BigInteger(1, m.digest());
			return i.toString(16);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return s;
	}
	
	/**
	 * Approximately 180 / π.
	 */
	private static final float RAD_TO_DEG = 57.295784F;

	public static float degrees(float radians) {
		return RAD_TO_DEG * radians;
	}

	public static float dist(float x1, float y1, float x2, float y2) {
		float xS = x2 - x1;
		float yS = y2 - y1;
		return (float)Math.sqrt(xS * xS + yS * yS);
	}


	public static float abs(float value) {
		return value > 0 ? value : -value;
	}

	public static float atan(float value) {
		return (float) Math.atan(value);
	}

	/**
	 * Fixed-point rounding with 24 fractional bits. Adding 0x800000 (half of 1 << 24) before the
	 * arithmetic shift rounds half up. Example: 2.5 gives 41943040 + 8388608 = 50331648 >> 24 = 3,
	 * and -2.5 gives -33554432 >> 24 = -2.
	 */
	public static int round(float value) {
		long newValue = (long) (MULTIPLY_24 * value);
		return (int) ((newValue + 0x800000L) >> 24);
	}

	private static final float MULTIPLY_24 = (1 << 24);

	/**
	 * 파일명 변경: 이미 있으면 이름 뒤에 "_번호"를 붙인다.
	 */
	public static File rename(File outFile) {
		// Splits at the last "." of the absolute path and tries suffixes _1, _2 and so on until a
		// name is free. Example: "/d/a.txt" gives "/d/a_1.txt". Only a File is returned; nothing
		// is created on disk.
		if (outFile.exists()) {
			String outFileName = outFile.getAbsolutePath();
			int t = outFileName.lastIndexOf(".");
			String body = outFileName;
			String ext = "";
			if (t != -1) {
				body = outFileName.substring(0, t);
				ext = outFileName.substring(t);
			}
			int i = 1;
			while ((new File(body + "_" + i + ext)).exists()) {
				i++;
			}
			outFileName = body + "_" + i + ext;
			outFile = new File(outFileName);
		}
		return outFile;
	}

    private static SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.KOREA);
    private static PrintWriter pw = null;
    private static File backupDir;
    static {
        backupDir = new File(Constrants.BACKUP_DIR);
        try {
            if (!backupDir.exists()) {
                backupDir.mkdirs();
            }
        }
        catch (Exception e) {
        }
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                if (pw != null) {
                    pw.close();
                }
            }
        });
    }
    /**
     * Throws and catches an exception only to read the call stack, then appends the caller's
     * class, method and line number to msg.
     */
    public static void log(String msg) {
        try {
            throw new Exception();
        } catch (Exception e) {
            StackTraceElement[] ses = e.getStackTrace();
            StackTraceElement se = null;
            for (int i = 0; i < ses.length; i++) {
                se = ses[i];
                // contains is case-sensitive. If no frame matches, se is left at the last frame
                // examined.
                if (se.getClassName().contains("TekView")) {
                    break;
                }
            }
            if (se == null) {
                se = ses[1];
            }
            String trace = String.format(Locale.US, "%s.%s(%d)", se.getClassName(), se.getMethodName(), se.getLineNumber());
            msg = msg + " : " + trace;
            try {
                if (pw == null) {
                    // Opened once per process with auto-flush. FileWriter without append
                    // overwrites any earlier file.
                    pw = new PrintWriter(new FileWriter(new File(backupDir, "tekview-debug.txt")), true);
                }
                // Any failure is swallowed, and then the logcat line below is skipped too.
                pw.println(String.format("%s %s", sdf2.format(new Date()), msg));
                Log.i("TekView", msg);
            } catch (Exception e1) {
            }
        }
    }
}
