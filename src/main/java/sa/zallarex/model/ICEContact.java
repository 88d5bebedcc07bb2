package sa.zallarex.model;

/**
 * A phone contact whose name starts with "ICE" (in case of emergency). Each number is null when
 * the contact has none of that kind.
 */
public class ICEContact {
    private int icePosition;
    private String name;
    private String contactUri;
    private String photoUri;
    private String homeNumber;
    private String mobileNumber;
    private String otherNumber;

    public ICEContact(int icePosition, String name, String contactUri, String photoUri,
                      String homeNumber, String mobileNumber, String otherNumber) {
        this.icePosition = icePosition;
        this.name = name;
        this.contactUri = contactUri;
        this.photoUri = photoUri;
        this.homeNumber = homeNumber;
        this.mobileNumber = mobileNumber;
        this.otherNumber = otherNumber;
    }

    public int getIcePosition() {
        return icePosition;
    }

    public String getName() {
        return name;
    }

    public String getContactUri() {
        return contactUri;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public String getHomeNumber() {
        return homeNumber;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getOtherNumber() {
        return otherNumber;
    }
}
