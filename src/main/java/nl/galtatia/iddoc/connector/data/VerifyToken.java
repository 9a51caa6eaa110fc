/*
 * Immutable holder for a verify token, its session id, risk profile and remaining attempt count,
 * passed between Android components as a Parcelable. writeToParcel and the private Parcel
 * constructor must handle the four fields in the same order, because a Parcel is read back by
 * position. CREATOR is the entry point Android uses to rebuild instances.
 */
package nl.galtatia.iddoc.connector.data;

import android.os.Parcel;
import android.os.Parcelable;

@Deprecated
public class VerifyToken implements Parcelable {

    private final String sessionId;
    private final String verifyToken;
    private final String riskProfile;
    private final int attemptsLeft;

    public String getSessionId() {
        return sessionId;
    }

    public String getVerifyToken() {
        return verifyToken;
    }

    public String getRiskProfile() {
        return riskProfile;
    }

    public int getAttemptsLeft() {
        return attemptsLeft;
    }

    @Override
    public String toString() {
        // The session id is left out of this string; only the token, risk profile and attempt
        // count appear.
        return "VerifyToken{" +
                "verifyToken='" + verifyToken + '\'' +
                ", riskProfile='" + riskProfile + '\'' +
                ", attemptsLeft=" + attemptsLeft +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.sessionId);
        dest.writeString(this.verifyToken);
        dest.writeString(this.riskProfile);
        dest.writeInt(this.attemptsLeft);
    }

    public VerifyToken(String sessionId, String verifyToken, String riskProfile, int attemptsLeft) {
        this.sessionId = sessionId;
        this.verifyToken = verifyToken;
        this.riskProfile = riskProfile;
        this.attemptsLeft = attemptsLeft;
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them: three strings, then the int.
     */
    private VerifyToken(Parcel in) {
        this.sessionId = in.readString();
        this.verifyToken = in.readString();
        this.riskProfile = in.readString();
        this.attemptsLeft = in.readInt();
    }

    public static final Parcelable.Creator<VerifyToken> CREATOR = new Parcelable.Creator<VerifyToken>() {
        @Override
        public VerifyToken createFromParcel(Parcel source) {
            return new VerifyToken(source);
        }

        @Override
        public VerifyToken[] newArray(int size) {
            return new VerifyToken[size];
        }
    };
}
