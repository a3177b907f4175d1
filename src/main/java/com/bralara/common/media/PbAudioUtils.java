package com.bralara.common.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.webkit.MimeTypeMap;

import com.bralara.common.logging.PbLog;
import com.bralara.common.util.PbStringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * APIs for dealing with Android audio features, like media.
 *
 */
public class PbAudioUtils {

	private static final String logTag = PbLog.TAG(PbAudioUtils.class);

	private PbAudioUtils() {
	}

	/**
	 * Returns a Ringtone of the given Uri, or null if invalid (or none)
	 *
	 * @param context
	 *            The context to use.
	 * @param ringtoneUri
	 *            The Uri of the ringtone to return.
	 */
	public static Ringtone getRingtone(@NonNull Context context, Uri ringtoneUri) {
		return PbStringUtils.isNullOrEmpty(ringtoneUri) ? null : RingtoneManager.getRingtone(context, ringtoneUri);
	}

	/**
	 * Returns the name of the ringtone with the provided Uri, or null if
	 * invalid (or none).
	 * <p>
	 * If the ringtone's title is just the last path segment of the Uri (as
	 * when it has no title set), then null is returned.
	 *
	 * @param context
	 *            The context to use.
	 * @param ringtoneUri
	 *            The Uri of the ringtone to return.
	 */
	public static String getRingtoneName(@NonNull Context context, Uri ringtoneUri) {
		final Ringtone ringtone = getRingtone(context, ringtoneUri);
		final String title = ringtone != null ? ringtone.getTitle(context) : null;
		final String ringtoneName = (title != null && title.equals(ringtoneUri.getLastPathSegment())) ? null : title;
		return ringtoneName;
	}

	/**
	 * Constants for result codes of {@link PbAudioUtils#copyMediaFileTo(Context, int, String, String, String)}
	 *
	 */
	public enum CopyMediaFileToResult {
		/** Returned if the file failed to copy. */
		Failed,
		/** Returned if the file already existed in the output location. Not overwritten. */
		Exists,
		/** Returned if the file copied successfully. */
		Copied;
	}

	/**
	 * Copies the input file, which is represented by the provided raw resource
	 * id, to the desired destination file. Raw resource files are generally
	 * stored under res/raw/. The raw resource id is an integer, and can be
	 * found in R.java, also within the raw resource types.
	 * <p>
	 * The output file and destination directory will be created if they do not
	 * already exist. The specified output file name must have a file extension
	 * in its file name.
	 * <p>
	 * The output file, if copied successfully, will be added to the system's
	 * media content database within the specified content category.
	 *
	 * @param context
	 *            The context.
	 * @param inputFileId
	 *            The raw resource id of the input file.
	 *
	 * @param outputFileName
	 *            The name of the output file.
	 * @param outputTitle
	 *            The title to use in the media content database.
	 * @param publicContentCategory
	 *            The category in which to categorize the file in the media
	 *            content database. Pass in null or empty for
	 *            {@link Environment#DIRECTORY_MUSIC}.
	 * @return A {@link CopyMediaFileToResult} of the result.
	 */
	public static CopyMediaFileToResult copyMediaFileTo(@NonNull Context context, int inputFileId,
			@NonNull String outputFileName, String outputTitle, String publicContentCategory) {

		final int dotIndex = outputFileName.lastIndexOf('.');
		// Rejects both "tone" (index -1) and ".mp3" (index 0). "a.b.mp3" is accepted with the
		// extension "mp3".
		if (dotIndex <= 0) {
			throw new IllegalArgumentException("outputFileName must have a file name and extension");
		}
		if (PbStringUtils.isNullOrEmpty(outputTitle)) {
			// Only the last extension is dropped, so "alert.v2.ogg" gives the title "alert.v2".
			outputTitle = outputFileName.substring(0, outputFileName.lastIndexOf('.'));
		}

		if (PbStringUtils.isNullOrEmpty(publicContentCategory)) {
			publicContentCategory = Environment.DIRECTORY_MUSIC;
		}

		boolean result = false;

		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return CopyMediaFileToResult.Failed;
		}

		Resources resources = context.getResources();
		InputStream iStream = null;
		OutputStream oStream = null;

		File targetDirectory = Environment.getExternalStoragePublicDirectory(publicContentCategory);
		// The mkdirs result is ignored. If the directory is missing, FileOutputStream throws
		// FileNotFoundException and Failed is returned.
		targetDirectory.mkdirs();
		String extension = outputFileName.substring(dotIndex + 1);
		// Null for an unknown extension; the null is still stored and passed to the scanner.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

		File file = new File(targetDirectory, outputFileName);
		// An existing file is never overwritten, and its media store row is left as it is.
		if (file.exists()) {
			return CopyMediaFileToResult.Exists;
		}
		try {
			iStream = resources.openRawResource(inputFileId);
			oStream = new FileOutputStream(file);

			final byte[] buf = new byte[1024];
			int len;
			while ((len = iStream.read(buf)) > 0) {
				oStream.write(buf, 0, len);
			}

			String filePath = file.getAbsolutePath();

			// Exactly one flag is true for these five categories; any other category leaves all
			// five false.
			final boolean isAlarm = Environment.DIRECTORY_ALARMS.equals(publicContentCategory);
			final boolean isMusic = Environment.DIRECTORY_MUSIC.equals(publicContentCategory);
			final boolean isNotification = Environment.DIRECTORY_NOTIFICATIONS.equals(publicContentCategory);
			final boolean isPodcast = Environment.DIRECTORY_PODCASTS.equals(publicContentCategory);
			final boolean isRingtone = Environment.DIRECTORY_RINGTONES.equals(publicContentCategory);

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, filePath);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
			values.put(MediaStore.MediaColumns.TITLE, outputTitle);
			values.put(MediaStore.Audio.Media.IS_ALARM, isAlarm);
			values.put(MediaStore.Audio.Media.IS_MUSIC, isMusic);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, isNotification);
			values.put(MediaStore.Audio.Media.IS_PODCAST, isPodcast);
			values.put(MediaStore.Audio.Media.IS_RINGTONE, isRingtone);

			final Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(filePath);
			final ContentResolver contentResolver = context.getContentResolver();

			// Deleting any row with the same path before inserting keeps a single media store
			// entry per file path, even after earlier copies were removed from disk.
			contentResolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { filePath });
			final Uri newUri = contentResolver.insert(contentUri, values);
			// Copied requires a Uri from the insert. If the insert fails, the copied file stays on
			// disk but Failed is returned.
			if (newUri != null) {
				MediaScannerConnection.scanFile(context, new String[] { filePath },
						new String[] { mimeType }, null);
				result = true;
			}
		} catch (FileNotFoundException e) {
			PbLog.w(logTag, "copyMediaFileTo: EXCEPTION", e);
		} catch (IOException e) {
			PbLog.w(logTag, "copyMediaFileTo: EXCEPTION", e);
			file.delete();
		} finally {
			// Close failures are ignored and do not change the result.
			if (oStream != null) {
				try {
					oStream.close();
				} catch(IOException e) {};
			}
			if (iStream != null) {
				try {
					iStream.close();
				} catch(IOException e) {};
			}
		}
		return result ? CopyMediaFileToResult.Copied : CopyMediaFileToResult.Failed;
	}
}
