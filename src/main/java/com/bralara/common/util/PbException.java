/*
 * Unchecked exception that keeps an optional inner exception in its own field instead of passing
 * it to the superclass as the cause, and prints both messages in a compact toString.
 */
package com.bralara.common.util;

@SuppressWarnings({"UnusedDeclaration"})
public class PbException extends RuntimeException {
	private final Exception mInnerException;

	public PbException(final String message, final String messageToWrap) {
		this(message, messageToWrap, null);
	}

	public PbException(final String message, final Exception innerException) {
		this(message, null, innerException);
	}

	public PbException(final String message, final String messageToWrap, final Exception innerException) {
		// A non-null messageToWrap replaces message entirely, so ("a", "b", null) gives
		// getMessage() "b".
		super(messageToWrap != null ? messageToWrap : message);

		mInnerException = innerException;
	}

	public Exception getInnerException() {
		return mInnerException;
	}

	@Override
	public String toString() {
		// Builds Name("message", mInnerException=InnerName("inner")), with names from
		// getShortClassName. Empty or null messages are left out, and the comma appears only when
		// both parts are present.
		final StringBuilder sb = new StringBuilder();

		sb.append(PbStringUtils.getShortClassName(this));
		sb.append('(');

		final String message = getMessage();
		if (!PbStringUtils.isNullOrEmpty(message)) {
			sb.append('"').append(message).append('"');

			if (mInnerException != null) {
				sb.append(", ");
			}
		}

		if (mInnerException != null) {
			sb.append("mInnerException=").append(PbStringUtils.getShortClassName(mInnerException)).append('(');

			final String innerExceptionMessage = mInnerException.getMessage();
			if (!PbStringUtils.isNullOrEmpty(innerExceptionMessage)) {
				sb.append('"').append(innerExceptionMessage).append('"');
			}

			sb.append(')');
		}

		sb.append(')');

		return sb.toString();
	}
}
