/*
 * Question-and-answer pair that can be passed through a Parcel. writeToParcel writes the question
 * and then the answer, and the private Parcel constructor reads them back in that same order. A
 * field added to one of them must go at the same position in the other.
 */
package com.zensalin.callrecorder.model;

import android.os.Parcel;
import android.os.Parcelable;

public class FAQ implements Parcelable {
	//region - member variables

	public String question;
	public String answer;

	// endregion

	// region - created from parcel

	public static final Creator<FAQ> CREATOR = new Creator<FAQ>() {
		@Override
		public FAQ createFromParcel(Parcel in) {
			return new FAQ(in);
		}

		@Override
		public FAQ[] newArray(int size) {
			return new FAQ[size];
		}
	};

	// endregion

	// region - constructors

	public FAQ() {
	}

	/**
	 * Used only by CREATOR; each readString call takes the next string in the order writeToParcel
	 * wrote it.
	 */
	private FAQ(Parcel in) {
		question = in.readString();
		answer = in.readString();
	}

	public FAQ(String question, String answer) {
		this.question = question;
		this.answer = answer;
	}

	// endregion

	// region - parcelable overrides

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(question);
		dest.writeString(answer);
	}

	// endregion
}
