/*
 * Wraps Html.fromHtml so callers get one API across Android versions. On N and later the
 * flags-taking overload is used; earlier versions call the older overload and drop any flags.
 */
package com.bralara.common.util;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

public class PbHtml {
	private PbHtml() {
	}

	@SuppressWarnings("deprecation")
	public static Spanned fromHtml(String source) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// Uses FROM_HTML_MODE_LEGACY on N and later. Below N the flags are ignored anyway, so
			// 0 is passed.
			return fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
		}

		return fromHtml(source, 0);
	}

	@SuppressWarnings("unused")
	public static Spanned fromHtml(String source, int flags) {
		return fromHtml(source, flags, null, null);
	}

	@SuppressWarnings("deprecation")
	public static Spanned fromHtml(String source, final int flags, Html.ImageGetter imageGetter, Html.TagHandler tagHandler) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return Html.fromHtml(source, flags, imageGetter, tagHandler);
		}

		return Html.fromHtml(source, imageGetter, tagHandler);
	}

}
