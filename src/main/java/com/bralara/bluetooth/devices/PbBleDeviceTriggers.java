package com.bralara.bluetooth.devices;

import java.util.Iterator;
import java.util.Set;

/**
 * Contains a collection of Triggers for changes in device property values.<br>
 * <br>
 * Each {@code Trigger} describes an "instruction", so to speak, to update a property based on
 * information received from a device.
 */
public class PbBleDeviceTriggers {

    /**
     * Base class for triggers that update a device property.
     *
     */
    public static class Trigger<T> {

        /**
         * The following convenience function converts a {@code Set<Trigger<?>>} into something
         * human-readable using {@code Trigger.toString()} to build the result.
         *
         * @param instructions
         * @return a {@code String} representation of {@code instructions}
         */
        public static String toString(Set<Trigger<?>> instructions) {
            // A null set prints "null", and an empty one prints "[]".
            if (instructions == null)
                return "null";

            StringBuilder sb = new StringBuilder();
            sb.append('[');

            // The separator goes only between items, giving [A, B].
            Iterator<Trigger<?>> i = instructions.iterator();
            while (i.hasNext()) {
                sb.append(i.next());
                if (i.hasNext()) {
                    sb.append(", ");
                }
            }

            sb.append(']');
            return sb.toString();
        }

        /**
         * The triggered instruction to be executed immediately
         */
        protected final boolean mIsImmediate;

        /***
         * Indicates that the value changed when the trigger fired
         */
        protected boolean mIsChanged;

        /**
         * The trigger's value
         */
        protected T mValue;

        /**
         * Constructs a {@code Trigger}.  If {@code isImmediate} is {@code true} then the property
         * is updated immediately.
         *
         * @param isImmediate
         * @param value
         */
        protected Trigger(boolean isImmediate, T value) {
            // All subclasses here pass autoboxed primitives, which are never null.
            if (value == null) {
                throw new IllegalArgumentException("value must not be null");
            }
            mIsImmediate = isImmediate;
            mValue = value;
        }

        @Override
        public String toString() {
            // hashCode is per class, so two triggers of the same type print the same hex tag.
            return getClass().getSimpleName()
                + '@' + Integer.toHexString(hashCode())
                + "{mValue=" + mValue
                + ", mIsImmediate=" + mIsImmediate
                + ", mIsChanged=" + mIsChanged
                + "}";
        }

        /**
         * Checks whether two {@code Trigger}s are equivalent.<br>
         * <br>
         * Two {@code Trigger}s are considered to be equivalent if and only if they are the
         * exact same subclass.
         *
         * @return <code>true</code> if and only if {@code this.getClass()} and {@code obj.getClass()}
         * are the same subclass, <code>false</code> otherwise.
         */
        @Override
        public boolean equals(Object obj) {
            // Value, mIsImmediate and mIsChanged are ignored. In a Set<Trigger<?>>, a second
            // trigger of the same type is not added and the first one stays.
            return obj != null && getClass() == obj.getClass();
        }

        /**
         * @return a hash code for {@code this}, which is the same as {@code this.getClass().hashCode()}.
         */
        @Override
        public int hashCode() {
            return getClass().hashCode();
        }

        /**
         * Gets the value contained in this {@code Trigger}.
         *
         * @return the trigger value.
         */
        public T getValue() {
            return mValue;
        }

        /**
         * Gets the {@code boolean} value specifying whether the trigger is to be immediately executed.
         *
         * @return <code>true</code> if the trigger is to be immediately executed,
         * <code>false</code> otherwise.
         */
        public boolean isImmediate() {
            return mIsImmediate;
        }

        /**
         * Sets the {@code boolean} value specifying whether this trigger represents a net change to the
         * underlying property's value (whether it was actually fired, so to speak).
         *
         * @param isChanged
         * @return {@code isChanged}
         */
        final boolean setIsChanged(boolean isChanged) {
            // Package-private and final: only code in this package sets the flag, and subclasses
            // cannot change how.
            mIsChanged = isChanged;
            return getIsChanged();
        }

