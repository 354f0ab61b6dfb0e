/*
 * Carries one OPT_INS row as mutable fields and copies it through a Parcel; writeToParcel and the
 * Parcel constructor must write and read the same seven values in the same order, since a Parcel
 * holds no field names.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A row of OPT_INS: an app that opted in to the lock screen, with the user it opted in for. It is
 * Parcelable so that opt-out lists can travel in fragment arguments.
 */
public class OptIn implements Parcelable {
    /**
     * id is a boxed Long and may be null; the other fields are Strings and may be null too.
     */
    private Long id;
    private String appId;
    private String appPackage;
    private String appName;
    private String userId;
    private String userGender;
    private String userDob;

    /**
     * Leaves every field null; the setters fill it in.
     */
    public OptIn() {
    }

    public OptIn(Long id, String appId, String appPackage, String appName, String userId, String userGender, String userDob) {
        this.id = id;
        this.appId = appId;
        this.appPackage = appPackage;
        this.appName = appName;
        this.userId = userId;
        this.userGender = userGender;
        this.userDob = userDob;
    }

    protected OptIn(Parcel in) {
        // readValue pairs with writeValue, which records the value's type and so can carry a null
        // id, unlike readLong.
        id = (Long) in.readValue(Long.class.getClassLoader());
        // readString and writeString carry null Strings too, so none of these fields need checks.
        appId = in.readString();
        appPackage = in.readString();
        appName = in.readString();
        userId = in.readString();
        userGender = in.readString();
        userDob = in.readString();
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getAppPackage() { return appPackage; }
    public void setAppPackage(String appPackage) { this.appPackage = appPackage; }
    public String getAppName() { return appName; }
    public void setAppName(String appName) { this.appName = appName; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getUserGender() { return userGender; }
    public void setUserGender(String userGender) { this.userGender = userGender; }
    public String getUserDob() { return userDob; }
    public void setUserDob(String userDob) { this.userDob = userDob; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeString(appId);
        dest.writeString(appPackage);
        dest.writeString(appName);
        dest.writeString(userId);
        dest.writeString(userGender);
        dest.writeString(userDob);
    }

    /**
     * Parcelable requires this public static CREATOR field; Android finds it by name to rebuild
     * single objects and arrays.
     */
    public static final Creator<OptIn> CREATOR = new Creator<OptIn>() {
        @Override
        public OptIn createFromParcel(Parcel in) {
            return new OptIn(in);
        }

        @Override
        public OptIn[] newArray(int size) {
            return new OptIn[size];
        }
    };
}
