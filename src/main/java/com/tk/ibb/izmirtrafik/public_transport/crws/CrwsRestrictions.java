/*
 * Turns CRWS remark records into restriction objects that describe a train exclusion or exception
 * on a route section. createRestrictionIfCan checks the remark type bits and passes the
 * pipe-separated remark text to the matching subclass constructor, which reads fixed field
 * positions. Each subclass can also be rebuilt from an ApiDataInput, reading fields in the same
 * order its save writes them. Each one renders a localized line of text and, for ids with the
 * "CD:" prefix, a detail page address.
 */
package com.tk.ibb.izmirtrafik.public_transport.crws;

import android.util.Log;

import com.tk.ibb.izmirtrafik.R;
import com.tk.ibb.izmirtrafik.public_transport.lib.base.ApiBase;
import com.tk.ibb.izmirtrafik.public_transport.lib.base.ApiDataIO;

public class CrwsRestrictions {
	public static abstract class CrwsRestriction extends ApiBase.ApiParcelable {
		public abstract boolean isException();
		public abstract String getSection();
		public abstract String createTextHtml(CrwsBase.ICrwsContext ctx);
		public abstract String createDetailUrlIfCan(CrwsBase.ICrwsContext ctx);

		/**
		 * Exclusion is tested first, so a remark with both mask bits set yields a CrwsExclusion.
		 * Returns null when neither bit is set or when parsing throws, for example on too few
		 * fields; the error is only logged.
		 */
		public static CrwsRestriction createRestrictionIfCan(CrwsTrains.CrwsRemarkInfo resInfo) {
			CrwsRestriction ret = null;
			try {
				if ((resInfo.getType() & CrwsEnums.CrwsRemMask.EXCLUSION_DATA) != 0) {
					// this is exclusion
					ret = new CrwsExclusion(resInfo.getText());
				} else if ((resInfo.getType() & CrwsEnums.CrwsRemMask.EXCEPTION_DATA) != 0) {
					// this is exception
					ret = new CrwsException(resInfo.getText());
				}
			} catch (Exception e) {
				// ignore non fatal exception
				Log.e("CrwsRemarkInfo", "Exception while parsing remarkInfo", e);
			}
			return ret;
		}
	}

	public static class CrwsException extends CrwsRestriction {
		private final String section;
		private final String reason;
		private final String exceptionId;
		private final boolean isBeforeStart;

		public CrwsException(String remarkText) {
			// split takes a regex, so the pipe is escaped. Index 9 is read, so at least ten fields
			// are needed. Because split drops trailing empty strings, empty last fields also cause
			// an ArrayIndexOutOfBoundsException here.
			String[] newRemarkParams = remarkText.split("\\|");

			section = newRemarkParams[1];
			reason = newRemarkParams[2];
			exceptionId = newRemarkParams[9];
			// Only the exact text "1" sets the flag.
			isBeforeStart = newRemarkParams[6].equals("1");
		}

		public CrwsException(ApiDataIO.ApiDataInput in) {
			section = in.readString();
			reason = in.readString();
			exceptionId = in.readString();
			isBeforeStart = in.readBoolean();
		}

		@Override
		public void save(ApiDataIO.ApiDataOutput out, int flags) {
			// The write order must match the stream constructor, or the values are read back into
			// the wrong fields.
			out.write(section);
			out.write(reason);
			out.write(exceptionId);
			out.write(isBeforeStart);
		}

		@Override
		public String getSection() {
			return section;
		}

		public String getReason() {
			return reason;
		}

		public String getExceptionId() {
			return exceptionId;
		}

		public boolean getIsBeforeStart() {
			return isBeforeStart;
		}

		@Override
		public boolean isException() {
			return true;
		}

		@Override
		public String createTextHtml(CrwsBase.ICrwsContext ctx) {
			return new StringBuilder()
				.append(ctx.getAndroidContext().getString(isBeforeStart ? R.string.crws_exception_before_in_section : R.string.crws_exception_in_section))
				.append(" ").append(section)
				.toString();
		}

		@Override
		public String createDetailUrlIfCan(CrwsBase.ICrwsContext ctx) {
			String ret = null;
			// substring(3) strips the prefix, so "CD:123" passes "123". Any other id returns null.
			if (exceptionId.startsWith("CD:")) {
				ret = "http://m.cd.cz/aktualne/mimoradnost.html?mid=" + exceptionId.substring(3);
			}
			return ret;
		}

		public final static ApiBase.ApiCreator<CrwsException> CREATOR = new ApiBase.ApiCreator<CrwsException>() {
			@Override
			public CrwsException create(ApiDataIO.ApiDataInput in) {
				return new CrwsException(in);
			}

			@Override
			public CrwsException[] newArray(int count) {
				return new CrwsException[count];
			}
		};
	}

	public static class CrwsExclusion extends CrwsRestriction {
		private final String section;
		private final String exclusionId;
		private final String provisionId;
		private final String date;
		private final boolean isBeforeStart;

		public CrwsExclusion(String remarkText) {
			String[] newRemarkParams = remarkText.split("\\|");
			// Field 5 holds three comma-separated values, so "CD:7,42,x" gives "CD:7", "42" and
			// "x". Fewer parts throw.
			String[] extdParams = newRemarkParams[5].split(",");

			section = newRemarkParams[1];
			exclusionId = extdParams[0];
			provisionId = extdParams[1];
			date = extdParams[2];
			// Here the before-start flag comes from field 2, not field 6.
			isBeforeStart = newRemarkParams[2].equals("1");
		}

		public CrwsExclusion(ApiDataIO.ApiDataInput in) {
			section = in.readString();
			exclusionId = in.readString();
			provisionId = in.readString();
			date = in.readString();
			isBeforeStart = in.readBoolean();
		}

		@Override
		public void save(ApiDataIO.ApiDataOutput out, int flags) {
			out.write(section);
			out.write(exclusionId);
			out.write(provisionId);
			out.write(date);
			out.write(isBeforeStart);
		}

		@Override
		public String getSection() {
			return section;
		}

		public String getExclusionId() {
			return exclusionId;
		}

		public String getProvisionId() {
			return provisionId;
		}

		public String getDate() {
			return date;
		}

		public boolean getIsBeforeStart() {
			return isBeforeStart;
		}

		@Override
		public boolean isException() {
			return false;
		}

		@Override
		public String createTextHtml(CrwsBase.ICrwsContext ctx) {
			return new StringBuilder()
				.append(ctx.getAndroidContext().getString(isBeforeStart ? R.string.crws_exclusion_before_in_section : R.string.crws_exclusion_in_section))
				.append(" ").append(section)
				.toString();
		}

		@Override
		public String createDetailUrlIfCan(CrwsBase.ICrwsContext ctx) {
			String ret = null;
			// Same prefix rule as CrwsException, but the address carries the stripped id, the
			// provision id and the date.
			if (exclusionId.startsWith("CD:")) {
				ret = new StringBuilder()
					.append("http://m.cd.cz/aktualne/vyluka.html?id=").append(exclusionId.substring(3))
					.append("&ido=").append(provisionId)
					.append("&datum=").append(date)
					.toString();
			}
			return ret;
		}

		public final static ApiBase.ApiCreator<CrwsExclusion> CREATOR = new ApiBase.ApiCreator<CrwsExclusion>() {
			@Override
			public CrwsExclusion create(ApiDataIO.ApiDataInput in) {
				return new CrwsExclusion(in);
			}

			@Override
			public CrwsExclusion[] newArray(int count) {
				return new CrwsExclusion[count];
			}
		};
	}
}
