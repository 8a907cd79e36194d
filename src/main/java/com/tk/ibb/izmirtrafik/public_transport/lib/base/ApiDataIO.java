package com.tk.ibb.izmirtrafik.public_transport.lib.base;

import android.os.BadParcelableException;
import android.os.Parcel;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Field-by-field reading and writing of {@link ApiBase.IApiParcelable} objects on a Parcel. A
 * reader must read the values in exactly the order the writer wrote them.
 */
public class ApiDataIO {

	/**
	 * Reads values from a Parcel in the order {@link ApiDataOutput} wrote them.
	 */
	public static class ApiDataInput {

		private final Parcel parcel;

		public ApiDataInput(Parcel parcel) {
			this.parcel = parcel;
		}

		/**
		 * Returns the layout version a class was saved with. A Parcel always holds the current
		 * layout of every class, so the version is above every legacy version.
		 */
		public int getClassVersion(String className) {
			return Integer.MAX_VALUE;
		}

		public boolean readBoolean() {
			return parcel.readInt() != 0;
		}

		public int readInt() {
			return parcel.readInt();
		}

		public long readLong() {
			return parcel.readLong();
		}

		public double readDouble() {
			return parcel.readDouble();
		}

		public String readString() {
			return parcel.readString();
		}

		/**
		 * Restores the millis and the time zone, so the value equals the one written.
		 */
		public DateTime readDateTime() {
			final long millis = parcel.readLong();
			return new DateTime(millis, DateTimeZone.forID(parcel.readString()));
		}

		public String readOptString() {
			return readBoolean() ? readString() : null;
		}

		public DateTime readOptDateTime() {
			return readBoolean() ? readDateTime() : null;
		}

		public <T> T readObject(ApiBase.ApiCreator<T> creator) {
			return creator.create(this);
		}

		public <T> T readOptObject(ApiBase.ApiCreator<T> creator) {
			return readBoolean() ? readObject(creator) : null;
		}

		public <T> ImmutableList<T> readImmutableList(ApiBase.ApiCreator<T> creator) {
			final int size = readInt();
			final ImmutableList.Builder<T> ret = ImmutableList.builder();
			for (int i = 0; i < size; i++) {
				ret.add(creator.create(this));
			}
			return ret.build();
		}

		public ImmutableList<Integer> readIntegers() {
			final int size = readInt();
			final ImmutableList.Builder<Integer> ret = ImmutableList.builder();
			for (int i = 0; i < size; i++) {
				ret.add(readInt());
			}
			return ret.build();
		}

		public ImmutableList<Integer> readOptIntegers() {
			return readBoolean() ? readIntegers() : null;
		}

		/**
		 * Reads an object written by {@link ApiDataOutput#writeWithName}: the class name, then the
		 * object through the class's public static CREATOR.
		 */
		@SuppressWarnings("unchecked")
		public <T extends ApiBase.IApiParcelable> T readParcelableWithName() {
			final String className = readString();
			try {
				final ApiBase.ApiCreator<?> creator = (ApiBase.ApiCreator<?>) Class.forName(className, true, ApiDataIO.class.getClassLoader())
						.getField("CREATOR").get(null);
				return (T) creator.create(this);
			} catch (ReflectiveOperationException e) {
				throw new BadParcelableException(e);
			}
		}

		/**
		 * Reads a list written by {@link ApiDataOutput#writeWithNames}.
		 */
		public <T extends ApiBase.IApiParcelable> ImmutableList<T> readImmutableListWithNames() {
			final int size = readInt();
			final ImmutableList.Builder<T> ret = ImmutableList.builder();
			for (int i = 0; i < size; i++) {
				ret.add(this.<T>readParcelableWithName());
			}
			return ret.build();
		}
	}

	/**
	 * Writes values to a Parcel. "Opt" values are preceded by a presence flag, lists by their size.
	 */
	public static class ApiDataOutput {

		private final Parcel parcel;

		public ApiDataOutput(Parcel parcel) {
			this.parcel = parcel;
		}

		public void write(boolean value) {
			parcel.writeInt(value ? 1 : 0);
		}

		public void write(int value) {
			parcel.writeInt(value);
		}

		public void write(long value) {
			parcel.writeLong(value);
		}

		public void write(double value) {
			parcel.writeDouble(value);
		}

		public void write(String value) {
			parcel.writeString(value);
		}

		/**
		 * Writes the millis and the zone id.
		 */
		public void write(DateTime value) {
			parcel.writeLong(value.getMillis());
			parcel.writeString(value.getZone().getID());
		}

		/**
		 * Writes the object without its class name; it is read back with
		 * {@link ApiDataInput#readObject}.
		 */
		public void write(ApiBase.IApiParcelable obj, int flags) {
			obj.save(this, flags);
		}

		public void write(List<? extends ApiBase.IApiParcelable> list, int flags) {
			write(list.size());
			for (ApiBase.IApiParcelable obj : list) {
				obj.save(this, flags);
			}
		}

		public void writeOpt(String value) {
			write(value != null);
			if (value != null) {
				write(value);
			}
		}

		public void writeOpt(DateTime value) {
			write(value != null);
			if (value != null) {
				write(value);
			}
		}

		public void writeOpt(ApiBase.IApiParcelable obj, int flags) {
			write(obj != null);
			if (obj != null) {
				write(obj, flags);
			}
		}

		public void writeIntegers(List<Integer> values) {
			write(values.size());
			for (Integer value : values) {
				write(value.intValue());
			}
		}

		public void writeOptIntegers(List<Integer> values) {
			write(values != null);
			if (values != null) {
				writeIntegers(values);
			}
		}

		/**
		 * Writes the class name and then the object, for values whose declared type is an
		 * interface. The class needs a public static CREATOR.
		 */
		public void writeWithName(ApiBase.IApiParcelable obj, int flags) {
			write(obj.getClass().getName());
			obj.save(this, flags);
		}

		public void writeWithNames(List<? extends ApiBase.IApiParcelable> list, int flags) {
			write(list.size());
			for (ApiBase.IApiParcelable obj : list) {
				writeWithName(obj, flags);
			}
		}
	}
}
