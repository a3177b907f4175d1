/*
 * Queues text for speaking through one process-wide TextToSpeech engine held in static fields.
 * initialize creates the engine once, and its init callback runs asynchronously. Until that
 * callback reports success, speak only stores texts in pendingTexts. The callback then picks a
 * language for the default locale and sends the stored texts to the engine in order. stop shuts
 * the engine down and resets the state, so initialize can start a new engine.
 */
package com.bralara.common.os;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import com.bralara.common.util.PbStringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Convenience wrapper for {@link TextToSpeech}.
 *
 */
public class PbTextToSpeech {

	private static TextToSpeech tts;
	private static boolean initialized;

	private static final List<String> pendingTexts = new ArrayList<String>();

	public static void initialize(Context context) {
		if (tts != null)
			return;

		tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {

			@Override
			public void onInit(int status) {
				// stop() may have shut the engine down before initialization finished, and the
				// callback then does nothing.
				if (tts == null)
					return;

				initialized = status == TextToSpeech.SUCCESS;

				if (!initialized) {
					tts.shutdown();
					tts = null;
				}

				if (initialized) {
					// Check locale and see if Text To Speech is available in
					// this locale, and if so, then set the default language to
					// the current locale

					Locale locale = Locale.getDefault();

					boolean hasVariant = (locale.getVariant() != null)
							&& (locale.getVariant().length() > 0);
					boolean hasCountry = (locale.getCountry() != null)
							&& (locale.getCountry().length() > 0);
					int availability = tts.isLanguageAvailable(locale);

					// The default locale is applied only when the engine supports it as precisely
					// as the locale is specified. For example, en_US is set when availability is
					// LANG_COUNTRY_AVAILABLE but not when it is only LANG_AVAILABLE, and any
					// locale is set when availability is LANG_COUNTRY_VAR_AVAILABLE.
					boolean setParameters = ((hasVariant == false)
							&& (hasCountry == false) && (availability == TextToSpeech.LANG_AVAILABLE))
							|| ((hasVariant == false) && (hasCountry == true) && (availability == TextToSpeech.LANG_COUNTRY_AVAILABLE))
							|| (availability == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE);

					if (setParameters == true) {
						tts.setLanguage(locale);
					}

					for (Iterator<String> iter = pendingTexts.iterator(); iter
							.hasNext();) {
						String text = iter.next();

						iter.remove();

						// initialized is already true here, so speak hands the text straight to
						// the engine with QUEUE_ADD instead of re-queuing it, and the texts play
						// in the order they were stored.
						speak(text, false);
					}
				}
			}
		});
	}

	public static boolean isInitializingOrInitialized() {
		return tts != null;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public static void clear() {
		pendingTexts.clear();

		if (initialized)
			tts.stop();
	}

	public static void stop() {
		clear();

		if (tts != null) {
			if (initialized)
				tts.stop();
			tts.shutdown();
			tts = null;
			initialized = false;
		}
	}

	public static void speak(String text) {
		speak(text, false);
	}

	public static void speak(String text, boolean interrupt) {
		if (PbStringUtils.isNullOrEmpty(text))
			return;

		if (initialized) {
			tts.speak(text, interrupt ? TextToSpeech.QUEUE_FLUSH
					: TextToSpeech.QUEUE_ADD, null);
		} else {
			// Only the text is stored, not the interrupt flag, so a text given before a successful
			// init is later spoken with QUEUE_ADD.
			pendingTexts.add(text);
		}
	}
}
