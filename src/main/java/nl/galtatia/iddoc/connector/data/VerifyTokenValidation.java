/*
 * Immutable result of checking a verify token, carried across Android components as a Parcelable:
 * remaining attempts, whether a frame was available, whether the check passed, and a reason text.
 * The two flags travel as the strings "true" or "false" and are turned back into booleans on read,
 * so writer and reader must keep the same five-field order.
 */
package nl.galtatia.iddoc.connector.data;

import android.os.Parcel;
import android.os.Parcelable;

@Deprecated
public class VerifyTokenValidation implements Parcelable {

    private final String verifyToken;
    private final int attemptsLeft;
    private final boolean frameAvailable;
    private final boolean passed;
    private final String reason;

    public String getVerifyToken() {
        return verifyToken;
    }

    public int getAttemptsLeft() {
        return attemptsLeft;
    }

    public boolean isFrameAvailable() {
        return frameAvailable;
    }

    public boolean isPassed() {
        return passed;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.verifyToken);
        dest.writeInt(this.attemptsLeft);
        // Booleans are written as text; Boolean.parseBoolean on the reading side maps "true" back
        // to true and any other string, including null, to false.
        dest.writeString(String.valueOf(this.frameAvailable));
        dest.writeString(String.valueOf(this.passed));
        dest.writeString(this.reason);
    }

    public VerifyTokenValidation(String verifyToken, int attemptsLeft, boolean frameAvailable, boolean passed, String reason) {
        this.verifyToken = verifyToken;
        this.attemptsLeft = attemptsLeft;
        this.frameAvailable = frameAvailable;
        this.passed = passed;
        this.reason = reason;
    }

    /**
     * Mirrors the order used by writeToParcel: string, int, two boolean strings, string.
     */
    private VerifyTokenValidation(Parcel in) {
        this.verifyToken = in.readString();
        this.attemptsLeft = in.readInt();
        this.frameAvailable = Boolean.parseBoolean(in.readString());
        this.passed = Boolean.parseBoolean(in.readString());
        this.reason = in.readString();
    }

    public static final Parcelable.Creator<VerifyTokenValidation> CREATOR = new Parcelable.Creator<VerifyTokenValidation>() {
        @Override
        public VerifyTokenValidation createFromParcel(Parcel source) {
            return new VerifyTokenValidation(source);
        }

        @Override
        public VerifyTokenValidation[] newArray(int size) {
            return new VerifyTokenValidation[size];
        }
    };
}
