package com.bralara.common.util;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Null-tolerant counterparts of java.util.Objects helpers.
 */
public class PbObjects {

	private PbObjects() {
	}

	public static boolean equals(Object a, Object b) {
		// Two nulls are equal; a null first argument never calls equals().
		return a == b || (a != null && a.equals(b));
	}

	/**
	 * Arrays are compared by content, recursing into nested Object arrays. Arrays of different
	 * element types, such as int[] against long[], fall through to a.equals(b), which for arrays
	 * compares references only, so they are unequal.
	 */
	public static boolean deepEquals(Object a, Object b) {
		if (a == b)
			return true;

		if (a == null || b == null)
			return false;

		if (a instanceof Object[] && b instanceof Object[])
			return Arrays.deepEquals((Object[]) a, (Object[]) b);

		if (a instanceof boolean[] && b instanceof boolean[])
			return Arrays.equals((boolean[]) a, (boolean[]) b);

		if (a instanceof byte[] && b instanceof byte[])
			return Arrays.equals((byte[]) a, (byte[]) b);

		if (a instanceof char[] && b instanceof char[])
			return Arrays.equals((char[]) a, (char[]) b);

		if (a instanceof double[] && b instanceof double[])
			return Arrays.equals((double[]) a, (double[]) b);

		if (a instanceof float[] && b instanceof float[])
			return Arrays.equals((float[]) a, (float[]) b);

		if (a instanceof int[] && b instanceof int[])
			return Arrays.equals((int[]) a, (int[]) b);

		if (a instanceof long[] && b instanceof long[])
			return Arrays.equals((long[]) a, (long[]) b);

		if (a instanceof short[] && b instanceof short[])
			return Arrays.equals((short[]) a, (short[]) b);

		return a.equals(b);
	}

	public static int hashCode(Object o) {
		// Null hashes to 0.
		return (o != null ? o.hashCode() : 0);
	}

	public static int hash(Object... values) {
		// Order matters, and each null element contributes 0; hash() with no arguments gives 1.
		return Arrays.hashCode(values);
	}

	public static String toString(final Object object) {
		// Null becomes the string "null".
		return String.valueOf(object);
	}

	public static String toString(final Object object, final String nullDefault) {
		// Null returns nullDefault, which may itself be null.
		return object != null ? object.toString() : nullDefault;
	}

	public static String hashCodeHexString(final Object object) {
		// Null gives null, unlike toString(Object), which gives "null".
		return object == null ? null : Integer.toHexString(object.hashCode());
	}

	/**
	 * Compares two objects for order. Returns a negative integer, zero, or a positive integer if the
	 * first
	 * object is less than, equal to, or greater than the second.
	 *
	 * <p>The specified comparator determines the order relation for the objects.
	 *
	 * <p>Although it is generally not recommended, comparator c may yield a comparison of "0" without the
	 * objects being equal.
	 *
	 * @param o1         The first object.
	 * @param o2         The second object.
	 * @param comparator The {@link Comparator} to use.
	 * @param <T>        The compatible object (super)type.
	 * @return A negative integer, zero, or a positive integer if the first object is less than,
	 * equal to, or greater than the second; zero if both are the same reference.
	 */
	public static <T> int compare(final T o1, final T o2, final Comparator<? super T> comparator) {
		// The same reference, including two nulls, returns 0 without calling the comparator. A
		// single null is passed on, so the comparator must accept it.
		if (o1 == o2) {
			return 0;
		}

		return comparator.compare(o1, o2);
	}

	/**
	 * Checks that the specified object reference is not {@code null}. This method
	 * is designed primarily for doing parameter validation in methods and
	 * constructors, as demonstrated below: <blockquote><pre> public Foo(Bar
	 * bar) { this.bar = Objects.requireNonNull(bar); } </pre> </blockquote>
	 *
	 * @param obj the object reference to check for nullity
	 * @param <T> the type of the reference
	 * @return {@code obj} if not {@code null}
	 * @throws NullPointerException if {@code obj} is {@code null}
	 * @see java.util.Objects#requireNonNull(Object obj)
	 */
	public static <T> T requireNonNull(final T obj) {
		// Returns the argument so the check can sit inline in an assignment.
		if (obj == null)
			throw new NullPointerException();
		return obj;
	}

	/**
	 * Checks that the specified object reference is not {@code null} and throws a
	 * customized {@link NullPointerException} if it is. This method is designed
	 * primarily for doing parameter validation in methods and constructors with
	 * multiple parameters, as demonstrated below: <blockquote><pre> public
	 * Foo(Bar bar, Baz baz) { this.bar = Objects.requireNonNull(bar,
	 * "bar must not be null"); this.baz = Objects.requireNonNull(baz, "baz must
	 * not be null"); } </pre> </blockquote>
	 *
	 * @param obj     the object reference to check for nullity
	 * @param message detail message to be used in the event that a {@code
	 *                NullPointerException} is thrown
	 * @param <T>     the type of the reference
	 * @return {@code obj} if not {@code null}
	 * @throws NullPointerException if {@code obj} is {@code null}
	 * @see java.util.Objects#requireNonNull(Object obj, String message)
	 */
	public static <T> T requireNonNull(T obj, String message) {
		if (obj == null)
			throw new NullPointerException(message);
		return obj;
	}

	/**
	 * Returns {@code true} if the provided reference is {@code null} otherwise
	 * returns {@code false}.
	 *
	 * @param obj a reference to be checked against {@code null}
	 * @return {@code true} if the provided reference is {@code null} otherwise
	 * {@code false}
	 * @see java.util.Objects#isNull(Object obj)
	 * @see java.util.Objects#nonNull
	 */
	public static boolean isNull(Object obj) {
		return obj == null;
	}

	/**
	 * Returns {@code true} if the provided reference is non-{@code null}
	 * otherwise returns {@code false}.
	 *
	 * @param obj a reference to be checked against {@code null}
	 * @return {@code true} if the provided reference is non-{@code null}
	 * otherwise {@code false}
	 * @see java.util.Objects#nonNull(Object obj)
	 * @see java.util.Objects#isNull
	 */
	public static boolean nonNull(Object obj) {
		return obj != null;
	}
}
