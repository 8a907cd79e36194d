package com.tk.ibb.izmirtrafik.public_transport.lib.base;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base types of the objects that are saved field by field through {@link ApiDataIO}: they travel
 * in Parcels (Intent extras) and are read back in the order {@code save} wrote them.
 */
public class ApiBase {

	/**
	 * A Parcelable that writes its fields through an {@link ApiDataIO.ApiDataOutput}. Each
	 * implementation has a constructor taking an {@link ApiDataIO.ApiDataInput} that reads the
	 * fields in the same order, and a public static {@link ApiCreator} named CREATOR.
	 */
	public interface IApiParcelable extends Parcelable {
		void save(ApiDataIO.ApiDataOutput d, int flags);
	}

	/**
	 * Implements the Parcelable methods through {@link #save}. It holds no fields, so subclasses
	 * that are stored with Gson store only their own fields.
	 */
	public static abstract class ApiParcelable implements IApiParcelable {

		public static int baseDescribeContents() {
			return 0;
		}

		/**
		 * Writes obj into dest through its save method. Classes that cannot extend ApiParcelable
		 * call this from their own writeToParcel.
		 */
		public static void baseWriteToParcel(IApiParcelable obj, Parcel dest, int flags) {
			obj.save(new ApiDataIO.ApiDataOutput(dest), flags);
		}

		@Override
		public int describeContents() {
			return baseDescribeContents();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			baseWriteToParcel(this, dest, flags);
		}
	}

	/**
	 * The CREATOR of an {@link IApiParcelable}: subclasses only build the object from an
	 * {@link ApiDataIO.ApiDataInput}.
	 */
	public static abstract class ApiCreator<T> implements Parcelable.Creator<T> {

		public abstract T create(ApiDataIO.ApiDataInput d);

		@Override
		public final T createFromParcel(Parcel source) {
			return create(new ApiDataIO.ApiDataInput(source));
		}
	}
}