        /**
         * Gets the {@code boolean} value specifying whether this trigger represents a net change to
         * the underlying property's value (whether it was actually fired, so to speak).
         *
         * @return <code>true</code> if this trigger represents a net change to the underlying
         * property's value, <code>false</code> otherwise.
         */
        public boolean getIsChanged() {
            return mIsChanged;
        }
    }

    /**
     * Protected also gives package access, so classes in this package can still construct it.
     */
    public static class TriggerAdvertisementSpeed extends Trigger<Integer> {
        protected TriggerAdvertisementSpeed(int speedLevel) {
            super(true, speedLevel);
        }
    }

    public static class TriggerAlertLevel extends Trigger<Integer> {
        public TriggerAlertLevel(int alertLevel) {
            super(true, alertLevel);
        }
    }

    public static class TriggerBeepingAndFlashing extends Trigger<Boolean> {
        public TriggerBeepingAndFlashing(boolean beeping) {
            super(true, beeping);
        }
    }

    public static class TriggerBatteryCharging extends Trigger<Boolean> {
        public TriggerBatteryCharging(boolean charging) {
            super(true, charging);
        }
    }

    /**
     * Battery, signal and temperature triggers are not immediate. Clicks, alerts, speed, scan,
     * beeping, charging and motion are.
     */
    public static class TriggerBatteryLevelPercent extends Trigger<Integer> {
        public TriggerBatteryLevelPercent(int percent) {
            super(false, percent);
        }
    }

    public static class TriggerBatteryLevelMilliVolts extends Trigger<Integer> {
        public TriggerBatteryLevelMilliVolts(int milliVolts) {
            super(false, milliVolts);
        }
    }

    /**
     * Sequence and counter default to -1 when not given. The Stone parser passes a sequence from 0
     * to 15 to the click triggers.
     */
    public static class TriggerDoubleClick extends Trigger<Boolean> {
        public final int mSequence;
        public final int mCounter;

        public TriggerDoubleClick(boolean isDoubleClicked) {
            this(isDoubleClicked, -1);
        }

        public TriggerDoubleClick(boolean isDoubleClicked, int sequence) {
            this(isDoubleClicked, sequence, -1);
        }

        public TriggerDoubleClick(boolean isDoubleClicked, int sequence, int counter) {
            super(true, isDoubleClicked);
            mSequence = sequence;
            mCounter = counter;
        }
    }

    public static class TriggerLongClick extends Trigger<Boolean> {
        public final int mSequence;
        public final int mCounter;

        public TriggerLongClick(boolean isLongClicked) {
            this(isLongClicked, -1);
        }

        public TriggerLongClick(boolean isLongClicked, int sequence) {
            this(isLongClicked, sequence, -1);
        }

        public TriggerLongClick(boolean isLongClicked, int sequence, int counter) {
            super(true, isLongClicked);
            mSequence = sequence;
            mCounter = counter;
        }
    }

    public static class TriggerShortClick extends Trigger<Boolean> {
        public final int mSequence;
        public final int mCounter;

        public TriggerShortClick(boolean isShortClicked) {
            this(isShortClicked, -1);
        }

        public TriggerShortClick(boolean isShortClicked, int sequence) {
            this(isShortClicked, sequence, -1);
        }

        public TriggerShortClick(boolean isShortClicked, int sequence, int counter) {
            super(true, isShortClicked);
            mSequence = sequence;
            mCounter = counter;
        }
    }

    public static class TriggerSignalLevelRssi extends Trigger<Integer> {
        public TriggerSignalLevelRssi(int rssi) {
            super(false, rssi);
        }
    }

    public static class TriggerContinuousScan extends Trigger<Integer> {
        public TriggerContinuousScan(int durationMillis) {
            super(true, durationMillis);
        }
    }

    public static class TriggerTemperatureCelsius extends Trigger<Integer> {
        public TriggerTemperatureCelsius(int temperatureCelsius) {
            super(false, temperatureCelsius);
        }
    }

    /**
     * Protected, yet the Stone parser in this package builds it through package access.
     */
    public static class TriggerMotion extends Trigger<Boolean> {
        protected TriggerMotion(boolean isMoved) {
            super(true, isMoved);
        }
    }
}
